/*
 * Compares the print-item entries of a print XML DOM with the content rows of an order XML string
 * and collects pagination and id mismatches in a map whose keys are message text plus position and
 * whose values are message codes. checkPrintPdfs parses the order data and runs checks only when
 * the order stage step is F300. It loads an RSA-encrypted XML config, named by a system property,
 * into the shared static Vtool.xmlConfigNode, then pairs each qualifying order row with the print
 * items that carry the same pii. wrapInTags and addResult format positions and messages, and
 * getInstance lazily creates one shared instance.
 */
package com.valronor.vtool.checks;

import com.valronor.vtool.ValidationException;
import com.valronor.vtool.Vtool;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides all print pdf checks
 * 
 */
public class PrintPdfChecker extends ResultReporter {
	private static Logger logger = LoggerFactory.getLogger(PrintPdfChecker.class);

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static PrintPdfChecker printPdfInstance;

	/**
	 * This method performs validation on the given content xml file.
	 * 
	 * @param document
	 * @param printdata
	 * @param tagsetVersion
	 * @return
	 * @throws IOException
	 * 
	 */
	public Map<String, String> checkPrintPdfs(Node document, String printdata, String tagsetVersion) throws IOException {
		String contentData = printdata;
		// Hashtable rejects null keys and values; two errors with the same message text and
		// position collapse into one entry. When printdata is null this empty map is returned
		// unchanged.
		Map<String, String> messageMap = new Hashtable<String, String>();
		if (contentData != null) {
			try {
				XmlHelper helper = new XmlHelper();
				Document contentDocument = helper.parseString(contentData);
				//Get stage string from content Dom object
				String stageString = XmlHelper.evaluateString("*:order/*:stage/@step", contentDocument.getDocumentElement());
				// Any other stage, or a missing stage, skips all checks and returns an empty map.
				if ("F300".equals(stageString)) {
					messageMap = new Hashtable<String, String>();
					List<String> missings = new ArrayList<String>();
					// Selects order rows of type 'ce' whose online-version type is not 'e-only'
					// and whose prefix is not 'CO'; only these rows are checked.
					NodeList checkRowNodes = XmlHelper.evaluateNodes(
							"*:order/*:issue-info/*:issue-content/*:row[@type='ce' and *:online-version[@type != 'e-only'] and *:prefix != 'CO']",
							contentDocument.getDocumentElement());
					NodeList printItemNodes = XmlHelper.evaluateNodes("*:print-information/*:print-item", document);
					String printIssnValue = XmlHelper.evaluateString("*:print-information/*:print-issn", document);
				
					String xmlConfigPath =  System.getProperty("vtool.xml.config");
					String xmlVersionError = "xml.config.version";


					// When the path is unset or the file is absent, Vtool.xmlConfigNode is not
					// reset, so the later PRT512 checks use whatever node an earlier call left
					// there.
					if(xmlConfigPath == null || !new File(xmlConfigPath).exists())
					{

						logger.info("XML config file does not exists.");
					}
					else
					{
						// loadXmlConfig returns null on any read, decrypt or parse failure, which
						// overwrites an earlier node and disables the PRT512 config checks.
						Vtool.xmlConfigNode = loadXmlConfig(System.getProperty("vtool.xml.config"));
						if(Vtool.xmlConfigNode != null)
						{
							String xmlVersionString = XmlHelper.getInstance().evaluateString("@version", Vtool.xmlConfigNode);
							if(xmlVersionString != null && !xmlVersionString.isEmpty())
							{
								// Publishes the config's version attribute as the system property
								// "xml.config.version".
								System.setProperty(xmlVersionError,xmlVersionString);

							}
							else
							{
								logger.info("Invalid xml config version.");								
							}

						}
					}

					for (int i = 0; i < checkRowNodes.getLength(); i++) {
						String pii = XmlHelper.evaluateString("*:pii", checkRowNodes.item(i));
						// Uses a substring test against the whole print document's text, so a pii
						// found anywhere in it, not only in a print-item-pii element, counts as
						// present.
						if (!document.getTextContent().contains(pii)) {
							missings.add(pii);
						}
						// Nested loop: every print item is compared with every qualifying row, so
						// one pii may match several print items and each is checked.
						for (int j = 0; j < printItemNodes.getLength(); j++) {
							String printPii = XmlHelper.evaluateString("*:print-item-pii", printItemNodes.item(j));
							if (printPii.equals(pii)) {
								String aidString = XmlHelper.evaluateString("*:aid", checkRowNodes.item(i));
								String articleNumnerString = XmlHelper.evaluateString("*:article-number", checkRowNodes.item(i));
								String pitString = XmlHelper.evaluateString("*:pit", checkRowNodes.item(i));
								String pageFromString = XmlHelper.evaluateString("*:page-from", checkRowNodes.item(i));
								String pageToString = XmlHelper.evaluateString("*:page-to", checkRowNodes.item(i));
								String firstPageString = XmlHelper.evaluateString("*:print-item-pages/@first-page", printItemNodes.item(j));
								String lastPageString = XmlHelper.evaluateString("*:print-item-pages/@last-page", printItemNodes.item(j));
								double vers13 = 0;
								// The dot in this pattern is unescaped and matches any character;
								// for a tagset version "1.4" the match "1.4" parses to 1.4. With
								// no match vers13 stays 0, and every check below is skipped.
								Pattern versPattern = Pattern.compile("\\d+.\\d+");
								Matcher versMatcher = versPattern.matcher(tagsetVersion);
								if (versMatcher.find()) {
									vers13 = Double.parseDouble(versMatcher.group(0));
								}
								boolean ver13Plus = false;
								if (vers13 >= 1.3) ver13Plus = true;
								if (ver13Plus) {
									if (Vtool.xmlConfigNode != null) {
										// PRT512.matches(checkID) treats the config id as a regex
										// tested against the literal "PRT512".
										NodeList checkNodeList = XmlHelper.evaluateNodes("check", Vtool.xmlConfigNode);
										String PRT512 = "PRT512";
										for (int k = 0; k < checkNodeList.getLength(); k++) {
											String id = "warning";
											String checkID = XmlHelper.evaluateString("@id", checkNodeList.item(k));
											if (PRT512.matches(checkID)) {
												String disallowedIssn = XmlHelper.evaluateString("values/@disallowed-issn", checkNodeList.item(k));
												// Items are checked only when the print ISSN does
												// not match the config's disallowed-issn regex.
												if (!printIssnValue.matches(disallowedIssn)) {
													// The uppercased pit value tested against the
													// config's values regex picks the branch: a match
													// runs the pattern-only checks (PRT512c or PRT512b),
													// a miss runs the exact page comparisons below
													// (PRT512d to PRT512g).
													boolean noICM = pitString.toUpperCase().matches(XmlHelper.evaluateString("values", checkNodeList.item(k)));
													if (noICM) {
														// With both aid and article number, pages must look
														// like "<article-number>-<alphanumerics>"; for
														// article number 12, "12-3a" passes and "3a" is
														// reported. The article number is inserted into the
														// regex as is.
														if (!aidString.isEmpty() && !articleNumnerString.isEmpty()) {
															String c = id + ":" + PRT512 + "c";
															if (!firstPageString.isEmpty() && !firstPageString.matches(articleNumnerString + "-[a-zA-Z0-9]+")) {
																String firstPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@first-page-err-pos", printItemNodes.item(j));
																// The empty pii makes addResult build the generic
																// inconsistent-pagination message.
																addResult(messageMap, wrapInTags(firstPageErrPos), c, "");
															}
															if (!lastPageString.isEmpty() && !lastPageString.matches(articleNumnerString + "-[a-zA-Z0-9]+")) {
																String lastPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@last-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(lastPageErrPos), c, "");
															}
															NodeList colourpages = XmlHelper.evaluateNodes("*:print-item-colour-pages/*:print-item-colour-page", printItemNodes.item(j));
															for (int k1 = 0; k1 < colourpages.getLength(); k1++) {
																String colourpage = XmlHelper.evaluateString(".", colourpages.item(k1));
																if (!colourpage.isEmpty() && !colourpage.matches(articleNumnerString + "-[a-zA-Z0-9]+")) {
																	String position = XmlHelper.evaluateString("@position", colourpages.item(k1));
																	addResult(messageMap, wrapInTags(position), c, "");
																}
															}
														} else if (!aidString.isEmpty()) {
															// With an aid but no article number, pages must be
															// plain alphanumerics such as "iv" or "12".
															String c = id + ":" + PRT512 + "b";
															if (!firstPageString.isEmpty() && !firstPageString.matches("[a-zA-Z0-9]+")) {
																String firstPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@first-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(firstPageErrPos), c, "");
															}
															if (!lastPageString.isEmpty() && !lastPageString.matches("[a-zA-Z0-9]+")) {
																String lastPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@last-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(lastPageErrPos), c, "");
															}
															NodeList colourpages = XmlHelper.evaluateNodes("*:print-item-colour-pages/*:print-item-colour-page", printItemNodes.item(j));
															for (int k1 = 0; k1 < colourpages.getLength(); k1++) {
																String colourpage = XmlHelper.evaluateString(".", colourpages.item(k1));
																if (!colourpage.isEmpty() && !colourpage.matches("[a-zA-Z0-9]+")) {
																	String position = XmlHelper.evaluateString("@position", colourpages.item(k1));
																	addResult(messageMap, wrapInTags(position), c, "");
																}
															}
														}
													}
													// Repeats the same match so this branch runs exactly
													// when the pattern branch above did not.
													noICM = pitString.toUpperCase().matches(XmlHelper.evaluateString("values", checkNodeList.item(k)));
													if (!noICM) {
														if (!aidString.isEmpty() && !articleNumnerString.isEmpty()) {
															// With page-from present, first-page must equal
															// article number, dash and page-from (12 and 5 give
															// "12-5"); without page-from any "12-<digits>" is
															// accepted.
															if ((!pageFromString.isEmpty() && !firstPageString.isEmpty() && !(articleNumnerString + "-" + pageFromString).equals(firstPageString))
																	|| (pageFromString.isEmpty() && !firstPageString.isEmpty() && !firstPageString.matches(articleNumnerString + "-[0-9]+"))) {
																String firstPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@first-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(firstPageErrPos), PRT512 + "f", pii);
															}
															if ((!pageToString.isEmpty() && !lastPageString.isEmpty() && !(articleNumnerString + "-" + pageToString).equals(lastPageString))
																	|| (pageToString.isEmpty() && !lastPageString.isEmpty() && !lastPageString.matches(articleNumnerString + "-[0-9]+"))) {
																String lastPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@last-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(lastPageErrPos), PRT512 + "g", pii);
															}
														} else if (!aidString.isEmpty()) {
															// Without an article number, first-page must equal
															// page-from, or be all digits when page-from is
															// empty.
															if ((!pageFromString.isEmpty() && !firstPageString.isEmpty() && !pageFromString.equals(firstPageString))
																	|| (pageFromString.isEmpty() && !firstPageString.isEmpty() && !firstPageString.matches("[0-9]+"))) {
																String firstPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@first-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(firstPageErrPos), PRT512 + "d", pii);
															}
															if ((!pageToString.isEmpty() && !lastPageString.isEmpty() && !pageToString.equals(lastPageString))
																	|| (pageToString.isEmpty() && !lastPageString.isEmpty() && !lastPageString.matches("[0-9]+"))) {
																String lastPageErrPos = XmlHelper.evaluateString("*:print-item-pages/@last-page-err-pos", printItemNodes.item(j));
																addResult(messageMap, wrapInTags(lastPageErrPos), PRT512 + "e", pii);
															}
														}
													}
												}
											}
										}
									}
									// These id checks run for every matched item once the tagset
									// version is 1.3 or higher, whether or not a config node is
									// loaded.
									String position = wrapInTags(XmlHelper.evaluateString("@position", printItemNodes.item(j)));
									String idString = XmlHelper.evaluateString("*:print-item-id", printItemNodes.item(j));
									// PRT513b: the order row has an article number but the print
									// item has no id.
									if (!articleNumnerString.isEmpty() && (idString == null || idString.isEmpty())) {
										messageMap.put("Element 'id' is missing for 'print-pdf' instance \"" + printPii + "\"." + position, "PRT513b");
									}
									// PRT513c: the print item id differs from the row's aid.
									if (!aidString.isEmpty() && idString != null && !idString.isEmpty() && !idString.equals(aidString)) {
										messageMap.put("Element 'id' value \"" + idString + "\" is incorrect." + position, "PRT513c");
									}
								}
							}
						}
					}
					// All missing piis go into a single PRT513a entry, joined with ", " and given
					// the position "<unknown>".
					if (!missings.isEmpty()) {
						messageMap
								.put("Representative print-pdf instance for '" + StringUtils.join(missings, ", ") + "'s is missing in print xml." + "<unknown>", "PRT513a");
					}
				}
			} catch (Exception e) {
				// Every failure, including parse errors and unexpected runtime exceptions, is
				// logged and rethrown wrapped in an IOException.
				logger.error(e.getMessage() + ", Exception in getting DOM file from order xml");
				throw new IOException(e);
			}
		}
		return messageMap;
	}

	/**
	 * Loads the encrypted xml config from the given path
	 * @param path
	 * @return
	 */
	private static Node loadXmlConfig(String path) {
		// Stays null when the path is null, the file is absent, or reading, decrypting or parsing
		// fails; failures are logged at info level only.
		Element element = null;
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				try {
					// The file is read as UTF-8 text, decrypted by RsaCipher, then re-encoded as
					// UTF-8 bytes for the parser.
					String xmlString = new RsaCipher().decrypt((FileUtils.readFileToString(file, "UTF-8")));
					ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
					Document document = XmlHelper.getInstance().parseStream(xmlStream);	
					element = document.getDocumentElement();
				} catch (Exception e) {
					logger.info(e.getMessage() + " for the file: " + path);
				}
			}
		}
		return element;
	}

	/**
	 * This method added wrapper for found position
	 * 
	 * @param errorPosition
	 * @return Error position with tag wrapper
	 */
	private static String wrapInTags(String errorPosition) {
		// An empty position is returned unchanged so the message gets no trailing tag; "3:15"
		// becomes "<3:15>".
		if (!errorPosition.equals("")) {
			errorPosition = "<" + errorPosition + ">";
		}
		return errorPosition;
	}

	/**
	 * This method add error entry into map table
	 * 
	 * @param map
	 * @param position
	 * @param messageCode
	 * @param pii
	 */
	private static void addResult(Map<String, String> map, String position, String messageCode, String pii) {
		// A non-empty pii gives an item-specific message: codes PRT512d and PRT512f name
		// 'first-page' and any other code names 'last-page'. The position is appended to the key,
		// so the same message at different positions stays separate.
		if (!pii.isEmpty()) {
			String errorName = "Value of element ";
			if ("PRT512d".equals(messageCode) || "PRT512f".equals(messageCode)) {
				errorName = errorName + "'first-page' of item '";
			} else {
				errorName = errorName + "'last-page' of item '";
			}
			errorName = errorName + pii + "' is incorrect.";
			map.put(errorName + position, messageCode);
		} else {
			map.put("Inconsistent page numbers found in pagination elements. Please use appropriate" + " page number patterns per Content Object." + position, messageCode);
		}
	}

	/**
	 * This method return singleton instance for PrintPdfChecker
	 * 
	 * @return
	 * @throws ValidationException
	 */
	public static PrintPdfChecker getInstance() throws ValidationException, Exception {
		// The instance is built only on the first call; later calls return the same object.
		if (printPdfInstance == null) {
			printPdfInstance = new PrintPdfChecker();
		}
		return printPdfInstance;
	}

}
