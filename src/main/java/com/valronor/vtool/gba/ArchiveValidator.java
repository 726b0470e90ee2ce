/*
 * Validates an unpacked GBA archive folder against its transmittal XML and reports each problem to
 * the XmlValidationFilter as a message with a check ID. validate runs four passes in a fixed
 * order. The transmittal pass parses the transmittal, fills isbn, fileTypes, mmcAssets and
 * packageType, and checks folder names and the supplement and mmc layouts against them. Later
 * passes check empty folders, each file's detected content type against its suffix, and loose
 * files at the archive root. Any check ID present as a key in the configuration map turns that
 * check off. checkZipFile applies the same content checks to the entries of a ZIP file.
 */
package com.valronor.vtool.gba;

import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class performs validation on archive packages of GBA type.
 */
class ArchiveValidator {

	/**
	 * Holds one "container:stem" key per image listed in the transmittal; container "art" with
	 * image "f01-01.tif" gives "art:f01-01". checkTransmittal only adds to this set, so entries
	 * from earlier runs on the same instance remain.
	 */
	public Set<String> imageReferences = new HashSet<String>();
	private static Logger logger = LoggerFactory.getLogger(ArchiveValidator.class);
	/**
	 * Receives every error; reportError can throw SAXException, which the passes let through to
	 * validate.
	 */
	private XmlValidationFilter reporter;
	/**
	 * Directory entry names of the ZIP most recently given to checkZipFile.
	 */
	private List<String> directories;
	private String currentName = "";
	private XmlHelper xmlHelper = new XmlHelper();
	/**
	 * ISBN text from the transmittal's Isbn element, set by checkTransmittal. The folder-name,
	 * file-name and dataset comparisons all use it, so it must be set before they run.
	 */
	String isbn = null;
	/**
	 * FileTypes text from the transmittal. It is tested with String.contains, so "comm-log",
	 * "alt-text" or "sherpath_asset_list" anywhere in the text turns on the matching supplement
	 * count check.
	 */
	private String fileTypes = null;
	/**
	 * MMCasset nodes from the transmittal. Each node's text is a ", "-separated list of asset
	 * names that checkMmcAssets matches against mmc subfolders; when null or empty, that matching
	 * is skipped.
	 */
	private NodeList mmcAssets = null;
	/**
	 * packageType attribute of File_info. It selects which mmc subfolder type (evolve, elearning,
	 * elsevier_ebooks, ck_student) is required, and "missing_files" turns off the chapter-name
	 * checks for alt-text and sherpath files.
	 */
	String packageType = null;

	/**
	 * Constructor.
	 * 
	 * @param reporter
	 *            receives the reported validation errors
	 */
	ArchiveValidator(XmlValidationFilter reporter) {
		this.reporter = reporter;
	}

	/**
	 * checkTransmittal must run first, because it sets the fields the later checks read and writes
	 * Archive_type, Division and default skip IDs into validationConfig, which is the caller's
	 * map. All passes share one try block, so an IOException, ParserConfigurationException or
	 * SAXException from any pass skips the passes after it and is reported once with an empty
	 * check ID. Other exceptions, such as ValidationException, propagate to the caller.
	 */
	final void validate(final File transmittalFile, final File archiveFolderPath,
			final Map<String, String> validationConfig) throws ValidationException, Exception {
		Map<String, String> configuration = validationConfig;
		File originalFile = transmittalFile;
		File archiveFileName = archiveFolderPath;
		ArchiveValidator zipArchiveValidator = this;
		try {
			zipArchiveValidator.checkTransmittal(originalFile, configuration, archiveFileName);
			zipArchiveValidator.checkEmptyFolders(archiveFileName);
			zipArchiveValidator.checkFiles(archiveFileName);
			checkAllFolders(archiveFileName, zipArchiveValidator);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			zipArchiveValidator.reporter.reportError(e.getMessage(), "", zipArchiveValidator.currentName);
		}
	}

