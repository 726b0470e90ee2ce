/*
 * Checks the nodes of a dataset description against the item files they describe and collects the
 * problems found, each as a message key mapped to an error code, sometimes with "|" and a file
 * path appended. validateFileNode is called once per element. For a signal element, checkSignal
 * records the signal's unit id, product names and quantities in static fields and in the
 * ParserSettings singleton. Later item-file calls compare against those values, subtract their own
 * counts from the quantity sums and, at the last item-file, report totals that do not match. This
 * means a signal must be validated before its item-files. checkPublicationYears,
 * checkExternalFilesExist and checkSourceIds are separate entry points that return their own maps.
 */
package com.valronor.vtool;

import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.ParserSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class for Validating Dataset.xml file.
 *
 */

class DatasetXmlValidator {
	/**
	 * Replaced at the start of every validateFileNode call. checkVersion, checkExternalFiles,
	 * checkUnitTypes and checkSignal write into it, so they must run only after that reset. A
	 * repeated message key overwrites the earlier code.
	 */
	private Map<String, String> errors;
	private XmlHelper reader = new XmlHelper();
	private static Logger logger = LoggerFactory.getLogger(DatasetXmlValidator.class);
	/**
	 * Either the signal's signalprod value or the placeholder "noproductname", which is exempt
	 * from the OPS-INP009 check.
	 */
	private static String productName;
	private static String refProductName;
	private static String signalUnitId;
	/**
	 * Set by checkSignal and cleared by the next item-file call that compares unit ids, so the
	 * comparison happens once per signal.
	 */
	private static boolean unitIdCheckPending = false;
	/**
	 * Set to true only when the signal quantity and the stored reference quantity both parse as
	 * integers.
	 */
	static boolean quantityChecked = false;
	/**
	 * Maps a product name to its remaining count as a decimal string. It is seeded with the signal
	 * quantity, and each item-file subtracts its own count, so "0" means the totals match. For
	 * example, signal 10 with files of 6 and 4 gives "4" and then "0".
	 */
	private static Map<String, String> quantitySums = new HashMap<String, String>();

