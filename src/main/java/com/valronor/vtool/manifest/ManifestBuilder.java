/*
 * Collects manifest metadata for an article into one map keyed by section: "xml-metadata",
 * "pdf-metadata" and "json-metadata" hold maps, "image-metadata" holds a list of maps, and
 * "metadata-manifest" holds an MNFManifest. getInstance hands out one shared builder, so sections
 * written by separate add calls accumulate in the same map, and getManifest returns that live map.
 * The XML and PDF sections are filled by XPath queries through XmlHelper, and each file section
 * also records its byte size, checksum and the tool version with dots removed. Calling the xml,
 * pdf or json method again replaces its section, while image entries and manifest file entries are
 * appended.
 */
package com.valronor.vtool.manifest;

import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.validation2.DocumentParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Collects the metadata for the manifest of an article.
 *
 */
public class ManifestBuilder {

    private final XmlHelper xpathUtil;
    private final ChecksumCalculator checksumCalculator;
    /**
     * Root of the manifest; the section maps and lists placed here stay mutable and are later
     * filled through their own references.
     */
    private Map<String, Object> metadata = new HashMap<String, Object>();
    /**
     * Lazily created by getInstance and then shared by every caller.
     */
    private static ManifestBuilder instance;
    /**
     * The configured version with every dot removed, so "2.3.1" is stored as "231"; the same
     * string goes into each file section and into service output ids.
     */
    private String vtoolVersion;
    
    private ManifestBuilder() throws NoSuchAlgorithmException {
        xpathUtil = XmlHelper.getInstance();
        checksumCalculator = new ChecksumCalculator();
        vtoolVersion = ConfigLoader.getProperty("vtool.version").replaceAll("\\.", "");
    }

