/*
 * Validates one XML file and streams the results as SAX events into an XmlValidationFilter report.
 * validate gets that filter from ArgumentReader.createDocumentTask and, unless the fingerprint
 * path takes over, writes a metadata header and parses the file with a configured SAX reader whose
 * problems ErrorCollector drops into the lineErrors and lineWarnings maps. It then runs the GBA
 * transmittal, KML encoding and RDF checks as requested, after which reportFindings writes every
 * collected finding. The checkIds field, assigned at the start of validate, steers
 * writeMetadataHeader and reportFindings. The finding maps live on the instance and nothing here
 * empties them, so entries from earlier calls, including isWellFormed, carry over into later
 * validate reports.
 */
package com.valronor.vtool.validation2;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.EncodingChecker;
import com.valronor.vtool.ContentFilter;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.RdfValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.gba.GbaConfig;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.HtmlProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.tika.Tika;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Creates an event based messaging to transfer the Schema validation results to the main event stream pipeline.
 * Transforms the Xml files by applying the fingerprint changes and at the same time collects the validation results.
 */
public class TransmittalValidator extends XMLFilterImpl implements HtmlProcessor {
    private static Logger logger = LoggerFactory.getLogger(TransmittalValidator.class);
    /**
     * Receives the report's output events; only the two-argument constructor sets it.
     */
    private DefaultHandler handler;
    /**
     * Supplies the qualified name for the metadata header in writeMetadataHeader; created only by
     * the two-argument constructor.
     */
    private XmlHelper xmlHelper = null;
    /**
     * When true, validate switches the SAX parser factory to validating and namespace-aware
     * parsing.
     */
    private boolean validating = false;
    /**
     * Loads the transmittal file as a DOM for the GBA checks in checkTransmittal.
     */
    private XmlHelper documentLoader = new XmlHelper();
    /**
     * Findings without a position, keyed by message with a check id as value; reportFindings skips
     * an entry whose value is a key of checkIds.
     */
    private Map<String, String> errors = new Hashtable<String, String>();
    /**
     * Package-private so ErrorCollector can fill it; keyed by "line:column", so a later error at
     * the same position replaces the earlier message.
     */
    Map<String, String> lineErrors = new HashMap<String, String>();
    /**
     * Keyed by the warning message with its position as value, so repeated identical messages keep
     * only the last position.
     */
    Map<String, String> lineWarnings = new HashMap<String, String>();
    /**
     * Check switches for the current file: keys such as "gba" and "debug" enable extra steps, and
     * values "satskip" or "transmittalskip" mark ids echoed into the metadata header.
     */
    private Map<String, String> checkIds = new Hashtable<String, String>();

    /**
     * Leaves handler and xmlHelper unset; the report path of validate relies on both, so
     * validation needs the two-argument constructor.
     */
    public TransmittalValidator() {
    }

