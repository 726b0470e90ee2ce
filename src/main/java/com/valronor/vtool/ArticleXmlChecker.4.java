package com.valronor.vtool;

import com.valronor.vtool.result.ResultReporter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArticleXmlChecker extends ResultReporter {
	private static Logger logger = LoggerFactory.getLogger(ArticleXmlChecker.class);
	private XPath xpath;
	private static Map<String, String> storedValues;
	static Map<String, String> sharedValues;

	/**
	 * This method only sets these flags to true and never clears them, so they carry over to later
	 * calls on the same instance.
	 */
	private boolean ewxocsMode = false;
	private boolean ewXcrFormat = false;

	/**
	 * Returns the errors found for one PDF file entry, keyed by message, with the rule code as
	 * value. A code may carry "|" plus a path, and warnings are prefixed "warning:". options,
	 * datasetData and the nodes are read only.
	 */
	public final Map<String, String> collectPdfErrors(final Node itemNode, final Node fileNode, final Node metaNode,
			Node hubNode, File editorialXml, boolean checkXmp, Map<String, String> datasetData,
			Map<String, String> options, Document hubXml, File datasetXml) {
		// Hashtable rejects null keys and values with NullPointerException, so every message and
		// code put here must be non-null. Keying by message text makes identical messages collapse
		// to one entry.
		Map<String, String> errorCodeAndMessage = new Hashtable<>();
		if (editorialXml != null) {
			String editorialXmlFile = editorialXml.toString();
			// The escaped path is what gets appended after "|" to the PRT502, HUB532, HUB527 and
			// HUB539 codes. With no editorial XML, the text "null" is appended instead.
			editorialXmlFile = editorialXmlFile.replace("&", "&amp;");
			editorialXml = new File(editorialXmlFile);
		}

		// Only items in the ew-xcr transport namespace change the mode. The "EWXOCS" option picks
		// the OUT checks, and otherwise the ew-xcr XMP branch is used.
		if (itemNode != null
				&& itemNode.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
			if (options.containsKey("EWXOCS")) {
				ewxocsMode = true;
			} else {
				ewXcrFormat = true;
			}
		}

		if (ewxocsMode) {
			String pathname = evaluateString("*:pathname", fileNode);
			if (evaluateBoolean("*:pdf-security[. = 'true']", metaNode)) {
				String message = "The PDF file should not be encrypted.";
				// Unlike most entries, this key has the pathname and "|:" in front of the message,
				// and the code carries the pathname after "|".
				errorCodeAndMessage.put(pathname + "|:" + message, "OUT508" + "|" + pathname);
			}

			if (evaluateString("name()", fileNode).equals("web-pdf")) {
				// OUT509: an optimized pdf property requires an optimized PDF file
				String pdfProperty = evaluateString("*:pdf-property", fileNode);
				final String pdfPropertyRegex = "^(WRAPPED OPTIMIZED|DISTILLED OPTIMIZED|DISTILLED OPTIMIZED BOOKMARKED)$";
				if (pdfProperty.matches(pdfPropertyRegex) && evaluateBoolean("*:pdf-optimized[. = 'false']", metaNode)) {
					String message = "The pdf property in the dataset package file (" + pdfProperty
							+ ") indicates that the PDF file (" + pathname + ") must be optimized.";
					errorCodeAndMessage.put(message, "OUT509");
				}
				if (evaluateString("name()", fileNode).equals("web-pdf")) {
					String purpose = evaluateString("*:purpose", fileNode);
					String pdfVersionFull = evaluateString("*:pdf-version", fileNode);
					// Drops a trailing " <number>" so only the leading PDF version remains. For
					// example, "1.4 6.5" becomes "1.4", which is then compared with the version
					// read from the PDF metadata.
					String srcPdfVer = pdfVersionFull.replaceFirst(" [0-9.]+$", "");
					String xmpPdfVer = evaluateString("*:pdf-version", metaNode);
					String pdfVersionErrorPos = evaluateString("*:pdf-version/@error-position", fileNode);
					if (purpose.equals("MAIN") || purpose.equals("MAIN-ABRIDGED")) {
						if (!pdfVersionErrorPos.equals("")) {
							// Error positions are wrapped in angle brackets and appended to the
							// message. An empty position adds nothing.
							pdfVersionErrorPos = "<" + pdfVersionErrorPos + ">";
						}
						if (!srcPdfVer.equals(xmpPdfVer)) {
							String message = "The PDF version of the PDF file (" + pathname
									+ ") in the dataset.xml file does not match the PDF version of the PDF file."
									+ pdfVersionErrorPos;
							errorCodeAndMessage.put(message, "OUT534");
						}
					}
				}
			}
		} else {
			String itemType = evaluateString("name()", itemNode);
			String stage = evaluateString("*:version/*:stage", itemNode);
			String stageErrorPos = evaluateString("*:version/*:stage/@error-position", itemNode);
			if (!stageErrorPos.equals("")) {
				stageErrorPos = "<" + stageErrorPos + ">";
			}
			// CON-ITI005
			String pii = evaluateString("(*:journal-item-unique-ids/*:pii|*:book-item-unique-ids/*:pii)", itemNode);
			String piiErrorPos = evaluateString(
					"(*:journal-item-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position)",
					itemNode);
			if (!piiErrorPos.equals("")) {
				piiErrorPos = "<" + piiErrorPos + ">";
			}

			// CON-ITI005a, b, c, d, f, g, i
			if (evaluateString("name()", fileNode).equals("web-pdf")) {
				// Check if the pdf version from dataset package file matches the pdf version
				// from PDF Meta Data
				// CON-ITI005a
				String pathname = evaluateString("*:pathname", fileNode);
				String pdfVersionFull = evaluateString("*:pdf-version", fileNode);
				String pdfVersion = pdfVersionFull;
				String srcPdfVer = pdfVersion.replaceFirst(" [0-9.]+$", "");
				String pdfVersionErrorPos = evaluateString("*:pdf-version/@error-position", fileNode);
				String xmpPdfVer = evaluateString("*:pdf-version", metaNode);
				if (!pdfVersionErrorPos.equals("")) {
					pdfVersionErrorPos = "<" + pdfVersionErrorPos + ">";
				}
				if (!srcPdfVer.equals(xmpPdfVer)) {
					String message = "The PDF version (" + xmpPdfVer + ") of the PDF file (" + pathname
							+ ") does not match the PDF version in the dataset package file (" + srcPdfVer + ")."
							+ pdfVersionErrorPos;
					errorCodeAndMessage.put(message, "CON-ITI005a");
				}

				// CON-ITI005b; CON-ITI005c; CON-ITI005d; CON-ITI005f; CON-ITI005g;
				String pdfProperty = evaluateString("*:pdf-property", fileNode);
				String pdfPropertyErrorPos = evaluateString("*:pdf-property/@error-position", fileNode);
				if (!pdfPropertyErrorPos.equals("")) {
					pdfPropertyErrorPos = "<" + pdfPropertyErrorPos + ">";
				}
				final String pdfPropertyRegex = "^(WRAPPED|WRAPPED OPTIMIZED|DISTILLED OPTIMIZED)$";
				if (pdfProperty.matches(pdfPropertyRegex) && evaluateBoolean("*:pdf-openmode[. != 'USE_THUMBS']", metaNode)) {
					String message = "The pdf property in the dataset package file (" + pdfProperty
							+ ") indicates that the PDF file (" + pathname + ") must open with thumbnails."
							+ pdfPropertyErrorPos;
					errorCodeAndMessage.put(message, "CON-ITI005b");
				}
				final String pdfPropertyRegex2 = "^(DISTILLED OPTIMIZED BOOKMARKED)$";
				if (pdfProperty.matches(pdfPropertyRegex2)
						&& evaluateBoolean("*:pdf-bookmarks[. = 'false']|*:pdf-openmode[. != 'USE_OUTLINES']", metaNode)) {
					String message = "The pdf property in the dataset package file (" + pdfProperty
							+ ") indicates that the PDF file (" + pathname + ") must contain bookmarks and open with them."
							+ pdfPropertyErrorPos;
					errorCodeAndMessage.put(message, "CON-ITI005c");
				}
				final String pdfPropertyRegex3 = "^(WRAPPED OPTIMIZED|DISTILLED OPTIMIZED|DISTILLED OPTIMIZED BOOKMARKED)$";
				if (pdfProperty.matches(pdfPropertyRegex3) && evaluateBoolean("*:pdf-optimized[. = 'false']", metaNode)) {
					String message = "The pdf property in the dataset package file (" + pdfProperty
							+ ") indicates that the PDF file (" + pathname + ") must be optimized." + pdfPropertyErrorPos;
					errorCodeAndMessage.put(message, "CON-ITI005d");
				}
				// CON-ITI005f / CON-ITI005g: the title of the PDF file must carry the item's DOI
				// (prefix 'doi:') or, without a DOI, its PII (prefix 'PII: '). Journal items only.
				if (!checkXmp && itemType.equals("journal-item") && !pdfVersion.matches("^[0-9.]+ [0-9.]+$")) {

					String title = evaluateString("*:pdf-title", metaNode);
					String doi = evaluateString("(*:journal-item-unique-ids/*:doi|*:book-item-unique-ids/*:doi)",
							itemNode);
					String xmpDoi = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position)",
							itemNode);

					// Strips the "doi:" prefix, so "doi:10.1234/x" becomes "10.1234/x". A title
					// without that prefix is compared whole and so fails against the dataset DOI.
					String reference = title.startsWith("doi:1") ? title.substring(4) : title;
					String xmpPii = title.startsWith("PII: ") ? title.substring(5) : title;
					if (!xmpDoi.equals("")) {
						xmpDoi = "<" + xmpDoi + ">";
					}
					if (doi != "") {
						if (reference == "" || !reference.equals(doi)) {
							String message = "The DOI (" + reference + ") in the title field of the PDF file ("
									+ pathname + ") does not match the DOI in the dataset package file (" + doi
									+ ") or does not have the correct prefix 'doi:'." + xmpDoi;
							errorCodeAndMessage.put(message, "CON-ITI005f");
						}
					} else if (pii != "") {
						if (xmpPii == "" || !xmpPii.equals(pii)) {
							String message = "The PII (" + xmpPii + ") in the title field of the PDF file (" + pathname
									+ ") does not match the PII in the dataset package file (" + pii
									+ ") or does not have the correct prefix 'PII: '." + piiErrorPos;
							errorCodeAndMessage.put(message, "CON-ITI005g");
						}
					}
				}

				// CON-ITI005i: a PDF file checked for XMP must have XMP metadata.
				if (checkXmp && evaluateString("*:xmp-present", metaNode).equals("false")) {
					pdfVersion = pdfVersionFull.replaceFirst("^[0-9.]+ ", "");
					String message = "A PDF file with Elsevier PDF version " + pdfVersion
							+ " must have XMP metadata." + pdfVersionErrorPos;
					errorCodeAndMessage.put(message, "CON-ITI005i");
				}
			}

			String xmpPdfVer = evaluateString("*:pdf-version", metaNode);
			if (!ewXcrFormat) {
				String position = evaluateString("*:pathname/@error-position", fileNode);
				// CON-PDF004
				if ("F300".equals(options.get("stage"))
						&& (!"1.3".equals(xmpPdfVer) && !"1.6".equals(xmpPdfVer))) {
					final String m = "An F300 print PDF file must have PDF version 1.3 or 1.6." + wrapInAngleBrackets(position);
					String con = "CON-PDF004";
					errorCodeAndMessage.put(m, con);
				}
				// PRT502, PRT506, HUB527, HUB532, HUB539
				if (hubNode != null) {
					String pdfTotalPages = evaluateString("*:pdf-total-pages", metaNode);
					String pdfFirstPage = evaluateString("*:pdf-first-page", metaNode);
					String pdfLastPage = evaluateString("*:pdf-last-page", metaNode);
					String hubNumOfPages = "";
					String pdfPurpose = evaluateString("*:pdf-purpose", metaNode);
					// Both hub items and print items are walked. Print PDFs are matched by file
					// name and all other PDFs by PII.
					NodeList itemNodes = evaluateNodeList("(*:hub-information/*:hub-item|*:print-information/*:print-item)", hubNode);

					Boolean printTrimSizeExists = evaluateBoolean("*:print-information/*:print-trim-size", hubNode);
					String hubTrimSizeW_CXH = (printTrimSizeExists) ? evaluateString("*:print-information/*:print-trim-size", hubNode) : "";
					String hubTrimUnit = evaluateString("*:print-information/*:print-trim-size/@unit", hubNode);
					for (int i = 0; i < itemNodes.getLength(); i++) {
						String hubPii = evaluateString("*:hub-item-pii", itemNodes.item(i));
						if (evaluateString("name()", fileNode).equals("print-pdf")) {
							String printPdfName = evaluateString("*:pathname", fileNode);
							String hubPrintPdfName = evaluateString("*:print-item-name", itemNodes.item(i));
							// The pathname must end with "/" plus the print item name, and at
							// least one character must come before the slash. The name is used as
							// a regex, so characters such as "." match any character.
							if (printPdfName.matches(".+/" + hubPrintPdfName + "$")) {
								hubNumOfPages = evaluateString("*:print-item-pages", itemNodes.item(i));
								String itemType2 = evaluateString("@type", itemNodes.item(i));
								// Cover items and items without a page count skip PRT502.
								if (!hubNumOfPages.equals("") && !itemType2.equals("cover")) {
									if (!pdfTotalPages.equals(hubNumOfPages)) {// PRT502
										String sno = evaluateString("@position", itemNodes.item(i));
										final String m = "The number of physical pages for PDF file " + hubPrintPdfName
												+ " is incorrect.<" + sno + ">";
										String con = "PRT502";
										errorCodeAndMessage.put(m, con + "|" + editorialXml);
									}
								}
								// PRT506
								if (hubTrimSizeW_CXH != null && !hubTrimSizeW_CXH.equals("") && itemType2 != null
										&& (!itemType2.matches("(cover|fold-out|fpo)"))) {
									try {
										NodeList pdfTrimSizeNodes = evaluateNodeList("*:pdf-trimsize", metaNode);
										boolean checkTrimSize = false;
										double printTrimSizeW = 0, printTrimSizeH = 0;
										double trimSizeWMin = 0, trimSizeWMax = 0, trimSizeHMin = 0,
												trimSizeHMax = 0;
										String[] pdfTrimSizeArr = null;
										// The hub trim size is split on "x" into two parts.
										// Anything that does not give exactly two parts skips
										// PRT506.
										if (hubTrimSizeW_CXH.contains("x")) {
											pdfTrimSizeArr = hubTrimSizeW_CXH.split("x");
										}
										if (pdfTrimSizeArr != null && pdfTrimSizeArr.length == 2) {
											// sizes may be written as mixed fractions, e.g. 8_1/2
											if (pdfTrimSizeArr[0].contains("/") && pdfTrimSizeArr[0].contains("_")) {
												String firstPart = pdfTrimSizeArr[0];
												String[] tmpws = firstPart.split("_");
												if (tmpws.length == 2) {
													String fractionPart = tmpws[1];
													String[] fraction = fractionPart.split("/");
													// A mixed fraction "whole_num/den" is read as whole
													// + num/den. For example, "8_1/2" gives 8 + 1/2 =
													// 8.5. A fraction part without "/" leaves one
													// element, and reading its second element throws;
													// the catch below reports that.
													printTrimSizeH = Double.parseDouble(tmpws[0]) + Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]);
												}
											} else if (!pdfTrimSizeArr[1].contains("/") && !pdfTrimSizeArr[1].contains("_")) {
												printTrimSizeH = Double.parseDouble(pdfTrimSizeArr[0]);
											}
											if (pdfTrimSizeArr[1].contains("/") && pdfTrimSizeArr[1].contains("_")) {
												String secondPart = pdfTrimSizeArr[1];
												String[] tmpws = secondPart.split("_");
												if (tmpws.length == 2) {
													String fractionPart = tmpws[1];
													String[] fraction = fractionPart.split("/");
													printTrimSizeW = Double.parseDouble(tmpws[0]) + Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]);
												}
											} else if (!pdfTrimSizeArr[1].contains("/") && !pdfTrimSizeArr[1].contains("_")) {
												printTrimSizeW = Double.parseDouble(pdfTrimSizeArr[1]);
											}

											// Tolerance is ±0.004 when the hub unit is "in" and
											// ±0.1 when it is "mm". With any other unit the bounds
											// stay 0 and the converted PDF sizes below also stay
											// 0, so the range test passes and PRT506 is never
											// raised.
											if (printTrimSizeW != 0 && printTrimSizeH != 0) {
												if (hubTrimUnit.equals("in")) {
													trimSizeWMin = printTrimSizeW - 0.004;
													trimSizeWMax = printTrimSizeW + 0.004;
													trimSizeHMin = printTrimSizeH - 0.004;
													trimSizeHMax = printTrimSizeH + 0.004;
												}
												if (hubTrimUnit.equals("mm")) {
													trimSizeWMin = printTrimSizeW - 0.1;
													trimSizeWMax = printTrimSizeW + 0.1;
													trimSizeHMin = printTrimSizeH - 0.1;
													trimSizeHMax = printTrimSizeH + 0.1;
												}

												// Each pdf-trimsize entry must fall inside the box
												// on both axes, and a single entry outside it flags
												// the whole item. An entry that does not split into
												// exactly two parts keeps sizes of 0, which fails
												// whenever the bounds are positive.
												for (int j = 0; j < pdfTrimSizeNodes.getLength(); j++) {
													String pdfTrimSize = pdfTrimSizeNodes.item(j).getChildNodes().item(0).getNodeValue();
													double metaPdfTrimSizeW = 0, metaPdfTrimSizeH = 0;
													String[] pdfTrimSizeArr2 = null;
													if (hubTrimSizeW_CXH.contains("x")) {
														pdfTrimSizeArr2 = pdfTrimSize.split("x");
													}

													// PDF trim sizes are in points
													if (pdfTrimSizeArr2 != null && pdfTrimSizeArr2.length == 2) {
														if (hubTrimUnit.equals("mm")) {
															// PDF trim sizes are in points, and 1 pt = 1/72 in ≈
															// 0.3528 mm. For example, 612 pt × 0.0138888889 =
															// 8.5 in, or 215.9 mm.
															metaPdfTrimSizeW = Double.parseDouble(pdfTrimSizeArr2[0]) * 0.352777778;
															metaPdfTrimSizeH = Double.parseDouble(pdfTrimSizeArr2[1]) * 0.352777778;
														}
														if (hubTrimUnit.equals("in")) {
															metaPdfTrimSizeW = Double.parseDouble(pdfTrimSizeArr2[0]) * 0.0138888889;
															metaPdfTrimSizeH = Double.parseDouble(pdfTrimSizeArr2[1]) * 0.0138888889;
														}
													}

													if (!(metaPdfTrimSizeW >= trimSizeWMin && metaPdfTrimSizeW <= trimSizeWMax
															&& metaPdfTrimSizeH >= trimSizeHMin
															&& metaPdfTrimSizeH <= trimSizeHMax)) {
														checkTrimSize = true;
													}
												}
												if (checkTrimSize) {
													String sno = evaluateString("@position", itemNodes.item(i));

													String message5 = "The trim-size of the print PDF file " + hubPrintPdfName + " is incorrect.<" + sno + ">";
													errorCodeAndMessage.put(message5, "PRT506");
												}
											}
										}
									} catch (Exception e) {
										errorCodeAndMessage.put(e.getMessage(), "");
									}

								}
							}
						} else if (hubPii.equals(pii)) {
							String piiPrintItem = evaluateString("(*:journal-item-properties/*:pit|*:book-item-properties/*:pit)", itemNode);
							// Items whose pit is RET, REM or DUP skip every page-count and
							// page-number check.
							if (!piiPrintItem.matches("(RET|REM|DUP)")) {
								hubNumOfPages = evaluateString("*:hub-item-pages", itemNodes.item(i));

								// Page counts written as a sum are added up: "12+4" becomes "16".
								// A part that is not an integer is logged, reported with an empty
								// code and counted as 0, so "12+iv" becomes "12".
								if (hubNumOfPages.contains("+")) {
									String[] tmpArr = hubNumOfPages.split("\\+");
									int nu = 0;
									for (int m = 0; m < tmpArr.length; m++) {
										try {
											nu += Integer.parseInt(tmpArr[m]);
										} catch (NumberFormatException e) {
											logger.error("Not able to get the Pdf pages.");
											errorCodeAndMessage.put("Not able to get the Pdf pages.", "");
										}
									}
									hubNumOfPages = String.valueOf(nu);
								}

								String hubFirstPage = evaluateString("*:hub-item-first-page", itemNodes.item(i));
								String hubLastPage = evaluateString("*:hub-item-last-page", itemNodes.item(i));
								// A single-page item is expected to end on its first page,
								// whatever the hub's last page says.
								if (hubNumOfPages.equals("1")) {
									hubLastPage = hubFirstPage;
								}
								// The "no-xmp" option turns HUB532 off. Pages are compared
								// case-insensitively, so "iv" and "IV" agree. Only MAIN PDFs
								// report it, and only as a warning.
								if (!options.containsKey("no-xmp") && (!pdfFirstPage.equalsIgnoreCase(hubFirstPage) || !pdfLastPage.equalsIgnoreCase(hubLastPage))) {
									if (pdfPurpose.equals("MAIN")) {
										String sno = evaluateString("@position", itemNodes.item(i));
										String m = "The page numbers of this included item do not concur with the PDF file." + "<" + sno + ">";
										String con = "warning:HUB532";
										errorCodeAndMessage.put(m, con + "|" + editorialXml);
									}
								}
								if (Vtool.xmlConfigNode != null) {
									NodeList nodesConf = evaluateNodeList("check", Vtool.xmlConfigNode);
									if (nodesConf != null) {
										for (int j = 0; j < nodesConf.getLength(); j++) {
											String pit = evaluateString("(*:journal-item-properties/*:pit|*:book-item-properties/*:pit)", itemNode);
											String jid = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:jid", itemNode);
											// The config check's @id is used as a regex against
											// the code names, so one check element can cover both
											// HUB527 and HUB539.
											if (("HUB527".matches(evaluateString("@id", nodesConf.item(j))) || "HUB539".matches(evaluateString("@id", nodesConf.item(j))))
													&& !hubNumOfPages.equals("")) {
												if (!pdfTotalPages.equals(hubNumOfPages) && pdfPurpose.equals("MAIN")) {
													if (jid.matches(evaluateString("values", nodesConf.item(j)))) {
														// A pdf-total-pages value that is not an integer
														// throws NumberFormatException here, and nothing in
														// this method catches it.
														int pages = Integer.parseInt(pdfTotalPages);

														// FLA and SCO items expect the PDF to have exactly
														// one page more than the hub count, so hub 12
														// expects PDF 13. This applies only when the
														// config's excludeISSN/@id matches HUB539, and a jid
														// matching excludeISSN is exempt.
														if ("FLA".equals(pit) || "SCO".equals(pit)) {
															if ("HUB539".matches(evaluateString("excludeISSN/@id", nodesConf.item(j)))) {
																if (!jid.matches(evaluateString("excludeISSN", nodesConf.item(j)))
																		&& pages != Integer.parseInt(hubNumOfPages) + 1) {
																	String sno = evaluateString("@position", itemNodes.item(i));
																	String m = "The pages in this included item do not concur with the PDF file.<" + sno + ">";
																	String con = "HUB539";
																	errorCodeAndMessage.put(m, con + "|" + editorialXml);
																}
															}
														} else {
															// The pit is spliced into the XPath, so the config's
															// exclude-pit/@pit is used as a regex against it.
															// HUB527 is raised only when some exclude-pit
															// matches this pit and the jid does not match that
															// entry's text.
															String excludePit = evaluateString("exclude-pits/exclude-pit[matches(@pit,\"" + pit + "\")]", nodesConf.item(j));
															if (!excludePit.isEmpty() && !jid.matches(excludePit)) {
																String sno = evaluateString("@position", itemNodes.item(i));
																String m = "The pages in this included item do not concur with the PDF file.<" + sno + ">";
																String con = "HUB527";
																errorCodeAndMessage.put(m, con + "|" + editorialXml);
															}
														}
													} else {
														String sno = evaluateString("@position", itemNodes.item(i));
														String m = "The pages in this included item do not concur with the PDF file.<" + sno + ">";
														String con = "HUB527";
														errorCodeAndMessage.put(m, con + "|" + editorialXml);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// XMP611-614, XMP626, XMP628
				if (checkXmp && hubNode != null) {
					String hubXmlRoot = null;
					try {
						hubXmlRoot = (String) xpath.evaluate("*:xml-root", hubNode, XPathConstants.STRING);
					} catch (XPathExpressionException e) {
						errorCodeAndMessage.put(e.getMessage(), "");
						logger.error("Invalid root path for XMP metadata");
					}
					String purpose = evaluateString("*:purpose", fileNode);
					String pathname = evaluateString("*:pathname", fileNode);
					// The cover-date and page checks apply only to serial-issue hubs.
					if (hubXmlRoot.equals("serial-issue")) {
						boolean isBad = false;
						boolean pr = false;
						String rNumber = "";
						String pageRange = "";
						String sPage = "";
						String ePage = "";
						String xmpCoverDate = evaluateString("*:xmp-coverdate", metaNode);
						String prismPageRange = evaluateString("*:xmp_itempages", metaNode);
						String prismStartingPage = evaluateString("*:xmp_itemfpage", metaNode);
						String prismEndingPage = evaluateString("*:xmp_itemlpage", metaNode);
						// Page data of the hub item matching this item's PII
						if (itemNode != null && hubNode != null) {
							String pii2 = evaluateString(
									"*:journal-item-unique-ids/*:pii[not(../../@type='batch-placeholder')]", itemNode);
							NodeList itemNodes = evaluateNodeList("*:hub-information/*:hub-item", hubNode);
							for (int i = 0; i < itemNodes.getLength(); i++) {
								String hubPii = evaluateString("*:hub-item-pii", itemNodes.item(i));
								int len = Integer.parseInt(
										evaluateString("count(*:hub-item-pages)", itemNodes.item(i)));
								// When several hub items share the PII, the last one with
								// hub-item-pages wins. Items without hub-item-pages are ignored,
								// and without any match the page checks are skipped.
								if (hubPii.equalsIgnoreCase(pii2) && len != 0) {
									pr = true;
									pageRange = evaluateString("*:hub-item-page-range", itemNodes.item(i));
									sPage = evaluateString("*:hub-item-first-page", itemNodes.item(i));
									ePage = evaluateString("*:hub-item-last-page", itemNodes.item(i));
								}
							}
						}
						// Get cover date
						NodeList hubCoverDateNodes = evaluateNodeList("*:hub-information/*:hub-cover-date", hubNode);
						String endDatePresent = evaluateString("*:hub-information/*:hub-cover-date/@end-date-present", hubNode);
						if (hubCoverDateNodes.getLength() > 0) {
							rNumber = evaluateString(".", hubCoverDateNodes.item(0));
						}
						String hubEndDate = evaluateString("*:hub-information/*:hub-end-date", hubNode);

						// The hub cover date must be eight digits (year, month 01–12, two-digit
						// day) with no end date, and the XMP date must be the same in dashed form.
						// The dashes are removed before the two are compared.
						if (rNumber != null && rNumber.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")
								&& endDatePresent.equals("false")) {
							if (xmpCoverDate != null && xmpCoverDate.matches("^([0-9]{4})([-])((0[1-9])|10|11|12)([-])([0-9]{2})$")) {
								xmpCoverDate = xmpCoverDate.replaceAll("-", "");
								if (xmpCoverDate.equals(rNumber)) {
									isBad = false;
								} else {
									isBad = true;
								}
							} else {
								isBad = true;
							}
							StringBuffer sb = new StringBuffer(rNumber);
							// Inserting at 4 and then at 7, where 7 allows for the first dash,
							// rebuilds the dashed form: "YYYYMMDD" becomes "YYYY-MM-DD".
							sb = sb.insert(4, '-').insert(7, '-');
							if (isBad) {
								String message = "The XMP file (" + pathname + ") should contain an element or an attribute prism:coverDate, whose value is equal to " + sb.toString() + ".";
								errorCodeAndMessage.put(message, "XMP611" + "|" + pathname);
								isBad = false;
							}
						}
						// XMP653 asks for prism:coverDate to be removed when the hub cover date is
						// not a full date, or when an end date is present but malformed. It
						// applies only when the XMP actually carries a cover date.
						if ((rNumber != null && !rNumber.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")) || (endDatePresent.equals("true") && hubEndDate != null && !hubEndDate.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$"))) {
							if (xmpCoverDate != null && !"".equals(xmpCoverDate)) {
								String message = "" + pathname + "|Please remove property 'prism:coverDate' if it is empty or has an invalid date.";
								errorCodeAndMessage.put(message, "XMP653" + "|" + pathname);
							}
						}

						// Page checks are skipped for MAIN-ABRIDGED files
						if (!purpose.equals("MAIN-ABRIDGED") && pr) {
							// isBad is reset after each report, so XMP612, XMP613 and XMP614 each
							// reflect only their own comparison.
							if (!prismPageRange.equals(pageRange)) {
								isBad = true;
							}
							if (isBad) {
								String message = "The XMP file (" + pathname + ") should contain an element or an attribute prism:pageRange, whose value is equal to '" + pageRange + "'.";
								errorCodeAndMessage.put(message, "XMP612" + "|" + pathname);
								isBad = false;
							}
							if (!prismStartingPage.equals(sPage)) {
								isBad = true;
							}
							if (isBad) {
								String message = "The XMP file (" + pathname + ") should contain an element or an attribute prism:startingPage, whose value is equal to '" + sPage + "'.";
								errorCodeAndMessage.put(message, "XMP613" + "|" + pathname);
								isBad = false;
							}
							if (!prismEndingPage.equals(ePage)) {
								isBad = true;
							}
							if (isBad) {
								String message = "The XMP file (" + pathname + ") should contain an element or an attribute prism:endingPage, whose value is equal to '" + ePage + "'.";
								errorCodeAndMessage.put(message, "XMP614" + "|" + pathname);
							}
						}
					}
					String dcIsbn = evaluateString("*:xmp-isbn", metaNode);
					double d = parsePdfVersion(evaluateString("*:pdf-version", fileNode));
					if (purpose.equals("MAIN")) {
						// Article-number pages are checked only for MAIN PDFs from version 6.5 and
						// not at stages F300 or O300. The page-range elements are checked for
						// every MAIN PDF.
						if (!stage.equals("F300") && !stage.equals("O300") && d >= 6.5) {
							errorCodeAndMessage.putAll(checkArticleNumberPages(fileNode, metaNode, pathname));
						}
						errorCodeAndMessage.putAll(checkPageRangeElements(fileNode, metaNode, pathname, stage));
					}
					// XMP628 / XMP626: ISBN of the issue or book in the XMP metadata
					String xmp_isbn = evaluateString("*:xmp-prism-isbn", metaNode);
					if ((hubXmlRoot.equals("serial-issue") || hubXmlRoot.equals("ehs-book")
							|| hubXmlRoot.equals("book")) && !stage.equals("F300") && !stage.equals("O300")) {

						// The ISBN comes from the nearest preceding journal-issue or book-project
						// sibling of the item. Without one, the ISBN is empty and both ISBN checks
						// are skipped.
						String isbn = evaluateString("preceding-sibling::*:journal-issue[1]/*:journal-issue-properties/*:isbn| "
										+ "preceding-sibling::*:book-project[1]/*:book-project-unique-ids/*:isbn",
								itemNode);
						String expVal = "urn:isbn:" + isbn;
						if (!"".equals(isbn) && purpose.equals("MAIN")) {
							if (d >= 6.5) {
								if (!xmp_isbn.equals(isbn)) {
									// Pull the ISBN from the issue, and verify that it matches
									// prism.isbn, for 6.5 and up.
									String message = "" + pathname + "|:The XMP metadata should contain a field 'prism:isbn' containing the ISBN.";
									errorCodeAndMessage.put(message, "XMP628" + "|" + pathname);
								}
							}
							// XMP626 expects dcterms:isPartOf as "urn:isbn:" + ISBN, and only for
							// versions 6.0 to 6.4 inclusive. From 6.5, prism:isbn is checked
							// instead.
							if (d >= 6.0 && d <= 6.4 && !dcIsbn.equals(expVal)) {
								String message = "" + pathname + "|:The XMP metadata should contain a field dcterms:isPartOf containing the ISBN.";
								errorCodeAndMessage.put(message, "XMP626" + "|" + pathname);
							}
						}
					}
				}
			} else if (ewXcrFormat) {
				NodeList hubXMPNodes = evaluateNodeList("*:out-hub-meta/*:xml-metadata", hubXml.getDocumentElement());
				for (int k = 0; k < hubXMPNodes.getLength(); k++) {
					String hubXMPRoot = evaluateString("*:xml-root", hubXMPNodes.item(k));
					String pathnameXMP = evaluateString("*:pathname", fileNode);
					// Resolves the file's pathname against the directory of the dataset XML. For
					// this, datasetXml and hubXml must both be non-null in this format.
					String pathnamePDF = new File(new File(datasetXml.getParent()).toURI().resolve(pathnameXMP)).toString();
					if (checkXmp && hubXMPNodes.item(k) != null) {
						String srcPdfPath = evaluateString("ancestor::*:out-hub-meta/@path", hubXMPNodes.item(k));
						// A metadata block applies only when the directory of its source path
						// occurs in the resolved PDF path.
						if (pathnamePDF.contains(new File(srcPdfPath).getParent())) {
							String purpose = evaluateString("*:files-info/*:web-pdf/*:purpose", itemNode);
							if (hubXMPRoot.equals("serial-issue")) {
								boolean isBad = false;
								boolean pr = false;
								String rNumber = "";
								String pageRange = "";
								String sPage = "";
								String ePage = "";
								String xmpCoverDate = evaluateString("*:xmp-coverdate", metaNode);
								String prismPageRange = evaluateString("*:xmp_itempages", metaNode);
								String prismStartingPage = evaluateString("*:xmp_itemfpage", metaNode);
								String prismEndingPage = evaluateString("*:xmp_itemlpage", metaNode);
								NodeList hubCoverDateNodes = evaluateNodeList("*:hub-information/*:hub-cover-date", hubXMPNodes.item(k));
								String endDatePresent = evaluateString("*:hub-information/*:hub-cover-date/@end-date-present", hubXMPNodes.item(k));
								if (itemNode != null && hubXMPNodes.item(k) != null) {
									String pii2 = evaluateString("*:journal-item-unique-ids/*:pii[not(../../@type='batch-placeholder')]", itemNode);
									NodeList itemNodes = evaluateNodeList("*:hub-information/*:hub-item", hubXMPNodes.item(k));

									for (int i = 0; i < itemNodes.getLength(); i++) {
										String hubPii = evaluateString("*:hub-item-pii", itemNodes.item(i));
										int len = Integer.parseInt(evaluateString("count(*:hub-item-pages)", itemNodes.item(i)));
										if (hubPii.equalsIgnoreCase(pii2) && len != 0) {
											pr = true;
											pageRange = evaluateString("*:hub-item-page-range", itemNodes.item(i));
											sPage = evaluateString("*:hub-item-first-page", itemNodes.item(i));
											ePage = evaluateString("*:hub-item-last-page", itemNodes.item(i));
										}
									}
								}
								// Get cover date

								if (hubCoverDateNodes.getLength() > 0) {
									rNumber = evaluateString(".", hubCoverDateNodes.item(0));
								}
								String hubEndDate = evaluateString("*:hub-information/*:hub-end-date", hubNode);

								if (rNumber != null && rNumber.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")
										&& endDatePresent.equals("false")) {
									if (xmpCoverDate != null && xmpCoverDate.matches("^([0-9]{4})([-])((0[1-9])|10|11|12)([-])([0-9]{2})$")) {
										xmpCoverDate = xmpCoverDate.replaceAll("-", "");
										if (xmpCoverDate.equals(rNumber)) {
											isBad = false;
										} else {
											isBad = true;
										}
									} else {
										isBad = true;
									}
									StringBuffer sb = new StringBuffer(rNumber);
									sb = sb.insert(4, '-').insert(7, '-');
									if (isBad) {
										String message = "The XMP file (" + pathnameXMP + ") should contain an element or an attribute prism:coverDate, whose value is equal to " + sb.toString() + ".";
										errorCodeAndMessage.put(message, "XMP611" + "|" + pathnameXMP);
										isBad = false;
									}
								}
								if ((rNumber != null && !rNumber.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")) || (endDatePresent.equals("true") && hubEndDate != null && !hubEndDate.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$"))) {
									if (xmpCoverDate != null && !"".equals(xmpCoverDate)) {
										String message = "" + pathnameXMP + "|Please remove property 'prism:coverDate' if it is empty or has an invalid date.";
										errorCodeAndMessage.put(message, "XMP653" + "|" + pathnameXMP);
									}
								}
								// Page checks are skipped for MAIN-ABRIDGED files
								if (!purpose.equals("MAIN-ABRIDGED") && pr) {
									if (!prismPageRange.equals(pageRange)) {
										isBad = true;
									}
									if (isBad) {
										String message = "The XMP file (" + srcPdfPath + ") should contain an element or an attribute prism:pageRange, whose value is equal to '" + pageRange + "'.";
										errorCodeAndMessage.put(message, "XMP612" + "|" + pathnameXMP);
										isBad = false;
									}
									if (!prismStartingPage.equals(sPage)) {
										isBad = true;
									}
									if (isBad) {
										String message = "The XMP file (" + srcPdfPath + ") should contain an element or an attribute prism:startingPage, whose value is equal to '" + sPage + "'.";
										errorCodeAndMessage.put(message, "XMP613" + "|" + pathnameXMP);
										isBad = false;
									}
									if (!prismEndingPage.equals(ePage)) {
										isBad = true;
									}
									if (isBad) {
										String message = "The XMP file (" + srcPdfPath + ") should contain an element or an attribute prism:endingPage, whose value is equal to '" + ePage + "'.";
										errorCodeAndMessage.put(message, "XMP614" + "|" + pathnameXMP);
									}
								}
							}
							String dcIsbn = evaluateString("*:xmp-isbn", metaNode);
							double d = parsePdfVersion(evaluateString("*:pdf-version", fileNode));

							if (purpose.equals("MAIN")) {
								if (!stage.equals("F300") && !stage.equals("O300") && d >= 6.5) {
									errorCodeAndMessage.putAll(checkArticleNumberPages(fileNode, metaNode, pathnameXMP));
								}
								errorCodeAndMessage.putAll(checkPageRangeElements(fileNode, metaNode, pathnameXMP, stage));
							}
							String xmp_isbn = evaluateString("*:xmp-prism-isbn", metaNode);
							if ((hubXMPRoot.equals("serial-issue") || hubXMPRoot.equals("ehs-book")
									|| hubXMPRoot.equals("book")) && !stage.equals("F300") && !stage.equals("O300")) {

								String isbn = evaluateString("preceding-sibling::*:journal-issue[1]/*:journal-issue-properties/*:isbn| "
												+ "preceding-sibling::*:book-project[1]/*:book-project-unique-ids/*:isbn",
										itemNode);
								String expVal = "urn:isbn:" + isbn;
								if (!"".equals(isbn) && purpose.equals("MAIN")) {
									if (d >= 6.5) {
										if (!xmp_isbn.equals(isbn)) {
											// Pull the ISBN from the issue, and verify that it matches
											// prism.isbn, for 6.5 and up.
											String message = "" + pathnameXMP + "|:The XMP metadata should contain a field 'prism:isbn' containing the ISBN.";
											errorCodeAndMessage.put(message, "XMP628" + "|" + pathnameXMP);
										}
									}
									if (d >= 6.0 && d <= 6.4 && !dcIsbn.equals(expVal)) {
										String message = "" + pathnameXMP + "|:The XMP metadata should contain a field dcterms:isPartOf containing the ISBN.";
										errorCodeAndMessage.put(message, "XMP626" + "|" + pathnameXMP);
									}
								}
							}
						}
					}
				}
			}
			// CON-XMP601 - CON-XMP613
			if (checkXmp && itemNode != null && fileNode != null && metaNode != null) {
				String doi = evaluateString("*:journal-item-unique-ids/*:doi", itemNode);
				String pathname = evaluateString("*:pathname", fileNode);
				String position = evaluateString("*:pathname/@error-position", fileNode);
				String position2 = evaluateString("*:journal-item-unique-ids/*:doi/@error-position", itemNode);
				String jidErrorPos = evaluateString(
						"*:journal-item-unique-ids/*:jid-aid/*:jid/@error-position|*:book-item-unique-ids/*:jid-aid/*:jid/@error-position",
						itemNode);
				if (!position2.equals("")) {
					position2 = "<" + position2 + ">";
				}
				if (!jidErrorPos.equals("")) {
					jidErrorPos = "<" + jidErrorPos + ">";
				}
				// Version numbers such as 6.2.1 are read as 6.21
				String elsPdfSpec = evaluateString("*:xmp-elspdf-spec", metaNode);
				double elsPdfSpecNum = 0;
				if (elsPdfSpec != "") {
					// Only the first dot is kept, so "6.2.1" becomes "6." + "21" = 6.21. A value
					// without a dot gives indexOf -1, so the whole string is parsed: "7" becomes
					// 7.0.
					int p1 = elsPdfSpec.indexOf(".");
					elsPdfSpecNum = Double.parseDouble(
							elsPdfSpec.substring(0, p1 + 1) + elsPdfSpec.substring(p1).replaceAll("\\.", ""));
				}
				String pdfVersionFull = evaluateString("*:pdf-version", fileNode);
				double pdfVersionNum = 0;
				// Keeps only the spec part of "<pdf version> <spec version>". For example, "1.4
				// 6.2" becomes "6.2", and a value without a space is left as it is.
				String pdfVersion = pdfVersionFull.replaceFirst("^[0-9.]+ ", "");
				if (!"".equals(pdfVersion)) {
					int p2 = pdfVersion.indexOf(".");
					pdfVersionNum = Double.parseDouble(pdfVersion.substring(0, p2 + 1) + pdfVersion.substring(p2).replaceAll("\\.", ""));
				}
				// CON-XMP608, CON-XMP609
				if (itemType.equals("journal-item")) {
					String crossmarkDOI = evaluateString("*:xmp-crossmark-DOI", metaNode);
					if (doi != "") {
						// CON-XMP608 needs both the PDF spec and the XMP spec version to be
						// exactly 6.2.
						if (pdfVersionNum == 6.2 && elsPdfSpecNum == 6.2) {
							if (!doi.equals(evaluateString("*:xmp-pdfx-DOI", metaNode)) || !doi.equals(crossmarkDOI)) {
								String message = "The XMP metadata should contain elements or attributes crossmark:DOI and pdfx:doi with the DOI of the item." + position2;
								errorCodeAndMessage.put(message, "CON-XMP608");
							}
						}
						// CON-XMP609 runs only with the "crossmark" option and with both versions
						// at 6.3 or higher.
						if (options.containsKey("crossmark")) {
							if (pdfVersionNum >= 6.3 && elsPdfSpecNum >= 6.3) {
								if (!doi.equals(crossmarkDOI)) {
									String message = "The XMP metadata should contain element or attribute crossmark:DOI containing the item’s DOI." + position2;
									errorCodeAndMessage.put(message, "CON-XMP609");
								}
							}
						}
					}
				}

				// CON-XMP601a, b; CON-XMP602; CON-XMP603; CON-XMP612
				if (itemType.equals("journal-item")) {
					if (pdfVersionNum >= 6.0 && doi.length() != 0) {
						NodeList subjectNodes = evaluateNodeList("*:xmp-about", metaNode);
						for (int i = 0; i < subjectNodes.getLength(); i++) {
							String aboutFull = subjectNodes.item(i).getTextContent();
							if (!aboutFull.equals("")) {
								// Every "doi:" in the value is removed before the compare. An
								// empty rdf:about stands for this document and is accepted.
								String about = aboutFull.replaceAll("doi:", "");
								if (!doi.equals(about)) {
									String message = "The RDF descriptions in the XMP file " + pathname
											+ " should be about this document (empty value) or about the DOI of this item,"
											+ " and the XMP file should contain elements dc:identifier and prism:doi"
											+ " with the DOI, and an element prism:url with the value DOI URL."
											+ position2;
									String con = "CON-XMP601a";
									errorCodeAndMessage.put(message, con);
								}
							}
						}
						// dc:identifier
						String dcIdentifier = evaluateString("*:xmp-identifier", metaNode).replaceAll("doi:", "");
						if (!doi.equals(dcIdentifier) || dcIdentifier.equals("")) {
							String message = "The RDF descriptions in the XMP file " + pathname
									+ " should be about this document (empty value) or about the DOI of this item,"
									+ " and the XMP file should contain elements dc:identifier and prism:doi"
									+ " with the DOI, and an element prism:url with the value DOI URL." + position2;
							String con = "CON-XMP601a";
							errorCodeAndMessage.put(message, con);
						}
						// prism:doi
						String prismDoi = evaluateString("*:xmp-doi", metaNode).replaceAll("doi:", "");
						if (!doi.equals(prismDoi) || prismDoi.equals("")) {
							String message = "The RDF descriptions in the XMP file " + pathname
									+ " should be about this document (empty value) or about the DOI of this item,"
									+ " and the XMP file should contain elements dc:identifier and prism:doi"
									+ " with the DOI, and an element prism:url with the value DOI URL." + position2;
							String con = "CON-XMP601a";
							errorCodeAndMessage.put(message, con);
						}
						// prism:url
						String prismUrl = evaluateString("*:xmp-url", metaNode);
						// The old dx.doi.org prefix with the right DOI is only a warning. Either
						// prefix is accepted as a DOI URL below.
						if (prismUrl.startsWith("http://dx.doi.org/")
								&& doi.equals(evaluateString("*:xmp-url", metaNode).replaceAll("http://dx.doi.org/|https://doi.org/", ""))) {
							String message = "Property prism:url contains a DOI URL in the outdated format." + position2;
							String con = "warning:CON-XMP601b";
							errorCodeAndMessage.put(message, con);
						}
						if (!prismUrl.startsWith("http://dx.doi.org/") && !prismUrl.startsWith("https://doi.org/")) {
							String message = "The RDF descriptions in the XMP file " + pathname
									+ " should be about this document (empty value) or about the DOI of this item,"
									+ " and the XMP file should contain elements dc:identifier and prism:doi"
									+ " with the DOI, and an element prism:url with the value DOI URL." + position2;
							String con = "CON-XMP601a";
							errorCodeAndMessage.put(message, con);
						} else {
							// strip the DOI URL prefix
							prismUrl = evaluateString("*:xmp-url", metaNode).replaceAll("http://dx.doi.org/|https://doi.org/", "");
							if (!doi.equals(prismUrl) || prismUrl.equals("")) {
								String message = "The RDF descriptions in the XMP file " + pathname
										+ " should be about this document (empty value) or about the DOI of this item,"
										+ " and the XMP file should contain elements dc:identifier and prism:doi"
										+ " with the DOI, and an element prism:url with the value DOI URL." + position2;
								String con = "CON-XMP601a";
								errorCodeAndMessage.put(message, con);
							}
						}
					}

					// CON-XMP602: items of a book series (jid "BS:...") need aggregation type 'book'
					String jid = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:jid", itemNode);
					if (jid.startsWith("BS:")) {
						String aggregationType = evaluateString("*:xmp-aggregation", metaNode);
						if (!aggregationType.equals("book")) {
							String message = "The XMP file, " + pathname + ", of a web-pdf file of a book should "
									+ "contain an element or an attribute prism:aggregationType with the value 'book'." + jidErrorPos;
							String con = "CON-XMP602";
							errorCodeAndMessage.put(message, con);
						}
					}

					// CON-XMP603 - check ISSN
					String issn = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:issn", itemNode);
					String prismIssn = evaluateString("*:xmp-issn", metaNode);
					if (!issn.equals("")) {
						if (!prismIssn.equals(issn) || prismIssn.equals("")) {
							String issnErrorPos = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:issn/@error-position", itemNode);
							if (!issnErrorPos.equals("")) {
								issnErrorPos = "<" + issnErrorPos + ">";
							}
							String message = "The ISSN in the XMP file " + pathname + " is incorrect." + issnErrorPos;
							String con = "CON-XMP603";
							errorCodeAndMessage.put(message, con);
						}
					}
					// CON-XMP612 - check "jav:journal_article_version"

					String aggregationType = evaluateString("*:xmp-aggregation", metaNode);
					if (pdfVersionNum >= 6.5 && "journal".equals(aggregationType)) {
						String jav = evaluateString("*:xmp_journalArticleVersion", metaNode);
						// Stages S5, S100 and S200 expect "P" and stages S250, S300 and S350
						// expect "VoR". Other stages, and aggregation types other than "journal",
						// are not checked.
						if ("S5".equals(stage) || "S100".equals(stage) || "S200".equals(stage)) {
							if (!jav.equals("P")) {
								String message = "The content of XMP element 'jav:journal_article_version' in the XMP file " + pathname + " is incorrect."
										+ wrapInAngleBrackets(position);
								errorCodeAndMessage.put(message, "CON-XMP612");
							}
						} else if ("S250".equals(stage) || "S300".equals(stage) || "S350".equals(stage)) {
							if (!jav.equals("VoR")) {
								String message = "The content of XMP element 'jav:journal_article_version' in the XMP file " + pathname + " is incorrect."
										+ wrapInAngleBrackets(position);
								errorCodeAndMessage.put(message, "CON-XMP612");
							}
						}
					}
				}

				// CON-XMP613a, b: print PDF compliance
				String dataset_pdfxVersion = evaluateString("*:dataset-pdf-version", metaNode);
				if (!"".equals(dataset_pdfxVersion) && "F300".equals(stage)) {
					String jav = evaluateString("*:xmp_journalArticleVersion", metaNode);
					// The XMP value may hold one or two versions separated by ";", and it is
					// compliant if any of them is in the mapped list. With three or more entries,
					// no error is reported.
					String[] jav_arr = jav.split(";");
					List<String> mappedVersions = new ArrayList<String>();
					String message = "The PDF file is not compliant with the current Elsevier print PDF specifications." + wrapInAngleBrackets(position);
					String con = "";
					// The dataset value "1.3 1.0" maps to the PDF/X-1 family and "1.6 2.0" to
					// PDF/X-4. For any other value the code stays "" and the list stays empty, so
					// a mismatch is reported with an empty code.
					if ("1.3 1.0".equals(dataset_pdfxVersion)) {
						con = "CON-XMP613a";
						mappedVersions = Arrays.asList("PDF/X-1:2001", "PDF/X-1:2003", "PDF/X-1a:2001", "PDF/X-1a:2003");
					} else if ("1.6 2.0".equals(dataset_pdfxVersion)) {
						con = "CON-XMP613b";
						mappedVersions = Arrays.asList("PDF/X-4", "PDF/X-4p");
					}
					if ("".equals(evaluateString("*:xmp_journalArticleVersion", metaNode))) {
						errorCodeAndMessage.put(message, con);
					} else if (jav_arr.length == 2 && !mappedVersions.contains(jav_arr[0]) && !mappedVersions.contains(jav_arr[1])) {
						errorCodeAndMessage.put(message, con);
					} else if (jav_arr.length == 1 && !mappedVersions.contains(jav_arr[0])) {
						errorCodeAndMessage.put(message, con);
					}
				}

				if (!"F300".equals(stage)) {
					// count(//…) searches the whole document, not only this item, for a
					// journal-issue.
					if (Integer.parseInt(evaluateString("count(//*:journal-issue)", itemNode)) > 0) {
						errorCodeAndMessage.putAll(checkVolumeAndIssue(pathname, itemNode, metaNode));
						errorCodeAndMessage.putAll(checkIssueSupplement(pathname, itemNode, metaNode, position));
					}
				}

				// CON-XMP610 - only for stage O300: ISBN of a COMPLETE-CE book project PDF, version 6.4+
				String pdfPurpose = evaluateString("*:pdf-purpose", metaNode);
				if ("O300".equals(stage) && itemType.equals("book-project") && pdfVersionNum >= 6.4 && "COMPLETE-CE".equals(pdfPurpose)) {
					String xmpIsbn = evaluateString("*:xmp-prism-isbn", metaNode);
					String viaIsbn = evaluateString("*:book-project-unique-ids/*:isbn", itemNode);
					// The check fails when the XMP ISBN is empty or differs from the book
					// project's ISBN.
					if ("".equals(xmpIsbn) || (xmpIsbn != null && !xmpIsbn.equals(viaIsbn))) {
						String isbnErrorPos = evaluateString("*:book-project-unique-ids/*:isbn/@error-position", itemNode);
						String message = "The XMP metadata of a COMPLETE-CE PDF file must contain an element or attribute prism:isbn containing the book's ISBN."
								+ wrapInAngleBrackets(isbnErrorPos);
						errorCodeAndMessage.put(message, "CON-XMP610");
					}
				}

				if (itemType.equals("book-item")) {
					String aggregationType2 = evaluateString("*:xmp-aggregation", metaNode);
					if (!aggregationType2.equals("book")) {
						String message = "The XMP file, " + pathname + ", of a web-pdf file of a book should "
								+ "contain an element or an attribute prism:aggregationType with the value 'book'." + jidErrorPos;
						String con = "CON-XMP602";
						errorCodeAndMessage.put(message, con);
					}
				}
			}

			if (checkXmp) {
				String pa1 = evaluateString("*:authors", metaNode);
				String pk1 = evaluateString("*:keywords", metaNode);

				String pdfVersionFull = evaluateString("*:pdf-version", fileNode);
				if (!pdfVersionFull.equals("")) {
					String pdfVersion = pdfVersionFull.replaceFirst("^[0-9.]+ ", "");
					int p = pdfVersion.indexOf(".");
					double d = Double.parseDouble(pdfVersion.substring(0, p + 1) + pdfVersion.substring(p).replaceAll("\\.", ""));

					String piiMeta = evaluateString("*:book-item-unique-ids/*:pii|*:journal-item-unique-ids/*:pii", itemNode);
					String pathname = evaluateString("*:pathname", fileNode);
					if (!piiMeta.equals("")) {
						if (datasetData.containsKey(piiMeta + "_" + "authors")) {
							// XMP602, XMP619: number of authors
							String au2 = datasetData.get(piiMeta + "_" + "authors");
							String kw1 = datasetData.get(piiMeta + "_" + "keywords");
							String kw2 = datasetData.get(piiMeta + "_" + "keywordsenglish");
							// The authors count stored in datasetData must parse as an integer. An
							// empty value skips both author checks.
							if (au2.length() != 0 && Integer.parseInt(au2) > 0) {
								// XMP602 applies only to exactly 6.0 and XMP619 to 6.1 and above.
								// A version below 6.0 gets neither.
								if (!au2.equals(pa1) && d == 6.0) {
									String message = pathname + "|:The number of authors and collaborations in the XMP metadata ("
											+ pa1 + ") should be the same as in the XML file (" + au2 + ").";
									String con = "XMP602";
									errorCodeAndMessage.put(message, con + "|" + pathname);
								}
								if (!au2.equals(pa1) && d >= 6.1) {
									String message = pathname + "|:The number of authors and collaborations in the XMP metadata (found: " + pa1 + ") should be the same as in the XML file (found: " + au2 + ").";
									String con = "XMP619";
									errorCodeAndMessage.put(message, con + "|" + pathname);
								}
							}
							// XMP603a, XMP603b: number of keywords
							if (d <= 6.5 && !kw1.equals(pk1)) {
								String m = "" + pathname + "|:The number of keywords in the XMP metadata (" + pk1 + ") should be the same as in the XML file (" + kw1 + ").";
								String con = "XMP603a";
								errorCodeAndMessage.put(m, con + "|" + pathname);
							}

							if (d >= 7.0 && !kw2.equals(pk1)) {
								String m = "" + pathname + "|:The number of keywords in the XMP metadata (" + pk1 + ") should be the same as in the XML file (" + kw2 + ").";
								String con = "XMP603b";
								errorCodeAndMessage.put(m, con + "|" + pathname);
							}
						}
					}
					if (Vtool.xmlConfigNode != null) {
						NodeList nodesConf = evaluateNodeList("check", Vtool.xmlConfigNode);
						for (int j = 0; j < nodesConf.getLength(); j++) {
							//XMP654
							if ("XMP654".matches(evaluateString("@id", nodesConf.item(j)))) {
								if (datasetData != null && datasetData.containsKey(piiMeta + "_" + "copyrightType") // Ensuring copyright type is present
										&& datasetData.get(piiMeta + "_" + "pit") != null && !datasetData.get(piiMeta + "_" + "pit").toLowerCase().matches(evaluateString("values", nodesConf.item(j)))) {
									checkCopyright(metaNode, datasetData, errorCodeAndMessage, options, piiMeta, pathname);
								}
							}
						}
					}


					if (!stage.equals("O300") && !stage.equals("E300")) {// CON-XMP607
						String pv2 = pdfVersion.replaceFirst("^[0-9.]+ ", "");
						String xmpPdfCode = evaluateString("*:xmp-elspdf-spec", metaNode);
						String position = evaluateString("*:pdf-version/@error-position", fileNode);
						if (!position.equals("")) {
							position = "<" + position + ">";
						}
						if (xmpPdfCode != "") {
							if (!pv2.equals(xmpPdfCode)) {
								String message2 = "The web-PDF version in the pdf-version element is not equal to the one in the XMP metadata (pdfx:ElsevierWebPDFSpecifications), or the latter information is missing." + position;
								errorCodeAndMessage.put(message2, "CON-XMP607");
							}
						} else {
							// a missing spec version is an error for web-PDF versions 6.1 to 6.9
							if (pv2.matches("^6.[1-9]$")) {
								String message2 = "The web-PDF version in the pdf-version element is not equal to the one in the XMP metadata (pdfx:ElsevierWebPDFSpecifications), or the latter information is missing." + position;
								errorCodeAndMessage.put(message2, "CON-XMP607");
							}
						}
					}
				}
			}

			// CON-EXF007b - Check if number-of-pages in dataset file matches the number of
			// pages in the PDF file
			if (options.containsKey("stage") && options.get("stage").equals("O300")) {
				String position = evaluateString("*:pathname/@error-position", fileNode);
				if (!position.equals("")) {
					position = "<" + position + ">";
				}
				String filepath = evaluateString("*:pathname", fileNode);
				// The file name is the text after the last "/". A path without "/" gives
				// lastIndexOf -1 + 1 = 0, so the whole path is used.
				int index = filepath.lastIndexOf("/") + 1;
				String filename = filepath.substring(index, filepath.length());
				String pdfTotalPages = getPdfTotalPages(metaNode);

				// datasetData maps file names to their number-of-pages value. Every entry whose
				// key equals this file name is compared with the PDF's page count.
				for (Map.Entry<String, String> datasetPdfFile : datasetData.entrySet()) {
					if (datasetPdfFile.getKey().equals(filename)) {
						if (!datasetPdfFile.getValue().equals(pdfTotalPages)) {
							String message = "The number of pages in attribute 'number-of-pages' ("
									+ datasetPdfFile.getValue() + ") is unequal to the number of pages of the PDF file ("
									+ pdfTotalPages + ")." + position;
							errorCodeAndMessage.put(message, "CON-EXF007b");
						}
					}
				}
			}
		}
		return errorCodeAndMessage;
	}

}