    /**
     * Replaces any earlier xml-metadata section with a fresh map. The map is registered before it
     * is filled, so every later put is visible through getManifest().
     */
    public final void addXmlMetadata(File xmlFile, String apolloService, Map<String, Object> message) throws ParserConfigurationException, SAXException, IOException {
    	// Parsing happens before the new section is registered, so a parse failure throws and
    	// leaves any earlier xml-metadata section in place.
    	DocumentParser parser = new DocumentParser();
        Document xmlDocument = parser.parseFile(xmlFile);

        Map<String, Object> xmlMetadata = new HashMap<String, Object>();
        metadata.put("xml-metadata", xmlMetadata);

        xmlMetadata.put("xmlFileName", xmlFile.getName());
        String docType = null;
        // docType is "print.xsd" when the root's schema location names that schema, otherwise
        // "serial-issue" when the root element's string form contains that word, and otherwise
        // stays null; later steps on weight, nested keywords, bph items and dctType branch on it.
        if(xmlDocument.getDocumentElement().getAttribute("xsi:schemaLocation").toString().contains("print.xsd")){
        	docType = "print.xsd";
        }else if(xmlDocument.getDocumentElement().toString().contains("serial-issue")){
			docType = "serial-issue";
		}
        
        // Without a DOCTYPE, the root's xmlns value plus ".xsd" is used, so xmlns "abc" gives
        // "abc.xsd"; a root with no xmlns gives just ".xsd", because DOM getAttribute returns an
        // empty string.
        if(xmlDocument.getDoctype() != null){
        	 xmlMetadata.put("xmlPublicId", xmlDocument.getDoctype().getPublicId());
        }else{
        	String xsdvalue = xmlDocument.getDocumentElement().getAttribute("xmlns");
        	xmlMetadata.put("xmlPublicId", xsdvalue.concat(".xsd"));
        }

        // Size and checksum are taken from the file on disk, not from the parsed DOM.
        xmlMetadata.put("xmlByteCount", xmlFile.length());
        xmlMetadata.put("apolloService", apolloService);
        xmlMetadata.put("xmlChecksum", this.checksumCalculator.calculate(xmlFile));
        xmlMetadata.put("vtoolVersion", this.vtoolVersion);
        
        
        // MAIN is chosen when the root element is article, simple-article, exam or book-review;
        // otherwise PRINT for the print schema; otherwise null is stored under the key.
        String xmlAssetType = null;
        if(XmlHelper.evaluateBoolean("name(root()/*[1])[matches(.,'^((simple[-])?article|exam|book[-]review)$')]", xmlDocument)){
        	xmlAssetType = "MAIN";
        }else if(docType == "print.xsd"){
        	xmlAssetType = "PRINT";
        }
        xmlMetadata.put("xmlAssetType", xmlAssetType);
        
		// The count runs only for these root names. Each term is anchored at a different root
		// element, so only the terms for the actual root contribute, and authors plus
		// collaborations under its author group are summed into a string.
		if (XmlHelper.evaluateBoolean("name(root()/*[1])[matches(.,'^((simple[-])?article|((simple|fb[-]non)[-])?chapter|exam|introduction|examination|book[-](review|metadata))$')]", xmlDocument)) {
			xmlMetadata.put("xmlAuthorCount", XmlHelper.evaluateString(
					"count(*:article/*:head/*:author-group/descendant::*:author) "
							+ "+count(*:article/*:head/*:author-group/descendant::*:collaboration) "
							+ "+count(*:simple-article/*:simple-head/*:author-group/descendant::*:author) "
							+ "+count(*:simple-article/*:simple-head/*:author-group/descendant::*:collaboration)"
							+ "+count(*:book-review/*:book-review-head/*:author-group/descendant::*:author)"
							+ "+count(*:book-review/*:book-review-head/*:author-group/descendant::*:collaboration)"
							+ "+count(*:exam/*:simple-head/*:author-group/descendant::*:author) "
							+ "+ count(*:exam/*:simple-head/*:author-group/descendant::*:collaboration) "
							+ "+ count(*:chapter/*:author-group/descendant::*:author)"
							+ "+count(*:chapter/*:author-group/descendant::*:collaboration)"
							+ "+count(*:simple-chapter/*:author-group/descendant::*:author)"
							+ "+count(*:simple-chapter/*:author-group/descendant::*:collaboration)"
							+ "+count(*:examination/*:author-group/descendant::*:author) "
							+ "+count(*:examination/*:author-group/descendant::*:collaboration) "
							+ "+count(*:fb-non-chapter/*:author-group/descendant::*:author)"
							+ "+count(*:fb-non-chapter/*:author-group/descendant::*:collaboration)"
							+ "+count(*:introduction/*:author-group/descendant::*:author)"
							+ "+count(*:introduction/*:author-group/descendant::*:collaboration)"
							+ "+count(*:book-metadata/*:obs-metadata/descendant::*:author)"
							+ "+count(*:book-metadata/*:obs-metadata/descendant::*:collaboration)", xmlDocument));
		}
        
		// Keywords are counted only in groups without a class or with class 'keyword', and never
		// when they sit inside a figure, table, textbox or e-component.
		String keyWordCount =  XmlHelper.evaluateString(
				"count(descendant::*:keyword"
				+ "[parent::*:keywords[not(@class) or @class='keyword'] "
				+ "and not(ancestor::*:figure or ancestor::*:table or ancestor::*:textbox or ancestor::*:e-component)])"
				, xmlDocument);
		
		// A keyword group is English when its own lang is 'en', or when it has no lang and the
		// root element is 'en' or has no lang either.
		String englishKeyWordCount = XmlHelper.evaluateString(
				"count(descendant::*:keyword"
				+ "[parent::*:keywords[(@*:lang='en' or (not(@*:lang) and (root()/*[1][@*:lang='en' or not(@*:lang)]))) "
				+ "and (not(@class) or @class='keyword')] "
				+ "and not(ancestor::*:figure or ancestor::*:table or ancestor::*:textbox or ancestor::*:e-component)])"
				,xmlDocument);	
		
		// True only for article-like, book-review or exam roots that have a body, exam-questions
		// or exam-answers child.
		boolean hasBody = XmlHelper.evaluateBoolean(
				"*[local-name(root()/*[1])[matches(.,'^(((simple|converted)[-])?article|book[-]review|exam)$')]]/child::*[matches(local-name(),'^(body|exam-questions|exam-answers)$')]"
				, xmlDocument);
		boolean hasTail = XmlHelper.evaluateBoolean(
				"*[local-name(root()/*[1])[matches(.,'^(((simple|converted)[-])?article|book[-]review)$')]]/*[matches(local-name(),'(simple[-])?tail')]"
				,xmlDocument);
		// A head counts only if it has a child other than title, dochead or author-group, so a
		// head with just a title and authors is not enough.
		boolean hasHead = XmlHelper.evaluateBoolean(
				"count(descendant::*:simple-head/child::*[not(matches(local-name(),'^(title|dochead|author-group)$'))]) > 0 "
				+ "or count(descendant::*:head/child::*[not(matches(local-name(),'^(title|dochead|author-group)$'))]) > 0 "
				+ "or count(descendant::*:book-review-head/child::*[not(matches(local-name(),'^(title|dochead|author-group)$'))]) > 0"
				, xmlDocument);
		
		// Order sets precedence: a body or a serial issue gives MAIN even for a print-schema file;
		// a tail gives HEAD-TAIL even when the head also has content; CO-ONLY is the fallback.
		String xmlWeight = "";
	
		if (hasBody || "serial-issue".equals(docType)) {
			xmlWeight = "MAIN";
		} else if (hasTail) {
			xmlWeight = "HEAD-TAIL";
		} else if (hasHead) {
			xmlWeight = "HEAD-ONLY";
		} else if ("print.xsd".equals(docType)) {
			xmlWeight = "PRINT";
		} else {
			xmlWeight = "CO-ONLY";
		}

		xmlMetadata.put("xmlWeight", xmlWeight);

		xmlMetadata.put("xmlKeywordCount", keyWordCount);
		xmlMetadata.put("xmlEnglishKeyWordCount", englishKeyWordCount);

		// Unlike the counts above, this uses ancestor::keywords instead of parent, so text of
		// keywords nested inside other keywords is collected too.
		NodeList kyeWordTxtlist = XmlHelper.evaluateNodeList(
				"descendant::*:keyword[ancestor::*:keywords[(@*:lang='en' or (not(@*:lang) and (root()/*[1][@*:lang='en' or not(@*:lang)]))) "
				+ "and (not(@class) or @class='keyword')] "
				+ "and not(ancestor::*:figure or ancestor::*:table or ancestor::*:textbox or ancestor::*:e-component)]"
				+ "/*:text", xmlDocument);
		boolean isNestedKeyWord = false;

		isNestedKeyWord = XmlHelper.evaluateBoolean(
				"descendant::*:keyword/*:keyword[ancestor::*:keywords[(@*:lang='en' or (not(@*:lang) and (root()/*[1][@*:lang='en' or not(@*:lang)]))) "
				+ "and (not(@class) or @class='keyword')] "
				+ "and not(ancestor::*:figure or ancestor::*:table or ancestor::*:textbox or ancestor::*:e-component)]"
				, xmlDocument);

		// The nested-keyword flag is written only when the file is neither a print-schema file nor
		// a serial issue.
		if (docType == null) {
			if (isNestedKeyWord) {
				xmlMetadata.put("xmlNestedKeyWord", "yes");
			} else {
				xmlMetadata.put("xmlNestedKeyWord", "no");
	
			}
		}

		if (kyeWordTxtlist != null) {
			Set<String> keyWordList = new HashSet<String>();
			// The formula counter is shared by all keywords in the document, so two formulas in
			// the first keyword and one in the second render as "[1-formula omitted]", "[2-formula
			// omitted]" and "[3-formula omitted]".
			int mathCount = 1;
			for (int i = 0; i < kyeWordTxtlist.getLength(); i++) {
				String keyWordTxt = "";
				NodeList childNodes = kyeWordTxtlist.item(i).getChildNodes();

				if (childNodes.getLength() > 0) {
					for (int j = 0; j < childNodes.getLength(); j++) {
						// A glyph contributes its name attribute in brackets instead of its text
						// content.
						if ("ce:glyph".equals(childNodes.item(j).getNodeName())) {
							Node keyWordNode = childNodes.item(j);
							Attr nodeAttribute = (Attr) keyWordNode.getAttributes().getNamedItem("name");
							keyWordTxt = keyWordTxt + "[" + nodeAttribute.getValue() + "]";
							} else if (!"ce:inf".equals(childNodes.item(j).getNodeName()) && !"ce:sup".equals(childNodes.item(j).getNodeName())) {
							if ("mml:math".equals(childNodes.item(j).getNodeName())) {
								keyWordTxt = keyWordTxt + "[" + mathCount + "-formula omitted]";
								mathCount++;
							} else if ("ce:inline-figure".equals(childNodes.item(j).getNodeName())) {
								// Inline figures and footnotes contribute nothing to the keyword
								// text.
								keyWordTxt = keyWordTxt ;
							} else if ("ce:footnote".equals(childNodes.item(j).getNodeName())) {
								keyWordTxt = keyWordTxt ;
							} else {
								keyWordTxt = keyWordTxt + childNodes.item(j).getTextContent().toString();
							}
						} else {							
							// Subscript and superscript children land here and add their text
							// unchanged.
							keyWordTxt = keyWordTxt + childNodes.item(j).getTextContent();
						}
					}
				}
				if (keyWordTxt != null) {
					keyWordTxt = keyWordTxt.replaceAll("^[\u00A0\\s]+|[\u00A0\\s]+$", "");
					keyWordTxt = keyWordTxt.replaceAll("(\u00A0\\s|\\s\u00A0)+", " ");
					keyWordTxt = keyWordTxt.replaceAll("[\\s]+", " ");
					keyWordTxt = keyWordTxt.replaceAll("[\u00A0]+", "\u00A0");
					keyWordTxt = keyWordTxt.replaceAll("\n", "");
					keyWordTxt = keyWordTxt.trim();

				}

				// Keywords that are empty after normalisation are dropped, and the Set removes
				// exact duplicates.
				if (keyWordTxt == null || "".equals(keyWordTxt)) {
					continue;
				}				
				keyWordList.add(keyWordTxt);

				// Both keys are written only once a keyword has been kept; xmlKeyWordExist is an
				// empty-string marker, and xmlKeyWord always points at the same growing set.
				if (!keyWordList.isEmpty()) {
					xmlMetadata.put("xmlKeyWordExist", "");
					xmlMetadata.put("xmlKeyWord", keyWordList);
				}
			}


		}
	
		String pii = XmlHelper.evaluateString("descendant::*:item-info/*:pii|descendant::*:issue-info/*:pii", xmlDocument);
        // bph items are built only when the caller's message has a non-empty pii that equals the
        // document's pii and the document is a serial issue.
        if(message != null && message.containsKey("pii")){
        	
        	if("serial-issue".equals(docType)){
        		String parentpii = (String) message.get("pii");		
        		if(parentpii!=null && !parentpii.isEmpty()){
        			if(parentpii.equals(pii)){
        				List<String> bph_piiItemsList=new ArrayList<>();
                				
        				List<String> emaPiiList=(List<String>) message.get("bph-pii");	
        				
        		        if(emaPiiList!=null && !emaPiiList.isEmpty()){
        		        	
        		        	for (int i=0; i<emaPiiList.size(); i++) {
        		        		
        		        		String current_bphpii = emaPiiList.get(i);
        		        		// Each bph pii loses every '-', '(', ')', '.' and '/' and gets a
        		        		// "/pii/" prefix, so "AB-12(3).4/5" becomes "/pii/AB12345".
        		        		String full_path = "/pii/" + current_bphpii
        		        				.replaceAll("-", "")
                    					.replaceAll("\\(", "")
                    					.replaceAll("\\)", "")
                    					.replaceAll("\\.", "")
                    					.replaceAll("/", "");
        		        		
        		        		bph_piiItemsList.add(full_path);        				
        		        		// The list is stored on the last iteration, when it already holds
        		        		// every converted entry.
        		        		if(i ==  (emaPiiList.size() - 1) && !bph_piiItemsList.isEmpty()){
        		        			xmlMetadata.put("bph_items", bph_piiItemsList);
        		        		}
        		            }
        		        }
        			}
        		}       		
        	}
        	
        }
        
        String doi = XmlHelper.evaluateString("descendant::*:item-info/*:doi", xmlDocument);
        // doi is skipped when empty, while jid below is stored even when empty as long as it is
        // not null.
        if(doi != null && !doi.isEmpty()){
        	xmlMetadata.put("doi", doi);
        }
        
        String jid = XmlHelper.evaluateString("descendant::*:item-info/*:jid", xmlDocument);
        if(jid != null){
        	xmlMetadata.put("jid", jid);

        }
        
        if(pii != null && !"".equals(pii)){
        	// The document pii is stripped of the same characters as the bph items but is stored
        	// without the "/pii/" prefix.
        	String bidfile_pii = pii
        			.replaceAll("-", "")
        			.replaceAll("\\(", "")
        			.replaceAll("\\)", "")
        			.replaceAll("\\.", "")
        			.replaceAll("/", "");
            xmlMetadata.put("pii", bidfile_pii);
        }
        
        // Included-item piis are converted into "/pii/..." paths here but only reach the manifest
        // when they are merged into graphics below.
        NodeList includeitemNode = XmlHelper.evaluateNodeList("descendant::*:include-item/*:pii",xmlDocument);
        List<String> includeitemPiilist = new ArrayList<String>();
        
        int itemsize = includeitemNode.getLength();
        
        for(int i=0; i<itemsize ;i++){
        	String item_value = XmlHelper.evaluateString(".", includeitemNode.item(i));
        	String item_value_converted = item_value
        			.replaceAll("-", "")
        			.replaceAll("\\(", "")
        			.replaceAll("\\)", "")
        			.replaceAll("\\.", "")
        			.replaceAll("/", "");
        	String full_path = "/pii/" + item_value_converted;
        	
        	includeitemPiilist.add(full_path);
        }
        
        
        
        String subtype = XmlHelper.evaluateString("//*[1]/@docsubtype", xmlDocument);
        if(subtype != null){
        	xmlMetadata.put("subType", subtype);
        }
        
        String title = XmlHelper.evaluateString("descendant::*:title[not(ancestor::*:textbox)]", xmlDocument);
        if(title != null){
        	// Line breaks and tabs are removed, and each backslash is doubled, so a\b is stored as
        	// a\\b.
        	title = title.replaceAll("\n","");
        	title = title.replaceAll("\r","");
        	title = title.replaceAll("\t","");
        	title = title.replaceAll("\\\\","\\\\\\\\");
        	xmlMetadata.put("title", title);
        }
        
        NodeList nl = XmlHelper.evaluateNodeList("descendant::*:link", xmlDocument);
        for(int i=0; i<nl.getLength(); i++) {
        	String locator = XmlHelper.evaluateString("@*:locator", nl.item(i));
            String role = XmlHelper.evaluateString("@*:role", nl.item(i));
            // Every link writes its locator-to-role pair into the shared ParserSettings defaults,
            // so a repeated locator keeps the role of the last link read.
            ParserSettings.getInstance().getDefaults().put(locator, role);
		}
        
        // extract relative graphic path
        NodeList graphics = XmlHelper.evaluateNodeList("descendant::*:link/@*:href[namespace-uri()='http://www.w3.org/1999/xlink']", xmlDocument);
        if(graphics != null) {
        	Set<String> graphicsList = new HashSet<String>();
            for(int i=0; i<graphics.getLength(); i++) {
            	Node graphic = graphics.item(i);
            	String graphicTxt = graphic.getTextContent();
            	String value = graphicTxt;
            	// An href with no colon is kept as is; otherwise the part before the first colon
            	// becomes a folder and the rest is URL-encoded, so "img:fig 1.jpg" becomes
            	// "/img/fig+1.jpg".
            	if (graphicTxt.indexOf(":") < 0) {
            		graphicsList.add(value);
            		continue;
            	}
            	String path = graphicTxt.substring(0, graphicTxt.indexOf(":"));
            	String fileName = graphicTxt.substring(graphicTxt.indexOf(":")+1);
            	try {
					fileName = URLEncoder.encode(fileName,"UTF-8");
					value = "/" + path + "/" + fileName;
				} catch (UnsupportedEncodingException ex) {
					Logger.getLogger(ManifestBuilder.class.getName()).log(Level.SEVERE, null, ex);
				}
            	graphicsList.add(value);
            } 
            // Included-item paths share the graphics set, so a value equal to an existing graphic
            // collapses into one entry.
            if(!includeitemPiilist.isEmpty()){
            	graphicsList.addAll(includeitemPiilist);
            }
            xmlMetadata.put("graphics", graphicsList);
        }
        
        String articleNumber = XmlHelper.evaluateString("descendant::*:item-info/*:article-number", xmlDocument);
        if (articleNumber != null && !articleNumber.isEmpty()) {
            xmlMetadata.put("articleNumber", articleNumber);
        }
        
        String publicationTimeStart = XmlHelper.evaluateString("descendant::*:issue-data/*:cover-date/*:date-range/*:start-date", xmlDocument);
        String publicationTimeEnd = XmlHelper.evaluateString("descendant::*:issue-data/*:cover-date/*:date-range/*:end-date", xmlDocument);
        // A single date (no end, or an end equal to the start) of four digits, a month 01 to 12
        // and two more digits is stored as coverdate; any other single value, or a differing
        // range, goes to publicationTimeStart and, when present, publicationTimeEnd.
        if(!StringUtils.isEmpty(publicationTimeStart)) {
        	if(StringUtils.isEmpty(publicationTimeEnd) || publicationTimeStart.equals(publicationTimeEnd)) {
        		if(publicationTimeStart.matches("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$")) {
        			xmlMetadata.put("coverdate", publicationTimeStart);
        		} else {
        			xmlMetadata.put("publicationTimeStart", publicationTimeStart);
                	if(!StringUtils.isEmpty(publicationTimeEnd)) {
                		xmlMetadata.put("publicationTimeEnd", publicationTimeEnd);
                	}
        		}
        	} else {
        		xmlMetadata.put("publicationTimeStart", publicationTimeStart);
                if(!StringUtils.isEmpty(publicationTimeEnd)) {
                	xmlMetadata.put("publicationTimeEnd", publicationTimeEnd);
                }
        	}
        }
        
        String copyrightValue = XmlHelper.evaluateString("descendant::*:item-info/*:copyright|descendant::*:issue-info/*:copyright|descendant::*:info/*:copyright", xmlDocument);
        if (!StringUtils.isEmpty(copyrightValue)) {
            xmlMetadata.put("copyrightValue", copyrightValue);
        } else {
            xmlMetadata.put("copyrightValue", "");
        }

        String copyrightType = XmlHelper.evaluateString("descendant::*:item-info/*:copyright/@type|descendant::*:issue-info/*:copyright/@type|descendant::*:info/*:copyright/@type",
                xmlDocument);

        if (!StringUtils.isEmpty(copyrightType)) {
            xmlMetadata.put("copyrightType", copyrightType);
        } else {
            xmlMetadata.put("copyrightType", "");
        }

        String copyrightYear = XmlHelper.evaluateString("descendant::*:item-info/*:copyright/@year|descendant::*:issue-info/*:copyright/@year|descendant::*:info/*:copyright/@year",
                xmlDocument);

        if (!StringUtils.isEmpty(copyrightYear)) {
            xmlMetadata.put("copyrightYear", copyrightYear);
        } else {
            xmlMetadata.put("copyrightYear", "");
        }

        // Serial issues and print-schema files get the 1.2 content-type vocabulary; every other
        // document gets 1.1.
        if ("serial-issue".equals(docType) || "print.xsd".equals(docType)){
            xmlMetadata.put("dctType", "http://data.publisher.example/vocabulary/ContentTypes/1.2");
        }else{
            xmlMetadata.put("dctType", "http://data.publisher.example/vocabulary/ContentTypes/1.1");
        }

    }
    
