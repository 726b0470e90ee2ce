/*
 * Turns command-line arguments into a validated parameter map for the tool's checks, in two steps
 * that callers run in order. buildInputXml writes the arguments as attributes of one input
 * element, reparses that text with DTD validation and returns the DOM, or null when the valid flag
 * has been cleared. parseArguments then walks the element's attributes, maps each one to a
 * CliOption constant and fills the shared params field with values and implied options. It also
 * rebuilds a command-line string that starts with the JVM's input arguments. The constructor must
 * run first because it publishes resource paths as system properties, including the XML catalog
 * used to resolve the DTD.
 */
package com.valronor.vtool.cli;

import com.valronor.vtool.ValidationException;
import com.valronor.vtool.checks2.PdfCheckHelper;
import com.valronor.vtool.config.ConfigLoader;
import com.valronor.util.JsonExtractor;
import com.valronor.vtool.resources.ResourceLocator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The parser for command line options
 */
public final class CommandLineParser {

  /**
   * Version strings are read from ConfigLoader when the instance is created and copied into the
   * parameter map at the end of parseArguments.
   */
  private String specVersion    = ConfigLoader.getProperty("vtool.spec.version");
  private String vtoolVersion   = ConfigLoader.getProperty("vtool.version");
  private String releaseDate    = ConfigLoader.getProperty("vtool.release.date");
  private String severityConfigVersion   = ConfigLoader.getProperty("vtool.severity.conf.version");
  /**
   * buildInputXml reads this flag through the error handler's owner reference after parsing and
   * returns null when it is false; it is package-private so setValid and the handler can reach it.
   */
  boolean        valid          = true;
  /**
   * Maps each PII token to its comma-terminated list of check ids; the SKIPBYPII case fills it,
   * and it is handed out whole under skipbypii_list.
   */
  private Map<String, String> skipByPiiMap            = new HashMap<String, String>();
  /**
   * Every case of parseArguments writes into this map, and it is also the method's return value;
   * as an instance field it keeps entries across calls on the same object.
   */
  private Map<String, Object> params                = new HashMap<String, Object>();
  
  /**
   * Built in the constructor from the version fields; reset uses it to print usage.
   */
  private HelpPrinter            versionInfo;
  /**
   * A -skip token equal to one of these names stays in the raw skiplist value but gets no
   * per-check skip marker.
   */
  private List<String> knownParsers = Arrays.asList("parser", "image-parser", "RDFParser", "schematron", "xml-parser", "epubcheck-parser",
      "json-parser", "vccLog-Parser", "epubpreflight-parser");

  /**
   * Constructor
   * 
   * @throws IOException
   */
  public CommandLineParser() throws IOException {
    
    // Created before the properties below are set, so it depends only on the version fields read
    // at field initialisation.
    versionInfo = new HelpPrinter(vtoolVersion, specVersion, releaseDate);
    
    // System.setProperty throws NullPointerException on a null value, so a path ResourceLocator
    // cannot supply ends construction with a RuntimeException; properties set before that point
    // stay set.
    try {
      
      // xml.catalog.files is the property the CatalogResolver in buildInputXml reads, so the DTD
      // named in the generated DOCTYPE is found through this catalog.
      System.setProperty("xml.catalog.files", ResourceLocator.getCatalogPath());
      // Each remaining property holds the resolved path of one .conf resource, for code that reads
      // it by this property name.
      System.setProperty("vtool.apollo.config", ResourceLocator.getResourcePath("apollo.conf"));
      System.setProperty("vtool.gba.config", ResourceLocator.getResourcePath("gba.conf"));
      System.setProperty("vtool.json.config", ResourceLocator.getResourcePath("json.conf"));
      System.setProperty("vtool.xtml.config", ResourceLocator.getResourcePath("xhtmlQC.conf"));
      System.setProperty("vtool.xml.config", ResourceLocator.getResourcePath("xmlQC.conf"));
      System.setProperty("severity.type.config", ResourceLocator.getResourcePath("check_severity.conf"));
      System.setProperty("vtool.coi.config", ResourceLocator.getResourcePath("coi-issn.conf"));
      System.setProperty("vtool.rdl.config", ResourceLocator.getResourcePath("rdl-issn.conf"));
      System.setProperty("vtool.opsbank.config", ResourceLocator.getResourcePath("opsbankXmlQC.conf"));
      
    } catch (NullPointerException ne) {
      
      throw new RuntimeException("Catalog path not set!!!");
      
    }
  }


