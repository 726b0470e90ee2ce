package com.valronor.vtool;

import com.valronor.vtool.fingerprint.FileScanner;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.Mp4Inspector;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.ZipChecker;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.settings.ParserSettings;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Cross-checks a dataset.xml entry against the corresponding item XML and the files of the item on disk.
public class ArticleXmlChecker extends ResultReporter {
	private static Logger logger = LoggerFactory.getLogger(ArticleXmlChecker.class);
	private XPath xpath;
	private Map<String, String> errors = new Hashtable<String, String>();
	private static Map<String, String> gaImagePaths = new HashMap<String, String>();
	private static Map<String, String> awcTypePaths = new HashMap<String, String>();
	static Map<String,String> pathAliases = new HashMap<String,String>();
	static Map<String,String> pathTypes = new HashMap<String,String>();
	private static Map<String,String> cachedResults = new HashMap<String,String>();
	static Map<String,String> cachedValues = new HashMap<String,String>();
	// Article number per item directory.
	private static Map<String,String> articleNumbers = new HashMap<String,String>();
	private NodeList fileNodes;
	// Pathname of the MAIN ml file of the current item.
	private String mainPathname = "";
	private boolean ewxocsMode = false;
	private boolean ewXcrFormat = false;
	private boolean satelliteMode = false;
	private static StringBuffer buffer = new StringBuffer();

