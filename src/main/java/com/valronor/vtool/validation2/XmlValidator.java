/*
 * Validates one XML file by picking a serialized Saxon stylesheet from the call's flags, its
 * parameters and the fingerprint namespace, then streaming the file through a SAX parser and a
 * content filter into that stylesheet. The per-call XmlValidationFilter acts as error listener and
 * result sink, and collects every finding. validate fills the parameters, options and report
 * fields first, and finishReport and collectExternalEntities read those fields afterwards, so they
 * only work after validate has set them. Side checks (RDF, encoding, Schematron, URL/BOM,
 * standalone, CDATA, manifest, SKOS) run around the transform. The two static path maps are shared
 * by every instance.
 */
package com.valronor.vtool.validation2;

import com.valronor.skos.model.SkosParser;
import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.ContentFilter;
import com.valronor.vtool.EncodingChecker;
import com.valronor.vtool.SeverityConfigLoader;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.apollo.ApolloValidator;
import com.valronor.vtool.checks.XmlStructureChecks;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.pts.PtsMetadataExtractor;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.XmlTransformer;
import com.valronor.vtool.settings.HtmlProcessor;
import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.x.SkosErrorForwarder;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NamePool;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles XML validation. Validation is done with a
 * precompiled stylesheet spec chosen for the class of XML document.
 * Custom SAX filters are applied before routing the input to Saxon.
 * <p/>
 *
 */
public class XmlValidator implements HtmlProcessor {
    private static Logger log = LoggerFactory.getLogger(XmlValidator.class);
    /**
     * Handed to XmlParser in well-formedness mode and to the report before the transform; stays
     * null with the no-argument constructor.
     */
    private DefaultHandler contentHandler;
    /**
     * Grant mode selects the grant stylesheet when no earlier branch matches, skips the
     * primaryContent flag and URL/BOM checks, and enables the standalone-declaration check.
     */
    private boolean grant = false;
    /**
     * Copy of the caller's xPaths plus the expanded PII: items; rebuilt on every validate call and
     * later read by finishReport.
     */
    private Map<String, String> parameters = null;
    /**
     * Values sent to the stylesheet as parameters and given to the report and the URL, MIME and
     * encoding checks; unlike parameters it does not keep the PII: keys themselves.
     */
    private Map<String, String> options = null;
    private XmlValidationFilter report;
    /**
     * Keyed by parent directory (forward slashes) plus "/" plus the entity file name; the value is
     * always the literal "awctype". Static, so entries pile up across calls and instances.
     */
    public static Map<String, String> awcTypeByPath = new HashMap<String, String>();
    /**
     * Same key form as awcTypeByPath, but the value is the xml-jid read from the stylesheet
     * output.
     */
    public static Map<String, String> gaImageByPath = new HashMap<String, String>();
    /**
     * getRootNode returns the node of the most recent loadConfig, so each load must be followed by
     * its own setParameter before the next load.
     */
    private SeverityConfigLoader configLoader = new SeverityConfigLoader();

    public XmlValidator() {
    }

    /**
     * Only the handler and the grant flag are stored; opsbank mode is decided per call through
     * validate.
     */
    public XmlValidator(DefaultHandler handler, boolean grant, boolean opsbank) {
        this.contentHandler = handler;
        this.grant = grant;
    }

