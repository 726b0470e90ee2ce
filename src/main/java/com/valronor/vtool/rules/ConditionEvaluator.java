/*
 * Turns one rule type, an expected condition, a comparison value and an actual value into an
 * Outcome, and separately checks two PDF files named in a DOM document for identical content. The
 * static evaluate picks a comparison for the rule type, from the Java types of the two values, and
 * hands the boolean result to toOutcome. Several branches remove null entries from the caller's
 * lists in place, so those lists stay changed after the call. checkPdfFiles is the only instance
 * method and adds its findings to the shared results map.
 */
package com.valronor.vtool.rules;

import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.ArgumentReader;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ConditionEvaluator {
        /**
         * Message-to-code map filled by checkPdfFiles; it is never cleared, so findings from
         * repeated calls on one instance pile up.
         */
        private final Map<String, String> results = new HashMap<String, String>();

	/**
	 * Method to evaluate if object passed passes an rule
	 * 
	 * @param ruleType
	 *            the type of the rule
	 * @param condition
	 *            the condition type used when the rule does not match
	 * @param comparisonValue
	 *            the value to be compared with
	 * @param actualValue
	 *            the actual value to be compared
	 * @return the outcome of the evaluation
	 */
	public static Outcome evaluate(RuleType ruleType, Outcome condition, Object comparisonValue, Object actualValue) {
		// A missing value or rule type is not checked at all and counts as noerror, whatever the
		// condition is.
		if (comparisonValue == null || actualValue == null || ruleType == null) {
			return Outcome.noerror;
		}
		final Boolean isValid;
		switch (ruleType) {
		case equals:
			// Mismatched value types, such as a List against a String, make the rule invalid
			// rather than noerror.
			if (comparisonValue instanceof List && actualValue instanceof List) {
                            isValid = listsMatch(comparisonValue, actualValue);
                        } else if (comparisonValue instanceof String && actualValue instanceof String) {
                            isValid = comparisonValue.toString().equals(actualValue.toString());
                        } else {
                            isValid = false;
                        }

                        return toOutcome(isValid, condition);
                case contains:
			if (comparisonValue instanceof List && actualValue instanceof List) {
                            // Nulls are dropped from both lists before the containsAny test
                            // between the actual list and the comparison list.
                            List element1 = ((List) actualValue);
                            element1.removeAll(Collections.singleton(null));
                            List element2 = ((List) comparisonValue);
                            element2.removeAll(Collections.singleton(null));
                            element1.removeAll(Collections.singleton(null));
                            isValid = ArgumentReader.containsAny(element1, element2);
                        } else if (comparisonValue instanceof String && actualValue instanceof String) {
                            // For strings the comparison value must contain the actual value:
                            // comparison "abc" with actual "b" is valid.
                            isValid = comparisonValue.toString().contains(actualValue.toString());
                        } else {
                            isValid = false;
                        }

                        return toOutcome(isValid, condition);
		case containsvalue:
			if (comparisonValue instanceof List && actualValue instanceof List) {
                            // Unlike contains, this list branch keeps null entries.
                            isValid = ArgumentReader.containsAny((List) actualValue, (List) comparisonValue);
                        } else if (comparisonValue instanceof List && actualValue instanceof String) {
                            // Here the actual string must be one of the comparison list's entries.
                            isValid = ((List) comparisonValue).contains(actualValue.toString());
                        } else if (comparisonValue instanceof String && actualValue instanceof String) {
                            isValid = comparisonValue.toString().contains(actualValue.toString());
                        } else {
                            isValid = false;
                        }
			return toOutcome(isValid, condition);
                case listequals:
			isValid = listsMatch(comparisonValue, actualValue);
			return toOutcome(isValid, condition);

		case endswith:
			if (comparisonValue instanceof String && actualValue instanceof List) {
                            List element1 = ((List) actualValue);
                            String element2 = comparisonValue.toString();
                            element1.removeAll(Collections.singleton(null));
                            // only the first element of the list is checked
                            Boolean firstEndsWith = false;
                            // The loop exits after its first pass, so with comparison ".pdf" the
                            // list ["a.pdf", "b.txt"] is valid but ["b.txt", "a.pdf"] is not; an
                            // empty list stays false.
                            for (final String value : (List<String>) element1) {
                                firstEndsWith = value.endsWith(element2);
                                break;
                            }
                            isValid = firstEndsWith;
                        } else {
                            isValid = false;
                        }
                        return toOutcome(isValid, condition);

		// Reached only by a rule type that has no case above, which yields noerror.
		default:
			break;
		}
		return Outcome.noerror;
	}

	/**
	 * Method to return an outcome according to the result and the expected
	 * Outcome result.
	 * 
	 * @param isValid
	 *            the result of the evaluation
	 * @param condition
	 *            the expected condition
	 * @return the outcome of the evaluation
	 */
	private static Outcome toOutcome(Boolean isValid, Outcome condition) {
		// A valid result always passes; for an invalid one, error and noerror conditions are
		// returned as they are, and any other condition, such as pass or fail, becomes fail.
		if (isValid) {
			return Outcome.pass;
		} else if (!isValid && condition.equals(Outcome.error)) {
			return Outcome.error;
		} else if (!isValid && condition.equals(Outcome.noerror)) {
			return Outcome.noerror;
		}

		// not valid and condition is pass or fail
		return Outcome.fail;
	}

	/**
	 * Checks that two lists, without their null entries, hold the same
	 * elements.
	 * 
	 * @param comparisonValue
	 *            the comparison value
	 * @param actualValue
	 *            the actual value
	 * @return false if one of them is not a list
	 */
	private static Boolean listsMatch(final Object comparisonValue, final Object actualValue) {
		if (!(comparisonValue instanceof List) || !(actualValue instanceof List)) {
                    return false;
                }
                final List<String> comparisonList = ((List<String>) comparisonValue);
                final List<String> actualList = (List<String>) actualValue;
                // Nulls are removed in place before sameElements, so [a, null] and [a] count as
                // holding the same elements.
                comparisonList.removeAll(Collections.singleton(null));
                actualList.removeAll(Collections.singleton(null));

                return ArgumentReader.sameElements(actualList, comparisonList);
	}

        public Map<String, String> checkPdfFiles(Document boblDocument, String indir) {

         String pdfpthBbl = null;
         String pdfpthObbl = null;
        try {
            ChecksumCalculator md5calculator = new ChecksumCalculator();

            String errorPosition;
            XmlHelper.initialize();
            // Position read from an attribute of the files-info element, used only to place the
            // message added further down.
            String XPATH = "*:dataset-content/*:book-project/*:files-info/@error-position";
            errorPosition = XmlHelper.selectString(XPATH, boblDocument.getDocumentElement());

            XmlHelper.initialize();
            XPATH = "*:dataset-content/*:book-project/*:files-info/*:web-pdf";
            NodeList pdfs = XmlHelper.selectNodes(XPATH, boblDocument.getDocumentElement());
            // If several entries share a purpose, the last one's pathname wins.
            for (int pdfIndex = 0; pdfIndex < pdfs.getLength(); pdfIndex++) {

                XmlHelper.initialize();
                XPATH = "*:purpose";

                // COMPLETE-PF and COMPLETE-CE are tested separately, so one entry could set both
                // paths.
                if ("COMPLETE-PF".equals(XmlHelper.selectString(XPATH, pdfs.item(pdfIndex)))) {
                    XmlHelper.initialize();
                    XPATH = "*:pathname";
                    pdfpthBbl = XmlHelper.selectString(XPATH, pdfs.item(pdfIndex));
                }
                
                XmlHelper.initialize();
                XPATH = "*:purpose";
                if ("COMPLETE-CE".equals(XmlHelper.selectString(XPATH, pdfs.item(pdfIndex)))) {
                    XmlHelper.initialize();
                    XPATH = "*:pathname";
                    pdfpthObbl = XmlHelper.selectString(XPATH, pdfs.item(pdfIndex));
                }
            }
            
            // The checksum comparison runs only when both purposes were found; otherwise nothing
            // is added.
            if (pdfpthObbl != null && pdfpthBbl != null) {

                String md5Bbl = md5calculator.calculate(new File(indir + File.separator + pdfpthBbl));
                String md5Obl = md5calculator.calculate(new File(indir + File.separator + pdfpthObbl));
                if (md5Bbl.equals(md5Obl)) {
                    XmlHelper.initialize();
                    // Equal checksums mean identical file content, which is reported with code
                    // CON-EXF012 and the formatted position.
                    results.put("The WOBL and PFOBL PDF files should not be equal." + XmlHelper.formatPosition(errorPosition), "CON-EXF012");
                }
            }

        } catch (NoSuchAlgorithmException ex) {
            // A checksum algorithm that is not available gives an entry keyed by the exception
            // message with an empty code.
            results.put(ex.getMessage(), "");
        }
            
        return results;
        }
}
