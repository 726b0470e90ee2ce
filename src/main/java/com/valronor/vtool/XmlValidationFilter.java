/*
 * Filters the SAX event stream produced while checking an input document and turns it into a
 * result report. Selected events (messages, results, check-ids and vt: metadata blocks) pass
 * downstream through the XMLFilterImpl base, while vt: metadata is also copied into a
 * TransformerHandler that serializes it into outputBuffer. The caller builds one instance per
 * input type and calls startOutput before parsing; it may call writeXmlEntity, writePublicId and
 * writeSystemId during parsing, then calls processDocument, which parses outputBuffer into a DOM,
 * runs further checks on it and writes messages and totals. Check results go through reportError,
 * reportWarning or writeMessage, which emit message elements downstream and update the shared
 * counters. The config nodes and the float-node map are static, so every instance in the process
 * shares them.
 */
package com.valronor.vtool;

import com.valronor.vtool.checks.ExternalEntityChecks;
import com.valronor.vtool.checks.NomChecker;
import com.valronor.vtool.checks.PrintPdfChecker;
import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.validation4.DatasetValidator;
import com.valronor.vtool.pts.PtsMetadataExtractor;
import com.valronor.vtool.result.ResultRegistry;
import com.valronor.vtool.result.Severity;
import com.valronor.vtool.result.ValidationResult;
import com.valronor.vtool.checks2.AutoStructureCheck;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.validation.DocumentValidator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is derived from the XMLFilterImpl base class.
 *
 * This filter can be inserted into the SAX parsing pipeline. The SAX parser and
 * the serializer will report the results. Mostly, these are warnings and
 * errors, but also the results of extract processes done inside the filter.
 */

public class XmlValidationFilter extends XMLFilterImpl implements ErrorListener{

	private static Logger log = LoggerFactory.getLogger(XmlValidationFilter.class);
	/**
	 * Root of the decrypted XML config, loaded by checkConfigVersion. It is static, so a load by
	 * one instance is seen by every later instance. processDocument reads the MSC549-MSC554 pit
	 * patterns from it, and checkRemarks reads the MSC561 remark patterns.
	 */
	private static Node VTOOLXmlConfig;
	/**
	 * Root of the decrypted RDL config, loaded in processDocument for article DTDs from 560 on.
	 * Its JOURNAL-ISSN-LISTS entries decide whether the research-data checks run.
	 */
	private static Node rdlConfig;
	/**
	 * Severity overrides, loaded only by the no-argument constructor. Because the field is static,
	 * instances built with other constructors use whatever an earlier no-argument instance loaded,
	 * or null. The report methods consult it only when the primaryContent option is set.
	 */
	private static Node severityConfig;
	/**
	 * Counters written as total-errors and total-warnings. They grow for message elements passing
	 * through startElement, for each message written by writeMessage or writeMessageIfEnabled, and
	 * for each failed ssdi check.
	 */
	int errorCount, warningCount;
	/**
	 * Incremented once per check-id element and written as total-skipped-checks.
	 */
	private int skippedChecks = 0;
	/**
	 * Flags that tell characters where text goes: inMessage and inCheckId forward it downstream,
	 * and inVtElement forwards it to both the serializer and downstream. startElement resets them,
	 * so they route only the text before the next child element starts.
	 */
	private boolean inMessage = false, inCheckId = false,inVtElement = false;
	private boolean inSsdi = false;
	private boolean inSpecVersion = false;
	/**
	 * Set by the first startElement. finishOutput uses it to tell a parse that saw only a prolog
	 * from one that saw elements.
	 */
	private boolean sawElement = false;
	/**
	 * Text of the current vt:specversion element, gathered across characters calls and compared in
	 * endElement.
	 */
	private String specVersionText = "";
	/**
	 * Copy of errorCount taken in flushPending, after pending errors and the result registry are
	 * written, and handed to Vtool.
	 */
	private int exceptionCount;
	/**
	 * Float-node texts keyed by position (0, 1, ...) from the last DOM that had any.
	 * processDocument clears the map when the new DOM has float nodes, or for xml input whose
	 * xml-root is not layout-info. Otherwise the entries from an earlier instance remain and feed
	 * the page-break checks.
	 */
	private static HashMap<Integer, String> floatNodes = new HashMap<Integer, String>();
	/**
	 * ssdiName holds the rebuilt start tag and message text described at startElement; ssdiValue
	 * collects the element's text.
	 */
	private String ssdiName = "", ssdiValue = "";
	/**
	 * Attributes of the ssdi element other than message. They are reused on the message element
	 * written when the ssdi check fails.
	 */
	private AttributesImpl ssdiAttrs;

	/**
	 * Serializer for the vt: metadata copy. startOutput creates it and processDocument ends it;
	 * the events that use it assume startOutput ran for a type that creates it.
	 */
	private TransformerHandler transformerHandler;
	/**
	 * DOM of the serialized metadata, built by processDocument. The later checks query its root
	 * with namespace-wildcard paths such as *:systemid.
	 */
	public Document document;
	/**
	 * Set by the type-specific constructors. A non-null contentNode selects the item-validation
	 * path in processDocument instead of the stand-alone xpath and strip-in checks.
	 */
	private 	Node contentNode, pdfMetadataNode, assetNode;

	// pre-parsed metadata for the pharma checks
	private Map<String, Object> parsedMetadata = null;

	/**
	 * Receives the serialized metadata written through transformerHandler. processDocument parses
	 * its text into document and also keeps the text as pagebreakDom.
	 */
	public StringWriter outputBuffer = new StringWriter();

	/**
	 * Entity text mapped to its type attribute. It is read from the vt:xml-entities block of the
	 * DOM and passed to validateItem and checkEntityNameLength.
	 */
	private Map<String, String> entityTypes = new Hashtable<String, String>();
	/**
	 * Filled through addSourceMapping while parsing and passed to the external-entity and video
	 * checks.
	 */
	private Map<String, String> sourceMappings = new Hashtable<String, String>();
	private File inputFile;
	private String inputType= "";
	/**
	 * Message text mapped to check code. A key may end with a position in angle brackets, such as
	 * "Missing<3:7>"; a value may carry a "warning:" prefix or a "|file" suffix. Some check calls
	 * in processDocument replace the whole map with their own result.
	 */
	Map<String, String> errorMessages = new Hashtable<String, String>();
	/**
	 * Run options. A check code present as a key disables that check unless its value contains
	 * "apollo"; other keys such as stage, pts, file or submres carry settings. Some tests use
	 * containsValue, so codes such as E300 or F300 act when they appear as a value.
	 */
	private Map<String, String> options = new Hashtable<String, String>();
	private ArrayList referenceList = new ArrayList();
	/**
	 * Expected spec version. endElement appends "-" and the spec.release.date property before
	 * comparing.
	 */
	private String specVersion = "";
	/**
	 * Starts as the opening spec_version tag; endElement appends true or false and the closing
	 * tag.
	 */
	private String specVersionXml = "<spec_version>";
	/**
	 * Messages queued by the ErrorListener callbacks and config loading, keyed by text with the
	 * check code as value. Keys are unique, so the same text at the same position is queued once.
	 * flushPending writes and clears both maps.
	 */
	private Map<String, String> pendingErrors = new Hashtable<String, String>();
	private Map<String, String> pendingWarnings = new Hashtable<String, String>();

	private Map<String, String> metadataMap = new Hashtable<String, String>();
	/**
	 * When set, startElement opens no results element at report, and processDocument skips its
	 * general XML and pharma checks.
	 */
	private boolean reportOnly = false;

	/**
	 * Raw serialized metadata, kept after processDocument has parsed it.
	 */
	String pagebreakDom = "";

	/**
	 * True while a vt:xml-entities wrapper opened by writeXmlEntity is open in both outputs.
	 */
	private boolean inXmlEntities = false;
	/**
	 * Set by writePublicId. Once it is set, startElement no longer tries to close the entity
	 * wrapper.
	 */
	private boolean publicIdSeen = false;
	/**
	 * A non-empty value makes processDocument run the page-break mismatch checks with it.
	 */
	private String checkXpath = "";
	/**
	 * Last path segment of the system id; its digits give the DTD version used in comparisons. A
	 * system id ending in "/art560.dtd" gives "art560.dtd" and the number 560. Integer.parseInt
	 * needs at least one digit there.
	 */
	private String articleDtdId ="";
	/**
	 * metadataDone records that a metadata block and its extract wrapper were closed downstream.
	 * resultsOpened records that a results element was opened. imageMetadataOpen records that
	 * startOutput opened the image wrappers and they are still open.
	 */
	private boolean metadataDone = false, resultsOpened = false, imageMetadataOpen = false;

	private java.io.File configFile = null;
	/**
	 * Builder for result documents, supplied by the caller. It is used for the out-hub-meta
	 * element and the PDF mapping document.
	 */
	private XmlHelper outputBuilder = null;
	private Document outputDocument = null;


	private XmlHelper xmlHelper = new XmlHelper();

	/**
	 * Loads the severity overrides from the file named by the severity.type.config system property
	 * and publishes their version attribute as check.severity.config.version. A missing file or an
	 * empty version is queued as a pending error, which flushPending writes later. If the property
	 * is unset, new File(null) throws NullPointerException; the catch below swallows it and
	 * severityConfig keeps its previous value.
	 */
	public XmlValidationFilter() {
		try {
            String misVersion = "Invalid xml config version.";
            String noSeverityFile = "check_severity.conf file does not exists.";
            String severityConfigVersion = "check.severity.config.version";
            String dsrCheckSeverityConfig = "severity.type.config";

            if (new java.io.File(System.getProperty(dsrCheckSeverityConfig)).exists()) {
                severityConfig = loadConfigNode(System.getProperty(dsrCheckSeverityConfig));
                if (severityConfig != null) {
                    // The version is read from the root element's version attribute.
                    String tempSeverityVersion = XmlHelper.getInstance().evaluateString("@version", severityConfig);
                    if (tempSeverityVersion != null && !tempSeverityVersion.isEmpty()) {
                        System.setProperty(severityConfigVersion, tempSeverityVersion);
					} else {
                        addPendingError(misVersion, "");
                        log.info(misVersion);
						return;
                    }
                }
				} else {
                addPendingError(noSeverityFile, "");
                log.info(noSeverityFile);
                return;
			}
        } catch(Exception e) {
            return;
        }
    }

	/* Version for image */
    public XmlValidationFilter(boolean reportOnly, String specVersion,Map<String, String> options, Map<String, String> metadataMap, Node contentNode, Node fileNode, File inputFile) {
		// Image constructor. options and metadataMap hold the caller's own map references, so
		// entries the caller adds later are seen here.
		this.inputType = "image";
		this.reportOnly = reportOnly;
		this.specVersion = specVersion;
		this.inputFile = inputFile;
		this.options = options;
		this.contentNode = contentNode;
		this.metadataMap = metadataMap;
	}

	/* Version with an explicit input type */
	public XmlValidationFilter(boolean reportOnly, String specVersion, File inputFile, Map<String, String> options,  String inputType) {
		this.inputType = inputType;
		this.reportOnly = reportOnly;
		this.specVersion = specVersion;
		this.inputFile = inputFile;
		this.options = options;
	}

	/* Version for PDF */
	public XmlValidationFilter(Node contentNode,
			Node pdfNode, Node fileNode, File inputFile,
			Map<String, String> options, Map<String, String> metadataMap,
			boolean reportOnly, String specVersion,
			XmlHelper outputBuilder, java.io.File configFile) {
		this.contentNode = contentNode;
		this.pdfMetadataNode =  pdfNode;
		this.assetNode = fileNode;
		this.options = options;

		this.metadataMap = metadataMap;
		this.inputFile = inputFile;
		this.inputType = "pdf";
		this.reportOnly = reportOnly;
		this.specVersion = specVersion;
		this.outputBuilder = outputBuilder;
		this.configFile = configFile;
	}

	/* Version for XML */
	public XmlValidationFilter(File inputFile, Node contentNode, Map<String, String> options, ArrayList referenceList, String specVersion,
			String checkXpath, boolean reportOnly, XmlHelper outputBuilder, java.io.File configFile) {
		this.contentNode = contentNode;
		this.inputFile = inputFile;
		this.options = options;
		this.referenceList = referenceList;
		this.specVersion = specVersion;

		this.checkXpath = checkXpath;
		this.inputType = "xml";
		this.reportOnly = reportOnly;
		this.outputBuilder = outputBuilder;
		this.configFile = configFile;
	}

	/* Constructor for EPUB validation */
	public XmlValidationFilter(File inputFile, Map<String, String> options, boolean reportOnly, String specVersion) {
		this.options = options;
		this.inputFile = inputFile;
		this.inputType = "epub";
		this.reportOnly=reportOnly;
		this.specVersion = specVersion;
	}

	/* Constructor for XML with pre-parsed metadata */
	public XmlValidationFilter(File inputFile, Map<String, Object> metadata,
			Map<String, String> options, java.util.ArrayList referenceList,
			String specVersion, String xpathPrefix, boolean reportOnly,
			XmlHelper outputBuilder, java.io.File configFile) {
		this.parsedMetadata		= metadata;
		this.inputFile			= inputFile;
		this.options			= options;
		this.referenceList		= referenceList;
		this.specVersion		= specVersion;
		this.checkXpath			= xpathPrefix;
		this.inputType			= "xml";
		this.reportOnly			= reportOnly;
		this.outputBuilder		= outputBuilder;
		this.configFile			= configFile;
	}

	/** Constructor for SSF file validation*/
	public XmlValidationFilter(Node contentNode, File inputFile,Map<String, String> options,Map<String, String> metadataMap,boolean reportOnly,java.io.File configFile) {
		this.contentNode = contentNode;
		this.options = options;
		this.metadataMap = metadataMap;
		this.inputFile = inputFile;
		this.inputType = "ssf";
		this.reportOnly = reportOnly;
		this.configFile = configFile;
	}

	/**
	 * Swallows the parser's startDocument; the downstream document is started by startOutput
	 * instead.
	 */
	@Override
	public void startDocument() throws SAXException {
	}