    /**
     * This method processes the given XML document against
     * a set of XPath expressions and records the results.
     *
     * @return the report, or null if the document could not be validated
     * @throws IOException
     * @throws SAXException
     */
    @Override
    public final XmlValidationFilter validate(File document,
                                             Map<String, String> xPaths,
                                             Node fingerPrint,
                                             Map<String, Object> userParams,
                                             ArrayList failElements,
                                             String output,
                                             boolean excludeNamespaces,
                                             boolean contentChecks,
                                             String documentName,
                                             boolean wellformedCheck,
                                             File metadatFile,
                                             FilesInfoXml filesInfoXml,
                                             XmlHelper helper, boolean opsbank,
                                             File reportFile, boolean satellite,
                                             boolean xhtml, boolean rdfCheck,
                                             boolean relaxJarValidation, boolean isBatch)
            throws IOException, SAXException, ValidationException {

        // Only the plain mode, with none of the four flags, adds primaryContent. It is written
        // into the caller's xPaths map before the copies, so parameters and options both receive
        // it.
        if (!satellite && !grant && !xhtml && !opsbank)
            xPaths.put("primaryContent", "true");

        // Hashtable rejects null keys and values, so any null entry in xPaths throws
        // NullPointerException here.
        parameters = new Hashtable<String, String>(xPaths);
        options = new Hashtable<String, String>();

        /* Add the xPaths in the parameter set */
        for (Object o : xPaths.keySet()) {
            // A PII: value is a comma list whose items become keys mapped to their position; "A,B"
            // gives A=0 and B=1, and with "A,B,A" the later index wins, giving A=2.
            if (o.toString().startsWith("PII:")) {
                String s = xPaths.get(o);
                String[] parts = s.split(",");

                for (int i = 0; i < parts.length; i++) {
                    options.put(parts[i], Integer.toString(i));
                    parameters.put(parts[i], Integer.toString(i));
                }

            } else {
                // Other keys pass to options unchanged; a later PII: expansion with the same name
                // overwrites them, because key order follows the map.
                options.put(o.toString(), xPaths.get(o));
            }
        }

        // The report is built from options, so the PII: keys themselves never reach it.
        report = ArgumentReader.createDocumentTask(document, fingerPrint, userParams,
                options, failElements, output, documentName, wellformedCheck,
                helper, reportFile);

        // Well-formedness mode skips the stylesheet and returns whatever the parser produces for
        // the metadata file, not for the document argument.
        if (wellformedCheck) {
            XmlParser parser;
            parser = new XmlParser(report, contentHandler);
            return parser.parse(metadatFile);
        }

        /* Prepare for validation */
        boolean isKML = false;
        // A case-sensitive suffix test without a dot, so any name ending in those three letters
        // counts.
        if (document.getName().endsWith("kml")) {
            isKML = true;
        }
        /* Select the correct stylesheet for the class of XML document */
        String specName;
        // Branches are tried in order and the first match wins; ap-as beats every flag. With
        // satellite and xhtml both true, the satellite spec is chosen.
        if (parameters.containsKey("ap-as")) {
            specName = "/specs/apolloQc.xse";
        } else if ((fingerPrint != null && fingerPrint.getNamespaceURI().contains("opsbank")) || opsbank) {
            specName = "/specs/opsbankXmlQc.xse";
        } else if (fingerPrint != null &&
                fingerPrint.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")
                && parameters.containsKey("EWXOCS")) {
            // Needs both the ew-xcr namespace prefix and an EWXOCS parameter; either alone falls
            // through to later branches.
            specName = "/specs/outXmlQC.xse";
        } else if ((((fingerPrint != null && fingerPrint.
                getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/satellite"))
                || (fingerPrint != null && fingerPrint.
                getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")))
                && satellite) || satellite) {
            // Both namespace tests are ANDed with satellite and the trailing "|| satellite"
            // repeats it, so this branch is taken exactly when satellite is true.
            specName = "/specs/satelliteXmlQC.xse";
        } else if (parameters.containsKey("pharma")) {
            specName = "/specs/pharmaQc.xse";
        } else if (xhtml) {
            specName = "/specs/xhtmlQC.xse";
        } else if (this.grant) {
            specName = "/specs/grantXMLQc.xse";
        } else if (isKML) {
            specName = "/specs/kmlQC.xse";
        } else
            specName = "/specs/xmlQc.xse";

        try {
            // Stylesheet read problems are queued in the report rather than thrown.
            Transformer transformer = loadStylesheet(report, specName);

            // Computed before any output so the *.xml type test below can end the run early.
            String mimeType = detectMimeType(document);

            /* These parameters are made available from options input above */
            for (String key : options.keySet()) {
                // Values equal to "apollo" are not passed; every other option becomes a string
                // stylesheet parameter under its own key.
                if (!options.get(key).equals("apollo")) {
                    transformer.setParameter(key, options.get(key));
                }
            }

            if (xhtml) {
                configLoader.loadConfig("vtool.xtml.config", "xhtml.config.version", "XHTML config file does not exists.", "Invalid xhtml config version.", this.report);
                transformer.setParameter("xhtml-config", configLoader.getRootNode());
            }

            // Default and Apollo specs receive coi, xml, severity and rdl configs; the ew-xcr spec
            // receives xml, severity and rdl; opsbank receives its own.
            if (specName.equals("/specs/xmlQc.xse") || specName.equals("/specs/apolloQc.xse")) {
                configLoader.loadConfig("vtool.coi.config", "coi.config.version", "coi config file does not exists.", "Invalid xml config version.", this.report);
                transformer.setParameter("coi-config", configLoader.getRootNode());
            }

            if (specName.equals("/specs/xmlQc.xse") || specName.equals("/specs/apolloQc.xse") || specName.equals("/specs/outXmlQC.xse")) {
                configLoader.loadConfig("vtool.xml.config", "xml.config.version", "XML config file does not exists.", "Invalid xml config version.", this.report);
                transformer.setParameter("xml-config", configLoader.getRootNode());
                configLoader.loadConfig("severity.type.config", "check.severity.config.version", "check_severity.conf file does not exists.", "Invalid xml config version.", this.report);
                transformer.setParameter("severity-config", configLoader.getRootNode());
            }

            if (specName.equals("/specs/xmlQc.xse") || specName.equals("/specs/apolloQc.xse") || specName.equals("/specs/outXmlQC.xse")) {
                configLoader.loadConfig("vtool.rdl.config", "rdl.config.version", "rdl config file does not exists.", "Invalid xml config version.", this.report);
                transformer.setParameter("rdl-config", configLoader.getRootNode());
            }

            if (specName.equals("/specs/opsbankXmlQc.xse") || specName.equals("/specs/opsbankContrastQc.xse")) {
                configLoader.loadConfig("vtool.opsbank.config", "opsbank.config.version", "Opsbank config file does not exists.", "Invalid opsbank config version.", this.report);
                transformer.setParameter("opsbank-config", configLoader.getRootNode());
            }

            try {
                // Every service listed for ap-as is switched on with the value "apollo" unless the
                // caller's value for that service contains "skip". Failures here are recorded as
                // parser errors and validation goes on.
                if (parameters.containsKey("ap-as")) {
                    List<String> serviceChecks = new ApolloValidator().getServiceChecks("ap-as");
                    if (serviceChecks != null) {
                        for (String serviceName : serviceChecks) {
                            if (!parameters.containsKey(serviceName)) {
                                transformer.setParameter(serviceName, "apollo");
                            } else if (!parameters.get(serviceName).contains("skip")) {
                                transformer.setParameter(serviceName, "apollo");
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } catch (ValidationException validationException) {
                log.error(validationException.getMessage());
                report.reportError(validationException.getMessage(), "parser", "");
            } catch (Exception e) {
                log.error(e.getMessage());
                report.reportError(e.getMessage(), "parser", "");
            }

            // Transform errors and warnings go to the report through the error-listener interface.
            report.setContentHandler(contentHandler);
            transformer.setErrorListener(report);

            /* Send preamble */
            report.startOutput();

            // Only names ending in "xml" are tested. The detected type must reduce to "xml" or
            // "xml-BOM"; an undetectable type leaves the string "[]" and is flagged. The early
            // return closes the output begun by startOutput.
            if (document.getName().endsWith("xml") && !mimeType.equals("xml") && !mimeType.equalsIgnoreCase("xml-BOM")) {
                report.addPendingError("Asset '" + document.getName() + "' is inappropriate.", "");
                /* Send postamble */
                report.finishOutput(isBatch);
                return null;

            } else {
                // RDF parse errors are queued before the main transform, so they come ahead of
                // stylesheet findings.
                if (rdfCheck) {
                    reportRdfTriples(document, report);
                }
                if (document.getName().endsWith("kml")) {
                    EncodingChecker.checkEncoding(document, report, options);
                }


                // An empty schematron_arg validates the configured schemas; a non-empty one
                // validates that path only. The two tests exclude each other.
                if (parameters.containsKey("schematron_arg")) {
                    String schematronArg = parameters.get("schematron_arg");
                    SchematronValidator schematronValidator = new SchematronValidator(document, report);
                    if (!"".equals(schematronArg)) {
                        schematronValidator.validatePath(schematronArg);
                    }
                    if ("".equals(schematronArg)) {
                        schematronValidator.validateConfiguredSchemas();
                    }
                }

                // Same plain-mode condition used for primaryContent. With the default constructor
                // BOMInputStream detects only a UTF-8 BOM, and KML files are exempt from the BOM
                // MIME rule.
                if (!satellite && !grant && !xhtml && !opsbank) {
                    XmlStructureChecks.getInstance().checkUrls(document, options);
                    BOMInputStream bomIn = new BOMInputStream(new FileInputStream(document));
                    if (bomIn.hasBOM() && !document.getName().endsWith("kml")) {
                        XmlStructureChecks.getInstance().checkMimeType("text/xml-BOM", options);
                    }
                    bomIn.close();
                }
                // Any GWH-GRT007 key in xPaths, whatever its value, turns this check off. The StAX
                // reader only needs the XML declaration to answer isStandalone.
                if (grant && !xPaths.containsKey("GWH-GRT007")) {
                    try (FileReader fileReader = new FileReader(document)) {
                        XMLStreamReader streamReader = XMLInputFactory.newInstance().createXMLStreamReader(fileReader);
                        if (streamReader.isStandalone()) {
                            report.addPendingError("A Grant XML file should not contain  'standalone=\"yes\"' in the XML declaration.", "GWH-GRT007");
                        }
                        streamReader.close();
                    } catch (FileNotFoundException | XMLStreamException e) {
                        report.reportError(e.getMessage(), "Exception", "");
                    }
                }

                if (xhtml) {
                    // CDATA checks run only for XHTML and report straight into the report.
                    CdataValidator cdataValidator = new CdataValidator(report, document, xPaths);
                    cdataValidator.validate();
                }

                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Validation is on unless relaxJarValidation is set, and satellite forces it back
                // on regardless.
                if (!relaxJarValidation || satellite) {
                    factory.setValidating(true);
                }
                factory.setNamespaceAware(true);
                // External general entities are not expanded, so files they reference are not read
                // into this parse.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                SAXParser saxParser = factory.newSAXParser();
                // In these modes the JAXP schemaLanguage property asks the validating parser for
                // W3C XML Schema validation.
                if (excludeNamespaces || opsbank || satellite || xhtml) {
                    saxParser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                            "http://www.w3.org/2001/XMLSchema");
                }
                XMLReader xmlReader = saxParser.getXMLReader();
                xmlReader.setContentHandler(report);
                /* The content filter sits between the parser and the stylesheet */
                ContentFilter contentFilter = new ContentFilter(report, Boolean.valueOf(contentChecks), parameters, opsbank);
                contentFilter.setParent(xmlReader);
                // A file URI is given instead of a stream so relative references resolve against
                // the file's own directory.
                transformer.transform(new SAXSource(contentFilter, new InputSource(document.getAbsoluteFile().toURI().toString())),
                        new SAXResult(report));
                // The checks below report into the results.
                report.openResults();

                /*
                 * If this is an Apollo service check we should
                 * attempt to build a manifest file
                 */
                if (xPaths.containsKey("ap-cpc") || xPaths.containsKey("ap-as") || xPaths.containsKey("ap-tp")) {
                    // The pts value is an archive path whose extracted metadata goes into the
                    // manifest and the remark checks. Checked exceptions from this block are only
                    // logged; any other exception's message is added to the report.
                    try {
                        ManifestBuilder manifestBuilder = ManifestBuilder.getInstance();
                        if (xPaths.containsKey("pts") && xPaths.get("pts") != null) {
                            PtsMetadataExtractor extractor = PtsMetadataExtractor.getInstance();
                            String ptsArchive = xPaths.get("pts");
                            Map<String, Object> metadataMap = extractor.extract(ptsArchive, document);
                            manifestBuilder.addXmlMetadata(document, xPaths.get("apollo-service"), metadataMap);
                            report.checkRemarks(metadataMap);
                        } else {
                            manifestBuilder.addXmlMetadata(document, xPaths.get("apollo-service"), null);
                        }
                    } catch (NoSuchAlgorithmException e) {
                        log.error(null, e);
                    } catch (ParserConfigurationException e) {
                        log.error(null, e);
                    } catch (SAXException e) {
                        log.error(null, e);
                    } catch (IOException e) {
                        log.error(null, e);
                    } catch (Exception e) {
                        this.report.addErrorMessage(e.getMessage());
                    }
                }

                try {
                    // The flag lives on a shared settings singleton and is cleared before parsing,
                    // so a failing SKOS parse does not leave it pending for the next file.
                    // Throwable is caught, so even Errors become report messages.
                    if (ParserSettings.getInstance().isSkosCheckPending()) {
                        ParserSettings.getInstance().setSkosCheckPending(Boolean.FALSE);
                        SkosErrorForwarder errorForwarder = new SkosErrorForwarder(report);
                        SkosParser skosParser = new SkosParser();
                        skosParser.setErrorListener(errorForwarder);
                        skosParser.validate(document);
                    }
                } catch (Throwable e) {
                    report.addErrorMessage(e.getMessage());
                }
                // Batch runs finish the report here. Single runs instead read the stylesheet
                // output for external entities and then flush the queued messages.
                if (isBatch) {
                    finishReport(filesInfoXml, document, isBatch);
                } else {
                    // Record external entities of the document in the lookup maps
                    collectExternalEntities(xPaths, document);
                    /* Report all queued findings */
                    report.reportQueuedMessages();
                }

                // The report is returned even when findings were recorded; null comes only from
                // the early MIME exit and the catch blocks.
                return report;
            }
        } catch (TransformerException te) {
            // Each catch below queues one message, closes the output and returns null, as the
            // method contract states.
            log.error("Not able to process: " + te.getMessageAndLocation());
            report.addPendingError("Not able to validate: " + te.getMessageAndLocation(), "");
            /* Send postamble */
            report.finishOutput(isBatch);
            return null;
        } catch (ParserConfigurationException e) {
            log.error("Indicates the serious configuration error in parser");
            report.addPendingError("ParserConfigurationException: Transformation failed", "");
            report.finishOutput(isBatch);
            return null;
        } catch (SAXException e) {
            log.error("Not able to validate the xml");
            report.addPendingError("SAXException: Not able to validate the file", "");
            report.finishOutput(isBatch);
            return null;
        } catch (IllegalArgumentException e) {
            log.error("Method has been passed an illegal or inappropriate argument");
            report.addPendingError("IllegalArgumentException: Transformation failed", "");
            report.finishOutput(isBatch);
            return null;
        } catch (NoSuchAlgorithmException e) {
            report.addPendingError(e.getMessage(), "");
            report.finishOutput(isBatch);
            return null;
        } catch (Exception e) {
            report.addPendingError(e.getMessage(), "");
            report.finishOutput(isBatch);
            return null;
        }
    }


    /**
     * Registers the magic-number detector on every call. On any failure the empty list is kept,
     * and its string form "[]" matches no expected type.
     */
    private static String detectMimeType(File document) {
        Collection<?> mimeTypes = new ArrayList<Object>();
        try {
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            mimeTypes = MimeUtil.getMimeTypes(document);
        } catch (MimeException ex) {
            log.error(ex.getMessage() + ", Unable to validate item file");
        } catch (RuntimeException ex) {
            log.error(ex.getMessage() + ", Unable to validate item file");
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        // Strips a leading application/ or text/ and cuts everything after image/; "text/xml"
        // becomes "xml" and "image/png" becomes "image".
        return mimeTypes.toString().replaceAll("^(application|text)/", "").replaceAll("(image)/.*", "$1");
    }

    /**
     * Uses the report and parameters left by the last validate call. Only failures close the
     * output here; the success path leaves finishOutput to later code.
     */
    public final void finishReport(FilesInfoXml filesInfoXml, File document, boolean isBatch) throws SAXException, IOException {
        try {
            report.processDocument();
            // With a debug parameter the processed report document is also recorded in the
            // files-info listing under the file's absolute path.
            if (parameters != null && parameters.containsKey("debug")) {
                filesInfoXml.addFile(report.document, document.getAbsolutePath());
            }
        } catch (SAXException e) {
            report.addPendingError(e.getMessage(), "");
            report.finishOutput(isBatch);
        } catch (IOException e) {
            report.addPendingError(e.getMessage(), "");
            report.finishOutput(isBatch);
        } catch (Exception e) {
            report.addPendingError(e.getMessage(), "");
            report.finishOutput(isBatch);
        }
    }

    /**
     * A fresh Saxon factory's configuration is attached to the deserialized stylesheet and its
     * executable, and the stylesheet's own name pool is adopted, so name codes stored at compile
     * time match the names seen at run time.
     */
    private static Transformer loadStylesheet(XmlValidationFilter re, String specName) throws TransformerConfigurationException {
        net.sf.saxon.TransformerFactoryImpl tf = new net.sf.saxon.TransformerFactoryImpl();
        Configuration configuration = tf.getConfiguration();
        /*
         * The serialized stylesheet carries a namepool with the names it uses.
         * The validated XML document is processed with the same configuration,
         * so the configuration and namepool are shared with the stylesheet.
         */
        PreparedStylesheet preparedStylesheet = null;
        InputStream in = null;
        in = XmlTransformer.openSpecStream(specName);
        try {
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                preparedStylesheet = (PreparedStylesheet) ois.readObject();
                ois.close();
                NamePool pool = preparedStylesheet.getTargetNamePool();
                preparedStylesheet.setConfiguration(configuration);
                preparedStylesheet.getExecutable().setConfiguration(configuration);
                configuration.setNamePool(pool);
                // The default name pool is JVM-wide static state, so it also affects Saxon
                // configurations created later in the process.
                NamePool.setDefaultNamePool(pool);
            } catch (NullPointerException e) {
                log.error("Result may be null for Xse file/style sheet");
                re.addPendingError("Result may be null for Xse file/style sheet", "");
            } catch (ClassNotFoundException e) {
                log.error("Class of a serialized object cannot be found");
                re.addPendingError("Class of a serialized object cannot be found", "");
            } catch (IOException ioe) {
                log.error("Not able to read Xse file");
                re.addPendingError("Not able to read Xse file", "");
            } catch (Exception e) {
                // Unlike the specific catches above, this one returns null instead of falling back
                // to the factory's identity transformer.
                log.error("Not able to read Xse file");
                re.addPendingError(e.getMessage(), "");
                return null;
            }

        } finally {
            try {
                // Closes the spec stream on every path, including failures where the object stream
                // was never closed.
                if (in != null) in.close();
            } catch (IOException e) {
                log.error(e.getMessage());
                re.addPendingError(e.getMessage(), "");
            }
        }

        // Without the stylesheet the document still goes through the validating parse, unchanged.
        return preparedStylesheet != null ? preparedStylesheet.newTransformer() : tf.newTransformer();
    }

    /**
     * Each parse error string is split at its last "$": the text before it, then the message in
     * angle brackets, so "row 3$bad triple" is queued as "row 3<bad triple>". A string with no "$"
     * makes substring throw, which validate turns into a failed run.
     */
    private static void reportRdfTriples(File document, XmlValidationFilter report) throws SAXException, FileNotFoundException, IOException {
        RdfValidator rdfValidator = new RdfValidator();
        rdfValidator.parseRdf(document);
        int size = rdfValidator.getParseErrors().size();
        String validateStr;
        String errorMsg;
        List<String> errors = rdfValidator.getParseErrors();
        for (int i = 0; i < size; i++) {
            validateStr = errors.get(i).substring(0, errors.get(i).lastIndexOf("$"));
            errorMsg = errors.get(i).substring(errors.get(i).lastIndexOf("$") + 1);
            report.addPendingError((validateStr + "<" + errorMsg + ">"), "RDFParser");
        }
    }

    /**
     * Parses the stylesheet output held in the report's buffer and walks xml-external-entity
     * elements under an xml-external-entities child of the root, in any namespace. For a parent
     * "C:\in\job", entity "fig1.tif" of type gaimage and jid "J1", gaImageByPath gets
     * "C:/in/job/fig1.tif" mapped to "J1". Both map updates live in the static fields, and the
     * return value is always null.
     */
    private Map collectExternalEntities(Map<String, String> map, File document) {
        XmlHelper helper = new XmlHelper();

        String node = report.outputBuffer.toString();
        final Document doc = parseToDocument(node);
        if (doc == null) {
            return null;
        }
        final NodeList objectList = XmlHelper.selectNodes("*:xml-external-entities/*:xml-external-entity", doc.getDocumentElement());

        for (int i = 0; i < objectList.getLength(); i++) {
            String path = document.getParent();
            if (path.contains("\\")) {
                // The regex matches one backslash and the replacement yields one forward slash, so
                // map keys look the same on every platform.
                path = path.replaceAll("\\\\", "\\/");
            }
            String entityFileName = XmlHelper.evaluateString(".", objectList.item(i));
            String jid = XmlHelper.evaluateString("*:xml-jid", doc.getDocumentElement());
            // The jid is read from the root element and written into the caller's xPaths map, so
            // the caller sees it after validate returns.
            map.put("xml-jid", jid);

            String entityType = XmlHelper.evaluateString("@type", objectList.item(i));
            if ("gaimage".equals(entityType)) {
                gaImageByPath.put(path + "/" + entityFileName, jid);
            }
            if ("AWCMAIN".equals(entityType)) {
                awcTypeByPath.put(path + "/" + entityFileName, "awctype");
            }

        }
        return null;
    }

    /**
     * An identity transform turns the buffered output string into a DOM. Any failure is added to
     * the report and null is returned, which makes the caller skip entity collection.
     */
    private Document parseToDocument(String node) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            final SAXSource source = new SAXSource(new org.xml.sax.InputSource(new java.io.StringReader(node)));
            final DOMResult result = new DOMResult();
            transformer.transform(source, result);
            return ((Document) result.getNode());
        } catch (TransformerConfigurationException e) {
            log.error("Error during the parse :" + e.getMessageAndLocation());
            this.report.addErrorMessage(e.getMessage());
        } catch (TransformerException e) {
            log.error("Error in result transformation :" + e.getMessageAndLocation());
            this.report.addErrorMessage(e.getMessage());
        } catch (Exception e) {
            this.report.addErrorMessage(e.getMessage());
        }
        return null;
    }
}
