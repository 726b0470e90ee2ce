package com.valronor.vtool;

import com.valronor.vtool.checks.ContrastChecks;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ArticleXmlChecker extends ResultReporter {

	private static Logger logger = LoggerFactory.getLogger(ArticleXmlChecker.class);

	private XPath xpath;
	private Map<String, String> errors = new Hashtable<String, String>();
	static Map<String, String> pathAliases = new HashMap<String, String>();
	static Map<String, String> pathTypes;
	private static Map<String, String> cachedResults;
	static Map<String, String> cachedValues;
	private NodeList fileNodes;
	private String mainPathname = "";
	private static StringBuffer buffer;

	private static boolean isPathAllowed(String entryName, Map<String, String> options) throws IOException {
		return ContrastChecks.getInstance().isTtmlParserOutput(entryName);
	}

	private void checkClosedCaptions(NodeList fileNodeList,
                                     Map<String, String> errors, String publicationType) throws XPathExpressionException, SAXException, IOException, ValidationException {

		String pathname;
		String assetClass;

		for (int i = 0; i < fileNodeList.getLength(); i++) {
			if ((pathname = (String) xpath.evaluate("*:pathname",
					fileNodeList.item(i), XPathConstants.STRING)) == null) { continue; }

			// assetClass holds the pathname only when the sibling type is exactly VIDEO, otherwise
			// it is empty. The '*:' wildcard and matches() need an XPath 2.0 engine.
			if (pathname.endsWith("mp4")&&(!(assetClass = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(VIDEO)$')]]",
					fileNodeList.item(i), XPathConstants.STRING)).isEmpty())) {
				String fileName=getFileStem(assetClass);
				ArticleXmlChecker.checkClosedCaptionExists(errors, publicationType, fileName, fileNodeList, this.xpath);
			}						
		}
	}

	private static void checkClosedCaptionExists(
			Map<String, String> errors, String publicationType,String fileName, NodeList fileNodeList, XPath xpath)
			throws XPathExpressionException {
		int isXmlAvailable = 0;
		String pathname;
		String assetClass;
		ArrayList<String> allTypes=new ArrayList<String>();

		for (int j = 0; j < fileNodeList.getLength(); j++) {
			pathname = (String) xpath.evaluate("*:pathname",fileNodeList.item(j), XPathConstants.STRING);

			assetClass = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(VIDEO)$')]]",fileNodeList.item(j), XPathConstants.STRING);

			// Other VIDEO entries are skipped. Only non-video files sharing the video's stem count
			// as captions.
			if (!assetClass.isEmpty()) { continue; }

			String name = getFileStem(pathname);

			// search for same name (stem)
			if (name.equals(fileName)) {
				String type = (String) xpath.evaluate("*:type",fileNodeList.item(j), XPathConstants.STRING);

				// S100 needs TTML alone. S200, S250 and S300 need all three caption types. Other
				// publication types get no caption check.
				if ("S100".equals(publicationType)) {
					if ("CLOSED-CAPTION-TTML".equals(type)) {
						isXmlAvailable=1;
					} 

				} else if ("S200".equals(publicationType) || "S250".equals(publicationType) || "S300".equals(publicationType)){
					if ("CLOSED-CAPTION-TTML".equals(type) || "CLOSED-CAPTION-VTT".equals(type) || "CLOSED-CAPTION-TXT".equals(type)) {
						String closedCaption = (String) xpath.evaluate("*:type",fileNodeList.item(j), XPathConstants.STRING);
						allTypes.add(closedCaption);
					} 
				}
			}
		}
		if("S100".equals(publicationType)) {
			if(isXmlAvailable==0) {
				errors.put("Supporting closed caption TTML asset is missing for the asset '"+fileName+"'.","CON-EXF013b");
			}
		} else if("S200".equals(publicationType) || "S250".equals(publicationType) || "S300".equals(publicationType)) {
			if(!allTypes.contains("CLOSED-CAPTION-TTML")){
				errors.put("Supporting closed caption asset, 'CLOSED-CAPTION-TTML' is missing for the asset '"+fileName+"'.","CON-EXF013a");
			}
			if(!allTypes.contains("CLOSED-CAPTION-VTT")){
				errors.put("Supporting closed caption asset, 'CLOSED-CAPTION-VTT' is missing for the asset '"+fileName+"'.","CON-EXF013a");
			}

			if(!allTypes.contains("CLOSED-CAPTION-TXT")){
				errors.put("Supporting closed caption asset, 'CLOSED-CAPTION-TXT' is missing for the asset '"+fileName+"'.","CON-EXF013a");
			}
		}
	}

	private static String getFileStem (String pathname) {
		String fileStem = "";

		if (pathname != null) {

			// Takes the name after the last '/' and cuts at the first '.', e.g. "a/b/mmc1.tar.gz"
			// gives "mmc1".
			fileStem = pathname.substring(pathname.lastIndexOf("/") + 1);
			fileStem = fileStem.substring(0, (fileStem.indexOf(".")));

		}
		return fileStem;
	}

	public final Map<String, String> checkExternalFiles(Node root, File itemZipFile, String pii, String id) throws IOException {
		// A non-empty id is appended to every code as "|id".
		String extraInfo = "".equals(id) ? "" : "|" + id;
		NodeList externalFileList = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", root);
		Map<String, String> errors = new Hashtable<String, String>();

		for (int i = 0; i < externalFileList.getLength(); i++) {

			String type = evaluateString("@parent", externalFileList.item(i));
			String fileName = evaluateString(".", externalFileList.item(i));
			String fileLocation = evaluateString("@position", externalFileList.item(i));
			String fileRole = evaluateString("@xlink-role", externalFileList.item(i));
			Map<String, Object> externalFileChecks = JsonUtils.loadResourceMap("config/xml/externalfile-checks.json");
			Map<String, Object> checksForEXF508 = ArgumentReader.asObjectMap(externalFileChecks.get("EXF508"));
			// Assets sit in "<pii>.assets" beside the zip. If that directory is missing, listFiles
			// returns null and no file checks run for this entity.
			File f = new File(itemZipFile.getParent(), pii + ".assets");
			File[] directoryListing = f.listFiles();
			List<String> dirfiles = new ArrayList<String>();

			if (directoryListing != null) {
				for (int j = 0; j < directoryListing.length; j++) {
					String filenameFull = directoryListing[j].getName();
					// extract the asset file name from the stored entry name
					String filename = filenameFull.replaceAll(".*?\\|(" + fileName + "\\..*?)\\|.*", "$1");
					File secondf = new File(itemZipFile.getParent(), pii + ".assets" + "/" + filename);
					long oriFileSize = secondf.length();

					if (!filenameFull.equals("fp")) {
						// Caption files (ttml, vtt, txt) of an e-component are exempt from the
						// extension check. Only entries whose stored name starts with fileName
						// plus "." are checked.
						if ((!(filename.endsWith("ttml") || filename.endsWith("vtt") || filename.endsWith("txt")) || (!type.equals("ce:e-component"))) && (filenameFull.startsWith(fileName + "."))) {
							List<String> allowedExtensions = ArgumentReader.asStringList(checksForEXF508.get(fileRole));
							// The extension is taken after the last '.' of the full entry name. A
							// role with no configured list is reported unless the role is empty.
							if (allowedExtensions != null && !allowedExtensions.contains(filenameFull.substring(filenameFull.lastIndexOf(".") + 1))) {
								errors.put(checksForEXF508.get("message").toString() + "<" + fileLocation + ">", "EXF508" + extraInfo);
							} else if ((!fileRole.equals("")) && allowedExtensions == null) {
								errors.put(checksForEXF508.get("message").toString() + "<" + fileLocation + ">", "EXF508" + extraInfo);
							}
						}
					}

					if (type.equals("ce:e-component") && (filename.startsWith(fileName))) {

						// check if mmc is larger than 500 MB
						if (oriFileSize > 500L * 1024 * 1024) {
							errors.put("MMCs must not be larger than 500 MB." + "<" + fileLocation + ">", "EXF503a" + extraInfo);
						}

						if (oriFileSize > 150L * 1024 * 1024) {
							if(oriFileSize <= 500L * 1024 * 1024){
								errors.put("MMCs must be not too large, perhaps this one can compressed." + "<" + fileLocation + ">",
										"warning:EXF503b" + extraInfo);	
							}

						}					

					}
				}
			} 

		}
		return errors;

	}

	public final Map<String, String> checkStripInsAndAltImages(NodeList imageAltimgNodes, String fullDtdVersion, String stripinFilenames, String extraInfo, File stripinZipFile, String pii, Node root, Map<String, String> errors2, String typeOfItem){
		String fileLocation;
		String nodeName;
		String nodeValue;

		try {
			if (!typeOfItem.equals("layout-info")) {
				File f = new File(stripinZipFile.getParent(), pii+".stripin");
				File[] directoryListing = f.listFiles();									
				ChecksumCalculator calculator = new ChecksumCalculator();
				Map<String, String> checkDup = new HashMap<String, String>();
				String dupPath="";
				if (directoryListing != null) {
					for (int j = 0; j < directoryListing.length; j++) {
						// The entry named "fp" is never treated as a strip-in image.
						if (!directoryListing[j].getName().equals("fp")) {
							stripinFilenames += (directoryListing[j].getName() + "|");
							String checkSum=calculator.calculate(directoryListing[j]);
							dupPath = directoryListing[j].getParent();
							// Zero-byte files still go into checkDup, so several of them share one
							// checksum and are also reported as duplicates under CON-EXF010.
							if (directoryListing[j].length()==0) {
								errors.put("Strip-in directory '"+dupPath+"' contains zero-byte strip-in images.", "CON-EXF011");
								checkDup.put(directoryListing[j].getName(), checkSum);
								continue;
							}
							checkDup.put(directoryListing[j].getName(), checkSum);	
						}
					}
					// group file names by checksum to find duplicates
					Multimap<String, String> reverseMap = HashMultimap.create();
					for(Entry<String, String> entry : checkDup.entrySet()) {
						reverseMap.put(entry.getValue(), entry.getKey());
					}
					
					for(Entry<String, Collection<String>> entry : reverseMap.asMap().entrySet()) {
						if(entry.getValue().size() > 1) {
							ArrayList<String> dupEntries = new ArrayList<String>(entry.getValue());
							Collections.sort(dupEntries);
							errors.put("Strip-in directory '"+dupPath+"' contains duplicate strip-in images "+dupEntries+".", "CON-EXF010");
						}					
					}	
				}																																
			}

			// The "|" separator is added only with a root. Without one, no extra info is appended
			// to the codes.
			extraInfo = (root != null ? "|" + extraInfo : "");
			for (int i = 0; i < imageAltimgNodes.getLength(); i++) {
				nodeName = evaluateString("@parent", imageAltimgNodes.item(i));
				fileLocation = evaluateString("@position", imageAltimgNodes.item(i));				
				nodeValue = evaluateString(".", imageAltimgNodes.item(i));
				// Turns the DTD public identifier into a number, e.g. "-//ES//DTD journal article
				// DTD version 5.6.0//EN//XML" gives "5.6.0", then 560. Versions from 560 also
				// accept .svg altimg files.
				int fullDtdVersionNumber = Integer.parseInt(fullDtdVersion.replaceAll(".*DTD version (.*)//EN//XML", "$1").replaceAll("\\.", ""));
				if (nodeName.equals("math") || nodeName.equals("mml:math") || nodeName.equals("tgroup")) {
					if (fullDtdVersionNumber >= 560) {
						if (!(nodeValue.matches("[a-z0-9]+\\.gif") || (nodeValue.matches("[a-z0-9]+\\.svg")))){
							errors.put("Element '" + nodeName + "' contains an incorrectly formatted file name in its 'altimg' attribute."
									+ "<" + fileLocation + ">", "EXF502f" + extraInfo);
						}
					} else {
						if (!nodeValue.matches("[a-z0-9]+\\.gif"))
							errors.put("Element '" + nodeName + "' contains an incorrectly formatted file name in its 'altimg' attribute."
									+ "<" + fileLocation + ">", "EXF502a" + extraInfo);
					}
				}
				if (nodeName.equals("math") || nodeName.equals("mml:math") || nodeName.equals("tgroup") || nodeName.equals("ce:marker")) {

					// A name counts as present only when a '|' stands on both sides of it in
					// stripinFilenames. Each scanned name is added with a trailing '|'.
					if (!stripinFilenames.matches(".*\\|" + nodeValue + "\\|.*"))
						errors.put("The 'altimg' or 'altimg-small' attribute of element '" + nodeName
								+ "' contains a file that does not exist." + "<" + fileLocation + ">", "EXF502b" + extraInfo);
					else {
						// Marker height is read only for .gif markers of journal article DTD 5.x,
						// and only when a root node was given.
						if (root != null && nodeName.equals("ce:marker") && nodeValue.endsWith(".gif")) {
							if (fullDtdVersion.startsWith("-//ES//DTD journal article DTD version 5.")) {
								Map<String, String> temp;

								// errors2 lets checkMarkerHeight skip a height code already
								// present.
								temp = checkMarkerHeight(new File(stripinZipFile.getParent(), pii + ".stripin/" + nodeValue), imageAltimgNodes.item(i), fileLocation, extraInfo, errors2); // altimg or altimg-small
								errors.putAll(temp);
							}
						}
					}
				}

				if (nodeName.equals("ce:marker")) {
					String attrName=evaluateString("@name", imageAltimgNodes.item(i));
					if (fullDtdVersionNumber >= 560) {
						// For DTD 560 and later, altimg must end in _o.gif or _o.svg and
						// altimg-small in _s.gif or _s.svg. Other attribute names are never
						// flagged here.
						if ((!(nodeValue.matches("[a-z0-9]+_o\\.gif")) && !(nodeValue.matches("[a-z0-9]+_o\\.svg")) && attrName.equals("altimg"))
								|| (!(nodeValue.matches("[a-z0-9]+_s\\.gif")) && !(nodeValue.matches("[a-z0-9]+_s\\.svg")) && attrName.equals("altimg-small"))) {
							errors.put("Element '" + nodeName
									+ "' contains incorrectly formatted file names in its 'altimg' or 'altimg-small' attribute."
									+ "<" + fileLocation + ">", "EXF502g" + extraInfo);
						}	
					} else {
						if ((!(nodeValue.matches("[a-z0-9]+_o\\.gif")) && attrName.equals("altimg"))
								|| (!(nodeValue.matches("[a-z0-9]+_s\\.gif")) && attrName.equals("altimg-small")))
							errors.put("Element '" + nodeName
									+ "' contains incorrectly formatted file names in its 'altimg' or 'altimg-small' attribute."
									+ "<" + fileLocation + ">", "EXF502c" + extraInfo);
					}					
				}
			}
		} catch (NoSuchAlgorithmException e){
			// A missing checksum algorithm stops all remaining strip-in and altimg checks. The
			// message is stored with an empty code.
			errors.put(e.getMessage(), "");					
		}					
		return errors;

	}

	public final Map<String, String> checkMarkerHeight(File markerImage, Node node, String fileLocation, String extraInfo, Map<String, String> existingErrors){

		Map<String, String> errorsM=new Hashtable<String, String>();
		if (markerImage.exists()) {
			try {
				ImageInfo imageInfo = Imaging.getImageInfo(markerImage);
				int markerHeight = imageInfo.getHeight();
				String markerName = evaluateString("@name", node);                   
				String extraInfoMarker = "".equals(extraInfo) ? "" : extraInfo;
				// Limits are 20 pixels for altimg and 14 for altimg-small. A missing image file
				// yields no entries at all.
				if (!existingErrors.containsKey("EXF502d") && markerName.equals("altimg")
						&& markerHeight > 20) {
					errorsM.put("The height of marker '" + markerImage.getName()
					+ "' must be 20 pixels or less." + "<" + fileLocation + ">",
					"EXF502d" + extraInfoMarker);
				}
				if (!existingErrors.containsKey("EXF502e") && markerName.equals("altimg-small") && markerHeight > 14) {
					errorsM.put(
							"The height of small marker '" + markerImage.getName() + "' must be 14 pixels or less."
									+ "<" + fileLocation + ">",
									"EXF502e" + extraInfoMarker);
				}
			} catch (ImageReadException e) {
				logger.error("Height cannot be determined. Exception message: " + e.getMessage());
				// A read failure is stored under the exception message with an empty code.
				errorsM.put("Height cannot be determined. Exception message: " + e.getMessage(), "");
			} catch (IOException e) {
				logger.error("Height cannot be determined. Exception message: " + e.getMessage());
				errorsM.put("Height cannot be determined. Exception message: " + e.getMessage(), "");
			}
		}
		return errorsM;

	}

	private static boolean severityOverride(String key, String typeOfItem) {
		boolean result = false;
		if (!key.equals("O300") && !key.equals("Q300") && !key.equals("E300")) {
			// matches() requires the whole type string to equal one of the listed item types.
			if (typeOfItem.matches("(journal-item|journal-issue|book-item|book-project|satellite)")) {
				result = true;
			}
		}		
		return result;
	}

	public final Map<String, String> checkIntraRefs(Node root, ArrayList<String> allPaths) {
		Map<String, String> errors = new Hashtable<String, String>();
		fileNodes = evaluateNodeList("*:intra-ref", root);
		String aliasPath = evaluateString("*:xml-pii", root);
		for (int i = 0; i < fileNodes.getLength(); i++) {
			String matchingFile = evaluateString(".", fileNodes.item(i));
			String fileLocation=evaluateString("@position", fileNodes.item(i));
			fileLocation = ("".equals(fileLocation)) ? fileLocation : "<" + fileLocation +">";
			// Each reference is recorded as location, main path, '&', target, then '='.
			buffer.append(fileLocation + mainPathname + "&" + matchingFile + "=");	
			// Drops the fragment, e.g. "S0001#bib1" gives "S0001", before the lookup in allPaths.
			String cfilePath = matchingFile.replaceAll("(.*?)#.*", "$1");
			if (!(allPaths.contains(cfilePath))) {
				// Errors are keyed by message, so references without a position share one entry.
				errors.put("The PII/DOI is not part of the document set."+fileLocation, "IAR502a");
			}
		}				
		pathTypes.put("intra-ref", buffer.toString());
		cachedResults.put(aliasPath, mainPathname);
		return errors;
	}

	public final Map<String, String> collectPiiAndDoi(Node root) {

		StringBuffer sb = new StringBuffer();
		NodeList xmlPiiNodes = evaluateNodeList("*:xml-pii", root);
		NodeList xmlDoiNodes = evaluateNodeList("*:xml-doi", root);

		String pii = "";
		String doi = "";

		// With several xml-pii or xml-doi nodes, the last one wins.
		for (int i = 0; i < xmlPiiNodes.getLength(); i++) {
			pii = evaluateString(".", xmlPiiNodes.item(i));
		}

		for (int i = 0; i < xmlDoiNodes.getLength(); i++) {
			doi = evaluateString(".", xmlDoiNodes.item(i));
		}

		String xmlRoot = evaluateString("*:xml-root", root);
		NodeList xmlElementIdNodes = evaluateNodeList("*:xml-element-ids/*:xml-element-id", root);

		for (int i = 0; i < xmlElementIdNodes.getLength(); i++) {
			String elementId = evaluateString(".", xmlElementIdNodes.item(i));
			// IDs are joined with a trailing '=', e.g. "a=b=".
			sb.append(elementId + "=");
		}

		// layout-info items are never registered as aliases. A DOI is cached only when it is not
		// empty.
		if (!xmlRoot.equals("layout-info")) {
			pathAliases.put(pii, sb.toString());

			if (!doi.equals("")) {
				cachedValues.put(doi, sb.toString());
			}
		}

		return pathAliases;
	}
	public final Map<String, String> checkArticleNumber(Node root, Map<String, String> pathAliases){
		String articleNumber = evaluateString("*:xml-article-number", root);
		String pii = evaluateString("*:xml-pii", root);		
		Map<String, String> errors = new Hashtable<String, String>();
		for (Entry<String, String> entry : pathAliases.entrySet()) {
			if(entry.getKey().equals(pii)) {	
				// The alias value must be "flag;location" with at least two parts. "no" forbids an
				// article number, any other flag must equal it.
				String[] fileLocation = entry.getValue().toString().split(";");
				if (fileLocation[0].equals("no") && !"".equals(articleNumber)){
					errors.put("Item '" + pii + "' must not have an article-number in the item XML file." + wrapInAngleBrackets(fileLocation[1]), "CON-HUB008b");
				}else if (!(fileLocation[0].equals("no")) && !(fileLocation[0].equals(articleNumber))) {
					errors.put("Item '" + pii + "' must have an article-number in the item XML file." + wrapInAngleBrackets(fileLocation[1]), "CON-HUB008a");
				} 
			}
		}
		return errors;
	}	
}