	/** Starts the result output. */
	public final void startOutput() throws SAXException {
		if (inputType.equals("xml") || inputType.equals("pdf") || inputType.equals("image") || inputType.equals("epub") || inputType.equals("ssf") || inputType.equals("json") || inputType.equals("html") || inputType.equals("zip")) {
			StreamResult streamResult = new StreamResult(outputBuffer);

			// The cast assumes the factory found supports SAX output through TransformerHandler.
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			try {
				transformerHandler = tf.newTransformerHandler();
				Transformer serializer = transformerHandler.getTransformer();
				serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformerHandler.setResult(streamResult);
				transformerHandler.startDocument();
				transformerHandler.startPrefixMapping("vt", "http://www.valronor.com/xml/apps/qc/v");
			} catch (TransformerConfigurationException e) {
		        // Failures are recorded in errorMessages, keyed by message, rather than thrown, so
		        // the downstream document is still started below.
		        log.error("Error during the parse :" + e.getMessageAndLocation());
		        errorMessages.put("Error during the parse :" + e.getMessageAndLocation(), "Exception");

		    } catch (Exception e) {
		        log.error(e.getMessage());
		        errorMessages.put(e.getMessage(), "");
		    }
		}

		super.startDocument();

		if (inputType.equals("xml")) {
			transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata", new AttributesImpl());
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "extract", "extract", new AttributesImpl());
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata", new AttributesImpl());
	    }
		// containsValue tests the option values, so E300 counts when some option maps to it, not
		// when it is a key.
		if (inputType.equals("image") && (options.containsKey("book-metadata") ||
		        options.containsKey("with-ewxocs") ||  options.containsValue("E300"))) {
			transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "image-metadata", "vt:image-metadata", new AttributesImpl());
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "extract", "extract", new AttributesImpl());
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "image-metadata", "vt:image-metadata", new AttributesImpl());
			imageMetadataOpen = true;
		}
	}

	/**
	 * Routes each element start. Per-element flags are reset first, so text after a nested child
	 * start is not forwarded: in <message>a<b/>c</message> only "a" reaches the output. vt:
	 * elements go to the serializer and downstream; report opens results; message and check-id
	 * pass through and are counted; ssdi is held back for the check in endElement.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		sawElement = true;
		inMessage = false;
		inVtElement = false;
		inSsdi = false;
		ssdiValue = "";
		inSpecVersion = false;
		specVersionText = "";


		// For xml input, the first element closes an entity wrapper that writeXmlEntity opened and
		// writePublicId did not close, so the entity list ends before the document's own content.
		if (inputType.equals("xml") && !publicIdSeen && inXmlEntities) {
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
			inXmlEntities = false;
		}

		if(inputType.equals("xml") || inputType.equals("pdf") || inputType.equals("image") || inputType.equals("epub") || inputType.equals("ssf") || inputType.equals("json") || inputType.equals("html") || inputType.equals("zip")) {
			// vt:specversion is not forwarded. Only its text is collected, and endElement writes
			// the comparison result instead.
			if (qName.startsWith("vt:")) {
				// handle spec versions
				if (qName.equals("vt:specversion")) {
					inSpecVersion = true;
				// Any vt: tag is sent to the result file
				// The <extract> tag is added as wrapper
				}  else {
					// For xml input, startOutput already opened vt:xml-metadata. Only other types
					// pass it on here, and the general case below skips it for every type.
					if (!inputType.equals("xml") && qName.equals("vt:xml-metadata")) {
						transformerHandler.startElement(namespaceURI, localName, qName, atts);
						super.startElement(namespaceURI, localName, qName, atts);
					}
					// pdf, epub and ssf blocks get the extract wrapper before the block element
					// itself. json, archive and python blocks get it after the element, below. The
					// matching closes are in endElement.
					if (qName.equals("vt:pdf-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					if (qName.equals("vt:epub-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					if (qName.equals("vt:ssf-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					// xml-metadata and image-metadata wrappers are emitted elsewhere
					if (!qName.equals("vt:xml-metadata") && !qName.equals("vt:image-metadata")) {
						// image-metadata, like xml-metadata, is opened by startOutput when the
						// image options are set, so the stream's own start tag is dropped.
						transformerHandler.startElement(namespaceURI, localName, qName, atts);
						super.startElement(namespaceURI, localName, qName, atts);
					}
					if (qName.equals("vt:json-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					if (qName.equals("vt:archive-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					// start python-metadata wrapper in extract
					if (qName.equals("vt:python-metadata")) {
						super.startElement(namespaceURI, "extract", "extract", new AttributesImpl());
					}
					// Any vt: element other than specversion routes its text to both outputs.
					inVtElement = true;
				}
			}
		}

		// Without the stylesheet's vt:image-info the image wrapper is still open: close it first.
		if (imageMetadataOpen && (qName.equals("report") || localName.equals("results"))) {
			// When the stream reaches report or results while the image wrappers opened by
			// startOutput are still open, they are closed here so the results do not nest inside
			// the metadata.
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "image-metadata", "vt:image-metadata");
			super.endElement("", "vt:image-metadata", "vt:image-metadata");
			super.endElement("", "extract", "extract");
			imageMetadataOpen = false;
		}
		// Messages and results are passed on directly
		// The only exception is the SSDI/PII number that needs special checking and reformatting
		if (qName.equals("report")
				&& !reportOnly) {
			// Outside reportOnly mode, the report element is replaced downstream by a results
			// element; the report element itself is not forwarded.
			super.startElement("", "results", "results", new AttributesImpl());
			resultsOpened=true;
		}
		// A results element from the stream is forwarded unchanged and marks results as opened, so
		// finishOutput does not open another.
		if (localName.equals("results")) {
			resultsOpened=true;
			super.startElement(namespaceURI, localName, qName, atts);
		}
		if (localName.equals("message")) {
			// A type of "error" counts as an error; any other type counts as a warning.
			if (atts.getValue("", "type").equals("error")) {
				errorCount++;
			} else
				warningCount++;
			inMessage = true;
			super.startElement(namespaceURI, localName, qName, atts);
		}

	    // ssdiName is rebuilt as "<message" plus each attribute, with the value of the message
	    // attribute placed after ">". For example, id="P1" followed by message="Bad PII" gives
	    // <message id="P1">Bad PII, and endElement uses the part after the first ">" as the
	    // message text. Attributes that come after message are put before the text too. An ssdi
	    // without a message attribute has no ">" to split at.
	    if (localName.equals("ssdi")) {
			inSsdi = true;
			ssdiName = "<message";
			ssdiAttrs = new AttributesImpl();
			String ssdiMessage = null;
			for (int i = 0; i < atts.getLength(); i++) {
				String attName = atts.getLocalName(i);
				if ("".equals(attName))
					attName = atts.getQName(i);
				if ("message".equals(attName))
					ssdiMessage = atts.getValue(i);
				else {
					ssdiName = ssdiName + " " + attName + "=\"" + atts.getValue(i) + "\"";
					// The same attributes go on the message element written if the ssdi check
					// fails.
					ssdiAttrs.addAttribute("", attName, attName, "CDATA", atts.getValue(i));
				}
			}
			if (ssdiMessage != null)
				ssdiName = ssdiName + ">" + ssdiMessage;
	    }

		// Check-ids are counted as skipped checks and copied to the output without attributes
		if (localName.equals("check-id")) {
			skippedChecks++;
			super.startElement(namespaceURI, localName, qName, new AttributesImpl());
			inCheckId = true;
		}
	}

	/**
	 * Routes text by the flags set in startElement. SAX may split one text node over several
	 * calls, so spec version and ssdi text are appended rather than replaced.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(inputType.equals("xml") || inputType.equals("pdf") || inputType.equals("image") || inputType.equals("epub") || inputType.equals("ssf") || inputType.equals("json") || inputType.equals("html") || inputType.equals("zip")) {
			if (inVtElement) {
				transformerHandler.characters(ch, start, length);
				super.characters(ch, start, length);
			}
			if (inSpecVersion) {
				specVersionText = specVersionText + new String(ch, start, length);
			}
		}
		if (inMessage)          super.characters(ch, start, length);
		if (inSsdi)             ssdiValue = ssdiValue + new String(ch, start, length);
		if (inCheckId)          super.characters(ch, start, length);
	}

	/**
	 * Closes what startElement and startOutput opened, and runs the checks that need a whole
	 * element: the spec version comparison, the metadata wrapper closes and the ssdi check digit.
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {


		// The expected value is the spec version, a hyphen and the spec.release.date property: for
		// version V and property value R the element must read "V-R". The outcome is written
		// downstream as character data, not as an element.
		if (localName.equals("specversion")) {
			String releaseDate = ConfigLoader.getProperty("spec.release.date");
			specVersion = specVersion + "-" + releaseDate;
			if (!specVersion.equals(specVersionText)) {
				specVersionXml = specVersionXml + "false</spec_version>";
				log.warn("Illegal spec version");
			} else
				specVersionXml = specVersionXml + "true</spec_version>";
			super.characters(specVersionXml.toCharArray(), 0, specVersionXml.length());
		} else if (inputType.equals("xml") || inputType.equals("pdf") || inputType.equals("image") || inputType.equals("xml") || inputType.equals("xml_dataset")  || inputType.equals("pdf_dataset") || inputType.equals("epub") || inputType.equals("ssf") || inputType.equals("json") || inputType.equals("html") || inputType.equals("zip")) {
			if (qName.startsWith("vt:")) {
				transformerHandler.endElement(namespaceURI, localName, qName);
				// These blocks are not closed downstream here. The explicit closes below handle
				// the xml, pdf and image wrappers; for json, archive and python only the extract
				// wrapper is closed.
				if (!qName.equals("vt:xml-metadata") && !qName.equals("vt:image-metadata") && !qName.equals("vt:json-metadata") && !qName.equals("vt:python-metadata") && !qName.equals("vt:archive-metadata") && !qName.equals("vt:pdf-metadata")) {
					super.endElement(namespaceURI, localName, qName);
				}
			}
		}
		if (localName.equals("message")) {
			super.endElement(namespaceURI, localName, qName);
			inMessage = false;
		}

		// For xml input, the metadata block ends with for-xmp-check or xml-external-files. Closing
		// vt:xml-metadata and extract here and setting metadataDone keeps finishOutput from
		// closing them again.
		if (localName.equals("for-xmp-check") || localName.equals("xml-external-files")) {
			super.endElement("", "vt:xml-metadata", "vt:xml-metadata");
			super.endElement("", "extract", "extract");
			metadataDone = true;
		}
		if (localName.equals("epub-metadata"))
			super.endElement("", "extract", "extract");
		if (localName.equals("ssf-metadata"))
			super.endElement("", "extract", "extract");
		if (localName.equals("json-metadata"))
			super.endElement("", "extract", "extract");
		if (localName.equals("archive-metadata"))
			super.endElement("", "extract", "extract");
		if (localName.equals("python-metadata"))
			super.endElement("", "extract", "extract");
		// For pdf input, xmp-present ends the metadata, so the vt:pdf-metadata element held open
		// above and its extract wrapper close here.
		if (localName.equals("xmp-present")) {
			super.endElement("", "vt:pdf-metadata", "vt:pdf-metadata");
			super.endElement("", "extract", "extract");
			metadataDone = true;
		}
		// Closes the image wrappers that startOutput opened under the same option test. Clearing
		// the flag keeps startElement from closing them again at report or results.
		if (localName.equals("image-info") && 
			   (options.containsKey("book-metadata") ||
		        options.containsKey("with-ewxocs") ||  options.containsValue("E300")
			   )) {
			super.endElement("", "vt:image-metadata", "vt:image-metadata");
			super.endElement("", "extract", "extract");
			imageMetadataOpen = false;
		}

		// if no metadata block closed the extract, close it ourselves
		if (!metadataDone && this.reportOnly && this.inputType.equals("xml")
				&& localName.equals("extract")) {
			super.endElement(namespaceURI, localName, qName);
		}

		// Keeps only uppercase letters and digits, validates the first 15 characters with
		// IssnValidator and treats the rest as the given check characters. "S0123-4567(20)30012-3"
		// cleans to "S0123456720300123": "S01234567203001" is validated and "23" is compared with
		// the result. A value of 15 characters or fewer gives empty check characters.
		if (localName.equals("ssdi")) {
			IssnValidator iv = new IssnValidator();
			ssdiValue = ssdiValue.replaceAll("[^A-Z0-9]", "");
			String chars = "", correctedIssn = "";
			// check digit
			if (ssdiValue.length() > 15) {
				chars = ssdiValue.substring(15);
				ssdiValue = ssdiValue.substring(0, 15);
			}

			// If validation throws, correctedIssn stays empty. A value without extra characters
			// then passes the comparison below, and a value with extra characters fails it.
			try {
				// invalid characters in the value lead to an index out of bounds exception
				correctedIssn = iv.validateIssn(ssdiValue);
			}  catch(IndexOutOfBoundsException e) {
				log.error("PII/SSDI value is invalid");
				errorMessages.put("PII/SSDI value is invalid", "");
			} catch(Exception e1){
				 errorMessages.put(e1.getMessage(), "");
			}
			
			// There are two strategies to validating a 9-digit ISSN
			// One requires you to add the check-digit to the 8-digit ISSN
			// The other requires you to add the check-digit at the start of the 8-digit ISSN
			// So we have to check here which strategy was used

			if (correctedIssn.length() == 2) {
				// With a two-character result, the given check characters must equal either its
				// first or its second character: result "7X" accepts "7" or "X". On a mismatch an
				// error is counted, and a message element with the ssdi attributes and the text
				// after the first ">" of ssdiName is written downstream.
				if (chars.equals(correctedIssn.substring(1)) || chars.equals(correctedIssn.substring(0, 1)))
					;
				else{
					errorCount++;
					String processIns = ssdiName.substring(1, ssdiName.indexOf(">"));
					ssdiName = ssdiName.substring(ssdiName.indexOf(">") + 1);
					super.startElement("", "message", "message", ssdiAttrs);
					super.characters(ssdiName.toCharArray(), 0, ssdiName.length());
					super.endElement("", "message", "message");
				}
			} else if (!chars.equals(correctedIssn)) {
					errorCount++;
					String processIns = ssdiName.substring(1, ssdiName.indexOf(">"));
					ssdiName = ssdiName.substring(ssdiName.indexOf(">") + 1);
					super.startElement("", "message", "message", ssdiAttrs);
					super.characters(ssdiName.toCharArray(), 0, ssdiName.length());
					super.endElement("", "message", "message");
			}

			inSsdi = false;
		}
		if (localName.equals("check-id")) {
			super.endElement(namespaceURI, localName, qName);
			inCheckId = false;
		}
	}

	/**
	 * Swallows the parser's endDocument. processDocument and finishOutput end the downstream
	 * document themselves, after the totals.
	 */
	@Override
	public void endDocument() throws SAXException {

	}

	/**
	 * Finishes the run after parsing. It closes the metadata part, parses outputBuffer into
	 * document, then runs the checks chosen by input type, DTD, content node and options. Messages
	 * go downstream through the report methods, and other results collect in errorMessages. It
	 * ends with flushPending, the totals and the downstream endDocument; if no document can be
	 * built, it stops with a bare SAXException.
	 */
	public final void processDocument() throws SAXException , IOException {
		// By operator precedence this reads: xml, or pdf, or image together with the inner test.
		// Inside that test the input type is image, so only the book-metadata, with-ewxocs and
		// E300 options decide. Any other type skips straight to flushPending and the totals.
		if (inputType.equals("xml") || inputType.equals("pdf") || inputType.equals("image") && (options.containsKey("book-metadata") ||
				options.containsKey("with-ewxocs") || inputType.equals("epub") || inputType.equals("ssf") || inputType.equals("json") || inputType.equals("html") || inputType.equals("zip") || options.containsValue("E300")) ) {
			// openResults closes the xml metadata block and opens results if the stream did not.
			// The serializer is ended so outputBuffer holds a complete document to parse.
			openResults();
			transformerHandler.endDocument();
			try {
				// An identity transform from the serialized text into a DOMResult yields the DOM
				// the checks query.
				TransformerFactory factory = TransformerFactory.newInstance();
		        Transformer transformer = factory.newTransformer();

		        SAXSource src = new SAXSource(new InputSource(new StringReader(outputBuffer.toString())));
		        DOMResult result = new DOMResult();
		        transformer.transform(src, result);

		        document = (Document) result.getNode();
		        pagebreakDom = outputBuffer.toString();
		    } catch (TransformerConfigurationException e) {
		        log.error("Error during the parse :" + e.getMessageAndLocation());
		        errorMessages.put("Error occurs during the parse :" + e.getMessageAndLocation(), "Exception");
		        throw new SAXException(e);
		    } catch (TransformerException e) {
		        log.error("Error in result transformation :" + e.getMessageAndLocation());
		        errorMessages.put("Error in result transformation :"+ e.getMessageAndLocation(), "Exception");
		        throw new SAXException(e);
		    }  catch (Exception e) {
		        // Other failures are only recorded and leave document null, so the check below
		        // throws.
		        log.error(e.getMessage());
		        errorMessages.put(e.getMessage(), "");
		    }
		ArticleXmlChecker articleXmlChecker = new ArticleXmlChecker();
		DatasetXmlValidator datasetValidator = new DatasetXmlValidator();


		// no result document could be built
		if (document == null) {
			throw new SAXException();
		}

		/* we can do some more complex XML checks here, such as xpath */
		/* if we succeeded in making a DOM */
		String systemId = "";
		String publicid = "";
		if (document != null) {
			// Entity text and type pairs come from the vt:xml-entity elements written by
			// writeXmlEntity.
			NodeList xmlNodes = articleXmlChecker.evaluateNodeList("*:xml-entities/*:xml-entity", document.getDocumentElement());
			for (int i = 0; i < xmlNodes.getLength(); i++) {
				String entityvalue = articleXmlChecker.evaluateString(".", xmlNodes.item(i));
				String entityType = articleXmlChecker.evaluateString("@type", xmlNodes.item(i));
				entityTypes.put(entityvalue, entityType);
			}
			systemId = articleXmlChecker.evaluateString("*:systemid", document.getDocumentElement());
			// The part after the last "/" is kept, so a system id without "/" is used whole.
			articleDtdId = systemId.substring(systemId.lastIndexOf("/")+1);
			publicid = articleXmlChecker.evaluateString("*:publicid", document.getDocumentElement());
		}

		//checking float node text
		NodeList nlFloatNode = articleXmlChecker.evaluateNodeList("*:float-nodes/*:float-node", document.getDocumentElement());
		// The static map is refilled from this DOM's float nodes when it has any. Otherwise it is
		// cleared only for xml input whose xml-root is not layout-info, so a layout-info document
		// without float nodes keeps an earlier document's entries.
		if (document != null) {
			if (nlFloatNode.getLength() > 0) {
				floatNodes.clear();
			} else if(inputType.equals("xml") && !"layout-info".equals(XmlHelper.evaluateString("*:xml-root", document.getDocumentElement())))
				floatNodes.clear();

			for(int i = 0; i < nlFloatNode.getLength(); i++) {
				String floatNodesvalue = articleXmlChecker.evaluateString(".", nlFloatNode.item(i));
				floatNodes.put(i, floatNodesvalue);
			}
		}

		// Article DTDs, whose system id file name starts with "art", load the XML config and may
		// run the research-data checks below.
		if (inputType.equals("xml") && !articleDtdId.isEmpty() && articleDtdId.startsWith("art")) {
			try {
                String misVersion = "Invalid xml config version.";
                String noConfigFile = "XML config file does not exists.";
                String tempVersion = "xml.config.version";
                String tempXmlConfigFile = "vtool.xml.config";
                checkConfigVersion(tempXmlConfigFile, tempVersion, noConfigFile, misVersion);
            } catch (Exception e) {
                log.error(e.getMessage());
                errorMessages.put(e.getMessage(), "");
            }
			boolean checkPitPresent = false;
			if (VTOOLXmlConfig != null) {
				// A config check whose id pattern matches the text MSC549-MSC554 lists regex
				// values. If the document's xml-pit matches any of them, the research-data checks
				// are skipped.
				NodeList nl = articleXmlChecker.evaluateNodeList("check[matches('MSC549-MSC554',@id)]", VTOOLXmlConfig);
				if ( nl != null) {
					for (int i = 0; i < nl.getLength(); i++) {
						String pitValue = "";
						pitValue = XmlHelper.evaluateString("*:xml-pit", document.getDocumentElement());
						String strPitValues = articleXmlChecker.evaluateString("values/value", nl.item(i));
						if (pitValue.matches(strPitValues)) {
							checkPitPresent = true;
						}
					}
				}
			}

			Boolean enableSupplementXMLChecks = false;
			if (options.containsKey("servicecall-svctype") && "http://vtw.valronor.com/data/voc/ServiceCalls/UpdateXML/Copyright".equalsIgnoreCase(options.get("servicecall-svctype"))) {
				enableSupplementXMLChecks = true;
			}

			// Runs only when neither skip applies and the DTD number is at least 560, and then
			// only for stages S100, S200 or S250 or with the ap-cpc option. For "art550.dtd" the
			// number 550 skips it.
			if (enableSupplementXMLChecks == false && checkPitPresent == false && Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) >= 560) {
				String apStage = options.get("stage");
				if (apStage != null && apStage.matches("^(S100|S200|S250)$") || (options.containsKey("ap-cpc"))) {
					try {
						String misRdlVersion = "Invalid rdl config version.";
						String noRdlFile = "rdl config file does not exists.";
						String tempRdlVersion = "rdl.config.version";
						String tempRdlConfig = "vtool.rdl.config";

						// The RDL config is reloaded into the static field on each run that gets
						// here; a missing file or version is only logged.
						if (new java.io.File(System.getProperty(tempRdlConfig)).exists()) {
							rdlConfig = loadConfigNode(System.getProperty(tempRdlConfig));
							if (rdlConfig != null) {
								String tempRdlVersionValue = XmlHelper.getInstance().evaluateString("@version", rdlConfig);
								if (tempRdlVersionValue != null && !tempRdlVersionValue.isEmpty()) {
									System.setProperty(tempRdlVersion, tempRdlVersionValue);
								} else {
									log.info(misRdlVersion);
								}
							}
						} else {
							log.info(noRdlFile);
						}
						boolean rdlSoftByIssnCheck = false;
						if (rdlConfig != null) {
							// The ISSN comes from the document's PII: characters other than
							// uppercase letters and digits are removed and positions 1 to 8 are
							// kept, so "S0123-4567(20)30012-3" gives "01234567". The checks run
							// only when the RDL list holds an entry equal to it whose text also
							// matches it as a pattern. A cleaned PII shorter than nine characters
							// makes substring throw, which the catch below records.
							String issnText = XmlHelper.evaluateString("*:xml-pii", document.getDocumentElement());
							if (issnText != null && !issnText.isEmpty()) {
								issnText = issnText.replaceAll("[^A-Z0-9]", "");
								issnText = issnText.substring(1, 9);
								if (issnText != null && !issnText.isEmpty()) {
									NodeList issnListNode = articleXmlChecker.evaluateNodeList("JOURNAL-ISSN-LISTS/ISSN[. = \"" + issnText + "\"]", rdlConfig);
									if (issnListNode != null) {
										for (int i = 0; i < issnListNode.getLength(); i++) {
											if (issnText.matches(issnListNode.item(i).getTextContent())) {
												rdlSoftByIssnCheck = true;
												break;
											}
										}
									}
								}
							}
						}
						// Collects MSC554 warnings keyed by message plus "<unknown>", with values
						// "warning:CODE". reportAll turns them into warnings with position
						// unknown.
						Map<String, String> msc554 = new Hashtable<String, String>();
						// Only ISSNs on the RDL list get these checks. A missing or empty submres
						// option means no research data was supplied, which gives MSC554a.
						if (rdlSoftByIssnCheck) {
							// Check if submres is null or empty
							if ((!options.containsKey("submres") 
									|| options.get("submres").isEmpty())
									&& !options.containsKey("MSC554a") )  {
								addMissingResearchDataWarning(msc554);
							}
							
							// If submres is not null and not empty, then do following checks on research-data file
							if (options.containsKey("submres") && !options.get("submres").isEmpty()) {
								// submres may name a directory holding the research-data file, or
								// the file itself.
								File path = new File(options.get("submres")).getAbsoluteFile();
								if (path.isDirectory()) {
									// Check if submres directory exists or not
									if(!path.exists()) {
										if (!options.containsKey("MSC554a") )  {
											addMissingResearchDataWarning(msc554);
										}
									} else {
										// Get the list of files present in submres file
										File[] listOfFiles = path.listFiles();
										// Subdirectories are ignored. No files gives MSC554a, more
										// than one gives MSC554c, and exactly one is checked like
										// a single file.
										Set<File> filePaths = new HashSet<File>();
										for (int i = 0; i < listOfFiles.length; i++) {
											if (listOfFiles[i].isFile()) {
												filePaths.add(listOfFiles[i]);
											}
										}
										
										// Check if submres directory contains no files
										if (filePaths.isEmpty() && rdlSoftByIssnCheck == true) {
											if (!options.containsKey("MSC554a") )  {
												addMissingResearchDataWarning(msc554);
											}
										} else if(filePaths.size() > 1 && rdlSoftByIssnCheck == true) {
											// Check if submres directory contains more than one research data file
											if (!options.containsKey("MSC554c") )  {
												msc554.put("Trace of multiple research data file encountered." + "<unknown>", "warning:"+"MSC554c");
											}
										} else {
											// Get the file and do following checks
											String mimeType = detectMimeType(filePaths.stream().findFirst().get());
											// The file must be detected as application/json and
											// its name must start with research-data; otherwise
											// MSC554b is reported. When detection fails, mimeType
											// is null and a correctly named file takes neither
											// branch.
											File researchDataFile = filePaths.stream().findFirst().get();

											// Check if submres input file is other than json file or name of the file is not research-data.json
											if ((mimeType != null && !mimeType.equalsIgnoreCase("application/json")) || 
													(researchDataFile.getName().startsWith("research-data") == false)) {
												if (!options.containsKey("MSC554b") && rdlSoftByIssnCheck == true) {
													addSourcedResearchDataWarning(msc554, researchDataFile);
												}
											} else if ((mimeType != null && mimeType.equalsIgnoreCase("application/json")) && 
													(researchDataFile.getName().startsWith("research-data") == true)) {
												// If submres json file is correct, do the following checks
												checkResearchDataJson(inputFile.toString(), researchDataFile);
											}
										}
									}
								} else { 
									// This is a file and Check if submres file exists or not
									if(!path.exists()) {
										if (!options.containsKey("MSC554a") && rdlSoftByIssnCheck == true)  {
											addMissingResearchDataWarning(msc554);
										}
									} else {
										// Check if submres is other than json file or name of the file is not research-data.json
										// If yes, add the MSC554b warning to result file
										String mimeType = detectMimeType(path);
										if ((mimeType != null && !mimeType.equalsIgnoreCase("application/json")) || 
												(path.getName().startsWith("research-data") == false)) {
											if (!options.containsKey("MSC554b") && rdlSoftByIssnCheck == true) {
												addSourcedResearchDataWarning(msc554, path);
											}
										} else if ((mimeType != null && mimeType.equalsIgnoreCase("application/json")) && 
												(path.getName().startsWith("research-data") == true)){
											// If submres json file is correct, do the following checks
											checkResearchDataJson(inputFile.toString(), path);
										}
									}
								}
							}
							// Writing MSC554{} warnings into the result file if they are present
							if (!msc554.isEmpty()) {
								// Written only when something was collected.
								reportAll(msc554);
							}
						}
					} catch (Exception e) {
	                    // Failures in this block are recorded in errorMessages under their message
	                    // rather than reported.
	                    log.error(e.getMessage());
	                    errorMessages.put(e.getMessage(), "");
	                }
				}
			}
		}

		/* if no parameters are passed and no contentNode is present for linking... else do checks */
		if (!"".equals(checkXpath) && checkXpath != null && contentNode == null) {
			// Without a content node, page-break mismatches are merged into errorMessages, and
			// every entry, earlier ones included, is written as an error unless its code is a
			// disabled option. A key such as "Page mismatch<12:3>" is split into the message "Page
			// mismatch" and position "12:3". A key without a trailing bracket part is written with
			// no position.
			errorMessages.putAll(articleXmlChecker.getPageBreakMismatches(checkXpath, document.getDocumentElement(),floatNodes));
			for (Object key : errorMessages.keySet()) {
				String value = errorMessages.get(key);
				if (!options.containsKey(value)) {
					if (key.toString().matches(".*<[^>]+>$"))
						reportError(key.toString().replaceFirst("(.*)<[^>]+>$", "$1"),value,key.toString().replaceFirst(".*<([^>]+)>$", "$1"));
					else
						reportError((String) key,value, "");
				}
			}
		}

		// strip-in checks for journal article DTD 5.x
		if(contentNode == null && document != null ) {
			// Strip-in checks run only for stand-alone files with a journal article DTD version 5
			// public id and the spawn option. Strip-in files are read from a "<base>.stripin"
			// directory next to the input.
			if(publicid.startsWith("-//ES//DTD journal article DTD version 5.") && options.containsKey("spawn")) {
				String baseName = inputFile.getName().substring(0,inputFile.getName().lastIndexOf("."));
				Map<String, String> msgs = new Hashtable<String, String>();
				// Files a.gif and b.gif give "|a.gif|b.gif|"; an absent directory leaves "|".
				String strStripins = "|";
				File stripins = new File(inputFile.getParent(), baseName+".stripin");
				File listStripins[] = stripins.listFiles();
				if (listStripins != null) {
					for (int i = 0; i < listStripins.length; i++) {
						strStripins = strStripins + listStripins[i].getName() + "|";
					}
				}
				NodeList xmlStripin = articleXmlChecker.evaluateNodeList("*:xml-strip-ins/*:xml-strip-in", document.getDocumentElement());
				Boolean stripinnExecution = false;
				// For the ap-as and ap-tp services, the strip-in checks need the directory to
				// exist. For any other service they run even without it.
				if (("ap-as".equals(options.get("apollo-service"))) || "ap-tp".equals(options.get("apollo-service"))) {
					if(listStripins != null)
						stripinnExecution = true;
				} else
					stripinnExecution = true;
				for (int i = 0; i < xmlStripin.getLength(); i++) {
					String parent = articleXmlChecker.evaluateString("@parent", xmlStripin.item(i));
					String position = articleXmlChecker.evaluateString("@position", xmlStripin.item(i));
					String stripinFileName = articleXmlChecker.evaluateString(".", xmlStripin.item(i));
					String vtoolResultXmlPath = "";
					File inputStripinFile = new File(inputFile.getParent(), baseName+".stripin/"+stripinFileName);
					// Marker heights are checked only for GIF strip-ins whose parent is ce:marker.
					if (parent.equals("ce:marker") && stripinnExecution && stripinFileName.endsWith(".gif")) {
						Map<String, String> markers = articleXmlChecker.checkMarkerHeight(inputStripinFile, xmlStripin.item(i), position, vtoolResultXmlPath, options);
						msgs.putAll(markers);
					}
				}

				if (stripinnExecution) {
					Map<String, String> stripinResult = articleXmlChecker.checkStripInsAndAltImages(xmlStripin, publicid, strStripins, inputFile.getName(), inputFile, baseName, null, options, "");
					msgs.putAll(stripinResult);
				}
				// External files are checked whether or not the strip-in checks run.
				Map<String, String> externalFilesResult = articleXmlChecker.checkExternalFiles(document.getDocumentElement(), inputFile, baseName, "");
				msgs.putAll(externalFilesResult);
				reportAll(msgs);
			}
		}
		
		// Item validation against the content node, skipped for pharma runs.
		if(contentNode != null && document != null && !options.containsKey("pharma")) {
			boolean doMap = false;
			boolean publication = false;
			// A content node in the ew-xcr transport namespace is a mapping run with the EWXOCS
			// option and a publication otherwise. Both enable the contrast-out and out-hub-meta
			// handling below.
			if(contentNode != null && contentNode.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
				if(options.containsKey("EWXOCS"))
					doMap = true;
				else
					publication = true;
			}
			if(inputType.equals("xml")) {
				if(contentNode.getNamespaceURI().contains("opsbank")) {
					// opsbank content goes to the dataset validator and other content to the
					// article checker. Either result replaces errorMessages and drops what it
					// held.
					errorMessages = datasetValidator.validateFileNode(inputFile, contentNode, document.getDocumentElement(), systemId, options);
				} else {
					try {
						errorMessages = articleXmlChecker.validateItem(inputFile, contentNode, document.getDocumentElement(),entityTypes, publicid, options, configFile);
					} catch (ParserConfigurationException e1) {
						 errorMessages.put(e1.getMessage(), "");
					} catch (NoSuchAlgorithmException e1) {
						errorMessages.put(e1.getMessage(), "");
					} catch (Exception e) {
	                    log.error(e.getMessage());
	                    errorMessages.put(e.getMessage(), "");
	                }
				}

				if(doMap || publication == true) {
					// contrast-out-check entries are added to errorMessages keyed by message and
					// position, using "<1:1>" when no position is given. The value is "id|file",
					// or "warning:id|file" for warnings.
					NodeList miologNodeList = articleXmlChecker.evaluateNodeList("*:contrast-out-check", document.getDocumentElement());
					for(int i=0; i<miologNodeList.getLength(); i++) {
						String msg = articleXmlChecker.evaluateString("@message", miologNodeList.item(i));
						String msgType = articleXmlChecker.evaluateString("@type", miologNodeList.item(i));
						String id = articleXmlChecker.evaluateString("@id", miologNodeList.item(i));
						String position = articleXmlChecker.evaluateString("@position", miologNodeList.item(i));

						//if position is found then add the line number
						if(!position.equals("")) {
							if(!msgType.equals("warning")) {
								errorMessages.put(msg+"<"+position+">",id+"|"+inputFile);
							} else {
								errorMessages.put(msg+"<"+position+">",msgType+":"+id+"|"+inputFile);
							}
						} else {
							if(!msgType.equals("warning")) {
								errorMessages.put(msg+"<1:1>",id+"|"+inputFile);
							} else {
								errorMessages.put(msg+"<1:1>",msgType+":"+id+"|"+inputFile);
							}
						}
					}

                    String nodeName = articleXmlChecker.evaluateString("name()", contentNode);
                    // By precedence this reads book-project, or journal-issue with a document.
                    // Such content nodes get the whole result DOM attached under vt:out-hub-meta,
                    // with the input path, through the caller's outputBuilder.
                    if(nodeName.equals("book-project") || nodeName.equals("journal-issue") && document != null)
                    {
                        XmlHelper xmlHelper = outputBuilder;
                        Element outHubMeta = xmlHelper.createElement("vt:out-hub-meta");
                        xmlHelper.setAttribute(outHubMeta, "path", inputFile.getAbsolutePath());
                        xmlHelper.attachDocument(outHubMeta, document);
                    }
				}
				// check cross reference item to item mismatches
				if(options.containsKey("withlinking")) {
					// collectPiiAndDoi runs on the same checker before checkIntraRefs, which is
					// given referenceList. Values carrying "warning:" become warnings and others
					// errors; "unknown" is the position when the key has none.
					articleXmlChecker.collectPiiAndDoi(document.getDocumentElement());
					Map<String, String> errorProcess = articleXmlChecker.checkIntraRefs(document.getDocumentElement(), referenceList);
					for (Object key : errorProcess.keySet()) {
						String value = errorProcess.get(key);
						if (!options.containsKey(value)) {
							if(value.contains("warning:")){
								String error = key.toString().replaceFirst("(.*)<[^>]+>$", "$1");
								String position = key.toString().replaceFirst(".*<([^>]+)>$", "$1");
								reportWarning(error, value.replace("warning:", ""),position);
							} else {
								if (key.toString().matches(".*<[^>]+>$")) {
									reportError(key.toString().replaceFirst("(.*)<[^>]+>$", "$1"), value,
											key.toString().replaceFirst(".*<([^>]+)>$", "$1"));
								} else
									reportError((String) key, value, "unknown");
							}
						}
					}

				}
				// With a content node, page-break results are reported directly instead of being
				// merged into errorMessages.
				if (!checkXpath.equals("")) {
					Map<String, String> xpathCheckErrors = articleXmlChecker.getPageBreakMismatches(checkXpath,
							document.getDocumentElement(), floatNodes);
					for (Object key : xpathCheckErrors.keySet()) {
						String value = xpathCheckErrors.get(key);
						if (!options.containsKey(value)) {
							if (key.toString().matches(".*<[^>]+>$"))
								reportError(key.toString().replaceFirst("(.*)<[^>]+>$", "$1"), value,
										key.toString().replaceFirst(".*<([^>]+)>$", "$1"));
							else
								reportError((String) key, value, "");
						}
					}
				}	
			}
			if(inputType.equals("pdf")) {
				if(publication == true) {
					outputDocument = this.outputBuilder.createDocument();
				}
				boolean generateMapping = false;
				if(!options.containsKey("no-xmp")){
					generateMapping = true;
				}
				errorMessages = articleXmlChecker.checkCopyrightStatus(contentNode, pdfMetadataNode, document.getDocumentElement(), assetNode, inputFile, generateMapping, metadataMap, options, outputDocument, configFile);
				if(!options.containsValue("F300")){
					Map<String,String> crossmarkErrMsg = articleXmlChecker.checkCrossMarkUrl(contentNode, pdfMetadataNode, document.getDocumentElement(), options);
					errorMessages.putAll(crossmarkErrMsg);
				}

				// check for PDF pages against XML pages
				if((options.containsKey("purpose") && !options.get("purpose").equals("")) && !(options.get("purpose").matches("COMPLETE|COMPLETE-CE|COMPLETE-PF")) ){
					// A purpose other than COMPLETE, COMPLETE-CE or COMPLETE-PF stores the PDF's
					// total page count under the lowercased purpose: "PROOF" becomes the key
					// "proof".
					String totalPages = articleXmlChecker.getPdfTotalPages(document.getDocumentElement());
					errorMessages.put(options.get("purpose").toLowerCase(), totalPages);                	                	
				}
			}
			if(inputType.equals("image") && (options.containsKey("book-metadata") ||
					  options.containsKey("with-ewxocs") ||  options.containsValue("E300"))){
				// Image resolution results replace errorMessages. With with-ewxocs, each
				// contrast-out-check message is built from message-first, the input file path and
				// message-second.
				errorMessages = articleXmlChecker.checkImageResolution(contentNode, document.getDocumentElement(), metadataMap,options);
				if(options.containsKey("with-ewxocs")) {
					NodeList miologNodeList = articleXmlChecker.evaluateNodeList("*:contrast-out-check", document.getDocumentElement());
					for(int i=0; i<miologNodeList.getLength(); i++) {
						String msgFirst = articleXmlChecker.evaluateString("@message-first", miologNodeList.item(i));
						String msgSecond = articleXmlChecker.evaluateString("@message-second", miologNodeList.item(i));

						String message = msgFirst+inputFile+msgSecond;

						String id = articleXmlChecker.evaluateString("@id", miologNodeList.item(i));
						String position = articleXmlChecker.evaluateString("@position", miologNodeList.item(i));
						errorMessages.put(message+"<"+position+">",id+"|"+inputFile);
					}
				}
			}
		}

		// Recomputed outside the block above, so the general XML checks below can exclude EWXOCS
		// mapping runs.
		boolean doMap = false;
		if(contentNode != null && contentNode.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")){
			if(options.containsKey("EWXOCS"))
				doMap = true;
		}
		
		Map<String, String> entityDeclared = new Hashtable<String, String>();
		// General XML checks run for xml input with a DOM that is not reportOnly, not a mapping
		// run and not pharma. Their collected messages are written by reportAll at the end.
		if(inputType.equals("xml") && document !=null && !reportOnly && doMap == false && !options.containsKey("pharma")) {
			String systemID = systemId.substring(systemId.lastIndexOf("/")+1);

			if(contentNode != null && contentNode.getNamespaceURI().contains("opsbank")) {
				entityDeclared = datasetValidator.checkExternalFilesExist(document.getDocumentElement(), configFile);
				if ("contentlist".equals(XmlHelper.evaluateString("*:xml-root", document.getDocumentElement())))
					entityDeclared.putAll(datasetValidator.checkSourceIds(document.getDocumentElement()));
			}

			// These input schemas get DocumentValidator, whose second argument is true when some
			// option value is opsbank, and then the publication-year check.
			if(systemId.endsWith("ani514-input.xsd") || systemId.endsWith("ani514-input-CAR.xsd") || systemId.endsWith("ani514-input-index.xsd") || systemId.endsWith("ani515-input.xsd") || systemId.endsWith("ani515-input-CAR.xsd") || systemId.endsWith("ani515-input-index.xsd") || systemId.endsWith("opsbankii-contentlist.xsd")) {
				DocumentValidator docval = new DocumentValidator(this, options.containsValue("opsbank"));

				docval.validateDocument(this.document.getDocumentElement());

				Map<String, String> errMsg = datasetValidator.checkPublicationYears(inputFile, document.getDocumentElement());
				entityDeclared.putAll(errMsg);
			}
			
			// The xhtml option or a grant schema runs DocumentValidator and skips the DTD-based
			// checks in the else branch.
			if(options.containsKey("xhtml") || systemId.startsWith("http://www.valronor.com/xml/schema/grant/grant")) {
				DocumentValidator valdoc = new DocumentValidator(this, options.containsKey("xhtml"));
				valdoc.validateDocument(this.document.getDocumentElement());
			}  else {
				/* DTD specific plugin code for docsubtype validation --- start */
				if((articleDtdId.startsWith("art") || articleDtdId.startsWith("book")) && Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) >= 570 && publicid.matches("-//ES//DTD (journal article|book) DTD version 5.7.0//EN//XML")) {
					// docsubtype validation runs only for article or book DTDs numbered 570 or
					// higher whose public id is exactly the 5.7.0 journal article or book id.
					DocumentValidator valdoc = new DocumentValidator(this, true);
					valdoc.validateDocsubtype(this.document.getDocumentElement(), articleDtdId);
				}
				/* DTD specific plugin code for docsubtype validation --- end */

				ExternalEntityChecks externalEntityCheck = ExternalEntityChecks.getInstance();
				// The external-entity checks use entityTypes from the DOM and sourceMappings from
				// addSourceMapping.
				externalEntityCheck.checkEntityNameLength(inputFile, entityTypes,  options);
				externalEntityCheck.checkEntityDeclared(inputFile, document.getDocumentElement(), sourceMappings, options);

				/*For video Checks*/
				String pitValue = XmlHelper.evaluateString("*:xml-pit", document.getDocumentElement());
				// Video checks run for pit "vid"; the check is chosen by whether the public id is
				// a journal article or a book DTD.
				if("vid".equals(pitValue) && publicid.startsWith("-//ES//DTD journal article DTD"))
					externalEntityCheck.checkVideoPresence(sourceMappings, options);
				else if("vid".equals(pitValue) && publicid.startsWith("-//ES//DTD book DTD"))
					externalEntityCheck.checkVideoEntity(sourceMappings, options);
				externalEntityCheck.checkEntityParent(document.getDocumentElement(), sourceMappings, options);

				//auto structure checks..
				AutoStructureCheck autoStructureCheck = AutoStructureCheck.getInstance();
				// The ap-as option value is passed unchanged and may be null.
				autoStructureCheck.checkStructure(options.get("ap-as"), document.getDocumentElement(), options);

				// print PDF checks
				if((contentNode != null) || (new File(options.get("file")).getAbsolutePath().equals(inputFile.getPath()))) {
					// The print PDF check needs a content node or the main input file. The
					// absolute path of the file option is compared with inputFile's path as given,
					// so they match only when inputFile was built from an absolute path. Without a
					// content node, the file option must be present.
					Document dom = document;
					XmlValidationFilter filter = this;
					/*Extracting XML-SYSTEM-ID*/
					String systemid = XmlHelper.evaluateString("*:systemid", dom.getDocumentElement());
					// Runs only with a pts option and a system id containing "print"; a failure is
					// recorded under a fixed message.
					if (filter.options.get("pts") != null && systemid.contains("print")) {
						try {
							Map<String, String> printPdfsErrors = PrintPdfChecker.getInstance().checkPrintPdfs(dom.getDocumentElement(), filter.options.get("pts"), systemid);
							filter.errorMessages.putAll(printPdfsErrors);
						} catch (Exception ee) {
							log.error(ee.getMessage());
							filter.errorMessages.put("Exception in printIDErrors", "Exception");
						}
					}
				}
				// Asset, strip-in, PTS and figure checks run only for the main input file.
				if(new File(options.get("file")).getAbsolutePath().equals(inputFile.getPath())) {
					NomChecker nchk = NomChecker.getInstance();
					nchk.checkAssets(inputFile, document.getDocumentElement(), options);
					nchk.checkStripinFiles(inputFile, document.getDocumentElement(), options);
					PtsMetadataExtractor pts;
					Map<String, Object> ptsire;
					if(options.containsKey("pts") && !inputFile.toString().contains(".assets") && !inputFile.toString().contains(".print") && options.containsKey("ap-cpc") ) {
						pts = PtsMetadataExtractor.getInstance();
						ptsire = pts.extract(options.get("pts"), inputFile);
						if (ptsire != null && !ptsire.isEmpty()) {
							nchk.checkPit(document.getDocumentElement(), ptsire, options);
							nchk.checkJid(document.getDocumentElement(), ptsire, options);
							nchk.checkAid(document.getDocumentElement(), ptsire, options);
							nchk.checkArticleNumber(document.getDocumentElement(), ptsire, options);
							nchk.checkCopyrightStatus(document.getDocumentElement(), ptsire, options);
							nchk.checkPrintColorFigures(inputFile, ptsire, options);	
						}
					}
					if(options.containsKey("pts") && options.containsKey("ap-cpc")) {
						pts = PtsMetadataExtractor.getInstance();
						ptsire = pts.extract(options.get("pts"), inputFile);
						if (ptsire != null && !ptsire.isEmpty()) {
							nchk.checkXmlFigureCount(document.getDocumentElement(), ptsire, options);
							nchk.checkFigureMatch(document.getDocumentElement(), ptsire, options);
						}
					}
					nchk.checkPrintImages(inputFile, document.getDocumentElement(), options);
					nchk.checkFigureFiles(inputFile, document.getDocumentElement(), options);
				}
				articleXmlChecker.collectAssetTypes(inputFile, document.getDocumentElement(), options);
			}
			// Writes the opsbank and publication-year results collected above.
			reportAll(entityDeclared);
		}

		// PTS remarks checks for serials issues
		if(publicid.contains("serials issue") && options.containsKey("ap-cpc") && options.containsKey("pts") && options.get("pts") != null && !options.get("pts").isEmpty() && document != null) {
			// For serials issues with a PTS order, the PII in the PTS data must equal the
			// document's PII. A difference is written as an error without a check code, and then
			// the PTS remarks are reported.
			PtsMetadataExtractor pts = PtsMetadataExtractor.getInstance();
			Map<String, Object> ptsMap = pts.extract(options.get("pts"), new File(options.get("file")));
			String xmlPii = "", ptsPii = "";
			if (ptsMap.get("pii") != null) {
				ptsPii = (String) ptsMap.get("pii");
			}
			xmlPii = XmlHelper.evaluateString("*:xml-pii", document.getDocumentElement());
			if(xmlPii != null && !xmlPii.isEmpty() && !ptsPii.equals(xmlPii)) {
				reportError("Supplied PTS order XML is irrelevant or inappropriate. Please share a relevant PTS order." , "","");
			}
			checkRemarks(ptsMap);
		}

		// compose PDF check for PRINT assets
		if(options.containsKey("assettype") && "PRINT".equals(options.get("assettype")) && options.containsKey("ap-np") && options.containsKey("servicecall")) {
			// PRINT assets in service calls with ap-np get the compose PDF check on the file named
			// by the file option.
			NomChecker nchk = NomChecker.getInstance();
			nchk.checkComposePdf(new File(options.get("file")), document.getDocumentElement(), options);
		}
		// Pharma runs use the pre-parsed metadata instead of the general checks and merge the
		// results into errorMessages.
		if(inputType.equals("xml") && document !=null && !reportOnly && doMap == false && options.containsKey("pharma")) {
			DatasetValidator ds = new DatasetValidator();
			Map<String, String> errors = ds.validateMetadata(inputFile,document.getDocumentElement(), parsedMetadata);
			errorMessages.putAll(errors);
		}
		}
		
		// Runs for every input type, so pending parser and config messages and the result registry
		// are written before the totals.
		flushPending();

		// Counts kept in Vtool's static fields are added, so the totals include them as well.
		errorCount += Vtool.xtml_error_count;
		warningCount += Vtool.xthml_warning_count;
		// The totals follow all messages, and the downstream document ends here.
		writeElement("total-errors", String.valueOf(errorCount));
		writeElement("total-warnings", String.valueOf(warningCount));
		writeElement("total-skipped-checks", String.valueOf(skippedChecks));
		super.endDocument();
	}

	/**
	 * Keys end in "<unknown>" and values carry "warning:", so reportAll writes a warning with
	 * position unknown. A file named data.csv gives "Sourced research data 'data.csv' input is
	 * inappropriate.<unknown>".
	 */
	private static void addSourcedResearchDataWarning(
			Map<String, String> msc554, File researchDataFile) {
		msc554.put("Sourced research data \'" + researchDataFile.getName() + "\' input is inappropriate."
				+ "<unknown>", "warning:" + "MSC554b");
	}

	/**
	 * Same key and value format, for code MSC554a.
	 */
	private static void addMissingResearchDataWarning(Map<String, String> msc554) {
		msc554.put("Research data source input is missing." + "<unknown>", "warning:"
				+ "MSC554a");
	}

	/**
	 * Detects the file's media type with Tika. On failure, an error with the exception text and
	 * the file path as position is written, and null is returned; callers treat null as neither
	 * JSON nor non-JSON.
	 */
	private String detectMimeType(File researchDataFile) throws SAXException, IOException {
		// create Tika facade
		Tika xtika = new Tika();

		String mimeType = null;
		try {
			// Get MIME type string.
			mimeType = xtika.detect(researchDataFile);
		} catch (Exception e) {
			reportError(e.getMessage(), "", researchDataFile.toString());
		}
		return mimeType;
	}

	/**
	 * The first argument names a system property holding the config path. A missing file or an
	 * empty version attribute is queued as a pending error. A loaded config replaces the static
	 * VTOOLXmlConfig, and its version is published under the second property name.
	 */
	private void checkConfigVersion(String tempXmlConfigFile, String tempVersion,  String noConfigFile, String misVersion) throws Exception {
		if (!new java.io.File(System.getProperty(tempXmlConfigFile)).exists()) {
			addPendingError(noConfigFile, "");
			log.info(noConfigFile);
		} else {
			VTOOLXmlConfig  = loadConfigNode(System.getProperty(tempXmlConfigFile));
			if(VTOOLXmlConfig != null) {
				String tempXmlConfigVersion = XmlHelper.getInstance().evaluateString("@version", VTOOLXmlConfig);
				if (tempXmlConfigVersion == null || tempXmlConfigVersion.isEmpty()) {
					addPendingError(misVersion, "");
					log.info(misVersion);
				} else
					System.setProperty(tempVersion, tempXmlConfigVersion);
			}
		}
	}

	/**
	 * Reads a config file, decrypts its content and returns the root element.
	 */
	private static Node loadConfigNode(String configPath) throws Exception {
		// Reads the whole file as UTF-8 text, decrypts it with RsaCipher, parses the result and
		// returns its root element. A null or missing path gives null; read, decrypt and parse
		// failures are thrown to the caller.
		Element configNode = null;
		if (configPath != null && new File(configPath).exists()) {
			String encryptedString = FileUtils.readFileToString(new File(configPath), "UTF-8");
			String decryptedString = new RsaCipher().decrypt(encryptedString);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decryptedString.getBytes("UTF-8"));
			Document document = XmlHelper.getInstance().parseDocument(byteArrayInputStream);
			configNode = document.getDocumentElement();
		}
		return configNode;
	}

	/**
	 * Validates research_data/research-data.json content and compares with values supplied in xml.
	 * If errors/warnings found in input, adds those errors/warnings to result file.
	 * @throws Exception 
	 */
	private void checkResearchDataJson(String pathNode, File path) throws Exception {
		// pathNode is the input XML path and path is the research-data JSON. The article is parsed
		// again from inputFile rather than taken from the result DOM. The JSON's
		// pub:researchDataAvailability, pub:hasOriginalData and pub:hasReferenceData members
		// decide which data-availability checks run; a JSON with none of the three gets MSC554b.
		String jsonContent = null;

		if (pathNode != null && new java.io.File(pathNode).exists() && (path != null && !path.toString().isEmpty() && path.exists())) {
			jsonContent = FileUtils.readFileToString(path, "UTF-8");
			JsonNode actualObj = null;
			ObjectMapper mapper = new ObjectMapper();

			actualObj = mapper.readTree(jsonContent);

			// check the child values of json
			if (actualObj.has("pub:researchDataAvailability") || 
					actualObj.has("pub:hasOriginalData") || actualObj.has("pub:hasReferenceData")) {
				Document doc = XmlHelper.getInstance().parseFile(inputFile);

				boolean dataAvailability = XmlHelper.getInstance().evaluateBoolean("descendant::*:data-availability", doc.getDocumentElement());
				boolean ce_associated_resource = XmlHelper.getInstance().evaluateBoolean("descendant::*:associated-resource", doc.getDocumentElement());

				// If present, then run check
				if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560) {
					// For DTD 560, a JSON with only the availability statement needs
					// ce:data-availability, and one with original or reference data needs both
					// ce:data-availability and ce:associated-resource. From 570 on, any of the
					// three members requires ce:data-availability, reported as error MSC549e.
					if (!actualObj.has("pub:hasOriginalData") && !actualObj.has("pub:hasReferenceData") ) {
						if (actualObj.has("pub:researchDataAvailability") && dataAvailability == false) {
							checkDataAvailabilityElementMissing();
						}
					} else {
						if ((!dataAvailability || !ce_associated_resource))
							checkDataAvailabilityMissing();
					}
				} else if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) >= 570 && 
						(actualObj.has("pub:hasOriginalData") || 
								actualObj.has("pub:hasReferenceData") || 
								actualObj.has("pub:researchDataAvailability"))) {
					if (dataAvailability == false)
						checkDataAvailabilityRequired("MSC549e");
				}

				// With a data-availability element, the title is checked. Its text is compared
				// with the statement when the JSON has only the statement, or with the data lists
				// when it has only data; when the JSON has both, neither comparison runs.
				if (dataAvailability == true) {
					// check if data availability element present
					String ceSectionTitle = XmlHelper.getInstance().evaluateString("descendant::*:data-availability/*:section-title", doc.getDocumentElement());
					NodeList nlParaValue = XmlHelper.getInstance().evaluateNodeList("descendant::*:data-availability/*:para", doc.getDocumentElement());
					nlParaValue = XmlHelper.getInstance().evaluateNodeList("descendant::*:data-availability/*:para", doc.getDocumentElement());

					NodeList nlInterRefValue = XmlHelper.getInstance().evaluateNodeList("descendant::*:associated-resource/*:inter-ref", doc.getDocumentElement());
					// check if data availability section title has value as "Data availability"
					checkDataAvailabilityTitle(ceSectionTitle);

					// compare data availability and author-supplied text
					if (actualObj.has("pub:researchDataAvailability")) {
						if ((!actualObj.has("pub:hasOriginalData") && !actualObj.has("pub:hasReferenceData"))) {
							checkDataAvailabilityText(nlParaValue, actualObj);
						}
					}

					if (!actualObj.has("pub:researchDataAvailability")) {
						if ((actualObj.has("pub:hasOriginalData") || actualObj.has("pub:hasReferenceData"))) {
							compareResearchData(nlParaValue, actualObj, nlInterRefValue);
						}
					}
				}
			} else {
				// Check if MSC554b check is enabled
				if (!options.containsKey("MSC554b"))  {
					// add warning message
					reportWarning("Sourced research data '" + path.getName() + "' input is inappropriate.", "MSC554b", "unknown");
				}
			}
		}
	}

	/**
	 * Stage S100 gives error MSC549a. S200 or S250, or the ap-cpc option with any other stage,
	 * gives warning MSC549b, and S100 takes precedence over ap-cpc. Without a matching stage or
	 * ap-cpc nothing is reported.
	 */
	private void checkDataAvailabilityMissing() throws IOException, SAXException {
		String apStage = options.get("stage");
		if (apStage != null && apStage.matches("^(S100)$")) {
			if (!options.containsKey("MSC549a")) {
				reportError("This article needs a Data Availability statement (i.e. either element 'ce:data-availability' or 'ce:associated-resource' or both is missing).", "MSC549a", "unknown");
			}
		} else if (apStage != null && apStage.matches("^(S200|S250)$") || (options.containsKey("ap-cpc"))) {
			if (!options.containsKey("MSC549b")) {
				reportWarning("This article needs a Data Availability statement (i.e. either element 'ce:data-availability' or 'ce:associated-resource' or both is missing).", "MSC549b", "unknown");
			}
		}
	}

	/**
	 * Same stage rules as checkDataAvailabilityMissing, with codes MSC549c and MSC549d for a
	 * missing ce:data-availability alone.
	 */
	private void checkDataAvailabilityElementMissing() throws IOException, SAXException {
		String apStage = options.get("stage");
		if (apStage != null && apStage.matches("^(S100)$")) {
			if (!options.containsKey("MSC549c")) {
				reportError("This article needs a Data Availability statement (i.e. element 'ce:data-availability' is missing).", "MSC549c", "unknown");
			}
		} else if (apStage != null && apStage.matches("^(S200|S250)$") || (options.containsKey("ap-cpc"))) {
			if (!options.containsKey("MSC549d")) {
				reportWarning("This article needs a Data Availability statement (i.e. element 'ce:data-availability' is missing).", "MSC549d", "unknown");
			}
		}
	}

	/**
	 * Always an error under the code the caller passes, unless that code is a disabled option.
	 */
	private void checkDataAvailabilityRequired(String checkCode) throws IOException, SAXException {
		if (!options.containsKey(checkCode)) {
			reportError("This article needs a Data Availability statement (i.e. element 'ce:data-availability' is missing).", checkCode, "unknown");
		}
	}

	/**
	 * The title must equal "Data availability", ignoring case. Stage S100 makes a mismatch error
	 * MSC550a; S200, S250 or ap-cpc makes it warning MSC550b.
	 */
	private void checkDataAvailabilityTitle( String ceSectionTitle) throws IOException, SAXException {
		String apStage = options.get("stage");
		if (apStage != null && apStage.matches("^(S100)$")) {
			if (!options.containsKey("MSC550a")) {
				if(! ceSectionTitle.equalsIgnoreCase("Data availability")) {
					reportError("A data availability section must have the title \"Data availability\".", "MSC550a", "unknown");
				}
			}
		} else if (apStage != null && apStage.matches("^(S200|S250)$") || (options.containsKey("ap-cpc"))) {
			if (!options.containsKey("MSC550b")) {
				if(! ceSectionTitle.equalsIgnoreCase("Data availability")) {
					reportWarning("A data availability section must have the title \"Data availability\".", "MSC550b", "unknown");
				}
			}
		}
	}

	/**
	 * More than one para is a mismatch outright. Otherwise the first para's text and the
	 * statement's edm:label each lose one trailing period and are compared ignoring case, so "Data
	 * are available on request." matches "data are available on request". Both empty passes; a
	 * label without para text, or para text without a label, is a mismatch.
	 */
	private void checkDataAvailabilityText(NodeList nlParaValue,
			JsonNode actualObj) throws IOException, SAXException {
		if (!options.containsKey("MSC551")) {
			if (nlParaValue.getLength() <= 1) {
				JsonNode vt = actualObj.get("pub:researchDataAvailability");
				String cePara = "";
				String resLabel = null;
				if (nlParaValue.getLength() > 0) {
					if (nlParaValue.item(0).getTextContent().isEmpty() == false)
						cePara = nlParaValue.item(0).getTextContent();
				}

				if (vt.get("edm:label") == null)
					resLabel = null;
				else 
					resLabel = vt.get("edm:label").asText();

				if (cePara.endsWith(".")) {					
					cePara = cePara.substring(0, cePara.length() - 1);
				}

				if (resLabel != null && resLabel.endsWith("."))
					resLabel = resLabel.substring(0, resLabel.length() - 1);

				if (resLabel == null && cePara.isEmpty()) {
					;
				} else if (resLabel != null && cePara.isEmpty()) {
					reportDataAvailabilityMismatch();
				} else if (resLabel != null && resLabel.equalsIgnoreCase(cePara)) {
					;
				} else
					reportDataAvailabilityMismatch();
			} else
				reportDataAvailabilityMismatch();
		}
	}


	/**
	 * Every text mismatch uses code MSC551 with position unknown.
	 */
	private void reportDataAvailabilityMismatch() throws SAXException {
		reportWarning("The data availability text and the author-supplied text differs.", "MSC551", "unknown");
	}

	/**
	 * Compares the JSON's research data with the XML. Each source item becomes a
	 * "link;;title;;name" string, and each inter-ref in the single ce:list of the single ce:para
	 * becomes an XML string of the same form. The two sets are diffed in both directions.
	 * Leftovers that share two of the three fields are paired and reported as one wrong field, and
	 * unpaired leftovers are reported as missing. For DTD 560 the same is done against
	 * ce:associated-resource, and the suffix texts and class attributes are also checked.
	 */
	private void compareResearchData(NodeList nlParaValue, JsonNode actualObj, NodeList nlInterRefVal) throws IOException, SAXException {
		// combinations from the source JSON (DTD 5.6)
		List<String> listXmlSourceLink = new ArrayList<String>();
		List<String> listXmlSourceTitle = new ArrayList<String>();
		List<String> listXmlSourceLinkAPos = new ArrayList<String>();
		// combinations from ce:data-availability
		List<String> listXmlDataAvailability = new ArrayList<String>();
		List<String> listXmlInterRefText = new ArrayList<String>();
		List<String> listXmlSourceLinkTitleAPos = new ArrayList<String>();
		List<String> listXmlInterRefClass = new ArrayList<String>();
		// combinations from ce:associated-resource
		List<String> listXmlAssocLinkText = new ArrayList<String>();
		List<String> listXmlAssocText = new ArrayList<String>();
		// combinations from the source JSON (DTD 5.7 and later)
		List<String> listXmlSourceInterRef = new ArrayList<String>();
		List<String> listXmlSourceInterRefAPos = new ArrayList<String>();
		// differences between source JSON and XML
		List<String> inEdmOriginalDataOnlyMar21 = new ArrayList<String>();
		List<String> xmlValNotInSourceJSON = new ArrayList<String>();
		List<String> sourceValNotInXml = new ArrayList<String>();
		List<String> xmlValNotInSourceJson570 = new ArrayList<String>();
		List<String> inEdmOriginalDataClassOnlyMar21 = new ArrayList<String>();
		List<String> rdLinkTitleAPos = new ArrayList<String>();

		// Validate source data
		if (actualObj.has("pub:hasOriginalData")) {
			// An original-data item with link L1, title T1 and name N1 gives "L1;;T1;;N1". For DTD
			// 560 it adds "T1 (Original data)" and "L1;;T1 (Original data)"; from 570 on it adds
			// "L1;;T1 (Original data);;N1;;original-data". A missing link or title becomes "none",
			// and without edm:includedIn the name stays empty.
			ArrayNode coNodes = (ArrayNode) actualObj.get("pub:hasOriginalData");
			for (int i = 0; i < coNodes.size(); i++) {
				JsonNode originalDataObj = coNodes.get(i);
				// Only items typed edm:ResearchData are used.
				if (originalDataObj.get("@type").asText().equals("edm:ResearchData")) {
					String edmLink = "";
					String edmTitle = "";
					String edmName = "";
					if (originalDataObj.has("edm:link"))
						edmLink = originalDataObj.get("edm:link").asText();
					else
						edmLink = "none";

					if (originalDataObj.has("edm:title"))
						edmTitle = originalDataObj.get("edm:title").asText();
					else
						edmTitle = "none";

					if (originalDataObj.has("edm:includedIn")) {
						JsonNode edmIncludedIn = originalDataObj.get("edm:includedIn");
						if (edmIncludedIn.has("edm:name")) 
							edmName = edmIncludedIn.get("edm:name").asText();
						else
							edmName = "none";
					}
					// add the link, title and name present in original data to the source lists
					if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560) {
						listXmlSourceLink.add(edmLink + ";;" + edmTitle + ";;" + edmName);
						String linkName = edmTitle + " (Original data)";
						listXmlSourceTitle.add(linkName);
						listXmlSourceLinkAPos.add(edmLink + ";;" + linkName);  
					} else {
						listXmlSourceInterRef.add(edmLink + ";;" + edmTitle + ";;" + edmName);
						String linkName1 = edmLink + ";;" + edmTitle + " (Original data)" + ";;" + edmName + ";;original-data";
						listXmlSourceInterRefAPos.add(linkName1); 
					}
				}
			}
		}

		// Reference-data items are built the same way with the "(Reference data)" suffix and
		// "reference-data" class, but missing fields stay empty rather than "none".
		if (actualObj.has("pub:hasReferenceData")) {
			ArrayNode coNodes = (ArrayNode) actualObj.get("pub:hasReferenceData");
			for (int i = 0; i < coNodes.size(); i++) {
				JsonNode referenceDataObj = coNodes.get(i);
				if (referenceDataObj.get("@type").asText().equals("edm:ResearchData")) {

					String edmLink = "";
					String edmTitle = "";
					String edmName = "";
					if (referenceDataObj.has("edm:link"))
						edmLink = referenceDataObj.get("edm:link").asText();
					else
						edmLink = "";

					if (referenceDataObj.has("edm:title"))
						edmTitle = referenceDataObj.get("edm:title").asText();
					else
						edmTitle = "";

					if (referenceDataObj.has("edm:includedIn")) {
						JsonNode edmIncludedIn = referenceDataObj.get("edm:includedIn");
						if (edmIncludedIn.has("edm:name")) 
							edmName = edmIncludedIn.get("edm:name").asText();
						else
							edmName = "";
					}
					// Add the link, title and name present in reference data to the source lists
					if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560) {
						listXmlSourceLink.add(edmLink + ";;" + edmTitle + ";;" + edmName);
						String article2 = edmTitle + " (Reference data)";
						listXmlSourceTitle.add(article2);
						listXmlSourceLinkAPos.add(edmLink + ";;" + article2);
					} else {
						listXmlSourceInterRef.add(edmLink + ";;" + edmTitle + ";;" + edmName);
						String linkName3 = edmLink + ";;" + edmTitle + " (Reference data)" + ";;" + edmName + ";;reference-data";
						listXmlSourceInterRefAPos.add(linkName3); 
					}
				}
			}
		}

		// The structure must be exactly one ce:para holding exactly one ce:list. Otherwise the
		// multiple-para error (DTD 560) or the structure error is reported below.
		if (nlParaValue.getLength() != 0 && nlParaValue.getLength() <= 1) {
			// ce:para contains 1 element
			// check for ce:list element
			NodeList nlCeList = XmlHelper.getInstance().evaluateNodeList("*:list", nlParaValue.item(0));
			if (nlCeList.getLength() != 0 && nlCeList.getLength() <= 1) {
				// there is only one ce:list element
				NodeList nlCeListItem = XmlHelper.getInstance().evaluateNodeList("*:list-item", nlCeList.item(0));
				for (int i = 0; i < nlCeListItem.getLength(); i++) {
					String classAtt = XmlHelper.getInstance().evaluateString("@class", nlCeListItem.item(i));
					NodeList nlCePara = XmlHelper.getInstance().evaluateNodeList("*:para", nlCeListItem.item(i));
					for (int j = 0; j < nlCePara.getLength(); j++) {
						// get the inter-ref elements in ce:para
						NodeList nlInterRef21 = null;
						NodeList nlInterRef;
						// For DTD 560 the inter-ref sits directly in the para. From 570 on it sits
						// in a ce:associated-resource inside the para, and each must occur exactly
						// once.
						if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560) {
							nlInterRef = XmlHelper.getInstance().evaluateNodeList("*:inter-ref", nlCePara.item(j));
						} else {
							nlInterRef21 = XmlHelper.getInstance().evaluateNodeList("*:associated-resource", nlCePara.item(j));
							nlInterRef = XmlHelper.getInstance().evaluateNodeList("*:associated-resource/*:inter-ref", nlCePara.item(j));
						}

						if (nlInterRef != null && nlInterRef.getLength() != 0 && nlInterRef.getLength() <= 1
								&& (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) < 570
								|| nlInterRef21 != null && nlInterRef21.getLength() != 0 && nlInterRef21.getLength() <= 1)) {
							// there is only one inter-ref element in ce:para as defined in specs
							String sourceJSON = "";
							String link = "";
							String interRef = "";
							String linkfullz = "";
							String interRef21 = "";
							
							// Get the title of the associated resource
							if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) >= 570) {
								interRef21 = XmlHelper.getInstance().evaluateString("*:title", nlInterRef21.item(0));
							}
							// interRef is the link text without its suffix, linkfullz is the full
							// text, and link is the xlink:href value, or "none" when empty. The
							// attribute is looked up by its qualified name xlink:href.
							for (int k = 0; k < nlInterRef.getLength(); k++) {
								interRef = !nlInterRef.item(k).getNodeName().isEmpty() ? nlInterRef.item(k).getTextContent().replaceAll(" \\(Original data\\)", "").replaceAll(" \\(Reference data\\)", "") : "none";
								linkfullz = !nlInterRef.item(k).getNodeName().isEmpty() ? nlInterRef.item(k).getTextContent() : "none";
								sourceJSON = interRef + ";;";
								link = !(nlInterRef.item(k).getAttributes().getNamedItem("xlink:href").getNodeValue()).isEmpty() 
										? nlInterRef.item(k).getAttributes().getNamedItem("xlink:href").getNodeValue() : "none";
							}

							String interRef6;
							// Get the inter-ref text from ce:para element
							if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560) {
								// For DTD 560 the repository name is the para's first non-blank
								// text node, trimmed, with a leading "(" and a trailing period and
								// ")" removed: " (Repo A). " becomes "Repo A". From 570 on it is
								// the associated resource's title, or "none".
								interRef6 = XmlHelper.getInstance().evaluateString("text()[normalize-space(.)]", nlCePara.item(j));
								if (interRef6 != null && !interRef6.isEmpty()) {
									interRef6 = interRef6.trim();
									if (interRef6.startsWith("(")) {
										interRef6 = interRef6.replaceFirst("\\(", "").replaceAll("\\.$", "");
									}
									if (interRef6.endsWith(")")) {
										interRef6 = interRef6.substring(0, interRef6.length() - 1);
									}
									sourceJSON += interRef6.trim();
								}

							} else {
								if (!interRef21.isEmpty())
									interRef6 = interRef21;
								else
									interRef6 = "none";
							}
							// Each XML item is kept as "link;;text;;name", and also with the full
							// text and class attribute for the class checks.
							listXmlDataAvailability.add(link + ";;" + interRef + ";;" + interRef6);
							listXmlSourceLinkTitleAPos.add(link + ";;" + interRef + ";;" + interRef6);
							listXmlInterRefClass.add(link + ";;" + linkfullz + ";;" + interRef6 + ";;" + classAtt);
							listXmlInterRefText.add(linkfullz);

						} else if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560 && !options.containsKey("MSC552a")) {
							reportMultiplePara();
						} else if (!options.containsKey("MSC552i")) {
							reportStructureInvalid();
						}
					}
				}

				// Compare the data availability combinations (DTD 5.6)
				if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560 && !listXmlSourceLink.equals(listXmlDataAvailability)) {
					// For DTD 560 the lists are first compared in order. If they differ, each
					// source string missing from the XML list's text, and each XML string missing
					// from the source list's text, becomes a leftover; both tests ignore case.
					for (int i = 0; i < listXmlSourceLink.size(); i++) {
						if (!listXmlDataAvailability.toString().toLowerCase().contains(listXmlSourceLink.get(i).toLowerCase())) {
							inEdmOriginalDataOnlyMar21.add(listXmlSourceLink.get(i));
						}
					}

					for (int i = 0; i < listXmlDataAvailability.size(); i++) {
						if (!listXmlSourceLink.toString().toLowerCase().contains(listXmlDataAvailability.get(i).toLowerCase())) {
							xmlValNotInSourceJSON.add(listXmlDataAvailability.get(i));
						}
					}

					// Each source leftover is paired with the first XML leftover that differs in
					// one field. Same link and title gives warning MSC552c for the name, same link
					// and name gives warning MSC552d for the title, and same title and name gives
					// error MSC552e for the link. Source "L1;;T1;;N1" against XML "L1;;T1;;N2"
					// gives MSC552c naming N2. A paired entry is removed from both lists and i is
					// stepped back, because the removal shifts the next leftover into the current
					// index.
					for (int i = 0; i < inEdmOriginalDataOnlyMar21.size(); i++) {
						String[] sp = inEdmOriginalDataOnlyMar21.get(i).split(";;");
						String link = sp[0];
						String titleOnly;
						if (!sp[1].endsWith(" (Original data)") && !sp[1].endsWith(" (Reference data)")) {
							titleOnly = sp[1];
						} else {
							titleOnly = sp[1].replace(" (Original data)", "").replace(" (Reference data)", "");
						}
						String name = sp[2];
						String sourceVal = name + ", " + titleOnly + ", " + link;
						int j = 0;
						while (j < xmlValNotInSourceJSON.size()) {
							String[] sp3 = xmlValNotInSourceJSON.get(j).split(";;");
							String link1 = sp3[0];
							String titleOnly1;
							if (!sp3[1].endsWith(" (Original data)") && !sp3[1].endsWith(" (Reference data)")) {
								titleOnly1 = sp3[1];
							} else {
								titleOnly1 = sp3[1].replace(" (Original data)", "").replace(" (Reference data)", "");
							}
							String name1 = sp3[2];

							// handling edm:name
							if (link1.equals(link) && titleOnly1.equalsIgnoreCase(titleOnly) && !name1.equalsIgnoreCase(name)) {
								reportWarning("The value of 'edm:name', \"" + name1 + "\" from the data availability combination (" + sourceVal + ") is either incorrect or missing.", "MSC552c", "unknown");
								xmlValNotInSourceJSON.remove(j);
								inEdmOriginalDataOnlyMar21.remove(i);
								i--;
								break;
							}

							// handling edm:title
							if (link1.equals(link) && name1.equalsIgnoreCase(name) && !titleOnly1.equalsIgnoreCase(titleOnly)) {
								reportWarning("The value of 'edm:title', \"" + titleOnly1 + "\" from the data availability combination (" + sourceVal + ") is either incorrect or missing.", "MSC552d", "unknown");
								xmlValNotInSourceJSON.remove(j);
								inEdmOriginalDataOnlyMar21.remove(i);
								i--;
								break;
							}

							if (!titleOnly1.equalsIgnoreCase(titleOnly) || !name1.equalsIgnoreCase(name) || link1.equals(link)) {
								j++;
								continue;
							}

							// handling edm:link
							reportError("The value of 'edm:link', \"" + link1 + "\" from the data availability combination (" + sourceVal + ") is either incorrect or missing.", "MSC552e", "unknown");
							xmlValNotInSourceJSON.remove(j);
							inEdmOriginalDataOnlyMar21.remove(i);
							i--;
							break;
						}
					}

					// Unpaired leftovers on either side are errors MSC552b.
					for (int i = 0; i < xmlValNotInSourceJSON.size(); i++) {
						String[] sp1 = xmlValNotInSourceJSON.get(i).split(";;");
						String link1 = sp1[0];
						String titleOnly1 = sp1[1].replace(" (Original data)", "").replace(" (Reference data)", "");
						String name1 = sp1[2];
						String sourceVal1 = name1 + ", " + titleOnly1 + ", " + link1;
						reportError("The 'ce:data-availablity' combination (" + sourceVal1 + ") is missing from the source JSON file (edm:ResearchData).", "MSC552b", "unknown");
					}

					for (int i = 0; i < inEdmOriginalDataOnlyMar21.size(); i++) {
						String[] sp1 = inEdmOriginalDataOnlyMar21.get(i).split(";;");
						String link1 = sp1[0];
						String titleOnly1 = sp1[1].replace(" (Original data)", "").replace(" (Reference data)", "");
						String name1 = sp1[2];
						String sourceVal1 = name1 + ", " + titleOnly1 + ", " + link1;
						reportError("The 'edm:ResearchData' combination (" + sourceVal1 + ") from the source JSON is missing from 'ce:data-availability'.", "MSC552b", "unknown");
					}
				}

				// Compare the data availability combinations (DTD 5.7 and later)
				if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) >= 570 && !listXmlSourceInterRef.equals(listXmlSourceLinkTitleAPos)) {
					// From 570 on, empty titles and names read as "none" before comparing, so a
					// reference item "L1;;;;N1" is compared as "L1;;none;;N1". Containment ignores
					// case.
					for (int i = 0; i < listXmlSourceInterRef.size(); i++) {
						String[] sp = listXmlSourceInterRef.get(i).split(";;");
						String link = sp[0];
						String title = !sp[1].isEmpty() ? sp[1] : "none";
						String name = !sp[2].isEmpty() ? sp[2] : "none";
						String sourceComb = link + ";;" + title + ";;" + name;
						if (!listXmlSourceLinkTitleAPos.stream().anyMatch(entry -> entry.toLowerCase().contains(sourceComb.toLowerCase()))) {
							sourceValNotInXml.add(listXmlSourceInterRef.get(i));
						}
					}

					for (int i = 0; i < listXmlSourceLinkTitleAPos.size(); i++) {
						String[] sp = listXmlSourceLinkTitleAPos.get(i).split(";;");
						String link = sp[0];
						String title = !sp[1].isEmpty() ? sp[1] : "none";
						String name = !sp[2].isEmpty() ? sp[2] : "none";
						String xmlComb = link + ";;" + title + ";;" + name;
						if (!listXmlSourceInterRef.stream().anyMatch(entry -> entry.toLowerCase().contains(xmlComb.toLowerCase()))) {
							xmlValNotInSourceJson570.add(listXmlSourceLinkTitleAPos.get(i));
						}
					}

					for (int i = 0; i < sourceValNotInXml.size(); i++) {
						String[] sp = sourceValNotInXml.get(i).split(";;");
						String link = sp[0];
						String title = !sp[1].isEmpty() ? sp[1] : "none";
						String name = !sp[2].isEmpty() ? sp[2] : "none";
						String combLTN = name + ", " + title + ", " + link;
						int j = 0;
						// Pairing works as for DTD 560, with codes MSC552k, MSC552l and MSC552m.
						// It skips an XML leftover whose combination still occurs among the source
						// leftovers.
						while (j < xmlValNotInSourceJson570.size()) {
							String[] sp1 = xmlValNotInSourceJson570.get(j).split(";;");
							String link1 = sp1[0];
							String title1 = !sp1[1].isEmpty() ? sp1[1] : "none";
							String name1 = !sp1[2].isEmpty() ? sp1[2] : "none";
							String xmlComb = link1 + ";;" + title1 + ";;" + name1;
							if (link1.equals(link) && title1.equalsIgnoreCase(title) && !name1.equalsIgnoreCase(name)
									&& !sourceValNotInXml.stream().anyMatch(entry -> entry.contains(xmlComb))) {
								reportWarning("The value of 'edm:name', \"" + name1 + "\" from the data availability combination (" + combLTN + ") is either incorrect or missing.", "MSC552k", "unknown");
								xmlValNotInSourceJson570.remove(j);
								sourceValNotInXml.remove(i);
								i--;
								break;
							}
							if (link1.equals(link) && name1.equalsIgnoreCase(name) && !title1.equalsIgnoreCase(title)
									&& !sourceValNotInXml.stream().anyMatch(entry -> entry.contains(xmlComb))) {
								reportWarning("The value of 'edm:title', \"" + title1 + "\" from the data availability combination (" + combLTN + ") is either incorrect or missing.", "MSC552l", "unknown");
								xmlValNotInSourceJson570.remove(j);
								sourceValNotInXml.remove(i);
								i--;
								break;
							}
							if (!title1.equalsIgnoreCase(title) || !name1.equalsIgnoreCase(name) || link1.equals(link)
									|| sourceValNotInXml.stream().anyMatch(entry -> entry.contains(xmlComb))) {
								j++;
								continue;
							}
							reportError("The value of 'edm:link', \"" + link1 + "\" from the data availability combination (" + combLTN + ") is either incorrect or missing.", "MSC552m", "unknown");
							xmlValNotInSourceJson570.remove(j);
							sourceValNotInXml.remove(i);
							i--;
							break;
						}
					}

					// Remaining leftovers on either side are errors MSC552j.
					for (int i = 0; i < xmlValNotInSourceJson570.size(); i++) {
						String[] sp = xmlValNotInSourceJson570.get(i).split(";;");
						String link = sp[0];
						String title = sp[1];
						String name = sp[2];
						String combLTN = name + ", " + title + ", " + link;
						reportError("The 'ce:data-availablity' combination (" + combLTN + ") is missing from the source JSON file (edm:ResearchData).", "MSC552j", "unknown");
					}

					for (int i = 0; i < sourceValNotInXml.size(); i++) {
						String[] sp = sourceValNotInXml.get(i).split(";;");
						String link = sp[0];
						String title = sp[1];
						String name = sp[2];
						String combLTN = name + ", " + title + ", " + link;
						reportError("The 'edm:ResearchData' combination (" + combLTN + ") from the source JSON is either missing in XML or appropriate data-availability XML structure is not adhered." , "MSC552j", "unknown");
					}
				}

				// class attribute checks of the list items
				if (listXmlSourceInterRefAPos.size() > 0) {
					// Filled only from 570 on. An XML item whose link, suffix-free title and name
					// match a source item must also match that item's full "link;;title
					// (suffix);;name;;class" string: source "L1;;T1 (Original
					// data);;N1;;original-data" rejects an item with class reference-data. The
					// original-data and reference-data loops both run when the JSON has both
					// lists.
					if (actualObj.has("pub:hasOriginalData")) {
						for (int i = 0; i < listXmlInterRefClass.size(); i++) {
							String[] sp = listXmlInterRefClass.get(i).split(";;");
							String link = sp[0];
							String title = sp[1];
							String names = sp[2];
							String classAtt = sp[3];
							
							String sourceCombLTN = link + ";;" + title.replaceAll(" \\(Original data\\)", "").replaceAll(" \\(Reference data\\)", "") + ";;" + names;
							String sourceCombLTN2 = link + ";;" + title + ";;" + names + ";;" + classAtt;
							if (listXmlSourceInterRef.stream().anyMatch(entry -> entry.contains(sourceCombLTN))
									&& !listXmlSourceInterRefAPos.stream().anyMatch(entry -> entry.contains(sourceCombLTN2))) {
								reportError("Presence of class attribute with value 'Original data' is either missing or incorrect.", "MSC553c", "unknown");
							}
						}
					}
					if (actualObj.has("pub:hasReferenceData")) {
						for (int i = 0; i < listXmlInterRefClass.size(); i++) {
							String[] sp = listXmlInterRefClass.get(i).split(";;");
							String link = sp[0];
							String title = sp[1];
							String names = sp[2];
							String classAtt = sp[3];
							String sourceCombLTN = link + ";;" + title.replaceAll(" \\(Original data\\)", "").replaceAll(" \\(Reference data\\)", "") + ";;" + names;
							String sourceCombLTN2 = link + ";;" + title + ";;" + names + ";;" + classAtt;
							if (listXmlSourceInterRef.stream().anyMatch(entry -> entry.contains(sourceCombLTN))
									&& !listXmlSourceInterRefAPos.stream().anyMatch(entry -> entry.contains(sourceCombLTN2))) {
								reportError("Presence of class attribute with value 'Reference data' is either missing or incorrect." , "MSC553d", "unknown");
							}
						}
					}
				}
			} else if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560 && !options.containsKey("MSC552a")) {
				// report if multiple para or ce:list element present
				reportMultiplePara();
			} else if (!options.containsKey("MSC552i")) {
				reportStructureInvalid();
			}
		} else if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560 && !options.containsKey("MSC552a")) {
			reportMultiplePara();
		} else if (!options.containsKey("MSC552i")) {
			reportStructureInvalid();
		}

		// Associated resource validation (DTD 5.6)
		if (Integer.parseInt(articleDtdId.replaceAll("[^0-9]", "")) == 560 && nlInterRefVal != null) {
			for (int i = 0; i < nlInterRefVal.getLength(); i++) {
				String interRefText = !nlInterRefVal.item(i).getNodeName().isEmpty() ? nlInterRefVal.item(i).getTextContent() : "none";
				String interRefLink = !nlInterRefVal.item(i).getAttributes().getNamedItem("xlink:href").getNodeValue().isEmpty()
						? nlInterRefVal.item(i).getAttributes().getNamedItem("xlink:href").getNodeValue() : "none";
				listXmlAssocLinkText.add(interRefLink + ";;" + interRefText);
				listXmlAssocText.add(interRefText);
			}

			// check the '(Original data)' and '(Reference data)' texts
			if (listXmlSourceTitle.size() > 0) {
				// For each source title with its suffix that no XML text contains, ignoring case,
				// an XML text that holds the bare title but lacks the matching suffix is an error.
				// Source "T1 (Original data)" against XML "T1 (Reference data)" gives MSC553a. The
				// same test runs on the data-availability texts and on the associated-resource
				// texts.
				for (int i = 0; i < listXmlSourceTitle.size(); i++) {
					String listSourceT1 = listXmlSourceTitle.get(i);
					String listSourceT = listSourceT1.replace("(Original data)", "");
					String listSourceT3 = listSourceT1.replace("(Reference data)", "");
					boolean matchesWarn = listXmlInterRefText.stream().anyMatch(entry -> entry.toLowerCase().contains(listSourceT1.toLowerCase()));
					if (!matchesWarn){
						for (int j = 0; j < listXmlInterRefText.size(); j++) {
							String listInterRef1 = listXmlInterRefText.get(j);
							String listInterRef2 = listInterRef1.replace("(Original data)", "");
							String listInterRef3 = listInterRef1.replace("(Reference data)", "");
							if (!listInterRef1.startsWith("none")) {
								if (listInterRef2.contains(listSourceT)) {
									if (listSourceT1.endsWith("(Original data)") && !listInterRef1.endsWith("(Original data)"))
										reportError("Presence of text '(Original data)' is either missing or incorrect in 'ce:data-availability' and/or 'ce:associated-resource'.", "MSC553a", "unknown");
								} else if (listInterRef3.contains(listSourceT3) && listSourceT1.endsWith("(Reference data)")
										&& !listInterRef1.endsWith("(Reference data)")) {
									reportError("Presence of text '(Reference data)' is either missing or incorrect in 'ce:data-availability' and/or 'ce:associated-resource'.", "MSC553b", "unknown");
								}
							}
						}
					}

					boolean matchesWarn1 = listXmlAssocText.stream().anyMatch(entry -> entry.toLowerCase().contains(listSourceT1.toLowerCase()));
					if (!matchesWarn1) {
						for (int j = 0; j < listXmlAssocText.size(); j++) {
							String listInterRef1 = listXmlAssocText.get(j);
							String listInterRef2 = listInterRef1.replace("(Original data)", "");
							String listInterRef3 = listInterRef1.replace("(Reference data)", "");
							if (!listInterRef1.startsWith("none")) {
								if (listInterRef2.contains(listSourceT)) {
									if (listSourceT1.endsWith("(Original data)") && !listInterRef1.endsWith("(Original data)"))
										reportError("Presence of text '(Original data)' is either missing or incorrect in 'ce:data-availability' and/or 'ce:associated-resource'.", "MSC553a", "unknown");
								} else if (listInterRef3.contains(listSourceT3) && listSourceT1.endsWith("(Reference data)")
										&& !listInterRef1.endsWith("(Reference data)")) {
									reportError("Presence of text '(Reference data)' is either missing or incorrect in 'ce:data-availability' and/or 'ce:associated-resource'.", "MSC553b", "unknown");
								}
							}
						}
					}
				}
			}

			// compare the source combinations with the associated resources
			if (!listXmlSourceLinkAPos.equals(listXmlAssocLinkText)) {
				// The source "link;;title (suffix)" strings are compared exactly, with case,
				// against the associated-resource strings. Each side's strings missing from the
				// other become leftovers.
				for (int i = 0; i < listXmlSourceLinkAPos.size(); i++) {
					if (!listXmlAssocLinkText.contains(listXmlSourceLinkAPos.get(i))) {
						inEdmOriginalDataClassOnlyMar21.add(listXmlSourceLinkAPos.get(i));
					}
				}
				for (int i = 0; i < listXmlAssocLinkText.size(); i++) {
					if (!listXmlSourceLinkAPos.contains(listXmlAssocLinkText.get(i))) {
						rdLinkTitleAPos.add(listXmlAssocLinkText.get(i));
					}
				}

				// Source leftovers are reported only when there are associated-resource leftovers.
				// Same link with a different title gives warning MSC552g unless the title is none,
				// and same title with a different link gives error MSC552h. An exact match removes
				// both entries; with no partial match at all the result is error MSC552f.
				if (rdLinkTitleAPos.size() > 0) {
					for (int i = 0; i < inEdmOriginalDataClassOnlyMar21.size(); i++) {
						if (!rdLinkTitleAPos.contains(inEdmOriginalDataClassOnlyMar21.get(i))) {
							String[] sp = inEdmOriginalDataClassOnlyMar21.get(i).split(";;");
							String link = sp[0];
							String titleOnly;
							if (!sp[1].endsWith(" (Original data)") && !sp[1].endsWith(" (Reference data)")) {
								titleOnly = sp[1];
							} else {
								titleOnly = sp[1].replace(" (Original data)", "").replace(" (Reference data)", "");
							}
							String combinaion = titleOnly + ", " + link;
							int titleError = 0;
							int linkError = 0;
							int j = 0;
							while (j < rdLinkTitleAPos.size()) {
								String[] sp3 = rdLinkTitleAPos.get(j).split(";;");
								String titleOnly1;
								if (!sp3[1].endsWith(" (Original data)") && !sp3[1].endsWith(" (Reference data)")) {
									titleOnly1 = sp3[1];
								} else {
									titleOnly1 = sp3[1].replace(" (Original data)", "").replace(" (Reference data)", "");
								}
								if (!link.equals(sp3[0]) || !titleOnly.equalsIgnoreCase(titleOnly1)) {
									if (link.equals(sp3[0]) && !"none".equals(titleOnly) && !titleOnly.equalsIgnoreCase(titleOnly1)) {
										reportWarning("The value of 'edm:title', \"" + titleOnly1 + "\" from the associated-resource combination (" + combinaion + ") is either incorrect or missing.", "MSC552g", "unknown");
										titleError = 1;
									} else if (!link.equals(sp3[0]) && titleOnly.equalsIgnoreCase(titleOnly1)) {
										reportError("The value of 'edm:link', \"" + sp3[0] + "\" from the associated-resource combination (" + combinaion + ") is either incorrect or missing.", "MSC552h", "unknown");
										linkError = 1;
									}
									j++;
									continue;
								}
								rdLinkTitleAPos.remove(j);
								inEdmOriginalDataClassOnlyMar21.remove(i);
								i--;
								titleError = 1;
								linkError = 1;
								break;
							}

							if (titleError == 0 && linkError == 0) {
								reportError("The 'edm:ResearchData' combination (" + combinaion + ") from the source JSON is missing from 'ce:associated-resource'.", "MSC552f", "unknown");
							}
						}
					}
				}

				// Associated-resource leftovers with no source leftover sharing exactly one of
				// link and title are errors MSC552f. Exact matches are removed, and partial
				// matches are not reported again here.
				for (int i = 0; i < rdLinkTitleAPos.size(); i++) {
					if (!inEdmOriginalDataClassOnlyMar21.contains(rdLinkTitleAPos.get(i))) {
						String[] sp = rdLinkTitleAPos.get(i).split(";;");
						String link = sp[0];
						String titleOnly;
						if (!sp[1].endsWith(" (Original data)") && !sp[1].endsWith(" (Reference data)")) {
							titleOnly = sp[1];
						} else {
							titleOnly = sp[1].replace(" (Original data)", "").replace(" (Reference data)", "");
						}
						String combinaion = titleOnly + ", " + link;
						int titleError = 0;
						int linkError = 0;
						int j = 0;
						while (j < inEdmOriginalDataClassOnlyMar21.size()) {
							String[] sp3 = inEdmOriginalDataClassOnlyMar21.get(j).split(";;");
							String titleOnly1;
							if (!sp3[1].endsWith(" (Original data)") && !sp3[1].endsWith(" (Reference data)")) {
								titleOnly1 = sp3[1];
							} else {
								titleOnly1 = sp3[1].replace(" (Original data)", "").replace(" (Reference data)", "");
							}
							if (!link.equals(sp3[0]) || !titleOnly.equalsIgnoreCase(titleOnly1)) {
								if (link.equals(sp3[0]) && !titleOnly.equalsIgnoreCase(titleOnly1)) {
									titleError = 1;
								} else if (!link.equals(sp3[0]) && titleOnly.equalsIgnoreCase(titleOnly1)) {
									linkError = 1;
								}
								j++;
								continue;
							}
							inEdmOriginalDataClassOnlyMar21.remove(j);
							rdLinkTitleAPos.remove(i);
							i--;
							titleError = 1;
							linkError = 1;
							break;
						}

						if (titleError == 0 && linkError == 0) {
							reportError("The 'ce:associated-resource' combination (" + combinaion + ") is missing from the source JSON file (edm:ResearchData).", "MSC552f", "unknown");
						}
					}
				}
			}
		}
	}


	/**
	 * Report multiple para error
	 * @throws SAXException
	 */
	private void reportMultiplePara() throws SAXException
	{
		// Same text as reportStructureInvalid; only the code differs, and MSC552a is used for DTD
		// 560.
		reportError("The 'ce:data-availability' XML structure fails to adhere to the recommended specification. The violation could be for any of the following causes, i.e. multiple 'ce:para', or 'ce:list'.","MSC552a","unknown");
	}


	/** 
	 * Report Structure invalid error
	 * @throws SAXException
	 */
	private void reportStructureInvalid() throws SAXException
	{ 	
		// Uses MSC552i, for DTDs from 570 on and wherever MSC552a is disabled.
		reportError("The 'ce:data-availability' XML structure fails to adhere to the recommended specification. The violation could be for any of the following causes, i.e. multiple 'ce:para', or 'ce:list'."
				 ,"MSC552i","unknown");
	}

	/** Without the QC stylesheet nothing has closed the metadata block or opened the results. */
	public final void openResults() throws SAXException, IOException {
		if (inputType.equals("xml") && !resultsOpened) finishOutput(false);
	}

	/**
	 * For xml input, brings the downstream output into results whatever the stream held. It closes
	 * an entity wrapper left open when no element arrived, closes the metadata block unless
	 * endElement already did, and opens results. Pending messages are then written. With doCounts,
	 * the totals are written and the downstream document ends; processDocument does those two
	 * steps itself when it reaches this method through openResults.
	 */
	public final void finishOutput(boolean doCounts) throws SAXException, IOException {

		if (inputType.equals("xml") && inXmlEntities && !sawElement) {
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
		}

		// if only a header, then we may need to fill metadata block with empty stuff
		// post opening <extract>
		if (inputType.equals("xml") && !sawElement) {
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata");
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata");
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "extract", "extract");
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "results", "results", new AttributesImpl());
			resultsOpened = true;
		}

		// elements were seen but no results element was opened yet
		if (inputType.equals("xml") && sawElement && !resultsOpened) {
			if(! metadataDone) {
				transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata");
				super.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata");
				super.endElement("http://www.valronor.com/xml/apps/qc/v", "extract", "extract");
			}
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "results", "results", new AttributesImpl());
			resultsOpened = true;
		}

		flushPending();
		if (doCounts == true) {
			writeElement("total-errors", String.valueOf(errorCount));
			writeElement("total-warnings", String.valueOf(warningCount));
			writeElement("total-skipped-checks", String.valueOf(skippedChecks));
			super.endDocument();
		}
	}

	/**
	 * Description: Method to process remarks(Figure remarks/E-component remarks ...)
	 *
	 */
	public final void checkRemarks(Map<String,Object> ptsMap) throws SAXException {
		if(options.containsKey("MSC561")){
			return;
		}

		ArticleXmlChecker remark = new ArticleXmlChecker();
		String xpath="";
		List<String> listRemarks;  
        try {
            String misVersion = "Invalid xml config version.";
            String noConfigFile = "XML config file does not exists.";
            String tempVersion = "xml.config.version";
            String tempXmlConfigFile = "vtool.xml.config";
            checkConfigVersion(tempXmlConfigFile, tempVersion, noConfigFile, misVersion);
        } catch (Exception e) {
            log.error(e.getMessage());
            errorMessages.put(e.getMessage(), "");
        }

		// The values are cast to List<String>. An empty list passes the isEmpty test because its
		// string form is "[]", and then lists nothing.
		if(ptsMap.get("figure-remarks")!=null && !ptsMap.get("figure-remarks").toString().isEmpty()) {
			listRemarks = (List<String>)ptsMap.get("figure-remarks");
			for(int i=0;i<listRemarks.size();i++) {
				reportRemark("figure-remarks", "figure-nr'=\""+listRemarks.get(i));
			}
		}

		if(ptsMap.get("e-component-remarks")!=null && !ptsMap.get("e-component-remarks").toString().isEmpty()) {
			listRemarks = (List<String>)ptsMap.get("e-component-remarks");
			for(int i=0;i<listRemarks.size();i++) {
				reportRemark("e-component-remarks", "e-component-nr'=\""+listRemarks.get(i));
			}
		}

		if(ptsMap.get("item-remarks")!=null && !ptsMap.get("item-remarks").toString().isEmpty()) {

			if (VTOOLXmlConfig != null) {
				xpath = remark.evaluateString("check[matches('MSC561',@id)]/values/value[matches('item-remarks',@ele-name) and matches('remark-type',@sub-sub-ele-name)]", VTOOLXmlConfig);
			}
			if (xpath != null && !xpath.isEmpty()) {
				listRemarks = (List<String>)ptsMap.get("item-remarks");
				for(int i=0; i<listRemarks.size(); i++){
					if(listRemarks.get(i).toLowerCase().matches(xpath.toLowerCase()))
						reportRemark("item-remarks", "remark-type'=\""+listRemarks.get(i));
				}
			}
		}

		if(ptsMap.get("issue-remarks")!=null && !ptsMap.get("issue-remarks").toString().isEmpty()) {

			if (VTOOLXmlConfig != null) {
				xpath = remark.evaluateString("check[matches('MSC561',@id)]/values/value[matches('issue-remarks',@ele-name) and matches('remark-type',@sub-sub-ele-name)]", VTOOLXmlConfig);
			}
			if (xpath != null && !xpath.isEmpty()) {
				listRemarks = (List<String>)ptsMap.get("issue-remarks");
				for(int i=0; i<listRemarks.size(); i++){
					if(listRemarks.get(i).toLowerCase().matches(xpath.toLowerCase()))
						reportRemark("issue-remarks", "remark-type'=\""+listRemarks.get(i));
				}
			}

		}
	}

	private void reportRemark(String element,String remarktype) throws SAXException {
		reportWarning("Ensure '"+element+"' of '"+remarktype+"\" is taken care off. Note: refer PTS order." , "MSC561","");
	}

	/**
	 * The default type is warning. With the primaryContent option and a loaded severity config,
	 * the message_type of the config check whose id pattern matches the check code replaces it.
	 * The message is written only if writeMessageIfEnabled lets the code through.
	 */
	public final void reportWarning(String shortMessage, String checkCode,String position) throws SAXException {

		String msgType="warning";
		if(options.containsKey("primaryContent") && null != severityConfig){
			String severityType = XmlHelper.evaluateString("*:check[matches('"+checkCode+"',@id)]/*:message_type", severityConfig);
			if(null != severityType && !severityType.isEmpty()){
				msgType = severityType;
			}
		}
		writeMessageIfEnabled(shortMessage, checkCode, position, msgType);
	}

	/**
	 * Same type lookup as reportWarning, but written through writeMessage, which ignores disabled
	 * codes and adds a record-id.
	 */
	public final void reportWarningSeverity(String shortMessage, String checkCode,String position, String recordId) throws SAXException {

		String msgType="warning";
		if(options.containsKey("primaryContent") && null != severityConfig){
			String severityType = XmlHelper.evaluateString("*:check[matches('"+checkCode+"',@id)]/*:message_type", severityConfig);
			if(null != severityType && !severityType.isEmpty()){
				msgType = severityType;
			}
		}
		writeMessage(shortMessage, checkCode, position, msgType,recordId);
	}

	/**
	 * Like reportWarning, with error as the default type.
	 */
	public final void reportError(String shortMessage, String checkCode,String position) throws SAXException {

		String msgType="error";
		if(options.containsKey("primaryContent") && null != severityConfig){
			String severityType = XmlHelper.evaluateString("*:check[matches('"+checkCode+"',@id)]/*:message_type", severityConfig);
			if(null != severityType && !severityType.isEmpty()){
				msgType = severityType;
			}
		}
		writeMessageIfEnabled(shortMessage, checkCode, position, msgType);
	}

	/**
	 * The error counterpart of reportWarningSeverity.
	 */
	public final void reportErrorSeverity(String shortMessage, String checkCode,String position,String recordID) throws SAXException {

		String msgType="error";
		if(options.containsKey("primaryContent") && null != severityConfig){
			String severityType = XmlHelper.evaluateString("*:check[matches('"+checkCode+"',@id)]/*:message_type", severityConfig);
			if(null != severityType && !severityType.isEmpty()){
				msgType = severityType;
			}
		}
		writeMessage(shortMessage, checkCode, position, msgType,recordID);
	}

	/**
	 * The caller chooses the type, and there is no severity lookup.
	 */
	public final void reportMessage(String shortMessage, String checkCode,String position,String msgType) throws SAXException {
		writeMessageIfEnabled(shortMessage, checkCode, position, msgType);
	}

	/** This function is called for each error TransformerException exc. */
	@Override
	public void error (TransformerException exc)
	throws TransformerException {
		// Line and column are taken from text such as "Line#: 12; Column#: 5" as "12:5", or
		// "unknown" if absent. The message, wrapped as CDATA text, is queued under code parser for
		// flushPending.
		String fullExceptionMsg = exc.getMessageAndLocation();
		String col = "unknown";
		if (fullExceptionMsg.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)"))
			col = fullExceptionMsg.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
		addPendingError("<![CDATA[Error: "+ (exc.getException()==null ? exc.getMessage() : exc.getException().getMessage()) + "]]>" + "<" + col + ">", "parser");
	}

	/**
	 * Maps known parser texts to check codes: content before the XML declaration to XML504,
	 * malformed DTD or entity declarations to ETE501, and anything else to parser. A disabled code
	 * makes the message fall through to the next test, so with XML504 in the options "Content is
	 * not allowed in prolog." is queued as a parser error. Exceptions while mapping are recorded,
	 * not thrown.
	 */
	@Override
	public void fatalError (TransformerException exc)
	throws TransformerException {
		try {
		String errorMessage = exc.getMessage();
		String fullExceptionMsg = exc.getMessageAndLocation();
		String col = "unknown";
		if (fullExceptionMsg.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)"))
			col = fullExceptionMsg.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
		if(!(options.containsKey("XML504")) && (errorMessage.equalsIgnoreCase("The processing instruction target matching \"[xX][mM][lL]\" is not "
				+ "allowed.") 
			|| errorMessage.equalsIgnoreCase("Content is not allowed in prolog.")))
		{
			addPendingError("The XML file contains characters before the XML declaration. It may for instance contain a BOM character." + "<" + col + ">", "XML504");
		}
		else if (!(options.containsKey("ETE501")) && (errorMessage.equalsIgnoreCase("OpenQuoteMissingInDecl")
				|| errorMessage.equalsIgnoreCase("White space is required after keyword SYSTEM in DOCTYPE decl.")
				|| errorMessage.equalsIgnoreCase("White space is required after \"<!ENTITY\" in the entity declaration.")
				|| errorMessage.equalsIgnoreCase("The markup declarations contained or pointed to by the document type declaration must be well-formed.")
				)) {
			addPendingError("The entity type declaration is not in an allowed format. The "
					+ "internal subset of the DTD contains entity declarations that are "
					+ "not allowed or the external entity name is not the same as the "
					+ "system name." + "<" + col + ">", "ETE501");
		} else {
			addPendingError("<![CDATA[Error: "+ (exc.getException()==null ? exc.getMessage() : exc.getException().getMessage()) + "]]>" + "<" + col + ">", "parser");
		}
		} catch(NullPointerException e) {
			log.error("Input may be null while handling the result");
			errorMessages.put("Input may be null while handling the result", "");
	    } catch(Exception e) {
	        log.error(exc.getMessage());
	        errorMessages.put(e.getMessage(), "");
	    }
		}

	/** This function is called for each warning TransformerException exc. */
	@Override
	public void warning (TransformerException exc)
	throws TransformerException {
		// Same position handling as error, but queued as a pending warning.
		String fullExceptionMsg = exc.getMessageAndLocation();
		String col = "unknown";
		if (fullExceptionMsg.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)"))
			col = fullExceptionMsg.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
		addPendingWarning("<![CDATA[Warning: "+ (exc.getException()==null ? exc.getMessage() : exc.getException().getMessage()) + "]]>" + "<" + col + ">", "parser");
	}

	/**
	 * Writes a message element with id, type, position and record-id attributes,
	 * whether or not the check is disabled.
	 */
	private void writeMessage(String shortMessage, String checkCode, String position, String msgType, String recordID) throws SAXException {

		// Unlike writeMessageIfEnabled, this writes even disabled codes and counts usage messages
		// as warnings. A code "E123|fig1.tif" gives id="E123" and file="fig1.tif". An empty code,
		// position or record id leaves that attribute out.
		AttributesImpl attributes = new AttributesImpl();

		if(msgType.equals("error"))
			errorCount++;
		else if(!msgType.equals("info"))
			warningCount++;
		// a file name may be appended to the check code after a | symbol
		if (checkCode.indexOf("|") != -1)
		{
			String fileName = checkCode.substring(checkCode.indexOf("|")+1);
			if(!"".equals(fileName))
				attributes.addAttribute("", "file", "file", "CDATA", fileName);
			checkCode = checkCode.substring(0, checkCode.indexOf("|"));
		}
		if (!"".equals(checkCode))
			attributes.addAttribute("", "id", "id", "CDATA", checkCode);

		attributes.addAttribute("", "type", "type", "CDATA", msgType);
		if (!"".equals(position))
			attributes.addAttribute("", "position", "position", "CDATA", position);
		if (!"".equals(recordID))
			attributes.addAttribute("", "record-id", "record-id", "CDATA", recordID);

		super.startElement("", "message", "message", attributes);
		super.characters(shortMessage.toCharArray(), 0, shortMessage.length());
		super.endElement("", "message", "message");
	}

	/**
	 * A message ending in "|" is cut after its first period: "Bad value. In A.xml|" becomes "Bad
	 * value.", and one with no period becomes empty. The message is written when its code is not a
	 * disabled option, when its option value contains apollo, when the gba option comes with
	 * XML501 or XML504, or when the shacl or led option is set. Info and usage messages are not
	 * counted.
	 */
	private void writeMessageIfEnabled(String shortMessage, String checkCode, String position, String msgType) throws SAXException {

		AttributesImpl attributes = new AttributesImpl();

		// sometimes messages have the | pipe symbol appended to distinguish between
		// different messages that originate from one file/check. Make sure it's stripped
		if (shortMessage != null && shortMessage.endsWith("|")) {
			shortMessage = shortMessage.substring(0, shortMessage.indexOf(".") + 1);
		}
		if(((checkCode != null && !options.containsKey(checkCode))) || (options.containsKey(checkCode) && options.get(checkCode).contains("apollo")) || (options.containsKey("gba") && (options.containsKey("XML501") || options.containsKey("XML504"))) || options.containsKey("shacl") || options.containsKey("led")){
			if(msgType.equals("error"))
				errorCount++;
			else if(!msgType.equals("info") && !msgType.equals("usage"))
				warningCount++;

			// a file name may be appended to the check code after a | symbol
			if (checkCode.indexOf("|") != -1) {
				String fileName = checkCode.substring(checkCode.indexOf("|") + 1);
				if (!"".equals(fileName))
					attributes.addAttribute("", "file", "file", "CDATA", fileName);
				checkCode = checkCode.substring(0, checkCode.indexOf("|"));
			}

			if (!"".equals(checkCode))
				attributes.addAttribute("", "id", "id", "CDATA", checkCode);

			// message type, e.g. error/warning/info
			attributes.addAttribute("", "type", "type", "CDATA", msgType);

			if (!"".equals(position))
				attributes.addAttribute("", "position", "position", "CDATA", position);

			super.startElement("", "message", "message", attributes);
			super.characters(shortMessage.toCharArray(), 0, shortMessage.length());
			super.endElement("", "message", "message");
		}

	}

	/**
	 * Writes a text-only element downstream with no namespace; used for the totals.
	 */
	private void writeElement(String localName, String localContent) throws SAXException {

		super.startElement("", localName, localName, new AttributesImpl());
		super.characters(localContent.toCharArray(), 0, localContent.length());
		super.endElement("", localName, localName);
	}

	/**
	 * On the first call, opens the vt:xml-entities wrapper in both outputs; each call adds one
	 * entity to each. The downstream copy has no namespace URI, while the serializer's copy uses
	 * the vt one. The wrapper stays open until writePublicId, the first element start of a
	 * document without a public id, or finishOutput closes it.
	 */
	public final void writeXmlEntity(String entityName, String entityType) throws SAXException {
		if(! inXmlEntities) {
			transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities", new AttributesImpl());
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities", new AttributesImpl());
		}
		inXmlEntities = true;

		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "type", "type", "CDATA", entityType);

		super.startElement("", "xml-entity", "vt:xml-entity", attributes);
		String localContent = entityName;
		super.characters(localContent.toCharArray(), 0, localContent.length());
		super.endElement("", "xml-entity", "vt:xml-entity");

		transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "xml-entity", "vt:xml-entity", attributes);
		transformerHandler.characters(localContent.toCharArray(), 0, localContent.length());
		transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entity", "vt:xml-entity");
	}

	/**
	 * A later call for the same source replaces the earlier entity name.
	 */
	public final void addSourceMapping(String src, String entityName) {
		sourceMappings.put(src, entityName);
	}

	/**
	 * A public id closes any open entity wrapper in both outputs. A null id still closes it but
	 * writes nothing and does not set publicIdSeen.
	 */
	public final void writePublicId(String publicId) throws SAXException {

		// Special case, if got PUBLIC id, then CANNOT have xml-entities set
		if(inXmlEntities) {
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-entities", "vt:xml-entities");
			inXmlEntities = false;
		}

		if (publicId != null) {
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "publicid", "vt:publicid", new AttributesImpl());
			String localContent = publicId;
			super.characters(localContent.toCharArray(), 0, localContent.length());
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "publicid", "vt:publicid");

			transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "publicid", "vt:publicid", new AttributesImpl());
			transformerHandler.characters(localContent.toCharArray(), 0, localContent.length());
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "publicid", "vt:publicid");
			publicIdSeen = true;
		}
	}

	/**
	 * The system id is written to both outputs. processDocument reads it back from the DOM to
	 * derive articleDtdId and to choose schema-specific checks.
	 */
	public final void writeSystemId(String systemId) throws SAXException {

		if (systemId != null) {
			super.startElement("http://www.valronor.com/xml/apps/qc/v", "systemid", "vt:systemid", new AttributesImpl());
			String localContent = systemId;
			super.characters(localContent.toCharArray(), 0, localContent.length());
			super.endElement("http://www.valronor.com/xml/apps/qc/v", "systemid", "vt:systemid");

			transformerHandler.startElement("http://www.valronor.com/xml/apps/qc/v", "systemid", "vt:systemid", new AttributesImpl());
			transformerHandler.characters(localContent.toCharArray(), 0, localContent.length());
			transformerHandler.endElement("http://www.valronor.com/xml/apps/qc/v", "systemid", "vt:systemid");
		}
	}

	/**
	 * Hashtable rejects null keys and values, so neither argument may be null. A repeated message
	 * keeps the last code.
	 */
	public final void addPendingError(String errorMsg, String checkCode) {
		pendingErrors.put(errorMsg, checkCode);
	}

	/**
	 * Same rules as addPendingError, for warnings.
	 */
	public final void addPendingWarning(String errorMsg, String checkCode) {
		pendingWarnings.put(errorMsg, checkCode);
	}

	/**
	 * Drains the result registry into the XML result stream.
	 */
	public final void reportQueuedMessages() throws SAXException {
        // Writes each result from the shared ResultRegistry whose code is not disabled, or whose
        // option value contains apollo. WARNING severities are written as warnings and all others
        // as errors; the list returned by getErrors is then cleared. Severity.valueOf throws for a
        // type name that is not a Severity constant.
        java.util.List<ValidationResult> errors =
                ResultRegistry.getInstance().getErrors();
        for (ValidationResult error : errors) {
            String checkCode = error.getId();
            if ((checkCode != null && !options.containsKey(checkCode)) || (options.containsKey(checkCode) && options.get(checkCode).contains("apollo"))) {
                String severity = error.getType();
                String message = error.getMessage();
                String location = error.getPosition();

                if (!Severity.valueOf(severity).equals(Severity.ERROR) && Severity.valueOf(severity).equals(Severity.WARNING))
                    this.reportWarning(message, checkCode, location);
                else
                    this.reportError(message, checkCode, location);
            }
        }
        ResultRegistry.getInstance().getErrors().clear();
    }

	/**
	 * The order is pending errors, then the registry, then the xml exception count, then pending
	 * warnings, so the count handed to Vtool covers the errors written so far but none of the
	 * pending warnings. A key such as "<![CDATA[Error: x]]><12:5>" is written with message
	 * "<![CDATA[Error: x]]>" and position "12:5". The error pattern has no DOTALL flag, so a
	 * multi-line error key is written whole with position unknown, while the warning pattern
	 * splits it.
	 */
	private void flushPending() throws SAXException , IOException {

		// The ones marked as errors
		for (Object key : pendingErrors.keySet()) {
			if (key.toString().matches(".*<[^>]+>$"))
				reportError(key.toString().replaceFirst("(.*)<[^>]+>$", "$1"), pendingErrors.get(key) ,key.toString().replaceFirst(".*<([^>]+)>$", "$1"));
			else
				reportError((String) key, pendingErrors.get(key),"unknown");
		}

        reportQueuedMessages();

		if(inputType.equals("xml")) {
			Vtool vtool = new Vtool(options.get("vtool_version"), options.get("spec_version"), null) ;
			// The errors this report counts, pending ones included.
			this.exceptionCount = errorCount;
			vtool.exceptionCount(exceptionCount);
		}

		// The ones warnings or unspecified
		for (Object key : pendingWarnings.keySet()) {
			if (key.toString().matches("(?is).*<[^>]+>$"))
				reportWarning(key.toString().replaceFirst("(?is)(.*)<[^>]+>$", "$1"), pendingWarnings.get(key),key.toString().replaceFirst("(?is).*<([^>]+)>$", "$1"));
			else
				reportWarning((String) key, pendingWarnings.get(key),"unknown");
		}
		pendingErrors.clear();
		pendingWarnings.clear();

	}

	/**
	 * Recorded with an empty check code.
	 */
	public final void addErrorMessage(String errorMsg) {
		errorMessages.put(errorMsg,"");
	}

	/**
	 * Values are check codes, optionally prefixed "warning:". The disabled-code test uses the
	 * value as stored, prefix included, so "warning:MSC554a" passes it even when MSC554a is
	 * disabled. reportWarning then receives the bare code, and writeMessageIfEnabled applies the
	 * test again. Error keys without a trailing position are written with an empty position.
	 */
	private void reportAll(Map<String, String> msgs) throws SAXException {
		for (Object key : msgs.keySet()) {
			String checkCode = msgs.get(key);			
			if ((checkCode != null && !options.containsKey(checkCode)) || (options.containsKey(checkCode) && options.get(checkCode).contains("apollo"))) {
				if(checkCode.contains("warning:")) {
					String error = key.toString().replaceFirst("(.*)<[^>]+>$", "$1");
					String position = key.toString().replaceFirst(".*<([^>]+)>$", "$1");
					this.reportWarning(error, checkCode.replace("warning:", ""), position);
				} else {
					if (key.toString().matches(".*<[^>]+>$")) {
						String error = key.toString().replaceFirst("(.*)<[^>]+>$", "$1");
						String position = key.toString().replaceFirst(".*<([^>]+)>$", "$1");
						this.reportError(error, msgs.get(key), position);
					}
					else {
						this.reportError((String) key, msgs.get(key), "");
					}
				}
			}
		}
	}
}