  /**
   * This method builds an input XML document from the command line arguments
   * and validates it against the input DTD
   * 
   * @param inputArgs
   *            as a String[]
   * @return the input document, or null if validation reported errors
   * @throws Exception 
   */
  public final Document buildInputXml(String[] inputArgs) throws Exception {
    
    // Streams SAX events into an identity TransformerHandler that serializes to a string, then
    // parses that string back with a validating DocumentBuilder. Example:
    // {"-file","a.xml","-time"} becomes an input element with file="a.xml" and time="" under the
    // DOCTYPE set below.
    Document xmldoc;
    // An empty array is rejected before any XML work; this RuntimeException is thrown outside the
    // try, so none of the catches below wrap it.
    if (inputArgs.length == 0) {
      throw new RuntimeException("There is no input file");
    }
    StringWriter writer = new StringWriter();
    StreamResult streamResult;
    Transformer serializer;
    SAXTransformerFactory tf;
    TransformerHandler hd;
    
    try {
      
      streamResult = new StreamResult(writer);
      // SAX2.0 ContentHandler.
      tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
      // Create a new TransformerHandler that serializes the sax data.
      // Each callback to the TransformerHandler generates a call to the
      // transformer to process the sax data
      hd = tf.newTransformerHandler();
      // The TransformerHandler also extends the ContentHandler interface
      serializer = hd.getTransformer();
      // The public and system DOCTYPE ids are written into the output so that the validating parse
      // below loads input.dtd; INDENT only changes layout.
      serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//ES//Vtool Input Data DTD version 0.2//EN//XML");
      serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "input.dtd");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      hd.setResult(streamResult);
      
      // creating document type 'input'
      AttributesImpl atts = new AttributesImpl();
      // Maps each option name, without dashes, to its value; as a HashMap it does not keep the
      // order of the arguments in the element's attributes.
      Map<String, String> map = new HashMap<String, String>();
      // Holds the most recent option name, so each bare value attaches to the option just before
      // it.
      String key = "";
      
      //To process a single parameter (java -jar vtool.jar some_xml.xml) without providing parameter option
      if (inputArgs.length == 1 && !inputArgs[0].startsWith("-")) {
        
        // A single argument without a dash is taken as the file, e.g. {"a.xml"} gives file=a.xml.
        map.put("file", inputArgs[0]);
        
      } else {
        
        // Put command line arguments in a hashmap
        for (int i = 0; i < inputArgs.length; i++) {
          String arg = inputArgs[i];
          
          if (arg.startsWith("-")) {
            
            // Strips every leading dash, so -file and --file both give key file.
            key = arg.replaceAll("^[-]+", "");
            
            // The empty string marks an option with no value yet; the next bare argument replaces
            // it instead of appending. Repeating an option resets it, so the later values win.
            map.put(key, "");
            
          } else // skipby pii handling here and add other tokens (if any) to
                 // existing key-value (which is separated by "|")
          if (!arg.startsWith("-") || inputArgs.length - 1 == i) {
            
            // Only the first value after an option is stored as is; later ones are joined with |,
            // e.g. -skipbypii PII:1 A B gives PII:1|A|B. A bare value before any option looks up
            // key "", which has no entry, so StringBuilder gets null and the NullPointerException
            // is rethrown below.
            if ("".equals(map.get(key))) {
              
              // to handle skipbypii:
              map.put(key, arg);
              
            } else {
              
              // to handle skipbypii:
              StringBuilder sb = new StringBuilder(map.get(key));
              sb.append("|").append(arg);
              map.put(key, sb.toString());
              
            }
            
          }
          
        }
        
      }
      
      // TO add the xml doc key:value
      for (Entry<String, String> entrySet : map.entrySet()) {
        
        key = entrySet.getKey();
        String value = entrySet.getValue();

        // ap-st and ap-cp keep their whole |-joined value, while every other option with several
        // values keeps only the part before the first |, e.g. PII:1|A|B becomes PII:1.
        if ("ap-st".equals(key) || "ap-cp".equals(key)) {
          atts.addAttribute("", key, key, "CDATA", value);
        } else if (value.contains("|")) {
          // to handle skipbypii:
          atts.addAttribute("", key, key, "CDATA", value.split("\\|")[0]);
        } else {
          atts.addAttribute("", key, key, "CDATA", value);
        }
      }
      
      // These four events produce one empty input element that carries all the attributes,
      // serialized into writer.
      hd.startDocument();
      hd.startElement("", "input", "input", atts);
      hd.endElement("", "", "input");
      hd.endDocument();
      
    } catch (SAXException e1) {
      
      // Each failure is rethrown as a plain Exception that carries only a message, so callers see
      // text rather than the original exception type.
      throw new Exception("Not able to create xml for input parameters: " + e1.getLocalizedMessage());
      
    } catch (TransformerConfigurationException e1) {
      
      throw new Exception("creation of a new Transformer fails : " + e1.getMessageAndLocation());
      
    } catch (NullPointerException e) {
      throw new Exception("Input may be null during the DOM creation");
    } catch (FactoryConfigurationError e) {
      throw new Exception("Unable to get a document builder factory");
    }
    
