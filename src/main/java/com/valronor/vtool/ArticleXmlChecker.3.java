package com.valronor.vtool;

import com.valronor.vtool.result.ResultReporter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each check returns a map from message text to rule code, so identical messages are reported
 * once.
 */
public class ArticleXmlChecker extends ResultReporter {

	private XPath xpath;
	/**
	 * Shared by every call of checkCrossMarkUrl on this instance; entries put here stay for later
	 * calls.
	 */
	private Map<String, String> errors = new Hashtable<String, String>();
	private static Map<String, String> cachedResults;
	static Map<String, String> cachedValues;
	
	
	/**
	 * Validates that all web-pdf and cover image file references are present in both the book metadata file and the dataset,
	 * and that the dataset contains the COMPLETE-PF and COMPLETE-CE WOBL files.
	 */
	public final Map<String, String> validateWebPdfReferences (Node webPdfNodeList,NodeList webPdfWoblNodeList,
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
	    
    	// The Stdname, ErrorPos, Storname and Purpose lists are filled together, so index i in
    	// each refers to the same web-pdf node.
    	for(int i=0; i<webPdfNodeList1.getLength();i++){
    		final String imageFilePathname   = evaluateString("*:pathname", webPdfNodeList1.item(i));
    		final String webPdfPurpose       = evaluateString("*:purpose", webPdfNodeList1.item(i));
    		final String fileErrorPosition   = evaluateString("*:pathname/@error-position", webPdfNodeList1.item(i));
		
    		webPdfNodesStdname.add(imageFilePathname);
    		webPdfNodesErrorPos.add(fileErrorPosition);
    		// Keeps the part after the last '/', or the whole path if there is none, e.g.
    		// "a/b/c.pdf" gives "c.pdf".
    		webPdfNodesStorname.add(imageFilePathname.substring(imageFilePathname.lastIndexOf("/")+1, imageFilePathname.length()));
    		webPdfNodesPurpose.add(webPdfPurpose);
    		
    			 // Filled once per web-pdf node, so the names repeat; only membership is tested,
    			 // so repeats do not change the result.
    			 for(int k=0; k<webPdfWoblNodeList.getLength();k++){
    				 Node node = webPdfWoblNodeList.item(k);	 
					 String webPdfWoblnodeText = xpath.evaluate("*:file-name", node);
    				 webPdfWoblNames.add(webPdfWoblnodeText);
    				
    			 }
    	}
    	
    	
    	// An empty year skips both year checks; a non-numeric year throws NumberFormatException.
    	// Years before 2015 get neither message.
    	if(!"".equals(referenceYear) && Integer.parseInt(referenceYear) == 2015 && (!webPdfNodesPurpose.contains("COMPLETE-PF") || !webPdfNodesPurpose.contains("COMPLETE-CE"))){
    		 // A value starting with "warning:" marks this as a warning rather than an error.
    		 errMap.put("This O300 dataset might need a COMPLETE-PF and a COMPLETE-CE WOBL file. Please check."+pathErrorPositionName,"warning:CON-CON042a");
    	  }
	   if(!"".equals(referenceYear) && Integer.parseInt(referenceYear) > 2015 && (!webPdfNodesPurpose.contains("COMPLETE-PF") || !webPdfNodesPurpose.contains("COMPLETE-CE"))){
  		 errMap.put("This O300 dataset must contain a COMPLETE-PF and a COMPLETE-CE WOBL file."+pathErrorPositionName,"CON-CON042b");
  	  }

	 	// Validates that all web-pdf files are present in both the metadata and file list xml.
	 	// 1st check all web-pdf filenames which are present in the WOBL list, if they are not part of the metadata return an error.
	 	
	 	for(int i=0; i<webPdfWoblNames.size() ;i++){
	 		
	 		// Matched against base names, so a WOBL name holding a path never matches.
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
    public final Map<String, String> validateEpubReferences (Node epubNodeList,NodeList epubWoblNodeList,NodeList coverImgBLOB) throws XPathExpressionException {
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
					 // Takes the string value of the whole node rather than a file-name child, as
					 // the other BLOB lists do.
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
    		// Strips only up to the first '/', unlike the web-pdf and resolution checks, so
    		// "x/y/c.jpg" is compared as "y/c.jpg".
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
	public final Map<String, String> checkImageResolution (Node rootquestXml, Node metaRootquestXml, Map<String, String> xfmggMap,Map<String, String> bookMap) {
	    final Map<String, String> errMap = new Hashtable<String,String>();
	    final NodeList coverImageNodeList = evaluateNodeList("descendant::*:files-info/*:ml/*:asset[*:type = 'IMAGE-COVER']", rootquestXml);
 
	    for(int j=0; j<coverImageNodeList.getLength();j++){
	    	
	    	String s_errPos = evaluateString("*:pathname/@error-position", coverImageNodeList.item(j));
	    	
	    	if(!s_errPos.equals("")){
	    		 s_errPos = "<"+s_errPos+">";
				}
	    	
	    	final String imageFilePathname = evaluateString("*:pathname", coverImageNodeList.item(j));
	    	final String filename = imageFilePathname.substring(imageFilePathname.lastIndexOf("/") +1, imageFilePathname.length());
	    	
	    	// These are read from the same metadata node for every cover image, so all images are
	    	// compared against one set of values.
	    	final String resolution = evaluateString("*:image-info/*:resolution", metaRootquestXml);
	    	final String height = evaluateString("*:image-info/*:height", metaRootquestXml);
	    	final String width = evaluateString("*:image-info/*:width", metaRootquestXml);
	    	
	    	for (final Map.Entry<String, String> entry : xfmggMap.entrySet())
	    	{
	    		if(bookMap.containsKey("book-metadata")){
	    			// A key equal to the bare file name holds the scan-dpi value.
	    			if(entry.getKey().equals(filename) && !entry.getValue().equals(resolution)){
	    				errMap.put("The DPI value in attribute 'scan-dpi' ("+entry.getValue()+") is unequal to the actual DPI ("+resolution+")."+s_errPos, "CON-EXF007a");
	    			}
	    		}
	    		if(bookMap.containsValue("E300")){
	    			// Keys of the form "<filename>_h" and "<filename>_w" hold the metadata height
	    			// and width; the part before the last '_' must equal the file name, e.g.
	    			// "cover.jpg_h".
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
		// Yields 0.0 for an empty version, so the CrossMark checks below are skipped for it.
		final double pdfVer = parsePdfVersion(pdfVersionTxt);
		final String nodeJournalItemText = evaluateString("name()", nodeJournalItem);
		
		// name() returns the qualified name, so only an unprefixed journal-item element is
		// checked, and only from PDF version 6.3 on.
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
					// The only accepted link is the exact URL built from the item's DOI, so any
					// other text in pdf-link reports CON-PDF001 unless the item is a placeholder
					// or of a special type.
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
						// An item of a special type or a batch placeholder with no pdf-link at all
						// also gets CON-PDF003.
						if(webPdfWoblNode.getLength()==0){
							errMap.put(message,"CON-PDF003");      
						}
						for(int i=0;i<webPdfWoblNode.getLength();i++){
							String pdfLinkText = evaluateString(".",webPdfWoblNode.item(i));
							String s_id = "";
							// s_id is the text between the first '=' and the first '&'; without
							// both it stays empty, which fails the pattern below and reports
							// CON-PDF003.
							if(pdfLinkText != null && !"".equals(pdfLinkText) && pdfLinkText.contains("=") && pdfLinkText.contains("&")){
								s_id = pdfLinkText.substring(pdfLinkText.indexOf("=")+1, pdfLinkText.indexOf("&"));
							}	
							
							k=pdfLinkText.startsWith("http://crossmark.crossref.org/dialog/?doi=") && pdfLinkText.endsWith("&domain=pdf");
							// matches() tests the whole id: "10", any one character, four digits,
							// a slash, then anything, e.g. "10.1016/j.x.2020".
							if(!k || !s_id.matches("10.\\d{4}/.*")){
								errMap.put(message,"CON-PDF003");
							}
						}
					}
				}
				// Runs whether or not the crossmark check above ran: a CrossMark link without a
				// "crossmark" entry in bookMap is an error of its own.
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
		   String dd11=txt.replaceFirst("^[0-9.]+ ", "");
		   int indexnum = dd11.indexOf(".");
		   // Keeps the text before the first dot, then appends the rest with every dot removed, so
		   // "6.3.1" gives "6." + "31" = 6.31, and "1.0 6.3" first loses "1.0 " and gives 6.3.
		   pdfValue = Double.parseDouble(dd11.substring(0, indexnum+1)+dd11.substring(indexnum).replaceAll("\\.", ""));
		}
	
		return pdfValue;
	}

}