    public TransmittalValidator(DefaultHandler handler, boolean validating) {
        this.handler = handler;
        this.validating = validating;
        xmlHelper = new XmlHelper();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public final XmlValidationFilter validate(File file, Map<String, String> checkIds, Node fileNode, Map<String, Object> extractedValues,
            ArrayList validateIds, String trustedfiles, boolean isFingerPrint, boolean isNoamportFile, String noampversion,
            boolean noampRunning, File parent, FilesInfoXml fileInfoXML, XmlHelper docLoader, boolean isAncestorFileXml,
            File childFile, boolean rdfRunning, boolean caseInsensitiveCheck, boolean eot, boolean rdfinvalidurlcheck, boolean subject)
            throws SAXException, IOException {
        // Kept on the instance because writeMetadataHeader and reportFindings read the field
        // rather than a parameter, so it must be assigned before either runs.
        this.checkIds = checkIds;

        XmlValidationFilter output;

        // Every later step writes into this filter; when noampRunning is set it is instead handed
        // to XmlParser with the external handler, and that parse result is returned without the
        // steps below.
        output = ArgumentReader.createDocumentTask(file, fileNode, extractedValues, checkIds, validateIds, trustedfiles, noampversion,
                noampRunning, docLoader, childFile);

        // pass the document event stream through to the real handler.

        if (noampRunning) {
            // only the fingerprint version should be used for the final
            // output the validation checks.

            XmlParser fingerprinter = new XmlParser(output, handler);
            // parse for fingerprint and validation.
            return fingerprinter.parse(parent);

        } else {
            // A separate map with the same entries, given to ContentFilter and used for the debug
            // test, so changes made through it do not reach the instance field.
            Map<String, String> checkList = new Hashtable<String, String>();
            checkList.putAll(checkIds);

            // Sends the filter's events on to the handler given at construction.
            output.setContentHandler(handler);
            // remember that this output consumes events to build the validation
            // report.
            try {
                // Opens the report output; if any later step throws, the outer catch finishes it
                // with the error flag, and on success processDocument is called last.
                output.startOutput();
                // write the metadata
                writeMetadataHeader(rdfRunning, output);
                // run the schema validation
                try {
                    // A fresh factory per call, so validation and namespace settings chosen for
                    // one file never carry over to the next.
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Names ending in svg, with no dot required, are sniffed by Tika; any detected
                    // type other than image/svg+xml reports AWC001e, but parsing still goes ahead.
                    if (file.getName().endsWith("svg") == true) {

                        Tika tika = new Tika();
                        String type = tika.detect(file);
                        if (!"image/svg+xml".equals(type)) {
                            String msg = "Artwork file '" + file.getName() + "' may not be a valid SVG file.";
                            output.reportError(msg, "AWC001" + "e", "");
                        }

                    }
                    if (this.validating) {
                        factory.setValidating(true);
                        factory.setNamespaceAware(true);

                    }
                    // KML files are parsed namespace-aware even when validating is false.
                    if (file.getName().endsWith("kml") == true) {
                        factory.setNamespaceAware(true);
                    }

                    SAXParser xmlParser = factory.newSAXParser();
                    // Selects W3C XML Schema as the schema language, so a validating parser checks
                    // against XML Schema instead of a DTD.
                    xmlParser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                            XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    XMLReader reader = xmlParser.getXMLReader();
                    // avoid reading the external dtd.
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // Together with the external-DTD switch above, stops the reader from resolving
                    // external general and parameter entities while parsing.
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // Parser warnings and errors are stored on this instance through the collector
                    // instead of being thrown, so one bad construct does not end the report.
                    ErrorCollector ecollector = new ErrorCollector(this);
                    // With rdfRunning, the RDF filter becomes the reader's content handler.
                    if (rdfRunning) {
                        RdfValidationFilter rdfFilter = new RdfValidationFilter(output, checkIds);
                        reader.setContentHandler(rdfFilter);
                    }
                    reader.setErrorHandler(ecollector);
                    // Receives the copied check list and is chained onto the reader through
                    // setParent.
                    ContentFilter resolvedReader = new ContentFilter(output, isNoamportFile, checkList, isAncestorFileXml);
                    resolvedReader.setParent(reader);
                    // The file is addressed by its absolute file URI, which also gives relative
                    // references inside it a base to resolve against.
                    SAXSource source = new SAXSource(resolvedReader, new InputSource(file.getAbsoluteFile().toURI().toString()));
                    InputSource inputSource = source.getInputSource();
                    // CatalogResolver looks entity identifiers up in the XML catalogs it is
                    // configured with.
                    reader.setEntityResolver(new CatalogResolver());
                    reader.parse(inputSource);
                } catch (IOException e) {
                    // Failures are recorded as findings without a position, so the report is still
                    // written and the checks below still run.
                    errors.put(e.getMessage(), "");
                } catch (SAXParseException ex) {
                    logger.error("Not able to validate XML file");
                    // A parse exception that escapes the error handler is stored under its
                    // line:column, the same way ErrorCollector stores errors.
                    lineErrors.put(ex.getLineNumber() + ":" + ex.getColumnNumber(), ex.getMessage());

                } catch (ParserConfigurationException e) {
                    errors.put(e.getMessage(), "");

                } catch (NoSuchAlgorithmException nse) {
                    errors.put(nse.getMessage(), "");
                } catch (Exception e) {
                    // Catches anything else, including a SAXException that is not a parse
                    // exception.
                    errors.put(e.getMessage(), "");
                }
                // transmittal checks for GBA packages.
                if ((checkIds.containsKey("gba")) && (file.getName().endsWith(".xml"))) {
                    // Runs only when checkIds has the gba key and the name ends in .xml; an
                    // exception from it reaches the outer catch, so validate then returns null.
                    checkTransmittal(file, output);
                }
                // check the ending for this xml file.

                if (file.getName().endsWith("kml")) {
                    // KML files get the encoding check whether or not gba is set.
                    EncodingChecker.checkEncoding(file, output, checkIds);
                }
                // When eot is set, RDF parse errors of the file are queued on the report.
                if (eot == true) {
                    // run the rdf parsing only if requested
                    writeRdfTriples(file, output);
                }
                // this merges the XML/XSD validation findings into the main xml report.
                reportFindings(errors, lineErrors, lineWarnings, output);

                // In debug mode the DOM held by the filter, if any, is added to the files-info
                // report under the file's absolute path.
                if ((checkList.containsKey("debug")) && (output.document != null)) {
                    fileInfoXML.addFile(output.document, file.getAbsolutePath());
                }
                // Called only after every finding above has been written to the filter.
                output.processDocument();

            } catch (Exception exc) {
                // Any failure while writing the report finishes the output with the error flag,
                // records a generic message and returns null instead of the filter.
                logger.error(exc.getMessage());
                output.finishOutput(true);
                errors.put("Not able to validate XML file", "");
                return null;
            }

        }
        // Reached on the report path only after processDocument has run.
        return output;
    }

    /**
     * Runs the GBA transmittal checks on the given transmittal xml file.
     *
     * @param file the transmittal xml file
     */
    private void checkTransmittal(File file, XmlValidationFilter output) throws ParserConfigurationException, SAXException, IOException,
            Exception {
        // Set when FileTypes ends in a comma or names a type missing from the matched package's
        // FILETYPES; reported once with that package's check id.
        Boolean typeError = false;
        // allowed Filetype values.
        List fileTypes = null;
        Document doc = null;
        // checking for the xml declaration , encoding and version number in the
        // transmittal xml
        // this is a simple check and it cannot detect other hidden text.
        try {
            // A load failure is reported as an encoding problem and rethrown, which skips every
            // remaining transmittal check.
            doc = documentLoader.loadDocument(file);
        } catch (Exception e) {
            output.reportError("The transmittal xml file must be UTF-8 encoded.", "", "");
            throw e;
        }

        String encoding = doc.getXmlEncoding();
        String version = doc.getXmlVersion();
        // Both the version and the encoding must be present and match regardless of case; e.g.
        // version 1.0 with encoding utf-8 passes, while a missing encoding reports XML501 at 1:1.
        if ((version == null) || (!(version.equalsIgnoreCase("1.0"))) || (encoding == null) || (!(encoding.equalsIgnoreCase("UTF-8")))) {
            output.reportError("The XML declaration is missing or incorrect; the encoding should be UTF-8.", "XML501", "1:1");
        }

        // check for muliple leading text before the xml declaration
        try (BOMInputStream bin = new BOMInputStream(new FileInputStream(file))) {
            // With its default settings BOMInputStream detects a UTF-8 byte order mark; KML files
            // are exempt from XML504.
            if ((bin.hasBOM() == true) && (!(file.getName().endsWith("kml")))) {
                output.reportError("The XML file contains characters before the XML declaration. It may for instance contain a BOM character.",
                        "XML504", "unknown");
            }
        }

        // Comma-separated list of file types from the root's FileTypes child, in any namespace.
        String fileTypesList = XmlHelper.evaluateString("*:FileTypes", doc.getDocumentElement());

        // this contains the attribute values of the file_info/@packageType
        String packageType = XmlHelper.evaluateString("*:File_info/@packageType", doc.getDocumentElement());

        // When evaluateString gives null, the FileTypes checks and the GBA-XML012 checks are all
        // skipped.
        if (fileTypesList != null) {
            fileTypesList = fileTypesList.trim();
            String checkId = "";
            // After trimming, a value such as "a, b," matches and sets typeError, which skips the
            // package scan and the folder checks.
            if ((fileTypesList.matches("(.*),$")) || (fileTypesList.matches("(.*), $"))) {
                typeError = true;
            }
            if (!typeError) {
                // Splits on runs of commas, so "a,,b" gives two entries; spaces around each entry
                // stay until it is trimmed below.
                String typesList[] = fileTypesList.split("[,]+");

                // setting for the file type
                boolean matchPackage = false;// this is used to make sure if atleast one matches

                // Entries are read in config order until the one whose packageType equals the
                // file's has been fully read. The FILETYPES and check-id in effect come from that
                // entry, or from earlier entries for keys it lacks. When nothing matches or
                // packageType is empty, they come from the last entries scanned.
                Map<String, Object> packages = GbaConfig.getXmlConfig();

                for (Map.Entry<String, Object> entry : packages.entrySet()) {
                    List<Object> listpack = GbaConfig.asList(entry.getValue());
                    for (int index = 0; index < listpack.size(); index++) {
                        Map<String, Object> inner = GbaConfig.asMap(listpack.get(index));

                        if (matchPackage == false) {
                            // and also and make sure the first
                            // hash is attained in case of multiple.
                            for (Map.Entry<String, Object> innerentry : inner.entrySet()) {
                                if ((!(packageType.isEmpty())) && (innerentry.getKey().equals("packageType"))) {
                                    String packagename = (String) innerentry.getValue();
                                    if (packagename.equals(packageType)) {
                                        matchPackage = true;
                                    }
                                } else if (innerentry.getKey().equals("FILETYPES")) {
                                    fileTypes = (List) innerentry.getValue();
                                } else if (innerentry.getKey().equals("check-id")) {
                                    checkId = (String) innerentry.getValue();
                                }
                            }
                        }
                    }
                }
                // Keeps the raw split entries; checkTypes collects trimmed ones and stops at the
                // first type that FILETYPES does not allow.
                List<String> checkList = Arrays.asList(typesList);
                List<String> checkTypes = new ArrayList<>();
                for (String attribute : checkList) {
                    attribute = attribute.trim();
                    checkTypes.add(attribute);
                    if (!(fileTypes.contains(attribute))) {
                        typeError = true;
                        break;
                    }
                }

                // Folder checks run only for a clean type list and a package type not listed under
                // GBA-XML011.
                if (!(typeError)) {
                    List<String> packageTypes1 = GbaConfig.getValuesForKey("GBA-XML011");

                    if (!packageTypes1.contains(packageType)) {
                        File refFile;

                        List<String> folderFiles = new ArrayList<String>();

                        File[] supflxml = null;
                        List<String> supflxmlNames = new ArrayList<String>();
                        boolean supflxmlLogExists = false;
                        // The package folder is expected beside the transmittal, named like it
                        // without .xml, e.g. pkg.xml gives pkg; every .xml in the path is removed.
                        refFile = new File(file.toString().replace(".xml", ""));
                        if (refFile.exists()) {
                            for (File folderFile : refFile.listFiles()) {
                                // matches needs the whole name to equal fp, so only a folder named
                                // exactly fp is skipped.
                                if (folderFile.getName().matches("fp")) {
                                    continue;
                                }
                                if (folderFile.isDirectory()) {
                                    String folderName = folderFile.getName();
                                    // Folder names are compared with a trailing hyphen and 13
                                    // digits removed, e.g. "name-0123456789012" counts as "name".
                                    folderFiles.add(folderName.replaceAll("(-[0-9]{13})$", ""));
                                    // A folder for an allowed type that FileTypes does not list is
                                    // reported; folders starting with supplement are handled by
                                    // the next branch instead.
                                    if (fileTypes.contains(folderName.replaceAll("(-[0-9]{13})$", "")) && (!(folderName.startsWith("supplement")))) {
                                        if (!(checkTypes.contains(folderName.replaceAll("(-[0-9]{13})$", "")))) {
                                            this.reportMissingFolder(output, folderName.replaceAll("(-[0-9]{13})$", ""));
                                        }
                                    } else if (folderName.startsWith("supplement")) {

                                        // Records the supplement contents for the per-type checks
                                        // below; with several supplement folders, supflxml keeps
                                        // the last one listed while the names accumulate.
                                        supflxml = folderFile.listFiles();

                                        for (int i = 0; i < supflxml.length; i++) {
                                            // A regular file named iss-log-, 13 digits, a dot and
                                            // an extension marks the comm-log material as present.
                                            if ((supflxml[i].isFile())
                                                    && (supflxml[i].getName().matches("iss-log-[0-9]{13}[.](.)+"))) {

                                                supflxmlLogExists = true;
                                            }
                                            supflxmlNames.add(supflxml[i].getName());
                                        }

                                        // A supplement folder whose supplement types are all
                                        // absent from FileTypes gets one combined GBA-XML011
                                        // report.
                                        if (!((checkTypes.contains(("alt-text"))) || (checkTypes.contains("comm-log"))
                                                || (checkTypes.contains("sherpath_asset_list")) || (checkTypes.contains("misc")))) {
                                            this.reportMissingFolder(output, "alt-text, comm-log, sherpath_asset_list, misc");

                                        }
                                    }
                                }
                            }
                        }

                        // Each listed type must have matching content: supplement types are looked
                        // up inside the supplement folder, and all others among the top-level
                        // folder names.
                        if (!(checkList.isEmpty())) {
                            for (String rawType : checkList) {
                                String checkType = rawType.trim();
                                if ((checkType.startsWith(("alt-text")) || (checkType.startsWith("comm-log"))
                                        || (checkType.startsWith("sherpath_asset_list")) || (checkType.startsWith("misc")))) {
                                    // Supplement types need a top-level folder whose stripped name
                                    // is exactly supplement and a listing of it; otherwise the
                                    // type is reported as missing.
                                    if ((folderFiles.contains("supplement")) && (supflxml != null)) {

                                        if (checkType.equalsIgnoreCase("comm-log")) {
                                            // comm-log passes only through an iss-log file such as
                                            // iss-log-0123456789012.txt.
                                            if ((supflxmlNames.stream().anyMatch(s -> s.matches("iss-log-[0-9]{13}[.](.)+")))
                                                    && (supflxmlLogExists == true)) {
                                                // do nothing.
                                            } else {
                                                this.reportMissingFolder(output, (checkType));
                                            }
                                        } else {
                                            // Other supplement types need an entry named as the
                                            // type plus a hyphen and 13 digits, e.g.
                                            // misc-0123456789012.
                                            if (!(supflxmlNames.stream().anyMatch(s -> s.matches(checkType + "-[0-9]{13}")))) {
                                                this.reportMissingFolder(output, (checkType));
                                            }

                                        }
                                    } else {
                                        this.reportMissingFolder(output, (checkType));

                                    }
                                } else {

                                    // Other types must equal a stripped top-level folder name;
                                    // without the package folder, folderFiles is empty and each
                                    // such type is reported.
                                    if (!(folderFiles.contains(checkType))) {
                                        this.reportMissingFolder(output, (checkType));
                                    }
                                }
                            }
                        }

                    }
                }
            }

            if (typeError) {

                // When the trailing-comma case skipped the package scan, checkId is still empty
                // here.
                output.reportError(
                        "Either, element 'FileTypes' contains inappropriate types or it can" + " have additional comma at the end.", checkId,
                        "");
            }
            // GBA-XML012.
            // Extract the FILETTYPES
            Map<String, Object> packages = GbaConfig.getMapForKey("GBA-XML012");

            // Empty defaults: without a FILETYPES list the loop below is skipped and neither
            // GBA-XML012 message is reported.
            List<Object> fileTypes1 = new ArrayList<>();
            List<Object> dma = new ArrayList<>();
            List<Object> nondma = new ArrayList<>();

            // Keys are tested with matches, i.e. whole-key regex equality; a later matching key
            // would replace the earlier value.
            for (Map.Entry<String, Object> entry : packages.entrySet()) {
                if (entry.getKey().matches("FILETYPES")) {
                    fileTypes1 = (List) entry.getValue();
                    // what if there is a duplicate.
                } else if (entry.getKey().matches("DMA")) {
                    dma = (List) entry.getValue();
                    // what if there is a duplicate.
                } else if (entry.getKey().matches("NON-DMA")) {
                    nondma = (List) entry.getValue();
                    // what if there is a duplicate.
                }
            }
            // Both flags start true and turn false when a problem is found; false triggers the
            // matching report below.
            boolean typeerror = true;
            boolean packageerror = true;
            if (!fileTypes1.isEmpty()) {
                List<String> checkList = Arrays.asList(fileTypesList.split("[,]+"));
                for (String checkType : checkList) {
                    checkType = checkType.trim();
                    // A type outside FILETYPES reports 012a unless packageType is non-empty and
                    // listed under DMA. A type inside it reports 012b unless packageType is
                    // non-empty and listed under NON-DMA. E.g. with an empty packageType and every
                    // type listed, only 012b is reported.
                    if (!(fileTypes1.contains(checkType))) {
                        if (!((packageType.isEmpty()) || (!(dma.contains(packageType))))) {
                            continue;
                        }
                        typeerror = false;
                    } else {
                        if (!((packageType.isEmpty()) || (!(nondma.contains(packageType))))) {
                            continue;
                        }

                        packageerror = false;
                    }
                }
            }

            if (typeerror == false) {
                output.reportError("Attribute 'packageType' is mandatory, and should hold an appropriate package type.", "GBA-XML012a", "");
            }
            if (packageerror == false) {
                output.reportError("Attribute 'packageType' is mandatory, and should hold an appropriate package type.", "GBA-XML012b", "");
            }
        }

        // Read as a decimal, so "2.3" passes the range check while "2.10" parses as 2.1 and is
        // reported.
        String wrapperVersion = XmlHelper.evaluateString("@version", doc.getDocumentElement());
        // Reported for a version below 2.2 or above 2.4;
        // parseVersion turns a missing or unparsable version into 0.0.
        if ((!((parseVersion(wrapperVersion) >= 2.2))) || (!((parseVersion(wrapperVersion) <= 2.4)))) {
            output.reportError("The transmittal wrapper is not adhering to a valid transmittal version.", "GBA-XML009", "1:1");
        }

        // The Archive_type, Division and Print-in-color checks apply from version 2.0; an
        // unparsable version reads as 0.0 and skips them.
        if ((wrapperVersion != null) && (!(wrapperVersion.isEmpty())) && (parseVersion(wrapperVersion) >= 2.0)) {
            // check for archive-type element
            String archivetype = XmlHelper.evaluateString("*:Archive_type", doc.getDocumentElement());
            String division = XmlHelper.evaluateString("*:Division", doc.getDocumentElement());
            if (archivetype.isEmpty()) {
                output.reportError("Element 'Archive_type' is missing.", "GBA-XML001", "");

            }
            List<String> division1 = new ArrayList<String>();
            List<String> nondiv1 = new ArrayList<String>();
            // Read again with the same expression as before; the GBA-XML006 to GBA-XML008 lookups
            // below also use this value.
            packageType = XmlHelper.evaluateString("*:File_info/@packageType", doc.getDocumentElement());
            division1 = GbaConfig.getValuesForKey("GBA-XML003");
            // check for division element.
            if ((division1.isEmpty()) || (!(division1.contains(packageType)))) {
                if (division.isEmpty()) {
                    output.reportError("Element 'Division' is missing.", "GBA-XML003", "");
                }
            }
            nondiv1 = GbaConfig.getValuesForKey("GBA-XML004");
            // Print-in-color is required only when Division equals one of the listed values as a
            // whole and the package type is not under GBA-XML004.
            if ((!(nondiv1.contains(packageType))) && (division.matches("HS|S&T|German|BS-book|BS-CBP"))) {
                // check for Print-in-color element.
                String printinColor = XmlHelper.evaluateString("*:Print-in-color", doc.getDocumentElement());
                if (printinColor.isEmpty()) {
                    output.reportError("Element 'Print-in-color' is missing.", "GBA-XML004", "");
                }
            }
        }
        // Resupply elements
        String resupplyCorrId = XmlHelper.evaluateString("*:Resupply/*:CorrectionId", doc.getDocumentElement());
        // Resupply checks apply only to package types not listed under GBA-XML006.
        List<String> checkpackage1 = GbaConfig.getValuesForKey("GBA-XML006");
        if (!(checkpackage1.contains(packageType))) {
            // Selects Type only when its whole value is post_publication_correction, ignoring
            // case; such a resupply needs all three of the fields read below.
            String resupplyType = XmlHelper.evaluateString("*:Resupply/*:Type[matches(.,'^(post_publication_correction)$','i')]",
                    doc.getDocumentElement());

            if (!(resupplyType.isEmpty())) {
                String resupplyChapChanged = XmlHelper.evaluateString("*:Resupply/*:ChapterChanged", doc.getDocumentElement());
                String resupplyPagChanged = XmlHelper.evaluateString("*:Resupply/*:PagesChanged", doc.getDocumentElement());
                if ((resupplyCorrId.isEmpty()) || (resupplyChapChanged.isEmpty()) || (resupplyPagChanged.isEmpty())) {
                    output.reportError("Elements 'CorrectionId', 'ChapterChanged' or 'PagesChanged' or its value might be missing.",
                            "GBA-XML006", "");
                }
            }
        }

        // CorrectionId format check, skipped for the configured package types.
        List<String> packages = GbaConfig.getValuesForKey("GBA-XML007");
        if (!(packages.contains(packageType))) {
            if (!(resupplyCorrId.isEmpty())) {
                // split drops trailing empty parts but keeps a leading one, so ";C-1;" gives ""
                // and "C-1"; empty parts are skipped below, and the edge semicolons are reported
                // on their own.
                String[] corrId = resupplyCorrId.split(";");
                int index = 0;
                String invalcorrId = "";

                // A doubled semicolon is reported separately, in addition to any listed invalid
                // values.
                if (resupplyCorrId.contains(";;")) {
                    output.reportError("Inappropriate CorrectionId values (i.e." + " Traces of multiple semi-colon found...).", "GBA-XML007", "");
                }
                // trailing and leading semicolons.

                if (resupplyCorrId.startsWith(";")) {
                    // index counts listed items so separators go only between them; a leading
                    // semicolon is shown as the first five characters plus "...", e.g. ";C-1;D-2"
                    // gives ";C-1;...".
                    index = index + 1;
                    invalcorrId = invalcorrId + (resupplyCorrId.substring(0, Math.min(5, resupplyCorrId.length())).concat("..."));
                }
                if ((resupplyCorrId.endsWith(";"))) {
                    index = index + 1;
                    if (!(index == 1)) {
                        invalcorrId = invalcorrId + ", ";

                    }

                    // A trailing semicolon is shown as "..." plus the last five characters, e.g.
                    // "C-12;" gives "...C-12;"; Math.max keeps shorter values whole.
                    invalcorrId = invalcorrId + ("...".concat(resupplyCorrId.substring(Math.max(0, resupplyCorrId.length() - 5), resupplyCorrId.length())));
                }
                for (String corrIds : corrId) {
                    // Each non-empty part must be C or D, a hyphen and digits: C-12 passes, while
                    // C12 and E-3 are listed.
                    if (!(corrIds.matches("[CD]-[0-9]+"))) {
                        if (!(corrIds.isEmpty())) {

                            index = index + 1;
                            if (!(index == 1)) {
                                invalcorrId = invalcorrId + ", ";

                            }
                            invalcorrId = invalcorrId + (corrIds);
                        }
                    }
                }

                if (!(invalcorrId.isEmpty())) {
                    output.reportError("Inappropriate CorrectionId values (" + invalcorrId + ").", "GBA-XML007", "");
                }
            }
        }

        // Title and Author are required from version 2.2, for package types not listed under
        // GBA-XML008.
        packages = GbaConfig.getValuesForKey("GBA-XML008");
        if (!(packages.contains(packageType))) {
            // root transmittal elements, only for version 2.2 and later

            if ((wrapperVersion != null) && (!(wrapperVersion.isEmpty())) && (parseVersion(wrapperVersion) >= 2.2)) {
                String titleField = XmlHelper.evaluateString("*:Title", doc.getDocumentElement());
                String authorField = XmlHelper.evaluateString("*:Author", doc.getDocumentElement());
                if (titleField.isEmpty()) {
                    output.reportError("Element 'Title' is missing.", "GBA-XML008a", "");
                }
                if (authorField.isEmpty()) {
                    output.reportError("Element 'Author' is missing.", "GBA-XML008b", "");
                }
            }
        }
        // The container check applies from version 2.1; each element whose container attribute
        // holds a backslash or a slash is reported.
        if ((wrapperVersion != null) && (!(wrapperVersion.isEmpty())) && (parseVersion(wrapperVersion) >= 2.1)) {
            // check for containers with path info.
            // for supplementary file xml check for the containers with the path info and error
            // out.
            // conatiner attribute values only with path info.
            NodeList containers = XmlHelper.evaluateNodes("descendant::*[matches(@container,'\\\\') or matches(@container,'/')]",
                    doc.getDocumentElement());
            for (int k = 0; k < containers.getLength(); k++) {
                // The element's string value, i.e. its text content, names it in the message.
                String context = XmlHelper.evaluateString(".", containers.item(k));
                output.reportError("Attribute 'container' of \"" + context + "\" should not contain a path info.", "GBA-XML010", "");

            }

        }

    }

    /**
     * Every folder and file-type mismatch shares check id GBA-XML011 and carries no position.
     */
    private static void reportMissingFolder(XmlValidationFilter output, String folder) throws SAXException {
        output.reportError("Either filetype or folder is missing" + " for \"" + folder + "\".", "GBA-XML011", "");
    }

    /**
     * Version strings compare as decimals through Double.parseDouble: "2.2" is 2.2 and "2.10" is
     * 2.1.
     */
    private static double parseVersion(String intString) {
        double retval;

        try {
            retval = Double.parseDouble(intString);
        } catch (Exception ex) {
            retval = 0.0;
        }

        return retval;
    }

    /**
     * Writes the report preamble: an xml-metadata end event, check-id elements for skipped checks,
     * a for-xmp-check end event, then a report start event. It reads the checkIds field and
     * xmlHelper, so validate must have assigned the field and the two-argument constructor must
     * have been used.
     */
    private void writeMetadataHeader(boolean rdfRunning, XmlValidationFilter output) throws SAXException {

        // The DOM root created here supplies the qualified node name sent with the end event
        // below.
        xmlHelper.newDocument();
        String ns = "http://www.valronor.com/xml/apps/qc/v";
        String qName = "vt:xml-metadata";
        xmlHelper.createRootElement(ns, qName);
        // rely on fact that vt has a stable uri.
        output.endElement(ns, "xml-metadata", xmlHelper.getDocument().getDocumentElement().getNodeName());

        ns = "http://www.valronor.com/xml/apps/qc/v";

        // With rdfRunning, each checkIds key whose value is satskip becomes a check-id element
        // with the key as its text.
        if ((rdfRunning == true) && (checkIds.containsValue("satskip"))) {
            String key;
            String value;
            // Element order follows the Hashtable's iteration order, which need not match
            // insertion order.
            for (Map.Entry<String, String> entry : checkIds.entrySet()) {
                if (entry.getValue().equals("satskip")) {
                    key = entry.getKey();
                    String elementName = "check-id";
                    output.startElement(ns, elementName, elementName, new AttributesImpl());
                    value = key;
                    output.characters(value.toCharArray(), 0, value.length());
                    output.endElement(ns, elementName, elementName);
                }
            }
        }

        // For GBA runs, keys whose value is transmittalskip are written the same way, whether or
        // not rdfRunning is set.
        if ((checkIds.containsKey("gba"))) {
            String key;
            String value;
            for (Map.Entry<String, String> entry : checkIds.entrySet()) {
                if (entry.getValue().equals("transmittalskip")) {
                    key = entry.getKey();
                    String elementName = "check-id";
                    output.startElement(ns, elementName, elementName, new AttributesImpl());
                    value = key;
                    output.characters(value.toCharArray(), 0, value.length());
                    output.endElement(ns, elementName, elementName);
                }
            }
        }

        String elementName = "for-xmp-check";
        output.endElement(ns, elementName, elementName);
        // Findings written later by validate and reportFindings follow this report start event.
        elementName = "report";
        output.startElement(ns, elementName, elementName, new AttributesImpl());
    }

    /**
     * For a given file, returns true if the file is well-formed xml, false if it is not well-formed xml.
     * 
     * @param file the file to be checked for being well-formed xml
     * @return true if file is well-formed xml, false otherwise.
     */
    public final boolean isWellFormed(String file) {
        // Returns true only when a non-validating, namespace-aware parse finishes without any
        // exception; each failure, an unreadable file included, logs, adds its message to errors
        // and returns false.
        boolean retval = false;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);

        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The string is used as a system id, so it must be a URI or path the parser can open.
            reader.parse(new InputSource(file));
            retval = true;
        } catch (ParserConfigurationException e) {
            logger.error(null, e);
            // Messages stored here appear in the next validate report of this instance through
            // reportFindings.
            errors.put(e.getMessage(), "");

        } catch (SAXException e) {
            logger.error(null, e);
            errors.put(e.getMessage(), "");

        } catch (IOException e) {
            logger.error(null, e);
            errors.put(e.getMessage(), "");

        } catch (Exception e) {
            logger.error(null, e);
            errors.put(e.getMessage(), "");
        }