    /**
     * The document holds the PDF's metadata as XML; like the XML section, this section replaces
     * any earlier one, and here the service name is stored with dashes removed.
     */
    public final void addPdfMetadata(File pdfFile, Document document, String apolloService, String assetType) {
        Map<String, Object> pdfMetadata = new HashMap<String, Object>();
        metadata.put("pdf-metadata", pdfMetadata);
        Document pdfDocument = document;

        pdfMetadata.put("pdfFileName", pdfFile.getName());
        pdfMetadata.put("vtoolVersion", this.vtoolVersion);
        pdfMetadata.put("pdfByteCount", pdfFile.length());
        pdfMetadata.put("apolloService", apolloService.replace("-", ""));
        pdfMetadata.put("pdfChecksum", this.checksumCalculator.calculate(pdfFile));
        // Authors are counted as creator sequence items and subjects as subject bag items.
        pdfMetadata.put("pdfAuthorCount", XmlHelper.evaluateString("count(//descendant::*:creator/*:Seq/*:li)", pdfDocument));
        pdfMetadata.put("pdfSubjectCount", XmlHelper.evaluateString("count(//descendant::*:subject/*:Bag/*:li)", pdfDocument));
        
        String pdfVersion = XmlHelper.evaluateString("descendant::*:pdf-version", pdfDocument);
        if(pdfVersion != null && !"".equals(pdfVersion)) {
        	pdfMetadata.put("pdfVersion", pdfVersion);
        }
        
        String pdfWebSpecVersion = XmlHelper.evaluateString("descendant::*:ElsevierWebPDFSpecifications", pdfDocument);
        // Only the first dot is kept: for "1.2.3", firstIndexKey is 1, the prefix is "1." and
        // ".2.3" loses its dots to give "1.23".
        if (pdfWebSpecVersion.contains(".")){
        	int firstIndexKey = pdfWebSpecVersion.indexOf(".");
            pdfWebSpecVersion = pdfWebSpecVersion.substring(0, firstIndexKey+1) + 
            		pdfWebSpecVersion.substring(firstIndexKey).replaceAll("\\.", "");    	 
        }
        
        // A missing asset type defaults to MAIN.
        if(assetType == null) {
        	assetType = "MAIN";
        }
        pdfMetadata.put("pdfAssetType", assetType);
        
        if(pdfWebSpecVersion != null && !"".equals(pdfWebSpecVersion)) {
        	pdfMetadata.put("pdfWebSpecVersion", pdfWebSpecVersion);
        }
        
        // Each of these values may appear either as a child element or as an attribute of
        // Description, and the union query accepts both forms.
        String pdfAggregationType = XmlHelper.evaluateString("descendant::*:Description/@*:aggregationType|descendant::*:Description/*:aggregationType", pdfDocument);
        if(pdfAggregationType != null) {
            pdfMetadata.put("pdfAggregationType", pdfAggregationType);
        }

        String pdfPageRange = XmlHelper.evaluateString("descendant::*:Description/*:pageRange|descendant::*:Description/@*:pageRange", pdfDocument);
        if(pdfPageRange != null) {
            pdfMetadata.put("pdfPageRange", pdfPageRange);
        }

        String pdfStartingPage = XmlHelper.evaluateString("descendant::*:Description/*:startingPage|descendant::*:Description/@*:startingPage", pdfDocument);
        if(pdfStartingPage != null) {
            pdfMetadata.put("pdfStartingPage", pdfStartingPage);
        }
            
        String pdfEndingPage = XmlHelper.evaluateString("descendant::*:Description/*:endingPage|descendant::*:Description/@*:endingPage", pdfDocument);
        if(pdfEndingPage != null) {
            pdfMetadata.put("pdfEndingPage", pdfEndingPage);
        }
        
        String pdfPrismCopyright = XmlHelper.evaluateString("descendant::*:Description/*:copyright|descendant::*:Description/@*:copyright", pdfDocument);
        if(pdfPrismCopyright != null) {
            pdfMetadata.put("pdfPrismCopyright", pdfPrismCopyright);
        }
        
        NodeList pdfAboutNode = XmlHelper.evaluateNodeList("descendant::*:Description/@*:about", pdfDocument);
        if(pdfAboutNode != null) {
        	List<String> pdfAboutList = new ArrayList<String>();
            for(int i=0; i<pdfAboutNode.getLength(); i++) {
            	Node pdfAboutItem = pdfAboutNode.item(i);
            	String about = pdfAboutItem.getTextContent();
            	if(about != null && !"".equals(about)) {
            		pdfAboutList.add(about);
                }
            }
            if (!pdfAboutList.isEmpty()) {
                pdfMetadata.put("pdfAboutExist", "");
                pdfMetadata.put("pdfAbout", pdfAboutList);
	        }            
        }
        
        String pdfIdentifier = XmlHelper.evaluateString("descendant::*:Description/*:identifier|descendant::*:Description/@*:identifier", pdfDocument);
        if(pdfIdentifier != null) {
            pdfMetadata.put("pdfIdentifier", pdfIdentifier);
        }  
        
        // The url's resource attribute is preferred, and the element text is read only when the
        // attribute gives an empty string.
        String pdfUrl = XmlHelper.evaluateString("descendant::*:Description/*:url/@*:resource", pdfDocument);
        if("".equals(pdfUrl)) {
        	pdfUrl = XmlHelper.evaluateString("descendant::*:Description/*:url", pdfDocument);
        }
        if(pdfUrl != null) {
            pdfMetadata.put("pdfUrl", pdfUrl);
        }
        
        // The DOI keys are told apart by namespace: CrossMark, PRISM basic 2.0 or 3.0, and pdfx.
        String pdfCrossMarkDoi = XmlHelper.evaluateString("descendant::*:Description/*:DOI[namespace-uri()='http://crossref.org/crossmark/1.0/']|descendant::*:Description/@*:DOI[namespace-uri()='http://crossref.org/crossmark/1.0/']", pdfDocument);
        if(pdfCrossMarkDoi != null) {
            pdfMetadata.put("pdfCrossMarkDoi", pdfCrossMarkDoi);
        }
        
        String pdfPrismDoi = XmlHelper.evaluateString("descendant::*:Description/*:doi[namespace-uri()='http://prismstandard.org/namespaces/basic/2.0/' or namespace-uri()='http://prismstandard.org/namespaces/basic/3.0/']|descendant::*:Description/@*:doi[namespace-uri()='http://prismstandard.org/namespaces/basic/2.0/' or namespace-uri()='http://prismstandard.org/namespaces/basic/3.0/']", pdfDocument);
        if(pdfPrismDoi != null) {
            pdfMetadata.put("pdfPrismDoi", pdfPrismDoi);
        }
        
        String pdfxDoi = XmlHelper.evaluateString("descendant::*:Description/*:doi[namespace-uri()='http://ns.adobe.com/pdfx/1.3/']|descendant::*:Description/@*:doi[namespace-uri()='http://ns.adobe.com/pdfx/1.3/']", pdfDocument);
        if(pdfxDoi != null) {
            pdfMetadata.put("pdfxDoi", pdfxDoi);
        }
        
        String pdfJavArticleVersion = XmlHelper.evaluateString("descendant::*:Description/*:journal_article_version[namespace-uri()='http://www.niso.org/schemas/jav/1.0/']", pdfDocument);
        if(pdfJavArticleVersion != null) {
            pdfMetadata.put("pdfJavArticleVersion", pdfJavArticleVersion);
        }        
    }
    
