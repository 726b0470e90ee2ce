/*
 * Validates a dataset package by cross-checking dataset.xml entries against item, hub and
 * PDF-metadata XML nodes extracted beforehand, and against the files found next to dataset.xml.
 * Results come back as Hashtables that map each message text to its check code, and a code may
 * carry a '|path' suffix or a 'warning:' prefix. Every lookup goes through evaluateString,
 * evaluateBoolean and evaluateNodeList, which run wildcard-namespace XPath on a Saxon XPath object
 * and, on failure, record a generic message in the instance errors map instead of throwing. The
 * format flags are chosen per call from the dataset root namespace and the options, and once true
 * they stay true for the instance. Static maps are shared by all instances: validateItem fills
 * articleNumbers and mainPathname before checkCopyrightStatus and checkIntraRefs read them, while
 * collectAssetTypes, collectPiiAndDoi and checkIntraRefs accumulate path, alias and reference data
 * that later callers read back.
 */
package com.valronor.vtool;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.valronor.vtool.checks.ContrastChecks;
import com.valronor.vtool.fingerprint.FileScanner;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.JsonUtils;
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
import java.io.StringReader;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Cross-checks a dataset.xml entry against the corresponding item XML and the files of the item on disk.
public class ArticleXmlChecker extends ResultReporter {
	private static Logger logger = LoggerFactory.getLogger(ArticleXmlChecker.class);
	/**
	 * Saxon XPath engine requested in the constructor. The '*:name' steps used throughout match
	 * any namespace, which is XPath 2.0 syntax, so the Saxon factory is asked for explicitly
	 * rather than taking the platform default.
	 */
	private XPath xpath;
	/**
	 * Instance-wide message-to-code map. The three evaluate helpers add a generic entry here when
	 * an expression fails. checkStripInsAndAltImages fills and returns this map, checkDatasetFile
	 * returns it, and checkCrossMarkUrl may return it, so an entry can surface in more than one
	 * result. As a Hashtable it keeps one entry per message text and rejects null keys or values.
	 */
	private Map<String, String> errors = new Hashtable<String, String>();
	/**
	 * Static across instances. collectAssetTypes adds one entry per gaimage entity, keyed '<item
	 * folder>/main.assets/<entity name>' with forward slashes and valued with the item JID.
	 * getGaImages hands out this same map object.
	 */
	private static Map<String, String> gaImagePaths = new HashMap<String, String>();
	/**
	 * Static counterpart of gaImagePaths for AWCMAIN entities, with the fixed value awctype.
	 * Entries are only ever added, so the map grows with every item processed in the JVM.
	 */
	private static Map<String, String> awcTypePaths = new HashMap<String, String>();
	/**
	 * Static map from PII to element ids, written by collectPiiAndDoi. The value is each
	 * xml-element-id followed by '=', so ids s1 and f2 give 's1=f2='. Layout-info roots are
	 * skipped.
	 */
	static Map<String,String> pathAliases = new HashMap<String,String>();
	/**
	 * Static map whose intra-ref key holds the whole accumulated buffer after each checkIntraRefs
	 * call.
	 */
	static Map<String,String> pathTypes = new HashMap<String,String>();
	/**
	 * Static map from PII to main pathname, written by checkIntraRefs from the mainPathname that
	 * the last validateItem call left on that instance.
	 */
	private static Map<String,String> cachedResults = new HashMap<String,String>();
	/**
	 * Static map from DOI to element ids, filled by collectPiiAndDoi only when the item has a
	 * non-empty DOI. Values have the same '=' form as pathAliases.
	 */
	static Map<String,String> cachedValues = new HashMap<String,String>();
	/**
	 * Shared by all instances and keyed by item folder; it must be filled before the page checks
	 * run.
	 */
	// Article number per item directory.
	private static Map<String,String> articleNumbers = new HashMap<String,String>();
	/**
	 * Intra-ref nodes from the last checkIntraRefs call; each call replaces them.
	 */
	private NodeList fileNodes;
	// Pathname of the MAIN ml file of the current item.
	private String mainPathname = "";
	/**
	 * Set when the dataset root namespace starts with the ew-xcr transport prefix and the options
	 * carry EWXOCS. validateItem, checkCopyrightStatus, crossCheck and checkDataset only ever set
	 * it to true. Once set, it stays set for the life of the instance and steers later calls as
	 * well.
	 */
	private boolean ewxocsMode = false;
	/**
	 * Set by the same namespace test when EWXOCS is absent, and like ewxocsMode it is only ever
	 * switched on. While it is true, many checks skip the issue, book-project and DTD comparisons
	 * or report CONA- codes instead of CON- codes.
	 */
	private boolean ewXcrFormat = false;
	/**
	 * Set only by checkDataset, for the two satellite transport namespaces; it selects the CON-SAT
	 * codes there.
	 */
	private boolean satelliteMode = false;
	/**
	 * Static buffer that is never cleared here. checkIntraRefs appends '<pos>mainPathname&target='
	 * for each intra-ref, so it keeps growing across items and instances.
	 */
	private static StringBuffer buffer = new StringBuffer();
	private static Map<String, String> storedValues;
	static Map<String, String> sharedValues;
	private static final String copyrightInappropriateRegEx = "(unknown|full-transfer|joint|society|crown|limited-transfer|other)";
	private static final String generalCopyrightRegEx = "(unknown|full-transfer|joint|society|us-gov|crown|limited-transfer|other)";

