/*
 * Validates one XML dataset in two passes and sends its findings to a shared ReportFilter whose
 * downstream handler is a FingerprintWriter. The constructor wires that reporter, may flag a
 * byte-order mark found by MIME detection, and starts the output document. buildDocument parses
 * the file with XML Schema validation through a ContentFilter into a DOM. validate takes that DOM,
 * picks a serialized check stylesheet by the root namespace, loads encrypted config files where
 * needed, and streams the stylesheet output into the reporter. addError, addErrors and
 * reportCounts then report messages and close the report with totals, while most failures are
 * queued as pending errors instead of being thrown.
 */
package com.valronor.vtool;

import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.fingerprint.FingerprintWriter;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.XmlTransformer;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NamePool;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DatasetValidator 
{
	static Logger log = LoggerFactory.getLogger(DatasetValidator.class);
	/**
	 * Parsed by buildDocument through its file URI; validate also passes its parent directory to
	 * the opsbank stylesheet.
	 */
	private File datasetFile = null;
	/**
	 * Central sink for this validator: it is the parser's content handler, the error listener of
	 * both transformers, the SAX result of the check stylesheet, and the queue for pending errors.
	 * The error and warning counts and the returned embargo value are read from it.
	 */
	ReportFilter reporter;
	 /**
	  * Check ids and values supplied by the caller. The key CON-CON041 turns off the
	  * byte-order-mark check, and the whole map is handed to ContentFilter during parsing.
	  */
	 Map<String, String> options;
	/**
	 * Null until a buildDocument call finishes its transform, then the list collected by
	 * ContentFilter.
	 */
	private List<Map<String, Object>> results = null;
	/**
	 * Static, so every checkSeverityConfig call, in any instance, overwrites the node held here.
	 */
	private static Node configNode;
	/**
	 * The FingerprintWriter is attached as the reporter's content handler before
	 * forwardStartDocument runs, so the reporter has its downstream writer when the document is
	 * started. No exception leaves the constructor; each one becomes a pending error with an empty
	 * check code.
	 */
	public DatasetValidator(File datasetFile, File fingerprintFile, Map<String, String> options,
	  DefaultHandler fingerprintWriter, String dsFingerprintVersion, String formatCheckVersion, String fingerprintVersion) 
	{
		super();
		  this.datasetFile = datasetFile;
		    this.options = options;
		    reporter = new ReportFilter(this, fingerprintVersion);
		    reporter.setContentHandler(new FingerprintWriter(datasetFile,fingerprintFile,fingerprintWriter, dsFingerprintVersion, formatCheckVersion,fingerprintVersion));

		    // The check id doubles as the option key that disables it and as the code given to the
		    // pending error.
		    if( (!options.containsKey("CON-CON041")))	
		    {
		    		// detectMimeType returns the string form of a collection, so only a result
		    		// that prints exactly as text/xml-BOM matches; after a detection failure it
		    		// returns "null", which never matches.
		    		String mime = detectMimeType(datasetFile);
		    		if (mime.equals("text/xml-BOM")) 
		    		{
		    			reporter.addPendingError("The dataset.xml file contains characters before the XML declaration.", "CON-CON041");
		    		}
		    }

		    try 
		    {
		      reporter.forwardStartDocument();
		    } 
		    catch (SAXException exception) 
		    {
		    	log.error("Not able to validate the xml");
		    	reporter.addPendingError("TransformerException: Not able to validate the xml", "");
		    	
		     }
		    catch (NullPointerException e) 
		    {
		    	log.error("The Result may be null in writing error reports");
		    	reporter.addPendingError("The Result may be null in writing error reports", "");
		     }
		    catch (Exception exception) 
		    {
		    	log.error(exception.getMessage());
		    	reporter.addPendingError(exception.getMessage(), "");
		     }
	}

	/**
	 * The dataset is read by a validating, namespace-aware SAX parser, passed through
	 * ContentFilter, and copied by an identity transformer into a DOM. The returned document is
	 * null whenever any listed exception is caught, and in that case results keeps its previous
	 * value.
	 */
	public final Document buildDocument(boolean strict) 
	 	 {
	    Document doc = null;
	    try 
	    {
	    	// newTransformer with no stylesheet gives an identity copy, so the DOM receives the
	    	// filtered SAX events unchanged; errors during the copy go to the reporter.
	    	SAXTransformerFactory saxtf = (SAXTransformerFactory) TransformerFactory
	    	        .newInstance();
	    	Transformer transformer = saxtf.newTransformer();
	    	transformer.setErrorListener(reporter);
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	// Setting validating together with the JAXP schemaLanguage property makes the parser
	    	// validate against XML Schema instead of a DTD, and the two entity features stop it
	    	// from loading external general and parameter entities.
	    	factory.setValidating(true);
	    	factory.setNamespaceAware(true);
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	SAXParser parser = factory.newSAXParser();
	    	parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
	    	      "http://www.w3.org/2001/XMLSchema");
	    	XMLReader reader = parser.getXMLReader();
	    	reader.setContentHandler(reporter);
	    	// The filter takes the reader as its parent, so parsing the SAXSource below pulls
	    	// events from the reader through ContentFilter.
	    	ContentFilter contentFilter = new ContentFilter(reporter, options);

	    	contentFilter.setParent(reader);
	    	// The file URI serves as the system id, so the parser opens the file itself and
	    	// relative references resolve against the dataset's location.
	    	SAXSource src = new SAXSource(contentFilter, new InputSource(datasetFile
	    	        .getAbsoluteFile().toURI().toString()));
	    	DOMResult result = new DOMResult();

	    	transformer.transform(src, result);

	    	// Reached only after a successful transform, so results and the returned document
	    	// always come from the same run.
	    	this.results = contentFilter.getResults();
	    	doc = (Document) result.getNode();
		    } 
	    catch (TransformerException exception) 
	    {
	    	// Only this branch calls startResults before endReport, and it tags its first error
	    	// with the code Exception. A generic pending error is then added whether or not
	    	// closing the report worked.
	    	log.error("Not able to validate the xml : " + exception.getMessageAndLocation());
	    	try 
	    	{
	    		reporter.addPendingError("Not able to validate the xml : " + 
	    				exception.getMessageAndLocation(), "Exception");
	    		reporter.startResults();
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception1) 
	    	{
	    		log.error("Not able to validate the xml");
	    	} 
	    	catch (Exception exception1) 
	    	{
	    		log.error(exception1.getMessage());
	    		reporter.addPendingError(exception1.getMessage(), "");
	    	}
	    	reporter.addPendingError("Not able to validate the xml", "");

	    } 
	    catch (NullPointerException e) 
	    {
	    	// Like the other failure branches, this one queues an error, tries to end the report,
	    	// and adds a fallback error if ending fails.
	    	log.error("The result may be null in validating the dataset");

	    	try 
	    	{
	    		reporter.addPendingError("NullPointerException: Error during transformation", "");
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception) 
	    	{
	    		log.error("Not able to validate the xml");
	    	}
	    	reporter.addPendingError("Not able to validate the xml", "");

	     } 
	    catch (SAXException exception) 
	    {
	    	log.error("Not able to validate the xml");
	    	try 
	    	{
	    		reporter.addPendingError("SAXException:  Not able to validate the xml", "");
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception1) 
	    	{
	    		log.error("Not able to validate the xml");
	    		reporter.addPendingError("Not able to validate the xml", "");

	    	}
	    	catch (Exception exception1) 
	    	{
	    		log.error(exception1.getMessage());
	    		reporter.addPendingError(exception1.getMessage(), "");
	    	}

	    } 
	    catch (ParserConfigurationException exception) 
	    {
	    	// A parser that cannot be configured with the requested features or schema property
	    	// lands here, and the report is still ended so the output is closed.
	    	log.error("Indicates a serious configuration error");

	    	try 
	    	{
	    		reporter.addPendingError("ParserConfigurationException: Error during transformation", "");
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception1) 
	    	{
	    		log.error("Not able to validate the xml");
	    		reporter.addPendingError("Not able to validate the xml", "");
	    	}
	    	catch (Exception exception1) 
	    	{
	    		log.error(exception1.getMessage());
	    		reporter.addPendingError(exception1.getMessage(), "");
	    	}

	     } 
	    catch (IOException exception) 
	    {
	    	// Read failures are reported with the same ParserConfigurationException message text
	    	// as the branch above.
	    	log.error("Indicates a serious configuration error");
	    	try 
	    	{
	    		reporter.addPendingError("ParserConfigurationException: Error during transformation", "");
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception1) 
	    	{
	    		log.error("Not able to validate the xml");
	    		reporter.addPendingError("Not able to validate the xml", "");
	    	}
	    	catch (Exception exception1) 
	    	{
	    		log.error(exception1.getMessage());
	    		reporter.addPendingError(exception1.getMessage(), "");
	    	}

	     } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    	  // Queues the same ParserConfigurationException message text and ends the report in
	    	  // the same way.
	    	  log.error("Indicates a serious configuration error");
	    	try 
	    	{
	    		reporter.addPendingError("ParserConfigurationException: Error during transformation", "");
	    		reporter.endReport();
	    	} 
	    	catch (SAXException exception) 
	    	{
	    		log.error("Not able to validate the xml");
	    		reporter.addPendingError("Not able to validate the xml", "");
	    	}
	    	catch (Exception exception1) 
	    	{
	    		log.error(exception1.getMessage());
	    		reporter.addPendingError(exception1.getMessage(), "");
	    	}
	     }

	    return doc;
	  }

	/**
	 * Adds datasetType to the caller's params map, and opsDatasetPath as well for opsbank data, so
	 * the map is changed for the caller. It returns reporter.embargo after a completed transform,
	 * or an empty string on any caught failure; in both cases the finally block calls
	 * startResults.
	 */
	public final String validate(Document document, Map<String, String> params) 
	  {
	    Transformer transformer = null;
	    String specPath = null;
	    String namespaceuri = document.getDocumentElement().getNamespaceURI();
	    // The dataset type is the text after the last '/': a root namespace ending in /ew-xcr/3.1
	    // gives 3.1. A namespace without '/' gives lastIndexOf −1, so the whole URI is used. A
	    // root with no namespace makes getNamespaceURI return null, and that throws here, before
	    // the try.
	    String version = namespaceuri.substring(namespaceuri.lastIndexOf("/") + 1);
	    params.put("datasetType", version);
	    // Branches are tested in order and the first match wins; the opsbank test uses contains,
	    // while the others test prefixes.
	    if (document
	        .getDocumentElement()
	        .getNamespaceURI()
	        .contains("http://www.valronor.com/xml/schema/transport/opsbank-1.0/opsbank")) {
	      specPath = "/specs/opsbankContrastQc.xse";
	      // The opsbank stylesheet receives the dataset's directory as a parameter.
	      params.put("opsDatasetPath", datasetFile.getParent());
	      checkXmlConfig("vtool.opsbank.config", "opsbank.config.version", "Opsbank config file does not exists.","Invalid opsbank config version.");
	    } 
	    else if (document.getDocumentElement().getNamespaceURI()
		          .startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
	      specPath = "/specs/outXmlQC.xse";
	      checkXmlConfig("vtool.xml.config", "xml.config.version", "XML config file does not exists.","Invalid xml config version.");
	      checkSeverityConfig("severity.type.config", "check.severity.config.version", "check_severity.conf file does not exists.","Invalid xml config version.");
	    }
	    else if(document.getDocumentElement().getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/satellite") ||
	            document.getDocumentElement().getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")){
	      specPath = "/specs/satelliteXmlQC.xse";
	    }
	    else 
	    {
	      // Datasets with no recognised namespace are routed by caller flags: xhtml first, then
	      // pharma, and otherwise the generic check, which is the only one of the three that loads
	      // config files.
	      if (params.containsKey("xhtml")) 
	      {
	        specPath = "/specs/xhtmlContrastQc.xse";
	      } 
	      else if (params.containsKey("pharma")) 
	      {
	        specPath = "/specs/pharmaQc.xse";
	      } 
	      else 
	      {
	        specPath = "/specs/contrastQc.xse";
	        checkXmlConfig("vtool.xml.config", "xml.config.version", "XML config file does not exists.","Invalid xml config version.");
	        checkSeverityConfig("severity.type.config", "check.severity.config.version", "check_severity.conf file does not exists.","Invalid xml config version.");
	      }
	    }
	    
	    try 
	    {
	      // A fresh Saxon factory supplies the Configuration that the deserialized stylesheet is
	      // bound to.
	      TransformerFactoryImpl tff = new TransformerFactoryImpl();
	      Configuration config = tff.getConfiguration();
	      PreparedStylesheet ss = null;
	      // The stylesheet is a Java-serialized PreparedStylesheet. After reading it, both it and
	      // its executable are bound to the new configuration, and its target name pool becomes
	      // the configuration's pool and the default pool, so name codes stored in the stylesheet
	      // match those used when it runs.
	      InputStream in = XmlTransformer.openSpecStream(specPath);
	      try {
	        ObjectInputStream oin = new ObjectInputStream(in);
	        ss = (PreparedStylesheet) oin.readObject();
	        oin.close();
	        NamePool targetNamePool = ss.getTargetNamePool();
	        ss.setConfiguration(config);
	        ss.getExecutable().setConfiguration(config);
	        config.setNamePool(targetNamePool);
	        NamePool.setDefaultNamePool(targetNamePool);
	      } 
	      catch (FileNotFoundException exception) 
	      {
	    	  // If any of these inner catches runs, ss can still be null; the newTransformer call
	    	  // below then throws NullPointerException, the outer catch handles it, and validate
	    	  // returns an empty string.
	    	  log.error("Xse file may not be found");
	    	  reporter.addPendingError("Xse file may not be found", "");
	      }
	      catch (NullPointerException e) 
	      {
	    	  log.error("The result may be null in processing the Xse");
	     	  reporter.addPendingError("The result may be null in processing the Xse", "");
	      }
	      catch (ClassNotFoundException exception) 
	      {
	    	  log.error("Class of a serialized object cannot be found");
	    	  reporter.addPendingError("Class of a serialized object cannot be found", "");
	      }
	      catch (IOException exception) 
	      {
	    	  log.error("Not able to read Xse file");
	    	  reporter.addPendingError("Not able to read Xse file", "");
	      }
	      catch (Exception exception) 
	      {
	    	  log.error(exception.getMessage());
	    	  reporter.addPendingError(exception.getMessage(), "");
	      }
	      finally {
	        try {
	          // The stream is closed in finally, whether or not deserialization succeeded.
	          if (in != null) in.close();
	        }
	        catch (IOException exception) {
	        	log.error(exception.getMessage());
	        }
	        catch (Exception exception) {
	        	log.error(exception.getMessage());
		    	  reporter.addPendingError(exception.getMessage(), "");
	        }
	      }
	      transformer = ss.newTransformer();

	      // Both config parameters take Vtool.xmlConfigNode as set by checkXmlConfig during this
	      // call. It can be null when the config file is absent or could not be decrypted and
	      // parsed.
	      if(specPath.equals("/specs/contrastQc.xse") || specPath.equals("/specs/outXmlQC.xse"))
	        transformer.setParameter("xml-config", Vtool.xmlConfigNode);
	      if(specPath.equals("/specs/opsbankContrastQc.xse"))
	        transformer.setParameter("opsbank-config", Vtool.xmlConfigNode);
	      transformer.setErrorListener(reporter);
	      // Every params entry becomes a stylesheet parameter, including the datasetType and
	      // opsDatasetPath values added above. Each entry has its own catch, so one failed
	      // parameter does not stop the others.
	      for (Object o : params.keySet()) {
	        try {
	          transformer.setParameter(o.toString(), params.get(o));
	        }
	        catch (StringIndexOutOfBoundsException exception) {
	        	log.error("The -skip CheckID may not be given");
	        }
	        catch (Exception exception) {
	        	log.error(exception.getMessage());
		    	  reporter.addPendingError(exception.getMessage(), "");
	        }
	      }
	      // Stylesheet output reaches the reporter as SAX events instead of being serialized.
	      SAXResult result = new SAXResult(reporter);
	      transformer.transform(new DOMSource(document), result);
	      return reporter.embargo;
	    } 
	    catch (TransformerException exception) 
	    {
	    	log.error(exception.getMessageAndLocation());
	    	reporter.addPendingError(exception.getMessageAndLocation(), "Exception");
	    	return "";
	    } 
	    catch (NullPointerException e) 
	    {
	    	log.error("Error during transformation");
	    	reporter.addPendingError("NullPointerException: Error during transformation", "");
	    	return "";
	     }
	    catch (Exception e) 
	    {
	    	log.error(e.getMessage());
	    	reporter.addPendingError(e.getMessage(), "");
	    	return "";
	     }
	    finally
	    {
	    	// Without the check stylesheet no report element has opened the results.
	    	reporter.startResults();
	    }
	  }

	  /*
	   * Splits the message from its trailing <location> marker and reports it as
	   * an error or a warning. The check id is taken from the detail before the
	   * first '|'; if that check has been skipped, nothing is reported.
	   */
	  public final void addError(String messageId, String fullDetail,
	      Map skippedChecks) 
	  {
		  try 
		  {

			  // For example, the detail warning:CHK-01|bad date loses everything from the first
			  // '|' that has text after it, then the warning: prefix, which leaves CHK-01 as the
			  // key looked up in skippedChecks.
			  String checkId = fullDetail.replaceFirst("\\|.+", "").replace("warning:", "").replaceFirst("\\|.+", "");
			  if (skippedChecks.containsKey(checkId)) 
			  {
				  return;
			  	}
			  String message = "";
			  
			  if (fullDetail.contains("warning:")) 
			  {
				  // With a message such as Bad value|:Found x<12>, content becomes Bad
				  // value|:Found x and line becomes 12. Warnings keep content as it is, while
				  // errors below cut it down with replaceGroup.
				  String content = messageId.replaceFirst("(.*)<[^>]+>$", "$1");
				  String line = messageId.replaceFirst(".*<([^>]+)>$", "$1");
				  reporter.addWarning(content, fullDetail.replace("warning:", ""), line);
			  	} 
			  else 
			  {
					  // A message with no trailing <...> marker is reported with the line unknown,
					  // after the text before the first '|' or '|:' is removed.
					  if (!messageId.matches(".*<[^>]+>$")) {
						  message = replaceGroup("(.*?)(\\|:?)(.*)", messageId);
						  reporter.addError(message, fullDetail, "unknown");
						  return;
					  	}
				  	
				  String content = messageId.replaceFirst("(.*)<[^>]+>$", "$1");
				  String line = messageId.replaceFirst(".*<([^>]+)>$", "$1");
				  // For the content Bad value|:Found x, replaceGroup keeps the third group, so the
				  // reported message is Found x.
				  message = replaceGroup("(.*?)(\\|:?)(.*)", content);
				  reporter.addError(message, fullDetail, line);
			  	}
				}
			  catch (SAXException exception) 
			  {
				  log.error("Not able to validate the xml");
			    	reporter.addPendingError("Not able to validate the xml", "");
			  }
			  catch (NullPointerException e) 
			  {
				  log.error("The Error list to report dataset errors may be null");
				  reporter.addPendingError("The Error list to report dataset errors may be null", "");
				}
			  catch (Exception e) 
			  {
				  log.error(e.getMessage());
				  reporter.addPendingError(e.getMessage(), "");
			  }
		  }

	/**
	 * Keys are message ids and values are their details. The catch sits inside the loop, so a
	 * failing entry is queued as a pending error and the loop moves on to the next one.
	 */
	public final void addErrors(Map<String, String> fullDetailsAndLineNumbers,
		      Map skippedChecks) 
	{
		  
		  String fullDetail = null;
		Iterator iter = fullDetailsAndLineNumbers.keySet().iterator();
		  while (iter.hasNext()) 
		  {
			try{
		      String messageId = (String) iter.next();
		      fullDetail = fullDetailsAndLineNumbers.get(messageId);
		      addError(messageId, fullDetail, skippedChecks);
			} catch (Exception exception) 
			{
				log.error(exception.getMessage());
				reporter.addPendingError(exception.getMessage(), "");
			}
		    
	  	}
		}

	/**
	 * Returns the third group of the first match. A source without a '|' does not match and is
	 * returned unchanged.
	 */
	private static String replaceGroup(String regex, String source) 
	  {
	    return source.replaceFirst(regex, "$3");
	  }

	/**
	 * SAX and null-pointer failures are wrapped in ValidationException for the caller, while any
	 * other exception is only queued on the reporter.
	 */
	public final void reportCounts(int errorOption, int warningOption) 	throws ValidationException 
	  {
	    try 
	    {
	      reporter.endReportWithCounts(errorOption, warningOption);
	    } catch (SAXException sAXException) 
	    {
	    	log.error("Not able to validate the xml");
	    	throw new ValidationException(sAXException);
	    } 
	    catch (NullPointerException e) 
	    {
	    	log.error("The result may be null in validating the errors/warnings count");
	    	throw new ValidationException(e);
	    }
	    catch (Exception exception) 
	    {
	    	log.error(exception.getMessage());
	    	reporter.addPendingError(exception.getMessage(), "");
	     }
	  }

	  public final int getErrorCount() {
	    return reporter.errorCount;
	  }

	  public final int getWarningCount() {
	    return reporter.warningCount;
	  }

	  /**
	   * Null until buildDocument has completed a transform.
	   */
	  public final List<Map<String, Object>> getResults() {
	    return results;
	  }
	  /**
	   * The magic-number detector is registered on each call. On any failure the collection stays
	   * null and the method returns the string "null".
	   */
	  private String detectMimeType(File xmlFile) 
	  {
	    Collection<?> mimeType = null;
	    try {
	      MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
	      mimeType = MimeUtil.getMimeTypes(xmlFile);
	    } catch (MimeException exception) {
	    	log.error(exception.getMessage());
	    }
	    catch (RuntimeException exception) {
	    	log.error(exception.getMessage()+", Unable to validate xml file");
	        }
	    catch (Exception exception) 
	    {
	    	log.error(exception.getMessage());
	    	reporter.addPendingError(exception.getMessage(), "");
	     }
	    return String.valueOf(mimeType);
	  }
	  
		
		/**
		 * Returns null when the path is null, the file is absent, or anything fails; a failure is
		 * queued together with the file name. The file is read as UTF-8 text, decrypted with
		 * RsaCipher, and parsed, and the root element is returned.
		 */
		private Node loadXmlConfig(String config){
			String configFile = config;
			Node node = null;
			if(configFile == null || !new File(configFile).exists())
				return node;
			try {
			  String decryptString = "";
			  RsaCipher rsaCipher = new RsaCipher();
			  decryptString = rsaCipher.decrypt(FileUtils.readFileToString(new File(configFile),"UTF-8"));
		      InputStream in = new ByteArrayInputStream(decryptString.getBytes("UTF-8")); 
			  XmlHelper xmlHelper = XmlHelper.getInstance();
		      Document configDoc = xmlHelper.parse(in);
		      node = configDoc.getDocumentElement();
		      
			} catch (Exception exception) {
			  reporter.addPendingError(exception.getMessage()+" for the file: "+configFile, "");
			}
			return node; 
		}
		
		/**
		 * Both name arguments are system property keys: the first names the config file path, and
		 * the second receives the file's version attribute. The loaded root is stored in the
		 * static Vtool.xmlConfigNode, which validate passes to the stylesheet, so the last call
		 * made wins.
		 */
		private void checkXmlConfig(String xmlConfig, String xmlConfigVersion, String errorMessage1, String errorMessage2){
			 if (!new File(System.getProperty(xmlConfig)).exists()) {
			      reporter.addPendingError(errorMessage1, "");
			      log.info(errorMessage1);
			    }else
			    {
			      // Load the XML Configuration
			      Vtool.xmlConfigNode = loadXmlConfig(System.getProperty(xmlConfig));
			      
			      if(Vtool.xmlConfigNode != null){
			      	XmlHelper xmlHelper = XmlHelper.getInstance();
			      	String version = xmlHelper.evaluateXPath("@version", Vtool.xmlConfigNode);
			      	if(version == null || version.isEmpty()){
			          reporter.addPendingError(errorMessage2, "");
			          log.info(errorMessage2);
			        }
			      	else
			          System.setProperty(xmlConfigVersion, version);
			      }
			      
			    }
		}
		
		/**
		 * Works like checkXmlConfig but keeps the node in configNode. When the key is
		 * severity.type.config, the file version must also be at least the
		 * vtool.severity.conf.version from ConfigLoader before the version property is set.
		 */
		private void checkSeverityConfig(String seveityType, String severityTypeVersion, String errorMessage1, String errorMessage2){
			 if (!new File(System.getProperty(seveityType)).exists()) {
			      reporter.addPendingError(errorMessage1, "");
			      log.info(errorMessage1);
			    }else
			    {
			      // Load the XML Configuration
			    	configNode = loadXmlConfig(System.getProperty(seveityType));
			      if(configNode != null){
			      	XmlHelper xmlHelper = XmlHelper.getInstance();
			      	String version = xmlHelper.evaluateXPath("@version", configNode);
			      	if(version == null || version.isEmpty()){
			          reporter.addPendingError(errorMessage2, "");
			          log.info(errorMessage2);
			        }
			        else if(seveityType.equalsIgnoreCase("severity.type.config")){
			        	// Letters are removed and anything from the first ', ' onward is dropped,
			        	// so v2.0.1, r7 becomes 2.0.1.
			        	String configVersion =ConfigLoader.getProperty("vtool.severity.conf.version").replaceAll("[a-zA-Z]", "").replaceFirst(", (.)+", "");
			        	String fileVersion = version.replaceAll("[a-zA-Z]", "").replaceFirst(", (.)+", "");
			        	  // Versions are compared as decimals: the digits after the first '.'
			        	  // are joined, so "1.2.3" is compared as 1.23.
			        	  int digitPosForConfigVersion=configVersion.indexOf(".");
					      int digitPosForVersion=fileVersion.indexOf(".");
							// For example, a file version of 2.0.1 becomes 2.01 and a required 2.1
							// stays 2.1; since 2.01 is lower, the outdated error is queued and the
							// version property is not set. A version with no '.' gets indexOf −1
							// and is parsed whole, so 3 becomes 3.0.
							if(Double.parseDouble(fileVersion.substring(0, digitPosForVersion+1)+fileVersion.substring(digitPosForVersion+1).replaceAll("\\.", ""))<Double.parseDouble(configVersion.substring(0, digitPosForConfigVersion+1)+configVersion.substring(digitPosForConfigVersion+1).replaceAll("\\.", ""))){
				          reporter.addPendingError("The config file \'check_severity.conf\' seems to be outdated version. Please deploy the latest version of config.","");
			        	}
			        	else
			        		System.setProperty(severityTypeVersion, version);
			        }
			        else
			        	System.setProperty(severityTypeVersion, version);
			      }
			      
			    }
		}
		
}