    try {
      
      // The handler is built with this instance; the check after parsing reads the valid flag
      // through its owner field.
      SaxErrorHandler saxHandler = new SaxErrorHandler(this);
      
      DocumentBuilderFactory domfactory = DocumentBuilderFactory.newInstance();
      // Validating mode checks the reparsed text against the DTD named in its DOCTYPE, which
      // CatalogResolver looks up through the catalog files set in the constructor.
      domfactory.setValidating(true);
      DocumentBuilder builder = domfactory.newDocumentBuilder();
      builder.setErrorHandler(saxHandler);
      builder.setEntityResolver(new CatalogResolver());
      xmldoc = builder.parse(new InputSource(new StringReader(writer.toString())));
      
      // When the flag is false after parsing, null is returned instead of the document, so callers
      // must check for null before passing the result to parseArguments.
      if (saxHandler.owner.valid == false) {
        
        return null;
        
      }
      
    } catch (ParserConfigurationException e) {
      
      throw new Exception("Factory cannot provide a parser with the requested features");
      
    }

    catch (SAXException e) {
      
      // Parse failures that arrive as a SAXException are rethrown with their message only.
      throw new Exception("Not able to create XML DOM: " + e.getMessage());
      
    } catch (IOException e) {
      throw new Exception("Not able to read the XML DOM");
    }
    
