package com.valronor.vtool.ssf;

import com.valronor.vtool.ArticleXmlChecker;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.ParserSettings;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class SsfValidator {

	/**
	 * <p>The class logger.</p>
	 */
	private static Logger logger = LoggerFactory.getLogger(SsfValidator.class);
	
	  /**
	   * Content handler that receives the report output.
	   */
	  private DefaultHandler handler;

	  /**
	   * XML report helper object.
	   */
	  private XmlValidationFilter reportOutput;

	  /**
	   * Evaluates XPath expressions on the metadata document.
	   */
	  
	  private ArticleXmlChecker xpathEvaluator;
	  private Boolean inSection = false;
	  private String sectionName;
	  private String commentSection = "";
	  private String statsSection = "";
	  private String currentSection = "";
	  private int zitateLineCount = 0;
	  private StringBuffer crcBuffer = new StringBuffer();
	  private StringBuffer sectionBuffer  = new StringBuffer();
	  private Map<String,Boolean> flags = new HashMap<String,Boolean>();
	  private Map<String, String> sectionChecksums = new HashMap<String, String>();
	  private Map<String, String> expectedChecksums = new HashMap<String, String>();
	  private List<String> sectionNames = new ArrayList<String>();
	  private boolean hasZitateDot = false;
	  private boolean hasZitateSemi = false;
	  private boolean hasPui = false;
	  private final static String[] SECTIONS = {"GENERAL","LIEFERANT","ZITATE","ROSDAL",
	    "MERKMALE","REAKTIONEN","ASSAYS","MEASURES","DATAROWS","COMPTAB","DATAPOINTS",
	    "METABO","TARGETS","PROTEINS","BIOMAT","PEP_ATTRIBUTES","PEP_STATISTICS",
	    "IEI_STATISTICS"};
	  private Map<String, String> errors = new Hashtable<String,String> ();
	  private XmlHelper reportBuilder = null;
	  
	  
	  public SsfValidator()
	  {
	    
	  }
	  
	  public SsfValidator(DefaultHandler handler)
	  {
	    this.handler = handler;
	    this.reportBuilder = new XmlHelper();
	    this.xpathEvaluator = new ArticleXmlChecker();
	  }

	  /**
	   * Checks the SSF statistics file and writes the report. With parser output
	   * enabled the report is produced by parsing the pre-generated XML instead.
	   * 
	   * @param file
	   *          Input statistics file.
	   * @return the report filter, or null if the check failed
	   */
	  public final XmlValidationFilter validate(File file, Map<String, String> options,
	    Node node, Node rulesNode, File libFile, Map<String, String> statsMap, boolean parserOutput, File xmlPre, FilesInfoXml filesInfoXml, File reportFile)
	    throws SAXException, TransformerException, XPathExpressionException, SecurityException, NoSuchMethodException,
	          IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, 
	          IOException
	  {
	    this.reportOutput = new XmlValidationFilter(node, libFile, options, statsMap, parserOutput, reportFile);
	    
	    if (parserOutput) {
	    	XmlParser parser = new XmlParser(this.reportOutput, this.handler);
	        this.reportOutput = parser.parse(xmlPre);
	        return this.reportOutput;
	      }
	    else {	  
			  this.reportOutput.setContentHandler(this.handler);
			 	  
			  try {
			    this.reportOutput.startOutput();
		  
	      // write the ssf-metadata section
	      
	      File input = file;
	      FilesInfoXml statsMapFunc = filesInfoXml;
	      Map<String, String> optionsInner = options;
	      SsfValidator inner = this;
	      inner.reportBuilder.reset();
	      inner.reportBuilder.createDocument(
	          "http://www.valronor.com/xml/apps/qc/v", "vt:ssf-metadata");
	      
	      String stage = "";
	      if (optionsInner.containsKey("stage")) 
	    	  stage = optionsInner.get("stage");
	    
	      inner.reportBuilder.addElement("check-id", stage.replaceAll("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\uD800-\\uDFFF\\uFFFE\\uFFFF]", "?"));
	                               
	      if (optionsInner.containsKey("debug")){
	        String debugPath = input.getAbsolutePath();
	        statsMapFunc.addFile(inner.reportBuilder.getDocument(), debugPath);
	        }
	      
		  String namespaces = inner.reportBuilder.getDocument().getDocumentElement().getNamespaceURI();    
		  inner.reportOutput.startElement(namespaces, "ssf-metadata", 
				  inner.reportBuilder.getDocument().getDocumentElement().getNodeName(), new AttributesImpl());
				
		  inner.emitSkipChecks(optionsInner, namespaces);
						
		  inner.reportOutput.endElement(namespaces, "ssf-metadata", 
				  	inner.reportBuilder.getDocument().getDocumentElement().getNodeName());
			    
			    this.reportOutput.startElement(
					        "http://www.valronor.com/xml/apps/qc/v", "report",
					        "report", new AttributesImpl());
			    
			    readStatisticsFile(file);
			    
			    checkPepSections(options);
			    
			    emitUnreferencedErrors(options);
			    
			    this.reportOutput.processDocument();      
			    return reportOutput;
			   }
			  
			  catch (Exception e)
			  {
			    logger.error("Not able to process SSF file", e);
			    this.reportOutput.finishOutput(true);
			    errors.put(e.getMessage(), "");
			  } 
	    }
	    
	    return null;	    
	  }
	  
	  /**
	   * Reports the ZITATE, PEP_STATISTICS and PEP_CRC problems found in the
	   * statistics file.
	   * @throws SAXException 
	   */
	
	    private void checkPepSections(Map<String, String> options) throws SAXException {
	    // check zitate lines
	    ParserSettings pSettings = ParserSettings.getInstance();  
	    Map<String,String> metaMap = pSettings.getMetadata();
	    int foundPatman = 0;
	    List<String> metaElements = pSettings.getErrors();
	    
	    for (String key:metaElements) {       
	    	String val = metaMap.get(key); 
	    	if ((val!= null) && !"".equals(val)  &&  val.equals("PATMANU")) {
	    		foundPatman = 1;
	    		break;
	    	}
	    }
	    
	    if (((zitateLineCount == 0) || !hasZitateDot || !hasZitateSemi || !hasPui) &&
	    		!options.containsKey("OPS-EXC007")) {
	    	reportOutput.reportError("The section ZITATE is missing or incomplete.", "OPS-EXC007","");
	    }
	    
	    if (!this.flags.containsKey("Checks") && (foundPatman == 1) && !options.containsKey("OPS-EXC001"))
	    	reportOutput.reportError("Section PEP_STATISTICS must contain a line \"Checks=–1\".", "OPS-EXC001","");
	    
	    if (!this.flags.get("CRC") &&  (foundPatman == 1) && !options.containsKey("OPS-EXC004"))
	    	reportOutput.reportError("The checksum in the CRC line in the PEP_STATISTICS section is incorrect.", "OPS-EXC004","");
	    
	    if (flags.containsKey("PUI") && !flags.get("PUI") && !options.containsKey("OPS-EXC006"))
	      reportOutput.reportError("The PUI in the excerption file does not match the PUI in the Statistics File.", "OPS-EXC006","");
	    
	    	for (String elem:SECTIONS){
	    		String checksum = sectionChecksums.get(elem);
	    		String expectedChecksum = expectedChecksums.get(elem);
	    		if (checksum != null) {
	    			if ((!checksum.equalsIgnoreCase(expectedChecksum)) && (foundPatman == 1) && (!options.containsKey("OPS-EXC002") && !elem.equalsIgnoreCase("SPEZIES")))
	    				reportOutput.reportError("The section PEP_CRC is missing a line for section " + elem + " or the checksum is incorrect.", "OPS-EXC002","");
	    		}
	    		else {   // Checksum is null. 
	    			if ((foundPatman == 1) && (!options.containsKey("OPS-EXC002") && !elem.equalsIgnoreCase("SPEZIES"))) 
	    				reportOutput.reportError("The section PEP_CRC is missing a line for section " + elem + " or the checksum is incorrect.", "OPS-EXC002","");
	    		}
	    	}
	    
	   
	  }
	    
	  private void emitUnreferencedErrors(Map<String, String> options) {
	    for (Object key : errors.keySet()) {
	      if(!options.containsKey(errors.get(key))) {
	        try {
	          reportOutput.reportError((String) key, errors.get(key),"");
	        } catch (SAXException e) {
	          logger.error("Not able to process SSF file ");
	        }
	      }
	    }
	  }

		private void emitSkipChecks(Map<String, String> optionsInner,
				String namespaces) throws SAXException {
			NodeList nodes = xpathEvaluator.evaluateNodeList(
				"descendant::*", reportBuilder.getDocument().getDocumentElement());
			
			if (optionsInner.containsKey("skip")) {
			    Iterator iterSkip = optionsInner.entrySet().iterator();
			    while (iterSkip.hasNext()) {                        
			        Map.Entry<String, String> entry = (Map.Entry<String, String>)iterSkip.next(); 
			        if (entry.getValue().equals("ssfskip")){
			            String checkIdSkip = entry.getKey();
			            this.reportOutput.startElement(namespaces, "check-id", 
			                    nodes.item(0).getNodeName(), new AttributesImpl());
			            this.reportOutput.characters(checkIdSkip.toCharArray(), 0, 
			                    checkIdSkip.length());
			            this.reportOutput.endElement(namespaces, "check-id", 
			                    nodes.item(0).getNodeName());
			        }
			    }
			}
		}
	  
	  private String md5Hex(String content) {
		  MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		    md.reset();
		    md.update(content.getBytes());
		    byte[] resultByte = md.digest();
		    BigInteger bigInt = new BigInteger(1,resultByte);
		    String hashText = bigInt.toString(16);
		    
		    while(hashText.length() < 32 )
		    {
		        hashText = "0"+hashText;
		    }
		    return hashText.toUpperCase();
		} catch (Exception e) {
			errors.put(e.getMessage(), "");
		}
		
		return null;
		  
	  }
	  
	  
	  private void readStatisticsFile(File file){
	    FileInputStream fstream = null;
	    try {
	      flags.put("CRC", false);
	      flags.put("ChecksInfo", false);
	      
	      if(!file.exists() || !file.isFile()) {
	      	logger.error("Input file not found ..." + file);
	      	return;
	      }
	      
	      fstream = new FileInputStream(file);
	      DataInputStream in = new DataInputStream(fstream);
	      BufferedReader br = new BufferedReader(new InputStreamReader(in));
	      String strLine;
	      while ((strLine = br.readLine()) != null)   {
	    	  processLine(strLine);

	      }
	      in.close();
	    }
	    catch(Exception exception)
	    {
	      errors.put(exception.getMessage(), "");
	    }
	    finally
	    {
	      if (fstream != null) {
	        try {
	          fstream.close();
	        } catch (IOException e) {
	          logger.error("Not able to close SSF file ");
	        }
	      }
	    }
	  }
  
	  private void processLine(String strLine) {
		try {	
		    // check zitate lines
		    if (strLine.equals("[ZITATE]"))
		        currentSection = strLine;
		      
		    if (currentSection.equals("[ZITATE]") && zitateLineCount <= 2)
		    {
		    	String currentLine = strLine;
		        if ((zitateLineCount == 1) && ("@.".equals(currentLine)))
		        {
		          hasZitateDot = true;
		        }
		        
		        if ((zitateLineCount == 2) && ("@;ZIT".equals(currentLine)))
		        {
		          hasZitateSemi = true;
		        }
		        
		        zitateLineCount++;
		    }
		      
		    if (currentSection.equals("[ZITATE]") && strLine.startsWith("@:PUI="))
		    {
		    	hasPui = true;
		    	
		    	if (strLine.contains("="))
		    	{
		    	
		      String patPui = strLine.substring((strLine.lastIndexOf("=") + 1));
				String puiMeta = patPui;
		    	boolean differentPui = false;
		        if (patPui != null && !"".equals(puiMeta)) {
		          ParserSettings pSettings = ParserSettings.getInstance();  
		          Map<String,String> metaMap = pSettings.getProperties();            
		          List<String> metaElements = pSettings.getErrors();
		          for (String key:metaElements) {       
		          		String val = metaMap.get(key); 
		          		// any non-empty metadata PUI that differs is a mismatch
		          		if ((val!= null) && !"".equals(val)  &&  !val.equals(puiMeta)) {
		          			differentPui = true;
		          			break;
		          		}
		          }
		        }
		        
		        if (differentPui)
		            flags.put("PUI", false);
		    	}
		    }
		      
		    if (strLine.equals("[PEP_STATISTICS]"))
		        statsSection = strLine;
		      
		      
		    if (strLine.startsWith("[") && strLine.endsWith("]") && inSection)
		    {
		      sectionChecksums.put(sectionName, md5Hex(sectionBuffer.toString()));
		      sectionBuffer.delete(0, sectionBuffer.length());
		    }
		      
		    if (strLine.equals("[PEP_CRC]") || (strLine.equals("[PEP_COMMENT]")))
		        commentSection = strLine;
		      
		    /*We need also to remove the [PEP_COMMENT] from the section list*/      
		    if ((strLine.startsWith("[") && strLine.endsWith("]")) && (!strLine.equals("[PEP_CRC]") &&
		    		(!strLine.equals("[PEP_COMMENT]")))) {
		    	
		    	inSection = true;
		        sectionName = strLine.substring(1, (strLine.length() - 1));
		        sectionNames.add(sectionName);
		    	
		    } else {
		    	
		    	if (!commentSection.equals("[PEP_CRC]")) {
		    		sectionBuffer = sectionBuffer.append(strLine);
		    	}
		    }
		    
		    /*get the checksum info*/
		    
		    if (commentSection.equals("[PEP_CRC]")) {
		    	
		    	if (!commentSection.equals("[PEP_COMMENT]")) {
		    		
		    		if (!strLine.equals("[PEP_CRC]") && !strLine.equals("")) {
		    			
		    			String[] pairs = strLine.split("=");
		    			expectedChecksums.put(pairs[0], pairs[1]);
		    			inSection = false;
		    			
		    		}
		    	}
		    }
		      
		    if (statsSection.equals("[PEP_STATISTICS]")) {
		    	
		    	if (strLine.equals("[PEP_STATISTICS]")) {
		    		return;
		    	}
		    	// compute Errors flags and CRC
		        if (strLine.equals("Checks=-1")) {
		        	flags.put("Checks", true);
		        }
		        if (strLine.startsWith("ChecksInfo=")) {
		        	boolean dateValid = false;
		        	String checksInfo = strLine.substring((strLine.indexOf("=") + 1), (strLine.length()));
		            String validateChecksInfo = "(0|1|3)([,])(\\d{2}[.]\\d{2}[.]\\d{4}[ ]\\d{2}[:]\\d{2}[:]\\d{2})([,])(\\d)";
		            boolean validRegexChecksInfo = checksInfo.matches(validateChecksInfo + "([|])" + 
		                                        validateChecksInfo + "([|])" + 
		                                        validateChecksInfo);
		              
		            if (validRegexChecksInfo) {
		            	//validate date
		            	String originalChecksInfo = checksInfo;
		                String[] infoTok = originalChecksInfo.split("\\|");
		                for (int j = 0; j < infoTok.length; j++) {
		                    String date = infoTok[j].split(",")[1];
		                    
						dateValid = isValidDate(date);
						if (!dateValid) {
							break;
						}
		                }
		            }
		                
		          if (dateValid && validRegexChecksInfo)
		        	  flags.put("ChecksInfo", true);
		          else 
		        	  flags.put("ChecksInfo", false);
		      }
		      
		      
		      if (strLine.startsWith("CRC=") ) {
			        statsSection = "";
			        flags.put("CRC",(strLine.substring((strLine.indexOf("=") + 1), (strLine.length())).equals(md5Hex(new String(crcBuffer)))));
			        return;
			      }
		      
		      crcBuffer.append(strLine);
		    }
		   	      
		} catch (Exception e) {
			errors.put(e.getMessage(), "");
		}	
	  }

	  
	private boolean isValidDate(String date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		try
		{
			Date d = sdf.parse(date);
			String testDate = sdf.format(d);
			if (!testDate.equals(date))
			{
				return false;
			}			
		}
		catch (Exception e)
		{
			errors.put(e.getMessage(), "");
			return false;
		}
		
		return true;
	}
}