    /**
     * The config map must provide "apollo-service"; this path passes false, so dimensions come
     * from pixel and resolution values instead of the trim size.
     */
    public final void addImageMetadataFromConfig(File xmlFile, Document document, Map<String, String> configMap) {
    	fillImageMetadata(xmlFile, document, false, configMap.get("apollo-service")
    		    .toString(), configMap.get("assetFlow"));
    }
    
    /**
     * Replaces any earlier json-metadata section with a fresh map.
     */
    public final void addJsonMetadata(File jsonFile, String apolloService){
    	Map<String, Object> jsonMetadata = new HashMap<String, Object>();
        metadata.put("json-metadata", jsonMetadata);
    	jsonMetadata.put("vtoolVersion", this.vtoolVersion);
    	jsonMetadata.put("jsonFileName", jsonFile.getName());
        jsonMetadata.put("jsonByteCount", jsonFile.length());
        jsonMetadata.put("apolloService", apolloService);
        jsonMetadata.put("jsonChecksum", this.checksumCalculator.calculate(jsonFile));
    }

    /**
     * The manifest and its first service output are reused when present and created otherwise;
     * each call resets the context and appends one more STRIPIN entry for stripin.zip, so repeated
     * calls append repeated entries.
     */
    public final void addStripin(String apolloService) {
		MNFManifest mainManifest =  new MNFManifest();
		if (metadata.containsKey("metadata-manifest")) {
			mainManifest = (MNFManifest) metadata.get("metadata-manifest");
		} else {
			metadata.put("metadata-manifest", mainManifest);
		}

		List<MNFHasServiceOutput> serviceOutputs = mainManifest.getMnfHasServiceOutput();
		MNFHasServiceOutput serviceOutput;
		if (serviceOutputs.size() > 0) {
			serviceOutput = serviceOutputs.get(0);
		} else {
			serviceOutput = createServiceOutput(apolloService);
			serviceOutputs.add(serviceOutput);
		}

		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("mnf", "http://vtw.publisher.example/data/ns/Formats/Manifest-1/");
		mainManifest.setContext(Arrays.asList(new Object[] { "http://vtw.publisher.example/metadata/context.jsonld", context }));
		
		MNFHasFile stripinZip = new MNFHasFile();
		serviceOutput.getMnfHasFile().add(stripinZip);
		stripinZip.setBamAssetType("STRIPIN");
		stripinZip.setBamFilename("stripin.zip");
		stripinZip.setDctFormat("application/zip");
    }
    
