/*
 * Runs the checks for one archive input and streams the outcome as report events through an
 * XmlValidationFilter. Zip input goes straight to XmlParser. Folder input gets a report element
 * with the skipped check ids, then a layout check that expects one 13-digit ISBN folder plus a
 * matching transmittal XML, and a package-type check against GbaConfig. After that,
 * ArchiveValidator and ArchiveValidator2 run in turn, and the inventory JSON is written and
 * encrypted under the ISBN folder's fp directory. The caller's options map is both read and
 * written. Any exception becomes a report error and a null result.
 */
package com.valronor.vtool.gba;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.y.InventoryWriter;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public final class InventoryReport {

	/**
	 * Keyed by exception message with empty values, so repeats of the same failure are stored
	 * once.
	 */
	private final Map<String, String> errors = new HashMap<>();

    private DefaultHandler handler;
    private XmlValidationFilter writer;
    /**
     * Built fresh for each folder validation; writeSkipIds reads the check-id child that validate
     * adds to it.
     */
    private XmlHelper metadataBuilder = null;
    private XmlHelper parser;
    private File inputDir;

    public InventoryReport(DefaultHandler handler, File inputDir) {
        this.handler = handler;
        this.parser = new XmlHelper();
        this.inputDir = inputDir;
    }
    
    public final XmlValidationFilter validate(File input, boolean isZip,
                                              File xml, String name,
                                              Map<String, String> options)
            throws SAXException, IOException {
        writer = new XmlValidationFilter(isZip, name, input, options, "zip");
        // For zip input, the filter returned by XmlParser.parse replaces the field, and that
        // replacement is what is returned.
        if (isZip) {
            XmlParser parser = new XmlParser(writer, this.handler);
            this.writer = parser.parse(xml);
            return writer;
        } else {
            // The handler is attached before startOutput so it receives every event, starting with
            // the report element.
            writer.setContentHandler(this.handler);
            try {
                writer.startOutput();
                metadataBuilder = new XmlHelper();
                metadataBuilder.begin();
                metadataBuilder.openRoot("http://www.publisher.example/xml/apps/qc/v", "vt:archive-metadata");
                writer.startElement(
                		"http://www.publisher.example/xml/apps/qc/v", "report", "report", new AttributesImpl());
                metadataBuilder.addChild("check-id", "");
                // Must follow addChild, because writeSkipIds takes the element's qualified name
                // from the first descendant of the metadata root, which is that check-id child.
                writeSkipIds(options, "http://www.publisher.example/xml/apps/qc/v");
                
              if (input.exists()) {
                	
                	List<String> additionalFiles = new ArrayList<>();
                    File[] children;
                    File xmlFile = null;
                    File isbnFolder = null;
                    String arcTypeName = "";
                    String pkgTypeName = "";
                    int fileCount = 0;
                    
                    // the "fp" result folder is not part of the input
                    if((children = input.listFiles((dir, fileName) -> {
                    	if(!fileName.equals("fp")) {
	                    	return true;
                    	} else {
                    		return false;
                    	}
                    })) != null) {
	                    for (File child : children) {
	                    	if (child.isDirectory()) {
	                    		// A 13-digit folder becomes isbnFolder, and with several, the last
	                    		// one listed wins. It also counts as extra when no sibling XML of
	                    		// the same name exists.
	                    		if(child.getName().length() == 13 && child.getName().matches("[0-9]{13}")) {
	                    			isbnFolder = child;
	                    			File correspondingXml = new File(child.getParentFile(), child.getName() + ".xml");
	                    			if(!correspondingXml.exists()) {
		                    			additionalFiles.add(child.getName());
	                    			}
	                    		} else {
			                    		additionalFiles.add(child.getName());
	                    		}
	                    	} else if (child.getName().endsWith(".xml")) {
	                    		// The text before the first dot must be 13 digits, so
	                    		// "9781234567890.xml" is taken as the transmittal and "notes.xml"
	                    		// is reported as extra.
	                    		if(!(child.getName().split("\\.")[0].length() == 13 && child.getName().split("\\.")[0].matches("[0-9]{13}"))) {
		                    		additionalFiles.add(child.getName());
	                    		} else {
	                    			xmlFile = child;
	                    			// if corresponding folder does not exists
	                    			if(!(new File(child.getParentFile(), child.getName().split("\\.")[0])).exists()) {
	                    				additionalFiles.add(child.getName());
	                    				// fileCount counts every transmittal-named XML, whether or
	                    				// not its folder exists; above one, the layout error
	                    				// fires.
	                    				fileCount++;
	                    			} else if(new File(child.getParentFile(), child.getName().split("\\.")[0]).exists()){
	                    				fileCount++;
	                    			}
	                    		}
	                    	} else {
	                    		additionalFiles.add(child.getName());
	                    	}
	                    }
                    }
                    // Example: extras [a.txt, b] give " (a.txt, b),", and no extras give just ",".
                    String additionalFilesString = additionalFiles.size() > 0 ? " " + "(" + StringUtils.join(additionalFiles, ", ") + ")," : ",";
                    
                    if(additionalFiles.size() > 0 || fileCount > 1) {
                    	writer.reportError("Folder '" + input.getName() + "' contains additional inputs" + additionalFilesString + " or the expected inputs are missing or contains more than one package. (Note: A folder to hold archive content, i.e. an ISBN named folder, and a transmittal xml file are alone expected in the path).", "GBA-MSC003a", "");
                    }
                    
                    //Defining the packageType attribute values
                    List<String> values = new ArrayList<String>();
                    
                    // Without a transmittal, values stays empty and pkgTypeName "", so the check
                    // below depends only on the options.
                    if(xmlFile != null) {
		    			Document doc = this.parser.parseFile(xmlFile);
		    			arcTypeName = XmlHelper.xpathString("*:Archive_type", doc.getDocumentElement());
		    			pkgTypeName = XmlHelper.xpathString("*:File_info/@packageType", doc.getDocumentElement());
		    			values = GbaConfig.getValuesForKey("GBA-MSC003b");
                    }
                    	
                    
                	// Reports GBA-MSC003b only when the package type is not among the configured
                	// values, the -gba path does not exist, the archive type is neither legacy nor
                	// non-standard, and options holds no GBA-MSC003b key.
                	if (!values.contains(pkgTypeName) && options.get("gba") != null) {
                		if(!(new File(options.get("gba"))).exists()) {
                			if(!"legacy".equals(arcTypeName) && !"non-standard".equals(arcTypeName) && !options.containsKey("GBA-MSC003b")) {
		                		writer.reportError("Either, the H300 book dataset.xml file is not sourced as input for switch \"-gba\", or the complete H300 CONTRAST dataset package is missing in the path.", "GBA-MSC003b", "");
		                	}
                		}
	                }
                	
                	ArchiveValidator archiveValidator = new ArchiveValidator(writer);
                	
                	// With the cct option, only checkZipFile runs on the input; otherwise both
                	// validators run and xmlFile or isbnFolder may still be null.
                	if(!options.containsKey("cct")) {
	                	archiveValidator.validate(xmlFile, isbnFolder, options);
	                	
	                	String isbn = archiveValidator.isbn;
	                	String packageType = archiveValidator.packageType;
	                	Set<String> subtreeXrefRids = new HashSet<String>();
	                	Set<String> imageReferences = archiveValidator.imageReferences;
	                	ArchiveValidator2 validator = new ArchiveValidator2(inputDir, isbnFolder, writer, isbn, imageReferences, packageType);
	                	
	                	// These entries are put into the caller's options map, and validate
	                	// reads them from there.
	                	options.put("Isbn", isbn);
	                	options.put("PackageType", packageType);
	                	validator.validate(options);
	                	
	                	InventoryWriter inventoryWriter = new InventoryWriter();
	                    String logDir = options.get("log");
	                    // The inventory is written only for a non-empty log option, e.g. to
	                    // fp/vtl-inventory-9781234567890.json inside isbnFolder. It is written as
	                    // plain JSON first, then read back and overwritten with its encrypted
	                    // text.
	                    if (logDir != null && !"".equals(logDir)) {
	                    	File resultDir = new File(isbnFolder, "fp");
	                        String jsonFileName = "vtl-inventory-" + isbn.concat(".json");
	                        File manifestFile = new File(resultDir, jsonFileName);
	                        try {
	                            inventoryWriter.writeInventory(validator.inventory, manifestFile);

	                            String content = FileUtils.readFileToString(manifestFile, "UTF-8");
	                            RsaCipher jsonHelper = new RsaCipher();
	    						FileUtils.writeStringToFile(manifestFile, jsonHelper.encrypt(content));
	                        } catch (Exception ex) {
	                        	// The exception message becomes the error text, and a fixed label
	                        	// fills the check-id position.
	                        	writer.reportError(ex.getMessage(), "Encrypted Manifest json not generated", "");
	                        }
	                    }
                	} else {
                		archiveValidator.checkZipFile(input);
                	}
                	
                }
               
                // The same filter also stays in the writer field.
                writer.processDocument();
                return writer;
            }  catch (NumberFormatException e) {
	            writer.reportError("Inventory could not be generated: trace of roman numerals (" + e.getMessage().replace("For input string: ", "") + ") as part of first/last page is found either in body/rear content.", "", "");
	            writer.finishOutput(true);
	            this.errors.put(e.getMessage(), "");
                return null;
 	        }  catch (Exception e) {
	            writer.reportError("Inventory could not be generated.", "", "");
	            writer.finishOutput(true);
	            this.errors.put(e.getMessage(), "");
                return null;
            }  
        }
    }

    /**
     * Writes one check-id element for each option whose value is "gbaskip", with the option's key
     * as its text. This happens only when a "skip" option is present, and a null option value here
     * would throw.
     */
    private void writeSkipIds(Map<String, String> options, String nameSpace) throws SAXException {
    	NodeList skipCheckIdNodes = XmlHelper.xpathNodes("descendant::*", metadataBuilder.getDocument().getDocumentElement());
    	// skipcheck id inclusion
    	if(options.containsKey("skip")) {
			for(Map.Entry<String, String> entry : options.entrySet()) {
				if(entry.getValue().equals("gbaskip")) {
					String value = entry.getKey();
					writer.startElement(nameSpace, "check-id", skipCheckIdNodes.item(0).getNodeName(), new AttributesImpl());
					writer.characters(value.toCharArray(), 0, value.length());
					writer.endElement(nameSpace, "check-id", skipCheckIdNodes.item(0).getNodeName());
				}
			}
		}
    }
}