	/**
	 * Validates the dataset xml file specific to it's tags.
	 * 
	 * @param itemFile
	 *            {@link File} of the item file
	 * @param element
	 *            {@link Node} of the tags present in the dataset.xml to
	 *            validate
	 * @param dsElement
	 *            {@link Node} of the dataset.xml to get the elements specific
	 *            to the item-file.
	 * @param filePath
	 *            {@link String} indicates the file path.
	 * @param errErrCodeMap
	 *            existing error map
	 * @return {@link Map} object having errors or warnings occurred during
	 *         dataset validation.
	 */
	final Map<String, String> validateFileNode(File itemFile, Node element, Node dsElement, String filePath, Map<String, String> errErrCodeMap) {
		// A Hashtable accepts no null keys or values, so every message and code put into it must
		// be non-null.
		this.errors = new Hashtable<String, String>();
		String elementName = element.getNodeName();
		// Counts the item-file elements that follow this node in document order. "0" marks the
		// last item-file, where dataset-wide totals are final and the sum and leftover-file errors
		// are reported.
		String bumSibStr = XmlHelper.evaluateString("count(following::*:item-file)", element);
		String tag = XmlHelper.evaluateString("*:xml-root", dsElement);
		// With no slash, lastIndexOf returns -1 and the whole path is kept.
		String itemFileName = filePath.substring(filePath.lastIndexOf("/") + 1);

		if (elementName != null) {

			if (elementName.equals("item-file")) {
				String ppuiNumber;
				// A null XPath result is stored as an empty string, so the settings always get a
				// value for this item file.
				if ((ppuiNumber = XmlHelper.evaluateString("*:bibrecord-pui-value", dsElement)) == null) {
					ppuiNumber = "";
				}
				ParserSettings.getInstance().addProperty(itemFile.toString(), ppuiNumber);
				String metaPpuiNumber;
				if ((metaPpuiNumber = XmlHelper.evaluateString("*:ops-excerpt/@type", dsElement)) == null) {
					metaPpuiNumber = "";
				}
				ParserSettings.getInstance().addMetadata(itemFile.toString(), metaPpuiNumber);

				// Runs only if a signal with a unit id was seen and its id has not yet been
				// compared with an item-file.
				if (signalUnitId != null && unitIdCheckPending) {
					unitIdCheckPending = false;
					String unitId = null;
					// An absent item-unit-id leaves unitId null, which counts as a mismatch below.
					if (XmlHelper.evaluateBoolean("*:item-unit-id", dsElement)) {
						unitId = XmlHelper.evaluateString("*:item-unit-id", dsElement);
					}

					// For example, a signal id "U1" against an item id "U2" gives OPS-DAT011, with
					// the item path appended to the code.
					if (unitId == null || !unitId.equals(signalUnitId)) {
						String pos = XmlHelper.evaluateString("*:pathname/@error-position", element);
						String posInfo = XmlHelper.formatPosition(pos);
						errors.put("The unit ID in the signal is not the same as the unit ID used in the item-file."
								+ posInfo, "OPS-DAT011|" + itemFile.getPath());
					}
				}

				// check version
					checkVersion(itemFile, filePath, element);
					// Also removes entries from the entity and namespace maps held by
					// ParserSettings, so the order of calls affects which leftovers the last
					// item-file reports.
					checkExternalFiles(dsElement, tag, element, itemFile, bumSibStr);
					checkUnitTypes(dsElement, element);

					if (itemFileName.startsWith("ani514-input") || itemFileName.startsWith("ani515-input")) {
						NodeList carIDs = XmlHelper.evaluateNodeList("*:car-ids/*:car-id", dsElement);
						// The excluded-names set keeps ids from earlier calls, so a CAR id
						// repeated in a later file is also reported.
						errors.putAll(checkDuplicateIds(carIDs, ParserSettings.getInstance().getExcludedNames(), "OPS-DAT024", itemFile));
					}
					

			}

		}
		// Runs after the item-file block, so unit-id state set here applies to the following
		// item-files.
		if (elementName.equals("signal")) {
			checkSignal(element, dsElement);
		}

		// Runs for item-file and signal calls alike once quantities were parsed. On signal calls
		// the position stays empty, so no position text is appended.
		if (quantityChecked) {
			String position = "";
			if (elementName.equals("item-file")) {
				position = XmlHelper.evaluateString("*/@error-position", element);
				// The total count and the count with references are subtracted from the product
				// and reference-product sums respectively.
				String unitCount = XmlHelper.evaluateString("*:ops-bibrecord-unit-count", dsElement);
				String unitCountWithRefs = XmlHelper.evaluateString("*:ops-bibrecord-unit-count/@bibrecord-with-refs", dsElement);
				String quaValue = quantityDifference(productName, unitCount);
				String refQuaValue = quantityDifference(refProductName, unitCountWithRefs);
				quantitySums.put(productName, quaValue);
				quantitySums.put(refProductName, refQuaValue);
			}

			String positionInfo = XmlHelper.formatPosition(position);

			int sum = Integer.parseInt(quantitySums.get(productName));

			if (!tag.equals("contentlist")) {
				// Passing "" subtracts nothing, so this only reads the stored reference remainder
				// as an int, or 0 when it is absent or empty.
				int refSum = Integer.parseInt(quantityDifference(refProductName, ""));
				// For example, signal quantity 10 with files counting 6 and 3 leaves 1 at the last
				// item-file and gives OPS-INP009, unless no product name was given.
				if (sum != 0 && bumSibStr.equals("0") && !(productName.equals("noproductname"))) {
					errors.put("The sum of the 'quantity' elements for product '" + productName
							+ "' in the signal must be equal to the number of bibrecords in all the XML files."
							+ positionInfo, "OPS-INP009");
				}
				if (refSum != 0 && bumSibStr.equals("0") && !(refProductName.equals("norefproductname"))) {
					errors.put("The sum of the 'quantity' elements for product '" + refProductName
							+ "' in the signal must be equal to the number of bibrecords containing references."
							+ positionInfo, "OPS-INP011");
				}
			} else {
				// For contentlist roots only the main sum is compared, and there is no exemption
				// for a placeholder product name.
				if (sum != 0 && bumSibStr.equals("0")) {
					errors.put("The sum of the 'quantity' elements in the signal must be equal to the number of units."
							+ positionInfo, "OPS-CTL011");
				}

			}
		}

		return errors;
	}