    /**
     * Always passes true to fillImageMetadata, so dimensions come from the trim size.
     */
    public final void addImageMetadata(File imageFile, Document document, boolean pdfTrimSize, String apolloService, String assetFlow) {
    	fillImageMetadata(imageFile, document, true, apolloService, assetFlow);
    }

	/**
	 * Appends one map per call to the image-metadata list, creating the list on first use.
	 */
	private void fillImageMetadata(File imageFile, Document document, boolean pdfTrimSize, String apolloService,
			String assetFlow) {
		if (!metadata.containsKey("image-metadata")) {
			List<Map<String, Object>> metadataList = new ArrayList<Map<String, Object>>();
			metadata.put("image-metadata", metadataList);
		}

		List<Map<String, Object>> imageMetadataFromConfigList = (List<Map<String, Object>>) metadata.get("image-metadata");
		Map<String, Object> imageMetadata = new HashMap<String, Object>();
		imageMetadataFromConfigList.add(imageMetadata);
		imageMetadata.put("vtoolVersion", vtoolVersion);
		imageMetadata.put("filename", imageFile.getName());
		// The path is the parent folder name plus the file name, such as "images/fig1.jpg".
		imageMetadata.put("path", String.join("/", imageFile.getParentFile().getName(), imageFile.getName()));

		// The extension is the text after the last dot, compared case-sensitively, so "F1.JPG"
		// gives "image/JPG", and a name without a dot is used whole.
		String format = imageFile.getName().substring(imageFile.getName().lastIndexOf(".") + 1,
				imageFile.getName().length());
		if ("pdf".equals(format)) {
			imageMetadata.put("format", "application/pdf");
		} else if ("jpg".equals(format) || "jpeg".equals(format)) {
			imageMetadata.put("format", "image/jpeg");
		} else if ("tif".equals(format) || "tiff".equals(format)) {
			imageMetadata.put("format", "image/tiff");
		} else {
			imageMetadata.put("format", "image/" + format);
		}

		imageMetadata.put("apolloService", apolloService.replace("-", ""));

		imageMetadata.put("bytecount", imageFile.length());
		imageMetadata.put("checksum", this.checksumCalculator.calculate(imageFile));

		// Name checks run in order, so "master-grey.tif" is typed MASTER, not greyscale.
		if (imageFile.getName().contains("master")) {
			imageMetadata.put("asset-type", "MASTER");
		} else if (imageFile.getName().contains("grey")) {
			imageMetadata.put("asset-type", "MASTER-IMAGE-GREYSCALE");
		} else if (imageFile.getName().contains("cmyk")) {
			imageMetadata.put("asset-type", "MASTER-IMAGE-CMYK");
		} else {
			imageMetadata.put("asset-type", "MAIN");
		}

		// dimensions are only recorded without an asset flow or for image assets
		if (assetFlow != null && (!"assets".equals(assetFlow) || !isImageFormat(imageMetadata.get("format").toString())))
			return;

		// Dimensions start at 0 and stay 0 when no usable size is found below.
		imageMetadata.put("height", pointsToMm(0f));
		imageMetadata.put("width", pointsToMm(0f));

		String value = XmlHelper.evaluateString("descendant::*:pdf-trimsize", document);
		if (pdfTrimSize) {

			if (value != null && !value.isEmpty()) {
				// A trim size "612x792" gives height 612*25.4/72 = 215.9 mm and width 279.4 mm;
				// the first number is used as height.
				String[] dimensions = value.split("x");
				imageMetadata.put("height", pointsToMm(Float.parseFloat(dimensions[0])));
				imageMetadata.put("width", pointsToMm(Float.parseFloat(dimensions[1])));
			}
		} else {

			value = XmlHelper.evaluateString("descendant::*:height-in-pixel", document);
			String value2 = XmlHelper.evaluateString("descendant::*:width-in-pixel", document);
			String value3 = XmlHelper.evaluateString("descendant::*:resolution", document);

			if (!value.isEmpty() && !value2.isEmpty()) {
				float height = Float.parseFloat(value);
				float width = Float.parseFloat(value2);
				// EPS sizes are treated as points; other images are converted from pixels at the
				// given resolution, so 600 px at 300 gives 50.8 mm, and an empty or "0" resolution
				// leaves 0.
				if (imageFile.getName().endsWith(".eps")) {
					imageMetadata.put("height", pointsToMm(height));
					imageMetadata.put("width", pointsToMm(width));
				} else if (!value3.isEmpty() && !"0".equals(value3)) {
					float resolution = Float.parseFloat(value3);
					imageMetadata.put("height", height * 25.4f / resolution);
					imageMetadata.put("width", width * 25.4f / resolution);
				}
			}
		}
	}