        return retval;
    }

    /**
     * Queues each RDF parse error of the file on output as a pending RDFParser error.
     */
    private static void writeRdfTriples(File file, XmlValidationFilter output) throws SAXException, FileNotFoundException, IOException {
        RdfValidator rdfValidator = new RdfValidator();
        rdfValidator.parseRdf(file);
        int rdfSize = rdfValidator.getParseErrors().size(); // to get triples size

        List<String> triples_errors = rdfValidator.getParseErrors();

        String urlresource;
        String tagname;

        for (int i = 0; i < rdfSize; i++) {
            // Each entry is split at its last "$" into resource and tag name, e.g. "res$title" is
            // reported as "res<title>".
            urlresource = triples_errors.get(i).substring(0, triples_errors.get(i).lastIndexOf("$"));
            tagname = triples_errors.get(i).substring(triples_errors.get(i).lastIndexOf("$") + 1);
            output.addPendingError(urlresource + "<" + tagname + ">", "RDFParser");
        }
    }

    /**
     * Writes each positioned error with its line:column, then each warning, then each
     * position-less error whose value is not a checkIds key, using that value as the check id.
     */
    private void reportFindings(Map<String, String> errs, Map<String, String> linesErrs, Map<String, String> linesWarns,
            XmlValidationFilter output) throws SAXException {
        String summary;
        // reporting only the errors those are not suppressed from the input.
        for (String lineError : linesErrs.keySet()) {
            summary = lineError;
            if (summary != null) {
                output.reportError(linesErrs.get(summary), "xml-parser", summary);
            }
        }

        for (String lineWarn : linesWarns.keySet()) {
            summary = lineWarn;
            // Warnings are keyed by message, so only the message is reported and the stored
            // position is not passed on.
            output.reportWarning(summary, "xml-parser", "");
        }

        // Iterates a copy of the keys because the catch blocks below add entries to errs during
        // the loop; entries added that way are not reported in this pass.
        for (Object error : new ArrayList<String>(errs.keySet())) {
            summary = (String) error;
            // An entry is suppressed when its stored value is a key of checkIds.
            if (!(checkIds.containsKey(errs.get(summary)))) {
                try {
                    output.reportError(summary, errs.get(error), "");
                } catch (SAXException saxe) {
                    errs.put(saxe.getMessage(), "");
                    logger.error("Not able to validate XML file");
                } catch (Exception e) {
                    logger.error(null, e);
                    errs.put(e.getMessage(), "");
                }

            }
        }
    }

}