	/**
	 * Method for Validate publicationyear of Dataset.xml file.
	 * 
	 * @param file
	 *            {@link File} object of the Dataset.xml file
	 * @param element
	 *            {@link Node} of the Dataset.xml file
	 * @return {@link Map} object having errors or warnings occurred during
	 *         checking publication year.
	 */
	final Map<String, String> checkPublicationYears(File file, Node element) {
		// A local map that shadows the field, so these findings stay out of validateFileNode's
		// map.
		final Map<String, String> errors = new HashMap<String, String>();
		try {
			final String tag = XmlHelper.evaluateString("*:xml-root", element);
			// Parses the item file itself. On a parser configuration, IO or SAX failure the
			// exception is only logged and an empty map is returned.
			final Document doc = reader.parse(file);
			final NodeList pubyearNodes = XmlHelper.evaluateNodeList("descendant::*:publicationyear|descendant::*:ref-publicationyear", doc.getDocumentElement());
			NodeList nL = XmlHelper.evaluateNodeList("descendant::*:publicationdate/*:year", doc.getDocumentElement());
			for (int i = 0; i < nL.getLength(); i++) {
				String test = nL.item(i).getTextContent();
				String s;
				// Edge spaces are tested first because Integer.parseInt rejects padded text. Other
				// non-numeric text throws NumberFormatException, which the last catch turns into
				// an error whose code is empty, and the remaining checks are skipped.
				if (hasEdgeSpace(test)) {
					s = "The content of the element 'year' is not in an allowed format.";
				} else {
					// For example, "1999" passes and "1399" is reported.
					if (Integer.parseInt(test) >= 1400 && Integer.parseInt(test) <= 2025) {
						s = "";
					} else {
						s = "The content of the element 'year' is not in an allowed format.";
					}
				}

				// The key is the message, then the raw year text, then "|". The code depends on
				// whether the root is contentlist.
				if (!"".equals(s))
					if ("contentlist".equals(tag))
						errors.put(s + nL.item(i).getTextContent() + "|", "OPS-CTL053");
					else
						errors.put(s + nL.item(i).getTextContent() + "|", "OPS-INP070");
			}

			// Both the first and last attributes are checked for edge spaces only.
			for (int i = 0; i < pubyearNodes.getLength(); i++) {
				final String first = XmlHelper.evaluateString("@first", pubyearNodes.item(i));
				final String last = XmlHelper.evaluateString("@last", pubyearNodes.item(i));
				errors.putAll(checkPublicationYear(first, tag));
				errors.putAll(checkPublicationYear(last, tag));
			}

		} catch (ParserConfigurationException pce) {
			logger.error(null, pce);
		} catch (IOException e) {
			logger.error(null, e);
		} catch (SAXException e) {
			logger.error(null, e);
		} catch (Exception e) {
			// Any other exception becomes an entry keyed by its message with an empty code.
			logger.error(e.getMessage());
			errors.put(e.getMessage(), "");
		}
		return errors;
	}

	/**
	 * Method to validate the publication year format.
	 * 
	 * @param nodeValue
	 *            the ref publication year
	 * @param tag
	 *            {@link String} details regarding the tag.
	 * @return the map
	 */
	private Map<String, String> checkPublicationYear(final String nodeValue, final String tag) {
		// For example, " 2001" gives the key "Publication years must be correctly formatted.
		// 2001|" with OPS-CTL049 or OPS-INP056.
		String errorText = "Publication years must be correctly formatted.";
		Map<String, String> err = new HashMap<String, String>();

		if (hasEdgeSpace(nodeValue)) {
			if ("contentlist".equals(tag)) {
				err.put(errorText + nodeValue + "|", "OPS-CTL049");
			}else {
				err.put(errorText + nodeValue + "|", "OPS-INP056");
			}
		}
		return err;
	}

	/**
	 * Only a space character at either end counts, so a tab does not. The input must be non-null.
	 */
	private static boolean hasEdgeSpace(final String textToValidate) {
		boolean edgeSpace = false;
		if (textToValidate.startsWith(" ") || textToValidate.endsWith(" ")) {
			edgeSpace = true;
		}
		return edgeSpace;
	}

	/**
	 * Method to validate external files information from Dataset.xml file.
	 * 
	 * @param dsElement
	 *            {@link Node} of Dataset.xml file
	 * @param tag
	 *            xml-root of Dataset.xml
	 * @param element
	 *            {@link Node} of Dataset.xml
	 * @param itemFile
	 *            {@link File} object of Dataset.xml fie
	 * @param bumSibStr
	 *            num
	 */