	/**
	 * Reports exactly one error for every regular file directly inside the archive folder: each
	 * branch reports, and the branch only picks which folder the message suggests. Subfolders are
	 * not visited. The type comes from Tika detection on the File, which takes both the name and
	 * the bytes into account. Branches are tested top to bottom and the first match decides the
	 * check ID; for example, a root "notes.txt" detected as text/plain gets GBA-MSC014e.
	 */
	private static void checkAllFolders(final File archiveFileName, ArchiveValidator zipArchiveValidator)
			throws IOException, ParserConfigurationException, SAXException {
		for (final File service : archiveFileName.listFiles()) {
			if (!service.isDirectory()) {
				String extension;
				if ((extension = zipArchiveValidator.detectType(service)) != null) {

					if (extension.equals("application/msword")
							|| extension
									.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
							|| extension.equals("application/vnd.ms-word.document.macroenabled.12")) {
						zipArchiveValidator.reporter.reportError(
								new StringBuilder().append("Asset '").append(service.getName())
										.append("' is expected to be placed within a 'word' folder.").toString(),
								"GBA-MSC014a", "");
					} else if (extension.equals("application/pdf")) {
						zipArchiveValidator.reporter.reportError(new StringBuilder().append("Asset '")
								.append(service.getName()).append("' is expected to be placed within a 'pdf' or 'art' "
										+ "or 'colorful_e-art' or 'global' or 'cover' folder.")
								.toString(), "GBA-MSC014b", "");
					} else if (extension.equals("image/tiff") || extension.equals("application/postscript")) {
						zipArchiveValidator.reporter.reportError(new StringBuilder().append("Asset '")
								.append(service.getName()).append("' is expected to be placed within a 'art' or "
										+ "'colorful_e-art' or 'global' or 'cover' folder.")
								.toString(), "GBA-MSC014c", "");
					} else if ((extension.equals("application/postscript") || extension.equals("image/vnd.adobe.photoshop")
							|| extension.equals("image/x-photoshop") || extension.equals("application/photoshop")
							|| extension.equals("application/x-photoshop"))) {
						zipArchiveValidator.reporter
								.reportError(new StringBuilder().append("Asset '").append(service.getName())
										.append("' is expected to be placed within a 'global' folder.").toString(),
										"GBA-MSC014d", "");
					} else if (extension.equals("text/plain")) {
						zipArchiveValidator.reporter.reportError(new StringBuilder().append("Asset '")
								.append(service.getName()).append("' is expected to be placed within a "
										+ "'cover' or '3b2' or 'latex' folder.")
								.toString(), "GBA-MSC014e", "");
					} else if (extension.equals("application/indesign") || extension.equals("application/x-indesign")
							|| extension.equals("application/x-adobe-indesign")) {
						zipArchiveValidator.reporter.reportError(new StringBuilder().append("Asset '")
								.append(service.getName()).append("' is expected to be placed within a 'cover' or "
										+ "'indesign' folder.")
								.toString(), "GBA-MSC014f", "");
					} else if (extension.equals("application/octet-stream")) {
						zipArchiveValidator.reporter.reportError(
								new StringBuilder().append("Asset '").append(service.getName())
										.append("' is expected to be placed within a '3b2' or 'indesign' folder.")
										.toString(),
								"GBA-MSC014g", "");
					} else if (extension.equals("application/tex") || extension.equals("application/latex")
							|| extension.equals("application/x-tex") || extension.equals("application/x-latex")
							|| extension.equals("text/x-matlab")) {
						zipArchiveValidator.reporter.reportError(
								new StringBuilder().append("Asset '").append(service.getName())
										.append("' is expected to be placed within a 'latex' folder.").toString(),
								"GBA-MSC014h", "");
					} else if (extension.equals("application/vnd.ms-excel")
							|| extension.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
						zipArchiveValidator.reporter.reportError(new StringBuilder().append("Asset '")
								.append(service.getName()).append("' is expected to be placed within a "
										+ "'supplement' folder.")
								.toString(), "GBA-MSC014j", "");
					} else {
						// Any detected type not listed above, such as image/jpeg, is rejected
						// outright as a delivery format.
						zipArchiveValidator.reporter.reportError(
								new StringBuilder().append("Asset '").append(service.getName())
										.append("' is not an acceptable delivery format of archive package.").toString(),
								"GBA-MSC014i", "");
					}

				} else {
					// detectType returns null only after an IOException, which it has already
					// reported; the file is then rejected with the same ID as an unlisted type.
					zipArchiveValidator.reporter
							.reportError(new StringBuilder().append("Asset '").append(service.getName()).append(
									"' is not an acceptable delivery format of archive package.").toString(),
							"GBA-MSC014i", "");
				}
			}
		}
	}