	/**
	 * Only these six MIME types count as images, so PDFs and other image subtypes such as
	 * image/bmp get no dimensions when the asset flow is "assets".
	 */
	private static boolean isImageFormat(String newValue) {
        final Set<String> imageFormats = new HashSet<String>();
        imageFormats.add("image/jpeg");
        imageFormats.add("image/tiff");
        imageFormats.add("image/gif");
        imageFormats.add("image/png");
        imageFormats.add("image/svg");
        imageFormats.add("image/eps");
        return imageFormats.contains(newValue);
    }

    /**
     * The id ends with the dot-free tool version, and the attribution ends with the service name
     * with dashes removed.
     */
    private MNFHasServiceOutput createServiceOutput(String apolloService) {
    	MNFHasServiceOutput mnfHasServiceOutput = new MNFHasServiceOutput();
		mnfHasServiceOutput.setId("http://www.publisher.example/xml/apps/qc/v/generateVtoolManifest/servicecallID/"
				+ this.vtoolVersion);
		mnfHasServiceOutput.setProvWasAttributedTo(
				"http://www.publisher.example/xml/apps/qc/v/generateVtoolManifest/" + apolloService.replace("-", ""));
		return mnfHasServiceOutput;
	}

	/**
	 * Uses 72 points per inch, so 72 points gives 25.4 mm.
	 */
	private static float pointsToMm(float points) {
        return points * 25.4f / 72f;
    }