	public ArticleXmlChecker() {
		try {
			// The Saxon factory is requested because the expressions use XPath 2.0 features such
			// as the "*:" namespace wildcard, matches() and root(). If configuration fails, xpath
			// stays null and the failure is kept only in errors.
			xpath = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom",
				"net.sf.saxon.xpath.XPathFactoryImpl",
					ClassLoader.getSystemClassLoader()).newXPath();
		} catch (XPathFactoryConfigurationException xpce) {
			logger.error("Configuration error in a XPathFactory environment");
			errors.put("Configuration error in a XPathFactory environment", " ");
		}
	}

	/**
	 * This fills the static gaImagePaths and awcTypePaths maps, keyed by full asset path. Entries
	 * accumulate across calls and instances.
	 */
	public final void collectAssetTypes(File f, Node xml, Map<String, String> assetTypes) throws IOException {
		NodeList resAssets = null;
		resAssets = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", xml);
		String name = "";
		String type = "";
		String jid = "";
		String pathname1 = "";

		String filePath = f.getParent();
		// Backslashes become forward slashes so the map keys use "/" as the separator.
		if (filePath.contains("\\")) {
			// Use forward slashes as path separators.
            filePath = filePath.replaceAll("\\\\", "\\/");
		}
		// For example a parent "C:\a\b" gives "C:/a/b/main.assets/". The directory is always
		// "main.assets", whatever the item file is called.
		pathname1 = filePath + "/" + "main.assets/";
		for(int i = 0; i < resAssets.getLength(); i++){
			name = evaluateString(".", resAssets.item(i));
			type = evaluateString("@type", resAssets.item(i));
			// The JID comes from the item root, so every gaimage entity gets the same value.
			jid = evaluateString("*:xml-jid", xml);
			// AWCMAIN entities are recorded only when the apollo-service asset type is "default".
			if("AWCMAIN".equals(type) && "default".equals(assetTypes.get("apollo-service"))) {
				awcTypePaths.put(pathname1 + name, "awctype");
			}
			if(type.equals("gaimage")) {
				gaImagePaths.put(pathname1 + name, jid);
			}
		}
	}

	// --------------------------
	// Method for evaluating items
	// --------------------------
	public final Map<String, String> validateItem(File mdr, Node dataset, Node inputxml, Map<String, String> assetTypes, String publicIdentifier, Map<String, String> checkDoi, File f)
			throws ParserConfigurationException, IOException, SAXException, NoSuchAlgorithmException {
		// The result maps message text to error code. A message already present keeps only the
		// last code put for it. Most messages end with "<error-position>" taken from the dataset.
		Map<String, String> reports = new Hashtable<String, String>();
		String datasetName = "";
		String aid = "";
		String aid1 = "";
		String jid = "";
		String jid1 = "";
		String vol = "";
		String vol1 = "";
		String iss = "";
		String iss1 = "";
		String pii = "";
		String pii1 = "";
		String issn = "";
		String issn1 = "";
		String isbn = "";
		String isbn1 = "";
		String doi = "";
		String doi1 = "";
		String pit = "";
		String pit1 = "";
		String root = "";
		String volLast = "";
		String volLastXML = "";
		String issLast = "";
		String issLastXML = "";
		String suppl = "";
		String supplXML = "";
		String dtdVersion = "";
		String isbnCollection = "";
		String articleNumber = "";
		String aidPos = "";
		String jidPos = "";
		String doiPos = "";
		String pitPos = "";
		String issnPos = "";
		String isbnPos = "";
		String piiPos = "";
		String dtdPos = "";

		String entity = "";
		String entityParent = "";
		String weightElem = "";

		datasetName = evaluateString("name()", dataset);
		aid1 = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:aid", dataset);
		aid = evaluateString("*:xml-aid", inputxml);
		jid = evaluateString("*:xml-jid", inputxml);
		jid1 = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid|*:journal-issue-properties/*:jid)", dataset);
		vol1 = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", dataset);
		vol = evaluateString("*:xml-vol-first", inputxml);
		iss1 = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", dataset);
		iss = evaluateString("*:xml-iss-first", inputxml);
		pii1 = evaluateString("(*:journal-item-unique-ids/*:pii|*:journal-issue-unique-ids/*:pii|*:book-item-unique-ids/*:pii|*:book-project-unique-ids/*:pii)", dataset);
		pii = evaluateString("*:xml-pii", inputxml);
		piiPos = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)", dataset);
		issn1 = evaluateString("*:journal-issue-properties/*:issn", dataset);
		issnPos = evaluateString("*:journal-issue-properties/*:issn/@error-position", dataset);
		issn = evaluateString("*:xml-issn", inputxml);
		isbn1 = evaluateString("*:journal-issue-properties/*:isbn", dataset);
		isbnPos = evaluateString("*:journal-issue-properties/*:isbn/@error-position", dataset);
		isbn = evaluateString("*:xml-isbn", inputxml);
		doi1 = evaluateString("(*:journal-item-unique-ids/*:doi|*:journal-issue-unique-ids/*:doi|*:book-item-unique-ids/*:doi|*:book-project-unique-ids/*:doi)", dataset);
		doiPos = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:journal-issue-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position|*:book-project-unique-ids/*:doi/@error-position)", dataset);
		doi = evaluateString("*:xml-doi", inputxml);
		pit1 = evaluateString("*:journal-item-properties/*:pit|*:book-item-properties/*:pit", dataset);
		pitPos = evaluateString("*:journal-item-properties/*:pit/@error-position|*:book-item-properties/*:pit/@error-position", dataset);
		root = evaluateString("*:xml-root", inputxml);
		pit = evaluateString("*:xml-pit", inputxml);
		volLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", dataset);
		volLastXML = evaluateString("*:xml-vol-last", inputxml);
		issLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", dataset);
		issLastXML = evaluateString("*:xml-iss-last", inputxml);
		suppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", dataset);
		supplXML = evaluateString("*:xml-suppl", inputxml);
		dtdVersion = evaluateString("*:files-info/*:ml/*:dtd-version", dataset);
		String refPath = evaluateString("*:files-info/*:ml/*:pathname", dataset);
		String refPathPos = evaluateString("*:files-info/*:ml/*:pathname/@error-position", dataset);
		isbnCollection = evaluateString("*:book-item-unique-ids/*:collection-item-id/*:isbn", dataset);
		articleNumber = evaluateString("*:for-xmp-check/*:articleNumber", inputxml);
		weightElem = evaluateString("*:files-info/*:ml/*:weight/@error-position", dataset);
		NodeList mlNodes = evaluateNodeList("*:files-info/*:ml", dataset);
		for (int i = 0; i < mlNodes.getLength(); i++) {
			if ("MAIN".equals(evaluateString("*:purpose", mlNodes.item(i)))) {
				// The weight rule applies only to the MAIN ml entry whose pathname ends with this
				// item's file name. The comparison ignores case.
				if (datasetName.equals("journal-item") && evaluateString("*:pathname", mlNodes.item(i)).endsWith("/" + mdr.getName())) {
					String contentType = evaluateString("*:xml-pit/@weight", inputxml);
					if (!contentType.equalsIgnoreCase(evaluateString("*:weight", mlNodes.item(i))))
						reports.put("Element 'weight' does not correspond with the \"weight\" of the article." + wrapInAngleBrackets(weightElem), "CON-CON047");
				}
			}
		}

		if(! "".equals(articleNumber)) {
			// The article number is stored under the directory part of the ml pathname. For
			// example "a/b/main.xml" gives key "a/b". The map is static, so entries from earlier
			// items stay.
			String key = refPath.substring(0, refPath.lastIndexOf("/"));
			articleNumbers.put(key, articleNumber);
		}


		if (!refPathPos.equals(""))	refPathPos = "<" + refPathPos + ">";

		// XHTML items: supplier code, MD5 checksums and item-id checks.
		if(checkDoi.containsKey("xhtml")) {
			String createdBy = evaluateString("*:pav-created-by", inputxml);
			String mode;
			mode = checkDoi.get("suppliercode");
			if (! mode.equals(createdBy)) {
				String errPos = evaluateString("preceding::*:dataset-unique-ids/*:supplier-code/@error-position", dataset);
				reports.put("The supplier code (" + mode + ") does not match the 'pav:createdBy' element ("
						+ createdBy + ")." + wrapInAngleBrackets(errPos), "XHD501");
			}
			String pathname = "";
			String filepath = "";
			String refFilepath = "";
			File fileItem = null;
			String mdsum = "";
			new ChecksumCalculator();
			filepath = f.getParent();
			pathname = evaluateString("*:pathname", dataset);
			mdsum = evaluateString("*:md5", dataset);
			// Dataset pathnames use "/"; here they are turned into "\" and appended to the dataset
			// file's directory.
			refFilepath = filepath.concat("\\").concat(pathname.replace("/", "\\"));
			fileItem = new File(refFilepath);

			MessageDigest md = MessageDigest.getInstance("MD5");
			String checksum = ChecksumCalculator.computeChecksum(md, fileItem);

			if (! checksum.equalsIgnoreCase(mdsum)) {
				String errPos = evaluateString("*:md5/@error-position", dataset);
				reports.put("Item MD5 checksum is not matching." + wrapInAngleBrackets(errPos), "XHD507a");
			}
			NodeList xmlnsElements = evaluateNodeList("*:asset", dataset);
			for(int k=0; k < xmlnsElements.getLength(); k++) {
				String path = evaluateString("*:pathname", xmlnsElements.item(k));
				String pathRef = filepath.concat("\\").concat(path.replace("/", "\\"));

				String checksumRef = evaluateString("*:md5", xmlnsElements.item(k));
				// Each asset checksum is compared ignoring case, so upper- and lower-case hex
				// digests both match.
				String checksumAsset = ChecksumCalculator.computeChecksum(md, new File(pathRef));
				if (!checksumAsset.equalsIgnoreCase(checksumRef)){
					String errPos = evaluateString("*:md5/@error-position", xmlnsElements.item(k));
					reports.put("Asset MD5 checksum is not matching." + wrapInAngleBrackets(errPos), "XHD507b");
				}
			}
			String fileType = evaluateString("*:base-href/@file-type", inputxml);
			if (! fileType.isEmpty()) {
				String base_href = evaluateString("*:base-href", inputxml);
				String main_href = base_href;
				String main_itemid = evaluateString("*:item-id", dataset);

				// The "mm:" prefix of the base reference corresponds to "mm_" in the item-id.
				if (base_href.startsWith("mm:")) {
					base_href = base_href.replaceFirst("mm:", "mm_");
				}

				// id of deck or card
				String base_ref_error = evaluateString("*:item-id/@error-position", dataset);

				// Check - @xml:base and item-id values must be equal
				if (base_href.isEmpty() || ! main_itemid.equals(base_href)) {

					reports.put("Value of element 'item-id' \"" + main_itemid + "\" and attribute 'base[@href]' \"" + main_href + "\" is different." + wrapInAngleBrackets(base_ref_error), "XHD509");
				}

				if("card".equals(fileType)) {

					// Card file, expects: mm_<13 digits>_<id>
					String cardRegex = "mm_[0-9]{13}_(.)+";

					if (! main_itemid.matches(cardRegex)) {
						reports.put("Value of element 'item-id' is inappropriate." + wrapInAngleBrackets(base_ref_error), "XHD510");
					}
				} else if("deck".equals(fileType)) {

					// Deck file, expects: mm_<13 digits>_multimediatoc
					String deckRegex = "mm_[0-9]{13}_multimediatoc";

					if (! main_itemid.matches(deckRegex)) {
						reports.put("Value of element 'item-id' is inappropriate." + wrapInAngleBrackets(base_ref_error), "XHD510");
					}
				}
			}
		}

		dtdPos = evaluateString("*:files-info/*:ml/*:dtd-version/@error-position", dataset);
		if (!dtdPos.equals(""))
			dtdPos = "<" + dtdPos + ">";

		aidPos = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:aid/@error-position", dataset);
		if (!aidPos.equals(""))
			aidPos = "<" + aidPos + ">";
		jidPos = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid/@error-position|*:journal-issue-properties/*:jid/@error-position)", dataset);
		if (!jidPos.equals(""))
			jidPos = "<" + jidPos + ">";

		String root2 = "";
		// root2 is the MAIN ml pathname. It stays empty for layout-info items and tags the later
		// EXF and strip-in reports.
		if(! root.equals("layout-info"))
			root2 = evaluateString("*:files-info/*:ml/*:pathname[following-sibling::*:purpose[1]='MAIN']", dataset);

		// Is the dataset.xml namespace equal to http://www.valronor.com/xml/schema/transport/ew-xcr/*?
		if(dataset != null) {
			// The dataset namespace picks the branch. An ew-xcr namespace with an EWXOCS key in
			// checkDoi selects the EWXOCS checks. Without that key it selects ew-xcr rules inside
			// the general branch.
			if(dataset.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
				if(checkDoi.containsKey("EWXOCS"))
					ewxocsMode = true;
				else
					ewXcrFormat = true;
			}
		}

		// ----------------------------------------------------------------------------------------------------------------
		// ------------------------------------------------Different XML file test related code (EWXOCS format)------------
		// ----------------------------------------------------------------------------------------------------------------
		if(ewxocsMode) {
			// The strip-in directory is a sibling named after the item file. For example
			// "main.xml" uses "main.stripin".
			String mainItem = mdr.getName().substring(0, mdr.getName().lastIndexOf("."));
			File stripinItem = new File(mdr.getParent(), mainItem + ".stripin");
			String stripin = "";
			// The declared strip-ins are kept as "|a|b|". The test below uses a substring check
			// against this string, so a file name that is part of a declared name also counts as
			// declared.
			String strFile = "|";
			NodeList strData = evaluateNodeList("*:xml-strip-ins/*:xml-strip-in", inputxml);
			for(int i = 0; i < strData.getLength(); i++){
				stripin = evaluateString("@parent", strData.item(i));
				// Only strip-ins under these parent elements take part. "ce:math" is not in this
				// list, though it is in the general branch.
				if(stripin.equals("math") || stripin.equals("mml:math") || stripin.equals("tgroup") || stripin.equals("ce:marker"))
				{
					String stripinfile = evaluateString(".", strData.item(i));
					strFile = strFile + stripinfile + "|";
				}
			}
			File[] listFiles = stripinItem.listFiles();
			if(listFiles != null){
				for(int j=0; j < listFiles.length;j++){
					// The "fp" entry of a strip-in directory is never treated as an image.
					if(!listFiles[j].getName().equals("fp")){
						String fileName = listFiles[j].getName();
						if (! strFile.contains(fileName)) {
							reports.put("Strip-in image " + fileName + " is not declared in the corresponding item XML.", "OUT505|" + mdr);
						}

						// Files ending in ".raw" are exempt from the zero-size rule.
						if (!listFiles[j].getAbsolutePath().endsWith(".raw")) {
							long length = listFiles[j].length();
							if (length == 0) {
								reports.put("The filesize of " + listFiles[j] + " must not be 0.","OUT529");
							}
						}
					}
				}
			}
			// The string is rebuilt from the directory listing. The regex tests for the name as a
			// whole pipe-delimited entry, so a partial name does not count.
			strFile = "|";
			if(listFiles != null){
				for(int j=0; j < listFiles.length ;j++){
					if ((!listFiles[j].getName().equals("fp")) ) {
						strFile = strFile + listFiles[j].getName() + "|";
					}
				}
			}
			for(int i = 0; i < strData.getLength(); i++){
				stripin = evaluateString("@parent", strData.item(i));
				String posElem = evaluateString("@position", strData.item(i));
				if(stripin.equals("math") || stripin.equals("mml:math") || stripin.equals("tgroup") || stripin.equals("ce:marker"))
				{
					String stripinfile =evaluateString(".", strData.item(i));
					if (! strFile.matches(".*\\|" + stripinfile + "\\|.*")) {
						reports.put("The strip-in or marker image " + stripinfile + " is not present in the corresponding strip-in directory." + "<" + posElem + ">", "OUT506|" + mdr);
					}

				}
			}

			BufferedReader in = null;
			String refText = "";

			try {
				refText = evaluateString("*:files-info/*:raw-text/*:pathname", dataset);
				String refName = new File(refText).getName();
				if (refName.length() > 0) {
					File dir = new File(mdr.getParent());
					// Only the file name of the raw-text pathname is used. It is resolved in the
					// item's own directory.
					File rawFile = new File(dir.toURI().resolve(refName));

					in = new BufferedReader(new FileReader(rawFile));
					String str = in.readLine();
					// A raw file counts as RTF when its first line starts with "{\rtf".
					if (str != null && str.startsWith("{\\rtf")) {
						reports.put("Raw file " + refText + " is an RTF file.","OUT510");
					}
				}
			} catch (IOException ex) {
				reports.put("Not able to read the "+ refText + " file.", " ");
				logger.error("Not able to read the " + refText + " file.");
			}
			if (!doiPos.equals(""))
				doiPos = "<" + doiPos + ">";

			// A DOI report is also raised when the DOIs agree but the PIIs differ. An empty
			// dataset DOI suppresses the first direction.
			if (!doi1.equals("") && (!doi1.equals(doi) || !pii1.equals(pii)) && datasetName.equals("journal-item"))
				reports.put(mdr + "|"+":DOI " + doi1
						+ " in dataset.xml is not present in the corresponding item XML." + doiPos, "OUT519");
			// This is the reverse direction: a non-empty item DOI must be matched by the dataset
			// DOI and PII.
			if (!doi.equals("") && (!doi.equals(doi1) || !pii.equals(pii1)) && datasetName.equals("journal-item"))
				reports.put(mdr + "|"+":Item DOI " + doi + " is not present in dataset.xml.", "OUT520|" + mdr);

			// --------------------
			// Check JID
			// --------------------
			if(jid1.matches("BS:(.*)?") && jid.matches("BS:(.*)?")) {

				if(!jid1.equalsIgnoreCase(jid)) {

					if (datasetName.equals("journal-item"))
						reports.put("JID " + jid1
							+ " in the dataset.xml is not equal to the JID in the corresponding item XML." + jidPos, "OUT521");
					if (datasetName.equals("journal-issue"))
						reports.put("JID " + jid1
							+ " in the dataset.xml is not equal to the JID in the corresponding issue XML." + jidPos, "OUT532");
				}
			} else if (!jid1.equals(jid)) {

				if (datasetName.equals("journal-item"))
					reports.put("JID " + jid1
						+ " in the dataset.xml is not equal to the JID in the corresponding item XML." + jidPos, "OUT521");
				if (datasetName.equals("journal-issue"))
					reports.put("JID " + jid1
						+ " in the dataset.xml is not equal to the JID in the corresponding issue XML." + jidPos, "OUT532");
			}
			if (!aid1.equalsIgnoreCase(aid) && datasetName.equals("journal-item"))
				reports.put("AID " + aid1
					+ " in the dataset.xml is not equal to the AID in the corresponding item XML." + aidPos, "OUT531");
			// If PII is absent from the dataset then is not mandatory,
			// else PII must match with the main file (item,issue,book) pii
			if (! pii1.equals("") && (! pii1.equals(pii)) && datasetName.equals("journal-item"))
				reports.put("PII " + pii1
					+ " in dataset.xml is not equal to the PII in the corresponding item XML.", "OUT514");

			//----------------------------------------------------------------------
			// Check Item PIT elements.
			// ---------------------------------------------------------------------
			if (!root.equals("layout-info")) {
				if (!pitPos.equals("")) pitPos = "<" + pitPos + ">";
					// For dataset PITs OCN, EDB, CON, EXM and IND, the item may carry "MIS"
					// instead of the same PIT. Every other PIT must match exactly, ignoring case.
					if (((pit1.equalsIgnoreCase("ocn") || pit1.equalsIgnoreCase("edb") ||
					      pit1.equalsIgnoreCase("con") || pit1.equalsIgnoreCase("exm") ||
				              pit1.equalsIgnoreCase("ind")))  && (! pit1.equalsIgnoreCase(pit))) {

						if(! (pit.equalsIgnoreCase("mis"))) {
							if (datasetName.equals("journal-item"))
								reports.put("PIT " + pit1
									+ " in the dataset.xml is not equal to the PIT in the corresponding item XML nor is it equal to 'MIS'." + pitPos, "OUT522");
						}
				}
				if ((! pit1.equalsIgnoreCase("ocn") &&  (! pit1.equalsIgnoreCase("edb")) &&
				        (! pit1.equalsIgnoreCase("con")) && (! pit1.equalsIgnoreCase("exm")) &&
				        (! pit1.equalsIgnoreCase("ind")) && (! pit1.equalsIgnoreCase(pit)))) {
					if (datasetName.equals("journal-item"))
				reports.put("PIT " + pit1
				     + " in the dataset.xml is not equal to the PIT in the corresponding item XML." + pitPos, "OUT523");
				}
			}
			// --------------------------------------------------------------------------------------------
			// Check the DTD version
			// --------------------------------------------------------------------------------------------

			String mode;
			try {
				String[] dtd;
				// Substring the DTD-version element value by Space
				dtd = dtdVersion.split(" ");
				mode = "";
				try {
					// The version is taken from the public identifier. For example "... DTD
					// version 5.6.0//EN//XML" gives "5.6.0".
					mode = publicIdentifier.replaceAll(".*DTD version (.*)//EN//XML","$1");
				} catch (NullPointerException e) {
					logger.error("xmldtdversion or publicidentifier may be null");
					reports.put("xmldtdversion or publicidentifier may be null"," ");
				}
				if((datasetName.equals("journal-item"))) {
					//compare both
					if(dtd.length == 3 && (!(dtd[1].equals(mode))  || !(evaluateString("*:xml-root", inputxml).equalsIgnoreCase(dtd[2])))) {
						reports.put("The DTD version of file " + refPath + " in the dataset.xml file does not match the information in the item file." + dtdPos, "OUT533");
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("The parts of dataset dtd version may be exceeded from its level");
				reports.put("The parts of dataset dtd version may be exceeded from its level"," ");
			}
			NodeList ref1 = null;
			ref1 = evaluateNodeList("*:files-info/*:ml/*:asset", dataset);
			String mlPath = evaluateString("*:files-info/*:ml/@error-position", dataset);
			ArrayList<String> assetFile = new ArrayList<String>();
			ArrayList<String> assetKeys = new ArrayList<String>();
			ArrayList<String> assetList = new ArrayList<String>();
			ArrayList<String> assetName = new ArrayList<String>();
			if(!mlPath.equals("")) mlPath = "<" + mlPath + ">";

			String assetdir = null;
			String dir = mdr.getName();

			File path = null;
			File file1 = null;

			path = new File(mdr.getParent());
			FileScanner fz = new FileScanner();
			// The assets directory is named after the item file. For example "main.xml" uses
			// "main.assets". When it does not exist the list stays empty.
			String assetName1 = dir.substring(0, dir.lastIndexOf("."));
			file1 = new File(path, assetName1 + ".assets");
			assetdir = file1.getAbsolutePath();
			File f2 = new File(assetdir);
			if(f2.isDirectory())
			assetFile = fz.collectFileNames(new File(assetdir));

			for(int i = 0; i < assetFile.size(); i++) {
				String assetNames = assetFile.get(i);
				// Large variants map back to their entity name. For example "fx1_lrg.jpg" becomes
				// "fx1_lrg" and then "fx1", cut at the last underscore. Names starting with "cov"
				// all map to the single entity "cover".
				int extensionIndex = assetNames.lastIndexOf('.');
				int ChildIndex = assetNames.lastIndexOf('_');
				String names = assetNames.substring(0, extensionIndex);
				if(names.endsWith("_lrg")) {
		   names = names.substring(0, ChildIndex);
				}
				if(names.startsWith("cov")) {
		   names = "cover";
				}
				assetName.add(names);
			}

			if(assetTypes.size() != 0) {
				for (Map.Entry<String, String> assetTypesName : assetTypes.entrySet()) {
			assetList.add(assetTypesName.getKey());
				}
			}
			int extensionIndex = 0;
			String names1 = "";
			String path1="";
			String assetNames="";
			String extension = "";
			File file = null;
			for(int i = 0; i < assetFile.size(); i++) {
				assetNames = "";
				names1 = "";
				extension = "";
				if(assetFile.size() != 0) {
					assetNames = assetFile.get(i);
					extensionIndex = assetNames.lastIndexOf('.');
					extension = assetNames.substring(extensionIndex + 1);
					names1 = assetNames.substring(0, extensionIndex);
					file1 = new File(assetdir, assetNames);
					path1 = file1.getAbsolutePath();
				}
				if(assetTypes.size() != 0) {
					if(assetTypes.containsKey(names1)) {
						String assetType = assetTypes.get(names1);
						// An extension outside the category's allowed list is reported as not
						// present.
						if(assetType.equals("IMAGE")) {
							if (!extension.matches("^(tif|fin|jpg|jc3|jc4|eps|gif|png|svg|sml)$") &&
									datasetName.matches("(journal-item|journal-issue|book-item|book-project)"))
								reports.put("Asset " + path1
									+ " is not present in the assets directory.", "OUT504");
						}
						if(assetType.equals("AUDIO")) {
							if (! extension.matches("^(mp3|jpg|gif|sml)$") &&
									datasetName.matches("(journal-item|journal-issue|book-item|book-project)"))
								reports.put("Asset " + path1
									+ " is not present in the assets directory.", "OUT504");
						}
						if(assetType.equals("VIDEO")) {
							if (! extension.matches("^(mpg|mov|avi|mp4|jpg|gif|sml|flv)$") &&
									datasetName.matches("(journal-item|journal-issue|book-item|book-project)"))
								reports.put("Asset " + path1
									+ " is not present in the assets directory.", "OUT504");
						}
						if(assetType.equals("APPLICATION")) {

							if (! extension.matches("^(pdf|csv|txt|tar|zip|rtf|kmz|doc|docx|xls|xlsx|ppt|pptx|pps|ppsx|nwk|new|xml|fig|m|mat|ipanel|pdb|mol|mol2|pse|cdf|nb|nbp|x3d|u3d|3dxml|mtl|kml|nexml|ply|obj|vtl|root|r|nii|fits|ici|gz)$") &&
									datasetName.matches("(journal-item|journal-issue|book-item|book-project)"))
								reports.put("Asset " + path1
									+ " is not present in the assets directory.", "OUT504");
						}
						if(assetType.equals("XML")) {
							if (! extension.matches("^(xml)$") &&
									datasetName.matches("(journal-item|journal-issue|book-item|book-project)"))
								reports.put("Asset " + path1
									+ " is not present in the assets directory.", "OUT504");
						}
					}
				}
			}

			for(int i = 0; i < assetFile.size(); i++) {
				int extensionIndex3 = assetFile.get(i).lastIndexOf('.') + 1;
				String assetNames3 = assetFile.get(i).substring(extensionIndex3);
				String assetBase = assetFile.get(i);
				file = new File(assetdir, assetBase);
				String path2 = file.getAbsolutePath();

				// assetName and assetFile are filled in the same order, so index i names the same
				// file in both lists.
				if(!assetTypes.containsKey(assetName.get(i))) {
					reports.put("Asset " + path2
						+ " is not declared as an external entity.", "OUT503");
				}

				if(assetTypes.size() != 0) {
					for(int j = 0; j < assetList.size(); j++) {
						if(!assetList.get(j).equals("cover")) {
							if(!assetName.contains(assetList.get(j))) {
								file = new File(assetdir, assetList.get(j));
								reports.put("Asset " + file.getAbsolutePath()
									+ " is not present in the assets directory.", "OUT504");
							}
						} else {
							// Once "cover" is declared, both cov150h.gif and cov200h.gif are
							// expected. Each one is reported when only its partner is found.
							if(!assetFile.contains("cov150h.gif") || !assetFile.contains("cov200h.gif")) {
								if(path2.endsWith("cov150h.gif")) {
									file = new File(assetdir, "cov200h.gif");
									String missingPath = file.getAbsolutePath();
									reports.put("Asset " + missingPath
										+ " is not present in the assets directory." + mlPath, "OUT504");
								} else if(path2.endsWith("cov200h.gif")) {
									file = new File(assetdir, "cov150h.gif");
									String missingPath = file.getAbsolutePath();
									reports.put("Asset " + missingPath
										+ " is not present in the assets directory." + mlPath, "OUT504");
								}
							}
							// This reports the case where neither cover file is present.
							if(! assetFile.contains("cov150h.gif") && ! assetFile.contains("cov200h.gif")) {
								reports.put("Asset cov150h.gif is not present in the assets directory." + mlPath, "OUT504");
							}
						}
					}
				}
			}
			if(assetTypes.size() != 0) {
				for (Map.Entry<String, String> assetTypesName : assetTypes.entrySet()) {
					assetKeys.add(assetTypesName.getKey());
				}
				for(int j = 0; j < assetKeys.size(); j++) {
					// With an empty assets directory, every declared entity is reported missing.
					if(assetFile.size() == 0) {
						file = new File(assetdir, assetKeys.get(j));
						reports.put("Asset " + file
							+ " is not present in the assets directory.", "OUT504");
					}
				}
			}
		} else {
			// ----------------------------------------------------------------------------------------------------------------
			// ------------------------------------------------Different XML file test related code (other formats)------------
			// ----------------------------------------------------------------------------------------------------------------

			String baseName = mdr.getName().substring(0, mdr.getName().lastIndexOf("."));
			String root1 = evaluateString("*:xml-root", inputxml);

			ArrayList<String> valueCpi = new ArrayList<String>();
			NodeList xmlPii = evaluateNodeList("*:xml-pii", inputxml);
			ArrayList<String> xmlValue = new ArrayList<String>();

			// If root element is equal to enhancement-fragment, we need to check if the PII in the satellite URI
			// matches with the PII in the xml file.
			if(root1.equals("enhancement-fragment")) {
				String SatPii = evaluateString("*:satellite-unique-ids/*:uri", dataset);
				String posElem = evaluateString("*:satellite-unique-ids/*:uri/@error-position", dataset);
				String uriPii = SatPii.substring(SatPii.lastIndexOf("/") + 1);
				String pii2 = evaluateString("*:xml-pii", inputxml);
				if(!posElem.equals("")) posElem = "<" + posElem + ">";
				if(uriPii.startsWith("pii")) {
					// The PII is the text after the first colon of the URI's last path segment.
					// For example ".../pii:S123" gives "S123". A last segment not starting with
					// "pii" is reported at once.
					if(!pii2.equals(uriPii.substring(uriPii.indexOf(":") + 1)))
						reports.put("The satellite URI is not correctly formatted, or the PII is not correct." + posElem, "CON-SAT011");
				} else {
					reports.put("The satellite URI is not correctly formatted, or the PII is not correct." + posElem, "CON-SAT011");
				}
			}

			if (root1.contains("satellite")) {
				//Check if the CpiMatchPii value matches with the CpiItemPii value.
				NodeList CpiPii = evaluateNodeList("*:satellite-properties/*:linked-items/*:pii|*:satellite-properties/*:linked-issues/*:pii", dataset);
				String posElem = evaluateString("*:satellite-properties/*:linked-items/*:pii/@error-position|*:satellite-properties/*:linked-issues/*:pii/@error-position", dataset);
				String mlPath1 = evaluateString("*:files-info/*:ml/*:pathname", dataset);
				String satUri = evaluateString("*:satellite-unique-ids/*:uri", dataset);
				String posElemUri = evaluateString("*:satellite-unique-ids/*:uri/@error-position", dataset);
				String catalogSDX = evaluateString("*:sat-head-about", inputxml);
				if(!posElemUri.equals("")) posElemUri = "<" + posElemUri + ">";
				if(!satUri.equals(catalogSDX)) {
					reports.put("The satellite URI must be equal to sat:Satellite/@rdf:about in the satellite file." + posElemUri, "CON-SAT009");
				}

				if(!posElem.equals("")) posElem = "<" + posElem + ">";
				// Linked PIIs are compared only when the ml pathname ends with this item's file
				// name.
				if(mlPath1.endsWith(mdr.getName())) {
					// Get the respective values of both dataset CpiMatchPii and CpiItemPii elements and add them to an array.
					for (int i = 0; i < CpiPii.getLength(); i++) {
						valueCpi.add(CpiPii.item(i).getTextContent());
					}
					for (int i = 0; i < xmlPii.getLength(); i++) {
						xmlValue.add(xmlPii.item(i).getTextContent());
					}

					// Check if the arraylist of both elements are equal to each other.
					if (!valueCpi.equals(xmlValue)) {
						reports.put("The PIIs of the linked issues/items do not correspond with the PIIs of the resources the satellite describes." + posElem, "CON-SAT007");
					}
				}
				String satCatalog = ResourceLocator.getResourcePath("satellite-schemas/satellite-catalog.xml");
				File SatCatalog = new File(satCatalog);
				NodeList satCatalogXml = evaluateNodeList("*:xml-root", inputxml);
				// When the satellite catalog file is absent, every schema name in the item is
				// reported.
				if(SatCatalog.exists()) {
					XmlHelper xmlHelper = new XmlHelper();
					Document d= xmlHelper.parse(SatCatalog);
					NodeList xmlhelp= evaluateNodeList("*:group/*:system", d.getDocumentElement());
					ArrayList<String> catalog = new ArrayList<String>();
					ArrayList<String> xmlName = new ArrayList<String>();
					for(int z = 0; z< xmlhelp.getLength(); z++) {
						catalog.add(evaluateString("@systemId", xmlhelp.item(z)));
					}
					for(int x=0;x<satCatalogXml.getLength();x++) {
						String satSchemas =evaluateString("@schema-name", satCatalogXml.item(x));
						if(!catalog.contains(satSchemas)) {
							reports.put("The following schema(s) cannot be found in the 'satellite-schemas' directory: " + satSchemas,"CON-SAT000");
						}
					}
				} else {
					for(int x=0;x<satCatalogXml.getLength();x++) {
						String satSchemas =evaluateString("@schema-name", satCatalogXml.item(x));
						reports.put("The following schema(s) cannot be found in the 'satellite-schemas' directory: " + satSchemas,"CON-SAT000");
					}
				}
			}
			if (!piiPos.equals("")) piiPos = "<" + piiPos + ">";
			if (!doiPos.equals("")) doiPos = "<" + doiPos + ">";

			// journal-item article-number (ITI-001g and ITI-001h)
			String articleNumberDataset = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:article-number", dataset);
			String articleNumberDatasetPos = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:article-number/@error-position", dataset);
			String articleNumberArticle = evaluateString("*:xml-article-number", inputxml);
			// Article numbers are compared only at stage S250, once in each direction. An empty
			// value on one side skips only the check that starts from that side.
			if(datasetName.equals("journal-item") && "S250".equals(checkDoi.get("stage")) &&  (!"".equals(articleNumberDataset) && articleNumberDataset != null) && ! articleNumberDataset.equals(articleNumberArticle)) {
				reports.put("The article number in the dataset.xml file (" + articleNumberDataset + ") must be the same as the article number in the article file ("  + articleNumberArticle  + ")." + wrapInAngleBrackets(articleNumberDatasetPos), "CON-ITI001g");
			}
			if(datasetName.equals("journal-item") && "S250".equals(checkDoi.get("stage")) && (!"".equals(articleNumberArticle) && articleNumberArticle != null) && ! articleNumberArticle.equals(articleNumberDataset)) {
				reports.put("The article number in the article file (" + articleNumberArticle + ") must be the same as the article number in the dataset.xml file ("  + articleNumberDataset  + ")." + wrapInAngleBrackets(articleNumberDatasetPos), "CON-ITI001h");
			}
			if(! pii1.equals(pii)) {
				if (datasetName.equals("journal-item"))
					reports.put("The PII in the dataset.xml file (" + pii1 + ") must be the same as the PII in the article file (" + pii + ")." + piiPos, "CON-ITI001a");
				if (datasetName.equals("book-item") && ! root.equals("layout-info"))
					reports.put("The PII in the dataset.xml file (" + pii1 + ") must be the same as the PII in the book item file (" + pii + ")." + piiPos, "CON-ITI003a");
				if(! ewXcrFormat) {
					if (datasetName.equals("journal-issue"))
						reports.put("The PII in the dataset.xml file (" + pii1 + ") must be the same as the PII in the issue hub file (" + pii + ")." + piiPos, "CON-ITI002a");
					if(datasetName.equals("book-project") && ! root.equals("book-metadata"))
						reports.put("The PII in the dataset.xml file (" + pii1 + ") must be the same as the PII in the book hub file (" + pii + ")." + piiPos, "CON-ITI004a");
					if(datasetName.equals("book-project") && root.equals("book-metadata"))
						reports.put("The PII in the dataset.xml file (" + pii1 + ") must be the same as the PII in the book metadata file (" + pii + ")." + piiPos, "CON-ITI012a");
					if(datasetName.equals("book-item") && root.equals("layout-info"))
						reports.put("Element 'pii' does not contain the PII of the item it belongs to." +  piiPos, "PBR502");
				}
			}

			// Book metadata DOI check from schema version 2021.2 on.
			if(Double.parseDouble(evaluateString("root()/*[1]/@schema-version",dataset)) >= 2021.2) {
				if(! ewXcrFormat) {
					if(datasetName.equals("book-project") && root.equals("book-metadata")) {
						String dtd2 = evaluateString("*:files-info/*:ml/*:dtd-version", dataset);
						// The dtd-version value is reduced to its digits before comparing. For
						// example "BOOK-METADATA 5.0.2 BOOK-METADATA" becomes "5.0.2" and then
						// 502, which passes the 502 threshold below, so the DOI rule applies from
						// version 5.0.2 on.
						String refNew = dtd2.replaceAll("BOOK-METADATA (([0-9]+[.]?)+) BOOK-METADATA", "$1");
						String refNew2 = refNew.replaceAll("\\.", "");
						int removePoint = Integer.parseInt(refNew2);
						if (removePoint >= 502) {
							if ((!"".equals(doi1) && ! doi1.equals(doi)) || ("".equals(doi1) && ! "".equals(doi))) {
								reports.put("The DOI in the dataset.xml file (" + doi1 + ") must be the same as the DOI in the book metadata file (" + doi + "), or both should be absent." + doiPos, "CON-ITI012g");
							}
						}
					}
				}
			}

			boolean passPit = true;
			if(!root.equals("layout-info")) {
				String doiPath = evaluateString("(*:journal-item-unique-ids/@error-position|*:journal-issue-unique-ids/@error-position|*:book-item-unique-ids/@error-position|*:book-project-unique-ids/@error-position)", dataset);
				if(!doiPath.equals("")) doiPath = "<" + doiPath + ">";
				if(! doi1.equals(doi)) {
					if (datasetName.equals("journal-item"))
						reports.put("The DOI in the dataset.xml file (" + doi1 + ") must be the same as the DOI in the article file (" + doi + "), or both should be absent." + doiPath, "CON-ITI001b");
					if (datasetName.equals("book-item"))
						reports.put("The DOI in the dataset.xml file (" + doi1 + ") must be the same as the DOI in the book item file (" + doi + "), or both should be absent." + doiPath, "CON-ITI003b");
					if(! ewXcrFormat) {
						if (datasetName.equals("journal-issue"))
							reports.put("The DOI in the dataset.xml file (" + doi1 + ") must be the same as the DOI in the issue hub file (" + doi + "), or both should be absent." + doiPath, "CON-ITI002b");
						if (datasetName.equals("book-project") && ! root.equals("book-metadata"))
							reports.put("The DOI in the dataset.xml file (" + doi1 + ") must be the same as the DOI in the book hub file (" + doi + "), or both should be absent." + doiPath, "CON-ITI004b");
					}
				}
				if(! jid1.equals(jid)) {
					if(datasetName.equals("journal-item"))
						reports.put("The JID in the dataset.xml file (" + jid1 + ") must be the same as the JID in the article file (" + jid + ")." + jidPos, "CON-ITI001c");
					if(! ewXcrFormat) {
						if (datasetName.equals("journal-issue"))
							reports.put("The JID in the dataset.xml file (" + jid1 + ") must be the same as the JID in the issue hub file (" + jid + ")." + jidPos, "CON-ITI002c");
					}
				}
				if(! aid1.equals(aid)) {
					if (datasetName.equals("journal-item"))
						reports.put("The AID in the dataset.xml file (" + aid1 + ") must be the same as the AID in the article file (" + aid + ")." + aidPos, "CON-ITI001d");
				}
				if(! ewXcrFormat) {
					issn1 = evaluateString("*:journal-issue-properties/*:issn", dataset);
					String posElem = evaluateString("*:journal-issue-properties/*:issn/@error-position", dataset);
					if(!posElem.equals("")) posElem = "<" + posElem + ">";
					if(! issn1.equals(issn)) {
						if (datasetName.equals("journal-issue"))
							reports.put("The ISSN in the dataset.xml file (" + issn1 + ") must be the same as the ISSN in the issue hub file (" + issn + ")." + posElem, "CON-ITI002d");
					}
					if(!isbnPos.equals("")) isbnPos = "<" + isbnPos + ">";
					if(! isbn1.equals(isbn)) {
						if (datasetName.equals("journal-issue"))
							reports.put("The ISBN in the dataset.xml file (" + isbn1 + ") must be the same as the ISBN in the issue hub file (" + isbn + ")." + isbnPos, "CON-ITI002g");
					}
				}
				pit1 = evaluateString("*:journal-item-properties/*:pit|*:book-item-properties/*:pit", dataset);
				String pitPath = evaluateString("*:journal-item-properties/*:pit/@error-position|*:book-item-properties/*:pit/@error-position", dataset);
				if(!pitPath.equals("")) pitPath = "<" + pitPath + ">";
				String pit2 = evaluateString("*:xml-pit", inputxml);
				if(! pit1.equalsIgnoreCase(pit2)) {
					if ((datasetName.equals("journal-item")))
						reports.put("The PIT in the dataset.xml file (" + pit1 + ") must be the same as the PIT in the article file (" + pit2 + ")." + pitPath, "CON-ITI001e");
					if ((datasetName.equals("book-item")) && ! root.equals("layout-info")) {
						reports.put("The PIT in the dataset.xml file (" + pit1 + ") must be the same as the PIT in the book item file (" + pit2 + ")." + pitPath, "CON-ITI003e");
						passPit = false;
					}
				}
				if(! ewXcrFormat) {
					volLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", dataset);
					volLastXML = evaluateString("*:xml-vol-last", inputxml);
					issLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", dataset);
					issLastXML = evaluateString("*:xml-iss-last", inputxml);
					suppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", dataset);
					supplXML = evaluateString("*:xml-suppl", inputxml);
					String posElem = evaluateString("*:journal-issue-properties/*:volume-issue-number/@error-position", dataset);
					if(!posElem.equals("")) posElem = "<" + posElem + ">";
					if((! vol1.equals(vol)) || (! volLast.equals(volLastXML)) ||
							(! iss1.equals(iss)) || (! issLast.equals(issLastXML)) || (! suppl.equals(supplXML))) {
						if (datasetName.equals("journal-issue"))
							reports.put("The volume-issue information in the dataset.xml file must be the same as the volume-issue information in the issue hub file." + posElem, "CON-ITI002e");
					}
				}

				if (checkDoi.containsKey("dataset-isbn")) {

					String isbn5 = checkDoi.get("dataset-isbn");
					String isbnPath5 = "";
					// A trailing "<...>" on the stored ISBN is its error position. For example
					// "9780000000<7:3>" splits into isbn5 "9780000000" and isbnPath5 "<7:3>". Only
					// the bare ISBN is compared.
					if (isbn5.matches(".*<[^>]+>$")) {
						isbnPath5 = isbn5.replaceFirst(".*(<[^>]+>$)", "$1");
						isbn5 = isbn5.replaceFirst("(.*)<[^>]+>$", "$1");
					}

					if(isbn5 != "" && ! isbn5.equals(isbn)) {
						if (datasetName.equals("book-item") && ! root.equals("book-metadata"))
							reports.put("The ISBN in the dataset.xml file (" + isbn5 + ") must be the same as the ISBN in the book item file (" + isbn + ")." + refPathPos, "CON-ITI004d");
						if(! ewXcrFormat) {
							if((datasetName.equals("book-project") || datasetName.equals("book-item")) && ! root.equals("book-metadata"))
								reports.put("The ISBN in the dataset.xml file (" + isbn5 + ") must be the same as the ISBN in the book item file (" + isbn + ")." + refPathPos, "CON-ITI004d");
							if (datasetName.equals("book-project") && root.equals("book-metadata"))
								reports.put("The ISBN in the dataset.xml file (" + isbn5 + ") must be the same as the ISBN in the book metadata file (" + isbn + ")." + isbnPath5, "CON-ITI012b");
						}
					}
				}
			}

			if(! root.equals("layout-info")) {
				try {
						NodeList list = evaluateNodeList("*:files-info/*:ml", dataset);
						for (int i = 0; i < list.getLength(); i++) {
							String purpose = evaluateString("*:purpose", list.item(i));
							// PAGEBREAK files are skipped.
							if (purpose.equals("PAGEBREAK") || ! passPit)
								continue;

							String dtd2 = evaluateString("*:dtd-version", list.item(i));
							dtdPos = evaluateString("*:dtd-version/@error-position", list.item(i));
							String[] z1 = dtd2.split(" ");
							if(! dtdPos.equals("")) dtdPos = "<" + dtdPos + ">";
							String b = "";
							try {
								b = publicIdentifier.replaceAll(".*DTD version (.*)//EN//XML","$1");
							} catch (NullPointerException e) {
								logger.error("xmldtdversion or publicidentifier may be null");
								reports.put("xmldtdversion or publicidentifier may be null", " ");
							}
							// Only DTD versions of two or three parts are compared.
							if (z1.length != 2 && z1.length != 3)continue;

							if ((!datasetName.equals("journal-issue")) && (! z1[1].equals(b) || !(evaluateString("*:xml-root", inputxml).equalsIgnoreCase(z1[2])))) {
									if(datasetName.equals("journal-item"))
										reports.put("The DTD version in the dataset.xml file (" + dtd2 + ") must match the information in the article file." + dtdPos, "CON-ITI001f");
									if(datasetName.equals("book-item"))
										reports.put("The DTD version (" + dtd2 + ") must match the information in the book item file." + dtdPos, "CON-ITI003f");
									if(! ewXcrFormat) {
										if(datasetName.equals("book-project") && ! root.equals("book-metadata"))
											reports.put("The DTD version (" + dtd2 + ") must match the information in the book hub file." + dtdPos, "CON-ITI004f");
										if(datasetName.equals("book-project") && root.equals("book-metadata"))
											reports.put("The DTD version (" + dtd2 + ") must match the information in the book metadata file." + dtdPos, "CON-ITI012f");
									}
							}
							if((! ewXcrFormat) && (! z1[1].equals(b))) {
								if (datasetName.equals("journal-issue"))
									reports.put("The DTD version (" + dtd2 + ") must match the information in the issue hub file." + dtdPos, "CON-ITI002f");
							}
						}
				} catch (ArrayIndexOutOfBoundsException e) {
					logger.error("The parts of dataset dtd version may be exceeded from its level");
					reports.put("The parts of dataset dtd version may be exceeded from its level", " ");
				}
			}
			if(! ewXcrFormat && root.equals("layout-info")) {
				try {
					// The PAGEBREAK dtd-version is taken from the second ml entry, or from the
					// first when the second gives nothing.
					String dtd2 = evaluateString("*:files-info/*:ml[2]/*:dtd-version[../*:purpose = 'PAGEBREAK']", dataset);
					if(dtd2 == "")
						dtd2 = evaluateString("*:files-info/*:ml[1]/*:dtd-version[../*:purpose = 'PAGEBREAK']", dataset);
					String[] z1 = dtd2.split(" ");

					String b = "";
					try {
						b = publicIdentifier.replaceAll(".*DTD version (.*)//EN//XML","$1");
					} catch (NullPointerException e) {
						logger.error("xmldtdversion or publicidentifier may be null");
						reports.put("xmldtdversion or publicidentifier may be null", " ");
					}
					// Only a two-part value is compared for layout-info. Its second part must
					// equal the identifier's version.
					if (z1.length == 2) {
						if((datasetName.equals("book-project") && ! root.equals("book-metadata")) && (! z1[1].equals(b)) ) {
								reports.put("The DTD version (" + dtd2 + ") must match the information in the book hub file." + dtdPos, "CON-ITI004f");
						}
						if((datasetName.equals("book-project") && root.equals("book-metadata")) && (! z1[1].equals(b))) {
							reports.put("The DTD version (" + dtd2 + ") must match the information in the book metadata file." + dtdPos, "CON-ITI012f");
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					logger.error("The parts of dataset dtd version may be exceeded from its level");
					reports.put("The parts of dataset dtd version may be exceeded from its level", " ");
				}
			}

			if (datasetName.equals("journal-item")) {
				if (evaluateBoolean("*:journal-item-properties/*:pit[matches(.,'^(ABS|ADD|ADV|ANN|BRV|CAL|CNF|CON|EDI|IND|LIT|MIS|NWS|OCN|PNT|PRP|PRV|PUB|REQ)$')]"
						+ "[not(../../@type='batch-placeholder')][not(../*:production-type='CRC')][../../*:files-info/*:web-pdf/*:purpose='MAIN']"
						+ "[../../*:files-info/*:web-pdf/*:pdf-property='DISTILLED OPTIMIZED BOOKMARKED' or "
						+ "../../*:files-info/*:web-pdf/*:pdf-property='DISTILLED BOOKMARKED' or "
						+ "../../*:files-info/*:web-pdf/*:pdf-property='INTERPRETED OPTIMIZED BOOKMARKED']", dataset)) {
					String position = evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position", dataset);
					if(!position.equals("")) position = "<" + position + ">";
					reports.put("An item with this PIT must have a MAIN PDF without bookmarks." + position, "CON-ITI006a");
				}
				// The stage must be present in checkDoi here, because it is read without a
				// containsKey test.
				if (!checkDoi.get("stage").equalsIgnoreCase("S5") && evaluateBoolean("*:journal-item-properties/*:pit[matches(.,'^(COR|DIS|ERR|FLA|REV|SCO|SSU)$')]"
						+ "[not(../*:production-type='CRC')][../../*:files-info/*:ml/*:weight='FULL-TEXT']"
						+ "[../../*:files-info/*:web-pdf/*:purpose='MAIN']"
						+ " [not(../../*:files-info/*:web-pdf/*:pdf-property='DISTILLED OPTIMIZED BOOKMARKED' or "
						+ "../../*:files-info/*:web-pdf/*:pdf-property='DISTILLED BOOKMARKED' or "
						+ "../../*:files-info/*:web-pdf/*:pdf-property='INTERPRETED OPTIMIZED BOOKMARKED')]", dataset)) {
					String position = evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position", dataset);
					if(!position.equals("")) position = "<" + position + ">";
					reports.put("An item with this PIT and XML weight must have a MAIN PDF with bookmarks." + position, "CON-ITI006b");
				}
			}

			// This is a working copy, so removing matched names leaves the caller's assetTypes
			// untouched.
			Map<String, String> assetCopy = new Hashtable<String, String>();
			assetCopy.putAll(assetTypes);

			if(!root.equals("layout-info") && passPit) {
				String position = null;
				mainPathname = evaluateString("*:files-info/*:ml/*:pathname[following-sibling::*:purpose[1]='MAIN']", dataset);
				String position2 = evaluateString("*:files-info/*:ml/*:pathname[following-sibling::*:purpose[1]='MAIN']/@error-position", dataset);
				if(!position2.equals("")) position2 = "<" + position2 + ">";
				String stage = "";

				if(checkDoi.containsKey("stage")) {
					stage = checkDoi.get("stage");
				}
				String name = "";
				String extension1 = "";
				String error = "";
				String name1 = "";
				String extension = "";
				String f1 = "";
				String matchedNames = "";
				if(ewXcrFormat) error = "CONA-EXF002";
				else error = "CON-EXF002";
				NodeList article = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", inputxml);
				ArrayList<String> assetEntries = new ArrayList<String>();
				for(int i = 0; i < article.getLength(); i++){
					entity = evaluateString(".", article.item(i));
					entityParent = evaluateString("@parent", article.item(i));
					assetEntries.add(entity + "<" + entityParent + ">");
				}
				NodeList asset = null;
				// Outside ew-xcr, IMAGE-MMC and closed-caption assets are left out of the entity
				// matching. They are checked in the asset1 block further down.
				if(!ewXcrFormat)
					asset = evaluateNodeList("*:files-info/*:ml/*:asset[*:type != 'IMAGE-MMC']"
						+ "[*:type != 'CLOSED-CAPTION-TTML'][*:type != 'CLOSED-CAPTION-VTT'][*:type != 'CLOSED-CAPTION-TXT']", dataset);
				if(ewXcrFormat)
					asset = evaluateNodeList("*:files-info/*:ml/*:asset", dataset);
				ArrayList<String> base = new ArrayList<String>();
				// Every per-asset type and extension check, and the leftover reports, run only
				// when severityOverride allows them for this stage and dataset name.
				boolean check = severityOverride(stage, datasetName);
				if(check) {
					for(int i = 0; i < asset.getLength(); i++) {
						String refName = evaluateString("*:pathname", asset.item(i));
						String position3 = evaluateString("*:pathname/@error-position", asset.item(i));
						if(!position3.equals("")) position3 = "<" + position3 + ">";
						String assetLog = "Asset " + refName + " is missing, not declared or has an incorrect asset-type." + position3;
						String assetType;
						String pathParent = "";
						name1 = new File(refName).getName();
						int extensionIndex1 = name1.lastIndexOf('.');
						name = name1.substring(0, extensionIndex1);
						pathParent = refName.substring(0,refName.lastIndexOf('.'));
						if(! ewXcrFormat) {
							if(! stage.equals("Q300") && ! stage.equals("O300") && ! stage.equals("E300")) {
								if(base.contains(pathParent))
									reports.put(assetLog, error);
							}
						}
						// The path is added only after the duplicate test. The first asset with a
						// given path-without-extension passes, and each later one with the same
						// base is reported. This does not apply at stages Q300, O300 and E300.
						base.add(pathParent);
						extension = name1.substring(extensionIndex1 + 1);

						if(!name1.equals("")) {
							f1 += name1 + ", ";
						}
						assetType = evaluateString("*:type", asset.item(i));
						// All IMAGE-COVER-Hxxx variants are matched against the entity name "cover".
						if(assetType.equals("IMAGE-COVER-H200") || assetType.equals("IMAGE-COVER-H150") || (assetType.equals("IMAGE-COVER-H400")) || (assetType.equals("IMAGE-COVER-H768"))) {
							name = "cover";
						}

						// Stripping off the "_lrg" part and matching with the name attribute.
						if(assetType.equals("IMAGE-HIGH-RES") && name.endsWith("_lrg")) {
							int indexOfColon = name.indexOf("_lrg");
							name = name.substring(0, indexOfColon);
						}

						String category = null;

						// The asset is declared as an external entity of the item.
						if(assetTypes.containsKey(name)) {
							matchedNames += name + ", ";
							category = assetTypes.get(name);

							if (category.equals("IMAGE") && ((ewXcrFormat && !extension.matches("^(tif|fin|jpg|gif|png|svg|sml|jc3|jc4|eps)$") ||
									(!ewXcrFormat && !extension.matches("^(tif|jpg|eps)$")))))
								reports.put(assetLog, error);
							if(ewXcrFormat) {
								if (category.equals("VIDEO")) {
									if(assetType.equals("IMAGE-MMC") && ! extension.matches("^(tif|fin|jpg|gif|png|svg)$"))
										reports.put(assetLog, error);
									if(assetType.equals("IMAGE-MMC-DOWNSAMPLED") && ! extension.matches("^(jpg|gif)$"))
										reports.put(assetLog, error);
									if(assetType.equals("IMAGE-MMC-THUMBNAIL") && ! extension.matches("^(sml)$"))
										reports.put(assetLog, error);
								}
								if (category.equals("IMAGE")) {
									if ((assetType.equals("IMAGE-CAP") || assetType.equals("IMAGE-NONCAP")) &&
										! extension.matches("^(tif|fin|jpg|jc3|jc4|eps|gif|png|svg)$"))
										reports.put(assetLog, error);
									if ((assetType.equals("IMAGE-DOWNSAMPLED") || assetType.equals("IMAGE-HIGH-RES")) && ! extension.matches("^(jpg|gif)$"))
										reports.put(assetLog, error);
									if(assetType.equals("IMAGE-THUMBNAIL") && ! extension.matches("^(sml)$"))
										reports.put(assetLog, error);
									if(assetType.equals("IMAGE-COVER") && ! extension.matches("^(tif|jpg)$"))
										reports.put(assetLog, error);
									if((assetType.equals("IMAGE-COVER-H150") || assetType.equals("IMAGE-COVER-H200")) && ! extension.matches("^(gif)$"))
										reports.put(assetLog, error);
									if((assetType.equals("IMAGE-COVER-H400") || assetType.equals("IMAGE-COVER-H768")) && ! extension.matches("^(jpg)$"))
										reports.put(assetLog, error);
								}
							}
							 if((category.equals("AUDIO")) && !(extension.matches("^(mp3)$"))){
								 reports.put(assetLog, error);
							}
							if(category.equals("VIDEO")) {
								if(ewXcrFormat) {
									if ((assetType.equals("VIDEO") && ! extension.matches("^(mpg|mov|avi|mp4|gif)$")) ||
										(assetType.equals("VIDEO-FLASH") && ! extension.matches("^(flv)$")))
										reports.put(assetLog, error);
								} else if(! extension.matches("^(mp4|gif)$"))
									reports.put(assetLog, error);
							}
							if(category.equals("APPLICATION")) {
								if(!(extension.matches("^(pdf|csv|txt|tar|zip|doc|docx|rtf|xls|xlsx|ppt|pptx|pps|ppsx|kmz|new|nwk"
								+ "|xml|fig|m|mat|ipanel|pdb|mol|mol2|pse|cdf|nb|nbp|x3d|u3d|3dxml|mtl|kml|nexml|ply|obj|vtl|root|r|nii|fits|gz)$"))) {
									reports.put(assetLog, error);
								}
							}
							if(category.equals("XML")) {
								if(!(extension.matches("^(xml)$"))) {
									reports.put(assetLog, error);
								}
							}
							if(! ewXcrFormat) {
								if ((category.equals("AUDIO") && !assetType.equals("AUDIO")) ||
										(category.equals("VIDEO") && !assetType.equals("VIDEO")) ||
										(category.equals("APPLICATION") && ! assetType.equals("APPLICATION")) ||
										(category.equals("XML") && ! assetType.equals("XML")) ||
										(! category.equals("AUDIO") && assetType.equals("AUDIO")) ||
										(! category.equals("VIDEO") && assetType.equals("VIDEO")) ||
										(! category.equals("APPLICATION") && assetType.equals("APPLICATION")) ||
										(! category.equals("XML") && assetType.equals("XML"))) {
									reports.put(assetLog, error);
								}
							} else {
								if ((category.equals("VIDEO") && !(assetType.equals("VIDEO") ||
										assetType.equals("IMAGE-MMC") ||
										assetType.equals("IMAGE-MMC-DOWNSAMPLED") ||
										assetType.equals("IMAGE-MMC-THUMBNAIL") ||
										assetType.equals("VIDEO-FLASH"))) ||
										(! category.equals("VIDEO") && (assetType.equals("VIDEO") ||
										assetType.equals("IMAGE-MMC") ||
										assetType.equals("IMAGE-MMC-DOWNSAMPLED") ||
										assetType.equals("IMAGE-MMC-THUMBNAIL") ||
										assetType.equals("VIDEO-FLASH")))) {
									reports.put(assetLog, error);
								} else if (ewXcrFormat && ((category.equals("AUDIO") && ! assetType.equals("AUDIO")) ||
										(category.equals("APPLICATION") &&
											! assetType.equals("APPLICATION")) || (category.equals("XML") &&
											! assetType.equals("XML"))) ||
										(! category.equals("AUDIO") && assetType.equals("AUDIO")) ||
										(! category.equals("APPLICATION") && assetType.equals("APPLICATION")) ||
										(! category.equals("XML") && assetType.equals("XML"))) {
									reports.put(assetLog, error);
								}
							}

							// Each matched asset name is removed from the shared seen-elements
							// set. Whatever is still in that set after the loop is reported below
							// as missing or undeclared.
							ParserSettings.getInstance().getSeenElements().remove(name);
							if(category.equals("IMAGE")) {
								for(int j = 0; j < assetEntries.size(); j++) {
									String m = assetEntries.get(j);
									// Entries have the form name<parent>, built above from the
									// item's external entities. For example "fx1<figure>" matches
									// asset "fx1", and type1 becomes "figure".
									if (m.matches(name + "<[^>]+>$")) { // entity of this asset with its parent element
										String type1 = m.replaceFirst(".*<([^>]+)>", "$1");

										if (type1.equals("e:e-component") && ! assetType.equals("IMAGE-CAP")) {
											reports.put(assetLog, error);
										}
										else if(type1.equals("cover-image") && ! ewXcrFormat && ! assetType.equals("IMAGE-COVER")) {
											reports.put(assetLog, error);
										}
										else if(type1.equals("cover-image") && ewXcrFormat &&
											! (assetType.equals("IMAGE-COVER") ||
												assetType.equals("IMAGE-COVER-H150") ||
												assetType.equals("IMAGE-COVER-H200") ||
												assetType.equals("IMAGE-COVER-H400") ||
												assetType.equals("IMAGE-COVER-H768"))) {
											reports.put(assetLog, error);
										}
										else if(! type1.matches("(ce:e-component|cover-image)") &&
												! ewXcrFormat && (! assetType.equals("IMAGE-CAP") &&
												! assetType.equals("IMAGE-NONCAP"))) {
											reports.put(assetLog, error);
										}
										else if(! type1.matches("(ce:e-component|cover-image)") &&
												ewXcrFormat && (! assetType.equals("IMAGE-CAP") && ! assetType.equals("IMAGE-HIGH-RES") &&
												! assetType.equals("IMAGE-THUMBNAIL") && ! assetType.equals("IMAGE-DOWNSAMPLED"))) {
											reports.put(assetLog, error);
										}
									}
								}
							}
							if(! category.matches("(AUDIO|VIDEO|APPLICATION|XML|IMAGE)")) {
								reports.put(assetLog, error);
							}

							// The asset is removed from the copy, not from assetTypes. Declared
							// entities that no dataset asset matched stay in the copy and are
							// reported after the loop.
							assetCopy.remove(name);
						}
						// Special case for file name cover_caption
						else if (name.equals("cover_caption")) {
							if(! assetType.equals("IMAGE-COVER-CAPTION")) {
								reports.put(assetLog, error);
							}
						// Special case for file name coverfig
						} else if (name.equals("coverfig")) {
							if(! assetType.equals("IMAGE-COVER")) {
								reports.put(assetLog, error);
							}
						} else {//This is for the case where the asset is not declared in the XML
							reports.put(assetLog, error);
						}
					}

					for(String z : ParserSettings.getInstance().getSeenElements()) {
						reports.put("Asset " + z
							+ " is missing, not declared or has an incorrect asset-type.", error);
					}
				}
				if(! ewXcrFormat) {
					NodeList asset1 = evaluateNodeList("*:files-info/*:ml/*:asset[*:type != 'IMAGE-CAP'][*:type != 'IMAGE-COVER']", dataset);
					ArrayList<String> assetNameError = new ArrayList<String>();
					String c = "";
					// The ISSN for the closed-caption gate comes from jid-aid for article roots
					// and from the issue properties otherwise.
					if("article".equals(root))
						c = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:issn", dataset);
					else
						c = issn1;
					boolean closeCaption = isPathAllowed(c, checkDoi);
					for(int i = 0; i < asset1.getLength(); i++){
						String refName = evaluateString("*:pathname", asset1.item(i));
						position = evaluateString("*:pathname/@error-position", asset1.item(i));
						String assetType = evaluateString("*:type", asset1.item(i));
						if(!position.equals("")) position = "<" + position + ">";
						name = new File(refName).getName();
						int extensionIndex1 = name.lastIndexOf('.');
						assetNameError.add(name.substring(0, extensionIndex1));
						extension1 = name.substring(extensionIndex1 + 1);
						if (assetType.equals("IMAGE-MMC") && !extension1.matches("^(tif|jpg|gif|png|svg)$"))
							reports.put("The base name of IMAGE-MMC asset " + refName + " should be the same as the base name of its MMC file, "
								+ "and its extension should be one of the image extensions." + position, "CON-EXF006");

						if(closeCaption) {
							String caption = "CON-EXF014";// closed caption error code.
							String assetLog = "Asset " + refName + " has incorrect asset-type.";
							// The caption extension should be only text files formats (ttml, vtt, txt)
							if (assetType.equals("CLOSED-CAPTION-TTML") && !extension1.matches("^(ttml)$"))
								reports.put(assetLog, caption);

							if(assetType.equals("CLOSED-CAPTION-VTT") && !extension1.matches("^(vtt)$"))
								reports.put(assetLog, caption);

							if(assetType.equals("CLOSED-CAPTION-TXT") && !extension1.matches("^(txt)$"))
								reports.put(assetLog, caption);
						}
					}

					if(closeCaption) {
						try {
							checkClosedCaptions(asset1, reports, checkDoi.get("stage"));
						} catch (XPathExpressionException xpe) {
							logger.error("Video verification method XPathExpressionException:" + xpe.getMessage());
						} catch (ValidationException ex) {
							logger.error("Video verification method VtoolException:" + ex.getMessage());
						}
					}
					// Every IMAGE-MMC asset needs another asset with the same base name.
					int countChild = 0;
					for(int i = 0; i < asset1.getLength(); i++){
						String refName = evaluateString("*:pathname", asset1.item(i));
						position = evaluateString("*:pathname/@error-position", asset1.item(i));
						String assetType = evaluateString("*:type", asset1.item(i));
						if(!position.equals("")) position = "<" + position + ">";
						name = new File(refName).getName();
						int extensionIndex1 = name.lastIndexOf('.');
						String name2 = name.substring(0, extensionIndex1);
						// The count includes the asset itself, so a value below 2 means no other
						// non-CAP, non-COVER asset shares the base name. The counter is reset
						// after each asset.
						for(int j=0;j<assetNameError.size();j++) {
							if(assetNameError.get(j).equals(name2)) {
								countChild++;
							}
						}
						// An IMAGE-MMC asset with no other asset of the same base name is
						// reported.
						if (assetType.equals("IMAGE-MMC") && countChild < 2) {
								reports.put("The base name of IMAGE-MMC asset " + refName + " should be the same as the base name of its MMC file, "
					+ "and its extension should be one of the image extensions." + position, "CON-EXF006");
						}
						countChild = 0;
					}
				}
				// Declared entities with no matching dataset asset are reported only when the
				// asset checks were enabled.
				for (Object assetLeft : assetCopy.keySet()) {
					if(check) {
						reports.put("Asset " + assetLeft
							+ " is missing, not declared or has an incorrect asset-type." + position2, error);
					}
				}

				Map<String, Integer> mlInfo = new Hashtable<String, Integer>();
				File[] stripinList = new File(mdr.getParent(), baseName + ".stripin").listFiles();
				if(stripinList != null) {
					for(int n = 0; n < stripinList.length; n++) {
						if(! stripinList[n].getName().equals("fp")) {
							mlInfo.put(stripinList[n].getName().toLowerCase(), n);
						}
					}
				}

				Map<String, Integer> asxmlMapper = new Hashtable<String, Integer>();
				NodeList asXml = evaluateNodeList("*:xml-strip-ins/*:xml-strip-in", inputxml);
				for(int k = 0; k < asXml.getLength(); k++){
					String strip = evaluateString("@parent",asXml.item(k));
					String refStrip = evaluateString(".",asXml.item(k));
					// The same parent filter as above applies here, but "ce:math" is included.
					if (strip.equals("math") || strip.equals("ce:math")  || strip.equals("mml:math") || strip.equals("tgroup") || strip.equals("ce:marker"))
						asxmlMapper.put(refStrip.toLowerCase(), k);
				}
				String errorCode5 = "CON-EXF005a";
				String differentImages = "";
				// The two loops build the difference in both directions. A file in the strip-in
				// directory with no altimg entry, and an altimg entry with no file, both go into
				// one comma-separated list. Names are lowercased on both sides, so the match
				// ignores case.
				for(String image1 : mlInfo.keySet()) {
					if(!asxmlMapper.containsKey(image1)) {
						differentImages += (differentImages.isEmpty() ? "" : ", ") + image1;
					}
				}

				for(String image : asxmlMapper.keySet()) {
					if(!mlInfo.containsKey(image)) {
						differentImages += (differentImages.isEmpty() ? "" : ", ") + image;
					}

				}
				if(!StringUtils.isEmpty(differentImages))
					reports.put("The collection of strip-in images for item \"" + mainPathname + "\" is not the same as the collection of files mentioned in the 'altimg' attributes. Please check the following images in the dataset or in the 'altimg' attributes: \""
											+ differentImages + "\"." + position2, errorCode5);
			}
			if(datasetName.matches("(book-item|journal-item)")) {
				String position = evaluateString("*:files-info/*:ml/*:weight[. = 'CONTENTS-ENTRY-ONLY']/@error-position", dataset);
				if(!position.equals("")) position = "<" + position + ">";
				if(evaluateBoolean("*:files-info/*:ml/*:weight[. = 'CONTENTS-ENTRY-ONLY']", dataset) && evaluateBoolean("*:xml-body[. = 'true']", inputxml))
					reports.put("An item with weight CONTENTS-ENTRY-ONLY must not have a body." + position, "CON-ITI009");
			}

			if(! ewXcrFormat && datasetName.equals("book-project") && root.equals("book-metadata")) {
				String pdfName = evaluateString("*:files-info/*:web-pdf/*:pdf-property", dataset);
				String webPos = evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position", dataset);
				if(!webPos.equals("")) webPos = "<" + webPos + ">";
				if(!pdfName.equals("DISTILLED OPTIMIZED BOOKMARKED"))
					reports.put("The web-pdf file should be DISTILLED OPTIMIZED BOOKMARKED." + webPos, "CON-ITI012c");
			}

			// The collection ISBN is checked only for book items at stage S280, and only when it
			// is present.
			if(datasetName.equals("book-item") && "S280".equals(checkDoi.get("stage")) && (! isbnCollection.equals("") && ! isbnCollection.equals(isbn))) {
				String position = evaluateString("*:book-item-unique-ids/*:collection-item-id/*:isbn/@error-position", dataset);
				reports.put("The ISBN in the dataset.xml file (" + isbnCollection + ") must be the same as the ISBN in the book item file (" + isbn + ")." + wrapInAngleBrackets(position), "CON-CON048");
			}

			if(! root.equals("layout-info")) {
			    String path = "|";
			    NodeList element = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", inputxml);
			    ZipChecker checkzip = new ZipChecker();
				reports.putAll(checkDatasetContent(inputxml, mdr, baseName, root2));
			    for(int it = 0; it < element.getLength(); it++) {

					entity = evaluateString("@parent", element.item(it));
					String pathName = evaluateString(".", element.item(it));
					String extensionNode = evaluateString("@position", element.item(it));
					String path2 = "";
					File path1 = null;
					path1 = new File(mdr.getParent());
					String dir1 = baseName + ".assets";

					File[] list2 = new File(path1, dir1).listFiles();
					if(list2 != null) {
						for (int i = 0; i < list2.length; i++) {
							path2 = list2[i].getName();
							// Only files under ce:e-component entities are inspected. A file
							// belongs to the entity when its name starts with the entity value;
							// the "fp" entry is ignored.
							if (entity.equals("ce:e-component") && !path2.equals("fp")
									&& path2.startsWith(pathName)) {
								// A kmz file must be a valid zip file holding exactly one kml file.
								if (path2.endsWith(".kmz") && datasetName.equals("journal-item")) {
									checkzip.scan(list2[i]);
									// A kmz must open as a non-empty archive with exactly one
									// entry.
									if (!checkzip.isNonEmpty() || checkzip.getEntryCount() != 1) {
										reports.put("This kmz file is not a valid zip file or it does not contain exactly one file with extension kml."
												+ "<" + extensionNode + ">", "EXF505|" + root2);
									}
								}
								if (path2.endsWith(".mp4") && datasetName.equals("journal-item")) {
									try {
										Mp4Inspector mp4Video = new Mp4Inspector(list2[i]);
										mp4Video.collectAudioInfo();
										boolean check2 = false;
										// The EXF507 checks are skipped when the JID matches a configured value.
										if (Vtool.xmlConfigNode != null) {
											// The check elements are those whose @id, used as a
											// pattern, matches "EXF507". Their "values" text is a
											// pattern tested against the item JID. If any pattern
											// matches, all EXF507a–e checks are skipped for this
											// file.
											NodeList xmlchecknodes = evaluateNodeList("check[matches('EXF507',@id)]", Vtool.xmlConfigNode);
											if (xmlchecknodes != null) {
												for(int h = 0; h < xmlchecknodes.getLength(); h++) {
													String itemJid = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:jid", dataset);
													String valueslist = evaluateString("values", xmlchecknodes.item(h));
													if (itemJid.matches(valueslist)) {
														check2 = true;
													}
												}
											}
										}
										if (mp4Video.isAudioMissing() == false) {
											reports.put("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\"." + "<" + list2[i] + ">", "EXF506");
										}
										if (check2 == false) {
											if (mp4Video.isWithinResolutionLimit() == false) {
												reports.put("The frame size must be at most 1280 × 720 (pixels)." + "<" + list2[i] + ">", "EXF507a");
											}
											if (mp4Video.isFrameRateAtMost30() == false) {
												reports.put("The frame rate must be 29.97 fps."+"<"+list2[i]+">" , "EXF507b");
											}
											if (mp4Video.isProgressive() == false) {
												reports.put("The field order must not be interlaced." + "<" + list2[i] + ">", "EXF507c");
											}
											if (mp4Video.hasMoovAtom() == false) {
												reports.put("There must be a “moov” header." + "<" + list2[i] + ">", "EXF507d");
											}
											if (mp4Video.isAudioSampleRateValid() == false) {
												reports.put("The audio frequency must be 48 kHz." + "<" + list2[i] + ">" , "EXF507e");
											}
										}
									} catch (Exception e) {
										// With or without an exception message, a failing mp4 gets
										// an EXF506 report plus a separate entry with an empty
										// code that carries the detail.
										if(e.getMessage() == null) {
											logger.error("The video file is not in a valid format, check for the correctness of audio/video stream [INFO: The video file is not in a valid format]");
											reports.put("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\"." + "<" + list2[i] + ">", "EXF506");
											reports.put("The video file is not in a valid format, check for the correctness of audio/video stream [INFO: The video file is not in a valid format]" + "<" + list2[i].getPath() + ">", "");
										} else {
											logger.error("The video file is not in a valid format" + "[INFO: "+ e.getMessage() + "]");
											reports.put("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\"." + "<" + list2[i] + ">", "EXF506");
											reports.put("The video file is not in a valid format, check for the correctness of audio/video stream [INFO: " + e.getMessage() + "]" + "<" + list2[i].getPath() + ">", "");
										}
									}
								}
							}
						}
					}
				}
			    NodeList stripinNode = evaluateNodeList("*:xml-strip-ins/*:xml-strip-in", inputxml);
			    reports.putAll(checkStripInsAndAltImages(stripinNode, publicIdentifier, path, root2, mdr, baseName, dataset, checkDoi, root1));
			}
		}
		// The raw text file must be a plain text file.
		if(ewXcrFormat) {
			String rawText = evaluateString("*:files-info/*:raw-text/*:pathname", dataset);
			String position2 = evaluateString("*:files-info/*:raw-text/*:pathname/@error-position", dataset);
			if(! position2.equals("")) position2 = "<" + position2 + ">";
			String refName = new File(rawText).getName();
			File dir = new File(mdr.getParent());
			File rawFile = new File(dir.toURI().resolve(refName));
			String mimeType = "";
			Collection<?> mimeTypes = null;
			try {

				MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
				Collection<?> mimeTypes1 = MimeUtil.getMimeTypes(rawFile);
				mimeTypes = mimeTypes1;
			} catch (MimeException me) {
				logger.error(me.getMessage());
				reports.put(me.getMessage(), "");
			} catch (RuntimeException re) {
				logger.error(re.getMessage() + ", Unable to validate raw file");
				reports.put(re.getMessage(), "");
			}
			mimeType = mimeTypes.toString();
			// When magic detection gives no specific type, the type is guessed from the name with
			// "raw" replaced by "txt". For example ".../main.raw" is guessed as "main.txt", which
			// is text/plain. Every "raw" in the whole path is replaced, not only the extension.
			if(mimeType.equals("application/octet-stream")) {
				String contentType = rawFile.toString();
				contentType = contentType.replaceAll("raw", "txt");
				mimeType = URLConnection.guessContentTypeFromName(contentType);
			}
			// Anything other than text/plain is reported, but only when a raw-text pathname was
			// given.
			if (refName.length() > 0 && mimeType != null && (! mimeType.equals("text/plain") || mimeType.equals("text/rtf")))
					reports.put("Raw files should be plain text files, MIME type text/plain and not RTF files." + position2,
					"CONA-EXF009");
		}

		return reports;
	}
}