	/**
	 * Checks the entries of a zip file.
	 * 
	 * @param zipFileName
	 *            ZIP file to validate
	 * @throws SAXException
	 */
	final void checkZipFile(final File zipFileName) throws SAXException {
		// The ZipFile is closed by try-with-resources once all entries are checked or a failure
		// ends the loop.
		try (final ZipFile zipEntries = new ZipFile(zipFileName)) {
			final Enumeration<? extends ZipEntry> entries = zipEntries.entries();
			// A new list on each call, so directory names from an earlier ZIP do not carry over.
			this.directories = new ArrayList<>();

			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final String entryName = entry.getName();
				// Directory entries are only recorded; every other entry, including one of size
				// zero, goes to checkZipEntry.
				if (entry.isDirectory()) {
					this.directories.add(entryName);
				} else {
					checkZipEntry(entry, zipEntries);
				}
			}
		} catch (IOException | TikaException | SAXException e) {
			// A read, detection or reporting failure ends the scan and becomes one GBA-ASC001l
			// error; entries after the failing one are not checked. This includes a SAXException
			// thrown by reportError inside checkZipEntry. The name is cut after the last
			// backslash, so "C:\in\book.zip" yields "book.zip". A path with only forward slashes
			// gives lastIndexOf -1, and the whole path is kept.
			this.reporter
					.reportError(
							new StringBuilder()
									.append("File '").append(zipFileName.toString().substring(
											zipFileName.toString().lastIndexOf("\\") + 1))
									.append("' may not be a valid ZIP file.").toString(),
							"GBA-ASC001l", "");
		} catch (ImageReadException e) {
			// An ImageReadException is only logged: no validation error is reported, and the
			// remaining entries are skipped as well.
			logger.error(e.getMessage());
		}
	}

	private void checkTransmittal(final File originalFile, final Map<String, String> configuration,
			final File archiveFolderPath) throws ValidationException, Exception {
		// Stem before the first dot of the transmittal file name; "9780123456789.xml" gives
		// "9780123456789". It is compared with the ISBN for GBA-MSC004b.
		final String journalType = originalFile.getName().split("\\.")[0];
		Document transmittalDocument;
		try {
			transmittalDocument = this.xmlHelper.parseFile(originalFile);
		} catch (Exception e) {
			// Every parse failure gets this encoding message, whatever its cause. It is then
			// rethrown, so nothing after it in this method runs. If it is one of the three types
			// validate catches, validate reports its message as well.
			this.reporter.reportError("The transmittal xml file must be UTF-8 encoded.", "", "");
			throw e;
		}

		this.isbn = XmlHelper.evaluateString("*:Isbn",
				transmittalDocument.getDocumentElement());
		this.fileTypes = XmlHelper.evaluateString("*:FileTypes",
				transmittalDocument.getDocumentElement());
		this.mmcAssets = XmlHelper.evaluateNodes("descendant::*:MMCassets/*:MMCasset",
				transmittalDocument.getDocumentElement());
		final String archiveType = XmlHelper.evaluateString("*:Archive_type",
				transmittalDocument.getDocumentElement());
		// Archive_type and Division are written into the caller's map, so the caller still sees
		// them after validate returns.
		configuration.put("Archive_type", archiveType);
		final String division = XmlHelper.evaluateString("*:Division",
				transmittalDocument.getDocumentElement());
		configuration.put("Division", division);

		// Kept in a field because the mmc checks below and the chapter-name checks read it.
		this.packageType = XmlHelper.evaluateString("*:File_info/@packageType", transmittalDocument.getDocumentElement());

		final NodeList images = XmlHelper.evaluateNodes("descendant::*:File_info/*:item/*:images/*:image",
				transmittalDocument.getDocumentElement());
		if (images != null) {
			for (int i = 0; i < images.getLength(); i++) {
				String imageName = XmlHelper.evaluateString(".",
						images.item(i));
				String cont = XmlHelper.evaluateString("@container",
						images.item(i));
				// Only the part of the image name before its first dot is kept. "f01-01.tif" and
				// "f01-01.eps" in the same container therefore give one set entry.
				this.imageReferences.add(cont + ":" + imageName.split("\\.")[0]);
			}
		}

		// addDefaults adds GbaConfig's skip IDs for this archive type, division and package type
		// into the same map object, so config and configuration are one map. From here on, a check
		// ID present as a key means that check is skipped, whatever its value.
		final Map<String, String> config = addDefaults(configuration,
				GbaConfig.getSkipCheckIds(archiveType, division, this.packageType));

		final String gbaMetadataFile = config.get("gba");

		// When no file exists at the path held under the "gba" key, the dataset ISBN comparison is
		// skipped without an error.
		if (new File(gbaMetadataFile).exists()) {
			final Document gbaMetadataDocument = this.xmlHelper.parsePath(gbaMetadataFile);

			// The ISBN is read through a union of the journal-issue and book-project paths, and
			// hyphens are removed before comparing. "978-0-12-345678-9" therefore matches a
			// transmittal ISBN "9780123456789", while the transmittal value is compared unchanged.
			final String ISBN = XmlHelper.evaluateString("(*:dataset-content/*:journal-issue/*:journal-issue-properties/*:isbn|"
					+ "*:dataset-content/*:book-project/*:book-project-unique-ids/*:isbn)",
					gbaMetadataDocument.getDocumentElement()).replace("-", "");

			if (!config.containsKey("GBA-MSC004a") && !ISBN.equals(this.isbn)) {
				this.reporter.reportError(
						new StringBuilder().append("The ISBN in the dataset.xml file (").append(ISBN)
								.append(") must be the same as the ISBN in the transmittal.xml file (").append(this.isbn)
								.append(").").toString(),
						"GBA-MSC004a", "");
			}

		}

		if (!config.containsKey("GBA-MSC004b") && !journalType.equals(this.isbn)) {
			this.reporter.reportError(
					new StringBuilder().append("The transmittal file name (").append(journalType)
							.append(") must be the same as the ISBN in the transmittal.xml file (").append(this.isbn)
							.append(").").toString(),
					"GBA-MSC004b", "");
		}

		// The archive folder itself must be named exactly the ISBN.
		if (!config.containsKey("GBA-MSC004c")
				&& !archiveFolderPath.getName().equals(this.isbn)) {
			this.reporter
					.reportError(new StringBuilder().append("The folder name (").append(archiveFolderPath.getName())
							.append(") must be the same as the ISBN in the transmittal.xml file (").append(this.isbn)
							.append(").").toString(),
							"GBA-MSC004c", "");
		}

		boolean mmcStructure = false;

		// Top-level pass over the archive. Each subfolder other than "fp" must carry the ISBN as
		// its suffix, and supplement and mmc folders get their content checks. matches("fp") is
		// true only when the whole name equals "fp".
		for (final File folder : archiveFolderPath.listFiles()) {
			if (folder.getName().matches("fp")) {
				continue;
			}

			if (!folder.isDirectory()) {
				continue;
			}

			// A name passes only when it ends in a hyphen plus 13 digits and also ends with the
			// ISBN. "pdf-9780123456789" passes; "pdf" or "pdf-9780123456788" is reported.
			if ((!folder.getName().matches(".*-[0-9]{13}") || !folder.getName().endsWith(this.isbn))
					&& !config.containsKey("GBA-MSC004d")) {
				this.reporter.reportError(
						new StringBuilder().append("The ISBN info of the folder name (").append(folder.getName())
								.append(") must be the same as the ISBN in the transmittal file (").append(this.isbn)
								.append(").").toString(),
						"GBA-MSC004d", "");
			}

			// The supplement checks run only for a supplement folder whose suffix equals the ISBN.
			// Without such a folder, none of the GBA-MSC015a, 016a or 017a count checks run.
			if (folder.getName().matches("supplement-[0-9]{13}")
					&& folder.getName().endsWith(this.isbn)) {
				int commlogCount = 0, altTextCount = 0, sherpathFolder = 0;
				Set<String> altTextName = new HashSet<String>(),
						sherpathName = new HashSet<String>(),
						chapName = new HashSet<String>();
				// Rescans the whole archive root to collect chapter stems from the pdf folder and
				// the alt-text and sherpath file names from the supplement folder. The rescan runs
				// once for each matching supplement folder.
				for (final File astype : archiveFolderPath.listFiles()) {
					if (astype.getName().matches("pdf-[0-9]{13}") && astype.getName().endsWith(this.isbn)) {
						for (final File chaps : astype.listFiles()) {
							if (chaps.getName().matches("fp")) {
								continue;
							}

							if (!chaps.isDirectory()) {
								// A leading number and hyphen are dropped and ".pdf" removed, so
								// "12-ch01.pdf" gives "ch01" and "onch02.pdf" gives "onch02".
								// Numbered names without "-ch" or "-onch", and unnumbered names
								// not starting with "ch" or "onch", are ignored.
								if (chaps.getName().matches("[0-9]+-(.)*")) {
									if (chaps.getName().contains("-ch") || chaps.getName().contains("-onch")) {
										chapName.add(chaps.getName().replaceFirst("[0-9]+-", "").replace(".pdf", ""));
									}
								} else if (chaps.getName().startsWith("ch") || chaps.getName().startsWith("onch")) {
									chapName.add(chaps.getName().replace(".pdf", ""));
								}
							}
						}
					}

					if (astype.getName().matches("supplement-[0-9]{13}") && astype.getName().endsWith(this.isbn)) {

						for (final File astype2 : astype.listFiles()) {
							if (astype2.getName().matches("fp")) {
								continue;
							}

							if (!astype2.isDirectory()) {
								continue;
							}

							// Only xls/xlsx files directly inside the alt-text folder, and csv
							// files directly inside the sherpath folder, are collected; deeper
							// subfolders are skipped.
							if (astype2.getName().matches("alt-text-[0-9]{13}")
									&& astype2.getName().endsWith(this.isbn)) {
								for (final File alttext : astype2.listFiles()) {
									if (alttext.getName().matches("fp")) {
										continue;
									}
									if (alttext.isDirectory()) {
										continue;
									}
									if (alttext.getName().endsWith(".xlsx") || alttext.getName().endsWith(".xls")) {
										altTextName.add(alttext.getName());
									}
								}
							} else if (astype2.getName().matches("sherpath_asset_list-[0-9]{13}")
									&& astype2.getName().endsWith(this.isbn)) {
								for (final File shepath : astype2.listFiles()) {
									if (shepath.getName().matches("fp")) {
										continue;
									}
									if (shepath.isDirectory()) {
										continue;
									}
									if (shepath.getName().endsWith(".csv")) {
										sherpathName.add(shepath.getName());
									}
								}
							}

						}
					}
				}

				// count the iss-log, alt-text and sherpath_asset_list assets of the supplement folder
				for (final File astype : folder.listFiles()) {
					// Every plain file is handled in this branch and then skipped, so only
					// directories reach the alt-text and sherpath tests below.
					if (astype.isFile()) {
						if ((astype.getName().endsWith(".xlsx") || astype.getName().endsWith(".xls"))) {
							// The dot before "xls" is a regex wildcard, so any single character is
							// accepted there; "iss-log-9780123456789.xlsx" counts. Each matching
							// file adds one, so two iss-log files give 2 and later fail
							// GBA-MSC015a.
							if (astype.getName().matches("iss-log-[0-9]{13}.xls(x)?")) {
								commlogCount++;

								// Both extensions are removed before the ISBN suffix is tested.
								// The pattern only requires 13 digits; this test decides whether
								// they are the ISBN.
								if (!astype.getName().replace(".xlsx", "").replace(".xls", "").endsWith(this.isbn)
										&& !config.containsKey("GBA-MSC015b")) {
									this.reporter.reportError(new StringBuilder().append("The ISBN info of the iss-log (")
											.append(astype.getName())
											.append(") must be the same as the ISBN in the transmittal file (")
											.append(this.isbn).append(").").toString(),
											"GBA-MSC015b", "");
								}
							}
						}

						continue;
					} else if (astype.getName().matches("fp")) {
						continue;
					}

					if (astype.isDirectory()) {
						// An alt-text folder adds 1, and each subfolder inside it adds 1 more. The
						// count is therefore exactly 1 only for a single alt-text folder with no
						// subfolders; one alt-text folder holding two subfolders gives 3 and fails
						// GBA-MSC016a.
						if (astype.getName().matches("alt-text-[0-9]{13}")) {
							altTextCount++;

							if (!astype.getName().endsWith(this.isbn) && !config.containsKey("GBA-MSC016b")) {
								this.reporter.reportError(new StringBuilder().append("The ISBN info of the alt-text (")
										.append(astype.getName())
										.append(") must be the same as the ISBN in the transmittal file (")
										.append(this.isbn).append(").").toString(),
										"GBA-MSC016b", "");
							}

							for (final File altText : astype.listFiles()) {
								if (altText.getName().matches("fp")) {
									continue;
								}
								if (altText.isDirectory()) {
									altTextCount++;

								}
							}
						} else if (astype.getName().matches("sherpath_asset_list-[0-9]{13}")) {
							// Counted by the same rule as alt-text: the folder adds 1 and each
							// subfolder in it adds another.
							sherpathFolder++;
							if (!astype.getName().endsWith(this.isbn) && !config.containsKey("GBA-MSC017b")) {
								this.reporter.reportError(new StringBuilder()
										.append("The ISBN info of the sherpath_asset_list (").append(astype.getName())
										.append(") must be the same as the ISBN in the transmittal file (")
										.append(this.isbn).append(").").toString(),
										"GBA-MSC017b", "");
							}
							for (final File shepath : astype.listFiles()) {
								if (shepath.getName().matches("fp")) {
									continue;
								}
								if (shepath.isDirectory()) {
									sherpathFolder++;

								}
							}
						}
					}
				}

				// Each count check runs only when the FileTypes text names that type; a count of 0
				// or more than 1 is reported.
				if (this.fileTypes.contains("comm-log")) {
					if (commlogCount != 1 && !config.containsKey("GBA-MSC015a")) {
						this.reporter.reportError(
								"Either the iss-log asset is missing or it follows an inappropriate naming convention.",
								"GBA-MSC015a", "");
					}
				}

				if (this.fileTypes.contains("alt-text")) {
					if (altTextCount != 1) {
						if (!config.containsKey("GBA-MSC016a")) {
							this.reporter.reportError("Either the alt-text asset is missing or it follows "
									+ "an inappropriate naming convention.", "GBA-MSC016a", "");
						}
					} else if (!config.containsKey("GBA-MSC016c") && !this.packageType.equals("missing_files")) {
						for (String name : altTextName) {
							// modelName keeps the original file name for the message while name is
							// stripped.
							String modelName = name;
							if (name.matches("[0-9]+-(.)*")) {
								name = name.replaceFirst("[0-9]+-", "");
							}
							// ".xlsx" is removed before ".xls", so an .xlsx name loses its whole
							// extension rather than leaving an "x".
							if (!chapName.contains(name.replace(".xlsx", "").replace(".xls", ""))) {
								this.reporter
										.reportError(new StringBuilder().append("'").append(modelName).append(
												"', either the filename is incorrect or it may not belong to this book.")
												.toString(),
												"GBA-MSC016c", "");
							}
						}
					}
				}
				if (this.fileTypes.contains("sherpath_asset_list")) {
					if (sherpathFolder != 1) {
						if (!config.containsKey("GBA-MSC017a")) {
							this.reporter.reportError("Either the sherpath_asset_list folder is missing or it"
									+ " follows an inappropriate naming convention.", "GBA-MSC017a", "");
						}
					} else if (!config.containsKey("GBA-MSC017c") && !this.packageType.equals("missing_files")) {
						// Same rule as alt-text with ".csv" removed; "4-ch05.csv" needs a chapter
						// stem "ch05".
						for (String name : sherpathName) {
							String modelName = name;
							if (name.matches("[0-9]+-(.)*")) {
								name = name.replaceFirst("[0-9]+-", "");
							}
							if (!chapName.contains(name.replace(".csv", ""))) {
								this.reporter.reportError(new StringBuilder()
										.append("'").append(modelName).append("', either the filename is incorrect "
												+ "or it may not belong to this book.").toString(),
										"GBA-MSC017c", "");
							}
						}
					}
				}
			} else if (folder.getName().matches("mmc-[0-9]{13}") && folder.getName().endsWith(this.isbn)) {
				// Set for any mmc folder whose suffix equals the ISBN, whatever it holds; checked
				// after the loop for GBA-MSC018k.
				mmcStructure = true;

				int mmcevolve = 0, mmcelearning = 0, mmcelsevierebooks = 0, mmccknows = 0;

				for (final File mmcItem : folder.listFiles()) {
					if (mmcItem.getName().matches("fp")) {
						continue;
					}

					if (!mmcItem.isDirectory()) {
						continue;
					}

					// Only the subfolder type that matches packageType is looked at; mmc contents
					// for other types are ignored. A folder of the right type but with a wrong
					// ISBN gets GBA-MSC018i and its assets are not checked. It still counts as
					// found, so GBA-MSC018a is not reported as well.
					if ("evolve".equals(this.packageType) && mmcItem.getName().matches("evolve-[0-9]{13}")) {
						if (!mmcItem.getName().endsWith(this.isbn)) {
							reportIsbnMismatch(mmcItem);
						} else {
							checkMmcAssets(mmcItem, "GBA-MSC018b");
						}

						mmcevolve = 1;
					} else if ("elearning".equals(this.packageType) && mmcItem.getName().matches("elearning-[0-9]{13}")) {
						if (!mmcItem.getName().endsWith(this.isbn)) {
							reportIsbnMismatch(mmcItem);
						} else {
							checkMmcAssets(mmcItem, "GBA-MSC018d");
						}

						mmcelearning = 1;
					} else if ("elsevier_ebooks".equals(this.packageType)
							&& mmcItem.getName().matches("elsevier_ebooks-[0-9]{13}")) {
						if (!mmcItem.getName().endsWith(this.isbn)) {
							reportIsbnMismatch(mmcItem);
						} else {
							checkMmcAssets(mmcItem, "GBA-MSC018f");
						}

						mmcelsevierebooks = 1;
					} else if ("ck_student".equals(this.packageType)
							&& mmcItem.getName().matches("ck_student-[0-9]{13}")) {
						if (!mmcItem.getName().endsWith(this.isbn)) {
							reportIsbnMismatch(mmcItem);
						} else {
							checkMmcAssets(mmcItem, "GBA-MSC018h");
						}

						mmccknows = 1;
					}
				}

				// At most one branch applies, because packageType can equal only one of these
				// strings. The check runs once per matching mmc folder.
				if ("evolve".equals(this.packageType) && mmcevolve == 0) {
					this.reporter.reportError("Recommended folder structure in handling 'evolve' assets seems not followed.",
							"GBA-MSC018a", "");
				} else if ("elearning".equals(this.packageType) && mmcelearning == 0) {
					this.reporter.reportError("Recommended folder structure in handling 'elearning' assets seems not followed.",
							"GBA-MSC018c", "");
				} else if ("elsevier_ebooks".equals(this.packageType) && mmcelsevierebooks == 0) {
					this.reporter.reportError("Recommended folder structure in handling 'elsevier_ebooks' assets seems not followed.",
							"GBA-MSC018e", "");
				} else if ("ck_student".equals(this.packageType) && mmccknows == 0) {
					this.reporter.reportError("Recommended folder structure in handling 'ck_student' assets seems not followed.",
							"GBA-MSC018g", "");
				}
			}
		}

		// Runs after the loop. A DMA package type with no mmc folder whose suffix equals the ISBN
		// gets GBA-MSC018k; an mmc folder with a wrong ISBN does not count.
		if (("evolve".equals(this.packageType) || "elearning".equals(this.packageType)
				|| "elsevier_ebooks".equals(this.packageType) || "ck_student".equals(this.packageType))
				&& !mmcStructure) {
			this.reporter.reportError("An expected 'mmc' folder to hold DMA is missing.", "GBA-MSC018k", "");
		}

	}

	/**
	 * Matches the subfolders of one mmc type folder against the transmittal MMCasset lists in both
	 * directions: every folder must appear in some list, and every listed name must have a folder.
	 * Folder names lose their "-" plus 13-digit suffix first, so "quiz-9780123456789" becomes
	 * "quiz". With text "quiz, video" and only a quiz folder, "video" is reported by the final
	 * loop.
	 */
	private void checkMmcAssets(final File mmcItem, final String errorId) throws SAXException {
		final List<String> assets = new ArrayList<String>();

		for (final File templates : mmcItem.listFiles()) {
			if (templates.getName().matches("fp")) {
				continue;
			}

			if (!templates.isDirectory()) {
				continue;
			}

			// The ISBN suffix is checked before the MMCasset list, so GBA-MSC018j is reported even
			// when the transmittal lists no assets.
			if (!templates.getName().endsWith(this.isbn)) {
				this.reporter.reportError(
						new StringBuilder()
								.append("The ISBN info of the '").append(templates.getName()).append("' folder must be "
										+ "the same as the ISBN in the transmittal file (")
								.append(this.isbn).append(").").toString(),
						"GBA-MSC018j", "");
			}

			if (this.mmcAssets == null || this.mmcAssets.getLength() <= 0) {
				continue;
			}

			// Only a trailing hyphen plus exactly 13 digits is removed; a name without that suffix
			// is kept whole.
			final String asset = templates.getName().replaceAll("(-[0-9]{13})$", "");
			assets.add(asset);
			boolean flag = false;

			// This is a substring test on the node's full text, so a folder "quiz" is found in a
			// listing "quiz2". The exact-name comparison happens in the loop at the end.
			for (int i = 0; i < this.mmcAssets.getLength(); i++) {
				final String mmcAssets1 = this.mmcAssets.item(i).getTextContent();

				if (mmcAssets1.contains(asset)) {
					flag = true;
				}
			}

			// A folder without the 13-digit suffix is reported once.
			if (!templates.getName().matches("(.)*(-[0-9]{13})$")) {
				this.reporter.reportError(
						new StringBuilder().append("'").append(asset)
								.append("': Either a folder or MMCAsset is missing.").toString(),
						errorId, "");
			}

			// A folder whose stripped name appears in no MMCasset text is reported with the given
			// error ID.
			if (!flag) {
				this.reporter.reportError(new StringBuilder().append("'")
						.append(asset).append("': Either a folder or MMCAsset is missing.").toString(),
						errorId, "");
			}
		}

		// With no MMCasset nodes, the reverse check is skipped as well.
		if (this.mmcAssets == null || this.mmcAssets.getLength() <= 0) {
			return;
		}

		for (int i = 0; i < this.mmcAssets.getLength(); i++) {
			// Each list is split on comma-space and each entry is trimmed before the exact lookup.
			// Entries separated by a comma without a space stay joined, so "quiz,video" is looked
			// up as one name.
			for (final String mmcAssets2 : this.mmcAssets.item(i).getTextContent().split(", ")) {
				if (!assets.contains(mmcAssets2.trim())) {
					this.reporter.reportError(new StringBuilder().append("'")
							.append(mmcAssets2).append("': Either a folder or MMCAsset is missing.").toString(),
							errorId, "");
				}
			}
		}
	}

	/**
	 * Reports GBA-MSC018i for an mmc type folder whose 13-digit suffix is not the ISBN.
	 */
	private void reportIsbnMismatch(final File mmcItem) throws SAXException {
		this.reporter.reportError(new StringBuilder().append("The ISBN info of the '").append(mmcItem.getName())
				.append("' folder must be the same as the ISBN in the transmittal file (").append(this.isbn).append(").")
				.toString(), "GBA-MSC018i", "");
	}

	/**
	 * Walks the archive depth-first and compares each regular file's detected content type with
	 * its name suffix; a mismatch reports the GBA-ASC001 ID for that type. Files with an unlisted
	 * suffix are not checked. Suffixes are tested with endsWith, mostly without a dot, so any name
	 * ending in "jpg" counts as JPEG. The tests are separate ifs, not else-if.
	 */
	private void checkFiles(final File archiveFolderPath) throws SAXException, IOException {
		for (final File service : archiveFolderPath.listFiles()) {
			if (service.isDirectory()) {
				checkFiles(service);
				continue;
			}

			final Tika tika = new Tika();

			final String extension;
			try (FileInputStream fis = new FileInputStream(service)) {
				// extension is detected from the bytes alone; extension2 comes from the File,
				// which also takes the name into account. Only the CSV check uses extension2.
				extension = tika.detect(fis);
			}
			final String extension2 = tika.detect(service);

			final String serviceName = service.getName();

			if (extension != null) {
				if (serviceName.endsWith("jpg") || serviceName.endsWith("jc3") || serviceName.endsWith("jc4")) {
					if (!extension.equals("image/jpeg")) {
						this.reporter.reportError(
								new StringBuilder().append("File '").append(serviceName)
										.append("' may not be a valid JPEG file.").toString(),
								"GBA-ASC001a", (""));
					}
				}
				if (serviceName.endsWith("tif") || serviceName.endsWith("tiff")) {

					if (!extension.equals("image/tiff") && !extension.equals("image/x-tiff")) {
						// getName contains no path separator, so lastIndexOf("/") is -1 and the
						// whole name is kept.
						this.reporter.reportError(new StringBuilder().append("File '")
								.append(serviceName.substring(serviceName.lastIndexOf("/") + 1))
								.append("' may not be a valid TIFF file.").toString(),
								"GBA-ASC001b", "");
					}
				}
				if (serviceName.endsWith("eps")) {

					if (!extension.equals("application/postscript")) {
						this.reporter.reportError(new StringBuilder().append("File '")
								.append(serviceName.substring(serviceName.lastIndexOf("/") + 1))
								.append("' may not be a valid EPS file.").toString(),
								"GBA-ASC001c", "");
					}
				}

				if (serviceName.endsWith("3d")) {
					// A .3d file passes with any of three generic types.
					if (!extension.equals("application/octet-stream") && !extension.equals("application/postscript")
							&& !extension.equals("text/plain")) {
						this.reporter.reportError(
								new StringBuilder().append("File '").append(serviceName)
										.append("' may not be a valid Arbortext Advanced Print Publisher file.")
										.toString(),
								"GBA-ASC001d", "");
					}
				}

				if (serviceName.endsWith("pdf")) {
					if (!extension.equals("application/pdf")) {
						this.reporter.reportError(new StringBuilder().append("File '")
								.append(serviceName.substring(serviceName.lastIndexOf("/") + 1))
								.append("' may not be a valid PDF file.").toString(),
								"GBA-ASC001e", "");
					}
				}

				if (serviceName.endsWith(".docx")) {
					if (!(extension.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
							|| extension.equals("application/x-tika-ooxml"))) {
						this.reporter.reportError(new StringBuilder().append("File '")
								.append(serviceName.substring(serviceName.lastIndexOf("/") + 1))
								.append("' may not be a valid Open Office XML file.").toString(),
								"GBA-ASC001f", "");
					} else {

						// A .docx that passes the type test is also opened with XWPFDocument, and
						// any parse exception reports the same GBA-ASC001f. The stream is closed
						// in finally; an IOException from close propagates to validate.
						FileInputStream fileInputStream = null;
						try {

							fileInputStream = new FileInputStream(service.getAbsolutePath());
							XWPFDocument doc = new XWPFDocument(fileInputStream);
						} catch (Exception e) {
							this.reporter.reportError(new StringBuilder().append("File '")
									.append(serviceName.substring(serviceName.lastIndexOf("/") + 1))
									.append("' may not be a valid Open Office XML file.").toString(),
									"GBA-ASC001f", "");
						} finally {
							if (fileInputStream != null) {
								fileInputStream.close();
							}
						}
					}
				}

				// An Illustrator file is expected to be detected as PDF content.
				if (serviceName.endsWith("ai")) {

					if (!extension.equals("application/pdf")) {
						this.reporter.reportError(
								new StringBuilder().append("File '").append(serviceName)
										.append("' may not be a valid Adobe Illustrator file.").toString(),
								"GBA-ASC001g", "");
					}
				}

				if (serviceName.endsWith("psd")) {

					if (!extension.equals("image/vnd.adobe.photoshop") && !extension.equals("image/x-photoshop")
							&& !extension.equals("application/photoshop") && !extension.equals("application/x-photoshop")) {
						this.reporter.reportError(
								new StringBuilder().append("File '").append(serviceName)
										.append("' may not be a valid Adobe Photoshop file.").toString(),
								"GBA-ASC001h", "");
					}
				}

				if (serviceName.endsWith("indd")) {

					// InDesign files also pass as application/octet-stream.
					if (!(extension.equals("application/indesign") || extension.equals("application/x-indesign")
							|| extension.equals("application/x-adobe-indesign")
							|| extension.equals("application/octet-stream"))) {
						this.reporter.reportError(
								new StringBuilder().append("File '").append(serviceName)
										.append("' may not be a valid Adobe InDesign file.").toString(),
								"GBA-ASC001i", "");
					}
				}
				if (serviceName.endsWith("tex")) {

					if (!extension.equals("application/tex") && !extension.equals("application/latex")
							&& !extension.equals("application/x-tex") && !extension.equals("application/x-latex")
							&& !extension.equals("text/plain")
							&& !extension.equals("text/x-tex")
							&& !extension.equals("text/x-matlab")) {
						this.reporter.reportError(new StringBuilder().append("File '").append(serviceName)
								.append("' may not be a valid TeX or LaTeX file.").toString(),
								"GBA-ASC001j", "");
					}
				}

				if (serviceName.endsWith("sty")) {

					if (!extension.equals("application/tex") && !extension.equals("application/x-tex")
							&& !extension.equals("application/latex") && !extension.equals("application/x-latex")
							&& !extension.equals("text/plain") && !extension.equals("text/x-tex")
							&& !extension.equals("text/x-matlab")) {
						this.reporter.reportError(new StringBuilder().append("File '").append(serviceName)
								.append("' may not be a valid LaTex Style file.").toString(),
								"GBA-ASC001k", "");
					}
				}
				// A .csv is judged only by extension2. A .xls or .xlsx must first have a
				// spreadsheet type from its bytes, then open with XSSFWorkbook (.xlsx) or
				// HSSFWorkbook (.xls). A .xls whose bytes are detected as OOXML passes the type
				// test but fails the HSSF parse and is reported.
				if ((serviceName.endsWith(".xls") || serviceName.endsWith(".xlsx") || serviceName.endsWith(".csv"))) {

					if (serviceName.endsWith(".csv")) {
						if (!extension2.equals("text/csv")) {
							reportBadExcel(serviceName);
						}
					} else {
						if (!(extension.equals("application/vnd.ms-excel")
								|| extension.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
								|| extension.equals("application/x-tika-ooxml"))) {
							reportBadExcel(serviceName);
						} else {
							FileInputStream inputStream = null;
							try {
								inputStream = new FileInputStream(service.getAbsolutePath());
								if (serviceName.endsWith(".xlsx")) {
									XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
								} else {
									HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
								}
							} catch (Exception e) {
								reportBadExcel(serviceName);
							} finally {
								if (inputStream != null) {
									inputStream.close();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shared GBA-ASC001m report for folder files and ZIP entries. The name is used as given, so
	 * ZIP entries show their full in-archive path.
	 */
	private void reportBadExcel(String serviceName) throws SAXException {
		this.reporter.reportError(
				new StringBuilder().append("File '").append(serviceName)
						.append("' may not be a valid Excel/CSV file.").toString(),
				"GBA-ASC001m", "");
	}

	/**
	 * Returns Tika's type for the file, or null after reporting the IOException with the file name
	 * as location.
	 */
	private String detectType(final File service) throws SAXException {
		final Tika tika = new Tika();
		String extension = null;

		try {
			extension = tika.detect(service);
		} catch (IOException e) {
			this.reporter.reportError(e.getMessage(), "", service.getName());
		}
		return extension;
	}

	/**
	 * Recursive: any folder with no entries at all, the root included, gets GBA-MSC001. A folder
	 * holding only empty subfolders is not empty itself, but each of those subfolders is reported.
	 */
	private void checkEmptyFolders(final File folder) throws SAXException {
		final File[] listOfFiles = folder.listFiles();
		if (listOfFiles.length == 0) {
			this.reporter.reportError(
					new StringBuilder().append("Please remove empty folder \"").append(folder.getName()).append("\".")
							.toString(),
					"GBA-MSC001", "");
		}
		for (final File file : listOfFiles) {
			if (file.isDirectory()) {
				checkEmptyFolders(file);
			}
		}
	}

	/**
	 * Applies the checkFiles suffix-to-type rules to one ZIP entry, with these differences: .docx
	 * gets only the type test, with no parse. A .csv passes if either the content or the name
	 * detection gives text/csv. Entry names include their in-archive directory path, so the TIFF,
	 * EPS, PDF and DOCX messages cut at the last "/", while the others show the full path.
	 */
	private void checkZipEntry(final ZipEntry entry, final ZipFile entries)
			throws IOException, SAXException, TikaException, ImageReadException {

		try (InputStream inputStream = openEntryStream(entry, entries)) {
			final String zipEntryName = entry.getName();
			final Tika tika = new Tika();

			// extension is detected from the entry's bytes, extension2 from its name alone.
			final String extension = tika.detect(inputStream);
			final String extension2 = tika.detect(zipEntryName);
			if (zipEntryName.endsWith("jpg") || zipEntryName.endsWith("jc3") || zipEntryName.endsWith("jc4")) {
				if (!extension.equals("image/jpeg")) {
					this.reporter.reportError(
							new StringBuilder().append("File '").append(zipEntryName)
									.append("' may not be a valid JPEG file.").toString(),
							"GBA-ASC001a", (""));
				}
			}
			if (zipEntryName.endsWith("tif") || zipEntryName.endsWith("tiff")) {

				if (!extension.equals("image/tiff") && !extension.equals("image/x-tiff")) {
					this.reporter.reportError(new StringBuilder().append("File '")
							.append(zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1))
							.append("' may not be a valid TIFF file.").toString(),
							"GBA-ASC001b", "");
				}
			}
			if (zipEntryName.endsWith("eps")) {

				if (!extension.equals("application/postscript")) {
					this.reporter.reportError(new StringBuilder().append("File '")
							.append(zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1))
							.append("' may not be a valid EPS file.").toString(),
							"GBA-ASC001c", "");
				}
			}

			if (zipEntryName.endsWith("3d")) {

				if (!extension.equals("application/octet-stream") && !extension.equals("application/postscript")
						&& !extension.equals("text/plain")) {
					this.reporter.reportError(
							new StringBuilder().append("File '").append(zipEntryName)
									.append("' may not be a valid Arbortext Advanced Print Publisher file.").toString(),
							"GBA-ASC001d", "");
				}
			}

			if (zipEntryName.endsWith("pdf")) {
				if (!extension.equals("application/pdf")) {
					this.reporter.reportError(new StringBuilder().append("File '")
							.append(zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1))
							.append("' may not be a valid PDF file.").toString(),
							"GBA-ASC001e", "");
				}
			}

			if (zipEntryName.endsWith("docx")) {
				if (!(extension.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
						|| extension.equals("application/x-tika-ooxml"))) {
					this.reporter.reportError(new StringBuilder().append("File '")
							.append(zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1))
							.append("' may not be a valid Open Office XML file.").toString(),
							"GBA-ASC001f", "");
				}
			}

			if (zipEntryName.endsWith("ai")) {

				if (!extension.equals("application/pdf")) {
					this.reporter.reportError(
							new StringBuilder().append("File '").append(zipEntryName)
									.append("' may not be a valid Adobe Illustrator file.").toString(),
							"GBA-ASC001g", "");
				}
			}

			if (zipEntryName.endsWith("psd")) {

				if (!extension.equals("image/vnd.adobe.photoshop") && !extension.equals("image/x-photoshop")
						&& !extension.equals("application/photoshop") && !extension.equals("application/x-photoshop")) {
					this.reporter.reportError(
							new StringBuilder().append("File '").append(zipEntryName)
									.append("' may not be a valid Adobe Photoshop file.").toString(),
							"GBA-ASC001h", "");
				}
			}

			if (zipEntryName.endsWith("indd")) {

				if (!(extension.equals("application/indesign") || extension.equals("application/x-indesign")
						|| extension.equals("application/x-adobe-indesign")
						|| extension.equals("application/octet-stream"))) {
					this.reporter.reportError(
							new StringBuilder().append("File '").append(zipEntryName)
									.append("' may not be a valid Adobe InDesign file.").toString(),
							"GBA-ASC001i", "");
				}
			}
			if (zipEntryName.endsWith("tex")) {

				if (!extension.equals("application/tex") && !extension.equals("application/latex")
						&& !extension.equals("application/x-tex") && !extension.equals("application/x-latex")
						&& !extension.equals("text/plain") && !extension.equals("text/x-tex")
						&& !extension.equals("text/x-matlab")) {
					this.reporter.reportError(new StringBuilder().append("File '").append(zipEntryName)
							.append("' may not be a valid TeX or LaTeX file.").toString(),
							"GBA-ASC001j", "");
				}
			}

			if (zipEntryName.endsWith("sty")) {

				if (!extension.equals("application/tex") && !extension.equals("application/x-tex")
						&& !extension.equals("application/latex") && !extension.equals("application/x-latex")
						&& !extension.equals("text/plain") && !extension.equals("text/x-tex")
						&& !extension.equals("text/x-matlab")) {
					this.reporter.reportError(new StringBuilder().append("File '").append(zipEntryName)
							.append("' may not be a valid LaTex Style file.").toString(),
							"GBA-ASC001k", "");
				}

			}

			if ((zipEntryName.endsWith(".xls") || zipEntryName.endsWith(".xlsx") || zipEntryName.endsWith(".csv"))) {

				if (zipEntryName.endsWith(".csv")) {
					if (!(extension.equals("text/csv") || extension2.equals("text/csv"))) {
						reportBadExcel(zipEntryName);
					}
				} else {
					if (!(extension.equals("application/vnd.ms-excel")
							|| extension.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
							|| extension.equals("application/x-tika-ooxml"))) {
						reportBadExcel(zipEntryName);
					} else {
						try {
							if (zipEntryName.endsWith(".xlsx")) {
								// The workbook is read from a fresh stream of the entry, since
								// type detection has already read from the first one.
								XSSFWorkbook workbook = new XSSFWorkbook(entries.getInputStream(entry));
							} else {
								HSSFWorkbook workbook = new HSSFWorkbook(entries.getInputStream(entry));
							}
						} catch (Exception e) {
							reportBadExcel(zipEntryName);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the entry's stream; empty entries yield null.
	 */
	private static InputStream openEntryStream(final ZipEntry entry, final ZipFile entries) throws IOException {
		InputStream inputStream = null;
		// getSize returns -1 when the size is unknown; only an exact 0 yields null, so entries of
		// unknown size are still opened.
		if (entry.getSize() != 0) {
			inputStream = entries.getInputStream(entry);

		}
		return inputStream;
	}

	/**
	 * Adds defaults to the configuration that are not specified.
	 * 
	 * @param config
	 *            : configuration details
	 * @param defaultValues
	 *            : check id list
	 * @return updated configuration details
	 */
	private static Map<String, String> addDefaults(final Map<String, String> config,
			final List<String> defaultValues) {
		// Each ID in defaultValues that is not already a key is added with the value "gba";
		// existing keys keep their values. The same map is returned, not a copy. With
		// {GBA-MSC004a=x} and defaults [GBA-MSC004a, GBA-MSC015a], only GBA-MSC015a=gba is added.
		for (final String defaultValue : defaultValues) {
			if (!config.containsKey(defaultValue)) {
				config.put(defaultValue, "gba");
			}
		}
		return config;
	}
}