    return xmldoc;
    
  }


  /**
   * This method is used to parse arguments set from server as well as from
   * command line
   * 
   * @param doc
   * @return the parameter map
   * @throws ValidationException
   * @throws IOException
   * @throws Exception
   */
  public final Map<String, Object> parseArguments(Document doc) throws ValidationException, IOException, Exception {
    
    // Reads the root element's attributes in the order of the DOM attribute map, whether the
    // document came from buildInputXml or another caller, and adds entries to params. An attribute
    // with no matching constant makes CliOption.valueOf throw IllegalArgumentException, which the
    // catch at the end of the loop turns into a generic Exception, so one unknown attribute aborts
    // the call.
    int attrIndex;
    String commandline_args = "";
    String skipList = "";
    List<String> vmArguments;
    // The rebuilt command line starts with the JVM input arguments, each followed by a space, e.g.
    // -Xmx2g becomes "-Xmx2g ".
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    vmArguments = runtimeMxBean.getInputArguments();
    
    for (String s : vmArguments) {
      commandline_args += s + " ";
    }
    
    // Default service name, overwritten by any ap-* case that runs later in the loop.
    putParam("apollo-service", "default");
    
    NamedNodeMap nl = doc.getDocumentElement().getAttributes();
    int len = nl.getLength();
    
    for (attrIndex = 0; attrIndex < len; attrIndex++) {
      
      // Attribute names are upper-cased and hyphenated ones rewritten to match the enum constants,
      // e.g. ap-pf becomes AP-PF and then APPF; names without hyphens, such as file, need only the
      // upper-casing.
      String childName = nl.item(attrIndex).getNodeName().toUpperCase();

      if (childName.equals("BOOK-METADATA"))
      {
          childName = "BOOKMETADATA";
      }
      if (childName.equals("NO-XMP"))
      {
          childName = "NOXMP";
      }
      if (childName.equals("AP-PF"))
      {
          childName = "APPF";
      }
      if (childName.equals("AP-AS"))
      {
          childName = "APAS";
      }
      if (childName.equals("AP-PC"))
      {
          childName = "APPC";
      }
      if (childName.equals("AP-AA"))
      {
          childName = "APAA";
      }
      if (childName.equals("AP-TP"))
      {
          childName = "APTP";
      }
      if (childName.equals("AP-AP"))
      {
          childName = "APAP";
      }
      if (childName.equals("AP-CP"))
      {
          childName = "APCP";
      }
      if (childName.equals("AP-CS"))
      {
          childName = "APCS";
      }
      if (childName.equals("AP-ST"))
      {
          childName = "APST";
      }
      if (childName.equals("AP-NN"))
      {
          childName = "APNN";
      }
      if (childName.equals("AP-NP"))
      {
          childName = "APNP";
      }
      if (childName.equals("AP-CPC"))
      {
          childName = "APCPC";
      }
      if (childName.equals("AP-MD"))
      {
          childName = "APMD";
      }
      try {
        
        // Each case appends its own form to commandline_args and records its value; many also set
        // forcecheck, spawn, stage or apollo-service, and because putParam overwrites, the last
        // case that sets a key decides its value.
        switch (CliOption.valueOf(childName)) {
          
          // Prints the version and ends the JVM at once, so later attributes are never processed
          // and nothing is returned.
          case VERSION: {
            commandline_args += "-version ";
            printVersion();
            System.exit(0);
            break;
          }
          
          case HELP:
            commandline_args += "-help ";
            putParam("help", "true");
            break;
          
          // The path is stored exactly as given and quoted in the rebuilt command line.
          case FILE: {
            String fileNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-file \"" + fileNodeValue + "\" ";
            params.put("file", fileNodeValue);
            break;
          }
          
          // Prints the current date and stores start_time as epoch milliseconds, boxed as a Long
          // rather than a String.
          case TIME: {
            commandline_args += "-time ";
            Date date = new Date();
            System.out.println("Start Time : " + date);
            putParam("start_time", System.currentTimeMillis());
            break;
          }
          
          case FORCECHECK: {
            commandline_args += "-forcecheck ";
            putParam("forcecheck", "a");
            break;
          }
          // Example: a debug value of out.xml or out both store out.xml, since a trailing .xml is
          // removed and then added back. An empty value throws ValidationException. Debug also
          // implies forcecheck.
          case DEBUG: {
            String debugNodeValue = nl.item(attrIndex).getNodeValue();
            String nodeValue = debugNodeValue;
            if (!nodeValue.equals("")) {
              nodeValue = nodeValue.replaceFirst("\\.xml$", "");
            } else {
              throw new ValidationException("Debug file path is missing...!");
            }
            putParam("debug", nodeValue + ".xml");
            putParam("forcecheck", "a");
            commandline_args += "-debug \"" + debugNodeValue + "\" ";
            break;
          }
          case LOG: {
            String logNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-log \"" + logNodeValue + "\" ";
            params.put("log", logNodeValue);
            break;
          }
          // Tokens are split on single spaces, so doubled spaces give empty tokens, which are
          // ignored. Example: "PDF001 SAT12 GBA-XML3 epubcheck-parser" gives PDF001=skip,
          // SAT12=satskip, GBA-XML3=transmittalskip and no entry for epubcheck-parser.
          case SKIP: {
            
            String skipNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-skip \"" + skipNodeValue + "\" ";
            params.put("skiplist", skipNodeValue);
            
            skipList = skipNodeValue;
            if (!skipList.equals("")) {
              String[] tokens = skipList.split(" ");
              
              for (int i = 0; i < tokens.length; i++) {
                if(!tokens[i].equals("") && !knownParsers.contains(tokens[i])) {
                  params.put(tokens[i], "skip");
                  // Every token outside knownParsers first gets the plain skip marker and sets the
                  // skip flag; the prefix chain below then replaces the marker for some groups.
                  // The prefix tests are case-insensitive except for the GWH prefixes and the XMP
                  // regex. The XMP ids listed in the regex fail the first branch and keep plain
                  // skip, since no later prefix matches them.
                  params.put("skip", "a");
                  /* Categorise the skipped check by its id prefix */
                  if(!tokens[i].matches("XMP(602|603|611|612|613|614|626)") && (tokens[i].toUpperCase().startsWith("PDF") || tokens[i].toUpperCase().startsWith("XMP") || tokens[i].toUpperCase().startsWith("NOM-PC") || tokens[i].toUpperCase().startsWith("A-PDF"))) {
                    params.put(tokens[i], "skip");
                    params.put("skip", "a");
                  }
                  else if(tokens[i].toUpperCase().startsWith("AWC") || tokens[i].toUpperCase().startsWith("A-AWC")) {
                    params.put(tokens[i], "skip");
                    params.put("skip", "a");
                  }
                  else if(tokens[i].toUpperCase().startsWith("OPS-EXC")) {
                    // Marks OPS-EXC ids with their own marker, ssfskip, instead of plain skip.
                    params.put(tokens[i], "ssfskip");
                    params.put("skip", "a");
                  }
                  else if(tokens[i].toUpperCase().startsWith("SAT")) {
                    params.put(tokens[i], "satskip");
                    params.put("skip", "a");
                  }
                  else if(tokens[i].toUpperCase().startsWith("JSON") || tokens[i].toUpperCase().startsWith("NOM-PF") || tokens[i].startsWith("GWH-FUN") || tokens[i].startsWith("GWH-GRT") || tokens[i].startsWith("GWH-OPP") || tokens[i].startsWith("GWH-AWA")) {
                    // The GWH prefixes are compared against the token as written, so a lowercase
                    // gwh-fun id matches no branch and keeps plain skip.
                    params.put(tokens[i], "jsonskip");
                    params.put("skip", "a");
                  } 
                  else if(tokens[i].toUpperCase().startsWith("GBA-ASC") || tokens[i].toUpperCase().startsWith("GBA-MSC")) {
                    // GBA-ASC and GBA-MSC ids get gbaskip, while GBA-XML ids fall to the next
                    // branch and get transmittalskip.
                    params.put(tokens[i], "gbaskip");
                    params.put("skip", "a");
                  } 
                  else if(tokens[i].toUpperCase().startsWith("GBA-XML")) {
                    params.put(tokens[i], "transmittalskip");
                    params.put("skip", "a");
                  }
               }
              }
            }
            
            break;
          }
          // A token starting with PII: opens a group, and the tokens after it are appended with
          // trailing commas until the next PII: token. Example: "PII:A c1 c2 PII:B c3" stores
          // PII:A as "c1,c2," and PII:B as "c3,". Tokens before the first PII: are dropped when
          // that token resets statement, and with no PII: token nothing is stored. Through
          // buildInputXml this value holds only the part before the first |.
          case SKIPBYPII: {
            String skipbyPiiNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-skipbypii \"" + skipbyPiiNodeValue + "\" ";
            
            if (!skipbyPiiNodeValue.equals("")) {
              String[] tokens = skipbyPiiNodeValue.split(" ");
              String pii = "";
              String statement = "";
              for (int i = 0; i < tokens.length; i++) {
                
                if (tokens[i].indexOf("PII:") == 0) {
                  if (!"".equals(pii)) {
                    // Stores the group just closed before starting the new one.
                    putSkipByPii(pii, statement);
                  }
                  statement = "";
                  pii = tokens[i];
                } else {
                  statement += tokens[i] + ",";
                }
                
              }
              
              // Flushes the last group, since no later PII: token is left to store it.
              if (!"".equals(pii)) {
                putSkipByPii(pii, statement);
              }
            }
            
            break;
          }
          // The flag options from here on store the marker a under their own key, with nothing
          // else implied unless shown.
          case LITE: {
            putParam("lite", "a");
            commandline_args += "-lite ";
            break;
          }
          case STRIPIN: {
            putParam("stripin", "a");
            commandline_args += "-stripin ";
            break;
          }
          case WITHLINKING: {
          	putParam("withlinking", "a");
          	commandline_args += "-withlinking ";
          	break;
          }
          // Prints only the spec version and ends the JVM, so later attributes are ignored, as
          // with -version.
          case SPECVER: {
            commandline_args += "-specver ";
            System.out.println("Spec version: " + specVersion);
            System.exit(0);
            break;
          }
          case BPH: {
            commandline_args += "-bph ";
            putParam("bph", "a");
            break;
          }
          case MRW: {
            commandline_args += "-mrw ";
            putParam("mrw", "a");
            break;
          }
          case SPAWN: {
            putParam("spawn", "a");
            commandline_args += "-spawn ";
            break;
          }
          case BOOKMETADATA: {
            putParam("book-metadata", "a");
            commandline_args += "-book-metadata ";
            break;
          }

                    case GLOBAL: {
                        putParam("global", "a");
                        commandline_args += "-global ";
                        break;
                    }
          case NOXMP: {
            putParam("no-xmp", "a");
            commandline_args += "-no-xmp ";
            break;
          }
          case EWXOCS: {
            commandline_args += "-EWXOCS ";
            putParam("EWXOCS", "a");
            break;
          }
          // Satellite and xhtml checks also imply forcecheck.
          case SATELLITE: {
            commandline_args += "-satellite ";
            putParam("satellite", "a");
            putParam("forcecheck", "a");
            break;
          }
          case XHTML: {
            commandline_args += "-xhtml ";
            putParam("xhtml", "a");
            putParam("forcecheck", "a");
            break;
          }
          case RDF: {
            commandline_args += "-rdf ";
            putParam("rdf", "a");
            break;
          }
          case V: {
            commandline_args += "-v ";
            putParam("v", "a");
            break;
          }
          // NOIMG and NOFPDTD only extend the rebuilt command line and put no param.
          case NOIMG: {
            commandline_args += "-noimg ";
            break;
          }
          case PATENTF: {
            commandline_args += "-patentf ";
            putParam("patentf", "a");
            break;
          }
          case VCCLOG: {
            String vclNodevalue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-vcclog \"" + vclNodevalue + "\" ";
            params.put("vcclog", vclNodevalue);
            break;
          }
          /*
           * Enable forced check and schematron arg with rules param.
           */
          case SCHEMATRON: {
            // The rules value goes into schematron_arg and forcecheck is implied, but the command
            // line records only -schematron without the value.
            String schematronNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-schematron ";
            
            putParam("schematron_arg", schematronNodeValue);
            putParam("forcecheck", "a");
            break;
          }
          case NOFPDTD: {
            commandline_args += "-nofpdtd ";
            break;
          }
          // An empty vjson value stays empty here and is replaced by the generic upload schema
          // after the loop.
          case VJSON: {
            String vjsonNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args += "-vjson \"" + vjsonNodeValue + "\" ";
            putParam("vjson", vjsonNodeValue);
            //Enabling forcecheck JSON
            putParam("forcecheck", "a");
            break;
          }
          // An empty value stores the marker a, otherwise the value itself; both forms imply
          // no-xmp. The non-empty form writes two spaces after -am.
          case AM: {
            String amNodeValue = nl.item(attrIndex).getNodeValue();
            if ("".equals(amNodeValue)) {
              commandline_args += "-am ";
              putParam("am", "a");
            } else {
              commandline_args += "-am  " + amNodeValue + " ";
              putParam("am", amNodeValue);
            }
            putParam("no-xmp", "a");
            break;
          }
          // Fixes the JSON schema name and overwrites any vjson value set earlier in the loop, as
          // APNN does with the generic schema.
          case APPF: {
            commandline_args += "-ap-pf ";
            putParam("ap-pf", "a");
            putParam("apollo-service", "ap-pf");
            putParam("vjson", "apollo.manifest.schema.json");
            putParam("forcecheck", "a");
            break;
          }
          // A manifest path is required; the plain Exception thrown here is not one of the types
          // caught below, so it leaves parseArguments unchanged. The break sits in the else
          // because the throw already leaves the switch.
          case APAS: {
            String apNodeValue = nl.item(attrIndex).getNodeValue();
            
            if ("".equals(apNodeValue)) {
              
              throw new Exception("Manifest json file is mandatory for Apollo AutoStructure Service");
              
            } else {
              commandline_args += "-ap-as " + apNodeValue + " ";
              putParam("ap-as", apNodeValue);
              putParam("apollo-service", "ap-as");
              // Sets stage S5 and implies spawn and forcecheck; ap-tp follows the same pattern
              // with stage S100.
              putParam("stage", "S5");
              putParam("spawn", "a");
              putParam("forcecheck", "a");
              break;
            }
          }
          case APPC: {
            String appcNodeValue = nl.item(attrIndex).getNodeValue();
            
            if ("".equals(appcNodeValue)) {
              commandline_args += "-ap-pc ";
              putParam("ap-pc", "a");
            } else {
              commandline_args += "-ap-pc " + appcNodeValue + " ";
              putParam("ap-pc", appcNodeValue);
            }
            putParam("apollo-service", "ap-pc");
            putParam("forcecheck", "a");
            break;
          }
          case APAA: {
            commandline_args += "-ap-aa ";
            putParam("ap-aa", "a");
            putParam("apollo-service", "ap-aa");
            break;
          }
          case APAP: {
            commandline_args += "-ap-ap ";
            putParam("ap-ap", "a");
            putParam("apollo-service", "ap-ap");
            break;
          }
          case APTP: {
            String apNodeValue = nl.item(attrIndex).getNodeValue();
            
            if ("".equals(apNodeValue)) {
              
              throw new Exception("Manifest json file is mandatory for Apollo InteractiveCopyEditing Service");
              
            } else {
              commandline_args += "-ap-tp " + apNodeValue + " ";
              putParam("ap-tp", apNodeValue);
              putParam("apollo-service", "ap-tp");
              putParam("stage", "S100");
              putParam("spawn", "a");
              putParam("forcecheck", "a");
              break;
            }
          }
          // The command line always gets the raw value, even when it is empty, while the param
          // gets a in that case; e.g. an empty value gives "-ap-cp  " and ap-cp=a.
          case APCP: {
            String apNodeValue = nl.item(attrIndex).getNodeValue();
    
            if ("".equals(apNodeValue)) {
                putParam("ap-cp", "a");
            } else {
                putParam("ap-cp", apNodeValue);
            }
            commandline_args += "-ap-cp " + apNodeValue + " ";
            putParam("apollo-service", "ap-cp");
            putParam("forcecheck", "a");
            break;
          }
          case APCS: {
              String apNodeValue = nl.item(attrIndex).getNodeValue();
              
              if ("".equals(apNodeValue)) {
                commandline_args += "-ap-cs ";
                putParam("ap-cs", "a");
              } else {
                commandline_args += "-ap-cs " + apNodeValue + " ";
                putParam("ap-cs", apNodeValue);
              }
              putParam("apollo-service", "ap-cs");
              putParam("forcecheck", "a");
              break;
          }
          case APMD: {
              commandline_args += "-ap-md ";
              putParam("ap-md", "a");
              putParam("apollo-service", "ap-md");
              putParam("forcecheck", "a");
              break;
          }
          case APNN: {
              commandline_args += "-ap-nn ";
              putParam("ap-nn", "a");
              putParam("vjson", "uploadAPI-generic.schema.json");
              putParam("apollo-service", "ap-nn");
              putParam("forcecheck", "a");
              break;
          }
          // A value is required, as for ap-as, and it implies forcecheck.
          case APNP: {
              String apNodeValue = nl.item(attrIndex).getNodeValue();
              
              if ("".equals(apNodeValue)) {
                
                throw new Exception("-ap-np argument must be supplied with appropriate MAIN or PRINT xml.");
                
              } else {
                commandline_args += "-ap-np " + apNodeValue + " ";
                putParam("ap-np", apNodeValue);
                putParam("apollo-service", "ap-np");
                putParam("forcecheck", "a");
                break;
              }
          }
          // The value is checked only when ap-np is already in params, which depends on the
          // attribute order or an earlier call on this object. Then it must be exactly MAIN or
          // PRINT; otherwise it is stored unchecked.
          case ASSETTYPE: {
              //assettype value is validated only together with ap-np
              if(params.containsKey("ap-np")) {
            	  if("".equals(nl.item(attrIndex).getNodeValue())) {
                      throw new Exception("assettype argument must have a value (either MAIN or PRINT).");
                  }
            	  if(!nl.item(attrIndex).getNodeValue().matches("^(MAIN|PRINT)$")) {
                      throw new Exception("assettype argument must have an appropriate value (either MAIN or PRINT).");
                  }
              }
              commandline_args += "-assettype " + nl.item(attrIndex).getNodeValue() + " ";
              putParam("assettype", nl.item(attrIndex).getNodeValue());
              break;
          }
          // Handles its value like ap-cp: the raw value goes into the command line and a into the
          // param when the value is empty.
          case APST: {
              String apNodeValue = nl.item(attrIndex).getNodeValue();
              
              if ("".equals(apNodeValue)) {
                putParam("ap-st", "a");
              } else {
                putParam("ap-st", apNodeValue);
              }
              commandline_args += "-ap-st " + apNodeValue + " ";
              putParam("apollo-service", "ap-st");
              putParam("forcecheck", "a");
              break;
          }
          case APCPC: {
              commandline_args += "-ap-cpc ";
              putParam("ap-cpc", "a");
              putParam("apollo-service", "ap-cpc");
              putParam("spawn", "a");
              putParam("forcecheck", "a");
              break;
          }
          // An ISSN or JID value is required; an empty value throws before anything is recorded.
          case GAIMAGE: {
            String gaimageNodeValue = nl.item(attrIndex).getNodeValue();
            if ("".equals(gaimageNodeValue)) {
              throw new Exception("ISSN or JID is missing for -gaimage option.");
            } else {
              commandline_args += "-gaimage " + gaimageNodeValue + " ";
              putParam("gaimage", gaimageNodeValue);
              break;
            }
          }
          case FPVERIFY: {
            putParam("fpverify", "a");
            commandline_args += "-fpverify ";
            break;
          }
          case PTS: {
            String ptsNodeValue = nl.item(attrIndex).getNodeValue();
            // String.join puts a space between parts, and the trailing " " adds another, e.g. "x "
            // joined with -pts and v gives "x  -pts v  ".
            commandline_args = String.join(" ", commandline_args, "-pts", ptsNodeValue, " ");
            putParam("pts", ptsNodeValue);
            break;
          }
          case VGRAPH: {
            String vgraphNodeValue = nl.item(attrIndex).getNodeValue();
            // Unlike pts, shacl and led, the vgraph value is quoted in the rebuilt command line.
            commandline_args = String.join(" ", commandline_args, "-vgraph", "\"" + vgraphNodeValue + "\"", " ");
            putParam("vgraph", vgraphNodeValue);
            break;
          }
          
          case SHACL: {
            String shaclNodeValue = nl.item(attrIndex).getNodeValue();
            commandline_args = String.join(" ", commandline_args, "-shacl", shaclNodeValue, " ");
            putParam("shacl", shaclNodeValue);
            break;
          }
          
          case LED: {
              String ledNodeValue = nl.item(attrIndex).getNodeValue();
              commandline_args = String.join(" ", commandline_args, "-led", ledNodeValue, " ");
              putParam("led", ledNodeValue);
              break;
            }
          
          // An empty value stores the marker a, otherwise the value itself; both forms imply
          // forcecheck.
          case GBA: {
              String gbaNodeValue = nl.item(attrIndex).getNodeValue();
              if ("".equals(gbaNodeValue)) {
            	  commandline_args += "-gba ";
                  putParam("gba", "a");
              } else {
            	  commandline_args += "-gba " + gbaNodeValue + " ";
                  putParam("gba", gbaNodeValue);
              }
              putParam("forcecheck", "a");
              break;
            }
          
          case CCT: {
        	  putParam("cct", "a");
        	  commandline_args += "-cct ";
              break;
          }
          case NOFP: {
        	  putParam("nofp", "a");
        	  commandline_args += "-nofp ";
              break;
          }
          case SUBMRES: {
              String submresNodeValue = nl.item(attrIndex).getNodeValue();
              if ("".equals(submresNodeValue)) {
                  submresNodeValue = "";
              }
              
              commandline_args = String.join(" ", commandline_args, "-submres", submresNodeValue, " ");
              // The value is stored as given, including when it is empty.
              putParam("submres", submresNodeValue);
              break;
            }
          case CPLD: {
              putParam("cpld", "a");
              commandline_args += "-cpld ";
              break;
          }
          case SERVICECALL: {
            // Reads the JSON file named by the value and checks its service type and stage through
            // JsonExtractor, reporting problems through the PdfCheckHelper instance instead of
            // throwing. An empty value throws first.
            String servicecall = nl.item(attrIndex).getNodeValue();
            if ("".equals(servicecall)) {
                throw new Exception("servicecall JSON file is mandatory for -servicecall argument");
            }
            commandline_args = String.join(" ", commandline_args, "-servicecall",
              servicecall, " ");
            PdfCheckHelper checker = PdfCheckHelper.getInstance();
            String serviceCallFile = servicecall;
            try {
                String serviceCallJson = FileUtils
                  .readFileToString(new File(serviceCallFile), "UTF-8");
                JsonExtractor.parse(serviceCallJson);
                String serviceType = (String) JsonExtractor.read(
                    serviceCallJson, "$.msg:service.@type");
                // The service @type must equal msg:ServiceCall, ignoring case; otherwise an error
                // is reported and processing goes on.
                if (serviceType == null || serviceType.isEmpty()
                        || !serviceType.equalsIgnoreCase("msg:ServiceCall")) {
                    checker.reportError("Json-exception", "ERROR",
                            "Input service call is either invalid or inappropriate.");
                }

                // The first stage found under svc:params becomes the checker's label; a failed
                // cast or a null result is caught below and reported like any other failure in
                // this block.
                List<String> labels = (List<String>) JsonExtractor
                        .read(serviceCallJson,
                                "$.msg:service.svc:params..epc:stage");

                if (!labels.isEmpty()) {
                    String svcStg = labels.get(0);
                    checker.label = svcStg;

                }

            } catch (Exception e) {
                // Any failure in the block, from an unreadable file to a bad JSON read, goes to
                // reportError instead of ending parsing.
                checker.reportError("Json-parser", "ERROR", e.getMessage());
            }
            putParam("servicecall", servicecall);

            PdfCheckHelper.getInstance();

            // The file is read again outside the guarded block, so here an unreadable file throws
            // IOException out of parseArguments. A non-string svc:type fails the cast and becomes
            // the generic ClassCastException message.
            String serviceCallJson2 = FileUtils
              .readFileToString(new File(servicecall), "UTF-8");
            String serviceType2 = (String) JsonExtractor
              .read(serviceCallJson2, "$.msg:service.svc:type");
            putParam("servicecall-svctype", serviceType2);

            break;
          }
          default:
            break;
        
       } // enf of switch
      } catch (UnsupportedOperationException e) {
        // These catches apply to every case. They turn runtime failures, including unknown
        // attribute names reported as IllegalArgumentException, into plain Exceptions with fixed
        // messages.
        throw new Exception("The requested operation is not supported");
      } catch (ClassCastException e) {
        throw new Exception("Error in casting an object to a type which it is not compatible with");
      } catch (NullPointerException e) {
        throw new Exception("Input may be null when processing input parameters");
      } catch (IllegalArgumentException e) {
        throw new Exception("Method has been passed an illegal or inappropriate argument");
      }
      
    }
    
    // Fall back to the generic upload schema when -vjson has no value
    if(params.containsKey("vjson")) {
    	// Runs only when some case stored vjson. Example: -vjson with no value stores "", which is
    	// replaced here with the generic upload schema.
    	if(params.get("vjson") == null || params.get("vjson").equals("")) {
    		putParam("vjson", "uploadAPI-generic.schema.json");
    	}
    }
    
    // Trailing entries: the rebuilt command line, the version strings from ConfigLoader, and the
    // skipbypii map itself, so later changes to the field show through the returned map.
    params.put("commandline_args", commandline_args);
    params.put("spec_version", specVersion);
    params.put("release_date", releaseDate);
    params.put("vtool_version", vtoolVersion);
    params.put("severity_config_version", severityConfigVersion);
    params.put("skipbypii_list", skipByPiiMap);
    return params;
    
  }


  /**
   * Prints the version and the acknowledged third-party software
   */
  private void printVersion() {
    // Writes the version lines and the list of bundled libraries to standard output; the VERSION
    // case calls it just before System.exit.
    System.out.println();
    System.out.println("Examplesoft Vtool version " + vtoolVersion + ", " + releaseDate);
    System.out.println("Copyright \u00a9 2007-2024 Examplesoft");
    System.out.println("Contains: vtool " + vtoolVersion + " and checks " + specVersion);
    System.out.println("");
    System.out.println("The Vtool developers wish to acknowledge the use of the following software:");
    System.out.println(" 1. Saxon XSLT and XQuery Processor from Saxonica Limited (see http://www.saxonica.com/)");
    System.out.println(" 2. PDFBox and FontBox (see http://www.pdfbox.org/license.html#License, http://www.fontbox.org/license.html)");
    System.out.println(" 3. Sanselan, MimeUtil and Resolver (see http://www.fightingquaker.com/sanselan/, http://www.apache.org/licenses/)");
    System.out.println(" 4. Epubcheck project (see http://code.google.com/p/epubcheck/)");
    System.out.println(" 5. JENA - A Semantic Web Framework for Java (see http://jena.sourceforge.net/index.html)");
    System.out.println(" 6. json-schema-validator - A java framework for validating JSON against JSON Schema (see https://github.com/fge/json-schema-validator)");
    System.out.println(" 7. json-path - A java framework for searching JSON path in JSON (see https://github.com/jayway/JsonPath)");
    System.out.println(" 8. snakeyaml - YAML parser and emitter for JAVA programming language (see https://code.google.com/p/snakeyaml/)");
    System.out.println(" 9. SHACL library- To validate datagraph against shape graph (see https://github.com/TopQuadrant/shacl)");
    System.out.println("10. To extract information from media (video and audio) files (see http://jcodec.org)");
    System.out.println();
  }


  /**
   * A PII key given twice keeps the statements of its last group, since put replaces the earlier
   * value.
   */
  private void putSkipByPii(String param, String statements) {
    skipByPiiMap.put(param, statements);
  }


  /**
   * Later puts replace earlier ones; this is how implied options such as forcecheck and
   * apollo-service end up with the value from the last case that set them.
   */
  private void putParam(String param, Object object) {
    params.put(param, object);
  }


  /**
   * Sets the flag that buildInputXml checks after the validating parse.
   */
  void setValid(boolean valid) {
    this.valid = valid;
  }


  /**
   * This method prints the usage information; the given parameter is not used
   */
  public final void reset(String invalidParam) {

    // Delegates to HelpPrinter with null; the invalidParam argument is not passed on.
    versionInfo.printUsage(null);
  }

}