	private void checkExternalFiles(Node dsElement, String tag, Node element, File itemFile, String bumSibStr) {
		String version = XmlHelper.evaluateString("*:version", element);

		// Only external files whose parent attribute is "files" are considered.
		NodeList xmlExternalFiles = XmlHelper.evaluateNodeList("*:xml-external-files/*:xml-external-file[@parent='files']", dsElement);
		Map<String, String> itemFiles = ParserSettings.getInstance().getEntities();

		List<String> zipContentListNames = new ArrayList<String>();
		List<String> InputXmlList = new ArrayList<String>();
		Set<String> existedItemNames = new HashSet<String>();
		// Collects the contentlist names and compares their base file names, so "a/x.xml" and
		// "b/x.xml" clash.
		if ("contentlist".equals(tag) && xmlExternalFiles != null) {
			int lengthItemFiles = xmlExternalFiles.getLength();
			for (int i = 0; i < lengthItemFiles; i++) {
				String named;
				if ((named = xmlExternalFiles.item(i).getTextContent()) != null && !"".equals(named)) { 
					zipContentListNames.add(named);
					File theFile = new File(named);
					String fileName = theFile.getName();
					if (existedItemNames.contains(fileName)) {
						String pos = XmlHelper.evaluateString("*:version/@error-position", element);
						String posInfo = XmlHelper.formatPosition(pos);
						errors.put("In this dataset duplicate (contentlist) file names are not allowed." + posInfo, "OPS-DAT017");
						// Stops at the first duplicate, so at most one OPS-DAT017 is reported, and
						// names after it are neither collected nor removed below.
						break;
					} else {
						existedItemNames.add(fileName);
					}
				}
			}

			// remove the content list names from the zip entities list.
			Iterator<Map.Entry<String, String>> iterator = itemFiles.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if (zipContentListNames.contains(entry.getKey())) {
					iterator.remove();
				}
			}

			// At the last item-file, each remaining entity is reported, using the entity's value
			// as its position.
			if (bumSibStr.equals("0")) {
				for (Map.Entry<String, String> entry : itemFiles.entrySet()) {
					if (!zipContentListNames.contains(entry.getKey())) {
						String mess = "Additional item file " + entry.getKey()
								+ " is not mentioned in a contentlist file." + XmlHelper.formatPosition(entry.getValue());
						errors.put(mess, "OPS-DAT020");
					}
				}
			}
		}