	/**
	 * Builds the XPath object from the Saxon factory registered for the DOM object model, loaded
	 * through the system class loader. On a configuration failure the message is logged and stored
	 * in errors, and xpath stays unset.
	 */
	public ArticleXmlChecker() {
		try {
			xpath = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom",
				"net.sf.saxon.xpath.XPathFactoryImpl",
					ClassLoader.getSystemClassLoader()).newXPath();
		} catch (XPathFactoryConfigurationException xpce) {
			logger.error("Configuration error in a XPathFactory environment");
			errors.put("Configuration error in a XPathFactory environment", " ");
		}
	}

	/**
	 * Records the asset entities of one item in the static gaImagePaths and awcTypePaths maps. f
	 * is the item file whose folder gives the key prefix, xml holds the extracted
	 * xml-external-entity list, and assetTypes is only read for its service entry. For example, an
	 * item at C:\data\S1\main.xml with entity fig1 gives the key C:/data/S1/main.assets/fig1.
	 */
	public final void collectAssetTypes(File f, Node xml, Map<String, String> assetTypes) throws IOException {
		NodeList resAssets = null;
		resAssets = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", xml);
		String name = "";
		String type = "";
		String jid = "";
		String pathname1 = "";

		String filePath = f.getParent();
		if (filePath.contains("\\")) {
			// Use forward slashes as path separators.
            filePath = filePath.replaceAll("\\\\", "\\/");
		}
		// The assets folder name is the fixed main.assets, whatever the item file is called.
		pathname1 = filePath + "/" + "main.assets/";
		for(int i = 0; i < resAssets.getLength(); i++){
			name = evaluateString(".", resAssets.item(i));
			type = evaluateString("@type", resAssets.item(i));
			// The JID is read from the item root, not from the entity, so every gaimage entry of
			// one item gets the same value.
			jid = evaluateString("*:xml-jid", xml);
			// AWCMAIN entities are kept only when assetTypes maps the service key tested here to
			// default. gaimage entities are kept with no further condition.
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
		// validateItem compares one dataset.xml entry (dataset) with values extracted from its
		// item XML (inputxml) and with the files beside the item file mdr, returning
		// message-to-code entries. checkDoi carries options such as stage, xhtml, suppliercode,
		// EWXOCS and dataset-isbn. assetTypes maps declared entity names to categories such as
		// IMAGE or VIDEO, and the folder of f is joined with dataset pathnames for the XHTML
		// checksums. The flow is: common extraction, then the XHTML checks, then either the EWXOCS
		// branch or the branch for other formats, then the raw-text type check for ew-xcr.
		Map<String, String> reports = new Hashtable<String, String>();
		// Naming convention for these locals: a name ending in 1 holds the dataset.xml value and
		// the plain name holds the item XML value (aid1 and aid, pii1 and pii). A name ending in
		// Pos holds an @error-position, which is later wrapped as '<pos>' and appended to
		// messages.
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
		// The union covers both an item's jid-aid/jid and an issue's properties/jid, so the same
		// variable serves item and issue entries.
		jid1 = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid|*:journal-issue-properties/*:jid)", dataset);
		vol1 = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", dataset);
		vol = evaluateString("*:xml-vol-first", inputxml);
		iss1 = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", dataset);
		iss = evaluateString("*:xml-iss-first", inputxml);
		// The PII may sit under any of four unique-ids containers. The union lets one expression
		// serve every entry type, and the parallel @error-position union below takes the position
		// from the same container.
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
		// dtd-version is read from the ml list. In the EWXOCS branch it is split on spaces, and
		// the parts are compared with the public identifier and the root name.
		dtdVersion = evaluateString("*:files-info/*:ml/*:dtd-version", dataset);
		String refPath = evaluateString("*:files-info/*:ml/*:pathname", dataset);
		String refPathPos = evaluateString("*:files-info/*:ml/*:pathname/@error-position", dataset);
		isbnCollection = evaluateString("*:book-item-unique-ids/*:collection-item-id/*:isbn", dataset);
		// The item's article number as extracted for the later XMP page checks. When it is
		// non-empty, it is stored in articleNumbers below.
		articleNumber = evaluateString("*:for-xmp-check/*:articleNumber", inputxml);
		weightElem = evaluateString("*:files-info/*:ml/*:weight/@error-position", dataset);
		// CON-CON047: for journal items, the MAIN ml whose pathname ends with '/' plus the item
		// file name must have a weight equal, ignoring case, to the item's xml-pit/@weight. For
		// example, pathname S1/main.xml with mdr main.xml, and weight FULL-TEXT against @weight
		// full-text, passes.
		NodeList mlNodes = evaluateNodeList("*:files-info/*:ml", dataset);
		for (int i = 0; i < mlNodes.getLength(); i++) {
			if ("MAIN".equals(evaluateString("*:purpose", mlNodes.item(i)))) {
				if (datasetName.equals("journal-item") && evaluateString("*:pathname", mlNodes.item(i)).endsWith("/" + mdr.getName())) {
					String contentType = evaluateString("*:xml-pit/@weight", inputxml);
					if (!contentType.equalsIgnoreCase(evaluateString("*:weight", mlNodes.item(i))))
						reports.put("Element 'weight' does not correspond with the \"weight\" of the article." + wrapInAngleBrackets(weightElem), "CON-CON047");
				}
			}
		}

		if(! "".equals(articleNumber)) {
			// The key is refPath up to its last '/', so S1/main.xml gives S1. This is the same
			// folder that checkPageRangeElements and checkArticleNumberPages cut from the web-pdf
			// pathname, and the value is the article number.
			String key = refPath.substring(0, refPath.lastIndexOf("/"));
			articleNumbers.put(key, articleNumber);
		}


		if (!refPathPos.equals(""))	refPathPos = "<" + refPathPos + ">";

		// XHTML items: supplier code, MD5 checksums and item-id checks.
		if(checkDoi.containsKey("xhtml")) {
			// XHD501: the suppliercode option must equal the item's pav-created-by value exactly.
			// The error position comes from the supplier-code element that precedes the entry in
			// the dataset document.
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
			// The XHTML file and its assets are located by joining the folder of f with the
			// dataset pathname, its slashes turned into backslashes. For example, folder C:\ds
			// with pathname S1/a.xhtml gives C:\ds\S1\a.xhtml.
			filepath = f.getParent();
			pathname = evaluateString("*:pathname", dataset);
			mdsum = evaluateString("*:md5", dataset);
			refFilepath = filepath.concat("\\").concat(pathname.replace("/", "\\"));
			fileItem = new File(refFilepath);

			// An MD5 digest is handed to the checksum helper for the item and again for each
			// asset. Results are compared case-insensitively with the md5 elements, so upper- and
			// lower-case hex both match.
			MessageDigest md = MessageDigest.getInstance("MD5");
			String checksum = ChecksumCalculator.computeChecksum(md, fileItem);

			if (! checksum.equalsIgnoreCase(mdsum)) {
				String errPos = evaluateString("*:md5/@error-position", dataset);
				reports.put("Item MD5 checksum is not matching." + wrapInAngleBrackets(errPos), "XHD507a");
			}
			// XHD507b is checked per asset child of the entry, each reported with its own md5
			// error position.
			NodeList xmlnsElements = evaluateNodeList("*:asset", dataset);
			for(int k=0; k < xmlnsElements.getLength(); k++) {
				String path = evaluateString("*:pathname", xmlnsElements.item(k));
				String pathRef = filepath.concat("\\").concat(path.replace("/", "\\"));

				String checksumRef = evaluateString("*:md5", xmlnsElements.item(k));
				String checksumAsset = ChecksumCalculator.computeChecksum(md, new File(pathRef));
				if (!checksumAsset.equalsIgnoreCase(checksumRef)){
					String errPos = evaluateString("*:md5/@error-position", xmlnsElements.item(k));
					reports.put("Asset MD5 checksum is not matching." + wrapInAngleBrackets(errPos), "XHD507b");
				}
			}
			// The item-id checks run only when base-href carries a file-type attribute. main_href
			// keeps the unconverted value, so the XHD509 message shows what the file actually
			// contains.
			String fileType = evaluateString("*:base-href/@file-type", inputxml);
			if (! fileType.isEmpty()) {
				String base_href = evaluateString("*:base-href", inputxml);
				String main_href = base_href;
				String main_itemid = evaluateString("*:item-id", dataset);

				// The "mm:" prefix of the base reference corresponds to "mm_" in the item-id.
				if (base_href.startsWith("mm:")) {
					// For example, base-href mm:1234567890123_x becomes mm_1234567890123_x before
					// it is compared with item-id.
					base_href = base_href.replaceFirst("mm:", "mm_");
				}

				// id of deck or card
				String base_ref_error = evaluateString("*:item-id/@error-position", dataset);

				// Check - @xml:base and item-id values must be equal
				if (base_href.isEmpty() || ! main_itemid.equals(base_href)) {

					// An empty base-href is reported even when item-id is empty as well.
					reports.put("Value of element 'item-id' \"" + main_itemid + "\" and attribute 'base[@href]' \"" + main_href + "\" is different." + wrapInAngleBrackets(base_ref_error), "XHD509");
				}

				if("card".equals(fileType)) {

					// Card file, expects: mm_<13 digits>_<id>
					String cardRegex = "mm_[0-9]{13}_(.)+";

					// matches needs the whole id to fit. mm_1234567890123_fig1 passes, while
					// mm_123_fig1 (too few digits) and mm_1234567890123_ (empty suffix) fail.
					if (! main_itemid.matches(cardRegex)) {
						reports.put("Value of element 'item-id' is inappropriate." + wrapInAngleBrackets(base_ref_error), "XHD510");
					}
				} else if("deck".equals(fileType)) {

					// Deck file, expects: mm_<13 digits>_multimediatoc
					String deckRegex = "mm_[0-9]{13}_multimediatoc";

					// Only the exact suffix multimediatoc is accepted, as in
					// mm_1234567890123_multimediatoc.
					if (! main_itemid.matches(deckRegex)) {
						reports.put("Value of element 'item-id' is inappropriate." + wrapInAngleBrackets(base_ref_error), "XHD510");
					}
				}
			}
		}

		// The DTD, AID and JID positions are wrapped as '<pos>' once here, so later messages can
		// append them directly. An empty position stays empty.
		dtdPos = evaluateString("*:files-info/*:ml/*:dtd-version/@error-position", dataset);
		if (!dtdPos.equals(""))
			dtdPos = "<" + dtdPos + ">";

		aidPos = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:aid/@error-position", dataset);
		if (!aidPos.equals(""))
			aidPos = "<" + aidPos + ">";
		jidPos = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid/@error-position|*:journal-issue-properties/*:jid/@error-position)", dataset);
		if (!jidPos.equals(""))
			jidPos = "<" + jidPos + ">";

		// root2 becomes the pathname of the ml whose first following purpose sibling is MAIN. It
		// is not computed for layout-info roots. Later it travels as the '|id' suffix of EXF codes
		// through checkExternalFiles, checkStripInsAndAltImages and the kmz check.
		String root2 = "";
		if(! root.equals("layout-info"))
			root2 = evaluateString("*:files-info/*:ml/*:pathname[following-sibling::*:purpose[1]='MAIN']", dataset);

		// Is the dataset.xml namespace equal to http://www.valronor.com/xml/schema/transport/ew-xcr/*?
		if(dataset != null) {
			// Mode selection for the rest of this call. The ew-xcr namespace with the EWXOCS
			// option selects the EWXOCS branch, and the namespace alone selects ewXcrFormat. Other
			// namespaces leave the flags as they were.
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
			// EWXOCS branch. The strip-in folder is the item file name without its last extension,
			// plus .stripin, beside the item file: main.xml gives main.stripin.
			String mainItem = mdr.getName().substring(0, mdr.getName().lastIndexOf("."));
			File stripinItem = new File(mdr.getParent(), mainItem + ".stripin");
			String stripin = "";
			// strFile starts as '|' and gets each declared strip-in name followed by '|', for
			// example '|a.gif|b.gif|'. Only strip-ins whose parent is math, mml:math, tgroup or
			// ce:marker are collected.
			String strFile = "|";
			NodeList strData = evaluateNodeList("*:xml-strip-ins/*:xml-strip-in", inputxml);
			for(int i = 0; i < strData.getLength(); i++){
				stripin = evaluateString("@parent", strData.item(i));
				if(stripin.equals("math") || stripin.equals("mml:math") || stripin.equals("tgroup") || stripin.equals("ce:marker"))
				{
					String stripinfile = evaluateString(".", strData.item(i));
					strFile = strFile + stripinfile + "|";
				}
			}
			// listFiles returns null when the folder does not exist, and then both directory loops
			// are skipped. Entries named fp are ignored throughout.
			File[] listFiles = stripinItem.listFiles();
			if(listFiles != null){
				for(int j=0; j < listFiles.length;j++){
					if(!listFiles[j].getName().equals("fp")){
						String fileName = listFiles[j].getName();
						// OUT505 uses a plain substring test on the pipe-joined declared names.
						// The code carries '|' plus the item file path.
						if (! strFile.contains(fileName)) {
							reports.put("Strip-in image " + fileName + " is not declared in the corresponding item XML.", "OUT505|" + mdr);
						}

						// OUT529: a zero-byte strip-in is reported unless its path ends in .raw.
						if (!listFiles[j].getAbsolutePath().endsWith(".raw")) {
							long length = listFiles[j].length();
							if (length == 0) {
								reports.put("The filesize of " + listFiles[j] + " must not be 0.","OUT529");
							}
						}
					}
				}
			}
			// strFile is rebuilt from the actual folder contents, so the reverse check can test
			// each declared name against what is on disk.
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
					// OUT506: the regex requires the declared name as a whole entry between pipes.
					// For example, '|a.gif|b.gif|' contains b.gif as an entry but not a.gi.
					if (! strFile.matches(".*\\|" + stripinfile + "\\|.*")) {
						reports.put("The strip-in or marker image " + stripinfile + " is not present in the corresponding strip-in directory." + "<" + posElem + ">", "OUT506|" + mdr);
					}

				}
			}

			BufferedReader in = null;
			String refText = "";

			try {
				// The raw-text file is looked up by its last name component in the item file's
				// folder, not by the dataset path. If its first line starts with {\rtf it is
				// reported as RTF (OUT510). A read failure gives a message with a blank code.
				refText = evaluateString("*:files-info/*:raw-text/*:pathname", dataset);
				String refName = new File(refText).getName();
				if (refName.length() > 0) {
					File dir = new File(mdr.getParent());
					File rawFile = new File(dir.toURI().resolve(refName));

					in = new BufferedReader(new FileReader(rawFile));
					String str = in.readLine();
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

			// OUT519 and OUT520 fire for journal items when the side named in the message has a
			// DOI and either the DOIs or the PIIs differ. For example, with equal DOIs and PIIs A
			// and B, both codes are reported, because the PII mismatch alone triggers them.
			if (!doi1.equals("") && (!doi1.equals(doi) || !pii1.equals(pii)) && datasetName.equals("journal-item"))
				reports.put(mdr + "|"+":DOI " + doi1
						+ " in dataset.xml is not present in the corresponding item XML." + doiPos, "OUT519");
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
			// The AID comparison here ignores case, unlike the CON-ITI001d check in the other
			// branch.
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
				// PIT rules. When the dataset PIT is ocn, edb, con, exm or ind in any case and
				// differs from the item PIT, an item PIT of MIS is still accepted; otherwise
				// OUT522. Any other dataset PIT must equal the item PIT ignoring case, otherwise
				// OUT523. For example, dataset CON with item MIS passes, FLA with fla passes, and
				// FLA with ABS gives OUT523.
				if (!pitPos.equals("")) pitPos = "<" + pitPos + ">";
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
					mode = publicIdentifier.replaceAll(".*DTD version (.*)//EN//XML","$1");
				} catch (NullPointerException e) {
					logger.error("xmldtdversion or publicidentifier may be null");
					reports.put("xmldtdversion or publicidentifier may be null"," ");
				}
				// OUT533 for journal items with a three-part version. It is reported when the
				// version part differs from the public identifier's version, or the root part
				// differs from the item's xml-root ignoring case. Versions with another number of
				// parts are not compared here.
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
			// mlPath is the error position of the ml, appended to the cover messages below.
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

			// Asset folder: the item file name without its last extension plus .assets, beside it,
			// so main.xml gives main.assets. If it is not a directory, assetFile stays empty and
			// the per-file loops do nothing.
			path = new File(mdr.getParent());
			FileScanner fz = new FileScanner();
			String assetName1 = dir.substring(0, dir.lastIndexOf("."));
			file1 = new File(path, assetName1 + ".assets");
			assetdir = file1.getAbsolutePath();
			File f2 = new File(assetdir);
			if(f2.isDirectory())
			assetFile = fz.collectFileNames(new File(assetdir));

			// assetName runs parallel to assetFile. Each entry is the file's base name without
			// extension, with a trailing _lrg removed and any name starting with cov turned into
			// cover. For example, fig1_lrg.jpg gives fig1, fig2.tif gives fig2, and cov150h.gif
			// gives cover. The last underscore of the full name is also the one before lrg, since
			// only the extension follows it.
			for(int i = 0; i < assetFile.size(); i++) {
				String assetNames = assetFile.get(i);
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

			// assetList holds the declared entity names, the keys of assetTypes.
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
			// For each file whose raw base name (here _lrg is not stripped) is declared, the
			// extension must be allowed for the declared category. For example, IMAGE allows tif,
			// jpg, eps, png and more, and AUDIO allows mp3, jpg, gif or sml. A mismatch is
			// reported under OUT504 for the four main entry types; undeclared names are left to
			// the next loop.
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

			// OUT503: a file whose normalised base name from assetName is not declared. Then, for
			// each file in turn, every declared name other than cover must appear in assetName, or
			// OUT504 is reported. The repetition per file produces identical messages, which the
			// Hashtable stores once.
			for(int i = 0; i < assetFile.size(); i++) {
				int extensionIndex3 = assetFile.get(i).lastIndexOf('.') + 1;
				String assetNames3 = assetFile.get(i).substring(extensionIndex3);
				String assetBase = assetFile.get(i);
				file = new File(assetdir, assetBase);
				String path2 = file.getAbsolutePath();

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
							// cover needs both cov150h.gif and cov200h.gif. If exactly one exists,
							// the other is reported when the loop reaches the one that is present;
							// for example, with only cov150h.gif present, cov200h.gif is reported.
							// If neither exists, cov150h.gif is reported.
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
							if(! assetFile.contains("cov150h.gif") && ! assetFile.contains("cov200h.gif")) {
								reports.put("Asset cov150h.gif is not present in the assets directory." + mlPath, "OUT504");
							}
						}
					}
				}
			}
			// When the assets folder holds no files the loops above do not run, so every declared
			// name is reported missing here instead.
			if(assetTypes.size() != 0) {
				for (Map.Entry<String, String> assetTypesName : assetTypes.entrySet()) {
					assetKeys.add(assetTypesName.getKey());
				}
				for(int j = 0; j < assetKeys.size(); j++) {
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
			// Branch for every format other than EWXOCS. baseName is the item file name without
			// its last extension and locates the .assets and .stripin folders beside the item.
			String root1 = evaluateString("*:xml-root", inputxml);

			ArrayList<String> valueCpi = new ArrayList<String>();
			NodeList xmlPii = evaluateNodeList("*:xml-pii", inputxml);
			ArrayList<String> xmlValue = new ArrayList<String>();

			// If root element is equal to enhancement-fragment, we need to check if the PII in the satellite URI
			// matches with the PII in the xml file.
			if(root1.equals("enhancement-fragment")) {
				// CON-SAT011 for enhancement fragments. The last '/' segment of the satellite URI
				// must start with pii, and its part after the first ':' must equal the item PII;
				// for example, a URI ending in /pii:S1 matches item PII S1. A segment not starting
				// with pii is reported without further comparison.
				String SatPii = evaluateString("*:satellite-unique-ids/*:uri", dataset);
				String posElem = evaluateString("*:satellite-unique-ids/*:uri/@error-position", dataset);
				String uriPii = SatPii.substring(SatPii.lastIndexOf("/") + 1);
				String pii2 = evaluateString("*:xml-pii", inputxml);
				if(!posElem.equals("")) posElem = "<" + posElem + ">";
				if(uriPii.startsWith("pii")) {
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
				// CON-SAT009: the dataset satellite URI must equal the about value extracted from
				// the satellite file.
				if(!satUri.equals(catalogSDX)) {
					reports.put("The satellite URI must be equal to sat:Satellite/@rdf:about in the satellite file." + posElemUri, "CON-SAT009");
				}

				if(!posElem.equals("")) posElem = "<" + posElem + ">";
				// CON-SAT007 applies when the first ml pathname ends with the item file name. The
				// linked PIIs from the dataset and the xml-pii values from the item are compared
				// as ordered lists, so the same PIIs in another order also fail, as with [A, B]
				// against [B, A].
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
				// CON-SAT000: each schema-name of the item's xml-root entries must be a systemId
				// in satellite-schemas/satellite-catalog.xml, located through ResourceLocator.
				// When that file is absent, every schema-name is reported.
				String satCatalog = ResourceLocator.getResourcePath("satellite-schemas/satellite-catalog.xml");
				File SatCatalog = new File(satCatalog);
				NodeList satCatalogXml = evaluateNodeList("*:xml-root", inputxml);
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
			// CON-ITI001g and 001h apply only to journal items at stage S250, and each side that
			// has a number must match the other. Dataset e1 with an empty article value reports
			// 001g. Article e1 with an empty dataset value reports 001h. Two different non-empty
			// values report both.
			if(datasetName.equals("journal-item") && "S250".equals(checkDoi.get("stage")) &&  (!"".equals(articleNumberDataset) && articleNumberDataset != null) && ! articleNumberDataset.equals(articleNumberArticle)) {
				reports.put("The article number in the dataset.xml file (" + articleNumberDataset + ") must be the same as the article number in the article file ("  + articleNumberArticle  + ")." + wrapInAngleBrackets(articleNumberDatasetPos), "CON-ITI001g");
			}
			if(datasetName.equals("journal-item") && "S250".equals(checkDoi.get("stage")) && (!"".equals(articleNumberArticle) && articleNumberArticle != null) && ! articleNumberArticle.equals(articleNumberDataset)) {
				reports.put("The article number in the article file (" + articleNumberArticle + ") must be the same as the article number in the dataset.xml file ("  + articleNumberDataset  + ")." + wrapInAngleBrackets(articleNumberDatasetPos), "CON-ITI001h");
			}
			// PII mismatch codes depend on entry type and root: 001a for journal items, and 003a
			// for book items unless the root is layout-info. With ewXcrFormat off there are also
			// 002a for journal issues, 004a for book projects, 012a for book-metadata roots, and
			// PBR502 for layout-info book items.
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
				// CON-ITI012g applies from the schema-version threshold tested just above, for
				// book-metadata roots outside ew-xcr. The version between the BOOK-METADATA
				// markers loses its dots, so 'BOOK-METADATA 5.0.2 BOOK-METADATA' becomes 502 and
				// meets the 502 threshold. The rule is that a dataset DOI must equal the file DOI,
				// and without a dataset DOI the file must have none either.
				if(! ewXcrFormat) {
					if(datasetName.equals("book-project") && root.equals("book-metadata")) {
						String dtd2 = evaluateString("*:files-info/*:ml/*:dtd-version", dataset);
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

			// passPit turns false only on a book-item PIT mismatch (CON-ITI003e). It then
			// suppresses the per-ml DTD loop and the asset checks further down.
			boolean passPit = true;
			if(!root.equals("layout-info")) {
				// doiPath is the position of the unique-ids container, not of the DOI element
				// itself.
				String doiPath = evaluateString("(*:journal-item-unique-ids/@error-position|*:journal-issue-unique-ids/@error-position|*:book-item-unique-ids/@error-position|*:book-project-unique-ids/@error-position)", dataset);
				if(!doiPath.equals("")) doiPath = "<" + doiPath + ">";
				// Unlike the EWXOCS branch, DOI, JID and AID are compared exactly here, and a
				// value absent on one side counts as a mismatch.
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
					// ISSN and ISBN are compared only for journal issues and only outside ew-xcr.
					// issn1 is read again with the same expression as at the start of the method.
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
				// The PIT comparison ignores case: 001e for journal items, and 003e for book items
				// outside layout-info.
				if(! pit1.equalsIgnoreCase(pit2)) {
					if ((datasetName.equals("journal-item")))
						reports.put("The PIT in the dataset.xml file (" + pit1 + ") must be the same as the PIT in the article file (" + pit2 + ")." + pitPath, "CON-ITI001e");
					if ((datasetName.equals("book-item")) && ! root.equals("layout-info")) {
						reports.put("The PIT in the dataset.xml file (" + pit1 + ") must be the same as the PIT in the book item file (" + pit2 + ")." + pitPath, "CON-ITI003e");
						passPit = false;
					}
				}
				if(! ewXcrFormat) {
					// CON-ITI002e: any difference between dataset and issue hub in first or last
					// volume, first or last issue, or supplement gives one error for journal
					// issues.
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

					// The dataset-isbn option may end with its position in angle brackets, which
					// is split off. For example, '9780000000000<12:3>' gives isbn5 9780000000000
					// and isbnPath5 <12:3>.
					String isbn5 = checkDoi.get("dataset-isbn");
					String isbnPath5 = "";
					if (isbn5.matches(".*<[^>]+>$")) {
						isbnPath5 = isbn5.replaceFirst(".*(<[^>]+>$)", "$1");
						isbn5 = isbn5.replaceFirst("(.*)<[^>]+>$", "$1");
					}

					if(isbn5 != "" && ! isbn5.equals(isbn)) {
						if (datasetName.equals("book-item") && ! root.equals("book-metadata"))
							reports.put("The ISBN in the dataset.xml file (" + isbn5 + ") must be the same as the ISBN in the book item file (" + isbn + ")." + refPathPos, "CON-ITI004d");
						if(! ewXcrFormat) {
							// A book item outside book-metadata matches both this put and the
							// earlier CON-ITI004d put. Message and code are identical, so the map
							// keeps a single entry.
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
						// Per-ml DTD checks. PAGEBREAK files are skipped, and the whole loop is
						// skipped when passPit is false. The public identifier is reduced to its
						// version with the same regex as in the EWXOCS branch.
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

							// Outside journal issues, both the version part and the third (root)
							// part are compared, the root against xml-root ignoring case. Codes
							// follow the entry type and root in the same pattern as the PII
							// checks.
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
							// Journal issues compare only the version part, and only outside
							// ew-xcr.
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
			// Layout-info roots outside ew-xcr use the dtd-version of the second ml when its
			// purpose is PAGEBREAK, otherwise the first ml's. The version of a two-part value is
			// then compared with the public identifier for book projects.
			if(! ewXcrFormat && root.equals("layout-info")) {
				try {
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

			// CON-ITI006a: a journal item is reported when its PIT is in the first list, it is
			// neither a batch placeholder nor CRC, and its MAIN web-pdf has one of the three
			// bookmarked properties; such items need a PDF without bookmarks. CON-ITI006b is the
			// reverse for the second PIT list with FULL-TEXT weight: a MAIN web-pdf lacking all
			// three bookmarked properties is reported, except at stage S5.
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

			// assetCopy starts as every declared entity name. Each name matched by a dataset asset
			// is removed, so what remains at the end is declared but absent from the dataset.
			Map<String, String> assetCopy = new Hashtable<String, String>();
			assetCopy.putAll(assetTypes);

			if(!root.equals("layout-info") && passPit) {
				String position = null;
				// mainPathname is stored on the instance; checkIntraRefs reads it later to tag
				// intra-refs and to fill cachedResults.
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
				// The error code depends on the format: CONA-EXF002 under ew-xcr, CON-EXF002
				// otherwise.
				if(ewXcrFormat) error = "CONA-EXF002";
				else error = "CON-EXF002";
				// Each entity becomes 'name<parent>', for example 'fig1<ce:figure>', so the parent
				// element can be recovered for the IMAGE placement rules below.
				NodeList article = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", inputxml);
				ArrayList<String> assetEntries = new ArrayList<String>();
				for(int i = 0; i < article.getLength(); i++){
					entity = evaluateString(".", article.item(i));
					entityParent = evaluateString("@parent", article.item(i));
					assetEntries.add(entity + "<" + entityParent + ">");
				}
				NodeList asset = null;
				// Outside ew-xcr, MMC images and closed captions are left out here and handled by
				// the later checks on asset1. Under ew-xcr every asset is taken.
				if(!ewXcrFormat)
					asset = evaluateNodeList("*:files-info/*:ml/*:asset[*:type != 'IMAGE-MMC']"
						+ "[*:type != 'CLOSED-CAPTION-TTML'][*:type != 'CLOSED-CAPTION-VTT'][*:type != 'CLOSED-CAPTION-TXT']", dataset);
				if(ewXcrFormat)
					asset = evaluateNodeList("*:files-info/*:ml/*:asset", dataset);
				ArrayList<String> base = new ArrayList<String>();
				// check is false for stages O300, Q300 and E300, and for entry types outside the
				// five listed in severityOverride. In that case neither the asset loop nor the
				// leftover report runs.
				boolean check = severityOverride(stage, datasetName);
				if(check) {
					// Per dataset asset, name is the file's base name without extension and
					// pathParent is the pathname without extension. Outside ew-xcr, a second asset
					// with the same pathParent is reported, for example S1/main.assets/fig1.jpg
					// followed by S1/main.assets/fig1.tif.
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

							// IMAGE extensions: ew-xcr allows tif, fin, jpg, gif, png, svg, sml,
							// jc3, jc4 and eps, while other formats allow only tif, jpg and eps.
							if (category.equals("IMAGE") && ((ewXcrFormat && !extension.matches("^(tif|fin|jpg|gif|png|svg|sml|jc3|jc4|eps)$") ||
									(!ewXcrFormat && !extension.matches("^(tif|jpg|eps)$")))))
								reports.put(assetLog, error);
							// Under ew-xcr each asset type has its own extension list.
							// IMAGE-THUMBNAIL must be sml, IMAGE-COVER-H150 and H200 gif, H400 and
							// H768 jpg, and the MMC still types of a VIDEO entity follow their own
							// image lists.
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
							 // AUDIO entities accept only mp3 files.
							 if((category.equals("AUDIO")) && !(extension.matches("^(mp3)$"))){
								 reports.put(assetLog, error);
							}
							// VIDEO: ew-xcr allows mpg, mov, avi, mp4 or gif for type VIDEO and
							// flv for VIDEO-FLASH; other formats allow mp4 or gif.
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
							// Category and asset type must agree in both directions for AUDIO,
							// VIDEO, APPLICATION and XML. An entity of category AUDIO declared
							// with type VIDEO fails, and so does an IMAGE entity with type AUDIO.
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
								// Under ew-xcr the VIDEO category owns a family of types: VIDEO,
								// VIDEO-FLASH and the three IMAGE-MMC variants. A VIDEO entity
								// with any other type, or a non-VIDEO entity with one of these, is
								// reported. AUDIO, APPLICATION and XML must match their own type.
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

							// The matched name is removed from the parser's seen-elements
							// collection. Whatever is left there after this loop is reported as an
							// asset problem, so this removal has to happen before that report.
							ParserSettings.getInstance().getSeenElements().remove(name);
							if(category.equals("IMAGE")) {
								// For IMAGE entities, the entity's parent element decides which
								// types are allowed. The name is used as a regex that must cover
								// the entry up to its angle brackets, so 'fig1' matches
								// 'fig1<ce:figure>', and type1 becomes ce:figure.
								for(int j = 0; j < assetEntries.size(); j++) {
									String m = assetEntries.get(j);
									if (m.matches(name + "<[^>]+>$")) { // entity of this asset with its parent element
										String type1 = m.replaceFirst(".*<([^>]+)>", "$1");

										// Placement rules. A cover-image parent needs IMAGE-COVER,
										// or under ew-xcr one of the IMAGE-COVER-H variants.
										// Parents other than ce:e-component and cover-image need
										// IMAGE-CAP or IMAGE-NONCAP, or under ew-xcr IMAGE-CAP,
										// IMAGE-HIGH-RES, IMAGE-THUMBNAIL or IMAGE-DOWNSAMPLED.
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
							// A category outside AUDIO, VIDEO, APPLICATION, XML and IMAGE is
							// reported as well.
							if(! category.matches("(AUDIO|VIDEO|APPLICATION|XML|IMAGE)")) {
								reports.put(assetLog, error);
							}

							assetCopy.remove(name);
						}
						// Special case for file name cover_caption
						else if (name.equals("cover_caption")) {
							// Undeclared names get two exceptions: cover_caption must be typed
							// IMAGE-COVER-CAPTION and coverfig must be typed IMAGE-COVER. Any
							// other undeclared name is an error.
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

					// Reports every name still in the seen-elements collection after the matched
					// names were removed above.
					for(String z : ParserSettings.getInstance().getSeenElements()) {
						reports.put("Asset " + z
							+ " is missing, not declared or has an incorrect asset-type.", error);
					}
				}
				if(! ewXcrFormat) {
					NodeList asset1 = evaluateNodeList("*:files-info/*:ml/*:asset[*:type != 'IMAGE-CAP'][*:type != 'IMAGE-COVER']", dataset);
					ArrayList<String> assetNameError = new ArrayList<String>();
					String c = "";
					// The ISSN that decides whether closed-caption checks apply comes from the
					// item's jid-aid for article roots and from the issue properties otherwise.
					// isPathAllowed passes it to ContrastChecks.isLinked.
					if("article".equals(root))
						c = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:issn", dataset);
					else
						c = issn1;
					boolean closeCaption = isPathAllowed(c, checkDoi);
					// Per remaining asset, the base name is collected for the MMC pairing test
					// below, and IMAGE-MMC files need an image extension (CON-EXF006). When
					// captions apply, the TTML, VTT and TXT caption types need ttml, vtt and txt
					// respectively (CON-EXF014).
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
							// Checks that each VIDEO mp4 has the caption companions required at
							// this stage. XPath and validation failures are only logged.
							checkClosedCaptions(asset1, reports, checkDoi.get("stage"));
						} catch (XPathExpressionException xpe) {
							logger.error("Video verification method XPathExpressionException:" + xpe.getMessage());
						} catch (ValidationException ex) {
							logger.error("Video verification method VtoolException:" + ex.getMessage());
						}
					}
					// Every IMAGE-MMC asset needs another asset with the same base name.
					int countChild = 0;
					// countChild counts the assets with the same base name, the asset itself
					// included, so an IMAGE-MMC needs a count of at least 2. For example, mmc1.mp4
					// and mmc1.jpg give 2 for the jpg and pass, while a lone still.jpg typed
					// IMAGE-MMC gives 1 and is reported.
					for(int i = 0; i < asset1.getLength(); i++){
						String refName = evaluateString("*:pathname", asset1.item(i));
						position = evaluateString("*:pathname/@error-position", asset1.item(i));
						String assetType = evaluateString("*:type", asset1.item(i));
						if(!position.equals("")) position = "<" + position + ">";
						name = new File(refName).getName();
						int extensionIndex1 = name.lastIndexOf('.');
						String name2 = name.substring(0, extensionIndex1);
						for(int j=0;j<assetNameError.size();j++) {
							if(assetNameError.get(j).equals(name2)) {
								countChild++;
							}
						}
						if (assetType.equals("IMAGE-MMC") && countChild < 2) {
								reports.put("The base name of IMAGE-MMC asset " + refName + " should be the same as the base name of its MMC file, "
					+ "and its extension should be one of the image extensions." + position, "CON-EXF006");
						}
						countChild = 0;
					}
				}
				// Declared names never matched by a dataset asset are reported with the MAIN ml
				// position, but only when check allowed the asset loop to run.
				for (Object assetLeft : assetCopy.keySet()) {
					if(check) {
						reports.put("Asset " + assetLeft
							+ " is missing, not declared or has an incorrect asset-type." + position2, error);
					}
				}

				Map<String, Integer> mlInfo = new Hashtable<String, Integer>();
				// The strip-in file names on disk (fp excluded) and the strip-in names declared in
				// the item are both lower-cased into the key sets of two maps, so the comparison
				// ignores case.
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
					// Unlike the EWXOCS branch, ce:math parents count here too.
					if (strip.equals("math") || strip.equals("ce:math")  || strip.equals("mml:math") || strip.equals("tgroup") || strip.equals("ce:marker"))
						asxmlMapper.put(refStrip.toLowerCase(), k);
				}
				String errorCode5 = "CON-EXF005a";
				String differentImages = "";
				// CON-EXF005a lists the names found on only one side, joined with ', '. For
				// example, disk a.gif and b.gif against declared b.gif and c.gif gives 'a.gif,
				// c.gif', in Hashtable iteration order.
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
				// CON-ITI009: a journal or book item with weight CONTENTS-ENTRY-ONLY must not have
				// a body, as reported by the item's xml-body flag.
				String position = evaluateString("*:files-info/*:ml/*:weight[. = 'CONTENTS-ENTRY-ONLY']/@error-position", dataset);
				if(!position.equals("")) position = "<" + position + ">";
				if(evaluateBoolean("*:files-info/*:ml/*:weight[. = 'CONTENTS-ENTRY-ONLY']", dataset) && evaluateBoolean("*:xml-body[. = 'true']", inputxml))
					reports.put("An item with weight CONTENTS-ENTRY-ONLY must not have a body." + position, "CON-ITI009");
			}

			if(! ewXcrFormat && datasetName.equals("book-project") && root.equals("book-metadata")) {
				// CON-ITI012c: outside ew-xcr, a book-metadata web-pdf must be DISTILLED OPTIMIZED
				// BOOKMARKED.
				String pdfName = evaluateString("*:files-info/*:web-pdf/*:pdf-property", dataset);
				String webPos = evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position", dataset);
				if(!webPos.equals("")) webPos = "<" + webPos + ">";
				if(!pdfName.equals("DISTILLED OPTIMIZED BOOKMARKED"))
					reports.put("The web-pdf file should be DISTILLED OPTIMIZED BOOKMARKED." + webPos, "CON-ITI012c");
			}

			// CON-CON048 at stage S280: a non-empty collection ISBN must equal the item ISBN.
			if(datasetName.equals("book-item") && "S280".equals(checkDoi.get("stage")) && (! isbnCollection.equals("") && ! isbnCollection.equals(isbn))) {
				String position = evaluateString("*:book-item-unique-ids/*:collection-item-id/*:isbn/@error-position", dataset);
				reports.put("The ISBN in the dataset.xml file (" + isbnCollection + ") must be the same as the ISBN in the book item file (" + isbn + ")." + wrapInAngleBrackets(position), "CON-CON048");
			}

			if(! root.equals("layout-info")) {
			    String path = "|";
			    NodeList element = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", inputxml);
			    ZipChecker checkzip = new ZipChecker();
				// The external entity extension and size checks use baseName as the assets folder
				// stem and root2 as the code suffix.
				reports.putAll(checkExternalFiles(inputxml, mdr, baseName, root2));
			    for(int it = 0; it < element.getLength(); it++) {

					entity = evaluateString("@parent", element.item(it));
					String pathName = evaluateString(".", element.item(it));
					String extensionNode = evaluateString("@position", element.item(it));
					String path2 = "";
					File path1 = null;
					path1 = new File(mdr.getParent());
					String dir1 = baseName + ".assets";

					// The assets folder is listed again for each entity. For ce:e-component
					// entities, every file whose name starts with the entity name is examined.
					File[] list2 = new File(path1, dir1).listFiles();
					if(list2 != null) {
						for (int i = 0; i < list2.length; i++) {
							path2 = list2[i].getName();
							if (entity.equals("ce:e-component") && !path2.equals("fp")
									&& path2.startsWith(pathName)) {
								// A kmz file must be a valid zip file holding exactly one kml file.
								if (path2.endsWith(".kmz") && datasetName.equals("journal-item")) {
									checkzip.scan(list2[i]);
									// A kmz must open as a non-empty archive with exactly one
									// kml entry.
									if (!checkzip.isNonEmpty() || checkzip.getEntryCount() != 1) {
										reports.put("This kmz file is not a valid zip file or it does not contain exactly one file with extension kml."
												+ "<" + extensionNode + ">", "EXF505|" + root2);
									}
								}
								if (path2.endsWith(".mp4") && datasetName.equals("journal-item")) {
									try {
										// EXF506 and EXF507a to EXF507e apply to journal-item mp4
										// files. Codec support is checked first; frame size, frame
										// rate, field order, moov header and audio rate are
										// checked only when no configured EXF507 entry exempts the
										// JID.
										Mp4Inspector mp4Video = new Mp4Inspector(list2[i]);
										mp4Video.collectAudioInfo();
										boolean check2 = false;
										// The EXF507 checks are skipped when the JID matches a configured value.
										if (Vtool.xmlConfigNode != null) {
											// Config check entries are selected by testing their
											// @id as a regex against EXF507. The item JID must
											// match the values regex of one of them to set check2
											// and skip the EXF507 group.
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
										if (mp4Video.hasSupportedCodec() == false) {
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
										// A failure while inspecting the video is reported as an
										// EXF506 codec error, plus an informational message with
										// an empty code that carries the exception text when there
										// is one.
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
			    // The strip-in checks receive the '|' seed for the on-disk name list, root2 as
			    // extra info, the dataset node as root (so codes get a '|' suffix) and checkDoi as
			    // the existing-errors map. The method fills and returns the instance errors map,
			    // so everything in that map is copied into reports.
			    reports.putAll(checkStripInsAndAltImages(stripinNode, publicIdentifier, path, root2, mdr, baseName, dataset, checkDoi, root1));
			}
		}
		// The raw text file must be a plain text file.
		if(ewXcrFormat) {
			// ew-xcr raw-text check: the file is found by its last name component beside the item
			// file. The magic-number detector is registered before each detection, and detection
			// errors add a message with an empty code.
			String rawText = evaluateString("*:files-info/*:raw-text/*:pathname", dataset);
			String position2 = evaluateString("*:files-info/*:raw-text/*:pathname/@error-position", dataset);
			if(! position2.equals("")) position2 = "<" + position2 + ">";
			String refName = new File(rawText).getName();
			File dir = new File(mdr.getParent());
			File rawFile = new File(dir.toURI().resolve(refName));
			String mimeType = "";
			Collection<?> mimeTypes = new ArrayList<Object>();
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
			// When detection reports application/octet-stream, the type is guessed from the file
			// name with every 'raw' replaced by 'txt'. For example, S1.raw becomes S1.txt, so the
			// guess follows the txt extension.
			if(mimeType.equals("application/octet-stream")) {
				String contentType = rawFile.toString();
				contentType = contentType.replaceAll("raw", "txt");
				mimeType = URLConnection.guessContentTypeFromName(contentType);
			}
			// CONA-EXF009 when a raw file name exists and the type is known but is not text/plain.
			if (refName.length() > 0 && mimeType != null && (! mimeType.equals("text/plain") || mimeType.equals("text/rtf")))
					reports.put("Raw files should be plain text files, MIME type text/plain and not RTF files." + position2,
					"CONA-EXF009");
		}

		return reports;
	}

	/**
	 * Closed-caption checks apply when the ContrastChecks singleton reports the given ISSN as
	 * linked.
	 */
	private static boolean isPathAllowed(String entryName, Map<String, String> options) throws IOException {
		return ContrastChecks.getInstance().isLinked(entryName);
	}

	/**
	 * Finds VIDEO assets whose pathname ends in mp4 and checks, by file stem, that their caption
	 * companions are declared. The third parameter receives the stage from validateItem.
	 */
	private void checkClosedCaptions(NodeList fileNodeList,
                                     Map<String, String> errors, String publicationType) throws XPathExpressionException, SAXException, IOException, ValidationException {

		String pathname;
		String assetClass;

		for (int i = 0; i < fileNodeList.getLength(); i++) {
			if ((pathname = (String) xpath.evaluate("*:pathname",
					fileNodeList.item(i), XPathConstants.STRING)) == null) { continue; }

			// assetClass is the pathname when the asset's type is exactly VIDEO and empty
			// otherwise, so this test selects VIDEO mp4 assets.
			if (pathname.endsWith("mp4")&&(!(assetClass = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(VIDEO)$')]]",
					fileNodeList.item(i), XPathConstants.STRING)).isEmpty())) {
				String fileName=getFileStem(assetClass);
				ArticleXmlChecker.checkClosedCaptionExists(errors, publicationType, fileName, fileNodeList, this.xpath);
			}						
		}
	}

	/**
	 * Scans the non-VIDEO assets that share the video's stem. Stage S100 requires a
	 * CLOSED-CAPTION-TTML. S200, S250 and S300 require TTML, VTT and TXT, with each missing one
	 * reported separately under CON-EXF013a. Other stages require nothing. For example, at stage
	 * S250 with video mmc1.mp4 and assets mmc1.ttml and mmc1.vtt typed accordingly, only the TXT
	 * message is added.
	 */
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

			if (!assetClass.isEmpty()) { continue; }

			String name = getFileStem(pathname);

			// search for same name (stem)
			if (name.equals(fileName)) {
				String type = (String) xpath.evaluate("*:type",fileNodeList.item(j), XPathConstants.STRING);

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

	/**
	 * The stem is the text after the last '/' up to the first '.', so S1/main.assets/mmc1.en.vtt
	 * gives mmc1. A null pathname gives an empty stem.
	 */
	private static String getFileStem (String pathname) {
		String fileStem = "";

		if (pathname != null) {

			fileStem = pathname.substring(pathname.lastIndexOf("/") + 1);
			fileStem = fileStem.substring(0, (fileStem.indexOf(".")));

		}
		return fileStem;
	}

	/**
	 * Checks the files in '<pii>.assets' beside itemZipFile against each declared external entity.
	 * Extension rules come from the EXF508 section of the JSON config, keyed by the entity's
	 * xlink-role, and ce:e-component files also get size limits. A non-empty id is appended to
	 * every code as '|id'.
	 */
	public final Map<String, String> checkExternalFiles(Node root, File itemZipFile, String pii, String id) throws IOException {
		String extraInfo = "".equals(id) ? "" : "|" + id;
		NodeList externalFileList = evaluateNodeList("*:xml-external-entities/*:xml-external-entity", root);
		Map<String, String> errors = new Hashtable<String, String>();

		for (int i = 0; i < externalFileList.getLength(); i++) {

			String type = evaluateString("@parent", externalFileList.item(i));
			String fileName = evaluateString(".", externalFileList.item(i));
			String fileLocation = evaluateString("@position", externalFileList.item(i));
			String fileRole = evaluateString("@xlink-role", externalFileList.item(i));
			// The JSON config is loaded once per entity. Its EXF508 section maps roles to allowed
			// extension lists and holds the shared message text under 'message'.
			Map<String, Object> externalFileChecks = JsonUtils.loadResourceMap("config/xml/externalfile-checks.json");
			Map<String, Object> checksForEXF508 = ArgumentReader.asObjectMap(externalFileChecks.get("EXF508"));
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
						// Extension rule for files named '<entity>.<ext>'. Caption files (ttml,
						// vtt, txt) under ce:e-component are exempt. An extension missing from the
						// role's list is EXF508, and so is a non-empty role with no list in the
						// config; an empty role with no list passes.
						if ((!(filename.endsWith("ttml") || filename.endsWith("vtt") || filename.endsWith("txt")) || (!type.equals("ce:e-component"))) && (filenameFull.startsWith(fileName + "."))) {
							List<String> allowedExtensions = ArgumentReader.asStringList(checksForEXF508.get(fileRole));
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

						// Sizes are in binary megabytes: 500 MB is 524,288,000 bytes and 150 MB is
						// 157,286,400. Above 500 MB only the EXF503a error is added. Above 150 MB
						// and up to 500 MB the EXF503b warning is added, so a 200 MB file yields
						// just the warning.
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

	/**
	 * Validates strip-in images and their altimg references. It first lists '<pii>.stripin' beside
	 * stripinZipFile, appending each name to the pipe list and flagging zero-byte files
	 * (CON-EXF011) and files with equal checksums (CON-EXF010). It then checks each declared
	 * strip-in's name format and existence and, for markers, their height. Results go into the
	 * instance errors map, which is also the return value.
	 */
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
						if (!directoryListing[j].getName().equals("fp")) {
							stripinFilenames += (directoryListing[j].getName() + "|");
							String checkSum=calculator.calculate(directoryListing[j]);
							dupPath = directoryListing[j].getParent();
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

			extraInfo = (root != null ? "|" + extraInfo : "");
			for (int i = 0; i < imageAltimgNodes.getLength(); i++) {
				nodeName = evaluateString("@parent", imageAltimgNodes.item(i));
				fileLocation = evaluateString("@position", imageAltimgNodes.item(i));				
				nodeValue = evaluateString(".", imageAltimgNodes.item(i));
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

					if (!stripinFilenames.matches(".*\\|" + nodeValue + "\\|.*"))
						errors.put("The 'altimg' or 'altimg-small' attribute of element '" + nodeName
								+ "' contains a file that does not exist." + "<" + fileLocation + ">", "EXF502b" + extraInfo);
					else {
						if (root != null && nodeName.equals("ce:marker") && nodeValue.endsWith(".gif")) {
							if (fullDtdVersion.startsWith("-//ES//DTD journal article DTD version 5.")) {
								errors.putAll(checkMarkerHeight(new File(stripinZipFile.getParent(), pii + ".stripin/" + nodeValue), imageAltimgNodes.item(i), fileLocation, extraInfo, errors2)); // altimg or altimg-small
							}
						}
					}
				}

				if (nodeName.equals("ce:marker")) {
					String attrName=evaluateString("@name", imageAltimgNodes.item(i));
					if (fullDtdVersionNumber >= 560) {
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
			buffer.append(fileLocation + mainPathname + "&" + matchingFile + "=");	
			String cfilePath = matchingFile.replaceAll("(.*?)#.*", "$1");
			if (!(allPaths.contains(cfilePath))) {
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
			sb.append(elementId + "=");
		}

		if (!xmlRoot.equals("layout-info")) {
			pathAliases.put(pii, sb.toString());

			if (!doi.equals("")) {
				cachedValues.put(doi, sb.toString());
			}
		}

		return pathAliases;
	}

	public final Map<String, String> checkArticleNumbers(Node root, Map<String, String> pathAliases){
		String articleNumber = evaluateString("*:xml-article-number", root);
		String pii = evaluateString("*:xml-pii", root);		
		Map<String, String> errors = new Hashtable<String, String>();
		for (Entry<String, String> entry : pathAliases.entrySet()) {
			if(entry.getKey().equals(pii)) {	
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

	/**
	 * Validates that all web-pdf and cover image file references are present in both the book metadata file and the dataset,
	 * and that the dataset contains the COMPLETE-PF and COMPLETE-CE WOBL files.
	 */
	public final Map<String, String> checkWoblCovers (Node webPdfNodeList,NodeList webPdfWoblNodeList,
			NodeList coverImgBLOB, final String referenceYear) throws XPathExpressionException {
	    String s_webPdf = "";
		String s_cover = "";		
    	Map<String, String> errMap = new Hashtable<String,String>();
 
    	final NodeList coverImageNodeList = evaluateNodeList("descendant::*:files-info/*:ml/*:asset[*:type = 'IMAGE-COVER']", webPdfNodeList);
    	final NodeList webPdfNodeList1 = evaluateNodeList("descendant::*:files-info/*:web-pdf", webPdfNodeList);
    	
    	final String pathErrorPositionName = wrapInAngleBrackets(evaluateString("*:files-info/@error-position", webPdfNodeList));
    	final List<String> webPdfNodesStorname 	          = new ArrayList<String>();
    	final List<String> webPdfWoblNames 	              = new ArrayList<String>();
    	final List<String> coverImgStorname 	          = new ArrayList<String>();
	    final List<String> coverImgBlobNames 	          = new ArrayList<String>();
	    final List<String> coverImgErrorPos 	          = new ArrayList<String>();
	    final List<String> coverImgStdname 	              = new ArrayList<String>();
	    final List<String> webPdfNodesErrorPos 	          = new ArrayList<String>();
	    final List<String> webPdfNodesStdname             = new ArrayList<String>();
		final List<String> webPdfNodesPurpose             = new ArrayList<String>();
	    
    	for(int i=0; i<webPdfNodeList1.getLength();i++){
    		final String imageFilePathname   = evaluateString("*:pathname", webPdfNodeList1.item(i));
    		final String webPdfPurpose       = evaluateString("*:purpose", webPdfNodeList1.item(i));
    		final String fileErrorPosition   = evaluateString("*:pathname/@error-position", webPdfNodeList1.item(i));
		
    		webPdfNodesStdname.add(imageFilePathname);
    		webPdfNodesErrorPos.add(fileErrorPosition);
    		webPdfNodesStorname.add(imageFilePathname.substring(imageFilePathname.lastIndexOf("/")+1, imageFilePathname.length()));
    		webPdfNodesPurpose.add(webPdfPurpose);
    		
    			 for(int k=0; k<webPdfWoblNodeList.getLength();k++){
    				 Node node = webPdfWoblNodeList.item(k);	 
					 String webPdfWoblnodeText = xpath.evaluate("*:file-name", node);
    				 webPdfWoblNames.add(webPdfWoblnodeText);
    				
    			 }
    	}
    	
    	
    	if(!"".equals(referenceYear) && Integer.parseInt(referenceYear) == 2015 && (!webPdfNodesPurpose.contains("COMPLETE-PF") || !webPdfNodesPurpose.contains("COMPLETE-CE"))){
    		 errMap.put("This O300 dataset might need a COMPLETE-PF and a COMPLETE-CE WOBL file. Please check."+pathErrorPositionName,"warning:CON-CON042a");
    	  }
	   if(!"".equals(referenceYear) && Integer.parseInt(referenceYear) > 2015 && (!webPdfNodesPurpose.contains("COMPLETE-PF") || !webPdfNodesPurpose.contains("COMPLETE-CE"))){
  		 errMap.put("This O300 dataset must contain a COMPLETE-PF and a COMPLETE-CE WOBL file."+pathErrorPositionName,"CON-CON042b");
  	  }

	 	// Validates that all web-pdf files are present in both the metadata and file list xml.
	 	// 1st check all web-pdf filenames which are present in the WOBL list, if they are not part of the metadata return an error.
	 	
	 	for(int i=0; i<webPdfWoblNames.size() ;i++){
	 		
	 		if(!webPdfNodesStorname.contains(webPdfWoblNames.get(i))){	
				errMap.put("Web-pdf "+webPdfWoblNames.get(i)+" must be present in the book metadata file and in the dataset.", "CON-HUB006b");
			}
		 }
	 	
	 	 
	 	// Validates that all web-pdf files which are present in the metadata are also part of the dataset.
	 	
	 	for(int i=0; i<webPdfNodesStorname.size() ;i++){
			if(!webPdfNodesErrorPos.get(i).equals("")){
				 s_webPdf = "<"+webPdfNodesErrorPos.get(i)+">";
			}
	 		if(!webPdfWoblNames.contains(webPdfNodesStorname.get(i))){
				errMap.put("Web-pdf "+webPdfNodesStdname.get(i)+" must be present in the book metadata file and in the dataset."+s_webPdf, "CON-HUB006b");
			}
		 }
	 	
	 	// Validates that all cover image files which are present in the dataset are also part of the meta data.
	 	for(int i=0; i<coverImageNodeList.getLength();i++){
    		
    		final String imageFilePathname2 = evaluateString("*:pathname", coverImageNodeList.item(i));
    		final String coverImgPathErrPos = evaluateString("*:pathname/@error-position", coverImageNodeList.item(i));

    		
    		coverImgErrorPos.add(coverImgPathErrPos);
	 		coverImgStdname.add(imageFilePathname2);
	 		coverImgStorname.add(imageFilePathname2.substring(imageFilePathname2.lastIndexOf("/")+1, imageFilePathname2.length()));
    		
    			 for(int k=0; k<coverImgBLOB.getLength();k++){
    				 
    				 Node node = coverImgBLOB.item(k);	 
    				 final String coverImageBlobText  = xpath.evaluate("*:file-name", node);
    				 coverImgBlobNames.add(coverImageBlobText);
    			 }
			}
	 	 for(int i=0; i<coverImgBlobNames.size() ;i++){
	 		 if(!coverImgStorname.contains(coverImgBlobNames.get(i))){	
					errMap.put("Cover image "+coverImgBlobNames.get(i)+" must be present in the book metadata file and in the dataset.", "CON-HUB006a");
				}
			 }
	 		
	 	// Validates that all cover image files which are present in the metadata are also part of the dataset.
	 	 for(int i=0; i<coverImgStorname.size() ;i++){
	 		if(!coverImgErrorPos.get(i).equals("")){
				 s_cover = "<"+coverImgErrorPos.get(i)+">";
			}
	 		if(!coverImgBlobNames.contains(coverImgStorname.get(i))){
				errMap.put("Cover image "+coverImgStdname.get(i)+" must be present in the book metadata file and in the dataset."+s_cover, "CON-HUB006a");
			}
		 }	 
	 	
    	return errMap;

	}

	/**
	 * Validates that all epub and cover image file references are present in both the epub metadata file and the dataset.
	 */		
    public final Map<String, String> checkEpubCovers (Node epubNodeList,NodeList epubWoblNodeList,NodeList coverImgBLOB) throws XPathExpressionException {
    	String s_cover = "";
		String s_epub = "";
		
    	final List<String> coverImgStorname 	 = new ArrayList<String>();
    	final List<String> coverImgBlobNames 	 = new ArrayList<String>();
    	final List<String> coverImgStdname 		 = new ArrayList<String>();
   	
    	Map<String, String> errMap = new Hashtable<String,String>();
    	final List<String> coverImgStdErrorPos 	 = new ArrayList<String>();
	   
    	final NodeList epubFileNodes = evaluateNodeList("descendant::*:files-info/*:epub", epubNodeList);
    	final List<String> epubNodesStorname 	 = new ArrayList<String>();
    	final List<String> epubWoblNames  	     = new ArrayList<String>();
    	final List<String> epubNodesStdErrorPos  = new ArrayList<String>();
    	final List<String> epubNodesStdname 	 = new ArrayList<String>();
    	
    	
    	for(int i=0; i<epubFileNodes.getLength();i++){
		
    		final String imageFilePathname   = evaluateString("*:pathname", epubFileNodes.item(i));
    		final String epubpathErrorPos    = evaluateString("*:pathname/@error-position", epubFileNodes.item(i));
    		epubNodesStdname.add(imageFilePathname);
    		epubNodesStdErrorPos.add(epubpathErrorPos);
    		epubNodesStorname.add(imageFilePathname.substring(imageFilePathname.lastIndexOf("/")+1, imageFilePathname.length()));
	    		
    			 for(int k=0; k<epubWoblNodeList.getLength();k++){
    				 
    				 Node node = epubWoblNodeList.item(k);
					 String epubWoblText = xpath.evaluate(".",node);  
    				 epubWoblNames.add(epubWoblText);
    			 }
    	}
	    
	 	// Validates that all epub files are present in both the metadata and file list xml.
	 	// 1st check all epub filenames which are present in the WOBL list, if they are not part of the metadata return an error.
	 	
	 	for(int i=0; i<epubWoblNames.size() ;i++){
	 		
	 		if(!epubNodesStorname.contains(epubWoblNames.get(i))){
	 			errMap.put("Epub file "+epubWoblNames.get(i)+" must be present in the epub metadata file and in the dataset.", "CON-HUB007b");
			}
		 }
	 	
	 	
	 	// Validates that all epub files which are present in the metadata are also part of the dataset.
	 	for(int i=0; i<epubNodesStorname.size() ;i++){
			if(!epubNodesStdErrorPos.get(i).equals("")){
				s_epub = "<"+epubNodesStdErrorPos.get(i)+">";
			}
	 		if(!epubWoblNames.contains(epubNodesStorname.get(i))){
	 			errMap.put("Epub file "+epubNodesStdname.get(i)+" must be present in the epub metadata file and in the dataset."+s_epub, "CON-HUB007b");
			}
		 }
	 	final NodeList coverImageNodeList = evaluateNodeList("descendant::*:files-info/*:ml/*:asset[*:type = 'IMAGE-COVER']", epubNodeList);
	 	// Validates that all cover image files which are present in the dataset are also part of the meta data.
	 	for(int i=0; i<coverImageNodeList.getLength();i++){

    		final String imageFilePathname2 = evaluateString("*:pathname", coverImageNodeList.item(i));
    		final String coverImgPathErrPos = evaluateString("*:pathname/@error-position", coverImageNodeList.item(i));
    		
    		
    		coverImgStdErrorPos.add(coverImgPathErrPos);
    		coverImgStdname.add(imageFilePathname2);
    		coverImgStorname.add(imageFilePathname2.substring(imageFilePathname2.indexOf("/")+1, imageFilePathname2.length()));
	    		
    			 for(int k=0; k<coverImgBLOB.getLength();k++){
    				 Node node = coverImgBLOB.item(k);	
					 String coverImageBlobText  = xpath.evaluate("*:file-name", node);
    				 coverImgBlobNames.add(coverImageBlobText);
    			 }
				}
			 
			 for(int i=0; i<coverImgBlobNames.size() ;i++){
				
				 if(!coverImgStorname.contains(coverImgBlobNames.get(i))){	
					    errMap.put("Cover image "+coverImgBlobNames.get(i)+" must be present in the epub metadata file and in the dataset.", "CON-HUB007a");
					}
				 
			 }
			 
			 for(int i=0; i<coverImgStorname.size() ;i++){
				 if(!coverImgStdErrorPos.get(i).equals("")){
					 s_cover = "<"+coverImgStdErrorPos.get(i)+">";
					}
					
					 if(!coverImgBlobNames.contains(coverImgStorname.get(i))){
						 errMap.put("Cover image "+coverImgStdname.get(i)+" must be present in the epub metadata file and in the dataset."+s_cover, "CON-HUB007a");
					}
			 }
    	
    	return errMap;

	}

    /*CON-EXF007a, CON-EXF008a and CON-EXF008b*/
	/**
	 * Check that the cover image resolution, height and width match their metadata.
	 */
	public final Map<String, String> checkImageResolution (Node rootquestXml, Node metaRootquestXml, Map<String, String> metadataMap,Map<String, String> bookMap) {
	    final Map<String, String> errMap = new Hashtable<String,String>();
	    final NodeList coverImageNodeList = evaluateNodeList("descendant::*:files-info/*:ml/*:asset[*:type = 'IMAGE-COVER']", rootquestXml);
 
	    for(int j=0; j<coverImageNodeList.getLength();j++){
	    	
	    	String s_errPos = evaluateString("*:pathname/@error-position", coverImageNodeList.item(j));
	    	
	    	if(!s_errPos.equals("")){
	    		 s_errPos = "<"+s_errPos+">";
				}
	    	
	    	final String imageFilePathname = evaluateString("*:pathname", coverImageNodeList.item(j));
	    	final String filename = imageFilePathname.substring(imageFilePathname.lastIndexOf("/") +1, imageFilePathname.length());
	    	
	    	final String resolution = evaluateString("*:image-info/*:resolution", metaRootquestXml);
	    	final String height = evaluateString("*:image-info/*:height", metaRootquestXml);
	    	final String width = evaluateString("*:image-info/*:width", metaRootquestXml);
	    	
	    	for (final Map.Entry<String, String> entry : metadataMap.entrySet())
	    	{
	    		if(bookMap.containsKey("book-metadata")){
	    			if(entry.getKey().equals(filename) && !entry.getValue().equals(resolution)){
	    				errMap.put("The DPI value in attribute 'scan-dpi' ("+entry.getValue()+") is unequal to the actual DPI ("+resolution+")."+s_errPos, "CON-EXF007a");
	    			}
	    		}
	    		if(bookMap.containsValue("E300")){
	    			if(entry.getKey().toString().contains("_") && entry.getKey().toString().substring(0, entry.getKey().toString().lastIndexOf("_")).equals(filename)) {                              
	    				if(entry.getKey().toString().endsWith("_h")){
	    					if(!entry.getValue().equals(height)){
	    						errMap.put("The value in attribute 'height' ("+entry.getValue()+") is unequal to the actual height ("+height+")."+s_errPos, "CON-EXF008a");
	    					}
	    				}else if(entry.getKey().toString().endsWith("_w")){
	    					if(!entry.getValue().equals(width)){
	    						errMap.put("The value in attribute 'width' ("+entry.getValue()+") is unequal to the actual width ("+width+")."+s_errPos, "CON-EXF008b");
	    					}
	    				}
	    			}
	    		}
	    	}
	    	
	    }
		return errMap;
	}

	public final Map<String, String> checkCrossMarkUrl (final Node nodeJournalItem, final Node nodePdfVersion,
			final Node nodePdfLink, Map<String, String> bookMap) {
 
		Map<String, String> errMap = new Hashtable<String,String>();
		final String pdfVersionTxt = evaluateString("*:pdf-version", nodePdfVersion);
		List<String> listPdfLink=new ArrayList<String>();
		final double pdfVer = parsePdfVersion(pdfVersionTxt);
		final String nodeJournalItemText = evaluateString("name()", nodeJournalItem);
		
		if(nodeJournalItemText.equals("journal-item") && pdfVer >= 6.3) {
			String s_crossMarkError;
			final String doiTagTxt = evaluateString("*:journal-item-unique-ids/*:doi",nodeJournalItem);
			final String journalItemTagTxt = evaluateString("@type",nodeJournalItem);
			final String errorPos = evaluateString("*:pathname/@error-position", nodePdfVersion);
			final String pitText = evaluateString("*:journal-item-properties/*:pit",nodeJournalItem);
			final String nodePdfLinkText = evaluateString("*:pdf-link", nodePdfLink);
			final String crossMarkLink = "http://crossmark.crossref.org/dialog/?doi="+doiTagTxt+"&domain=pdf";
			listPdfLink .add(crossMarkLink);
			s_crossMarkError = wrapInAngleBrackets(errorPos);
			final String rootquestNodeTxt = evaluateString("name()", nodePdfVersion);
			
			if(rootquestNodeTxt.equals("web-pdf")){
				String message = "The web PDF file must contain a correctly formatted CrossMark URL on the first page."+s_crossMarkError;
				if(bookMap.containsKey("crossmark")){
					if(!listPdfLink.contains(nodePdfLinkText) && !("batch-placeholder".equals(journalItemTagTxt))){
						if (!isSpecialItemType(pitText))
							errors.put(message,"CON-PDF001");
						// From here on the shared error map is filled and returned.
						errMap = errors;
					}
					if(isSpecialItemType(pitText) || "batch-placeholder".equals(journalItemTagTxt)){
						final NodeList webPdfWoblNode = evaluateNodeList("*:pdf-link", nodePdfLink);
						boolean k=false;
						message = "The web PDF file must contain a correctly formatted CrossMark URL on the first page."+s_crossMarkError;
						if(webPdfWoblNode.getLength()==0){
							errMap.put(message,"CON-PDF003");      
						}
						for(int i=0;i<webPdfWoblNode.getLength();i++){
							String pdfLinkText = evaluateString(".",webPdfWoblNode.item(i));
							String s_id = "";
							if(pdfLinkText != null && !"".equals(pdfLinkText) && pdfLinkText.contains("=") && pdfLinkText.contains("&")){
								s_id = pdfLinkText.substring(pdfLinkText.indexOf("=")+1, pdfLinkText.indexOf("&"));
							}	
							
							k=pdfLinkText.startsWith("http://crossmark.crossref.org/dialog/?doi=") && pdfLinkText.endsWith("&domain=pdf");
							if(!k || !s_id.matches("10.\\d{4}/.*")){
								errMap.put(message,"CON-PDF003");
							}
						}
					}
				}
				if(nodePdfLinkText.startsWith("http://crossmark.crossref.org/dialog/?doi=") && !bookMap.containsKey("crossmark")){
					errMap.put("This item must be CrossMarked as its PDF file contains a CrossMark URL."+s_crossMarkError, "CON-PDF002");
				}
			}
		}
		return errMap;
	}

	/**
	 * Checks whether the item type (pit) is ABS, COR or PGL.
	 */
	private static boolean isSpecialItemType(String type) {
		return ("ABS".equals(type) || 
				"COR".equals(type) ||
				"PGL".equals(type));
	}

	/**
	 * parse the pdf version value.
	 */
	private static double parsePdfVersion(String txt)
	{
		double pdfValue = 0.0;
	
		// Drops a leading numeric token followed by a space and keeps only the first decimal point.
		if(!"".equals(txt))
		{
		   String versionText=txt.replaceFirst("^[0-9.]+ ", "");
		   int indexnum = versionText.indexOf(".");
		   pdfValue = Double.parseDouble(versionText.substring(0, indexnum+1)+versionText.substring(indexnum).replaceAll("\\.", ""));
		}
	
		return pdfValue;
	}

	public final Map<String, String> checkCopyrightStatus(final Node itemNode, final Node fileNode, final Node metaNode,
			Node hubNode, File editorialXml, boolean checkXmp, Map<String, String> datasetData,
			Map<String, String> options, Document hubXml, File datasetXml) {
		Map<String, String> errorCodeAndMessage = new Hashtable<>();
		if (editorialXml != null) {
			String editorialXmlFile = editorialXml.toString();
			editorialXmlFile = editorialXmlFile.replace("&", "&amp;");
			editorialXml = new File(editorialXmlFile);
		}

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
					String srcPdfVer = pdfVersionFull.replaceFirst(" [0-9.]+$", "");
					String xmpPdfVer = evaluateString("*:pdf-version", metaNode);
					String pdfVersionErrorPos = evaluateString("*:pdf-version/@error-position", fileNode);
					if (purpose.equals("MAIN") || purpose.equals("MAIN-ABRIDGED")) {
						if (!pdfVersionErrorPos.equals("")) {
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
					NodeList itemNodes = evaluateNodeList("(*:hub-information/*:hub-item|*:print-information/*:print-item)", hubNode);

					Boolean printTrimSizeExists = evaluateBoolean("*:print-information/*:print-trim-size", hubNode);
					String hubTrimSizeW_CXH = (printTrimSizeExists) ? evaluateString("*:print-information/*:print-trim-size", hubNode) : "";
					String hubTrimUnit = evaluateString("*:print-information/*:print-trim-size/@unit", hubNode);
					for (int i = 0; i < itemNodes.getLength(); i++) {
						String hubPii = evaluateString("*:hub-item-pii", itemNodes.item(i));
						if (evaluateString("name()", fileNode).equals("print-pdf")) {
							String printPdfName = evaluateString("*:pathname", fileNode);
							String hubPrintPdfName = evaluateString("*:print-item-name", itemNodes.item(i));
							if (printPdfName.matches(".+/" + hubPrintPdfName + "$")) {
								hubNumOfPages = evaluateString("*:print-item-pages", itemNodes.item(i));
								String itemType2 = evaluateString("@type", itemNodes.item(i));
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
							if (!piiPrintItem.matches("(RET|REM|DUP)")) {
								hubNumOfPages = evaluateString("*:hub-item-pages", itemNodes.item(i));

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
								if (hubNumOfPages.equals("1")) {
									hubLastPage = hubFirstPage;
								}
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
											if (("HUB527".matches(evaluateString("@id", nodesConf.item(j))) || "HUB539".matches(evaluateString("@id", nodesConf.item(j))))
													&& !hubNumOfPages.equals("")) {
												if (!pdfTotalPages.equals(hubNumOfPages) && pdfPurpose.equals("MAIN")) {
													if (jid.matches(evaluateString("values", nodesConf.item(j)))) {
														int pages = Integer.parseInt(pdfTotalPages);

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
								String message = "The XMP file (" + pathname + ") should contain an element or an attribute prism:coverDate, whose value is equal to " + sb.toString() + ".";
								errorCodeAndMessage.put(message, "XMP611" + "|" + pathname);
								isBad = false;
							}
						}
						if ((rNumber != null && !rNumber.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")) || (endDatePresent.equals("true") && hubEndDate != null && !hubEndDate.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$"))) {
							if (xmpCoverDate != null && !"".equals(xmpCoverDate)) {
								String message = "" + pathname + "|Please remove property 'prism:coverDate' if it is empty or has an invalid date.";
								errorCodeAndMessage.put(message, "XMP653" + "|" + pathname);
							}
						}

						// Page checks are skipped for MAIN-ABRIDGED files
						if (!purpose.equals("MAIN-ABRIDGED") && pr) {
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
						if (!stage.equals("F300") && !stage.equals("O300") && d >= 6.5) {
							errorCodeAndMessage.putAll(checkArticleNumberPages(fileNode, metaNode, pathname));
						}
						errorCodeAndMessage.putAll(checkPageRangeElements(fileNode, metaNode, pathname, stage));
					}
					// XMP628 / XMP626: ISBN of the issue or book in the XMP metadata
					String xmp_isbn = evaluateString("*:xmp-prism-isbn", metaNode);
					if ((hubXmlRoot.equals("serial-issue") || hubXmlRoot.equals("ehs-book")
							|| hubXmlRoot.equals("book")) && !stage.equals("F300") && !stage.equals("O300")) {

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
					String pathnamePDF = new File(new File(datasetXml.getParent()).toURI().resolve(pathnameXMP)).toString();
					if (checkXmp && hubXMPNodes.item(k) != null) {
						String srcPdfPath = evaluateString("ancestor::*:out-hub-meta/@path", hubXMPNodes.item(k));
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
					int p1 = elsPdfSpec.indexOf(".");
					elsPdfSpecNum = Double.parseDouble(
							elsPdfSpec.substring(0, p1 + 1) + elsPdfSpec.substring(p1).replaceAll("\\.", ""));
				}
				String pdfVersionFull = evaluateString("*:pdf-version", fileNode);
				double pdfVersionNum = 0;
				String pdfVersion = pdfVersionFull.replaceFirst("^[0-9.]+ ", "");
				if (!"".equals(pdfVersion)) {
					int p2 = pdfVersion.indexOf(".");
					pdfVersionNum = Double.parseDouble(pdfVersion.substring(0, p2 + 1) + pdfVersion.substring(p2).replaceAll("\\.", ""));
				}
				// CON-XMP608, CON-XMP609
				if (itemType.equals("journal-item")) {
					String crossmarkDOI = evaluateString("*:xmp-crossmark-DOI", metaNode);
					if (doi != "") {
						if (pdfVersionNum == 6.2 && elsPdfSpecNum == 6.2) {
							if (!doi.equals(evaluateString("*:xmp-pdfx-DOI", metaNode)) || !doi.equals(crossmarkDOI)) {
								String message = "The XMP metadata should contain elements or attributes crossmark:DOI and pdfx:doi with the DOI of the item." + position2;
								errorCodeAndMessage.put(message, "CON-XMP608");
							}
						}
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
					String[] jav_arr = jav.split(";");
					List<String> mappedVersions = new ArrayList<String>();
					String message = "The PDF file is not compliant with the current Elsevier print PDF specifications." + wrapInAngleBrackets(position);
					String con = "";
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
							if (au2.length() != 0 && Integer.parseInt(au2) > 0) {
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
				int index = filepath.lastIndexOf("/") + 1;
				String filename = filepath.substring(index, filepath.length());
				String pdfTotalPages = getPdfTotalPages(metaNode);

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

	/*
	 * 
	 * 				 Public Methods
	 * 			 
	 */

	public final Map<String, String> crossCheck(File document, Document dataset, Document hub, String producttype, Map<String, String> ruleMap)
	{
		Map <String, String> results = new Hashtable <String, String >();
		
		if (dataset.getDocumentElement().getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/"))
		{
			if (producttype.contains("EWXOCS"))
			{
				this.ewxocsMode = true;
			}
			else
			{
				this.ewXcrFormat = true;
			}
		}

		if (this.ewxocsMode)
		{
			// VALIDATE HUB FILE against the dataset
			checkDatasetAgainstHubs(document, dataset, hub, results, this.ewxocsMode, this.ewXcrFormat, ruleMap);
		}
		else if (this.ewXcrFormat)
		{
			// VALIDATE HUB FILE against the dataset
			checkDatasetAgainstHubs(document, dataset, hub, results, this.ewxocsMode, this.ewXcrFormat, ruleMap);
		}
		else
		{
			ArrayList issuePiis = new ArrayList();
			new ArrayList();
			ArrayList hubDois = new ArrayList();
			// List of "pii|branch" entries from an issue or book hub file
			ArrayList hubPiiBranches = new ArrayList();
			Map hubTypes = new Hashtable();
			Map hubBranches = new Hashtable();
			
			if (evaluateBoolean("(*:xml-root[matches(.,'^(ehs-book|book|mrw|serial-issue)$')])", hub.getDocumentElement()))
			{
				NodeList hubItems = evaluateNodeList("*:hub-information/*:hub-item", hub.getDocumentElement());
				
				for (int i = 0; i < hubItems.getLength(); ++i)
				{
					String hubPii = evaluateString("*:hub-item-pii", hubItems.item(i));
					String type = evaluateString("@type", hubItems.item(i));
					String role = evaluateString("@role", hubItems.item(i));
					String branch = evaluateString("@branch", hubItems.item(i));
					
					
					issuePiis.add(hubPii);
					
					if (!role.equals(""))
					{
						hubTypes.put(hubPii, role);
					}
					
					if (!type.equals(""))
					{
						hubTypes.put(hubPii, type);
					}
					
					if (!branch.equals(""))
					{
						hubBranches.put(hubPii, branch);
					}
					hubPiiBranches.add(hubPii+"|"+branch);
					hubDois.add(evaluateString("*:hub-item-doi", hubItems.item(i)));
				}
				
				NodeList datasetItems = evaluateNodeList("(*:dataset-content/*:journal-item|*:dataset-content/*:book-item)", dataset.getDocumentElement());
				ArrayList datasetPiis = new ArrayList();
				
				for (int i = 0; i < datasetItems.getLength(); ++i)
				{
					String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					String branch = evaluateString("*:book-item-properties/*:branch", datasetItems.item(i));
					datasetPiis.add(pii+"|"+branch);
				}
				for (int i = 0; i < datasetItems.getLength(); ++i)
				{
					String name = evaluateString("name()", datasetItems.item(i));
					String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					String batchPii = evaluateString("(*:journal-item-unique-ids/*:pii[../../@type = 'batch-placeholder'])", datasetItems.item(i));
					String branch = evaluateString("*:book-item-properties/*:branch", datasetItems.item(i));
					String issueErrPosition = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]/@error-position|*:book-item-unique-ids/*:pii/@error-position)", datasetItems.item(i));
					String bathfilePiiCode = evaluateString("(*:journal-item-unique-ids/*:pii[../../@type = 'batch-placeholder']/@error-position)", datasetItems.item(i));
					
					
					if (!issueErrPosition.equals("")) issueErrPosition = "<"+issueErrPosition+">";
					if (!bathfilePiiCode.equals("")) bathfilePiiCode = "<"+bathfilePiiCode+">";
					
					if (!pii.equals(""))
					{
						if (!issuePiis.contains(pii))
						{
							if (name.equals("journal-item")) results.put("Journal-item "+pii+" does not appear in the issue hub file."+issueErrPosition, "CON-HUB001a");
						}
						else
						{
							issuePiis.remove(pii);
						}
						
						if (name.equals("book-item")) 
						{
							if( hubPiiBranches.toString().contains(pii))
							{
								for( int j =0; j < hubPiiBranches.size(); j++)
								{
									if((  (String)hubPiiBranches.get(j)).contains( pii))
									{
										int pipe_posn = ((String)(hubPiiBranches.get(j))).indexOf("|");
										String hubPiiBranch = ((String)(hubPiiBranches.get(j))).substring(pipe_posn+1);
										if (!branch.equalsIgnoreCase(hubPiiBranch))
										{
											results.put("Book-item "+pii+" does not appear in the book hub file."+issueErrPosition, "CON-HUB002a");
										}
									}
								}
							}else
							{
										results.put("Book-item "+pii+" does not appear in the book hub file."+issueErrPosition, "CON-HUB002a");
							}
						}
					}
					if (!batchPii.equals(""))
					{
						if (issuePiis.contains(batchPii))
						{
							if (name.equals("journal-item")) results.put("The batch-placeholder item "+batchPii+" may not appear in the issue hub file."+bathfilePiiCode, "CON-HUB001e");
						}
						else
						{
							issuePiis.remove(batchPii);
						}								
					}
						
					// don't report unmatched item in the hub if it is a batch placeholder
					String placeholderPii = evaluateString("(*:journal-item-unique-ids/*:pii[(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", datasetItems.item(i));
					if (!placeholderPii.equals("") && issuePiis.contains(placeholderPii))
					{
						issuePiis.remove(placeholderPii);
					}
					
					String doiString= evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:doi)", datasetItems.item(i));
					String doi_err_pos = evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]/@error-position|*:book-item-unique-ids/*:doi/@error-position)", datasetItems.item(i));
								
					if (!doi_err_pos.equals("")) doi_err_pos = "<"+doi_err_pos+">";

					if (!doiString.equals(""))
					{
						if (!hubDois.contains(doiString))
						{
							if (name.equals("journal-item")) results.put("DOI "+doiString+" must be present in dataset.xml and issue.xml, and belong to the same item."+doi_err_pos, "CON-HUB001c");
							if (name.equals("book-item")) results.put("DOI "+doiString+" must be present in dataset.xml and book hub file, and belong to the same item."+doi_err_pos, "CON-HUB002c");
						}
					}
				}

				if (evaluateBoolean("(*:dataset-content/*:journal-issue[not(*:version/*:stage = 'P100')])", dataset.getDocumentElement()))
				{
					for (int i = 0; i < issuePiis.size(); ++i)
					{
						results.put("Item " + issuePiis.get(i) + " in the issue hub file is not present as a 'journal-item' in the dataset.xml file.", "CON-HUB001d");
					}
				}
				
				if (evaluateBoolean("(*:dataset-content/*:book-item[not(*:version/*:stage = 'P100')])", dataset.getDocumentElement()))
				{
					for (int i = 0; i < hubItems.getLength(); ++i)
					{
						String hubPii = evaluateString("*:hub-item-pii", hubItems.item(i));
						String backBranch = evaluateString("@branch", hubItems.item(i));
						
						if( datasetPiis.toString().contains(hubPii))
						{
							for( int j =0; j < datasetPiis.size(); j++)
							{
								if((  (String)datasetPiis.get(j)).contains( hubPii))
								{
									int pipe_posn = ((String)(datasetPiis.get(j))).indexOf("|");
									String datasetPiiBranch = ((String)(datasetPiis.get(j))).substring(pipe_posn+1);

									if (!backBranch.equalsIgnoreCase(datasetPiiBranch))
									{
										results.put("Item " + hubPii + " in the book hub file is not present as a 'book-item' in the dataset.xml file.", "CON-HUB002d");
									}
								}
							}
						}
						else {results.put("Item " + hubPii + " in the book hub file is not present as a 'book-item' in the dataset.xml file.", "CON-HUB002d");}
					}
				}
			}
			if (evaluateBoolean("(*:xml-root[matches(.,'^(serial-issue)$')])", hub.getDocumentElement()))
			{
				NodeList journalItems = evaluateNodeList("*:dataset-content/*:journal-item", dataset.getDocumentElement());
	
				for (int i = 0; i < journalItems.getLength(); ++i)
				{
					String addOnLeader = evaluateString("*:journal-item-unique-ids/*:pii[../../@type = 'with-add-ons']", journalItems.item(i));
					
					if (!addOnLeader.equals(""))
					{
						if (hubTypes.containsKey(addOnLeader) && !((String) hubTypes.get(addOnLeader)).equals("add-on-leader"))
						{
							results.put("Item " + addOnLeader + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
						}
					}
					
					String addOn = evaluateString("*:journal-item-unique-ids/*:pii[../../*:journal-item-properties/*:batch]", journalItems.item(i));
					
					if (!addOn.equals(""))
					{
						if (hubTypes.containsKey(addOn) && !((String) hubTypes.get(addOn)).equals("add-on"))
						{
							results.put("Item " + addOn + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
						}
					}
				}
			}
			if (evaluateBoolean("(*:xml-root[matches(.,'^(print)$')])", hub.getDocumentElement()))
			{
				String p_path = evaluateString("(descendant::*:journal-issue/*:files-info/*:ml/*:pathname|descendant::*:book-project/*:files-info/*:ml/*:pathname)", dataset.getDocumentElement());
				
				if (!p_path.equals("")) (new File(document.toURI().resolve(p_path))).getParentFile();
	
				NodeList printItems = evaluateNodeList("*:print-information/*:print-item/*:print-item-name", hub.getDocumentElement());
				int pi_count = printItems.getLength();
				ArrayList pi_names = new ArrayList();
				
				for (int i = 0; i < pi_count; ++i)
				{
					pi_names.add(evaluateString(".", printItems.item(i)));
				}
			
				NodeList pdfItems = evaluateNodeList("(descendant::*:journal-issue/*:files-info/*:print-pdf/*:pathname|descendant::*:book-project/*:files-info/*:print-pdf/*:pathname)", dataset.getDocumentElement());
				int pdf_count = pdfItems.getLength();
			
				for (int i = 0; i < pdf_count; ++i)
				{
					String pdf_path = evaluateString(".", pdfItems.item(i));
					String pdf_name = pdf_path.substring(pdf_path.lastIndexOf("/") +1);
					String pdf_err_pos = evaluateString("@error-position", pdfItems.item(i));
					
					if (!pdf_err_pos.equals("")) pdf_err_pos = "<"+pdf_err_pos+">";

					if (!pi_names.contains(pdf_name)) results.put("print-pdf " + pdf_name + " must be present in the print hub file and in the dataset."+pdf_err_pos, "CON-HUB005");
					else
					{
						pi_names.remove(pdf_name);
					}
				}
			
				for (int i = 0; i < pi_names.size(); ++i)
				{
					results.put("print-pdf " + pi_names.get(i) + " must be present in the print hub file and in the dataset.<1:1>", "CON-HUB005");
				}
			}
		}
	
		return results;
	}

    private void checkDatasetAgainstHubs(File target, Document doc, Document outDoc, Map<String,String> errors, boolean checkJournal, boolean checkBooks, Map<String,String> properties) {
        String itemType = "";
        
        if(doc.getDocumentElement().getNamespaceURI().contains("journal")) {
            itemType = "journal-item";
        } else if(doc.getDocumentElement().getNamespaceURI().contains("book")) {
            itemType = "book-item";
        }
        
        NodeList items = evaluateNodeList("*:dataset-content/*:journal-item|*:dataset-content/*:journal-issue|*:dataset-content/*:book-project|*:dataset-content/*:book-item", doc.getDocumentElement());
        NodeList issues = evaluateNodeList("*:dataset-content/*:journal-issue|*:dataset-content/*:book-project", doc.getDocumentElement());
        NodeList includes = evaluateNodeList("*:out-hub-meta/*:xml-metadata|*:out-hub-meta/*:xml-metadata/*:hub-information/*:hub-item", outDoc.getDocumentElement());
        NodeList out_hub_meta = evaluateNodeList("*:out-hub-meta/*:xml-metadata", outDoc.getDocumentElement());

        ArrayList<String> validDatasetPiis = new ArrayList<String>();
        ArrayList<String> addOnLeaders_keys = new ArrayList<String>();
        ArrayList<String> addOnItems_keys = new ArrayList<String>();
        ArrayList<String> validOutHubPiiDoi_keys = new ArrayList<String>();
        ArrayList<String> validDatasetDois = new ArrayList<String>();
        ArrayList<String> validDatasetPiiDoi_keys = new ArrayList<String>();
        Map<String,String> validDatasetPiiBranch= new Hashtable<String,String>();
        Map branch=new  Hashtable<String,String>();
        Map<String,String> validOutHubAddOnLeaders_keys = new Hashtable<String,String>();
        Map<String,String> validOutHubTypes_keys = new Hashtable<String,String>();
        ArrayList<String> validOutHubPiis = new ArrayList<String>();
        ArrayList<String> validOutHubDois = new ArrayList<String>();
        String piiErrorPosition = "";
        String doiErrorPosition = "";
        
        for(int i = 0; i < items.getLength(); i++) {
            String path = evaluateString("preceding-sibling::*:journal-issue[1]/*:files-info/*:ml[1]/*:pathname|preceding-sibling::*:book-project[1]/*:files-info/*:ml[1]/*:pathname", items.item(i));

            File outFile = new File(new File(target.getParent()).toURI().resolve(path));

            String pii = evaluateString("(*:journal-item-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:pii)", items.item(i));

            String doi = evaluateString("(*:journal-item-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-item-unique-ids/*:doi)", items.item(i));

            piiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",items.item(i));

            doiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:journal-issue-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position|*:book-project-unique-ids/*:doi/@error-position)",items.item(i));

            String addOnPii = evaluateString("*:journal-item-unique-ids/*:pii[../../@type = 'with-add-ons']", items.item(i));

            String batchPlaceholderPii = evaluateString("*:journal-item-unique-ids/*:pii[../../*:journal-item-properties/*:batch]", items.item(i));

            String addOnLeaderPii = evaluateString("*:journal-item-properties/*:batch/*:pii", items.item(i));

            String bookBranch = evaluateString("*:book-item-properties/*:branch", items.item(i));

            if(!piiErrorPosition.equals("")){
                piiErrorPosition = "<" + piiErrorPosition + ">";

            }

            if(!doiErrorPosition.equals("")){
                doiErrorPosition = "<" + doiErrorPosition + ">";

            }

            if (!pii.equals("")){
                validDatasetPiis.add(outFile + "|" + pii);
            }

            if(!pii.equals("") && !bookBranch.equals("")){
                validDatasetPiiBranch.put(outFile + "|" + pii,  bookBranch);
            }

            if(!addOnPii.equals("")) {
                addOnLeaders_keys.add(outFile + "|" + addOnPii);
            }

            if(!batchPlaceholderPii.equals("")){
                addOnItems_keys.add(outFile + "|" + batchPlaceholderPii + "|" + addOnLeaderPii);
            }

            if(!doi.equals("")){
                validDatasetDois.add(outFile + "|" + doi);
                validDatasetPiiDoi_keys.add(outFile + "|" + pii + "|" + doi);
            }

        }

        for(int i = 0; i < includes.getLength(); i++) {
            String path = evaluateString("ancestor::*:out-hub-meta/@path", includes.item(i));

            String abstractPii = evaluateString("*:hub-item-pii[../@role = 'add-on']", includes.item(i));
            String addOnLeaderPii = evaluateString("preceding-sibling::*:hub-item[@type='add-on-leader']/*:hub-item-pii", includes.item(i));
            String outPii = evaluateString("*:hub-item-pii", includes.item(i));
            String outDoi = evaluateString("*:hub-item-doi", includes.item(i));
            String outType = evaluateString("@type", includes.item(i));
            String outRole = evaluateString("@role", includes.item(i));
            String bookRole = evaluateString("@branch", includes.item(i));
            if(!outPii.equals("")){
                validOutHubPiis.add(path + "|" + outPii);
            }

            if(!abstractPii.equals("") && !outRole.equals("")) {
                validOutHubAddOnLeaders_keys.put(path + "|" + abstractPii + "|" + addOnLeaderPii, outRole);
            }

            if(!outPii.equals("") && !outType.equals("")){
                validOutHubTypes_keys.put(path + "|" + outPii, outType);
            }
//  branch key: path|hub PII, value: book-item branch
            if(!outPii.equals("") && !outPii.equals("") && !bookRole.equals("")){
                branch.put(path + "|" + outPii, bookRole);
            }
            if(!outDoi.equals("")){
                validOutHubDois.add(path + "|" + outDoi);
                validOutHubPiiDoi_keys.add(path + "|" + outPii + "|" + outDoi);
            }

        }

        if(checkJournal) {
            for (int i = 0; i < issues.getLength(); i++) {
                String outIssn = evaluateString("*:journal-issue-properties/*:issn", issues.item(i));
                String issnErrorPosition = evaluateString("*:journal-issue-properties/*:issn/@error-position", issues.item(i));
                String volNumErrorPosition = evaluateString("*:journal-issue-properties/*:volume-issue-number/@error-position", issues.item(i));

                String outIssFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", issues.item(i));
                String outVolFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", issues.item(i));
                String outVolLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", issues.item(i));
                String outIssLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", issues.item(i));
                String outSuppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", issues.item(i));

                //get issue piis from dataset.xml and issue.xml
                String issuePiiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",issues.item(i));

                //get issue dois from dataset.xml and issue.xml
                String issueDoiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:doi/@error-position|*:journal-issue-unique-ids/*:doi/@error-position|*:book-item-unique-ids/*:doi/@error-position|*:book-project-unique-ids/*:doi/@error-position)",issues.item(i));

                String outIssuePii = evaluateString("*:journal-issue-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:pii", issues.item(i));
                String outIssueDoi = evaluateString("*:journal-issue-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]", issues.item(i));
                String path = evaluateString("*:files-info/*:ml[1]/*:pathname", issues.item(i));
                File outFile = new File(new File(target.getParent()).toURI().resolve(path));

                for(int j = 0; j < out_hub_meta.getLength(); j++) {
                    //get out-hub-meta for id versus location matching
                    String mlPath = evaluateString("ancestor::*:out-hub-meta/@path", out_hub_meta.item(j));
                    //get version numbers from out-hub-meta
                    String outHubIssn = evaluateString("*:xml-issn", out_hub_meta.item(j));
                    String outHubVolFirst = evaluateString("*:xml-vol-first", out_hub_meta.item(j));
                    String outHubIssFirst = evaluateString("*:xml-iss-first", out_hub_meta.item(j));
                    String outHubVolLast = evaluateString("*:xml-vol-last", out_hub_meta.item(j));
                    String outHubIssLast = evaluateString("*:xml-iss-last", out_hub_meta.item(j));
                    String outHubSuppl = evaluateString("*:xml-suppl", out_hub_meta.item(j));
                    //match issue number from dataset.xml to location of out-hub-meta xml-metadata
                    if (outFile.getAbsolutePath().equals(mlPath)) {
                        if(!issuePiiErrorPosition.equals("")){
                            issuePiiErrorPosition = "<" + issuePiiErrorPosition + ">";

                        }

                        if(!issueDoiErrorPosition.equals("")){
                            issueDoiErrorPosition = "<" + issueDoiErrorPosition + ">";

                        }

                        String xmlpii = evaluateString("*:xml-pii", out_hub_meta.item(j));
                        String  xmldoi = evaluateString("*:xml-doi", out_hub_meta.item(j));
                        //check OUT511
                        if(!outIssuePii.equals(xmlpii)) {
                            if(itemType.equalsIgnoreCase("journal-item")){
                            errors.put(mlPath + "|" + ":The issue PII " + outIssuePii + " in dataset.xml is not equal to the issue PII in the corresponding issue XML." + issuePiiErrorPosition, "OUT511" + "|" + outFile.getAbsolutePath());
                            } else  if(itemType.equalsIgnoreCase("book-item")){
                                errors.put("The book-project PII " + outIssuePii + " in dataset.xml is not equal to the book-project PII in the corresponding book hub XML." + issuePiiErrorPosition, "OUT539");
                            }


                        }

                        //check OUT515
                        if((!outIssueDoi.equals("") && !outIssueDoi.equals(xmldoi))) {
                            errors.put(mlPath + "|" + ":The issue DOI  " + outIssueDoi + " in dataset.xml is not equal to the issue DOI in the corresponding issue XML." +  issueDoiErrorPosition, "OUT515" + "|" + mlPath);
                        }
                        //check OUT516
                        if(!xmldoi.equals("") && !xmldoi.equals(outIssueDoi)) {
                            errors.put(mlPath + "|" + ":The issue DOI  " + xmldoi + " in issue.xml is not equal to the issue DOI in the corresponding issue in dataset.xml.", "OUT516" + "|" + mlPath);
                        }
                        //check OUT524
                        if(!issnErrorPosition.equals("")){
                            issnErrorPosition = "<" + issnErrorPosition + ">";
                        }

                        if(!volNumErrorPosition.equals("")){
                            volNumErrorPosition = "<" + volNumErrorPosition + ">";
                        }

                        if(!outIssn.equals(outHubIssn)) {
                            errors.put(mlPath + "|" + ":The issue ISSN " + outIssn + " in the dataset.xml is not equal to the ISSN in the issue XML." + issnErrorPosition, "OUT524" + "|" + mlPath);
                        }
                        //check OUT525
                        if(!outVolFirst.equals(outHubVolFirst) || !outVolLast.equals(outHubVolLast) || !outIssFirst.equals(outHubIssFirst) || !outIssLast.equals(outHubIssLast) || !outSuppl.equals(outHubSuppl)) {
                            errors.put(mlPath + "|" + ":The volume/issue information is not equal to the information in the issue XML." + volNumErrorPosition, "OUT525" + "|" + mlPath);
                        }
                    }
                }
            }

            for(int i = 0; i < validDatasetPiis.size(); i++){
                if(!validOutHubPiis.contains(validDatasetPiis.get(i))){
                    String pii = validDatasetPiis.get(i).substring(validDatasetPiis.get(i).indexOf("|") + 1);
                    String location = validDatasetPiis.get(i).substring(0,validDatasetPiis.get(i).indexOf("|"));
                    errors.put(location + "|" + ":PII " + pii + " in dataset.xml does not occur in an included item in the corresponding issue XML.", "OUT512" + "|" + location);
                }
            }

            for(int i = 0; i < validOutHubPiis.size(); i++){
                if(!validDatasetPiis.contains(validOutHubPiis.get(i))){
                    String pii = validOutHubPiis.get(i).substring(validOutHubPiis.get(i).indexOf("|") + 1);
                    String location = validOutHubPiis.get(i).substring(0,validOutHubPiis.get(i).indexOf("|"));
                    errors.put(location + "|" + ":Included item PII " + pii + " in issue.xml does not occur as an item PII in the corresponding issue in dataset.xml.", "OUT513" + "|" + location);
                }
            }

            for(int i = 0; i < validDatasetPiiDoi_keys.size(); i++){
                if(!validOutHubPiiDoi_keys.contains(validDatasetPiiDoi_keys.get(i))){
                    String piiDoi = validDatasetPiiDoi_keys.get(i).substring(validDatasetPiiDoi_keys.get(i).indexOf("|") + 1);
                    String pii = piiDoi.substring(0, piiDoi.indexOf("|"));
                    String doi = piiDoi.substring(piiDoi.indexOf("|") + 1);
                    String location = validDatasetPiiDoi_keys.get(i).substring(0,validDatasetPiiDoi_keys.get(i).indexOf("|"));
                    errors.put(pii + location + "|" + ":DOI " + doi + " in dataset.xml does not occur in the corresponding included item in the corresponding issue XML.", "OUT517" + "|" + location);
                }

            }

            for(int i = 0; i < validOutHubPiiDoi_keys.size(); i++){
                if(!validDatasetPiiDoi_keys.contains(validOutHubPiiDoi_keys.get(i))){
                    String piiDoi = validOutHubPiiDoi_keys.get(i).substring(validOutHubPiiDoi_keys.get(i).indexOf("|") + 1);
                    String pii = piiDoi.substring(0, piiDoi.indexOf("|"));
                    String doi = piiDoi.substring(piiDoi.indexOf("|") + 1);
                    String location = validOutHubPiiDoi_keys.get(i).substring(0,validOutHubPiiDoi_keys.get(i).indexOf("|"));
                    errors.put(pii + location + "|" + ":Included item DOI " + doi + " in issue.xml does not occur as an item DOI in the corresponding issue in dataset.xml.", "OUT518" + "|" + location);
                }
            }
            //match Book-Item with Book-project - Start
            } else if(checkBooks) {
            for (int i = 0; i < issues.getLength(); i++) {
                String outIssn = evaluateString("*:journal-issue-properties/*:issn", issues.item(i));
                String issnErrorPosition = evaluateString("*:journal-issue-properties/*:issn/@error-position", issues.item(i));
                String outIsbn = evaluateString("*:journal-issue-properties/*:isbn", issues.item(i));
                String isbnErrorPosition = evaluateString("*:journal-issue-properties/*:isbn/@error-position", issues.item(i));
                String volNumErrorPosition = evaluateString("*:journal-issue-properties/*:volume-issue-number/@error-position", issues.item(i));
                String outIssFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-first", issues.item(i));
                String outVolFirst = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-first", issues.item(i));
                String outVolLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:vol-last", issues.item(i));
                String outIssLast = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:iss-last", issues.item(i));
                String outSuppl = evaluateString("*:journal-issue-properties/*:volume-issue-number/*:suppl", issues.item(i));
                //get issue piis from dataset.xml and issue hub.xml
                piiErrorPosition = evaluateString("(*:journal-item-unique-ids/*:pii/@error-position|*:journal-issue-unique-ids/*:pii/@error-position|*:book-item-unique-ids/*:pii/@error-position|*:book-project-unique-ids/*:pii/@error-position)",issues.item(i));
                //get issue dois from dataset.xml and issue hub.xml
                doiErrorPosition = evaluateString("(*:journal-item-unique-ids/@error-position|*:journal-issue-unique-ids/@error-position|*:book-item-unique-ids/@error-position|*:book-project-unique-ids/@error-position)",issues.item(i));
                //get jid from dataset.xml
                String outJid = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid|*:journal-issue-properties/*:jid)", issues.item(i));
                String jidErrorPosition = evaluateString("(*:journal-item-unique-ids/*:jid-aid/*:jid/@error-position|*:journal-issue-properties/*:jid/@error-position)", issues.item(i));
                String outIssuePii = evaluateString("*:journal-issue-unique-ids/*:pii[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:pii", issues.item(i));
                String outIssueDoi = evaluateString("*:journal-issue-unique-ids/*:doi[not(../../@type = 'batch-placeholder')]|*:book-project-unique-ids/*:doi", issues.item(i));
                String path = evaluateString("*:files-info/*:ml[1]/*:pathname", issues.item(i));
                String manualDTDErrorPosition=evaluateString("*:files-info/*:ml/*:dtd-version/@error-position", issues.item(i));
                if(!manualDTDErrorPosition.equals("")){
                    manualDTDErrorPosition = "<" + manualDTDErrorPosition + ">";
                }
                String dtdversiondataset=evaluateString("*:files-info/*:ml/*:dtd-version", issues.item(i));
                File outFile = new File(new File(target.getParent()).toURI().resolve(path));
                for (int j = 0; j < out_hub_meta.getLength(); j++) {
                    //get out_hub_meta for id versus location matching
                    String mlPath = evaluateString("ancestor::*:out-hub-meta/@path", out_hub_meta.item(j));
                    //get version numbers from out_hub_meta
                    String bookHubJid = evaluateString("*:xml-jid", out_hub_meta.item(j));
                    String bookHubIssn = evaluateString("*:xml-issn", out_hub_meta.item(j));
                    String bookHubIsbn = evaluateString("*:xml-isbn", out_hub_meta.item(j));
                    String bookHubVolFirst = evaluateString("*:xml-vol-first", out_hub_meta.item(j));
                    String bookHubIssFirst = evaluateString("*:xml-iss-first", out_hub_meta.item(j));
                    String bookHubVolLast = evaluateString("*:xml-vol-last", out_hub_meta.item(j));
                    String bookHubIssLast = evaluateString("*:xml-iss-last", out_hub_meta.item(j));
                    String bookHubSuppl = evaluateString("*:xml-suppl", out_hub_meta.item(j));
                    String rootType=evaluateString("*:xml-root", out_hub_meta.item(j));
                    evaluateString("*:pdf-metadata", out_hub_meta.item(j));
                    String dtdpublicid=evaluateString("*:publicid", out_hub_meta.item(j));
                    //match issue number from dataset.xml to location of out-hub-meta xml-metadata
                    if (outFile.getAbsolutePath().equals(mlPath)) {
                        if(!piiErrorPosition.equals("")){
                            piiErrorPosition = "<" + piiErrorPosition + ">";

                        }
                        if(!doiErrorPosition.equals("")){
                            doiErrorPosition = "<" + doiErrorPosition + ">";

                        }
                        String xmlpii = evaluateString("*:xml-pii", out_hub_meta.item(j));
                        String  xmldoi = evaluateString("*:xml-doi", out_hub_meta.item(j));
                        //check CON-ITI002a, CON-ITI004a, CON-ITI012a - PII against the hub file
                        if(!outIssuePii.equals(xmlpii)) {
                            if(itemType.equals("journal-item")&&rootType.equals("serial-issue")) {
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the issue hub file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI002a");
                            }
                            else if(itemType.equals("book-item")){
                                if(!rootType.equals("book-metadata")){
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the book hub file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI004a");
                            }if(rootType.equals("book-metadata")){
                                errors.put("The PII in the dataset.xml file (" + outIssuePii + ") must be the same as the PII in the book metadata file (" + xmlpii + ")." + piiErrorPosition, "CON-ITI012a");
                            }

                        }
                        }

                            //check CON-ITI012g - book-project doi against the book metadata file
                            String schema=evaluateString("root()/*[1]/@schema-version", issues.item(i));
                            double schemaversion =  Double.parseDouble(schema);
                            if (schemaversion >= 2021.2) {
                                if (rootType.equals("book-metadata") && ((!"".equals(outIssueDoi) && !outIssueDoi.equals(xmldoi)) || ("".equals(outIssueDoi) && !"".equals(xmldoi)))) {
                                    errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the book metadata file (" + xmldoi + "), or both should be absent." + "<" + doiErrorPosition + ">", "CON-ITI012g");
                                }
                            }
                            //check CON-ITI002b, CON-ITI004b - doi not matching with the hub file
                                if(!outIssueDoi.equals(xmldoi)) {
                                if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                                    errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the issue hub file (" + xmldoi + "), or both should be absent." + doiErrorPosition, "CON-ITI002b");
                                }
                                if(itemType.equals("book-item")) {
                                    if(!rootType.equals("book-metadata")){
                                            errors.put("The DOI in the dataset.xml file (" + outIssueDoi + ") must be the same as the DOI in the book hub file (" + xmldoi + "), or both should be absent." + doiErrorPosition, "CON-ITI004b");
                                    }
                            }
                                }

                        if(!jidErrorPosition.equals("")){
                            jidErrorPosition = "<" + jidErrorPosition + ">";
                        }
                        if (!outJid.equals(bookHubJid)) {
                            if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                                errors.put("The JID in the dataset.xml file (" + outJid + ") must be the same as the JID in the issue hub file (" + bookHubJid + ")." + jidErrorPosition, "CON-ITI002c");

                            }
                              }
                        if(!issnErrorPosition.equals("")){ issnErrorPosition = "<" + issnErrorPosition + ">"; }
                        if(!volNumErrorPosition.equals("")) { volNumErrorPosition = "<" + volNumErrorPosition + ">"; }

                        //check CON-ITI002g - ISBN matching
                        if(itemType.equals("journal-item") && rootType.equals("serial-issue")) {
                        if(!isbnErrorPosition.equals("")){isbnErrorPosition = "<" + isbnErrorPosition + ">";}
                            if (!outIsbn.equals(bookHubIsbn)) {
                                String isbn = "The ISBN in the dataset.xml file (" + outIsbn + ") must be the same as the ISBN in the issue hub file (" + bookHubIsbn + ").";
                                errors.put(isbn + isbnErrorPosition, "CON-ITI002g");
                            }
                            //check CON-ITI002d - ISSN doesn't match in serial issue hub
                            if (!outIssn.equals(bookHubIssn)) {
                                String issn = "The ISSN in the dataset.xml file (" + outIssn + ") must be the same as the ISSN in the issue hub file (" + bookHubIssn + ").";
                                errors.put(issn + issnErrorPosition, "CON-ITI002d");
                            }
                            //check CON-ITI002e - volume issue - element- value not matching with issue hub
                                if (!outVolFirst.equals(bookHubVolFirst) || !outVolLast.equals(bookHubVolLast) || !outIssFirst.equals(bookHubIssFirst) || !outIssLast.equals(bookHubIssLast) || !outSuppl.equals(bookHubSuppl)) {
                                String volNum = "The volume-issue information in the dataset.xml file must be the same as the volume-issue information in the issue hub file.";
                                errors.put(volNum + volNumErrorPosition, "CON-ITI002e");
                            }
                        }

                        //check CON-ITI002f = wrong dtd
                        try {
                            String dtdsplit[] = dtdversiondataset.split(" ");
                            //extract the DTD version from the public identifier
                            String dtdpublicidentifier="";
                            try {
                                dtdpublicidentifier= dtdpublicid.replaceAll(".*DTD version (.*)//EN//XML", "$1");
                            } catch(NullPointerException npe) {
                                logger.error("Xmldtdversion or publicidentifier may be null");
                                errors.put("xmldtdversion or publicidentifier may be null", " ");
                            }
                            if(itemType.equals("journal-item")&& rootType.equals("serial-issue")) {
                                if ((dtdsplit.length == 2) && (!dtdsplit[1].equals(dtdpublicidentifier))) {
                                    String dtdVersion = "The DTD version (" + dtdversiondataset + ") must match the information in the issue hub file.";
                                    errors.put(dtdVersion + manualDTDErrorPosition, "CON-ITI002f");

                                }
                            } else if(itemType.equals("book-item")) {
                                if(!rootType.equals("book-metadata")){
                                if ((dtdsplit.length == 3) && (!dtdsplit[1].equals(dtdpublicidentifier) || !(evaluateString("*:xml-root",out_hub_meta.item(j)).equalsIgnoreCase(dtdsplit[2])))) {
                                    String dtdVersion = "The DTD version (" + dtdsplit[1] + ") must match the information in the book hub file.";
                                    errors.put(dtdVersion + manualDTDErrorPosition, "CON-ITI004f");
                                }
                                }
                                if(rootType.equals("book-metadata")){
                                    if ((dtdsplit.length == 3) && (!dtdsplit[1].equals(dtdpublicidentifier) || !(evaluateString("*:xml-root", out_hub_meta.item(j)).equalsIgnoreCase(dtdsplit[2])))) {
                                    String dtd = "The DTD version (" + dtdsplit[1] + ") must match the information in the book metadata file.";
                                    errors.put(dtd + manualDTDErrorPosition, "CON-ITI012f");
                                }
                                    }
                            }

                        } catch(ArrayIndexOutOfBoundsException ae) {
                            logger.error("The parts of dataset dtd version may be exceeded from its level");
                            errors.put("The parts of dataset dtd version may be exceeded from its level", " ");
                        }
                        //check ISBN between dataset and book file
                        if(properties.containsKey("dataset-isbn")){
                            String isbnnum = properties.get("dataset-isbn");
                            String dprop = "";
                            if(isbnnum.matches(".*<[^>]+>$")){
                                dprop=isbnnum.replaceFirst(".*(<[^>]+>$)","$1");
                                isbnnum=isbnnum.replaceFirst("(.*)<[^>]+>$","$1");

                            }
                            String pathName =evaluateString("*:dataset-content/*:book-project/*:files-info/*:ml/*:pathname/@error-position", doc.getDocumentElement());
                            //get position of the pathname to display position of exception
                            if(!pathName.equals("")) {
                                pathName = "<" + pathName + ">";
                            }
                            if(!isbnnum.isEmpty() && !isbnnum.equals(bookHubIsbn)){
                                if(itemType.equals("book-item")) {
                                    if(!rootType.equals("book-metadata")) {
                                    errors.put("The ISBN in the dataset.xml file (" + isbnnum + ") must be the same as the ISBN in the book item file (" + bookHubIsbn + ")." + pathName, "CON-ITI004d");
                                }
                                    if(rootType.equals("book-metadata")) {
                                        errors.put("The ISBN in the dataset.xml file (" + isbnnum + ") must be the same as the ISBN in the book metadata file (" + bookHubIsbn + ")." + dprop, "CON-ITI012b");
                                    }
                                }
                            }
                        }

                        //check CON-ITI012c - web-pdf
                        if((itemType.equals("book-item")) && rootType.equals("book-metadata")){
                            String property= evaluateString("*:files-info/*:web-pdf/*:pdf-property",issues.item(i));
                            String webproperty= evaluateString("*:files-info/*:web-pdf/*:pdf-property/@error-position",issues.item(i));
                            if(!webproperty.equals("")){
                                webproperty = "<" + webproperty + ">";

                            }
                            if(!property.equals("DISTILLED OPTIMIZED BOOKMARKED")){
                                errors.put("The web-pdf file should be DISTILLED OPTIMIZED BOOKMARKED."+webproperty, "CON-ITI012c");
                            }
                        }
                        }
                }
            }

                for(int i = 0; i < validDatasetPiis.size(); i++){
                    if(!validOutHubPiis.contains(validDatasetPiis.get(i))){
                        String pii = validDatasetPiis.get(i).substring(validDatasetPiis.get(i).indexOf("|") + 1);
                        String location = validDatasetPiis.get(i).substring(0,validDatasetPiis.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put("Journal-item " + pii + " does not appear in the issue hub file." + piiErrorPosition, "CON-HUB001a");
                        }
                    }
                }


                if(itemType.equals("book-item")){
                    for (Map.Entry m : validDatasetPiiBranch.entrySet()) {
                        String key = (String)m.getKey();
                        String bookBranch = (String)m.getValue();
                        String customPiiName = key.substring(key.indexOf("|") + 1);
                        if(branch.toString().contains(customPiiName)){
                            for (Map.Entry k : (Set<Map.Entry>) branch.entrySet()) {
                                String key1 = k.getKey().toString();
                                String puiFromHub = key1.substring(key1.indexOf("|") + 1);
                                String bookBranchHub = k.getValue().toString();
                                    if (puiFromHub.equals(customPiiName)){
                                        if (!bookBranchHub.equalsIgnoreCase(bookBranch)) {
                                        errors.put("Book-item " + customPiiName + " does not appear in the book hub file." + piiErrorPosition , "CON-HUB002a");
                                    }
                                }
                            }
                        }  else{
                            errors.put("Book-item " + customPiiName + " does not appear in the book hub file." + piiErrorPosition , "CON-HUB002a");
                        }
                    }
                }



                if(evaluateBoolean("(*:dataset-content/*:book-item[not(*:version/*:stage = 'P100')])", doc.getDocumentElement())) {
                    for (Map.Entry n : (Set<Map.Entry>) (branch.entrySet())) {
                        String key = (String) n.getKey();
                        String hubBranch = (String) n.getValue();
                        if (validDatasetPiiBranch.containsKey(key)) {
                            String customPiiStage = key.substring(key.indexOf("|") + 1);
                            for (Map.Entry m : validDatasetPiiBranch.entrySet()) {
                                String keyval = m.getKey().toString();
                                String branchval = m.getValue().toString();
                                if (keyval.equals(key) && !branchval.equalsIgnoreCase(hubBranch)) {
                                    errors.put("Item " + customPiiStage + " in the book hub file is not present as a 'book-item' in the dataset.xml file."
                                            , "CON-HUB002d");
                                }
                            }
                        } else {
                            String customPiiStage = key.substring(key.indexOf("|") + 1);
                            errors.put("Item " + customPiiStage + " in the book hub file is not present as a 'book-item' in the dataset.xml file."
                                    , "CON-HUB002d");
                        }
                    }
                }


                for(int i = 0; i < validDatasetDois.size(); i++){
                    if(!validOutHubDois.contains(validDatasetDois.get(i))){
                        String doi = validDatasetDois.get(i).substring(validDatasetDois.get(i).indexOf("|") + 1);
                        String location = validDatasetDois.get(i).substring(0,validDatasetDois.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and issue.xml, and belong to the same item." + doiErrorPosition, "CON-HUB001c");
                        }
                        if(itemType.equals("book-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and book hub file, and belong to the same item." + doiErrorPosition, "CON-HUB002c");

                        }
                    }
                }

                for(int i = 0; i < validOutHubDois.size(); i++){
                    if(!validDatasetDois.contains(validOutHubDois.get(i))){
                        String doi = validOutHubDois.get(i).substring(validOutHubDois.get(i).indexOf("|") + 1);
                        String location = validOutHubDois.get(i).substring(0,validOutHubDois.get(i).indexOf("|"));
                        if(itemType.equals("journal-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and issue.xml, and belong to the same item." + doiErrorPosition, "CON-HUB001c");
                        }
                        if(itemType.equals("book-item")) {
                            errors.put(location + "|" + ":DOI " + doi + " must be present in dataset.xml and book hub file, and belong to the same item." + doiErrorPosition, "CON-HUB002c");

                        }
                    }
                }

            if(evaluateBoolean("(*:dataset-content/*:journal-issue[not(*:version/*:stage = 'P100')])", doc.getDocumentElement())) {
                for (int i = 0; i < validOutHubPiis.size(); i++) {
                    if (!validDatasetPiis.contains(validOutHubPiis.get(i))) {
                        String pii = validOutHubPiis.get(i).substring(validOutHubPiis.get(i).indexOf("|") + 1);
                        String location = validOutHubPiis.get(i).substring(0, validOutHubPiis.get(i).indexOf("|"));
                        errors.put("Item " + pii + " in the issue hub file is not present as a 'journal-item' in the dataset.xml file.",
                                "CON-HUB001d" + "|" + location);
                    }
                }
            }
            // add-on leader and add-on item declarations against the serial issue hub
            if(evaluateBoolean("(descendant::*:xml-root[matches(.,'^(serial-issue)$')])", outDoc.getDocumentElement()))
            {
                int hubTypesSize = validOutHubTypes_keys.size();
                int validDatasetAddOnLeaderSize = addOnLeaders_keys.size();

                if(hubTypesSize >= validDatasetAddOnLeaderSize) {
                    for (Map.Entry m : validOutHubTypes_keys.entrySet()) {
                        for (int i = 0; i < addOnLeaders_keys.size(); i++) {
                        String key = m.getKey().toString();
                        String customPiiHub = key.substring(key.indexOf("|") + 1);
                        String location = key.substring(0, key.indexOf("|"));
                        String key1 = addOnLeaders_keys.get(i);
                        String customPiiDataset = key1.substring(key1.indexOf("|") + 1);

                            if (!addOnLeaders_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                        }
                            if (!validOutHubTypes_keys.containsKey(key1)) {
                                errors.put("Item " + customPiiDataset + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                            }

                    }
                }
                }else {
                    for (int i = 0 ; i <  validDatasetAddOnLeaderSize; i++) {
                        for (Map.Entry m : validOutHubTypes_keys.entrySet()) {
                            String key = m.getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnLeaders_keys.get(i);
                            String customPiiDataset = key1.substring(key1.indexOf("|") + 1);
                            if (!addOnLeaders_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");
                            }

                            if (!validOutHubTypes_keys.containsKey(key1)) {
                                errors.put("Item " + customPiiDataset + " must be declared as an add-on leader item in the dataset.xml file and in the issue hub.", "CON-HUB003a");

                        }
                    }
                }
            }
                int validAddonLeaderKeyValSize = validOutHubAddOnLeaders_keys.size();
                int addOnItemSize = addOnItems_keys.size();

                if(validAddonLeaderKeyValSize >= addOnItemSize ){
                    for(Map.Entry k : validOutHubAddOnLeaders_keys.entrySet()){
                        for( int i = 0; i < addOnItems_keys.size(); i++) {
                            String key = k.getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            customPiiHub = customPiiHub.substring(customPiiHub.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnItems_keys.get(i);
                            String customPiiDatasetEventStage = key1.substring(key1.indexOf("|") + 1);
                            String customPiiDatasetDOI = customPiiDatasetEventStage.substring(0, customPiiDatasetEventStage.indexOf("|"));
                            if (!addOnItems_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                            }

                                if (!validOutHubAddOnLeaders_keys.containsKey(key1)) {
                                    errors.put("Item " + customPiiDatasetDOI + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                                }
                        }

                           }   }else {
                    for(int i = 0; i < addOnItemSize; i++) {
                        for (Map.Entry k : validOutHubAddOnLeaders_keys.entrySet()) {
                            String key = k.getKey().toString();
                            String customPiiHub = key.substring(key.indexOf("|") + 1);
                            customPiiHub = customPiiHub.substring(customPiiHub.indexOf("|") + 1);
                            String location = key.substring(0, key.indexOf("|"));
                            String key1 = addOnItems_keys.get(i);
                            String customPiiDatasetEventStage = key1.substring(key1.indexOf("|") + 1);
                            String customPiiDatasetDOI = customPiiDatasetEventStage.substring(0, customPiiDatasetEventStage.indexOf("|"));
                            if (!addOnItems_keys.contains(key)) {
                                errors.put("Item " + customPiiHub + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                            }
                                if (!validOutHubAddOnLeaders_keys.containsKey(key1)) {
                                    errors.put("Item " + customPiiDatasetDOI + " must be declared as an add-on item in the dataset.xml file and in the issue hub, and its add-on leader must be the same in both.", "CON-HUB003b");
                                }
                        }
                    }
                }
            }
            // print-pdf names against the print hub
            if(evaluateBoolean("(descendant::*:xml-root[matches(.,'^(print)$')])", outDoc.getDocumentElement())) {
               //collect print item paths from the hub
                NodeList piData = evaluateNodeList("descendant::*:print-information/*:print-item/*:print-item-name",outDoc.getDocumentElement());
                int piLength = piData.getLength();
                ArrayList<String> piArraylist = new ArrayList<String>();
                String loc = "";
                for(int i=0; i< piLength; i++) {
                    loc = evaluateString("ancestor::*:out-hub-meta/@path", piData.item(i));
                    piArraylist.add(loc);
                }
                //searching print-pdf name from dataset.xml
                NodeList printPdfName = evaluateNodeList("(descendant::*:journal-issue/*:files-info/*:print-pdf/*:pathname|descendant::*:book-project/*:files-info/*:print-pdf/*:pathname)",doc.getDocumentElement());
                int printLength=printPdfName.getLength();
                String printPDFName="";
                for(int i=0; i<printLength; i++) {
                    String file = evaluateString(".", printPdfName.item(i));
                    printPDFName = file.substring(file.lastIndexOf("/") + 1);

                    String path =evaluateString("@error-position", printPdfName.item(i));
                    if(!path.equals("")){
                        path = "<" + path + ">";
                    }

                    if(!piArraylist.contains(printPDFName)){
                        errors.put("print-pdf " + printPDFName + " must be present in the print hub file and in the dataset." + path, "CON-HUB005");
                    }else{
                        piArraylist.remove(printPDFName);
                    }
                }
            }
        }
    }

    /**
     * Check all page-breaks, those located inside moved-elementes and those
     * without 'moved-element' elements, by evaluating their position
     * expressions against the transformed document.
     *
     *
     * @param transformedXmlType
     *            the converted string in a transformed xml node which we use to
     *            populate an xml document
     * @param articleElement
     *            Root node
     * @param floatMap
     *            Hashtable with all floats on article.xml, as for floats, it is
     *            a moved element; cleared afterwards
     * @return Map with error mismatch between page-breaks and moved-elements,
     *         if exists. If no error, an empty Map
     *
     */

    public final Map<String, String> getPageBreakMismatches(
            String transformedXmlType, Node articleElement, HashMap floatMap)
    {

        Map<String, String> pageBreakMismatch = new Hashtable<String, String>();
        NodeList nodeList = evaluateNodeList(
                "*:page-breaks/*:page-break[not(@id='PBR506')]", articleElement);
        NodeList SecNodeList = evaluateNodeList(
                "*:page-breaks/*:page-break[@id='PBR506']", articleElement);
        ArrayList floatPb = new ArrayList();

        try {

            TransformerFactory tFactory = (SAXTransformerFactory) TransformerFactory
                    .newInstance();
            Transformer newT = tFactory.newTransformer();

            SAXSource articleSrc = new SAXSource(new InputSource(new StringReader(
                    transformedXmlType)));

            DOMResult articleRes = new DOMResult();
            newT.transform(articleSrc, articleRes);

            Document articleDoc = (Document) articleRes.getNode();

            for (int i = 0; i < nodeList.getLength(); i++) {
                String xpathw = evaluateString("@break-position",
                        nodeList.item(i));
                xpathw = xpathw.replaceAll("&#x003c;", "<");
                Boolean breakCondition = evaluateBoolean(xpathw,
                        articleDoc.getDocumentElement());

                // conditions on number(.) flag a mismatch when they hold,
                // all other conditions flag one when they fail
                if (xpathw.contains("[number(.) ")) {
                    if (breakCondition) {
                        pageBreakMismatch.put(evaluateString(".", nodeList.item(i))
                                + "<"
                                + evaluateString("@position", nodeList.item(i))
                                + ">", evaluateString("@id", nodeList.item(i)));
                    }
                } else if (!breakCondition) {
                    pageBreakMismatch.put(evaluateString(".", nodeList.item(i))
                            + "<"
                            + evaluateString("@position", nodeList.item(i))
                            + ">", evaluateString("@id", nodeList.item(i)));
                }
            }

            for (int i = 0; i < SecNodeList.getLength(); i++) {
                String pages = evaluateString("@float-position",
                        SecNodeList.item(i));
                pages = pages.replaceAll("&#x003c;", "<");
                floatPb.add(pages);
            }

            for (int check = 0; check < floatMap.size(); check++) {
                if (!floatPb.contains(floatMap.get(check))) {
                    pageBreakMismatch.put(
                            "There should be a 'moved-element' element for every float.",
                            "PBR506");
                }
            }

            floatMap.clear();

        } catch (TransformerException terr) {
            logger.error("Not able to transform Source into a Result : "
                    + terr.getMessageAndLocation());

            pageBreakMismatch.put(
                    "Not able to transform Source into a Result: "
                            + terr.getMessageAndLocation(), "Exception");

        }

        return pageBreakMismatch;
    }

    /**
     * To get the total pdf pages .
     *
     * @param articleElement
     *            Root node
     * @return pdf-total-pages
     *
     */
    public final String getPdfTotalPages(Node articleElement) {

        return evaluateString("*:pdf-total-pages", articleElement);

    }

    /**
     * Detects leaf elements starting and/or ending with space and, if the same
     * string without them is found in the result document, reports a
     * CON-CON036 error.
     *
     * @param xmlSource
     *            Source document created from articleXml
     * @param xmlResult
     *            Result document created from articleXml
     * @return Hashtable with errors
     */
    public final Map<String, String> checkDatasetFile(
            Document xmlSource, Document xmlResult) {
        NodeList ndlSrc = null;
        NodeList ndlRes = null;
        String strItem = null;
        try {
            ndlSrc = evaluateNodeList("descendant::*[count(child::*)=0]",
                    xmlSource.getDocumentElement());
            ndlRes = evaluateNodeList("descendant::*[count(child::*)=0]",
                    xmlResult.getDocumentElement());
            for (int i = 0; i < ndlSrc.getLength(); i++) {
                Element el = null;
                el = (Element) ndlSrc.item(i);
                strItem = el.getTextContent();
                if (strItem.length() != strItem.trim().length()) {
                    // found leading or trailing space
                    if (strItem.trim().equals(
                            ndlRes.item(i).getTextContent())) {
                        // found exactly the same string without the spaces
                        reportWarning(
                                "CON-CON036",
                                "ERROR",
                                "Elements may not begin or end with a space character or there can be a trace of ASCII 10/13 in between.",
                                evaluateString("@error-position",
                                        ndlRes.item(i)));
                    }
                }
            }
        } catch (DOMException xdomException) {
            logger.error(xdomException.getMessage());
            errors.put(xdomException.getMessage(), "");
        }
        return errors;
    }

    /**
     * It checks the production details .
     *
     * @param articleElement
     *            Root node
     * @param numOfSourcePages
     *            Source Page
     * @param numOfMetadataPages
     *            Metadata Pages
     * @param fileseq
     *            Nodes whose files-info is inspected
     * @param articleXmlSource
     *            Article Xml source Document
     * @return Mismatched data
     * @throws XPathExpressionException
     *             XPathExpression exception
     */
    public final Map<String, String> checkStagePdfs(
            Node articleElement, String numOfSourcePages,
            String numOfMetadataPages, NodeList fileseq,
            Document articleXmlSource) throws XPathExpressionException {
        Map<String, String> mismatchedData = new Hashtable<String, String>();
        String mainAbridged = "MAIN-ABRIDGED";
        String main = "MAIN";
        String name;
        boolean isIGIMain;
        String pdf;
        List<String> webPdf = new ArrayList<String>();
        String xsiSchema = articleXmlSource.getDocumentElement().getAttributeNS(
                "http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        boolean isplain = false;
        if (xsiSchema.endsWith("s250.xsd")) {
            isplain = true;
        }

        for (int i = 0; i < fileseq.getLength(); i++) {
            isIGIMain = true;
            name = (String) xpath.evaluate("name()", fileseq.item(i),
                    XPathConstants.STRING);
            if (isplain && name.equals("journal-issue")) {
                isIGIMain = false;
            }

            try {
                if (isIGIMain) {
                    Node fileinfo = (Node) xpath.evaluate("*:files-info",
                            fileseq.item(i), XPathConstants.NODE);
                    String[] purposes = { main, mainAbridged };
                    for (int j = 0; j < purposes.length; j++) {
                        pdf = purposes[j];
                        pdf = "*:web-pdf[*:purpose = '" + pdf + "']/*:purpose";
                        webPdf.add((String) xpath.evaluate(pdf, fileinfo,
                                XPathConstants.STRING));
                    }
                }
            } catch (XPathExpressionException xgiException) {
                mismatchedData.put(
                        "An error in evaluting the XPath expression", " ");
            }

        }

        String pit = evaluateString(
                "(*:journal-item-properties/*:pit|*:book-item-properties/*:pit)",
                articleElement);
        String jid = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:jid",
                articleElement);
        String mainAbridgedCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN-ABRIDGED']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")] "
                + "or ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")]]";
        String mainCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages + ")]]";
        String mainCon2 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages
                + ")]"
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages + ")-1]]";
        String igiCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN-ABRIDGED']]"
                + "[(../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")] "
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")-1]) "
                + "or (../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")]"
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")-1])]";

        if (Vtool.xmlConfigNode != null) {
            NodeList productionDetailscheckList = evaluateNodeList("check",
                    Vtool.xmlConfigNode);
            for (int configChildIndex = 0; configChildIndex < productionDetailscheckList
                    .getLength(); configChildIndex++) {
                if ("CON-ITI007".matches(evaluateString("@id",
                        productionDetailscheckList.item(configChildIndex))) || "CON-ITI013".matches(evaluateString("@id",
                                productionDetailscheckList.item(configChildIndex)))) {
                    if (jid.matches(evaluateString("values",
                            productionDetailscheckList.item(configChildIndex)))) {
                        if (!"FLA".equals(pit) && !"SCO".equals(pit)) {
                            String excludePitValues = evaluateString(
                                    "exclude-pits/exclude-pit[matches(@pit,\""
                                            + pit + "\")]",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            if (!excludePitValues.isEmpty()
                                    && !jid.matches(excludePitValues)) {
                                String excISSNCheckId = evaluateString(
                                        "excludeISSN/@id",
                                        productionDetailscheckList
                                                .item(configChildIndex));
                                String excISSNval = evaluateString(
                                                "excludeISSN",
                                                productionDetailscheckList
                                                        .item(configChildIndex));
                                if ("CON-ITI007"
                                        .matches(excISSNCheckId)
                                        && !jid.matches(excISSNval)) {
                                    if (webPdf.contains(mainAbridged)) {
                                        mismatchedData
                                                .putAll(reportPageInfoMismatch(
                                                        mainAbridgedCon1,
                                                        articleElement,
                                                        "CON-ITI007"));
                                    } else if (webPdf.contains(main)) {
                                        mismatchedData
                                                .putAll(reportPageInfoMismatch(
                                                        mainCon1,
                                                        articleElement,
                                                        "CON-ITI007"));
                                    }
                                }
                            }
                        } else {
                            String excISSNCheckId = evaluateString(
                                    "excludeISSN/@id",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            String excISSNval = evaluateString(
                                    "excludeISSN",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            if ("CON-ITI013"
                                    .matches(excISSNCheckId)
                                    && !jid.matches(excISSNval)) {
                                if (webPdf.contains(mainAbridged)) {
                                    mismatchedData
                                            .putAll(reportPageInfoMismatch(
                                                    igiCon1, articleElement,
                                                    "CON-ITI013"));
                                } else if (webPdf.contains(main)) {
                                    mismatchedData
                                            .putAll(reportPageInfoMismatch(
                                                    mainCon2, articleElement,
                                                    "CON-ITI013"));
                                }
                            }
                        }
                    } else {
                        String excISSNCheckId = evaluateString(
                                "excludeISSN/@id", productionDetailscheckList
                                        .item(configChildIndex));
                        String excISSNval = evaluateString("excludeISSN",
                                productionDetailscheckList
                                        .item(configChildIndex));
                        if ("CON-ITI007"
                                .matches(excISSNCheckId)
                                && !jid.matches(excISSNval)) {

                            if (webPdf.contains(mainAbridged)) {
                                mismatchedData
                                        .putAll(reportPageInfoMismatch(
                                                mainAbridgedCon1,
                                                articleElement, "CON-ITI007"));
                            } else if (webPdf.contains(main)) {
                                mismatchedData.putAll(reportPageInfoMismatch(
                                        mainCon1, articleElement, "CON-ITI007"));
                            }

                        }
                    }

                }

            }

        }

        return mismatchedData;

    }

    /**
     * This is a shared method that evaluates and reports a mismatch in the page
     * information .
     *
     * @param conditionOne
     *            Condition1
     * @param articleElement
     *            Root node
     * @param checkID
     *            Check id reported with the mismatch
     * @return Mismatched data
     */
    private Map<String, String> reportPageInfoMismatch(String conditionOne,
            Node articleElement, String checkID) {
        Map<String, String> reportPIMismatch = new Hashtable<String, String>();
        if (evaluateBoolean(conditionOne, articleElement)) {
            String errorPosition = evaluateString("*:journal-item-properties/*:production-details/@error-position",
                            articleElement);
            if (!errorPosition.equals("")) {
                errorPosition = "<" + errorPosition + ">";
            }
            reportPIMismatch
                    .put("The page information for the PDF files with purpose MAIN or MAIN-ABRIDGED do not match with the production-details."
                            + errorPosition, checkID);
            return reportPIMismatch;
        }
        return reportPIMismatch;
    }

    /**
     * It evaluates the evaluate string.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data
     */
    public final String evaluateString(String xpathValue, Node node) {
        String evalavatedString;
        try {
            evalavatedString = (String) xpath.evaluate(xpathValue, node,
                    XPathConstants.STRING);
            return evalavatedString;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return "";
        }
    }

    /**
     * It evaluates the XPath expression as a boolean.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data
     */
    private Boolean evaluateBoolean(String xpathValue, Node node) {
        Boolean evalavatedBoolean;
        try {
            evalavatedBoolean = (Boolean) xpath.evaluate(xpathValue, node,
                    XPathConstants.BOOLEAN);
            return evalavatedBoolean;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return false;
        }
    }

    /**
     * It evaluates the XPath expression as a node list.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data, or null on an XPath error
     */
    public final NodeList evaluateNodeList(String xpathValue, Node node) {
        NodeList evalavatedNodeList = null;
        try {
            evalavatedNodeList = (NodeList) xpath.evaluate(xpathValue, node,
                    XPathConstants.NODESET);
            return evalavatedNodeList;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return null;
        }
    }

    /***
     * Returns the shared map of gaImage path values.
     *
     * @return gaImagePaths
     */
    public static Map<String, String> getGaImages() {
        return gaImagePaths;
    }

    /***
     * Returns the shared map of awc type path values.
     *
     * @return awcTypePaths
     */
    public static Map<String, String> getAwcTypes() {
        return awcTypePaths;
    }

    /***
     * Wraps a non-empty string in angle brackets.
     *
     * @param str
     *            String to wrap
     * @return String with angle brackets, or the empty string unchanged
     */
    private static String wrapInAngleBrackets(String str) {
        if (!str.equals("")) {
            str = "<" + str + ">";
        }
        return str;
    }

    private void checkCopyright(Node xmpDescNode, Map<String, String> trackingData, Map<String, String> returnedErrors,
                                Map<String, String> ignoredList, String copyrightYearType, String xmpID) {
        checkCopyrightMissing(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightInappropriate(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightYear(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCrownStatement(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightText(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
    }

    private void checkCopyrightMissing(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                       Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654a") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        if (copyrightTypeTRK.matches(generalCopyrightRegEx) && "".equals(copyrightXMP)) {
            returnedErrors.put("XMP property 'prism:copyright' is missing.<" + xmpID + ">", "warning:XMP654a");
        }
    }

    private void checkCopyrightInappropriate(Map<String, String> ignoredList, Map<String, String> trackingData,
                                             Node xmpDescNode, Map<String, String> returnedErrors, String xmpID,
                                             String copyrightYearType) {
        if (ignoredList.containsKey("XMP654b") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        if (copyrightTypeTRK.matches("us-gov") && !"".equals(copyrightXMP) && copyrightXMP.matches("(©(\\xA0| )\\d{4}(.)*)")) {
            returnedErrors.put("XMP property 'prism:copyright' contains inappropriate content.<" + xmpID + ">",
                    "warning:XMP654b");
        }
    }

    private void checkCopyrightYear(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                    Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654c") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightYearTRK = trackingData.get(copyrightYearType + "_copyrightYear");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        if (copyrightTypeTRK.matches(copyrightInappropriateRegEx) && !"".equals(copyrightXMP)
                && ((copyrightTypeTRK.matches("crown") && !copyrightXMP.matches(".*©(\\xA0| )".concat(copyrightYearTRK).concat(
                ".*"))) || (!copyrightTypeTRK.matches("crown") && !copyrightXMP.matches("©(\\xA0| )".concat(copyrightYearTRK).concat(
                ".*"))))) {
            returnedErrors.put("XMP property 'prism:copyright' is either inappropriate or has incorrect year.<"
                    + xmpID + ">", "warning:XMP654c");
        }
    }

    private void checkCrownStatement(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                     Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654d") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        if (copyrightTypeTRK.matches("crown") && !"".equals(copyrightXMP) && !copyrightXMP.startsWith("Crown Copyright")) {
            returnedErrors.put("XMP property 'prism:copyright' statement is inappropriate.<" + xmpID + ">",
                    "warning:XMP654d");
        }
    }

    private void checkCopyrightText(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                    Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654e") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightTextTRK = trackingData.get(copyrightYearType + "_copyrightText");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        // The XMP text is escaped before comparison, so the tracking text is expected in escaped
        // form: "A & B" becomes "A &amp; B". & must be replaced first, or the & of &quot; would be
        // escaped again. Empty tracking text always flags.
        if (copyrightTypeTRK.matches("(full-transfer|joint|society|limited-transfer|other)") && !"".equals(copyrightXMP)
                && (!copyrightXMP.replace("&", "&amp;").replace("\"", "&quot;").contains(copyrightTextTRK)
                || copyrightTextTRK.isEmpty())) {
            returnedErrors.put("XMP property 'prism:copyright' statement is inappropriate.<" + xmpID + ">",
                    "warning:XMP654e");
        }
    }

    private Map<String, String> checkIssueSupplement(String xmpName, Node volumeAndIssueNode, Node xmpDescNode,
                                                     String errorPosition) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String suplNumberCPG = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:suppl", volumeAndIssueNode);
        String xmpIssueSupl = evaluateString("*:xmp-issueIdentifier", xmpDescNode);
        Map<String, String> suplements = new HashMap<String, String>() {
            {
                put("S", "Supplement 1");
                put("I", "Issue specific supplement");
                put("T", "Terminology supplement");
                put("P", "Part");
            }
        };

        for (Map.Entry<String, String> suplementarInfo : suplements.entrySet()) {
            if (suplNumberCPG.startsWith(suplementarInfo.getKey())) {
                if ("".equals(suplNumberCPG.substring(1)) && !suplementarInfo.getKey().equals("P")) {
                    if (!xmpIssueSupl.equals(suplementarInfo.getValue())) {
                        returnedErrors.put(
                                "The issue supplement information in prism:issueIdentifier in the XMP file " + xmpName
                                        + " is incorrect." + wrapInAngleBrackets(errorPosition), "CON-XMP611");
                    }

                } else {
                    if (!xmpIssueSupl.equals(suplementarInfo.getValue() + " " + suplNumberCPG.substring(1))) {
                        returnedErrors.put(
                                "The issue supplement information in prism:issueIdentifier in the XMP file " + xmpName
                                        + " is incorrect." + wrapInAngleBrackets(errorPosition), "CON-XMP611");
                    }
                }
            }
        }
        return returnedErrors;
    }

    private Map<String, String> checkVolumeAndIssue(String xmpName, Node volumeAndIssueNode, Node xmpDescNode) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String volFirst = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:vol-first", volumeAndIssueNode);
        String volLast = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:vol-last", volumeAndIssueNode);
        String volumeXMP = evaluateString("*:xmp-volume", xmpDescNode);
        String errorPosition;
        String volumeRange;
        if (!(errorPosition = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/@error-position", volumeAndIssueNode))
                .equals("")) {
            errorPosition = "<" + errorPosition + ">";
        }
        if (volLast.equals("")) {
            if (!volFirst.equals(volumeXMP)) {
                returnedErrors.put("The volume information '" + volumeXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPosition, "CON-XMP604");
            }
        } else {
            if (!((volumeRange = volFirst + "-" + volLast).equals(volumeXMP))) {
                returnedErrors.put("The volume information '" + volumeXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPosition, "CON-XMP604");
            }
        }

        String issFirst = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:iss-first", volumeAndIssueNode);
        String issLast = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:iss-last", volumeAndIssueNode);
        String issueXMP = evaluateString("*:xmp-number", xmpDescNode);
        String errorPositionIss;
        String issueRange;
        if (!(errorPositionIss = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/@error-position", volumeAndIssueNode))
                .equals("")) {
            errorPositionIss = "<" + errorPositionIss + ">";
        }
        if (issLast.equals("")) {
            if (!issFirst.equals(issueXMP)) {
                returnedErrors.put("The issue information '" + issueXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPositionIss, "CON-XMP605");
            }
        } else {
            if (!((issueRange = issFirst + "-" + issLast).equals(issueXMP))) {
                returnedErrors.put("The issue information '" + issueXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPositionIss, "CON-XMP605");
            }
        }

        return returnedErrors;
    }

    private Map<String, String> checkPageRangeElements(Node volumeAndIssueNode, Node xmpDescNode, String xmpID,
                                                       String stage) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();

        String imagePathName = evaluateString("*:pathname", volumeAndIssueNode);
        String imagePathNameErrorPosition = evaluateString("*:pathname/@error-position", volumeAndIssueNode);
        String imageFolderName = imagePathName.substring(0, imagePathName.lastIndexOf("/"));
        String fPage = evaluateString("*:xmp_itemfpage", xmpDescNode);
        String itemPages = evaluateString("*:xmp_itempages", xmpDescNode);
        String lPage = evaluateString("*:xmp_itemlpage", xmpDescNode);

        if (!(articleNumbers.containsKey(imageFolderName))) {
            if (("S5".equals(stage) || "S100".equals(stage) || "S200".equals(stage))
                    && (!"".equals(lPage) || !"".equals(fPage) || !"".equals(itemPages))) {

                returnedErrors.put(xmpID
                                + "|:XMP elements 'prism:pageRange', 'prism:startingPage' and 'prism:endingPage' may not be present."
                                + wrapInAngleBrackets(imagePathNameErrorPosition), "XMP634|".concat(xmpID));

            }
            if (("S250".equals(stage) || "S300".equals(stage) || "S350".equals(stage))
                    && ("".equals(fPage) || "".equals(itemPages))) {

                returnedErrors.put(xmpID
                                + "|:XMP elements 'prism:pageRange' and 'prism:startingPage' must be present."
                                + wrapInAngleBrackets(imagePathNameErrorPosition), "XMP635|".concat(xmpID));

            }
        }
        return returnedErrors;
    }

    private Map<String, String> checkArticleNumberPages(Node volumeAndIssueNode, Node xmpDescNode, String xmpID) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String imagePathName = evaluateString("*:pathname", volumeAndIssueNode);
        String imageFolderName = imagePathName.substring(0, imagePathName.lastIndexOf("/"));
        String fPage = evaluateString("*:xmp_itemfpage", xmpDescNode);
        String itemPages = evaluateString("*:xmp_itempages", xmpDescNode);
        String lPage = evaluateString("*:xmp_itemlpage", xmpDescNode);
        if (articleNumbers.containsKey(imageFolderName)) {
            if (!"".equals(lPage) || !((articleNumbers.get(imageFolderName).equals(fPage)
                    && articleNumbers.get(imageFolderName).equals(itemPages)))) {
                returnedErrors.put(xmpID + "|:The XMP file " + xmpID
                                + " should contain elements 'prism:pageRange' and 'prism:startingPage',"
                                + " with the article number as value, and no element 'prism:endingPage'.",
                        "XMP629|".concat(xmpID));

            }

        }
        return returnedErrors;
    }

    public final Map<String, String> checkDataset(File datasetFile, Document datasetDoc, String datasetLocation,
                                                       boolean nonSGML) {
        Map<String, String> errorReport = new Hashtable<String, String>();

        boolean opsDataset = false;
        if (datasetDoc.getDocumentElement().getNamespaceURI().contains("opsbank")) {
            opsDataset = true;
        }
        if (datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
            if (datasetLocation.contains("EWXOCS")) {
                ewxocsMode = true;
            } else {
                ewXcrFormat = true;
            }
        }
        if (datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/satellite")
                || datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")) {
            satelliteMode = true;
        }

        // Collecting a list of actual path names of all files that are
        // present in the dataset
        FileScanner fs = new FileScanner();
        String unzippedDatasetDirectoryAbsolutePath = datasetFile.getParent();
        File unzippedDatasetDirectory = new File(unzippedDatasetDirectoryAbsolutePath);
        ArrayList<String> pathDataSetFiles = fs.collectFilePaths(unzippedDatasetDirectory);
        ArrayList<String> pathDataSetEmptyDirs = fs.getEmptyDirs();
        String datasetEmptydirList = "";
        for (int i = 0; i < pathDataSetEmptyDirs.size(); i++) {
            datasetEmptydirList = datasetEmptydirList + pathDataSetEmptyDirs.get(i) + " ";
        }
        if (!datasetEmptydirList.equals("")) {
            datasetEmptydirList = datasetEmptydirList.replaceFirst(" $", "");
            if (opsDataset) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "OPS-DAT004c");
            } else if (!ewxocsMode && !ewXcrFormat && !satelliteMode) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CON-EXF001b");
            } else if (ewXcrFormat) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CONA-EXF001b");
            } else if (satelliteMode) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CON-SAT002");
            }
        }

        List<String> invalidStrippin = fs.getStripinDirs();
        String invalidStrippinStr = "";
        for (int i = 0; i < invalidStrippin.size(); i++) {
            invalidStrippinStr += (invalidStrippinStr.isEmpty() ? "" : ", ") + invalidStrippin.get(i);
        }
        if (!invalidStrippinStr.equals("")) {
            invalidStrippinStr = invalidStrippinStr.replaceFirst(" $", "");
            errorReport.put("Extra stripin directories and/or assets detected, \"" + invalidStrippinStr + "\".",
                    "CON-EXF005b");
        }

        // Collecting a list of the path names of 'used' files that are
        // present/mentioned in the dataset

        String unusedFilesErrorMsg = "The following files in the dataset are not mentioned in the dataset.xml: ";

        // To check the existence of unnecessary files present in the dataset that are not mentioned in the dataset.xml.
        // For this NodeList are *.item files
        NodeList pathNamesDotXML = evaluateNodeList("//*:pathname[" + "ancestor::*:signal " + "or ancestor::*:item "
                + "or ancestor::*:book-project "
                + "or ancestor::*:book-item[@omitted!='true' or not(@omitted)]"
                + " or ancestor::*:journal-issue "
                + "or ancestor::*:journal-item[@omitted!='true' or not(@omitted)]"
                + " or ancestor::*:satellite" + "]", datasetDoc.getDocumentElement());
        // Items marked @omitted="true" must not be present in the dataset
        // Therefore, collect them for further examination
        NodeList omittedPathNamesDotXML = evaluateNodeList("//*:pathname[ancestor::*:book-item/@omitted='true' "
                + "or ancestor::*:journal-item/@omitted='true'" + "]", datasetDoc.getDocumentElement());

        pathDataSetFiles.remove(datasetFile.getAbsolutePath());

        ArrayList<String> omittedFilePaths = new ArrayList<String>();
        ArrayList<String> truepathname = new ArrayList<String>();
        ArrayList<String> pathNamesDotXMLtransformed = new ArrayList<String>();

        String datasetFilePath = datasetFile.getAbsolutePath();
        datasetFilePath = new File(datasetFilePath).getParent();
        String datasetFileFolderName = datasetFilePath.replace("\\", "/");
        datasetFileFolderName = datasetFileFolderName + "/";
        for (int i = 0; i < pathDataSetFiles.size(); i++) {
            String filePathnames = pathDataSetFiles.get(i);
            filePathnames = filePathnames.replace("\\", "/");
            truepathname.add(filePathnames.replace(datasetFileFolderName, ""));
        }
        for (int i = 0; i < omittedPathNamesDotXML.getLength(); i++) {
            String omittedPathToCheckNoFile = evaluateString(".", omittedPathNamesDotXML.item(i));
            String omittedPathErrorPosition = evaluateString("./@error-position", omittedPathNamesDotXML.item(i));
            if (!(omittedPathErrorPosition.equals(""))) {
                omittedPathErrorPosition = "<" + omittedPathErrorPosition + ">";
            }
            File omittedFile = new File(omittedPathToCheckNoFile);
            if (!(omittedFile.exists()) || omittedFile.length() == 0) {
                errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                        + omittedPathToCheckNoFile + "." + omittedPathErrorPosition, "CON-EXF001a");
            }
            if (!ewxocsMode && !ewXcrFormat) {
                // Converted to the platform separator so the substring test matches the scanned
                // paths; any scanned path containing it triggers CON-EXF001d.
                String pathToCheckOmLeft = omittedPathToCheckNoFile.replace("/", File.separator);
                for (int j = 0; j < pathDataSetFiles.size(); j++) {
                    String filePathnames = pathDataSetFiles.get(j);
                    if (filePathnames.contains(pathToCheckOmLeft)) {
                        errorReport.put("Files belonging to omitted items must not be present in the dataset."
                                + omittedPathErrorPosition, "CON-EXF001d");
                    }
                }
            }
            omittedFilePaths.add(omittedFile.getAbsolutePath());
        }

        for (int i = 0; i < pathNamesDotXML.getLength(); i++) {
            //path name of the file to check
            String pathToCheck = evaluateString(".", pathNamesDotXML.item(i));
            String pathToCheckItemPath = evaluateString(".[ancestor::*:journal-item "
                    + "or ancestor::*:book-item "
                    + "or ancestor::*:satellite" + "]", pathNamesDotXML.item(i));
            String pathErrorPosition = evaluateString("./@error-position", pathNamesDotXML.item(i));
            if (!(pathErrorPosition.equals(""))) {
                pathErrorPosition = "<" + pathErrorPosition + ">";
            }
            if (!ewxocsMode && !ewXcrFormat && !satelliteMode) {
                if (!pathToCheckItemPath.equals("")) {
                    if (!truepathname.contains(pathToCheckItemPath)) {
                        errorReport.put("Files belonging to not-omitted items must be present in the dataset."
                                + pathErrorPosition, "CON-EXF001e");
                    }
                }
            }
            File fileToCheck = new File(unzippedDatasetDirectoryAbsolutePath, pathToCheck);

            pathNamesDotXMLtransformed.add(fileToCheck.getAbsolutePath());// To
            // check
            // whether
            // all
            // files
            // belong
            // to
            // *.item
            if (ewxocsMode && pathDataSetFiles.contains(fileToCheck.getAbsolutePath()) && fileToCheck.length() == 0) {
                if (!fileToCheck.getAbsolutePath().endsWith(".raw") && fileToCheck.length() == 0) {
                    errorReport.put("The filesize of " + fileToCheck + " must not be 0." + pathErrorPosition, "OUT529");
                } else if (fileToCheck.getAbsolutePath().endsWith(".raw") && fileToCheck.length() == 0) {
                    errorReport.put("The filesize of " + fileToCheck + " must not be 0." + pathErrorPosition, "OUT530");
                }
            }
            pathNamesDotXMLtransformed.add(fileToCheck.getAbsolutePath());

            if ((pathDataSetFiles.contains(fileToCheck.getAbsolutePath())) && fileToCheck.length() != 0) {
                pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
            } else if (opsDataset) {
                errorReport.put("The following files in the dataset.xml file are not present in the dataset: "
                        + pathToCheck + "." + pathErrorPosition, "OPS-DAT004a");
            } else if (ewxocsMode) {
                errorReport.put("File " + pathToCheck + " does not exist in the dataset.", "OUT501");
            } else if (ewXcrFormat) {
                errorReport.put("The following files in the dataset.xml file are not present in the dataset: "
                        + pathToCheck + "." + pathErrorPosition, "CONA-EXF001a");
            } else if (satelliteMode) {
                errorReport
                        .put("The following files mentioned in the dataset.xml file do not exist: " + pathToCheck
                                + "." + pathErrorPosition, "CON-SAT001");
            } else if (nonSGML) {
                if (!(new File(pathToCheck)).exists() || (new File(pathToCheck)).length() == 0) {
                    errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                            + pathToCheck + "." + pathErrorPosition, "CON-EXF001a");
                    pathDataSetFiles.remove(pathToCheck.replace("/", "\\"));
                    pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
                }
            } else {
                // For other datasets, a missing or empty file is reported
                errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                        + pathToCheck + "." + pathErrorPosition, "CON-EXF001a");
                pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
            }
        }

        for (int i = 0; i < pathDataSetFiles.size(); i++) {
            unusedFilesErrorMsg += pathDataSetFiles.get(i) + " ";
        }
        unusedFilesErrorMsg = unusedFilesErrorMsg.replaceAll("( )dataset.xml ", "$1");

        if (ewxocsMode) {
            for (int i = 0; i < pathDataSetFiles.size(); i++) {
                if (!pathNamesDotXMLtransformed.contains(pathDataSetFiles.get(i))) {
                    errorReport.put("File " + pathDataSetFiles.get(i)
                            + " is not mentioned in a pathname element in dataset.xml.", "OUT502");
                }
            }
        } else if (!unusedFilesErrorMsg.equals("The following files in the dataset are not mentioned in the dataset.xml: ")) {
            if (opsDataset) {
                errorReport.put(unusedFilesErrorMsg, "OPS-DAT004b");
            } else if (ewXcrFormat) {
                errorReport.put(unusedFilesErrorMsg, "CONA-EXF001b");
            } else if (satelliteMode) {
                errorReport.put(unusedFilesErrorMsg, "CON-SAT002");
            } else {
                errorReport.put(unusedFilesErrorMsg, "CON-EXF001b");
            }
        }
        return errorReport;
    }
}