    /**
     * Returns the live map rather than a snapshot, so later add calls show up in it.
     */
    public final Map<String, Object> getManifest() {
        return metadata;
    }

    /**
     * The first call builds the builder; every later call returns that same object, so metadata
     * accumulates across callers until the process ends.
     */
    public static ManifestBuilder getInstance() throws NoSuchAlgorithmException {
        if (instance == null) {
            instance = new ManifestBuilder();
        }
        return instance;
    }

	/**
	 * Shares the manifest and first service output with addStripin and appends a MAIN file entry
	 * whose asset version is the file's checksum.
	 */
	public final void addSupplementary(String mimeType, File articleXml, String apolloService)
			throws IOException, SAXException, ParserConfigurationException {
		MNFManifest mainManifest = new MNFManifest();
		if (metadata.containsKey("metadata-manifest")) {
			mainManifest = (MNFManifest) metadata.get("metadata-manifest");
		} else {
			metadata.put("metadata-manifest", mainManifest);
		}

		List<MNFHasServiceOutput> serviceOutputs = mainManifest.getMnfHasServiceOutput();
		MNFHasServiceOutput serviceOutput;
		if (serviceOutputs.size() > 0) {
			serviceOutput = serviceOutputs.get(0);
		} else {
			serviceOutput = createServiceOutput(apolloService);
			serviceOutputs.add(serviceOutput);
		}

		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("mnf", "http://vtw.publisher.example/data/ns/Formats/Manifest-1/");
		mainManifest.setContext(Arrays.asList(new Object[] { "http://vtw.publisher.example/metadata/context.jsonld", context }));

		MNFHasFile mainFile = new MNFHasFile();
		serviceOutput.getMnfHasFile().add(mainFile);
		mainFile.setBamAssetType("MAIN");
		mainFile.setBamAssetVersion(this.checksumCalculator.calculate(articleXml));
		mainFile.setBamFilename(articleXml.getName());
		mainFile.setPrismByteCount(articleXml.length());
		mainFile.setDctFormat(mimeType);
		mainFile.setEdsPath(String.join("/", articleXml.getParentFile().getName(), articleXml.getName()));

		// The XML is parsed only for the application/xml type, and its DOCTYPE public id, when
		// present, is recorded as the referencing schema.
		if ("application/xml".equals(mimeType)) {
			DocumentParser parser = new DocumentParser();
			Document document = parser.parseFile(articleXml);
			if (document.getDoctype() != null) {
				mainFile.setDctIsReferencedBy(document.getDoctype().getPublicId());
			}
		}
	}
	
}