		// The system identifier decides whether the input-file cross-check below runs.
		String sysid = XmlHelper.evaluateString("*:systemid", dsElement);
		/*
		 * For ANI 5.14 and 5.15 input files, every file mentioned in element
		 * 'files' must occur in the dataset.xml in element 'item-file' or
		 * 'additional-item-file' (OPS-DAT023b), and every file of the
		 * dataset.xml must occur in element 'files' (OPS-DAT023a).
		 */
		if (sysid.startsWith("http://www.valronor.com/xml/ani/ani514-input")
				|| sysid.startsWith("http://www.valronor.com/xml/ani/ani515-input")) {
			Map<String, String> att = ParserSettings.getInstance().getAttributes();
			// Each listed file must be a key in the settings' attribute map, and its position
			// attribute is read for the message.
			for (int i = 0; i < xmlExternalFiles.getLength(); i++) {
				InputXmlList.add(xmlExternalFiles.item(i).getTextContent());
				if (!att.containsKey(xmlExternalFiles.item(i).getTextContent())) {
					String pos = xmlExternalFiles.item(i).getAttributes().getNamedItem("position").getTextContent();
					errors.put(itemFile.toString()
							+ "|:Every file mentioned in an input file in element 'files' must occur in the dataset.xml file in element 'item-file' or 'additional-item-file'."
							+ XmlHelper.formatPosition(pos), "OPS-DAT023b|" + itemFile.getPath());
				}
			}
			// Drops namespace entries that are listed in files. Whatever remains at the last
			// item-file gives one OPS-DAT023a per entry.
			Iterator<Map.Entry<String, String>> iteratorIF = ParserSettings.getInstance().getNamespaces().entrySet().iterator();
			while (iteratorIF.hasNext()) {
				Map.Entry<String, String> entry = iteratorIF.next();
				if (InputXmlList.contains(entry.getKey())) {
					iteratorIF.remove();
				}
			}
			if (bumSibStr.equals("0")) {
				for (Map.Entry<String, String> entry : ParserSettings.getInstance().getNamespaces().entrySet()) {
					String mess = "Every file mentioned in the dataset.xml must occur in element 'files' in an input file."
							+ XmlHelper.formatPosition(entry.getValue());
					errors.put(mess, "OPS-DAT023a");
				}
			}
		}
	}

	private void checkSignal(Node element, Node dsElement) {
		// Arms the unit-id comparison for the next item-file and clears the previous id so that a
		// stale value is not reused.
		unitIdCheckPending = true;
		signalUnitId = null;

		if (XmlHelper.evaluateBoolean("*:signal-unit-id", dsElement)) {
			signalUnitId = XmlHelper.evaluateString("*:signal-unit-id", dsElement);
		}

		String typeValue;
		// The whole attribute becomes the document name and its space-separated token count
		// becomes the level. For example, "A B" gives level 2, which checkUnitTypes later rejects
		// for article units.
		if (XmlHelper.evaluateBoolean("*:signal-type/@type", dsElement)) {
			typeValue = XmlHelper.evaluateString("*:signal-type/@type", dsElement);
			String[] types = typeValue.split(" ");
			if (types != null) {
				ParserSettings.getInstance().setDocumentName(XmlHelper.evaluateString("*:signal-type/@type", dsElement));
				ParserSettings.getInstance().setLevel(types.length);
			}
		}
		// The supplier code is read from the owner document's root, not from dsElement.
		String source = XmlHelper.evaluateString("*:dataset-unique-ids/*:supplier-code", element.getOwnerDocument().getDocumentElement());
		String position = XmlHelper.evaluateString("*:dataset-unique-ids/*:supplier-code/@error-position", element.getOwnerDocument().getDocumentElement());
		String positionInfo = XmlHelper.formatPosition(position);

		if (!source.equals(XmlHelper.evaluateString("*:ops-signal-executorID", dsElement))) {
			errors.put("The 'supplier-code' must be equal to the 'executor-id' attribute in the first signal."
					+ positionInfo, "OPS-DAT008");
		}

		String signalQuan = XmlHelper.evaluateString("*:ops-signal-quantity/@signalquan", dsElement);

		String cbCpConfCodeExist = XmlHelper.evaluateString("*:ops-car-cor", dsElement);
		NodeList nodemanexcerpt;
		// Each manexcerpt is stored in the roles map as its name mapped to its value wrapped in
		// semicolons.
		if((nodemanexcerpt = XmlHelper.evaluateNodeList("*:ops-signal-quantity/*:manexcerpt", dsElement))!= null) {
			for (int k = 0; k < nodemanexcerpt.getLength(); k++) {
				String name = XmlHelper.evaluateString("@name", nodemanexcerpt.item(k));
				String cp = XmlHelper.evaluateString("@value", nodemanexcerpt.item(k));
				ParserSettings.getInstance().getRoles().put(name, ";" + cp + ";");
			}
		}

	// Stored even when empty, so the key is always present after a signal.
	ParserSettings.getInstance().getRoles().put("signalcarindexstatus", cbCpConfCodeExist);

		
		// get values for referenced product
		String signalRefQuan = XmlHelper.evaluateString("*:ops-signal-quantity/@signalrefquan", dsElement);
		String signalRefProd = XmlHelper.evaluateString("*:ops-signal-quantity/@signalrefprod", dsElement);
		ParserSettings.getInstance().getRoles().put("signalrefprod", signalRefProd);
		// An absent or empty attribute selects the placeholder name.
		if(XmlHelper.evaluateBoolean("not(*:ops-signal-quantity/@signalprod) or (*:ops-signal-quantity/@signalprod[.=''])", dsElement)){
			productName = "noproductname";
		}else{
			productName = XmlHelper.evaluateString("*:ops-signal-quantity/@signalprod", dsElement);
		}
		
		if (XmlHelper.evaluateBoolean("(not(*:ops-signal-quantity/@signalrefprod) or (*:ops-signal-quantity/@signalrefprod[.='']))", dsElement)) {
			refProductName = "norefproductname";
		} else {
			refProductName = XmlHelper.evaluateString("*:ops-signal-quantity/@signalrefprod", dsElement);
		}
		// Seeds the sums with the raw signal texts. If both names are equal, the reference
		// quantity overwrites the product quantity.
		quantitySums.put(productName, signalQuan);
		quantitySums.put(refProductName, signalRefQuan);
		String value = signalQuan;
		// An empty quantity leaves quantityChecked unchanged, so later calls skip the sum checks.
		if (!value.equals("")) {
			try {
				// Only validates the text, and the parsed value is discarded.
				Integer.parseInt(value);
				// Parses the stored reference quantity, so a non-numeric reference quantity also
				// ends in the error branch and leaves the flag unset.
				quantityDifference(refProductName, "");
				quantityChecked = true;
			} catch (NumberFormatException nfe) {
				logger.error("Not able to get sum of the 'quantity' elements in the signal.");
				errors.put("Not able to get sum of the 'quantity' elements in the signal.", "");
			} catch (Exception e) {
				logger.error(e.getMessage());
				errors.put(e.getMessage(), "");
			}
		}
	}

	/**
	 * Method to check for all the external files present in contentlist zip.
	 * 
	 * @param dsElement
	 *            Dataset.xml
	 * @param zipFile
	 *            zip file name
	 * @return data set error(s) and warning(s).
	 */
	final Map<String, String> checkExternalFilesExist(Node dsElement, File zipFile) {
		final String tag = XmlHelper.evaluateString("*:xml-root", dsElement);
		final Map<String, String> errors = new Hashtable<String, String>();
		// Signal and signals roots have no external files to check, so an empty map is returned
		// for them.
		if (!(tag.equals("signal") || tag.equals("signals"))) {
			ArrayList<String> xmlBaseNames = new ArrayList<String>();

			String missingFiles = "";

			Map<String, String> mapXmlBaseNames = new Hashtable<String, String>();
			final NodeList nList = XmlHelper.evaluateNodeList("*:xml-external-files/*:xml-external-file", dsElement);

			for (int i = 0; i < nList.getLength(); i++) {
				final String xmlBaseName = nList.item(i).getTextContent();
				final String nodeValue = nList.item(i).getAttributes().getNamedItem("position").getNodeValue();
				String positionInfo = XmlHelper.formatPosition(nodeValue);
				
				if (!xmlBaseName.equals("")) {
					// Names resolve against the zip file's directory. For example, zip
					// "/d/set.zip" and name "a.xml" give "/d/a.xml".
					final File baseName = new File(zipFile.getParent(), xmlBaseName);
					xmlBaseNames.add(baseName.getAbsolutePath());
					// Keyed by position text, so entries with identical positions collapse into
					// one.
					mapXmlBaseNames.put(positionInfo, baseName.getAbsolutePath());
				}
			}
			// Hashtable iteration order is unspecified, so the missing files may not be listed in
			// document order.
			for (Map.Entry<String, String> entry : mapXmlBaseNames.entrySet()) {
				File file = new File(entry.getValue());
				final boolean exists = file.exists();
				if (!exists) {
					// Each missing path is appended as " path.". For example, two missing files
					// give " /d/a.xml. /d/b.xml.".
					missingFiles += " " + file.getAbsolutePath() + ".";
				}
			}

			// All missing files go into a single error, with the code chosen by root tag.
			if (!missingFiles.equals("")) {
				if (tag.equals("contentlist"))
					errors.put("The following files are not present in the dataset: " + missingFiles,
							"OPS-CTL005");
				else
					errors.put("The following files are not present in the dataset: " + missingFiles,
							"OPS-INP020");
			}
		}
		return errors;
	}

	/**
	 * Method to validate SourceIds information on Dataset.xml file
	 * 
	 * @param element
	 *            {@link Node} object of Dataset.xml file
	 * @return errors or warnings regarding duplicate source ids.
	 */
	final Map<String, String> checkSourceIds(Node element) {
		// The srcID values are checked against the settings' pending ids and the sourceID values
		// against the allowed tags. Both sets keep ids from earlier calls.
		final NodeList contentListFiles = XmlHelper.evaluateNodeList("*:source-info-ids/*:source-info-id/@srcID", element);
		final NodeList metaAndPpuiFiles =XmlHelper.evaluateNodeList("*:source-info-ids/*:source-info-id/@sourceID", element);
		
		
				
		Map<String, String> checkZip = checkDuplicateIds(contentListFiles, ParserSettings.getInstance().getPendingIds(), "OPS-CTL045",
				null);
		Map<String, String> checkMeta = checkDuplicateIds(metaAndPpuiFiles, ParserSettings.getInstance().getAllowedTags(), "OPS-CTL046",
				null);
		// Merged into one map, where an equal message key from the sourceID check would replace
		// the other.
		checkZip.putAll(checkMeta);

		return checkZip;
	}

	/**
	 * Method to check possible duplication of Ids.
	 * 
	 * @param nodeList
	 *            {@link NodeList} of Ids
	 * @param hashSet
	 *            {@link Set} to hold
	 * @param msg
	 *            error message
	 * @param file
	 *            {@link File} object
	 * @return Map object having errors or warnings
	 */
	private Map<String, String> checkDuplicateIds(final NodeList nodeList, final Set<String> hashSet, final String msg,final File file) {
		// The given set is extended with every id, so the first occurrence is never reported and
		// each later one is. For example, ids A, B, A give one error, at the third. A code other
		// than the three handled here reports nothing but still records ids.
		final Map<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			final String id = XmlHelper.evaluateString(".", nodeList.item(i));
			final String pos = XmlHelper.evaluateString("./@position", nodeList.item(i));
			if (hashSet.contains(id)) {
				String positionInfo = XmlHelper.formatPosition(pos);
				if ("OPS-CTL045".equals(msg)) {
					map.put("The source-info source-id attribute \"" + id + "\"" + " may not be used in another contentlist file in this dataset."
							+ positionInfo, "OPS-CTL045");
				}
				if ("OPS-CTL046".equals(msg)) {
					map.put("The source-id \"" + id + "\"" + " may not be used in another contentlist file in this dataset."
							+ positionInfo, "OPS-CTL046");
				}
				if ("OPS-DAT024".equals(msg)) {
					map.put(file + "|:CAR IDs must be unique within a dataset." + positionInfo,"OPS-DAT024|"+file);
				}

			}
			hashSet.add(id);

		}
		return map;
	}

	/**
	 * Method to validate article version of Dataset.xml file.
	 * 
	 * @param file
	 *            {@link File} object of the item file
	 * @param filePath
	 *            {@link String}
	 * @param element
	 *            {@link Node} of Dataset.xml
	 */
	private void checkVersion(File file, String filePath, Node element) {
		try {
			// The base name without its extension. A file name without a dot makes substring
			// throw, and the catch below records a generic error.
			final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			String baseNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
			String version = XmlHelper.evaluateString("*:version", element);
			// Removes dots, lowercases, drops the first whitespace and hyphenates the rest. For
			// example, "Ab 1.2 X Y" becomes "ab12-x-y".
			String baseName = (version.replaceAll("[.]", "").toLowerCase()).replaceFirst("[\\s]", "");
			String systemId = baseName.replaceAll("[\\s]", "-");
			// Name derived from the version; versions in the map below use the mapped name instead.

			if (!version.equals("")) {
				String posInfo = XmlHelper.evaluateString("*:version/@error-position", element);
				String errMsg = "The version information in the dataset.xml file must match the information in the item file.";
				String position = XmlHelper.formatPosition(posInfo);
				// Expected item file base name for each version value.
				Map<String, String> correctMap = new HashMap<String, String>() {
					{
						put("ANI 5.14", "ani514-input");
						put("ANI 5.14 INDEX INPUT", "ani514-input-index");
						put("ANI 5.14 CAR INPUT", "ani514-input-CAR");
						put("ANI 5.15", "ani515-input");
						put("ANI 5.15 INDEX INPUT", "ani515-input-index");
						put("ANI 5.15 CAR INPUT", "ani515-input-CAR");
					}
				};
				// Contentlist versions require one fixed base name, whatever their number.
				if (version.equalsIgnoreCase("ANI 5.14 CONTENTLIST") || version.equalsIgnoreCase("ANI 5.15 CONTENTLIST")) {
					if (!baseNameWithoutExtension.equals("opsbankii-contentlist")) {
						errors.put(errMsg + position, "OPS-DAT006");
					}
				} else {

					// Keys differ even when case is ignored, so at most one entry matches, and its
					// value replaces the derived name.
					for (Map.Entry<String, String> entry : correctMap.entrySet()) {
						if (version.equalsIgnoreCase(entry.getKey())) {
							systemId = entry.getValue();
							// Compared here with case, but below without case. A file whose name
							// differs from the mapped value only in case gives OPS-DAT006 but not
							// OPS-DAT007.
							if (!baseNameWithoutExtension.equals(entry.getValue())) {
								errors.put(errMsg + position, "OPS-DAT006");
							}
						}
					}
				}

				if (baseNameWithoutExtension.equalsIgnoreCase("ani514-input")
						|| baseNameWithoutExtension.equalsIgnoreCase("ani514-input-CAR")
						|| baseNameWithoutExtension.equalsIgnoreCase("ani514-input-index")
						|| baseNameWithoutExtension.equalsIgnoreCase("ani515-input")
						|| baseNameWithoutExtension.equalsIgnoreCase("ani515-input-CAR")
						|| baseNameWithoutExtension.equalsIgnoreCase("ani515-input-index")) {
					// For the six ANI input base names, the name must also equal, ignoring case,
					// the name expected for the version above.
					if (!baseNameWithoutExtension.equalsIgnoreCase(systemId)) {
						errors.put(file.getPath()
								+ "|"
								+ "The version information in the dataset.xml file must match the information in the item file."
								+ "<1:1>",
								"OPS-DAT007|"+file.getPath());
					}
				}
				return;
			}
		} catch (Exception ex) {
			// Any exception in this method becomes a single fixed error whose code is one space.
			errors.put("systemidentifier may be null", " ");
		}
	}

	/**
	 * Quantity difference.
	 * 
	 * @param productName
	 *            the product name
	 * @param tagValue
	 *            the tag value
	 * @return the string
	 */
	private String quantityDifference(final String productName, final String tagValue) {
		// Returns the stored value minus tagValue, without storing it. A missing or empty stored
		// value counts as 0, and an empty tagValue subtracts nothing. For example, stored "10" and
		// tag "6" give "4". Non-numeric text throws NumberFormatException.
		int quaValue = 0;
		String expMapValue = quantitySums.get(productName);
		if (isNotEmpty(expMapValue)) {
			quaValue = Integer.parseInt(expMapValue);
		}
		if (isNotEmpty(tagValue)) {
			int tagQuantity = Integer.parseInt(tagValue);
			quaValue = quaValue - tagQuantity;
		}
		return String.valueOf(quaValue);
	}

	/**
	 * Checks if is not empty.
	 * 
	 * @param text
	 *            the text
	 * @return true, if is not empty
	 */
	private static boolean isNotEmpty(final String text) {
		if (text == null || "".equals(text))
			return false;
		else
			return true;
	}

	/**
	 * Check the condition unit type.
	 */
	private void checkUnitTypes(Node dsElement, Node element) {
		// Relies on the level and document name that checkSignal stored in the settings.
		String posInfo = XmlHelper.evaluateString("@error-position", element);
		String position = XmlHelper.formatPosition(posInfo);

		String version = XmlHelper.evaluateString("*:version", element);
		String cbCpConfCodeExists = XmlHelper.evaluateString("*:cb-cp-confCodeExist", dsElement);

		String unitType = XmlHelper.evaluateString("*:unit-type/@type", dsElement);
		String[] unittypes = unitType.split(" ");

		
		if (unittypes != null) {
			for (String s : unittypes) {
				// For example, unit types "ARTICLE X" pass only with a one-token signal type equal
				// to "SUPPLIER-READY-COMPLETE".
				if ("ARTICLE".equals(s) || "ARTICLE-IN-PRESS".equals(s)) {
					if (ParserSettings.getInstance().getLevel() > 1
							|| !"SUPPLIER-READY-COMPLETE".equals(ParserSettings.getInstance().getDocumentName())) {
						errors.put(
								"The signal type must be 'SUPPLIER-READY-COMPLETE' as the CAR XML has a unit of type 'ARTICLE' or 'ARTICLE-IN-PRESS'."
										+ position, "OPS-DAT019");
					}
					// Leaves after the first article-type token, so at most one OPS-DAT019 is
					// added.
					break;
				}
			}

		}

	}
}
