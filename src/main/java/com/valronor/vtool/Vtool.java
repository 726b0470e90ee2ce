/*
 * Runs one validation pass over a file, a folder tree or a dataset package and writes every
 * finding as SAX events to one log handler. process() picks the handler and calls processFile,
 * which opens the LogReport root. processFile then routes to fingerprint verification, the
 * inventory check, dataset processing, single-file processing or a recursive folder walk. For each
 * checked file, an FpChecker fingerprint decides whether a validator writes a fresh fingerprint or
 * only reports through the listener. In dataset runs the XML checks fill shared state
 * (hub_meta_data, hub_file, xml_metadata_list, articleNumberDoiMap, ttmlRoots) that the later PDF,
 * EPUB, SSF, image and VTT checks and the cross checks read, so XML files must be processed first.
 * Messages pool in dataset_error_list and are handed to DatasetValidator at the end; fp files not
 * registered in created_fp_list during the run are then deleted.
 */
package com.valronor.vtool;

import com.valronor.vtool.subtitle.ttml.Division;
import com.valronor.vtool.captions.ttml.TtmlValidator;
import com.valronor.vtool.vtt.VttValidator;
import com.valronor.vtool.checks.ContrastChecks;
import com.valronor.vtool.checks.NomChecker;
import com.valronor.vtool.settings.HtmlProcessor;
import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.epub.EpubValidator;
import com.valronor.vtool.fingerprint.FileScanner;
import com.valronor.vtool.fingerprint.FingerprintWriter;
import com.valronor.vtool.fingerprint.FingerprintWriter2;
import com.valronor.vtool.fingerprint.FpChecker;
import com.valronor.vtool.verify.FingerprintVerifier;
import com.valronor.vtool.html.HtmlValidator;
import com.valronor.vtool.jsoncheck.ValidationRunner;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.manifest.ManifestGenerator;
import com.valronor.vtool.validation3.ImageValidator;
import com.valronor.vtool.validation3.MediaFileChecker;
import com.valronor.vtool.pdf.PdfHandler;
import com.valronor.vtool.pythonvalidator.PythonHtmlValidator;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.report.XmlLogHandler;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.rules.ConditionEvaluator;
import com.valronor.vtool.report2.ReportGenerator;
import com.valronor.vtool.ssf.SsfValidator;
import com.valronor.vtool.text.TxtValidator;
import com.valronor.vtool.validation2.RdfValidator;
import com.valronor.vtool.validation2.TransmittalValidator;
import com.valronor.vtool.validation2.XmlValidator;
import com.valronor.vtool.gba.InventoryReport;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.zip.ZipException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class Vtool {

    //Declare a Logger    
    private static Logger LOGGER = LoggerFactory.getLogger(Vtool.class);
    /** Each TTML's root by its file name, for the VTT that getTTMLAsset pairs with it. */
    private Map<String, Division> ttmlRoots = new HashMap<String, Division>();
    /**
     * Set only through exceptionCount. createCheckByCheckReportXml and
     * createCheckByCheckReportpharma add this number to the error total when a validator returns
     * no result, so it stands for the errors of one unreadable XML.
     */
    private static int xml_exception_count;
    /**
     * Running error total for the current dataset or single-file run. processDatasetXml resets it
     * to zero, and every createCheckByCheckReport* method adds its result's errorCount.
     */
    private int total_error_count = 0;
    /**
     * Warning total kept alongside total_error_count, with the same reset in processDatasetXml and
     * the same additions from each per-file check.
     */
    private int total_warning_count = 0;
    /**
     * Receives every SAX event of the log. When a constructor is given null it stays null until
     * process() puts an XmlLogHandler here, so processFile must not be called directly on such an
     * instance before process().
     */
    private DefaultHandler listener = null;
    /**
     * Set in the constructor only when the XPath factory can be created. The queries use the "*:"
     * wildcard prefix and matches(), which are XPath 2.0 forms, so the XPath 2.0 factory named in
     * the constructor is needed.
     */
    private XPath xpath;
    /**
     * File whose validation result held hub or print information, or that was validated at stage
     * E300, or at O300 with wobl-covers in a non-EWXOCS ew-xcr run. PDF, EPUB and SSF checks get
     * it, and processDatasetXml clears it for each dataset.
     */
    private File hub_file = null;
    /**
     * Result document of the hub_file validation. When it is non-null, PDF and EPUB checks receive
     * its root element as dataset node, and processDataset runs the cross checks against it.
     */
    private Document hub_meta_data = null;
    /**
     * Set when the dataset root's xsi:schemaLocation ends with s250.xsd. processMLs then skips
     * every journal-issue transmittal.
     */
    private boolean S250_flag = false;
    /**
     * Message text mapped to a check id, to "Exception", or to "" when no id applies. Because the
     * message is the key, two identical messages count once. It is emptied after dsVal.addErrors
     * at the end of each dataset.
     */
    private final Map<String, String> dataset_error_list = new Hashtable<String, String>();
    public static Map<String, String> xhtml_error_list = new Hashtable<String, String>();
    /**
     * Metadata pooled from validated XMLs, keyed for example by "<pii>_authors", a wobl file name
     * or "<cover>_h". PdfHandler, ImageValidator and SsfValidator read it, so XML results must be
     * added before those checks run.
     */
    private final Map<String, String> xml_metadata_list = new Hashtable<String, String>();
    /**
     * Every fp file path a check registered in this run. processGba and processDatasetXml keep
     * these and delete the other collected files, and with nofp they delete these as well.
     */
    private final ArrayList<File> created_fp_list = new ArrayList<File>();
    /**
     * Root node of the decrypted config file read by setConfigVersion, or null when that file is
     * missing.
     */
    public static Node xmlConfigNode;
    public static boolean xmlConfigVersion = false;
    public static boolean xmlFileExistence = false;
    /**
     * Root of the decrypted severity config. changeSeverityDatasetErrorList looks up each check id
     * under its check elements; when this is null, severities stay unchanged.
     */
    public static Node xmlSeverityChangeConfigNode;
    public static boolean xmlSeverityConfigVersion = false;
    public static boolean xmlSeverityFileExistence = false;
    public static int xtml_error_count = 0;
    public static int xthml_warning_count = 0;
    /**
     * Shared across instances. For each hub-item of a serial-issue result it maps the hub-item PII
     * to "<articlenumber>;<position>", or to "no;<position>" when only pages are given. An S300
     * result later checks its article numbers against this map.
     */
    public static Map<String, String> articleNumberDoiMap = new HashMap<>();
    /**
     * DOM of the dataset file for checkDatasetFile. It is rebuilt only for datasets that parse and
     * are not in the tfs-2.0 namespace.
     */
    Document ds_dom = null;
    /**
     * Text of dataset-properties/dataset-action. PARTIAL-RELOAD turns on isPartialReload.
     */
    String dataset_action = null;
    /**
     * pagebreakDom from the last main.xml result in a single-file or folder run. It is passed with
     * pagebreak.xml, which is why main.xml is always validated before pagebreak.xml.
     */
    String pagebreak_dom_string = null;
    /**
     * True while the current dataset has dataset-action PARTIAL-RELOAD; pathnames may then also be resolved
     * as given instead of under the dataset folder.
     */
    boolean isPartialReload = false;
    /**
     * Document taken from out_dombuilder just before the ew-xcr cross check.
     */
    Document out_hub_metadata = null;
    /**
     * Builder created with the vt:out-hub-info root for ew-xcr datasets and passed to every XML,
     * PDF and CPC validator, so they can add to it. It is null for other runs.
     */
    XmlHelper out_dombuilder = null;
    /**
     * Plain files of the folder that processDirectory is walking. It is rebuilt on each call.
     */
    private ArrayList<File> fileArrayList = null;
    /**
     * Subfolders still to be walked by the current processDirectory call. Asset and dataset
     * processing remove folders from it (for example <name>.stripin, or the first segment of a
     * dataset pathname), so those folders are not walked again as plain folders. It stays null in
     * single-file runs.
     */
    private ArrayList<File> dirArrayList = null;
    XmlHelper domBuilder = new XmlHelper();
    FilesInfoXml debug_writer = new FilesInfoXml();
    /**
     * Written into fp file names as "_xsl" plus this value without dots, and passed to every
     * validator and FpChecker.
     */
    private String spec_version = "";
    private String vtool_version = "";
    /**
     * String-valued entries of the constructor arguments, such as file, log and commandline_args.
     * It is null if the arguments were null.
     */
    Map<String, String> params;
    /**
     * Non-string entries of the arguments, such as start_time (a Long) and skipbypii_list (a Map).
     */
    Map<String, Object> objectParams;

    /**
     * Errors counted so far in the current run; it restarts at zero for each dataset.
     */
    public int getTotalErrorCount() {
        return total_error_count;
    }

    public int getTotalWarningCount() {
        return total_warning_count;
    }


    /**
     * Constructs a Vtool from the given arguments.
     *
     * @param arguments command line arguments
     * @throws IOException if an I/O error occurs
     */
    public Vtool(Map<String, Object> arguments) throws IOException {
        // Both version keys must be present, since calling toString on a missing value throws
        // NullPointerException before any other setup.
        this(arguments.get("vtool_version").toString(), arguments.get("spec_version").toString(), arguments);
    }

    /**
     * Constructs a Vtool from the given versions and arguments.
     *
     * @param vtoolVersion vtool version
     * @param specVersion specification version
     * @param arguments command line arguments
     * @throws IOException if an I/O error occurs
     */
    public Vtool(String vtoolVersion, String specVersion, Map<String, Object> arguments) throws IOException {
        this(vtoolVersion, specVersion, arguments, null);
    }

    /**
     * Keeps the versions, splits the arguments by value type, loads the optional severity config
     * and creates the XPath evaluator. Failures are stored in dataset_error_list instead of being
     * thrown, so construction only fails on the declared IOException.
     */
    public Vtool(String vtool_version, String spec_version, Map<String, Object> arguments, DefaultHandler listener) throws IOException {
        this.vtool_version = vtool_version;
        this.spec_version = spec_version;

        // A null listener leaves the field unset, and process() then creates an XmlLogHandler.
        if (listener != null) {
            this.listener = listener;
        }

        if (arguments != null) {
            Map<String, String> stringParams = new HashMap<String, String>();
            Map<String, Object> objectParams = new HashMap<String, Object>();
            Map.Entry<String, Object> entry;

            // Only values that are String instances go to params. For example {file="a.xml",
            // start_time=5L} gives params {file=a.xml} and objectParams {start_time=5}.
            for (Map.Entry<String, Object> po : arguments.entrySet()) {
                entry = po;
                if (entry.getValue() instanceof String) {
                    stringParams.put(entry.getKey(), (String) entry.getValue());
                } else {
                    objectParams.put(entry.getKey(), entry.getValue());
                }
            }

            this.params = stringParams;
            this.objectParams = objectParams;
        }

        try {
            //Use Saxon's XPath implementation
            XPathFactory factory = XPathFactory.newInstance(
                    XPathConstants.DOM_OBJECT_MODEL,
                    "net.sf.saxon.xpath.XPathFactoryImpl",
                    ClassLoader.getSystemClassLoader());

            // Read severity change config file
            try {
                // Reads the file named by the severity.type.config system property. If that
                // property is absent, new File(null) throws NullPointerException, which the empty
                // catch swallows, so severities are simply not changed.
                setSeverityChangeConfigVersion("severity.type.config", "check.severity.config.version", "", "");
            } catch (Exception ex) {
                //do nothing
            }

            // Runs only when the factory was created. Any exception thrown earlier in this block
            // leaves xpath null.
            xpath = factory.newXPath();
        } catch (XPathFactoryConfigurationException ex1) {
            LOGGER.error("configuration error in an XPath factory environment");
            // The message is kept in dataset_error_list and reaches the log only if a dataset run
            // later hands that list to DatasetValidator.
            dataset_error_list.put("configuration error in an XPath factory environment : " + ex1.getMessage(), "Exception");
        } catch (Exception ex2) {
            LOGGER.error(ex2.getMessage());
            dataset_error_list.put(ex2.getMessage(), "");
        }
    }

    /**
     * Entry point. Any Throwable, Errors included, comes out as a ValidationException. Without a file
     * argument nothing is validated and no log document is started.
     */
    public void process() throws ValidationException {
        try {
            // params is the string map from the constructor, so "file" must have been passed as a
            // String.
            String inputFile = params.get("file");          

            if (listener == null) {          
                String outputLog = params.get("log");
                if (outputLog != null && !outputLog.equals("")) {
                    // Normalises the log name so that it always has exactly one .xml ending:
                    // "out.xml" and "out" both become "out.xml".
                    outputLog = outputLog.replaceFirst("\\.xml$", "");
                    outputLog += ".xml";
                    listener = new XmlLogHandler(new File(outputLog).getAbsoluteFile());
                } else {
                    // With no log argument, the handler is made without a target file.
                    listener = new XmlLogHandler();
                }
            }

            // An empty or missing file argument validates nothing, and no log document is started.
            if (inputFile != null && !inputFile.equals("")) {
                processFile(new File(inputFile).getAbsoluteFile(), params);
            }
        } catch (Throwable ex) {
            throw new ValidationException(ex);
        }
    }

    void processFile(File xmlFile, Map<String, String> objectMap)
            throws SAXException, ValidationException, XPathExpressionException, IOException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception {
        // The option flags below are found by substring search, so this string needs a space
        // before and after each option; " -v " does not match "-v" at the very start.
        String cmdLineArgs = objectMap.get("commandline_args");

        LOGGER.info("Running vtool on the file: " + xmlFile);
        if (!xmlFile.exists()) {
            throw new ValidationException(xmlFile + " does not exist");
        }

        long start = 0;

        // start_time, a Long, is read from objectParams; without it displayTime is not called.
        if (objectParams.containsKey("start_time")) {
            start = (Long) objectParams.get("start_time");
        }

        listener.startDocument();

        // Adds a stylesheet instruction so the log opens through ViewLog.xsl.
        listener.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"ViewLog.xsl\"");

        AttributesImpl atts = new AttributesImpl();

        // Declares the vt prefix on the root element for the elements that validators write later.
        atts.addAttribute("", "xmlns:vt", "xmlns:vt", "CDATA","http://www.valronor.com/xml/apps/qc/v");

        String name = xmlFile.toString();

        // & must be escaped first; escaping it after < would turn &lt; into &amp;lt;. a&<b becomes
        // a&amp;&lt;b.
        name = name.replaceAll("&", "&amp;");

        name = name.replaceAll("<", "&lt;");

        // Escapes double quotes so the path can sit inside the quoted filename attribute.
        name = name.replaceAll("\"", "&quot;");

        atts.addAttribute("", "filename", "filename", "CDATA", name);

        listener.startElement("", "LogReport", "LogReport", atts);

        // Fingerprint verification replaces validation entirely; the method returns right after
        // FingerprintVerifier.finish.
        if (params.containsKey("fpverify")) {
            processFpVerification(xmlFile, params.get("commandline_args"));
            return;
        }

        boolean satelliteFlag = false;
        boolean xhtmlFlag = false;
        boolean rdfFlag = false;
        boolean verboseFlag = false;
        // Each option must be padded with spaces, so " -satellite " is found but "-satellites" is
        // not.
        if (cmdLineArgs.contains(" -satellite ")) {
            satelliteFlag = true;
        }
        if (cmdLineArgs.contains(" -xhtml ")) {
            xhtmlFlag = true;
        }
        if (cmdLineArgs.contains(" -rdf ")) {
            rdfFlag = true;
        }
        if (cmdLineArgs.contains(" -v ")) {
            verboseFlag = true;
        }

        // The inventory check runs first. A dataset.xml given with cct is still processed as a
        // dataset below, while any other input stops after this check.
        if (objectMap.containsKey("cct")) {
            processCct(xmlFile, objectMap, cmdLineArgs);
        }

        // Lowercasing lets "Dataset.XML" or "abc_dataset.xml" take the dataset path; only the end
        // of the name is tested.
        if (xmlFile.getName().toLowerCase().matches(".*dataset[.]xml$")) {
            processDatasetXml(xmlFile, objectMap);
        } else if (!objectMap.containsKey("cct")) {
            // Whether the path is a file or a folder decides between single-file checks and the
            // folder walk or GBA checks.
            if (xmlFile.isFile()) {
                // Single file, check then for main or pagebreak
                processMainPageBreakXml(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag);
            } else {
                // Sub folders
                if(objectMap.containsKey("gba")) {
                    // The gba value names a folder that is handed on to InventoryReport.
                    File gbaFolder = new File(objectMap.get("gba"));
                    processGba(gbaFolder, xmlFile, objectMap, params.get("commandline_args"));
                }
                else {
                    processDirectory(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag);
                }
            }
        }
        listener.endElement("", "LogReport", "LogReport");

        listener.endDocument();

        // start stays 0 when no start_time was given, and then no timing is printed.
        if (start != 0) {
            displayTime(start);
        }
    }

    /**
     * Checks a GBA delivery. It runs an inventory check of the whole input folder against its own
     * fingerprint, validates each top-level .xml as a transmittal, and finally deletes collected
     * files that this run did not register.
     */
    void processGba(File gbaFolder, File inputFolder, Map<String, String> objectMap, String cmdLineArgs)  throws ParserConfigurationException, IOException, SAXException, ValidationException {
        FileScanner fileScanner;
        File sourceFolder = inputFolder;
        File fpFile = null;
        boolean fpFlag = false;
        boolean fpFlagForGba = false;

        // Get the article id folder
        File[] articleidfolders = inputFolder.listFiles((File dir, String name) -> {
            if ((!name.equals("fp")) && (dir.isDirectory()) && (!dir.isHidden()) && (name.matches("[0-9]{13}"))) {
                return true;
            }
            return false;
        });

        // Only the first accepted folder is used. listFiles gives no fixed order, so with several
        // such folders the choice is not predictable; with none, the input folder itself is
        // scanned.
        if(articleidfolders.length > 0) {
            sourceFolder = articleidfolders[0];
        }

        ArrayList<File> fileArray = new ArrayList<File>();

        if(sourceFolder != null && !sourceFolder.getName().equals("")) {
            fileScanner = new FileScanner();
            fileArray = fileScanner.collectFiles(sourceFolder);
        }

        // The GBA fingerprint is taken for the input folder, located relative to the source
        // folder, and registered so cleanup keeps it.
        FpChecker gbaFpChecker = processFpFile(inputFolder, sourceFolder);
        File gbaFpFile = gbaFpChecker.getFpFile();

        // forcecheck, or a missing fp file, keeps fpFlagForGba false, so the inventory report is
        // written with a new fingerprint.
        if(!objectMap.containsKey("forcecheck") && gbaFpFile.exists()) {
           fpFlagForGba = gbaFpChecker.isUnchanged(cmdLineArgs);
        }

        // Passes the GBA folder on so that InventoryReport can compare against it.
        createCheckByCheckReportZip(inputFolder, gbaFpFile, cmdLineArgs, fpFlagForGba, objectMap, null, gbaFolder);

        File[] files = inputFolder.listFiles();

        // loop through each xml file in GBA folder
        for(int i = 0; i < files.length; i++) {
            File dir = files[i];
            // Only files directly in the input folder whose names end with .xml are validated
            // here; subfolders are not walked.
            if(dir.getName().endsWith(".xml")) {
                //Make an individual fp file
                FpChecker fpChecker = processFpFile(dir, sourceFolder);
                fpFile = fpChecker.getFpFile();
                // Reset for each XML so that one file's fingerprint state does not carry over to
                // the next.
                fpFlag = false;

                if(!objectMap.containsKey("forcecheck") && fpFile.exists()) {
                   fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }

                // transMittalParse gives a TransmittalValidator in its second mode. It receives
                // fpFlagForGba, not this file's fpFlag, as the validate argument, while the writer
                // choice uses this file's fpFlag.
                transMittalParse(fpFlag, false, false, dir, cmdLineArgs, fpFile, spec_version, vtool_version).validate(dir, objectMap, null, null, null, spec_version, false, false, "", fpFlagForGba, fpFile, null, null, false, null, false, false, false, false, true);
            }
        }

        // Keep the fp files created in this run
        for(int i = 0; i < created_fp_list.size(); i++) {
            // Removes this run's fp files from the deletion list, so only files not registered by
            // this run remain.
            if(fileArray.contains(created_fp_list.get(i))) {
                fileArray.remove(created_fp_list.get(i));
            }
        }

        //deletes all the other files from fp folder
        for(int i = 0; i < fileArray.size(); i++) {
            // Files whose names contain .json are never deleted by this loop.
            if(!fileArray.get(i).getName().contains(".json")) {
                fileArray.get(i).delete();
                File checkint = fileArray.get(i).getParentFile();
                // An fp folder left empty by the deletion is removed too.
                if(checkint.getName().equals("fp") && (checkint.listFiles().length == 0)) {
                    checkint.delete();
                }
            }
        }

        // With nofp, the GBA fingerprint is deleted when it was newly written. The second call
        // covers only the fp file and flag of the last XML from the loop.
        deleteFpIfNoFP(objectMap, fpFlagForGba, gbaFpFile);
        deleteFpIfNoFP(objectMap, fpFlag, fpFile);
    }

    /**
     * Runs the inventory report on the input as a whole, using a fingerprint of the input itself,
     * without GBA folder comparison.
     */
    void processCct(File xmlFile, Map<String, String> objectMap, String cmdLineArgs)  throws ParserConfigurationException, IOException, SAXException, ValidationException {
        FpChecker fpChecker;
        File fpFile;
        boolean fpFlag = false;

        fpChecker = processFpFile(xmlFile);
        fpFile = fpChecker.getFpFile();

        if(!objectMap.containsKey("forcecheck") && fpFile.exists()) {
           fpFlag = fpChecker.isUnchanged(cmdLineArgs);
        }

        createCheckByCheckReportZip(xmlFile, fpFile, cmdLineArgs, fpFlag, objectMap, null, null);
    }


    /**
     * Walks a folder tree: files of the current level first, then each subfolder, skipping "fp"
     * folders. Every call replaces both list fields, so they always describe the folder being
     * walked.
     */
    void processDirectory(File xmlFile, Map<String, String> objectMap, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag) throws XPathExpressionException, ValidationException, SAXException, IOException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception {
        dirArrayList = new ArrayList<File>();
        fileArrayList = new ArrayList<File>();
        // Starting from the top of the project sub folders
        if (xmlFile.isDirectory()) {
            File files[] = xmlFile.listFiles();
            int filelenght = files.length;
            for (int i = 0; i < filelenght; i++) {
                // Only folders go to the recursion list, and only regular files to the file list;
                // other entries are ignored.
                if (files[i].isDirectory() && !files[i].getName().equals("fp")) {
                    dirArrayList.add(files[i]);
                } else if (files[i].isFile()) {
                    fileArrayList.add(files[i]);
                }
            }                        
        }                  
        // The explicit iterator is needed because itr.remove drops entries while looping.
        for (Iterator<File> itr = fileArrayList.iterator(); itr.hasNext();) {
            File file = itr.next();

            Boolean flag = false;

            // Avoid processing main and pagebreak twice when both are present
            if (file.getName().toLowerCase().equals("main.xml")) {
                File ftemp = new File(file.getParentFile(), "pagebreak.xml");
                if (fileArrayList.contains(ftemp)) {
                    itr.remove();
                    flag = true;
                }
            }

            if (file.getName().toLowerCase().equals("pagebreak.xml")) {
                File ftemp = new File(file.getParentFile(), "main.xml");
                if (fileArrayList.contains(ftemp)) {
                    itr.remove();
                    flag = true;
                }
            }

            if (!flag) {
                // A dataset file in a folder gets full dataset processing, and its listed
                // subfolders are dropped from dirArrayList through removeFromDirectory before the
                // recursion below.
                if (file.getName().toLowerCase().matches(".*dataset[.]xml$")) {
                    processDatasetXml(file, objectMap);
                } else {
                    processMainPageBreakXml(file, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag);
                }
            }
        }
        
        // Subfolders are walked only after every file of this level, so a dataset at this level
        // can remove its asset folders first.
        for (File dfile : dirArrayList) {
            processDirectory(dfile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag);
        }
    }

    /**
     * Runs one dataset package with fresh counters and parser settings. After the run, it deletes
     * the files collected from the dataset's folder that were not registered as fp files of this
     * run, and with nofp it deletes the registered ones as well.
     */
    void processDatasetXml(File dXmlFile, Map<String, String> objectMap)
            throws ValidationException, IOException, SAXException, ParserConfigurationException {     
        // Counts restart for each dataset, so every dataset report shows only its own totals.
        total_error_count = 0;
        total_warning_count = 0;
        // Get dataset folder to take fp of fp folder where dataset file resides
        FileScanner fileScanner;
        ArrayList<File> fileArray = new ArrayList<>();

        File dfile = dXmlFile.getParentFile();

        if (dfile != null && !dfile.getName().equals("")) {
            fileScanner = new FileScanner();
            // The list is taken before processing, so fp files written during the run are not in
            // it unless they existed before.
            fileArray = fileScanner.collectFiles(dfile);
        }

        // Dataset xml file found so process file and write result in log file      
        LOGGER.info("Processing...   " + dXmlFile);
     
        //initialize stacks from the static parser settings 
        ParserSettings pStgs = ParserSettings.getInstance();
        // ParserSettings is a shared instance; reset clears what an earlier dataset stored there.
        pStgs.reset();
        hub_meta_data = null;
        hub_file = null;
        S250_flag = false;
        // Clears the per-dataset state that processDataset sets again from this package.
        isPartialReload = false;

        //process the dataset
        processDataset(dXmlFile, objectMap);

        if (objectMap.containsKey("debug")) {
            // Writes the debug output after the dataset so it covers every file the dataset
            // touched.
            debug_writer.write(objectMap.get("debug"), listener);
        }
        
        //Keep the fp files created in this run
        for (int i = 0; i < created_fp_list.size(); i++) {
            if (fileArray.contains(created_fp_list.get(i))) {
                fileArray.remove(created_fp_list.get(i));
            }
        }

        //Deletes all the other files from fp folder
        for (int i = 0; i < fileArray.size(); i++) {
            // Any collected file not registered this run is deleted, not only stale fingerprints,
            // so only files in the registered list survive.
            fileArray.get(i).delete();

            File checkint = fileArray.get(i).getParentFile();
            if (checkint.getName().equals("fp") && (checkint.listFiles().length == 0)) {
                checkint.delete();
            }
        }

        // With nofp, even this run's fingerprints are removed, together with their fp folder once
        // it is empty.
        if (objectMap.containsKey("nofp")) {

            Iterator<File> it = created_fp_list.iterator();
            File file = null;
            File check = null;
            while (it.hasNext()) {
                file = it.next();
                if (file != null) {
                    check = file.getParentFile();
                    if (file.exists()) {
                        file.delete();
                        if ("fp".equals(check.getName()) && (check.listFiles().length == 0)) {
                            check.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches the exact lowercase name only, so "PageBreak.xml" is handled as an ordinary file.
     */
    boolean checkPageBreakXml(File checkFile) {
        boolean flag = false;
        if (checkFile.getName().equals("pagebreak.xml")) {
            flag = true;
        }
        return flag;
    }

    /**
     * Validates one file, keeping main.xml before pagebreak.xml so that main's pagebreakDom is
     * stored before pagebreak needs it. With a non-default apollo-service it then writes an
     * encrypted manifest.
     */
    void processMainPageBreakXml(File xmlFile, Map<String, String> objectMap, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag) throws XPathExpressionException, ValidationException, SAXException, IOException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception {
     
        boolean insert_flag = false;     

        if (xmlFile.isFile()) {
            insert_flag = checkPageBreakXml(xmlFile);
            // Both files of a pair get insert_flag true, so the validator knows it is working on a
            // main and pagebreak pair.
            if (insert_flag) {
                // Process main.xml if exists first
                File main_file = new File(xmlFile.getParent(), "main.xml");
                boolean main_exists = main_file.exists();
                if (main_exists) {
                    // A missing main.xml leaves pagebreak.xml checked alone with the
                    // pagebreak_dom_string kept from any earlier main.xml.
                    processIndividualFile(main_file, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, insert_flag);
                }
                // Process pagebreak.xml then
                processIndividualFile(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, insert_flag);
            } else if (xmlFile.getName().equals("main.xml")) {

                // Check if pagebreak.xml exists then we need to process 
                // main.xml followed by pagebreak.xml
                File pagebreak_file = new File(xmlFile.getParent(), "pagebreak.xml");
                boolean pagebreak_exists = pagebreak_file.exists();
                // pagebreak_exists doubles as the insert flag, so a lone main.xml is validated
                // with insert_flag false.
                if (pagebreak_exists) {
                    processIndividualFile(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, pagebreak_exists);
                    processIndividualFile(pagebreak_file, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, pagebreak_exists);
                } else {
                    // It is only main.xml so process it
                    processIndividualFile(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, pagebreak_exists);
                }
            } else {
                processIndividualFile(xmlFile, objectMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, insert_flag);
            }
        }

        // The manifest is written only when apollo-service is given and is not "default".
        if (objectMap.containsKey("apollo-service")) {

            String apollo_service = objectMap.get("apollo-service");
            if (!apollo_service.equals("default")) {
                ManifestGenerator mg = new ManifestGenerator();
                String strLog = objectMap.get("log");

                if (strLog != null && !"".equals(strLog)) {
                    // The manifest goes next to the log file. For a log name without a folder,
                    // getParentFile is null, and new File(null, name) then resolves against the
                    // working directory.
                    File dir = new File(strLog).getParentFile();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
                    // The name follows the pattern vtool-mnf-yyyy-MM-dd-HHmmss.json, so runs in
                    // the same second write to the same file.
                    File manifest_file = new File(dir, "vtool-mnf-" + sdf.format(new Timestamp(System.currentTimeMillis())) + ".json");

                    try {
                        ManifestBuilder mb = ManifestBuilder.getInstance();
                        Map m = mb.getManifest();

                        // Nothing is written unless XML, image or PDF metadata was gathered into
                        // the shared ManifestBuilder.
                        if (m.containsKey("xml-metadata") || m.containsKey("image-metadata") || m.containsKey("pdf-metadata")) {
                            mg.generate(m, manifest_file);

                            //Encrypt the manifest file
                            RsaCipher rsa = new RsaCipher();
                            String encrypted = rsa.encrypt(FileUtils.readFileToString(manifest_file, "UTF-8"));
                            // The plain JSON is overwritten with its RSA-encrypted text, so only
                            // the encrypted form stays on disk.
                            FileUtils.writeStringToFile(manifest_file, encrypted);
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        LOGGER.error(null,ex);                       
                    }catch (Exception ex) {
                        LOGGER.error(ex.getMessage());
                        dataset_error_list.put(ex.getMessage(), "");
                    }
                }
            }            
        }         
    }

    /**
     * Registers the fingerprint path in created_fp_list so the dataset and GBA cleanup keep it.
     */
    private FpChecker processFpFile(File xmlFile) {
        FpChecker checkFiles = new FpChecker(xmlFile, spec_version, vtool_version);
        File fpFile = checkFiles.getFpFile();
        created_fp_list.add(fpFile);
        return checkFiles;
    }

    /**
     * Same as the single-argument form, but the fingerprint is located relative to tempFile, which
     * processGba uses to place GBA fingerprints with the article folder.
     */
    private FpChecker processFpFile(File xmlFile, File tempFile) {
        FpChecker checkFiles = new FpChecker(xmlFile, tempFile, spec_version, vtool_version);
        File fpFile = checkFiles.getFpFile();
        created_fp_list.add(fpFile);
        return checkFiles;
    }

    // Process a single file according to its type
    void processIndividualFile(File xmlFile, Map<String, String> objectMap, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag, boolean insert_flag) throws XPathExpressionException, ValidationException, SAXException, IOException, ProcessingException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception {
        // Routes one file by name, MIME type and flags to one validator. The branch order decides
        // ties: any name ending in xml or kml is taken by the XML branch even with led, and led
        // HTML is checked before plain HTML.
        String cmdLineArgs = objectMap.get("commandline_args");
        XmlValidationFilter assetResult = null;
        FpChecker fpChecker;
        File fpFile;
        boolean fpFlag = false;
        boolean printXML = false;
        boolean grantXML = false;
        String mimeType;
        String guessType;
        boolean standalone = false;

        // skip if the folder is fp
        if (!xmlFile.getName().equals("fp")) {
            LOGGER.info("Processing...   " + xmlFile);
            // The copy lets flags such as grant_namespace or stripin be added per file without
            // changing the caller's map.
            Map<String, String> trMap = new HashMap<String, String>(objectMap);
            //mime and guess type
            mimeType = getFileMimeType(xmlFile);
            guessType = getGuessContentType(xmlFile);

            // To Check for File Type and Different DTD's 
            if (xmlFile.getName().endsWith("kml") ||                                                                 // KML
                    xmlFile.getName().endsWith("xml") ||                                                                 // XML
                    mimeType.equals("xml") && !xmlFile.getName().endsWith("pdf") && !trMap.containsKey("led")) {         // For ML                            
                String tempString;
                boolean plainflag = false;
                //check for ap-cpc only leads to processCPC
                if (trMap.containsKey("ap-cpc")) {
                    this.processCPC(xmlFile, trMap, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, insert_flag);
                    return;
                }
                try {
                    // Only the first 1000 bytes are read; a shorter file leaves zero bytes after
                    // its end, and the markers below are searched in that text only.
                    byte buffer[] = new byte[1000];
                    try (InputStream stream = new FileInputStream(xmlFile)) {
                        stream.read(buffer);
                    }
                    tempString = new String(buffer, "UTF-8");                   
                    // KML files are always treated as standalone, whatever their declaration says.
                    if (tempString.contains("standalone=\"yes\"") || xmlFile.getName().endsWith(".kml")) {                             
                        standalone = true;
                    }
                    // Plain means no DOCTYPE, no satellite or xhtml option, none of the TTML,
                    // print or grant namespaces, and not KML. It is the only case where xml_check
                    // stays false.
                    if (!tempString.contains("<!DOCTYPE")
                            && !trMap.containsKey("satellite")
                            && !trMap.containsKey("xhtml")
                            && !tempString.contains("http://www.w3.org/ns/ttml")
                            && !tempString.contains("http://www.valronor.com/xml/schema/transport/print-1.")
                            && !tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0")
                            && !tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1")
                            && !xmlFile.getName().endsWith(".kml")) {                                                   // Plain XML fileType
                        plainflag = true;                            
                    } else {
                        // Only the first matching case applies. A file with a DOCTYPE but no
                        // satellite or xhtml option matches none of them and keeps every flag at
                        // its default.
                        if (tempString.contains("<!DOCTYPE") && trMap.containsKey("satellite")) {
                            // Satellite XML with DTD
                            satelliteFlag = false;                                
                        } else if (!tempString.contains("<!DOCTYPE") && tempString.contains("http://www.w3.org/ns/ttml")) {
                            // TTML XML fileType
                            verboseFlag = true;
                        } else if (tempString.contains("<!DOCTYPE") && trMap.containsKey("xhtml")) {
                            // XHTML XML fileType
                            xhtmlFlag = false;
                        } else if (!tempString.contains("<!DOCTYPE") && tempString.contains("http://www.valronor.com/xml/schema/transport/print-1.")) {
                            // PRINT XML fileType        
                            printXML = true;
                        } else if (!tempString.contains("<!DOCTYPE") && (tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0") || tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1"))) {
                            // grant-4.0,4.1 XML fileType        
                            grantXML = true;
                            // Grant files also count as print XML, so both flags reach the
                            // validator.
                            printXML = true;
                            if(tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0")){
                               trMap.put("grant_namespace", "http://www.valronor.com/xml/schema/grant/grant-4.0"); 
                            }
                            // Checked after 4.0, so a header mentioning both namespaces leaves the
                            // 4.1 value.
                            if(tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1")){
                               trMap.put("grant_namespace", "http://www.valronor.com/xml/schema/grant/grant-4.1"); 
                            }
                        }                                                                                         
                    }                   
                } catch (IOException ex1) {
                    // Sniffing failures leave plainflag false, so the file is validated as
                    // non-plain XML.
                    LOGGER.error("Not able to identify DTD and schema for XML file");
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                    dataset_error_list.put(e.getMessage(), "");
                }
               
                //Make an individual fp file              
                fpChecker = processFpFile(xmlFile);
                fpFile = fpChecker.getFpFile();
                // forcecheck, or a missing fp file, keeps fpFlag false, which makes the validator
                // write a fresh fingerprint.
                if (!trMap.containsKey("forcecheck") && fpFile.exists()) {
                    fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }

                boolean xml_check = false;
                if(!plainflag) {
                   xml_check = true; 
                }
                             
                //Validate xml files            
                assetResult = createCheckByCheckReportXml(false, xmlFile, fpFile, trMap, cmdLineArgs, null, null, spec_version, printXML, insert_flag, pagebreak_dom_string, fpFlag, debug_writer, null, plainflag, null, satelliteFlag, xhtmlFlag, rdfFlag, standalone, verboseFlag, grantXML, xml_check);
                 
                // Keep the pagebreak dom of main.xml
                if (assetResult != null) {
                    if (xmlFile.getName().equals("main.xml")) {
                        // Only a main.xml result replaces the stored value, which a later
                        // pagebreak.xml receives.
                        pagebreak_dom_string = assetResult.pagebreakDom;
                    }
                }
                
                // To Process Stripin assets and Spawn assets
                String xmlName = "";
                File folder = xmlFile.getParentFile();

                // The base name drives the sibling asset folders: for article.xml these are
                // article.print, article.assets and article.stripin.
                int i = xmlFile.getName().lastIndexOf('.');

                if (i >= 0) {
                    xmlName = xmlFile.getName().substring(0, i);
                }
                
                //AP_CPC processing
                if (trMap.containsKey("ap-cpc")) {
                    trMap.put("assettype", "MASTER");
                    // listFiles returns null for a missing folder; processStripinAssets then does
                    // nothing.
                    File ma[] = new File(folder + "/" + xmlName + ".print").listFiles();
                    processStripinAssets(ma, trMap, cmdLineArgs);
                    if (dirArrayList != null) {
                        // Removing the folder keeps processDirectory from walking it a second time
                        // as a plain folder; in single-file runs the list is null.
                        dirArrayList.remove(new File(folder + "/" + xmlName + ".print"));
                    }
                    trMap.remove("assettype");

                }

                if (trMap.containsKey("spawn")) {
                    if (trMap.containsKey("ap-cpc")) {
                        trMap.put("assettype", "MAIN");
                    }
                    File ml[] = new File(folder + "/" + xmlName + ".assets").listFiles();
                    processStripinAssets(ml, trMap, cmdLineArgs);
                    File pm[] = new File(folder + "/" + xmlName + ".stripin").listFiles();
                    // The stripin marker is set only while the .stripin files are checked, so
                    // .assets files do not get it.
                    trMap.put("stripin", "a");
                    processStripinAssets(pm, trMap, cmdLineArgs);
                    trMap.remove("stripin");
                    if (dirArrayList != null) {
                        dirArrayList.remove(new File(folder + "/" + xmlName + ".stripin"));
                        dirArrayList.remove(new File(folder + "/" + xmlName + ".assets"));
                    }
                    if (trMap.containsKey("ap-cpc")) {
                        trMap.remove("assettype");
                    }
                }

                // With stripin but no spawn, only the .stripin folder is checked.
                if (trMap.containsKey("stripin") && !trMap.containsKey("spawn")) {
                    File st[] = new File(folder + "/" + xmlName + ".stripin").listFiles();
                    processStripinAssets(st, trMap, cmdLineArgs);
                    if (dirArrayList != null) {
                        dirArrayList.remove(new File(folder + "/" + xmlName + ".stripin"));
                    }
                }

                if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);
                }                

                // With nofp, a fingerprint newly written for this file is removed again.
                deleteFpIfNoFP(trMap, fpFlag, fpFile);

            } else if (mimeType.equals("pdf") || xmlFile.getName().endsWith("pdf")) {  // For PDF
                fpChecker = processFpFile(xmlFile);
                fpFile = fpChecker.getFpFile();

                if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                   fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }

                createCheckByCheckReportPdf(Boolean.FALSE, xmlFile, fpFile, trMap, cmdLineArgs, null, null, null, null, fpFlag, debug_writer, null);

                if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);
                }
                
                deleteFpIfNoFP(trMap, fpFlag, fpFile);
            } else if (mimeType.equals("image") || (guessType != null && (guessType.equals("application/postscript") || guessType.equals("image/png")))) {  // For IMAGE                
                fpChecker = processFpFile(xmlFile);
                fpFile = fpChecker.getFpFile();

                if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                   fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }

                createCheckByCheckReportImage(xmlFile, fpFile, trMap, cmdLineArgs, fpFlag, debug_writer, null, null, null);
                if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);
                }
                
                deleteFpIfNoFP(trMap, fpFlag, fpFile);
            }else if((xmlFile.getName().endsWith(".json") || xmlFile.getName().endsWith(".txt")) && trMap.containsKey("vjson")){
                   fpChecker = processFpFile(xmlFile);
                   fpFile = fpChecker.getFpFile();

                   if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                      fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                   }
                   this.createCheckByCheckReportJson(xmlFile, fpFile, cmdLineArgs, fpFlag, trMap, debug_writer);
                   if (trMap.containsKey("debug")) {
                      debug_writer.write(trMap.get("debug"), listener);
                   }                   
            } else if(xmlFile.getName().endsWith(".json") && trMap.containsKey("cpld")){
                  fpChecker = processFpFile(xmlFile);
                  fpFile = fpChecker.getFpFile();

                  if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                    fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                  }
                  this.createCheckByCheckReportJson(xmlFile, fpFile, cmdLineArgs, fpFlag, trMap, debug_writer);
                  if (trMap.containsKey("debug")) {
                      debug_writer.write(trMap.get("debug"), listener);
                  }                      
            }else if((xmlFile.getName().endsWith(".html") || xmlFile.getName().endsWith(".htm")) && trMap.containsKey("led")){
                 fpChecker = processFpFile(xmlFile);
                 fpFile = fpChecker.getFpFile();

                 if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                   fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                 }             
                 this.createCheckByCheckReportPython(xmlFile, fpFile, cmdLineArgs, fpFlag, trMap, debug_writer);
                 if (trMap.containsKey("debug")) {
                     debug_writer.write(trMap.get("debug"), listener);
                 }
                 deleteFpIfNoFP(trMap, fpFlag, fpFile);
            } else if (xmlFile.getName().endsWith(".ttl") && trMap.containsKey("shacl")) { // SHACL
                 fpChecker = processFpFile(xmlFile);
                 fpFile = fpChecker.getFpFile();

                 if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                    fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                 }             
                 this.createCheckByCheckReportShacl(xmlFile, fpFile, cmdLineArgs, fpFlag, trMap, debug_writer);
                 if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);                                        
                 }
                 deleteFpIfNoFP(trMap, fpFlag, fpFile);
            } else if ((xmlFile.getName().endsWith(".html") || xmlFile.getName().endsWith(".htm")) && !trMap.containsKey("xhtml")) { // HTML  
                fpChecker = processFpFile(xmlFile);
                fpFile = fpChecker.getFpFile();

                if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                  fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }             
                this.createCheckByCheckReportHtml(xmlFile, fpFile, cmdLineArgs, fpFlag, trMap, debug_writer);
                if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);                                        
                }
                deleteFpIfNoFP(trMap, fpFlag, fpFile);
            } else if (xmlFile.getName().endsWith(".epub") && mimeType.equals("zip")) {
                fpChecker = processFpFile(xmlFile);
                fpFile = fpChecker.getFpFile();

                if(!trMap.containsKey("forcecheck") && fpFile.exists()) {
                  fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                }             

                this.createCheckByCheckReportEpubChecker(xmlFile, fpFile, trMap, cmdLineArgs, fpFlag, debug_writer);
                
                if (trMap.containsKey("debug")) {
                    debug_writer.write(trMap.get("debug"), listener);
                }
                
                deleteFpIfNoFP(trMap, fpFlag, fpFile);
            } else {              
                  LOGGER.error("Not an appropriate input file");
                  // Unmatched files are still reported through MediaFileChecker with the guessed
                  // type, so each input gets a log entry.
                  createCheckByCheckReportInvalid(xmlFile, guessType, trMap, cmdLineArgs, false);
            }           
        }
    }

    /**
     * Runs only for a fingerprint that was not already unchanged, when nofp is given.
     */
    private void deleteFpIfNoFP(Map<String, String> objectMap, boolean fpFlag, File fpFile) {
        // Remove the fp file if fpFlag not found and -nofp is given
        if(!fpFlag && objectMap.containsKey("nofp") && fpFile != null) {
            if(fpFile.exists()) {
                fpFile.delete();
            }
            // If fp folder found then delete that also
            if(fpFile.getParentFile().exists()) {
                // File.delete removes a folder only when it is empty, so the fp folder stays while
                // other fingerprints remain.
                fpFile.getParentFile().delete();
            }
        }
    }

    //From processIndividualFile - AP_CPC Files    
    private void processCPC(File xmlFile, Map<String, String> objectMap, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag, boolean insert_flag) throws ValidationException, IOException, SAXException, XPathExpressionException {      
        String cmdLineArgs = objectMap.get("commandline_args");
        FpChecker fpChecker;
        File fpFile;
        boolean fpFlag = false;
        boolean printXML = false;
        boolean plainflag = false;
        boolean grantXML = false;
        boolean standalone = false; 
        if (!xmlFile.getName().equals("fp")) {
            Map<String, String> trMap = new HashMap<String, String>(objectMap);
            try {
                String tempString;
                // Same 1000-byte header test as in processIndividualFile, except that TTML is not
                // looked for here.
                byte buffer[] = new byte[1000];
                try (InputStream stream = new FileInputStream(xmlFile)) {
                    stream.read(buffer);
                }
                tempString = new String(buffer, "UTF-8");
                if (tempString.contains("standalone=\"yes\"") || xmlFile.getName().endsWith(".kml")) {
                    standalone = true;
                }                
                if (!tempString.contains("<!DOCTYPE")
                        && !trMap.containsKey("satellite")
                        && !trMap.containsKey("xhtml")
                        && !tempString.contains("http://www.valronor.com/xml/schema/transport/print-1.")
                        && !tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0")
                        && !tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1")
                        && !xmlFile.getName().endsWith(".kml")) {
                    plainflag = true;                                       
                } else {
                    if (tempString.contains("<!DOCTYPE") && trMap.containsKey("satellite")) {
                        // Satellite XML with DTD
                        satelliteFlag = false;
                    } else if (tempString.contains("<!DOCTYPE") && trMap.containsKey("xhtml")) {
                        // XHTML XML fileType
                        xhtmlFlag = false;
                    } else if (!tempString.contains("<!DOCTYPE") && tempString.contains("http://www.valronor.com/xml/schema/transport/print-1.")) {
                        // PRINT XML fileType        
                        printXML = true;
                    }  else if (!tempString.contains("<!DOCTYPE") && (tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0") ||
                            tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1"))) {
                        // grant-4.0,4.1 XML fileType        
                        grantXML = true;
                        printXML = true;
                        if(tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.0")){
                          trMap.put("grant_namespace", "http://www.valronor.com/xml/schema/grant/grant-4.0");                  
                        }
                        if(tempString.contains("http://www.valronor.com/xml/schema/grant/grant-4.1")){
                          trMap.put("grant_namespace", "http://www.valronor.com/xml/schema/grant/grant-4.1");                  
                        }
                    }
                }                
            } catch (IOException ex1) {             
               LOGGER.error("Not able to identify DTD and schema for XML file");
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                dataset_error_list.put(e.getMessage(), "");
            }                      
            //Make an individual fp file for AP_CPC
            fpChecker = processFpFile(xmlFile);
            fpFile = fpChecker.getFpFile();                 
            if (!trMap.containsKey("forcecheck") && fpFile.exists()) {
                fpFlag = fpChecker.isUnchanged(cmdLineArgs);
            }
            XmlValidator dtdVal;
            // An unchanged fingerprint gives a writer without fp file; otherwise the writer
            // records a new fingerprint at fpFile.
            if (fpFlag) {
                dtdVal = new XmlValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), grantXML, xhtmlFlag);
            } else {
                dtdVal = new XmlValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), grantXML, xhtmlFlag);
            }
            
            // Validation starts here, and finishReport below closes the report only when a fresh
            // fingerprint was written.
            dtdVal.validate(xmlFile, trMap, null, null, null, spec_version, printXML, insert_flag, pagebreak_dom_string, fpFlag, fpFile, debug_writer, out_dombuilder, plainflag, null, satelliteFlag, xhtmlFlag, rdfFlag, standalone, false);
            
            String xmlName = "";
            File folder = xmlFile.getParentFile();

            int i = xmlFile.getName().lastIndexOf('.');

            if (i >= 0) {
                xmlName = xmlFile.getName().substring(0, i);
            }

            if (trMap.containsKey("ap-cpc")) {
                // Files of the .print folder are tagged MASTER for the asset checks.
                trMap.put("assettype", "MASTER");
                File ma[] = new File(folder + "/" + xmlName + ".print").listFiles();
                processStripinAssets(ma, trMap, cmdLineArgs);
                if (dirArrayList != null) {
                    dirArrayList.remove(new File(folder + "/" + xmlName + ".print"));
                }
                trMap.remove("assettype");
            }

            if (trMap.containsKey("spawn")) {
                if (trMap.containsKey("ap-cpc")) {
                    trMap.put("assettype", "MAIN");
                }
                File ml[] = new File(folder + "/" + xmlName + ".assets").listFiles();
                // assetFlow "assets" makes processStripinAssets add unmatched files to the
                // manifest as supplementary items.
                trMap.put("assetFlow", "assets");
                processStripinAssets(ml, trMap, cmdLineArgs);
                trMap.remove("assetFlow");
                File pm[] = new File(folder + "/" + xmlName + ".stripin").listFiles();
                trMap.put("stripin", "a");
                // assetFlow "stripin" makes processStripinAssets add one stripin entry to the
                // manifest after its loop.
                trMap.put("assetFlow", "stripin");
                processStripinAssets(pm, trMap, cmdLineArgs);
                trMap.remove("assetFlow");
                trMap.remove("stripin");
                if (dirArrayList != null) {
                    dirArrayList.remove(new File(folder + "/" + xmlName + ".stripin"));
                    dirArrayList.remove(new File(folder + "/" + xmlName + ".assets"));
                }
                if (trMap.containsKey("ap-cpc")) {
                    trMap.remove("assettype");
                }
            }

            if (trMap.containsKey("stripin") && !trMap.containsKey("spawn")) {
                trMap.put("assetFlow", "stripin");
                File st[] = new File(folder + "/" + xmlName + ".stripin").listFiles();
                processStripinAssets(st, trMap, cmdLineArgs);
                trMap.remove("assetFlow");
                if (dirArrayList != null) {
                    dirArrayList.remove(new File(folder + "/" + xmlName + ".stripin"));
                }
            }

            //Check NOM codes against the manifest
            try {
                ManifestBuilder mb = ManifestBuilder.getInstance();
                Map m = mb.getManifest();
                // Uses the manifest as it stands after every asset above.
                NomChecker.getInstance().check(trMap, m);
            } catch (NoSuchAlgorithmException ex) {
                java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                dataset_error_list.put(e.getMessage(), "");
            }
            
            if (!fpFlag) {
                // When the fingerprint was unchanged, the report is not finished here.
                dtdVal.finishReport(debug_writer, xmlFile, false);                
            }

            if (trMap.containsKey("debug")) {
                debug_writer.write(trMap.get("debug"), listener);
            }

            //Remove fp if -nofp is given and fp found same as in processIndividualFile
            deleteFpIfNoFP(trMap, fpFlag, fpFile);           
        }       
    }

    /**
     * Checks each plain file of an asset folder by type: SVG as XML, PDF without XMP, images with
     * GA and AWC hints from the article XML, others through the file checker. One map copy serves
     * every file, so flags such as no-xmp or mainxml set for one file stay set for the files after
     * it.
     */
    void processStripinAssets(File[] assets1, Map<String, String> objectMap, String cmdLineArgs) throws XPathExpressionException, ValidationException, IOException, SAXException {
        new ArticleXmlChecker();
        Map<String, String> trMap = new HashMap<String, String>(objectMap);
        // A null array, which a missing folder gives, means there is nothing to check.
        if (assets1 != null) {
            for (int i = 0; i < assets1.length; i++) {
                FpChecker fpChecker;
                File assetFile;
                File fpFile;
                boolean fpFlag = false;
                assetFile = assets1[i];
                // Subfolders of an asset folder are not entered.
                if (assetFile.isDirectory()) {
                    //do nothing
                } else {
                    LOGGER.info("Processing...   " + assetFile.getAbsolutePath());
                    String mimeType;
                    String guessType;
                    mimeType = getFileMimeType(assetFile);
                    guessType = getGuessContentType(assetFile);

                    // Every asset gets its own fingerprint, registered so that cleanup keeps it.
                    fpChecker = new FpChecker(assetFile, spec_version, vtool_version);
                    fpFile = fpChecker.getFpFile();
                    created_fp_list.add(fpFile);

                    if (!trMap.containsKey("forcecheck") && fpFile.exists()) {
                        fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                    }
                    if (assetFile.getPath().endsWith("svg")) {
                        xmlParse(fpFlag, false, false, assetFile, cmdLineArgs, fpFile, spec_version, vtool_version).validate(assetFile, trMap, null, null, null, spec_version, false, false, "", fpFlag, fpFile, null, null, false, null, false, false, false, false, true);
                    } else if (mimeType.equals("pdf")) {
                        // PDFs in asset folders are always checked without XMP; no-xmp then stays
                        // in the map for later files of this call.
                        trMap.put("no-xmp", "a");
                        createCheckByCheckReportPdf(Boolean.FALSE, assetFile, fpFile, trMap, cmdLineArgs, null, null, null, null, fpFlag, debug_writer, null);
                        if (trMap.containsKey("artworkpdf")) {
                            trMap.remove("artworkpdf");
                        }
                    } 
                    else if((!assetFile.getPath().endsWith("kmz")) && mimeType.equals("image") || (guessType != null && (guessType.equals("application/postscript") || guessType.equals("image/png")))) {
                        // The base name is the text before the first dot: "fig1.jpg" gives "fig1".
                        // A name without a dot makes substring throw
                        // StringIndexOutOfBoundsException.
                        String mathmlPII = assetFile.getName().substring(0, assetFile.getName().indexOf("."));
                        //Validate gaimages based on article xml figure pathname
                        for (Map.Entry<String, String> entry : ArticleXmlChecker.getGaImages().entrySet()) {
                            // Suffix matching means any key ending in "fig1", such as "xfig1",
                            // also matches; the last match wins.
                            if (entry.getKey().endsWith(mathmlPII)) {
                                trMap.put("gaimage", entry.getValue());
                            }
                        }
                        //Validate awc codes based on article xml figure pathname
                        for (Map.Entry<String, String> entry : XmlValidator.awcTypeByPath.entrySet()) {
                            if (entry.getKey().endsWith("/" + mathmlPII)) {
                                // The stored value is always "awctype", so awctype gets AWCMAIN.
                                trMap.put(entry.getValue(), "AWCMAIN");
                            }
                        }
                        //Validate ga codes based on article xml figure pathname
                        for (Map.Entry<String, String> entry : XmlValidator.gaImageByPath.entrySet()) {
                            // Keys from XmlValidator need a "/" before the base name, so these
                            // matches are stricter than the ArticleXmlChecker ones.
                            if (entry.getKey().endsWith("/" + mathmlPII)) {
                                trMap.put("gaimage", entry.getValue());
                            }
                        }
                        for (Map.Entry<String, String> entry : ArticleXmlChecker.getAwcTypes().entrySet()) {
                            if (entry.getKey().endsWith(mathmlPII)) {
                                trMap.put(entry.getValue(), "AWCMAIN");
                            }
                        }
                        // mainxml is set for every image here and is not removed afterwards.
                        trMap.put("mainxml", "a");
                        createCheckByCheckReportImage(assetFile, fpFile, trMap, cmdLineArgs, fpFlag, debug_writer, null, null, null);
                        if (trMap.containsKey("gaimage")) {
                            trMap.remove("gaimage");
                        }
                        if (trMap.containsKey("awctype")) {
                            trMap.remove("awctype");
                        }
                    } else {
                        // assetFlow is read from the caller's map, where processCPC puts it;
                        // apollo-service must then be present, or toString throws.
                        if("assets".equals(objectMap.get("assetFlow"))) {
                           String supplementaryMimeType = getSupplementaryFileMimeType(assetFile);
                           manifestGenerateSupplementary(supplementaryMimeType, assetFile, objectMap.get("apollo-service").toString());
                        }

                        String fileType;
                        // kmz files are reported as zip; otherwise the name guess is preferred
                        // over the detected MIME type.
                        if (assetFile.getPath().endsWith("kmz")) {
                            fileType = "zip";
                        } else if (guessType != null) {
                           fileType = guessType;
                        } else {
                           fileType = mimeType;
                        }
                        createCheckByCheckReportInvalid(assetFile, fileType, trMap, cmdLineArgs, true);
                    }                
                    deleteFpIfNoFP(trMap, fpFlag, fpFile);
                }
            }
            // One stripin manifest entry per non-empty stripin folder, added after all its files
            // are checked.
            if("stripin".equals(trMap.get("assetFlow")) && assets1.length > 0) {
                manifestGenerateStripin(objectMap.get("apollo-service").toString());
            }
        }
    }
    
    /**
     * Finds a MIME type for manifest use. It tries the magic detector first and falls back to the
     * extension detector when the magic result is generic, ambiguous or for xls and ppt files. It
     * returns null when detection throws.
     */
    String getSupplementaryFileMimeType(File file) {
        String mimeType = null;
        // Text after the last dot, or the whole name when there is no dot.
        String AZType = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());

        try {
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            Collection type = MimeUtil.getMimeTypes(file);
            // matches needs the whole string form to equal one alternative; several detected
            // types, or an xls or ppt extension, also trigger the extension detector.
            if (type != null && (type.toString().matches("application/zip|application/xml|application/octet-stream") || "xls".equals(AZType) || "ppt".equals(AZType) || type.size() > 1)) {
                // The detectors are registered globally in MimeUtil, so the swap is undone right
                // after use to keep later detection on magic data.
                MimeUtil.unregisterMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
                MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
                mimeType = MimeUtil.getMimeTypes(file).toString();
                MimeUtil.unregisterMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
            } else {
                mimeType = type.toString();
            }
        } catch (MimeException ex) {
            LOGGER.error(ex.getMessage() + ", Unable to validate item file");
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage() + ", Unable to validate item file");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }

        return mimeType;
    }
    
    /**
     * Returns a short type: "application/pdf" becomes "pdf", "text/xml" becomes "xml", and
     * "image/png" or "image/svg+xml" both become "image". On a detection failure it returns "".
     */
    String getFileMimeType(File file) {
        Collection mime = null;
        try {
            //Initialize magic files while get mimeType
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            mime = MimeUtil.getMimeTypes(file);            
        } catch (MimeException ex) {
            LOGGER.error(ex.getMessage() + ", Unable to validate item file");
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage() + ", Unable to validate item file");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }

        String mimeType = mime == null ? "" : mime.toString();
        // Drops only the application or text prefix, so other families such as "video/mp4" pass
        // through whole.
        mimeType = mimeType.replaceAll("^(application|text)/", "");
        mimeType = mimeType.replaceAll("(image)/.*", "$1");
        return mimeType;
    }
    
    /**
     * Guesses a type from the file name alone; null means the name table has no entry.
     */
    String getGuessContentType(File file) {
        String guessType = null;
        String path = file.getAbsolutePath();
        // Any "jc3" in the path becomes "jpg", so "/a/fig.jc3" is looked up as "/a/fig.jpg"; the
        // replacement also applies to folder names.
        path = path.replaceAll("jc[3]", "jpg");
        guessType = URLConnection.guessContentTypeFromName(path);
        return guessType;
    }
            
    /**
     * Adds one supplementary file to the shared manifest; failures go to java.util.logging, not to
     * the validation log.
     */
    public void manifestGenerateSupplementary(String mimeType, File fileName, String serviceType) {
        try {
            ManifestBuilder mb = ManifestBuilder.getInstance();
            mb.addSupplementary(mimeType, fileName, serviceType);
        } catch (NoSuchAlgorithmException ex) {
            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Dataset processing
    private void processDataset(File xmlFile, Map<String, String> objectMap) throws ValidationException, IOException, SAXException, ParserConfigurationException {

        File fpFile;               
        Document datasetDocument;
        String nameSpace;
        DatasetValidator dsVal;

        List<Map<String, Object>> tfsEntityList = null;
        // Must be supplied as an object parameter; processMLs calls containsKey on it without a
        // null check.
        Map<String, String> expectedDatasetList = (Map<String, String>) objectParams.get("skipbypii_list");        
        Map<String, String> trMap = new HashMap<String, String>(objectMap);
        int ewxocs_flag = 0;
        boolean satelliteFlag = false;       
        boolean xhtmlFlag = false;
        boolean rdfFlag = false;
        String cmdLineArgs = trMap.get("commandline_args");
        // Strips the -am option and its value from the argument string used for fingerprints and
        // validators. " -am 5 -v " becomes "   -v ", and every other "5" in the string is removed
        // too.
        if (cmdLineArgs.contains("-am")) {
            String am = trMap.get("am");
            cmdLineArgs = cmdLineArgs.replace("-am", "");
            if (am != null) {
                cmdLineArgs = cmdLineArgs.replace(am, "");
            }
        }        
                               
        // Dropping am keeps it out of every per-file map copied from trMap.
        trMap.remove("am");
        
        //Get dataset fingerprint to verify passed,fail and not processed items
        fpFile = getDatasetTempFpFile(xmlFile, trMap);

        File dataset_input = xmlFile.getParentFile();
        // Registers the final fp name, not the temp name, so cleanup keeps the renamed dataset
        // fingerprint.
        created_fp_list.add(getDatasetFpFile(xmlFile, trMap));

        dsVal = new DatasetValidator(xmlFile, fpFile, trMap, listener, cmdLineArgs, vtool_version, spec_version);

        //start the parser
        datasetDocument = dsVal.buildDocument(true);
        // A dataset that could not be parsed has its report closed with its own counts.
        if (datasetDocument == null) {
            total_error_count = total_error_count + dsVal.getErrorCount();
            total_warning_count = total_warning_count + dsVal.getWarningCount();
        }

        //getting dataset namespace
        nameSpace = "";

        if (datasetDocument != null) {
            // The root's namespace drives every branch below.
            nameSpace = datasetDocument.getDocumentElement().getNamespaceURI();

            //identify s250 flag 
            String str = datasetDocument.getDocumentElement().getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");            
            // getAttributeNS gives "" for a missing attribute, so S250_flag then stays false.
            if (str.endsWith("s250.xsd")) {
                // processMLs reads this flag to skip journal-issue transmittals.
                S250_flag = true;
            }
        }

        //if the namespace is TFS
        if (nameSpace.startsWith("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")) {
            //set tfs flag
            trMap.put("pharma", "a");
            // tfs-2.0 datasets work from DatasetValidator's entity list; other datasets get a DOM of
            // the file for checkDatasetFile.
            tfsEntityList = dsVal.getResults();        
        } else if (datasetDocument != null) {
            //building Dataset dom
            ds_dom = domBuilder.parseFile(xmlFile);
        }

        if(datasetDocument != null) {
           if (nameSpace.startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
               // Only ew-xcr datasets get an output builder; its document feeds the ew-xcr cross
               // check later.
               out_dombuilder = new XmlHelper();        
               out_dombuilder.newDocument();
               out_dombuilder.createRoot("http://www.valronor.com/xml/apps/qc/v", "vt:out-hub-info"); 
               // EWXOCS anywhere in the arguments selects with-ewxocs; ewxocs_flag also keeps the
               // asset step from running when -noimg is given.
               if (!cmdLineArgs.contains("EWXOCS")) {
                 trMap.put("without-ewxocs", "a");
               }else{
                 trMap.put("with-ewxocs", "a");  
                 ewxocs_flag = 1;
               }                             
           }
           if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/satellite") || nameSpace.contains("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")) {
               trMap.put("satellite", "a");
           }

           if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/tfs-1.0/tfs")) {
               trMap.put("xhtml", "a");
           }
          
           // Returns the embargo value, or "" when there is none; only a non-empty value is
           // stored.
           String embargo = dsVal.validate(datasetDocument, trMap);
           if(!embargo.equals("")) {
               trMap.put("embargo", embargo);
           }          
           
           // From here on, TFS runs work from the entity list only and other runs from the
           // document only; the XPath calls below need a non-null document.
           if (trMap.containsKey("pharma")) {
                datasetDocument = null;
            } else {
                tfsEntityList = null;
            }
           
           ArticleXmlChecker artChkr = new ArticleXmlChecker();           
           
           if (!trMap.containsKey("pharma")) {
                dataset_action = artChkr.evaluateString("*:dataset-properties/*:dataset-action", datasetDocument.getDocumentElement());
                // Partial reload lets every pathname fall back to being read as given when it is
                // not found under the dataset folder.
                if (dataset_action.equals("PARTIAL-RELOAD")) {
                    this.isPartialReload = true;
                }
           }
           
           // Opsbank packages take their own branch and skip the transmittal processing and cross
           // checks below.
           if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/opsbank-1.0/opsbank")) {
               //OPSBANK ONLY
               try {
                   //XML file and item will be processed, dependent on this node list.
                   NodeList xmlNodeNodeSet = (NodeList) xpath.evaluate("(*:dataset-content/*:signal|*:dataset-content/*:order|*:dataset-content/descendant::*:item-file[descendant::*:type='XML']|*:dataset-content/descendant::*:additional-item-file[descendant::*:type='XML']|*:dataset-content/descendant::*:item-file[descendant::*:type='EXCERPTION'])", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   Map<String, String> opsbank_error_ = new HashMap<String, String>();

                   Map<String, String> opsbank_errors_expected = new HashMap<String, String>();

                   Map<String, String> opsbank_errors = new HashMap<String, String>();

                   // Every additional-item-file pathname, of any type.
                   NodeList pdfs = (NodeList) xpath.evaluate("*:dataset-content/*:item/*:additional-item-file/*:pathname", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   xpath.evaluate("*:dataset-content/*:item/*:additional-item-file[descendant::*:type='PDF']/*:pathname", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   if (pdfs.getLength() != 0) {
                       // Only the first pathname's top folder is dropped from the folder walk
                       // here; processOpsbankMLs drops others per file.
                       removeFromDirectory(pdfs.item(0).getTextContent());
                   }

                   //get expected error positions of additional item files
                   NodeList xml = (NodeList) xpath.evaluate("*:dataset-content/*:item/*:additional-item-file/*:pathname/@error-position", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   //get error positions of non XML item files and additional item files
                   NodeList file_errors = (NodeList) xpath.evaluate("(*:dataset-content/*:item/*:item-file[descendant::*:type!='XML']|*:dataset-content/*:item/*:additional-item-file)", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   // Maps each non-XML item file and additional item file to its error-position,
                   // for example {"a/b.pdf" -> "2"}; the map is stored twice in parser settings
                   // below.
                   for (int i = 0; i < file_errors.getLength(); i++) {
                       String pathname = XmlHelper.getString("*:pathname", file_errors.item(i));
                       String position = XmlHelper.getString("*:pathname/@error-position", file_errors.item(i));
                       opsbank_errors_expected.put(pathname, position);
                       opsbank_errors.put(pathname, position);
                   }

                   ParserSettings.getInstance().setNamespaces(opsbank_errors);

                   ParserSettings.getInstance().setAttributes(opsbank_errors_expected);

                   //get pdf errors
                   for (int i = 0; i < pdfs.getLength(); i++) {
                       opsbank_error_.put(pdfs.item(i).getTextContent(), xml.item(i).getTextContent());
                   }

                   ParserSettings.getInstance().setEntities(opsbank_error_);

                   processOpsbankMLs(expectedDatasetList, trMap, cmdLineArgs, spec_version, dataset_input, xmlNodeNodeSet, xmlFile);

                   // Reset after the MLs so that the excerption checks start with an unset flag.
                   DatasetXmlValidator.quantityChecked = false;

                   //get node list of excerption files
                   NodeList excerption_nodeSet = (NodeList) xpath.evaluate("*:dataset-content/*:item[*:additional-item-file/*:type='EXCERPTION']", datasetDocument.getDocumentElement(), XPathConstants.NODESET);

                   //process excerpts
                   processSsfFiles(expectedDatasetList, trMap, cmdLineArgs, dataset_input, excerption_nodeSet, xmlFile);

               } catch (XPathExpressionException ex) {
                   dataset_error_list.put("Not able to evaluate the XPath expression : " + ex.getMessage(), "");
               } catch (Exception e) {
                   LOGGER.error(e.getMessage());
                   dataset_error_list.put(e.getMessage(), "");
               }
           } else {              
               // Set again here so satelliteFlag and xhtmlFlag, which are local, also carry the
               // namespace decision.
               if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/satellite") || nameSpace.contains("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")) {
                   trMap.put("satellite", "a");
                   satelliteFlag = true;
               }
               if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/tfs-1.0/tfs")) {
                   trMap.put("xhtml", "a");
                   xhtmlFlag = true; 
               }
               
               // Empty list to store unique pii & doi of book-items & journal-items, journal-issue, book-projects and satellites
               ArrayList<String> unique_pii_doi = new ArrayList<String>();

               //getting the transmittals
               try {

                   if (!trMap.containsKey("pharma")) {
                       boolean check_action_node_load = (Boolean) xpath.evaluate("(*:dataset-properties/*:dataset-action[. = 'LOAD'])", datasetDocument.getDocumentElement(), XPathConstants.BOOLEAN);
                       if (check_action_node_load) {
                           // load and project are set only when the property has that exact value.
                           trMap.put("load", "a");
                       }

                       boolean check_production_node_process = (Boolean) xpath.evaluate("(*:dataset-properties/*:production-process[. = 'PROJECT'])", datasetDocument.getDocumentElement(), XPathConstants.BOOLEAN);
                       if (check_production_node_process) {
                           trMap.put("project", "a");
                       }

                       //Pass the stage in trMap
                       String stage_expression = "(*:dataset-content/*:book-project/*:version/*:stage|*:dataset-content/*:book-item/*:version/*:stage|*:dataset-content/*:journal-issue/*:version/*:stage|*:dataset-content/*:journal-item/*:version/*:stage|*:dataset-content/*:satellite/*:version/*:stage)";          
                       // The union over all transmittal kinds is read as one string and stored for
                       // every file check.
                       String stage = (String) xpath.evaluate(stage_expression, datasetDocument.getDocumentElement(), XPathConstants.STRING);          
                       trMap.put("stage", stage);
                       
                       //dataset version number
                       String dependentDatasetVersionString = "(*:dataset-content/*:book-project/*:version/*:version-number|*:dataset-content/*:book-item/*:version/*:version-number|*:dataset-content/*:journal-issue/*:version/*:version-number|*:dataset-content/*:journal-item/*:version/*:version-number|*:dataset-content/*:satellite/*:version/*:version-number)";          
                       String dependentDatasetVersion = (String) xpath.evaluate(dependentDatasetVersionString, datasetDocument.getDocumentElement(), XPathConstants.STRING);          
                       trMap.put("dataset_version_number", dependentDatasetVersion);

                       String issn = xpath.evaluate("(descendant::*:journal-item-unique-ids/*:jid-aid/*:issn)", datasetDocument.getDocumentElement());           
                       // Get issn for journal-issue
                       if (issn.isEmpty()) {
                           issn = xpath.evaluate("(descendant::*:journal-issue-properties/*:issn)", datasetDocument.getDocumentElement());
                       }
                       trMap.put("issn", issn);

                       // The O300 PDF checks run unless trMap holds CON-EXF012.
                       if (stage.equals("O300") && !trMap.containsKey("CON-EXF012")) {
                           ConditionEvaluator bookNomChecks = new ConditionEvaluator();
                           Map<String, String> bkKeyAndError = bookNomChecks.checkPdfFiles(datasetDocument, xmlFile.getParent());
                           dataset_error_list.putAll(bkKeyAndError);
                       }

                       // Dataset ISBN with its error position
                       String dsIsbnString = xpath.evaluate("*:dataset-content/*:journal-issue/*:journal-issue-properties/*:isbn|*:dataset-content/*:book-project/*:book-project-unique-ids/*:isbn|*:dataset-content/*:book-project/*:book-project-unique-ids/descendant::*:isbn-info/*:isbn", datasetDocument.getDocumentElement());
                       String dsIsbnPos = xpath.evaluate("*:dataset-content/*:journal-issue/*:journal-issue-properties/*:isbn/@error-position|*:dataset-content/*:book-project/*:book-project-unique-ids/*:isbn/@error-position|*:dataset-content/*:book-project/*:book-project-unique-ids/descendant::*:isbn-info/*:isbn/@error-position", datasetDocument.getDocumentElement());
                       if (!dsIsbnPos.equals("")) {
                           // The position is wrapped in angle brackets and appended to the ISBN:
                           // ISBN "X" at position "12" becomes "X<12>". Without an ISBN the value
                           // is "".
                           dsIsbnPos = "<" + dsIsbnPos + ">";
                       }
                       if (!dsIsbnString.equals("")) {
                           trMap.put("dataset-isbn", dsIsbnString + dsIsbnPos);
                       } else {
                           trMap.put("dataset-isbn", "");
                       }
                                  
                       // Transmittals
                       NodeList transmittals = (NodeList) xpath.evaluate("(*:dataset-content/*:journal-issue|*:dataset-content/*:book-project|*:dataset-content/*:journal-item|*:dataset-content/*:book-item|*:dataset-content/*:satellite)", datasetDocument.getDocumentElement(), XPathConstants.NODESET);              
                       
                       // For PII and DOI uniques
                       collectPIIsDOIs(unique_pii_doi, transmittals);
                       
                       // These per-file flags are cleared at dataset level, so the flags set later
                       // per transmittal start from a clean map.
                       if (trMap.containsKey("lite")) {
                           trMap.remove("lite");
                       }                 
                       
                       if (trMap.containsKey("bph")) {
                           trMap.remove("bph");
                       }
                       
                       if (trMap.containsKey("mrw")) {
                           trMap.remove("mrw");
                       }
                       
                       if (trMap.containsKey("book-metadata")) {
                           trMap.remove("book-metadata");
                       }
                       
                       if (trMap.containsKey("no-xmp")) {
                           trMap.remove("no-xmp");
                       }

                       if(cmdLineArgs.contains(" -rdf ")) {
                          rdfFlag = true; 
                       }
                       
                       // Mls
                       processMLs(expectedDatasetList, trMap, cmdLineArgs, spec_version, dataset_input, unique_pii_doi, transmittals, xmlFile, satelliteFlag, xhtmlFlag, rdfFlag);
                      
                       // Intra-reference errors are gathered only after processMLs has filled the
                       // ArticleXmlChecker maps, unless IAR502b is given.
                       if (!trMap.containsKey("IAR502b")) {
                           getIntrarefErrors();
                       }
                       
                       boolean check_stage_journal_item = (Boolean) xpath.evaluate("(*:dataset-properties/*:production-process[. = 'PROJECT'])", datasetDocument.getDocumentElement(), XPathConstants.BOOLEAN);
                       // Overwrites the earlier "a" with "true" or "false", so after this line
                       // project is always present and its value carries the answer.
                       trMap.put("project", String.valueOf(check_stage_journal_item));
                       
                       // For XHTML the items are processed instead of the transmittals
                       if (trMap.containsKey("xhtml")) {                       
                           // For tfs-1.0 the transmittal list is replaced by the items, and the
                           // PDF, asset and EPUB steps below also work on items.
                           transmittals = (NodeList) xpath.evaluate("*:dataset-content/*:item", datasetDocument.getDocumentElement(), XPathConstants.NODESET);
                           String sppliercode = XmlHelper.getString("*:dataset-unique-ids/*:supplier-code", datasetDocument.getDocumentElement());
                           trMap.put("suppliercode", sppliercode);
                           processXhtmlMLs(expectedDatasetList, trMap, cmdLineArgs, dataset_input, transmittals, xmlFile, satelliteFlag,xhtmlFlag,rdfFlag,false);                                           
                       }

                       // PDFs
                       processPDFs(expectedDatasetList, trMap, cmdLineArgs, dataset_input, transmittals, xmlFile, datasetDocument, false);

                       // Assets, skipped for ewxocs with -noimg
                       if(!(ewxocs_flag == 1 && cmdLineArgs.contains("-noimg"))) {
                           // Removed so that assets are not treated as stripin files.
                           trMap.remove("stripin");
                           processAssets(expectedDatasetList, trMap, cmdLineArgs, dataset_input, transmittals, datasetDocument.getDocumentElement(), xmlFile);
                       }

                       processEPUBs(expectedDatasetList, trMap, cmdLineArgs, dataset_input, transmittals, xmlFile, datasetDocument);
                   }
                   // For TFS the non-pharma block is skipped and only the entity-driven checks
                   // run.
                   if (nameSpace.contains("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")) {
                       processPharmaPendium(expectedDatasetList, trMap, cmdLineArgs, dataset_input, tfsEntityList, xmlFile, satelliteFlag, xhtmlFlag, true, false, nameSpace);
                   }
               } catch (XPathExpressionException ex) {
                   dataset_error_list.put("Not able to evaluate the XPath expression : " + ex.getMessage(), "");
                   LOGGER.error("Not able to evaluate the XPath expression");
               } catch (NullPointerException ex) {
                   // A NullPointerException anywhere in the steps above stops the remaining steps
                   // of this block, and only one message is recorded.
                   dataset_error_list.put("NullPointerException: Not able to validate dataset", "");
                   LOGGER.error("Not able to validate dataset");
               } catch (Exception e) {
                   LOGGER.error(e.getMessage());
                   dataset_error_list.put(e.getMessage(), "");
               }
               // Cross checks across files and dataset
               if (hub_meta_data != null && !trMap.containsKey("pharma")) {
                   try {
                       if (nameSpace.startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {                            
                           // ew-xcr packages are checked against the output hub document built by
                           // the validators, not against hub_meta_data.
                           out_hub_metadata = out_dombuilder.getDocument();
                           Map<String, String> export = artChkr.crossCheck(xmlFile, datasetDocument, out_hub_metadata, cmdLineArgs, trMap);                                     
                           dataset_error_list.putAll(export);                     
                       } else if(!nameSpace.contains("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")){
                           Map<String, String> export = artChkr.crossCheck(xmlFile, datasetDocument, hub_meta_data, cmdLineArgs, trMap);                   
                           //saving the error messages in dataset messages list      
                           dataset_error_list.putAll(export);
                       }
                   } catch (NullPointerException ex) {
                       dataset_error_list.put("NullPointerException ", "Exception");
                   } catch (Exception e) {
                       LOGGER.error(e.getMessage());
                       dataset_error_list.put(e.getMessage(), "");
                   }
               }
           }

           try {
               // TFS datasets get their final checks from the validation4 DatasetValidator, with
               // the vcclog path when given.
               if (trMap.containsKey("pharma")) {                
                   com.valronor.vtool.validation4.DatasetValidator dsVal5 = new com.valronor.vtool.validation4.DatasetValidator();
                   
                   if (trMap.containsKey("vcclog")) {
                       dsVal5.validate(dsVal, trMap, xmlFile, tfsEntityList, cmdLineArgs, isPartialReload, trMap.get("vcclog"), nameSpace);
                   } else {
                       dsVal5.validate(dsVal, trMap, xmlFile, tfsEntityList, cmdLineArgs, isPartialReload, "", nameSpace);
                   }
                   
               } else {
                   //populating error messages with dataset xml file specific tags on unique checks
                   Map<String, String> datasetResult = artChkr.checkDataset(xmlFile, datasetDocument, cmdLineArgs, isPartialReload);                                    
                   Map<String, String> datasetFile_errors = artChkr.checkDatasetFile(ds_dom, datasetDocument);
                   //saving the error messages in dataset messages list      
                   dataset_error_list.putAll(datasetResult);
                   dataset_error_list.putAll(datasetFile_errors);
               }
           }  catch(NullPointerException ex) {
               dataset_error_list.put("NullPointerException", "Exception");
           } catch (NoSuchAlgorithmException ex) {
               dataset_error_list.put(ex.getMessage(), "Exception");
           } catch (Exception e) {
               LOGGER.error(e.getMessage());
               dataset_error_list.put(e.getMessage(), "");
           }

           //save the error messages
           dataset_error_list.putAll(changeSeverityDatasetErrorList());
           // Every pooled message is written once through dsVal, then the list is cleared for the
           // next dataset.
           dsVal.addErrors(dataset_error_list, trMap);         
           dataset_error_list.clear();         

           // Folds the dataset checker's own counts into the totals gathered from the file checks,
           // so reportCounts shows the whole dataset.
           total_error_count = total_error_count + dsVal.getErrorCount();
           total_warning_count = total_warning_count + dsVal.getWarningCount();
           dsVal.reportCounts(total_error_count, total_warning_count);
           // reportCounts restarts the checker's counts and adds the queued messages it writes.
           total_error_count = total_error_count + dsVal.getErrorCount();
           total_warning_count = total_warning_count + dsVal.getWarningCount();
       }    

        //renaming fps from fp_temp to fp, removing previously existing dataset fp        
        renameTempDatasetFp(fpFile);       
    }

    /**
     * Rewrites each pooled check id by the severity config. For example "warning:ABC1" with type
     * error becomes "ABC1", and "ABC1" with type warning becomes "warning:ABC1". The same map
     * comes back.
     */
    private Map<String, String> changeSeverityDatasetErrorList() {
        for (Map.Entry<String, String> obj : this.dataset_error_list.entrySet()) {
            String key = obj.getKey();
            String value = obj.getValue();
            String checklist_id = obj.getValue();
            if (xmlSeverityChangeConfigNode != null) {
                String message_type = "";
                XmlHelper.getInstance();

                // Quotes are doubled so that the value stays inside the XPath string literal
                message_type = XmlHelper.getString("*:check[contains('" + value.replace("'", "''") + "',@id)]/*:message_type", xmlSeverityChangeConfigNode);

                if (message_type != null && !message_type.isEmpty()) {

                    // "error" must match exactly, while "warning" is compared ignoring case.
                    if ("error".equals(message_type)) {
                        checklist_id = checklist_id.replace("warning:", "");
                    } else if ("warning".equalsIgnoreCase(message_type)) {
                        checklist_id = "warning:" + checklist_id;
                    }
                }
            }
            // replace with the old value changes only the value, not the key set, so iterating the
            // entries stays valid.
            this.dataset_error_list.replace(key.toString(), value, checklist_id);
        }
       return this.dataset_error_list;
  }

    // Renames the temp dataset fp file to the fp file after checking that it parses
    private void renameTempDatasetFp(File dataset_temp_fp) {
        try {
            //parser configuration
            SAXParserFactory factory;
            SAXParser saxParser;
            factory = SAXParserFactory.newInstance();
            saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();

            InputStream is = new FileInputStream(dataset_temp_fp);
            InputSource source = new InputSource(is);

            //set catalog resolver
            xmlReader.setEntityResolver(new CatalogResolver());
            try {
                // No handler is set, so parsing only tests well-formedness.
                xmlReader.parse(source);
            } finally {
                is.close();
            }

            String fpFile_temp = dataset_temp_fp.getName();
            //path
            File fpFile = dataset_temp_fp.getParentFile();
            //rename strategy
            fpFile_temp = fpFile_temp.replaceAll("_temp", "");

            File datasetFile = new File(fpFile, fpFile_temp);

            //delete the previous fp file
            datasetFile.delete();

            //rename the fp file            
            dataset_temp_fp.renameTo(datasetFile);

        } catch (IOException ex) {
            dataset_error_list.put("Not able to create the finger print : " + ex.getMessage(), "Exception");
            LOGGER.error("Not able to create the finger print : " + ex.getMessage());
        } catch (TransformerFactoryConfigurationError ex) {
            dataset_error_list.put("Not able to create the finger print : " + ex.getMessage(), "Exception");
            LOGGER.error("Not able to create the finger print : " + ex.getMessage());
        } catch (SAXException ex) {
            //delete fp dataset file if it is corrupted
            dataset_temp_fp.delete();
            dataset_error_list.put("Not able to create the finger print : " + ex.getMessage(), "Exception");
            LOGGER.error("Not able to create the finger print : " + ex.getMessage());
        } catch (ParserConfigurationException ex) {
            dataset_error_list.put("Not able to create the finger print : " + ex.getMessage(), "Exception");
            LOGGER.error("Not able to create the finger print : " + ex.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
    }

    /**
     * Checks intra-document links gathered by ArticleXmlChecker. Each value of pathTypes is a
     * "="-separated list, and tokens containing "#" are read as name&pii#id; for example
     * "a>b&P1#f1" gives name "a>b", pii "P1" and id "f1".
     */
    void getIntrarefErrors() {
        //Error messages for intra references
        for (Object pii_file : ArticleXmlChecker.pathTypes.values()) {
            StringTokenizer token = new StringTokenizer(pii_file.toString(), "=");
            while (token.hasMoreTokens()) {
                String t = token.nextToken();
                if (t.contains("#")) {
                    // Without "&" in the token, the name regex leaves the whole token.
                    String name = t.toString().replaceAll("(.*?)&.*", "$1");
                    String pii = t.toString().replaceAll("^(.*?)&(.*?)#.*", "$2");
                    String id = t.toString().replaceAll("^(.*?)&(.*?)#(.*)$", "$3");
                    getMatchPIIs(name, pii, id);
                }
            }
        }
    }

    /**
     * Looks up the IDs known for the linked PII in both alias maps and compares the link's ID
     * against each list found.
     */
    void getMatchPIIs(String name, String pii, String id) {
        //Check whether PII is valid and ID annotations are correct
        Map idsByPii = ArticleXmlChecker.pathAliases;
        Iterator iterator = idsByPii.keySet().iterator();

        Map additionalIdsByPii = ArticleXmlChecker.cachedValues;
        Iterator iterator1 = additionalIdsByPii.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            if (key.equals(pii)) {
                compareIDs(name, pii, id, (String) idsByPii.get(key));
            }
        }
        
        // The second map is scanned only when it has entries.
        if (additionalIdsByPii.size() > 0) {
            while (iterator1.hasNext()) {
                String key1 = iterator1.next().toString();
                if (key1.equals(pii)) {
                    compareIDs(name, pii, id, (String) additionalIdsByPii.get(key1));
                }
            }
        }
    }

    /**
     * Reports the link when its ID is missing from the "="-separated list. The name is split after
     * its first ">": "x>y" gives href "y", which goes into the check id value "IAR502b|y", and
     * "x>", which ends the message. A name without ">" puts the whole name in href and "" in the
     * message.
     */
    void compareIDs(String name, String pii, String id, String idRef) {
        ArrayList<String> idList = new ArrayList<String>();

        String href;
        String pii_temp;

        StringTokenizer token = new StringTokenizer(idRef.toString(), "=");

        while (token.hasMoreElements()) {
            idList.add(token.nextToken());
        }

        if (!idList.contains(id)) {
            href = name.substring(name.indexOf(">") + 1);
            pii_temp = name.substring(0, name.indexOf(">") + 1);            
            dataset_error_list.put("The ID used in the link '" + pii + "#" + id + "' is not valid." + pii_temp, "IAR502b|" + href);
        }
    }

    // For PII's and DOI's uniques
    private void collectPIIsDOIs(ArrayList<String> piisDois, NodeList transmittals_nodeSet) throws XPathExpressionException {
        //Collect PII & DOI values to report any duplicate PII
        int count = transmittals_nodeSet.getLength();
        for (int i = 0; i < count; i++) {
            String pii = (String) xpath.evaluate("*:book-item-unique-ids/*:pii|*:journal-item-unique-ids/*:pii", transmittals_nodeSet.item(i), XPathConstants.STRING);
            String doi = (String) xpath.evaluate("*:book-item-unique-ids/*:doi|*:journal-item-unique-ids/*:doi", transmittals_nodeSet.item(i), XPathConstants.STRING);
            if (!pii.equals("")) {
                if (piisDois.contains(pii)) {
                    dataset_error_list.put("The item with PII " + pii + " is listed more than once in the dataset package file.", "CON-ITI010");
                }
                piisDois.add(pii);
            }
            if (!doi.equals("")) {
                // DOIs are never reported, but they share the list, so a later PII equal to an
                // earlier DOI is reported as a duplicate.
                piisDois.add(doi);
            }
        }
    }

    // For Opsbank Mls
    private void processOpsbankMLs(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, String spec_version, File dataset_input, NodeList xmlNodeNodeSet, File xmlFile) throws XPathExpressionException {
        FpChecker fpChecker;
        File mlFile;
        File fpFile;
        boolean fpFlag;
        int count = xmlNodeNodeSet.getLength();
        for (int i = 0; i < count; i++) {
            String pathname = (String) xpath.evaluate("*:pathname", xmlNodeNodeSet.item(i), XPathConstants.STRING);
            // The folder is dropped from the walk even for a file that turns out not to exist.
            removeFromDirectory(pathname);
            if (!pathname.equals("")) {
                mlFile = new File(dataset_input, pathname);
                LOGGER.info("Processing...   " + mlFile);
                
                if (mlFile.exists()) {
                    Map<String, String> trMapML = new HashMap<String, String>(trMap);
                    fpFlag = false;
                    fpChecker = new FpChecker(mlFile, spec_version, vtool_version);
                    fpFile = fpChecker.getFpFile();
                     
                    created_fp_list.add(fpFile);
                    
                    // Unlike single-file runs, isUnchanged is called even when no fp file exists
                    // yet.
                    if (!trMapML.containsKey("forcecheck")) {
                       fpFlag = fpChecker.isUnchanged(cmdLineArgs);
                    }
                    
                    XmlValidationFilter mlResult;
                    try {
                        //XML Files
                        if ("additional-item-file".equals(xmlNodeNodeSet.item(i).getNodeName())) {
                            mlResult = xmlParse(fpFlag, false, false, mlFile, cmdLineArgs, fpFile, spec_version, vtool_version).validate(mlFile, trMapML, xmlNodeNodeSet.item(i), null, null, spec_version, false, false, "", fpFlag, fpFile, debug_writer, null, false, xmlFile, false, false, false, false, true);
                            // Only the error count is added here; createCheckByCheckReportXml adds
                            // both counts itself on the other branch.
                            total_error_count = total_error_count + mlResult.errorCount;

                        } else {
                            mlResult = createCheckByCheckReportXml(true, mlFile, fpFile, trMapML, cmdLineArgs, xmlNodeNodeSet.item(i), null, spec_version, true, false, "", fpFlag, debug_writer, null, true, xmlFile, false, false, false, false, false, false, false);
                        }
                    } catch (Throwable ex) {
                        // Any Throwable, Errors included, ends only this file's check.
                        dataset_error_list.put("Not able to process " + pathname + " : " + ex.getMessage(), "Exception");
                        continue;
                    }
                    if (mlResult != null) {
                        //saving the error messages in dataset messages list
                        dataset_error_list.putAll(mlResult.errorMessages);
                    }
                } else {
                    dataset_error_list.put(mlFile + " does not exist", "");
                    LOGGER.error(mlFile + " does not exist");
                }
            }
        }
    }
    
    /**
     * Validates each dataset item's pathname as XHTML XML with print flags on, merging its
     * messages into the pooled list. A failure or a missing file is recorded, and the loop goes
     * on.
     */
    private void processXhtmlMLs(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, NodeList nodes, File xmlFile, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag) throws XPathExpressionException, ValidationException {
        int count;
        XmlValidationFilter mlResult;
        File mlFile;
        count = nodes.getLength();
        for (int i = 0; i < count; i++) {
          String ml_pathname = (String) xpath.evaluate("*:pathname", nodes.item(i), XPathConstants.STRING);
          removeFromDirectory(ml_pathname);
          if (!ml_pathname.equals("")) {
              mlFile = new File(dataset_input, ml_pathname);
              LOGGER.info("Processing...   " + mlFile);
              if (mlFile.exists()) {
                  Map<String, String> trMapML = new HashMap<String, String>(trMap);
                  FpChecker checkFiles = new FpChecker(mlFile, spec_version, vtool_version);
                  File fpFile = checkFiles.getFpFile();

                  created_fp_list.add(fpFile);

                  boolean fpFlag = false;
                  if (!trMapML.containsKey("forcecheck")) {
                    fpFlag = checkFiles.isUnchanged(cmdLineArgs);
                  }
                  try {
                      mlResult = createCheckByCheckReportXml(true, mlFile, fpFile, trMapML, cmdLineArgs, nodes.item(i), null, spec_version, true, false, "", fpFlag, debug_writer, null, false, xmlFile, false, true, rdfFlag, verboseFlag, false, false, true);

                  } catch (Throwable ex) {
                      dataset_error_list.put("Not able to process " + ml_pathname + " : " + ex.getMessage(), "Exception");
                      //continue loop for next item
                      continue;
                  }
                  if (mlResult != null) {
                      //saving the error messages in dataset messages list
                      dataset_error_list.putAll(mlResult.errorMessages);
                  }
              } else {
                  dataset_error_list.put(mlFile + " does not exist", "");
                  LOGGER.error(mlFile + " does not exist");
              }
          }
        }
    }
    
    /**
     * Reads an RSA-encrypted XML file, decrypts it as UTF-8 text and returns its root element. It
     * returns null when the path is null or the file is missing.
     */
    Node getNode(String filePath) throws Exception {
        Element fileAsNode = null;
        InputStream inputStream;
        Document XMLfile;

        if (filePath != null && new File(filePath).exists()) {
            RsaCipher rsa = new RsaCipher();
            String decryptFileContent = rsa.decrypt(FileUtils.readFileToString(new File(filePath), "UTF-8"));
            inputStream = new ByteArrayInputStream(decryptFileContent.getBytes("UTF-8"));

            XmlHelper.getInstance();
            XMLfile = XmlHelper.parse(inputStream);
            fileAsNode = XMLfile.getDocumentElement();
        }
        return fileAsNode;
    }

    // For TFS (Pharma)
    private void processPharmaPendium(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, List<Map<String, Object>> tfsEntityList, File xmlFile, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag, String nameSpace) throws XPathExpressionException, ValidationException {
        Map<String, Object> entity_map;
        boolean checkpaths = false;
        XmlValidationFilter tfsResult;

        int entities_count;
        entities_count = tfsEntityList.size();
        
        new ArticleXmlChecker();
        
        for (int i = 0; i < entities_count; i++) {
            // TFS MAIN RDF
            entity_map = tfsEntityList.get(i);
            
            List assets = (List) entity_map.get("asset");

            // Each entity's "asset" value must be a List of Maps with pathname and asset-format
            // keys.
            for (int j = 0; j < assets.size(); j++) {
                String asset1 = (String) ((Map) assets.get(j)).get("pathname");
                String asset_format = (String) ((Map) assets.get(j)).get("asset-format");
                if (asset_format.equals("application/rdf+xml") && asset1 != null && !asset1.equals("")) {
                    removeFromDirectory(asset1);
                    File tfsFile = new File(dataset_input, asset1);
                    LOGGER.info("Processing...   " + tfsFile);
                    if (tfsFile.exists()) {
                        Map<String, String> trMapML = new HashMap<String, String>(trMap);
                        FpChecker checkFiles = new FpChecker(tfsFile, spec_version, vtool_version);
                        File fpFile = checkFiles.getFpFile();

                        created_fp_list.add(fpFile);

                        boolean fpFlag = false;
                        if (!trMapML.containsKey("forcecheck")) {
                            fpFlag = checkFiles.isUnchanged(cmdLineArgs);
                        }
                        try {
                            tfsResult = createCheckByCheckReportpharma(true, tfsFile, fpFile, trMapML, cmdLineArgs, null, entity_map, null, spec_version, true, false, "", fpFlag, debug_writer, null, checkpaths, xmlFile, false, xhtmlFlag, rdfFlag, verboseFlag, false, true, false, nameSpace);

                        } catch (Throwable ex) {
                            dataset_error_list.put("Not able to process " + asset1 + " : " + ex.getMessage(), "Exception");
                            //continue loop for next item
                            continue;
                        }
                        if (tfsResult != null) {
                            //saving the error messages in dataset messages list
                            dataset_error_list.putAll(tfsResult.errorMessages);
                        }
                    } else {
                        dataset_error_list.put(tfsFile + " does not exist", "");
                        LOGGER.error(tfsFile + " does not exist");
                    }
                }
            }
        }
    }

    // Process the MLs of each transmittal
    private void processMLs(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, String spec_version, File dataset_input, ArrayList<String> unique_pii_doi, NodeList nodes, File xmlFile, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag) throws XPathExpressionException, ValidationException, IOException, SAXException {
        XmlValidationFilter mlResult;
        File mlFile;
        String asset_format;       

        // Declared outside the loop, so once a transmittal in ew-xcr is seen, the flag stays true
        // for every later transmittal.
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;
        int count = nodes.getLength();
        for (int i = 0; i < count; i++) {
            Map<String, String> trMapML = new HashMap<String, String>(trMap);
            String omitted_str = (String) xpath.evaluate("@omitted", nodes.item(i), XPathConstants.STRING);
            // The transmittal's first child element decides the namespace tests.
            Node ewx_nodes = (Node) xpath.evaluate("*", nodes.item(i), XPathConstants.NODE);
            if (ewx_nodes != null && ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
                if (cmdLineArgs.contains("EWXOCS")) {
                    ewxocs_flag = true;
                } else {
                    ewx_flag = true;
                }
            }
            // Handling files-info for ML Processing
            Node ml_fileInfo = (Node) xpath.evaluate("*:files-info", nodes.item(i), XPathConstants.NODE);            

            // Check whether the satellite ML has a DTD or not
            boolean satflag = false;
            if (ewx_nodes != null && (ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/satellite") || ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite"))) {             
               Boolean dtd_presence;
               dtd_presence = (Boolean) xpath.evaluate("*:files-info/*:ml/*:dtd-version", nodes.item(i), XPathConstants.BOOLEAN);
               // A satellite ML with a dtd-version is validated as DTD XML; without one it is
               // validated as satellite XML.
               if (dtd_presence) {
                   satelliteFlag = false;
               } else {
                   // satflag is passed in the rdf position of the XML check, so RDF validation
                   // applies only to satellites without a DTD when -rdf is given.
                   if(cmdLineArgs.contains("-rdf")) {
                      satflag =true;
                   }                       
                   satelliteFlag = true;
                   // The argument grows for each DTD-less satellite and stays changed for the
                   // later transmittals of this call.
                   cmdLineArgs = cmdLineArgs.concat("-satellite ");
               }
            }
        
            asset_format = "";
            String node_value;
            Map<String, String> ml_split = new Hashtable<String, String>();

            node_value = (String) xpath.evaluate("*:version/*:stage", nodes.item(i), XPathConstants.STRING);
            String name = (String) xpath.evaluate("name()", nodes.item(i), XPathConstants.STRING);
            boolean getLevel = true;
            if (S250_flag) {
                // With the S250 schema, journal-issue transmittals are skipped entirely.
                if (name.equals("journal-issue")) {
                    getLevel = false;
                }
            }

            if (getLevel) {

                // Linking checks apply to book items at stages other than O300 and S280, and to
                // journal items at S300 or S350; the option is appended to the arguments only
                // once.
                if ((!node_value.matches("O300|S280") && name.equals("book-item")) || (node_value.matches("S300|S350") && name.equals("journal-item"))) {
                    trMapML.put("withlinking", "a");
                    if (!cmdLineArgs.contains("-withlinking")) {
                        cmdLineArgs = cmdLineArgs.concat(" -withlinking");
                    }
                }
                                                             
                String[] purpose = {"MAIN", "PAGEBREAK", "CHANGES", "SATELLITE"};
                for (int p = 0; p < purpose.length; p++) {
                    String mlPathnames = (String) xpath.evaluate("*:ml[*:purpose = '" + purpose[p] + "']/*:pathname", ml_fileInfo, XPathConstants.STRING);                                                                
                    if (!mlPathnames.equals("")) {
                       // Maps purpose to pathname, for example {MAIN -> "a/main.xml", PAGEBREAK ->
                       // "a/pb.xml"}; purposes without a pathname are left out.
                       ml_split.put(purpose[p], mlPathnames);
                    }           
                }  
                                
                // For Page Break XML to check or not
                Boolean pagebreak_flag = ml_split.get("PAGEBREAK") != null;

                // To Check for Print file
                Boolean print = (Boolean) xpath.evaluate("*:files-info/*:ml/*:schema-version", nodes.item(i), XPathConstants.BOOLEAN);
                if (print && (name.equals("journal-issue") || name.equals("book-project"))) {
                    String path_print = (String) xpath.evaluate("*:ml/*:pathname[ancestor::*:journal-issue or ancestor::*:book-project]", ml_fileInfo, XPathConstants.STRING);                   
                    ml_split.put("PRINT", path_print);
                }

                // Force the check unless both main and pagebreak have passed fingerprints
                boolean misssing_pb_flag = false;
                // Example: main has a passing fp but pagebreak has none, so the flag stays true
                // and forcecheck is set for every ML of this transmittal, main included.
                if (!trMapML.containsKey("forcecheck") && pagebreak_flag) {
                    misssing_pb_flag = true;                    
                    File main_file;
                    String m_path = ml_split.get("MAIN");
                    
                    // Omitted items in a partial reload are read from the pathname as given, not
                    // under the dataset folder.
                    if (this.isPartialReload && omitted_str.equals("true")) {
                        main_file = new File(m_path);
                    } else {
                        main_file = new File(dataset_input, m_path);
                    }
                    
                    // A partial reload also falls back to the pathname as given when it is missing
                    // under the dataset folder.
                    if (this.isPartialReload && !main_file.exists()) {
                        main_file = new File(m_path);
                    }
                    
                    FpChecker Checker = new FpChecker(main_file, spec_version, vtool_version);
                    File main_fp_file = Checker.getFpFile();
                    if (main_fp_file.exists() && Checker.hasPassed()) {                       
                        File pb_file;
                        String pb_path = ml_split.get("PAGEBREAK");
                        
                        if (this.isPartialReload && omitted_str.equals("true")) {
                            pb_file = new File(pb_path);
                        } else {
                            pb_file = new File(dataset_input, pb_path);
                        }
                        
                        if (this.isPartialReload && !pb_file.exists()) {
                            pb_file = new File(pb_path);
                        }
                        
                        FpChecker Checker1 = new FpChecker(pb_file, spec_version, vtool_version);
                        File pb_fp_file = Checker1.getFpFile();
                        if (pb_fp_file.exists() && Checker1.hasPassed()) {
                            misssing_pb_flag = false;
                        }
                    }
                }                
                
                // PRINT comes after CHANGES, so print files see the pagebreakDom from MAIN as
                // well.
                String[] allpurpose = {"MAIN", "PAGEBREAK", "CHANGES", "PRINT", "SATELLITE"};
                for (int p = 0; p < allpurpose.length; p++) {
                    String ml_path_current_main_index = ml_split.get(allpurpose[p]);

                    if (ml_path_current_main_index != null) {
                        removeFromDirectory(ml_path_current_main_index);
                        
                        if (this.isPartialReload && omitted_str.equals("true")) {
                            mlFile = new File(ml_path_current_main_index);
                        } else {
                            mlFile = new File(dataset_input, ml_path_current_main_index);
                        }
                        
                        if (this.isPartialReload && !mlFile.exists()) {
                            mlFile = new File(ml_path_current_main_index);
                        }
                        
                        LOGGER.info("Processing...   " + mlFile);

                        // Stripin assets are checked before their ML; the flag is removed after
                        // the first ML, so only the first ML's stripin folder is checked.
                        if (trMapML.containsKey("stripin")) {                        
                            String xmlName = "";
                            File folder = mlFile.getParentFile();
                            int i1 = mlFile.getName().lastIndexOf('.');
                            if (i1 >= 0) {
                                xmlName = mlFile.getName().substring(0, i1);
                            }                                            
                            processStripinAssets(new File(folder + "/" + xmlName + ".stripin").listFiles(), trMapML, cmdLineArgs);
                            trMapML.remove("stripin");
                        }

                        String pii = (String) xpath.evaluate("*:book-project-unique-ids/*:pii|*:book-item-unique-ids/*:pii|*:journal-item-unique-ids/*:pii|*:journal-issue-unique-ids/*:pii", nodes.item(i), XPathConstants.STRING);

                        String cmdLineArgs_ML = cmdLineArgs;
                        if (misssing_pb_flag) {
                            // Stays in trMapML for the rest of this transmittal.
                            trMapML.put("forcecheck", "");                            
                        }

                        if (mlFile.exists()) {
                            boolean fpFlag = false;
                            FpChecker checkFiles;
                            File fpFile;
                            // ew-xcr MLs get fingerprints of the ew-xcr kind.
                            if (ewxocs_flag || ewx_flag) {
                                checkFiles = new FpChecker(mlFile, ewxocs_flag, ewx_flag, spec_version, vtool_version);
                                fpFile = checkFiles.getFpFile();
                                created_fp_list.add(fpFile);
                            } else {
                                checkFiles = new FpChecker(mlFile, spec_version, vtool_version);
                                fpFile = checkFiles.getFpFile();
                                created_fp_list.add(fpFile);
                            }
                            
                            if (allpurpose[p].equals("MAIN")) {
                                // Weight of the ML for the lite check
                                String weight1 = (String) xpath.evaluate("*:files-info/*:ml/*:weight", nodes.item(i), XPathConstants.STRING);
                                trMapML.put("weight", weight1);                                
                                // HEAD-ONLY, HEAD-AND-TAIL or CONTENTS-ENTRY-ONLY weights run lite
                                // checks; the lite key stays in trMapML for the later MLs of the
                                // transmittal.
                                if (weight1.matches("^(HEAD-ONLY|HEAD-AND-TAIL|CONTENTS-ENTRY-ONLY)$")) {
                                    trMapML.put("lite", "a");
                                    // cmdLineArgs_ML restarts from cmdLineArgs for each ML, so "
                                    // -lite" and " -bph" are added only once per file.
                                    cmdLineArgs_ML = cmdLineArgs_ML.concat(" -lite");
                                }                                
                            }
                            
                            String dataset_type = (String) xpath.evaluate("@type", nodes.item(i), XPathConstants.STRING);                            
                            if (dataset_type.matches("^(batch-placeholder)$")) {
                                trMapML.put("bph", "a");
                                cmdLineArgs_ML = cmdLineArgs_ML.concat(" -bph");
                            }                            
                                                      
                            if (!trMapML.containsKey("forcecheck")) {
                                fpFlag = checkFiles.isUnchanged(cmdLineArgs_ML);
                            }
                            
                            // Keys are "PII:" plus the PII stripped of everything but uppercase
                            // letters and digits: "S12-3(4)X" gives "PII:S1234X".
                            if (expectedDatasetList.containsKey("PII:" + pii.replaceAll("[^A-Z0-9]", ""))) {
                                trMapML.put("skip", "a");
                                String skipbypiiError = expectedDatasetList.get("PII:" + pii.replaceAll("[^A-Z0-9]", ""));
                                trMapML.put("PII:" + pii.replaceAll("[^A-Z0-9]", ""), skipbypiiError);
                            }
                            
                            Boolean verboseFlag = false;
                            // Verbose output applies only to satellite MLs and only when v is
                            // given.
                            if (trMapML.containsKey("v") && satelliteFlag) {
                                verboseFlag = true;
                            }
                           
                            try {
                                mlResult = createCheckByCheckReportXml(true, mlFile, fpFile, trMapML, cmdLineArgs_ML, nodes.item(i), unique_pii_doi, spec_version, print, pagebreak_flag, asset_format, fpFlag, debug_writer, null, false, xmlFile, satelliteFlag, xhtmlFlag, satflag, false, verboseFlag, false, true);

                            } catch (Throwable ex) {
                                dataset_error_list.put("Not able to process " + ml_path_current_main_index + " : " + ex.getMessage(), "Exception");
                                //continue loop for next item
                                continue;
                            }
                            if (mlResult != null) {
                                // Keep the pagebreak dom of the MAIN ML
                                if (allpurpose[p].equals("MAIN")) {
                                    // Only the MAIN result sets asset_format, which the later MLs
                                    // of this transmittal receive.
                                    asset_format = mlResult.pagebreakDom;
                                }
                                
                                //saving the error messages in dataset messages list
                                if (!print || allpurpose[p].equals("SATELLITE")) {
                                    dataset_error_list.putAll(mlResult.errorMessages);
                                }
                            }
                        } else {
                            dataset_error_list.put(mlFile + " does not exist", "");
                            LOGGER.error(mlFile + " does not exist");
                        }
                    }
                }
            }
        }
    }

    // For EPUB
    private void processEPUBs(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, NodeList nodes, File xmlFile, Document datasetDocument) throws XPathExpressionException {
        int count = nodes.getLength();

        for (int i = 0; i < count; i++) {
            int total_pdf_count = 0;
            NodeList epubs = (NodeList) xpath.evaluate("*:files-info/*:epub", nodes.item(i), XPathConstants.NODESET);
            total_pdf_count = epubs.getLength();
            for (int j = 0; j < total_pdf_count; j++) {
                Map<String, String> trMapEPUB = new HashMap<String, String>(trMap);
                String cmdLineArgs_EPUB = cmdLineArgs;
                // Takes the pathname only when purpose is MAIN, MAIN-ABRIDGED or COMPLETE, or
                // absent; other EPUBs give "" and are skipped.
                String epub_pathname = (String) xpath.evaluate("*:pathname[../*:purpose[matches(.,'^(MAIN|MAIN-ABRIDGED|COMPLETE)$')] or not(../*:purpose)]", epubs.item(j), XPathConstants.STRING);
                File datasetEFile = new File(dataset_input, epub_pathname);  

                if (!epub_pathname.equals("")) {
                    Map<String, String> epubResult;
                    LOGGER.info("Processing...   " + datasetEFile);

                    if (datasetEFile.exists()) {
                        FpChecker checkFiles = new FpChecker(datasetEFile, spec_version, vtool_version);
                        File fpFile = checkFiles.getFpFile();

                        created_fp_list.add(fpFile);
                        boolean fpFlag = false;
                        if (!trMapEPUB.containsKey("forcecheck")) {
                            fpFlag = checkFiles.isUnchanged(cmdLineArgs_EPUB);
                        }
                        if (hub_meta_data != null) {
                            try {
                                epubResult = createCheckByCheckReportEpub(true, datasetEFile, fpFile, trMapEPUB, cmdLineArgs_EPUB, nodes.item(i), epubs.item(j), hub_meta_data.getDocumentElement(), hub_file, fpFlag, debug_writer, xmlFile);
                            } catch (Throwable ex) {
                                dataset_error_list.put("Not able to process " + epub_pathname + " : " + ex.getMessage(), "Exception");
                                continue;
                            }
                            
                            dataset_error_list.putAll(epubResult);
                        } else {
                            try {
                                epubResult = createCheckByCheckReportEpub(true, datasetEFile, fpFile, trMapEPUB, cmdLineArgs_EPUB, nodes.item(i), epubs.item(j), null, null, fpFlag, debug_writer, xmlFile);
                            } catch (Throwable ex) {
                                dataset_error_list.put("Not able to process " + epub_pathname + " : " + ex.getMessage(), "Exception");
                                continue;
                            }
                            
                            dataset_error_list.putAll(epubResult);
                        }
                    } else {
                        dataset_error_list.put(datasetEFile + " does not exist", "");
                        LOGGER.error(datasetEFile + " does not exist");
                    }
                }
            }
        }                   
    }

    // For Pdfs
    private void processPDFs(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, NodeList nodes, File xmlFile, Document datasetDocument, boolean check_force) throws XPathExpressionException, ValidationException {
        Map<String, String> pdfResult;
        String pdf_pathname;

        File pdfFile;
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;

        int count = nodes.getLength();

        String production_process_stage = "";
        if (trMap.containsKey("stage")) {
            production_process_stage = trMap.get("stage");
        }
        
        // In this mode each node is a pathname node itself, so "." gives the path.
        if(check_force) {                        
            for (int i = 0; i < count; i++) {                
                String cmdLineArgs_pdf = cmdLineArgs;
                pdf_pathname = (String) xpath.evaluate(".", nodes.item(i), XPathConstants.STRING);

                pdfFile = new File(dataset_input, pdf_pathname);
                if (!pdf_pathname.equals("")) {
                    XmlValidationFilter pdfResult1;
                    LOGGER.info("Processing...   " + pdfFile);

                    if (pdfFile.exists()) {
                        FpChecker checkFiles = new FpChecker(pdfFile, spec_version, vtool_version);
                        File fpFile = checkFiles.getFpFile();

                        created_fp_list.add(fpFile);
                        
                        boolean fpFlag = false;
                        if (!trMap.containsKey("forcecheck")) {
                            fpFlag = checkFiles.isUnchanged(cmdLineArgs_pdf);
                        }
                        
                        try {
                           PdfHandler pdfReportObj;
                           // An unchanged fingerprint yields a writer without fp file.
                           if(fpFlag) {                             
                               pdfReportObj = new PdfHandler(new FingerprintWriter(listener, cmdLineArgs_pdf, pdfFile, vtool_version));
                           } else {
                             pdfReportObj = new PdfHandler(new FingerprintWriter(pdfFile, fpFile, listener, cmdLineArgs_pdf, vtool_version, spec_version));
                           }
                            
                            // The last argument tells the PDF handler that this is the forced
                            // path.
                            pdfResult1 = pdfReportObj.validate(pdfFile, trMap, null, nodes.item(i), null, hub_file, xml_metadata_list, fpFlag, fpFile, null, spec_version, out_dombuilder, xmlFile, check_force);
                            total_error_count = total_error_count + pdfResult1.errorCount;
                            total_warning_count = total_warning_count + pdfResult1.warningCount;

                        } catch (SAXException ex) {
                            
                        } catch (IOException ex1) {
                            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex1);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                            dataset_error_list.put(e.getMessage(), "");
                        }
                    }                    
                }
            }
        }      
       
        for (int i = 0; i < count; i++) {
            Map<String, String> trMapPDF = new HashMap<String, String>(trMap);
            Node ewx_nodes = (Node) xpath.evaluate("*", nodes.item(i), XPathConstants.NODE);           
            // As in processMLs, the ew-xcr flags stay set for later transmittals once set.
            if (ewx_nodes != null && ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
                if (cmdLineArgs.contains("EWXOCS")) {
                    ewxocs_flag = true;
                } else {
                    ewx_flag = true;
                }
            }
            // Pdf's validation from dataset (stage not equals to P100)
            
            if (!(production_process_stage.equals("P100")) || (production_process_stage.equals("P100") && nodes.item(i).getLocalName().equals("journal-item"))) {
                 
                NodeList pdfNode = (NodeList) xpath.evaluate("*:files-info/*:web-pdf|*:files-info/*:print-pdf", nodes.item(i), XPathConstants.NODESET);
             
                int total_count = pdfNode.getLength();
                for (int j = 0; j < total_count; j++) {
                    // Read per PDF, but it belongs to the transmittal; "true" adds crossmark,
                    // which then stays for its later PDFs.
                    String crossmark = xpath.evaluate("@cross-mark", nodes.item(i));
                        String cmdLineArgs_pdf = cmdLineArgs;
                        if (!production_process_stage.equals("F300")){                            
                            // Outside F300, a PDF needs purpose MAIN, MAIN-ABRIDGED, COMPLETE,
                            // COMPLETE-CE or COMPLETE-PF, or no purpose, to be checked.
                            pdf_pathname = (String) xpath.evaluate("*:pathname[../*:purpose[matches(.,'^(MAIN|MAIN-ABRIDGED|COMPLETE|COMPLETE-CE|COMPLETE-PF)$')] or not(../*:purpose)]", pdfNode.item(j), XPathConstants.STRING);
                        } else {
                            pdf_pathname = (String) xpath.evaluate("*:pathname", pdfNode.item(j), XPathConstants.STRING);
                        }
                        String omitted_str = (String) xpath.evaluate("@omitted", nodes.item(i), XPathConstants.STRING);
                        
                        if (this.isPartialReload && omitted_str.equals("true")) {
                            pdfFile = new File(pdf_pathname);
                        } else {
                            pdfFile = new File(dataset_input, pdf_pathname);
                        }
                        if (this.isPartialReload && !pdfFile.exists()) {
                            pdfFile = new File(pdf_pathname);
                        }

                        // trMapPDF is shared by the transmittal's PDFs, so no-xmp is cleared
                        // before each PDF decides again.
                        trMapPDF.remove("no-xmp");
                        String pdfVer = "";
                        pdfVer = (String) xpath.evaluate("*:pdf-version", pdfNode.item(j), XPathConstants.STRING);         
                        // XMP is checked only for PDF versions the pattern accepts: "Acrobat
                        // Distiller 9.0" matches, while "PDF 1.4" does not and gets no-xmp. At
                        // F300 XMP is always checked.
                        if (pdfVer.matches(".+? ([6-9]|[1-9][0-9]+{2,})\\.[0-9]+(\\.[0-9])?$")== false && !production_process_stage.equals("F300")) {
                            trMapPDF.put("no-xmp", "a");
                            // The option is appended without a leading space.
                            cmdLineArgs_pdf = cmdLineArgs_pdf.concat("-no-xmp");
                        } 
                        if (crossmark.equals("true")) {
                           trMapPDF.put("crossmark", "a");
                        }
                        String pdfType = "";
                        try {
                            //for pdfName
                            pdfType = (String)xpath.evaluate("name()", pdfNode.item(j), XPathConstants.STRING);                       
                        } catch (XPathExpressionException ex) {
                            dataset_error_list.put("The Xpath expression for " + pdf_pathname + " cannot be evaluated :" + ex.getMessage(), "Exception");
                            LOGGER.error("The Xpath expression for " + pdf_pathname + " cannot be evaluated");
                        }catch (java.lang.NullPointerException ex) {
                            LOGGER.error("The Xpath expression for pdf is null"); 
                            dataset_error_list.put("The Xpath expression for pdf is null", "Exception");
                        }catch (Exception e) {
                            LOGGER.error(e.getMessage());
                            dataset_error_list.put(e.getMessage(), "");
                        }
                        
                        trMapPDF.put("pdf_type", pdfType);
                        if (!production_process_stage.equals("F300")){
                            String purpose = (String) xpath.evaluate("*:purpose", pdfNode.item(j), XPathConstants.STRING);
                            trMapPDF.put("purpose", purpose);
                        }
                        
                        if (!pdf_pathname.equals("")) {
                            LOGGER.info("Processing...   " + pdfFile);

                            if (pdfFile.exists()) {              
                                FpChecker checkFiles;
                                File fpFile;
                                if (ewxocs_flag || ewx_flag) {
                                    checkFiles = new FpChecker(pdfFile, ewxocs_flag, ewx_flag, spec_version, vtool_version);
                                    fpFile = checkFiles.getFpFile();
                                    created_fp_list.add(fpFile);
                                } else {
                                    checkFiles = new FpChecker(pdfFile, spec_version, vtool_version);
                                    fpFile = checkFiles.getFpFile();
                                    created_fp_list.add(fpFile);
                                }

                                boolean fpFlag = false;
                                if (!trMapPDF.containsKey("forcecheck")) {
                                    fpFlag = checkFiles.isUnchanged(cmdLineArgs_pdf);
                                }
                                
                                if (hub_meta_data != null) {
                                    try {
                                        // The hub root is the dataset node in this call, and the
                                        // first XML with hub data decides it.
                                        pdfResult = createCheckByCheckReportPdf(true, pdfFile, fpFile, trMapPDF, cmdLineArgs_pdf, nodes.item(i), pdfNode.item(j), hub_meta_data.getDocumentElement(), hub_file, fpFlag, debug_writer, xmlFile);
                                    } catch (Throwable ex) {
                                        dataset_error_list.put("Not able to process " + pdf_pathname + " : " + ex.getMessage(), "Exception");
                                        // Skips to the next PDF of the same transmittal.
                                        continue;
                                    }
                                    
                                    dataset_error_list.putAll(pdfResult);                              
                                } else {
                                    try {
                                        pdfResult = createCheckByCheckReportPdf(true, pdfFile, fpFile, trMapPDF, cmdLineArgs_pdf, nodes.item(i), pdfNode.item(j), null, null, fpFlag, debug_writer, xmlFile);
                                    } catch (Throwable ex) {
                                        dataset_error_list.put("Not able to process " + pdf_pathname + " : " + ex.getMessage(), "Exception");
                                        continue;
                                    }
                                    
                                    dataset_error_list.putAll(pdfResult);                              
                                }
                            } else {
                                LOGGER.error(pdfFile + " does not exist");
                                dataset_error_list.put(pdfFile + " does not exist", "");
                            }
                        }
                    }
                String error1 = "";
                String error2 = "";
                // The main and main-abridged entries are taken out of the pooled list so they
                // reach the stage check instead of the log.
                if (dataset_error_list.containsKey("main")) {                    
                    error1 = dataset_error_list.get("main");
                    dataset_error_list.remove("main");
                }
                if (dataset_error_list.containsKey("main-abridged")) {                    
                    error2 = dataset_error_list.get("main-abridged");
                    dataset_error_list.remove("main-abridged");
                }
                
                // Stage based checks on the pdfs of the item
                if (production_process_stage.equals("S100") || production_process_stage.equals("S200") || production_process_stage.equals("S250")) {
                    ArticleXmlChecker artChk1 = new ArticleXmlChecker();
                    Map<String, String> export = artChk1.checkStagePdfs(nodes.item(i), error1, error2, nodes, datasetDocument);
                    dataset_error_list.putAll(export);
                }                 
            }
        }
    }        

    // For assets (invalid, images, non ttml)
    private Map<String,String> createCheckByCheckReportInvalid(File xmlFile, String guessType, Map<String, String> trMap, String cmdLineArgs, boolean apollo_assets) throws ValidationException, XPathExpressionException, IOException {
        XmlValidationFilter invalidResult = null;
        Map<String, String> test = new Hashtable<String, String>();
        // A fingerprint is made here even when the caller already has one for this file.
        FpChecker checkFiles = new FpChecker(xmlFile, spec_version, vtool_version);
        File fpFile = checkFiles.getFpFile();

        created_fp_list.add(fpFile);
         
        boolean fpFlag = false;
        if (!trMap.containsKey("forcecheck")) {
            fpFlag = checkFiles.isUnchanged(cmdLineArgs);
        }

        MediaFileChecker fileReportObj;
        if (fpFlag) {
            fileReportObj = new MediaFileChecker(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), guessType, trMap);
        } else {
            fileReportObj = new MediaFileChecker(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), guessType, trMap);
        }

        // Text after the last dot of the path; for a name without a dot, the whole path.
        String fType = xmlFile.getPath().substring(xmlFile.getPath().lastIndexOf(".") + 1);
        
        if (guessType != null) {
            // An XML guess or a .kml name is validated as XML instead of being reported as an
            // invalid asset.
            if (!guessType.equals("application/xml") && !fType.equals("kml")) {
                invalidResult = fileReportObj.validate(xmlFile, apollo_assets, trMap);
            } else {
                try {
                    invalidResult = xmlParse(fpFlag, false, false, xmlFile, cmdLineArgs, fpFile, spec_version, vtool_version).validate(xmlFile, trMap, null, null, null, spec_version, false, false, "", fpFlag, fpFile, null, null, false, null, false, false, false, false, true);
                } catch (SAXException ex) {
                    LOGGER.error(null,ex);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                    dataset_error_list.put(e.getMessage(), "");
                }           
            }
        } else {
            invalidResult = fileReportObj.validate(xmlFile, apollo_assets, trMap);
        }

        if (invalidResult != null) {
            //saving the error messages in dataset messages list            
            test = invalidResult.errorMessages;
            total_error_count = total_error_count + invalidResult.errorCount;
            total_warning_count = total_warning_count + invalidResult.warningCount;
        } else {
            dataset_error_list.put("Result for " + xmlFile + " is null", "Exception");
        }
        return test;
    }

    // For ssf (excerption) files
    private void processSsfFiles(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, NodeList nodes, File xmlFile) throws XPathExpressionException {
        int count = nodes.getLength();
        for (int i = 0; i < count; i++) {
            // XML item files of this item; the second part of the union is evaluated from the item
            // as its context.
            NodeList ssf_nodes = (NodeList) xpath.evaluate("descendant::*:item-file[descendant::*:type='XML']|*:dataset-content/descendant::*:item-file[descendant::*:type='EXCERPTION']", nodes.item(i), XPathConstants.NODESET);
            // SSF
            NodeList ssf_items = (NodeList) xpath.evaluate("descendant::*:additional-item-file[descendant::*:type='EXCERPTION']", nodes.item(i), XPathConstants.NODESET);
            for (int j = 0; j < ssf_items.getLength(); j++) {
                String ssf_pathname = (String) xpath.evaluate("*:pathname", ssf_items.item(j), XPathConstants.STRING);
                removeFromDirectory(ssf_pathname);
                if (!ssf_pathname.equals("")) {
                    File ssfFile = new File(dataset_input, ssf_pathname);
                    LOGGER.info("Processing...   " + ssfFile);

                    List<String> xmlFiles = new ArrayList<String>();
                    for (int k = 0; k < ssf_nodes.getLength(); k++) {
                        String xml_pathname = (String) xpath.evaluate("*:pathname", ssf_nodes.item(k), XPathConstants.STRING);
                        if (!"".equals(xml_pathname)) {
                            xmlFiles.add((new File(dataset_input, xml_pathname)).toString());
                        }
                    }
                    // Stored before each SSF check so the validator knows which XML files belong
                    // to this item.
                    ParserSettings.getInstance().setErrors(xmlFiles);
                    
                    if (ssfFile.exists()) {
                        Map<String, String> trMapML = new HashMap<String, String>(trMap);
                        FpChecker checkFiles = new FpChecker(ssfFile, spec_version, vtool_version);
                        File fpFile = checkFiles.getFpFile();

                        created_fp_list.add(fpFile);

                        boolean fpFlag = false;
                        if (!trMapML.containsKey("forcecheck")) {
                            fpFlag = checkFiles.isUnchanged(cmdLineArgs);
                        }
                        if (hub_meta_data != null) {
                            try {
                                createCheckByCheckReportSsf(true, ssfFile, fpFile, trMapML, cmdLineArgs, nodes.item(i), hub_meta_data.getDocumentElement(), hub_file, fpFlag, debug_writer, xmlFile);
                            } catch (Throwable ex) {
                                dataset_error_list.put("Not able to process " + ssf_pathname + " : " + ex.getMessage(), "Exception");
                            }
                            
                        } else {
                            try {
                                createCheckByCheckReportSsf(true, ssfFile, fpFile, trMapML, cmdLineArgs, nodes.item(i), null, null, fpFlag, debug_writer, xmlFile);
                            } catch (Throwable ex) {
                                dataset_error_list.put("Not able to process " + ssf_pathname + " : " + ex.getMessage(), "Exception");
                            }
                            
                        }
                    } else {
                        dataset_error_list.put(ssfFile + " does not exist", "");
                        LOGGER.error(ssfFile + " does not exist");
                    }
                }
            }
        }
    }

    // For Assets (images, xml, ttml, vtt and txt)
    private void processAssets(Map<String, String> expectedDatasetList, Map<String, String> trMap, String cmdLineArgs, File dataset_input, NodeList nodes, Node datasetDocument, File xmlFile) throws XPathExpressionException, SAXException, IOException, ValidationException {
        Map<String, String> imageResult;
        XmlValidationFilter xmlResult;
        String image_pathname;
        File xml_file;
        File img_file;
        int count = nodes.getLength();
     
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;
        for (int i = 0; i < count; i++) {
            Map<String, String> trMapAssets = new HashMap<String, String>(trMap);

            Node ewx_nodes = (Node) xpath.evaluate("*", nodes.item(i), XPathConstants.NODE);
            if (ewx_nodes != null && ewx_nodes.getNamespaceURI() != null && ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
                if (cmdLineArgs.contains("EWXOCS")) {
                    ewxocs_flag = true;
                } else {
                    ewx_flag = true;
                }
            }
            String cmdLineArgs_assets = cmdLineArgs;
            String stage = (String) xpath.evaluate("*:version/*:stage", nodes.item(i), XPathConstants.STRING);
            String name = (String) xpath.evaluate("name()", nodes.item(i), XPathConstants.STRING);           

            // O300 book projects check image metadata; the flag is set per transmittal.
            if (stage.equals("O300") && name.equals("book-project")) {
                trMapAssets.put("book-metadata", "a");
                cmdLineArgs_assets = cmdLineArgs_assets.concat(" -book-metadata");
            }
            new ArticleXmlChecker();
            if (stage.equals("E300")) {
                if (name.equals("book-project")) {
                   trMapAssets.put("stage", stage); 
                }
            }
            String pii = (String) xpath.evaluate("*:book-item-unique-ids/*:pii|*:journal-item-unique-ids/*:pii", nodes.item(i), XPathConstants.STRING);

            // Stored for each transmittal, replacing the dataset-level ISSN in this copy.
            String issn = (String) xpath.evaluate("*:book-item-unique-ids/*:jid-aid/*:issn|*:journal-item-unique-ids/*:jid-aid/*:issn", nodes.item(i), XPathConstants.STRING);
            trMapAssets.put("issn", issn);
            NodeList asset = (NodeList) xpath.evaluate("*:files-info/*:ml/*:asset", nodes.item(i), XPathConstants.NODESET);
            for (int j = 0; j < asset.getLength(); j++) {                 
                String Xml_asset_path = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(XML|APPLICATION)$')]]", asset.item(j), XPathConstants.STRING);
                String ttml_asset_path = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(CLOSED-CAPTION-TTML)$')]]", asset.item(j), XPathConstants.STRING);                                           
                String vtt_asset_path = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(CLOSED-CAPTION-VTT)$')]]", asset.item(j), XPathConstants.STRING);                                           
                String txt_asset_path = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(CLOSED-CAPTION-TXT)$')]]", asset.item(j), XPathConstants.STRING);                                                           
                String asset_type = (String) xpath.evaluate("*:type", asset.item(j), XPathConstants.STRING);
                // ew-xcr transmittals check many more image types than the cover, caption and MMC
                // ones.
                if (!ewxocs_flag && !ewx_flag) {
                    image_pathname = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(IMAGE-CAP|IMAGE-COVER|IMAGE-MMC)$')]]", asset.item(j), XPathConstants.STRING);
                    
                } else {
                    image_pathname = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(IMAGE-CAP|IMAGE-NONCAP|IMAGE-HIGH-RES|IMAGE-MMC-DOWNSAMPLED|IMAGE-MMC-THUMBNAIL|IMAGE-THUMBNAIL|IMAGE-COVER-H150|IMAGE-COVER-H200|IMAGE-COVER-H400|IMAGE-COVER-H768|IMAGE-DOWNSAMPLED|IMAGE-COVER|IMAGE-MMC)$')]]", asset.item(j), XPathConstants.STRING);
                }
                if (!Xml_asset_path.equals("")) {
                    String omitted_str = (String) xpath.evaluate("@omitted", nodes.item(i), XPathConstants.STRING);                    
                    if (this.isPartialReload && omitted_str.equals("true")) {
                        xml_file = new File(Xml_asset_path);
                    } else {
                        xml_file = new File(dataset_input, Xml_asset_path);
                    }
                    
                    if (this.isPartialReload && !xml_file.exists()) {
                        xml_file = new File(Xml_asset_path);
                    }
                    
                    // Calls the link check for TTML names; its result is not used here.
                    if (xml_file.getName().endsWith("ttml")) {  
                        ContrastChecks chkeLinkedMLTTML = ContrastChecks.getInstance();
                        chkeLinkedMLTTML.isLinked(issn);
                    }
                    
                    // APPLICATION assets are validated as XML only when their detected type is
                    // xml.
                    if (xml_file.getName().endsWith("kml") || xml_file.getName().endsWith("xml") || asset_type.equals("XML") || (asset_type.equals("APPLICATION") && getFileMimeType(xml_file).equals("xml"))) {
                        LOGGER.info("Processing...   " + xml_file);

                        if (xml_file.exists()) {                           
                            File fpFile;                            
                            FpChecker checkFiles = processAssetFp(xml_file, ewxocs_flag, ewx_flag);
                            fpFile = checkFiles.getFpFile();

                            created_fp_list.add(fpFile);                           
                            boolean fpFlag = false;
                            if (!trMapAssets.containsKey("forcecheck")) {
                                fpFlag = checkFiles.isUnchanged(cmdLineArgs_assets);
                            }                      
                                
                            xmlResult = xmlParse(fpFlag, ewxocs_flag, ewx_flag, xml_file, cmdLineArgs_assets, fpFile, spec_version, vtool_version).validate(xml_file, trMapAssets, datasetDocument, null, null, spec_version, false, false, "", fpFlag, fpFile, null, null, false, xmlFile, false, false, false, false, true);
                            total_error_count = total_error_count + xmlResult.errorCount;
                        }
                    }
                }

                if (!image_pathname.equals("")) {
                    String omitted_str = (String) xpath.evaluate("@omitted", nodes.item(i), XPathConstants.STRING);
                    
                    if (this.isPartialReload && omitted_str.equals("true")) {
                        img_file = new File(image_pathname);
                    } else {
                        img_file = new File(dataset_input, image_pathname);
                    }
                    
                    if (this.isPartialReload && !img_file.exists()) {
                        img_file = new File(image_pathname);
                    }
                    
                    // Validate gaimages based on article xml figure pathname
                    String mathmlPII = image_pathname.substring(0, image_pathname.lastIndexOf("."));                    
                    for (Map.Entry<String, String> entry : ArticleXmlChecker.getGaImages().entrySet()) {
                        if (entry.getKey().endsWith(mathmlPII)) {                    
                           trMapAssets.put("gaimage", entry.getValue());
                        }
                    }
                    
                    //Validate awc codes based on article xml figure pathname
                    for (Map.Entry<String, String> entry : ArticleXmlChecker.getAwcTypes().entrySet()) {
                        if (entry.getKey().endsWith(mathmlPII)) {
                            trMapAssets.put(entry.getValue(), "AWCMAIN");
                        }
                    }
                    // Marks the check as driven by an article XML.
                    trMapAssets.put("mainxml", "a");     
                    LOGGER.info("Processing...   " + img_file);
                    if (img_file.exists()) {
                        FpChecker checkFiles = processAssetFp(img_file, ewxocs_flag, ewx_flag);
                        File fpFile = checkFiles.getFpFile();

                        created_fp_list.add(fpFile);
                        boolean fpFlag = false;
                        if (!trMapAssets.containsKey("forcecheck")) {
                            fpFlag = checkFiles.isUnchanged(cmdLineArgs_assets);
                        }
                        // svg images are validated as xml
                        String img_extension = image_pathname.substring(image_pathname.lastIndexOf(".") + 1);
                        // Caption images in SVG form are validated as XML, and need spec_version
                        // in the map.
                        if (asset_type.equals("IMAGE-CAP") && img_extension.equals("svg")) {
                            xmlParse(fpFlag, ewxocs_flag, ewx_flag, img_file, cmdLineArgs_assets, fpFile, spec_version, vtool_version).validate(img_file, trMapAssets, datasetDocument, null, null, trMapAssets.get("spec_version").toString(), false, false, "", fpFlag, fpFile, null, null, false, xmlFile, false, false, false, false, true);
                        } else {
                            try {
                                imageResult = createCheckByCheckReportImage(img_file, fpFile, trMapAssets, cmdLineArgs_assets, fpFlag, debug_writer, nodes.item(i), asset.item(j), ewx_nodes);
                            } catch (Throwable ex) {                           
                                dataset_error_list.put("Not able to process " + image_pathname + " : " + ex.getMessage(), "Exception");
                                continue;
                            }                       
                            dataset_error_list.putAll(imageResult);                           
                            // Clears a skip entry for this PII so later assets are not skipped by
                            // it.
                            if (trMapAssets.containsKey("PII:" + pii.replaceAll("[^A-Z0-9]", ""))) {
                                trMapAssets.remove("PII:" + pii.replaceAll("[^A-Z0-9]", ""));
                            }
                        }
                    } else {
                        LOGGER.error(img_file + " does not exist");
                        dataset_error_list.put(img_file + " does not exist", "");                        
                    }
                    
                    // GA and AWC hints hold for one image only.
                    if (trMapAssets.containsKey("gaimage")) {
                        trMapAssets.remove("gaimage");
                    }

                    if (trMapAssets.containsKey("awctype")) {
                        trMapAssets.remove("awctype");
                    }
                }   
                             
                if (!ttml_asset_path.equals("")) {
                    String ttmlExtension = ttml_asset_path.substring(ttml_asset_path.lastIndexOf(".") + 1); 
                    // Looks up the name for TTML paths too; the result is not used here.
                    getTTMLAsset(asset, ttml_asset_path);
                    if (asset_type.equals("CLOSED-CAPTION-TTML") && ttmlExtension.equalsIgnoreCase("ttml")) {  
                       ContrastChecks chkeLinkedMLTTML = ContrastChecks.getInstance();
                       boolean printTTML = chkeLinkedMLTTML.isLinked(issn);
                       if (printTTML) {
                          // Validating a TTML stores its root in ttmlRoots for the VTT with the
                          // matching name.
                          validateTtmlFile(dataset_input, ewxocs_flag, ewx_flag, trMapAssets, cmdLineArgs_assets, datasetDocument, ttml_asset_path, xmlFile);
                       }
                    }               
                }
                
                if (!vtt_asset_path.equals("")) {
                    String vttExtension = vtt_asset_path.substring(vtt_asset_path.lastIndexOf(".") + 1); 
                    // The matching TTML file name is passed on to the VTT check, which times the
                    // VTT against that TTML's root (none when no TTML matches).
                    String assetFileName = getTTMLAsset(asset, vtt_asset_path);
                    if (asset_type.equals("CLOSED-CAPTION-VTT") && vttExtension.equalsIgnoreCase("vtt")) {  
                       ContrastChecks chkeLinkedMLTTML = ContrastChecks.getInstance();
                       boolean printVTT = chkeLinkedMLTTML.isLinked(issn);
                         if (printVTT) {
                            validateVTTFile(dataset_input, ewxocs_flag, ewx_flag, trMapAssets, cmdLineArgs_assets, datasetDocument, vtt_asset_path, xmlFile, assetFileName);
                         }
                    }
                }
                
                if (!txt_asset_path.equals("")) {
                    String txtExtension = txt_asset_path.substring(txt_asset_path.lastIndexOf(".") + 1); 
                    String txtFileName = getFileName(txt_asset_path);
                    if (asset_type.equals("CLOSED-CAPTION-TXT") && txtExtension.equalsIgnoreCase("txt")) {  
                       ContrastChecks chkeLinkedMLTTML = ContrastChecks.getInstance();
                        boolean printTXT = chkeLinkedMLTTML.isLinked(issn);
                        if (printTXT) {
                           validateTXTFile(dataset_input, ewxocs_flag, ewx_flag, trMapAssets, cmdLineArgs_assets, datasetDocument, txt_asset_path, xmlFile, txtFileName);
                        }                      
                    }
                }
            }                                   
        }
    }

    /**
     * Returns the TTML file name matching a caption path, or "" when none matches. Example:
     * "cc/clip.vtt" becomes "clip.vtt", then "clip.ttml", which matches a TTML at "x/clip.ttml".
     * Every "vtt" in the name is replaced, so "vttclip.vtt" looks for "ttmlclip.ttml", and a TTML
     * path matches itself.
     */
    private String getTTMLAsset(NodeList asset, String vtt_asset_path) throws XPathExpressionException {
        
        for (int i=0;i<asset.getLength(); i++){
            String ttmlFile = (String) xpath.evaluate("*:pathname[../*:type[matches(.,'^(CLOSED-CAPTION-TTML)$')]]", asset.item(i), XPathConstants.STRING);
            if (!ttmlFile.isEmpty() && !vtt_asset_path.isEmpty()){
                String vttname = getFileName(vtt_asset_path);
                String ttmlname = getFileName(ttmlFile);
                if (ttmlname.equals(vttname.replace("vtt", "ttml"))){
                    return ttmlname;
                }
            }
        }
        return "";
    }
    
    /**
     * Text after the last "/", or the whole path when it has none.
     */
    private String getFileName(String vtt_asset_path) {
      String assetFileName = vtt_asset_path.substring(vtt_asset_path.lastIndexOf("/") + 1);
      return assetFileName;
    }
    
    // File for ttml reference 
    private void validateTtmlFile(File tf_asset_input, boolean ewxocs_flag, boolean ewx_flag, Map<String, String> trMapAssets, String cmdLineArgs, Node nodes, String ttml_asset_path, File xmlFile) throws ValidationException, XPathExpressionException, IOException {
        File ttml_file = new File(tf_asset_input, ttml_asset_path);        
        if (this.isPartialReload && !ttml_file.exists()) {
            ttml_file = new File(ttml_asset_path);
        }
        LOGGER.info("Processing...   " + ttml_file);

        if (ttml_file.exists()) {
           File fpFile;
           FpChecker checkFiles = processAssetFp(ttml_file, ewxocs_flag, ewx_flag);
           fpFile = checkFiles.getFpFile();
            
           created_fp_list.add(fpFile);

           boolean fpFlag = false;
           if (!trMapAssets.containsKey("forcecheck")) {
              fpFlag = checkFiles.isUnchanged(cmdLineArgs);
           }           
           createCheckByCheckReportTtml(tf_asset_input, fpFile, trMapAssets, cmdLineArgs, nodes, ttml_file, fpFlag, xmlFile);
        }
    }

    // File for vtt reference 
    private void validateVTTFile(File file, boolean ewxocs_flag, boolean ewx_flag, Map<String, String> trMapAssets, String cmdLineArgs, Node node, String vtt_asset_path, File xmlFile, String ttmlAssetPath) throws ValidationException, XPathExpressionException, IOException {
        File vtt_file = new File(file, vtt_asset_path);
        if (this.isPartialReload && !vtt_file.exists()) {
            vtt_file = new File(vtt_asset_path);
        }
        LOGGER.info("Processing...   " + vtt_file);

        if (vtt_file.exists()) {
            File fpFile;
            FpChecker checkFiles = processAssetFp(vtt_file, ewxocs_flag, ewx_flag);
            fpFile = checkFiles.getFpFile();
            
            created_fp_list.add(fpFile);
            boolean fpFlag = false;
            if (!trMapAssets.containsKey("forcecheck")) {
                fpFlag = checkFiles.isUnchanged(cmdLineArgs);
            }           
            createCheckByCheckReportVTT(file, fpFile, trMapAssets, cmdLineArgs, node, vtt_file, fpFlag, xmlFile, ttmlAssetPath);
        }
    }

    // File for txt reference 
    private void validateTXTFile(File file, boolean ewxocs_flag, boolean ewx_flag, Map<String, String> trMapAssets, String cmdLineArgs, Node node, String txt_asset_path, File xmlFile, String txtFileName) throws ValidationException, XPathExpressionException, IOException {
        File txt_file = new File(file, txt_asset_path);
        if (this.isPartialReload && !txt_file.exists()) {
            txt_file = new File(txt_asset_path);
        }
        LOGGER.info("Processing...   " + txt_file);

        if (txt_file.exists()) {
            File fpFile;
            FpChecker checkFiles = processAssetFp(txt_file, ewxocs_flag, ewx_flag);
            fpFile = checkFiles.getFpFile();
            
            created_fp_list.add(fpFile);
            boolean fpFlag = false;
            if (!trMapAssets.containsKey("forcecheck")) {
                fpFlag = checkFiles.isUnchanged(cmdLineArgs);
            }           
            createCheckByCheckReportTXT(file, fpFile, trMapAssets, cmdLineArgs, node, txt_file, fpFlag, xmlFile, txtFileName);
        }
    }

     /**
      * Drops the folder named by the pathname's first segment from the folder walk:
      * "images/fig1.jpg" drops "images". Paths without "/" change nothing, and when no folder
      * matches, remove(null) removes nothing.
      */
     private void removeFromDirectory(String pathname) {        
        String s1 = null;
        if(pathname != null && pathname.contains("/")) {        
            s1 = pathname.substring(0, pathname.indexOf("/"));
        }
        
        if (s1 != null) {
            File sdir = null;
            if (dirArrayList != null) {
                for (File s : dirArrayList) {
                    // File names contain no "/", so this compares the whole folder name; the last
                    // match wins.
                    if (s.getName().substring(s.getName().lastIndexOf("/") + 1).equals(s1)) {
                        sdir = s;
                    }
                }
                dirArrayList.remove(sdir);
            }
        }
    }

    //Process all Xml files    
    HtmlProcessor xmlParse(boolean fpFlag, boolean ewxocs_flag, boolean ewx_flag, File xmlFile, String cmdLineArgs, File fpFile, String spec_version, String vtool_version) {
        TransmittalValidator xmlVal;
        if (fpFlag || ewxocs_flag || ewx_flag) {
            xmlVal = new TransmittalValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), false);
        } else {
           if (xmlFile.getName().endsWith("ttml")){
              xmlVal = new TransmittalValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), true);
           }else{
               xmlVal = new TransmittalValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), false);
           }
        }
        return xmlVal;
    }

    /**
     * Like xmlParse, but the TransmittalValidator always runs in its second mode, as processGba
     * requires for GBA transmittals.
     */
    HtmlProcessor transMittalParse(boolean fpFlag, boolean ewxocs_flag, boolean ewx_flag, File xmlFile, String cmdLineArgs, File fpFile, String spec_version, String vtool_version) {
        TransmittalValidator xmlVal;
        if (fpFlag || ewxocs_flag || ewx_flag) {
            xmlVal = new TransmittalValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), true);
        } else {            
            xmlVal = new TransmittalValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), true);
        }
        return xmlVal;
    }
    
    /**
     * Returns null for a missing file, so callers check existence first; ew-xcr assets get the
     * ew-xcr fingerprint kind.
     */
    FpChecker processAssetFp(File xml_file, boolean ewxocs_flag, boolean ewx_flag) {
        FpChecker checkFiles = null;
        if (xml_file.exists()) {
            if (ewxocs_flag || ewx_flag) {
                checkFiles = new FpChecker(xml_file, ewxocs_flag, ewx_flag, spec_version, vtool_version);
            } else {
                checkFiles = new FpChecker(xml_file, spec_version, vtool_version);
            }
        }
        return checkFiles;
    }
        
    void exceptionCount(int xml_exception_count) {
        Vtool.xml_exception_count = xml_exception_count;
    }

    // Validate an xml file and collect its metadata for the dataset checks
    private XmlValidationFilter createCheckByCheckReportXml(boolean exceptionThrown, File xmlFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, Node nodes, ArrayList<String> unique_pii_doi, String spec_version, boolean printpdf_flag, boolean pagebreak_flag, String asset_format, boolean fpFlag, FilesInfoXml debug_writer, NodeList ml_path, boolean checkpaths, File dataset_file, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean standalone, boolean verboseFlag, boolean isDtd, boolean xml_check) throws ValidationException, IOException {
        // Validates one XML and gathers hub data and metadata for later checks. With
        // exceptionThrown true (dataset runs), validation errors are recorded and the run goes on.
        // With false, they are rethrown as ValidationException.
        XmlValidationFilter xmlResult = null;
        // Set only from the transmittal node's namespace, so single-file runs never take the
        // ew-xcr paths.
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;
        ArticleXmlChecker artChk = new ArticleXmlChecker();
        new DatasetXmlValidator();

        try {
            if (nodes != null && nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
                if (cmdLineArgs.contains("EWXOCS")) {
                    ewxocs_flag = true;
                    trMap.put("with-ewxocs", "true");
                } else {
                    ewx_flag = true;
                    trMap.put("without-ewxocs", "true");
                }
            }

            // Opsbank transmittals add the roles from parser settings to the map before
            // validation.
            if (nodes != null && nodes.getNamespaceURI().contains("opsbank")) {
                //OPSBANK FEED : TURN ON FLAGS THAT TRIGGER OPSBANK SETTINGS
                ParserSettings pStgs = ParserSettings.getInstance();
                trMap.putAll(pStgs.getRoles());
            }
           
            // for MRW Check ID
            if (!ewxocs_flag) {
                // MRW checks run when the known hub XML's xml-pit is enc or com. Without hub data
                // they follow the -mrw option.
                if (hub_meta_data != null) {
                    String xmlPit = artChk.evaluateString("*:xml-pit", hub_meta_data.getDocumentElement());
                    if (xmlPit.equals("enc") || xmlPit.equals("com")) {
                        trMap.put("mrw", "1");
                        cmdLineArgs = cmdLineArgs.concat(" -mrw");
                    }
                } else {
                    if (cmdLineArgs.contains("-mrw")) {
                        trMap.put("mrw", "a");
                    }
                }
            }
            
            try {                                      
                HtmlProcessor xmlVal;
                // RDF validation needs rdfFlag with neither verbose nor satellite set; verbose
                // alone selects TransmittalValidator; every other file goes to XmlValidator.
                if (rdfFlag && !verboseFlag && !satelliteFlag) {
                    if (!fpFlag && !ewxocs_flag && !ewx_flag) {
                        xmlVal = new RdfValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version));
                    } else {
                        xmlVal = new RdfValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version));
                    }
                } else if (verboseFlag) {
                    if (!fpFlag && !ewxocs_flag && !ewx_flag) {
                        xmlVal = new TransmittalValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), true);
                    } else {
                        xmlVal = new TransmittalValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), true);
                    }
                } else {
                    if (!fpFlag && !ewxocs_flag && !ewx_flag) {
                        xmlVal = new XmlValidator(new FingerprintWriter(xmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version), isDtd, xhtmlFlag);
                    } else {
                        xmlVal = new XmlValidator(new FingerprintWriter(listener, cmdLineArgs, xmlFile, vtool_version), isDtd, xhtmlFlag);
                    }
                }
                         
                xmlResult = xmlVal.validate(xmlFile, trMap, nodes, null, unique_pii_doi, spec_version, printpdf_flag, pagebreak_flag, asset_format, fpFlag, fpFile, debug_writer, out_dombuilder, checkpaths, dataset_file, satelliteFlag, xhtmlFlag, rdfFlag, standalone, true);
            } catch (SAXException ex) {
                // Single-file runs stop on the first failure; dataset runs record it and go on.
                if (!exceptionThrown) {
                    LOGGER.error("SAXException while processing the file " + xmlFile + " : " + ex.getMessage());
                    throw new ValidationException(ex);
                }
                dataset_error_list.put("SAXException while processing the file " + xmlFile + " : " + ex.getMessage(), "Exception");
            } catch (Exception e) {
                if (!exceptionThrown) {
                    LOGGER.error("Exception while processing the file " + xmlFile + " : " + e.getMessage());
                    throw new ValidationException(e);
                }
                LOGGER.error(e.getMessage());
                dataset_error_list.put(e.getMessage(), "");
            }
           
            if (xmlResult != null) {                   

                // A result whose document holds hub-information or print-information becomes the
                // hub data, so a later such file replaces an earlier one.
                boolean hub_info_presence = xmlResult.document != null && (Boolean) xpath.evaluate("(*:hub-information|*:print-information)", xmlResult.document.getDocumentElement(), XPathConstants.BOOLEAN);
                if (hub_info_presence) {
                    hub_meta_data = xmlResult.document;
                    hub_file = xmlFile;
                }                         
                
                if (xmlResult.document != null) {
                    xml_metadata_list.putAll(getXMLMetadata(xmlResult.document));
                }  
                
                if (nodes != null) {                    
                    String production_process_stage = (String) xpath.evaluate("*:version/*:stage", nodes, XPathConstants.STRING);
                    // At O300, wobl covers make this result the hub data only for ew-xcr runs
                    // without EWXOCS.
                    if (production_process_stage.equals("O300") && ewx_flag) {
                        Boolean wobl_cover = (Boolean) xpath.evaluate("(*:wobl-covers)", xmlResult.document.getDocumentElement(), XPathConstants.BOOLEAN);
                        if (wobl_cover) {
                           hub_meta_data = xmlResult.document;                              
                           hub_file = xmlFile;
                       }
                    }
                            
                    // At E300 every XML result becomes the hub data, so the last one wins.
                    if (production_process_stage.equals("E300")) {                            
                        hub_meta_data = xmlResult.document;                       
                        hub_file = xmlFile;
                    }
           
                    String pii = (String) xpath.evaluate("*:book-item-unique-ids/*:pii|*:journal-item-unique-ids/*:pii", nodes, XPathConstants.STRING);                        
                    NodeList xml_root = artChk.evaluateNodeList("*:files-info/*:ml", nodes);
                    
                    String root = artChk.evaluateString("*:xml-root", xmlResult.document.getDocumentElement());
                    // A serial-issue result records each hub item's article number, or "no" when
                    // only pages are given, with its position.
                    if ("serial-issue".equals(root)) {
                        Node hubInfos = xmlResult.document.getDocumentElement();   
                        NodeList split_position_value = artChk.evaluateNodeList("*:hub-information/*:hub-item", hubInfos);
                        for (int p1 = 0; p1 < split_position_value.getLength(); p1++) {
                            String pos = artChk.evaluateString("@position", split_position_value.item(p1));
                            String articlepages = artChk.evaluateString("*:hub-item-pages", split_position_value.item(p1));
                            if (!articlepages.equals("")) {
                                articleNumberDoiMap.put(artChk.evaluateString("*:hub-item-pii", split_position_value.item(p1)), "no;" + pos);
                            } 
                            String articlenumber = artChk.evaluateString("*:hub-item-articlenumber", split_position_value.item(p1));
                            if (!articlenumber.equals("")) {
                                articleNumberDoiMap.put(artChk.evaluateString("*:hub-item-pii", split_position_value.item(p1)), artChk.evaluateString("*:hub-item-articlenumber", split_position_value.item(p1)) +";"+pos);
                            } 
                        }
                    } else if ("S300".equals(production_process_stage)) {
                        Node hubInfos = xmlResult.document.getDocumentElement();
                        // S300 results are checked against the numbers recorded from the serial
                        // issue, which must be processed first.
                        Map<String, String> fetchDoienabledInSerial = artChk.checkArticleNumbers(hubInfos, articleNumberDoiMap);                
                        dataset_error_list.putAll(fetchDoienabledInSerial);                                                
                    }
                    
                    // Repeats once per files-info ml, but writes the same three keys each time, so
                    // it acts as one write when any ml exists.
                    for (int p = 0; p < xml_root.getLength(); p++) {
                        if (!root.equals("layout-info") && !pii.equals("")) {
                            String authors = (String) xpath.evaluate("*:for-xmp-check/*:authors", xmlResult.document.getDocumentElement(), XPathConstants.STRING);
                            String keywords = (String) xpath.evaluate("*:for-xmp-check/*:keywords", xmlResult.document.getDocumentElement(), XPathConstants.STRING);
                            String keywordsEnglish = (String) xpath.evaluate("*:for-xmp-check/*:keywords-english", xmlResult.document.getDocumentElement(), XPathConstants.STRING);
                            xml_metadata_list.put(pii + "_authors", authors);
                            xml_metadata_list.put(pii + "_keywords", keywords);
                            xml_metadata_list.put(pii + "_keywordsenglish", keywordsEnglish);
                        }
                    }
                    
                    if (trMap.containsKey("stage") && "O300".equals(trMap.get("stage"))) {
                        // Lists wobl PDFs with page counts and wobl covers with dpi under their
                        // file names; a PDF and a cover with the same name share one key.
                        NodeList  wobl_pdf = xmlResult.document.getElementsByTagName("vt:wobl-pdf");
                        NodeList  wobl_cover = xmlResult.document.getElementsByTagName("vt:wobl-cover");
                        for (int c = 0; c < wobl_pdf.getLength(); c++) {
                            Node wobl1 = wobl_pdf.item(c);
                            String wobl_cover2 = xpath.evaluate("*:file-name", wobl1);
                            String wobl_cover3 = xpath.evaluate("*:total-pages", wobl1);
                            xml_metadata_list.put(wobl_cover2, wobl_cover3);
                        }
                        // Xml copyright
                        XmlHelper.getInstance();
                        String xmlCopyright = XmlHelper.getString("*:xml-copyright", xmlResult.document.getDocumentElement());

                        for (int c = 0; c < wobl_cover.getLength(); c++) {
                            Node woblCover = wobl_cover.item(c);
                            String wobl_cover4 = xpath.evaluate("*:file-name", woblCover);
                            String wobl_cover5 = xpath.evaluate("child::*:dpi", woblCover);
                            xml_metadata_list.put(wobl_cover4, wobl_cover5);
                        }
                        Map<String, String> woblCov = artChk.checkWoblCovers(nodes, wobl_pdf, wobl_cover, xmlCopyright);                
                        dataset_error_list.putAll(woblCov);                                                
                    }   
                    
                    if (trMap.containsKey("stage") && "E300".equals(trMap.get("stage"))) {
                        NodeList  epub_file = xmlResult.document.getElementsByTagName("vt:epub-file-name");
                        NodeList  epub_cover = xmlResult.document.getElementsByTagName("vt:epub-cover");
                        for (int c = 0; c < epub_cover.getLength(); c++) {
                            Node epuCover = epub_cover.item(c);
                            String epubCover2 = xpath.evaluate("child::*:file-name", epuCover);
                            String epubCover3 = xpath.evaluate("child::*:width", epuCover);
                            String epubCover4 = xpath.evaluate("child::*:height", epuCover);
                            xml_metadata_list.put(epubCover2+"_h", epubCover4);
                            xml_metadata_list.put(epubCover2+"_w", epubCover3);
                        }
                        
                        Map<String, String> epub = artChk.checkEpubCovers(nodes, epub_file, epub_cover);                
                        dataset_error_list.putAll(epub);                                                
                    }                         
                }
                
                //saving the error counts
                if (ewxocs_flag == false) {                        
                    total_error_count = total_error_count + xmlResult.errorCount;
                    total_warning_count = total_warning_count + xmlResult.warningCount;
                }
            } else if (!satelliteFlag) {
                // A missing result adds the static xml_exception_count, except for satellites;
                // a dataset run also records the missing result.
                total_error_count = total_error_count + xml_exception_count;
                if (exceptionThrown) {
                    dataset_error_list.put("Result for " + xmlFile + " is null", "");
                }
            }
        } catch (ValidationException e) {
            // Passes on the failure already raised for single-file runs.
            throw e;
        } catch (XPathExpressionException ex) {             
            LOGGER.error("Not able to identify DTD and schema for XML file");
            dataset_error_list.put("Not able to evaluate the xpath, error in xpath expression " + xmlFile + " : " + ex.getLocalizedMessage(), "Exception");
        } catch (StringIndexOutOfBoundsException ex) {                
            // A StringIndexOutOfBoundsException is reported as a hint about the skip check id
            // argument.
            dataset_error_list.put("The -skip CheckID may not be given " + xmlFile + " : " + ex.getLocalizedMessage(), "Exception");
            LOGGER.error("The -skip CheckID may not be given");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return xmlResult;
    }    

    /**
     * Returns four entries keyed by the document's xml-pii, for example "P1_copyrightYear" and
     * "P1_pit"; an empty PII gives keys such as "_pit".
     */
    private Map<? extends String, ? extends String> getXMLMetadata(Document results) throws XPathExpressionException {
        Map<String, String> xmlMetadata = null;
        String pii = (String) xpath.evaluate("*:xml-pii", results.getDocumentElement(), XPathConstants.STRING);
        xmlMetadata = new HashMap<String, String>();        
        xmlMetadata.put(pii + "_copyrightYear", (String) xpath.evaluate("*:xml-copyright/@year", results.getDocumentElement(), XPathConstants.STRING));
        xmlMetadata.put(pii + "_copyrightType", (String) xpath.evaluate("child::*:xml-copyright", results.getDocumentElement(), XPathConstants.STRING));
        xmlMetadata.put(pii + "_copyrightText", (String) xpath.evaluate("*:xml-copyright/@copyright", results.getDocumentElement(), XPathConstants.STRING));
        xmlMetadata.put(pii + "_pit", (String) xpath.evaluate("child::*:xml-pit", results.getDocumentElement(), XPathConstants.STRING));

        return xmlMetadata;
    }

    /**
     * Loads the config file named by the system property path: sets xmlFileExistence, decrypts and
     * keeps the root, and copies its version attribute into the system property named by version.
     * missing and empty are the log messages for an absent file and an empty version. An unset
     * property makes new File(null) throw NullPointerException.
     */
    public void setConfigVersion(String path, String version, String missing, String empty) throws Exception {
        String property = System.getProperty(path);
        File file = new File(property);
        if (file.exists()) {
            xmlFileExistence = true;
            xmlConfigNode = getNode(System.getProperty(path));
            if (xmlConfigNode != null) {
                XmlHelper.getInstance();
                String versionValue = XmlHelper.getString("@version", xmlConfigNode);
                if (versionValue == null || versionValue.isEmpty()) {
                    LOGGER.info(empty);
                } else {
                    xmlConfigVersion = true;
                    System.setProperty(version, versionValue);
                }
            }

        } else {
            LOGGER.info(missing);
        }
    }
    
    /**
     * Same as setConfigVersion but for the severity config, whose root
     * changeSeverityDatasetErrorList reads; the constructor calls it with empty log messages.
     */
    public void setSeverityChangeConfigVersion(String path, String version, String missing, String empty) throws Exception {
        String property = System.getProperty(path);
        File file = new File(property);
        if (file.exists()) {
            xmlSeverityFileExistence = true;
            xmlSeverityChangeConfigNode = getNode(System.getProperty(path));
            if (xmlSeverityChangeConfigNode != null) {
                XmlHelper.getInstance();
                String versionValue = XmlHelper.getString("@version", xmlSeverityChangeConfigNode);
                if (versionValue == null || versionValue.isEmpty()) {
                    LOGGER.info(empty);
                } else {
                    xmlSeverityConfigVersion = true;
                    System.setProperty(version, versionValue);
                }
            }
        } else {
            LOGGER.info(missing);
        }
    }

    /**
     * Validates one TFS RDF file with XmlValidator and passes the entity map to validate. Its hub
     * result becomes hub data, and its counts are always added. Single-file mode rethrows failures
     * as ValidationException.
     */
    private XmlValidationFilter createCheckByCheckReportpharma(boolean exceptionThrown, File pharmXmlfile, File file, Map<String, String> trMap, String cmdLineArgs, Node nodes, Map<String, Object> pendiaum, ArrayList<String> unique_pii_doi, String spec_version, boolean printpdf_flag, boolean pagebreak_flag, String asset_format, boolean fpFlag, FilesInfoXml debug_writer, NodeList ml_path, boolean checkpaths, File dataset_file, boolean satelliteFlag, boolean xhtmlFlag, boolean rdfFlag, boolean verboseFlag, boolean dtdFlag, boolean xml_check, boolean standalone, String nameSpace) throws ValidationException, IOException {
        XmlValidationFilter xmlResult = null;           

        try {
            HtmlProcessor dtdVal;
            // An unchanged fingerprint yields the writer without fp file.
            if (fpFlag) {
                dtdVal = new XmlValidator(new FingerprintWriter(listener, cmdLineArgs, pharmXmlfile, vtool_version), standalone, xhtmlFlag);
            } else {
                dtdVal = new XmlValidator(new FingerprintWriter(pharmXmlfile, file, listener, cmdLineArgs, vtool_version, spec_version), standalone, xhtmlFlag);
            }
                                                        
            try {
                xmlResult = dtdVal.validate(pharmXmlfile, trMap, nodes, pendiaum, unique_pii_doi, spec_version, printpdf_flag, pagebreak_flag, asset_format, fpFlag, file, debug_writer, out_dombuilder, checkpaths, dataset_file, satelliteFlag, xhtmlFlag, rdfFlag, verboseFlag, true);
            } catch (SAXException ex) {
                if (!exceptionThrown) {
                    LOGGER.error("SAXException while processing the file " + pharmXmlfile + " : " + ex.getMessage());
                    throw new ValidationException(ex);
                }
                dataset_error_list.put("SAXException while processing the file " + pharmXmlfile + " : " + ex.getMessage(), "Exception");
            } catch (Exception e) {
                if (!exceptionThrown) {
                    LOGGER.error("Exception while processing the file " + pharmXmlfile + " : " + e.getMessage());
                    throw new ValidationException(e);
                }
                LOGGER.error(e.getMessage());
                dataset_error_list.put(e.getMessage(), "");
            }
            if (xmlResult != null) {
                // Unlike the XML path, the result document must not be null here.
                boolean hub_info_presence = (Boolean) xpath.evaluate("(*:hub-information|*:print-information)", xmlResult.document.getDocumentElement(), XPathConstants.BOOLEAN);
                if (hub_info_presence) {
                    hub_meta_data = xmlResult.document;
                    hub_file = pharmXmlfile;
                }
                total_error_count = total_error_count + xmlResult.errorCount;
                total_warning_count = total_warning_count + xmlResult.warningCount;
            } else if (exceptionThrown) {
                total_error_count = total_error_count + xml_exception_count;
                dataset_error_list.put("Result for " + pharmXmlfile + " is null", "");
            }
        } catch (XPathExpressionException ex) {
            dataset_error_list.put("Not able to evaluate the xpath, error in xpath expression " + pharmXmlfile + " : " + ex.getLocalizedMessage(), "Exception");
            LOGGER.error("Not able to evaluate the xpath, error in xpath expression");
        } catch (StringIndexOutOfBoundsException ex) {
            LOGGER.error("The -skip CheckID may not be given");
            dataset_error_list.put("The -skip CheckID may not be given " + pharmXmlfile + " : " + ex.getLocalizedMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return xmlResult;
    }

    //Process a Pdf file
    private Map<String, String> createCheckByCheckReportPdf(Boolean exceptionThrown, File pdfFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, Node nodes, Node pdfNode, Node datasetNode, File hubFile, boolean fpFlag, FilesInfoXml debug_writer, File datasetFile) throws ValidationException {
        XmlValidationFilter pdfResult = null;
        DefaultHandler listener_temp;
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;
        Map<String, String> test = new Hashtable<String, String>();

        try {
            // The transmittal's namespace decides the ew-xcr flags, which are also put into the
            // map for the handler.
            if (nodes != null && nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
                if (cmdLineArgs.contains("EWXOCS")) {
                    ewxocs_flag = true;
                    trMap.put("with-ewxocs", "true");
                } else {
                    ewx_flag = true;
                    trMap.put("without-ewxocs", "true");
                }
            }
            PdfHandler pdfReportObj;
            // Fingerprints are not written for ew-xcr PDFs or for unchanged files.
            if (fpFlag || ewxocs_flag || ewx_flag) {
                listener_temp = listener;
                pdfReportObj = new PdfHandler(new FingerprintWriter(listener_temp, cmdLineArgs, pdfFile, vtool_version));
            } else {
                listener_temp = listener;
                pdfReportObj = new PdfHandler(new FingerprintWriter(pdfFile, fpFile, listener_temp, cmdLineArgs, vtool_version, spec_version));
            }

            try {
                pdfResult = pdfReportObj.validate(pdfFile, trMap, nodes, pdfNode, datasetNode, hubFile, xml_metadata_list, fpFlag, fpFile, debug_writer, spec_version, out_dombuilder, datasetFile, false);

            } catch (SAXException ex) {
                if (exceptionThrown == false) {
                    // A single-file run hands the failure to the caller.
                    throw new ValidationException("SAXException while processing the file " + pdfFile);
                } else {
                    dataset_error_list.put("SAXException while processing the file " + pdfFile + " : " + ex.getMessage(), "Exception");
                }

            } catch (Exception e) {
                if (exceptionThrown == false) {
                    LOGGER.error("Exception while processing the file " + pdfFile + " : " + e.getMessage());
                    throw new ValidationException(e);
                } else {
                    LOGGER.error(e.getMessage());
                    dataset_error_list.put(e.getMessage(), "");
                }
            }
            if (pdfResult != null) {
                //saving the error messages in dataset messages list
                test = pdfResult.errorMessages;                                
                if (ewxocs_flag == false) {
                    total_error_count = total_error_count + pdfResult.errorCount;
                    total_warning_count = total_warning_count + pdfResult.warningCount;
                }
            } else if (exceptionThrown) {
                total_error_count = total_error_count + 1;
                dataset_error_list.put("Result for " + pdfFile + " is null", "Exception");
            }
        } catch (ValidationException e) {
            throw e;
        } catch (IOException ex) {
            LOGGER.error("Not able to validate " + pdfFile + " : " + ex.getMessage());
            dataset_error_list.put("Not able to validate " + pdfFile + " : " + ex.getMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }
    
    /**
     * Validates one image and returns its messages. The ew-xcr test uses the transmittal's first
     * child, passed as ew_nodes, and a missing result is recorded.
     */
    private Map<String, String> createCheckByCheckReportImage(File imageFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, boolean fpFlag, FilesInfoXml debug_writer, Node nodes, Node assetNode, Node ewx_nodes) throws ValidationException, XPathExpressionException, IOException {
        XmlValidationFilter imageResult = null;
        Map<String, String> test = new Hashtable<String, String>();
        DefaultHandler listener_temp;
        boolean ewxocs_flag = false;
        boolean ewx_flag = false;
        if (ewx_nodes != null && ewx_nodes.getNamespaceURI() != null && ewx_nodes.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
            if (cmdLineArgs.contains("EWXOCS")) {
                ewxocs_flag = true;
                trMap.put("with-ewxocs", "true");
            } else {
                ewx_flag = true;
                trMap.put("without-ewxocs", "true");
            }
        }
        ImageValidator imageReportObj;
        if (fpFlag || ewxocs_flag || ewx_flag) {
            listener_temp = listener;
            imageReportObj = new ImageValidator(new FingerprintWriter(listener_temp, cmdLineArgs, imageFile, vtool_version));
        } else {
            listener_temp = listener;
            imageReportObj = new ImageValidator(new FingerprintWriter(imageFile, fpFile, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {
            imageResult = imageReportObj.validate(imageFile, trMap, fpFlag, fpFile, debug_writer, spec_version, xml_metadata_list, nodes, assetNode);
        } catch (SAXException ex) {
            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (imageResult != null) {
            //saving the error messages in dataset messages list
            test = imageResult.errorMessages;                                
            total_error_count = total_error_count + imageResult.errorCount;
            total_warning_count = total_warning_count + imageResult.warningCount;
        } else {
            dataset_error_list.put("Result for " + imageFile + " is null", "Exception");
            LOGGER.error("Result for " + imageFile + " is null");
        }
        return test;
    }

    /**
     * Validates one EPUB and returns its messages, recording failures and missing results in the
     * pooled list; the node arguments are not passed to the validator.
     */
    private Map<String, String> createCheckByCheckReportEpub(boolean exceptionThrown, File pdfFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, Node nodes, Node pdfNode, Node datasetNode, File hubFile, boolean fpFlag, FilesInfoXml debug_writer, File datasetFile) throws TransformerException, XPathExpressionException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
        XmlValidationFilter pdfResult = null;
        DefaultHandler listener_temp;

        Map<String, String> test = new Hashtable<String, String>();

        EpubValidator epubReportObj;
        if (fpFlag) {
            listener_temp = listener;
            epubReportObj = new EpubValidator(new FingerprintWriter(listener_temp, cmdLineArgs, pdfFile, vtool_version));
        } else {
            listener_temp = listener;
            epubReportObj = new EpubValidator(new FingerprintWriter(pdfFile, fpFile, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {
            pdfResult = epubReportObj.validate(pdfFile, trMap, fpFlag, fpFile, spec_version);
            if (pdfResult != null) {
                //saving the error messages in dataset messages list
                test = pdfResult.errorMessages;                                
                total_error_count = total_error_count + pdfResult.errorCount;
                total_warning_count = total_warning_count + pdfResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + pdfFile + " is null", "Exception");
            }

        } catch (SAXException ex) {           
            dataset_error_list.put("SAXException while processing the file " + pdfFile + " : " + ex.getMessage(), "Exception");                   

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }

    /**
     * Same EPUB check for single-file runs, where no dataset nodes exist.
     */
    private Map<String, String> createCheckByCheckReportEpubChecker(File epubFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, boolean fpFlag, FilesInfoXml debug_writer) throws TransformerException, XPathExpressionException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
        XmlValidationFilter pdfResult = null;
        DefaultHandler listener_temp;

        Map<String, String> test = new Hashtable<String, String>();

        EpubValidator epubReportObj;
        if (fpFlag) {
            listener_temp = listener;
            epubReportObj = new EpubValidator(new FingerprintWriter(listener_temp, cmdLineArgs, epubFile, vtool_version));
        } else {
            listener_temp = listener;
            epubReportObj = new EpubValidator(new FingerprintWriter(epubFile, fpFile, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {
            pdfResult = epubReportObj.validate(epubFile, trMap, fpFlag, fpFile, spec_version);
            if (pdfResult != null) {
                //saving the error messages in dataset messages list
                test = pdfResult.errorMessages;                                
                total_error_count = total_error_count + pdfResult.errorCount;
                total_warning_count = total_warning_count + pdfResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + epubFile + " is null", "Exception");
            }
        } catch (SAXException ex) {
            dataset_error_list.put("SAXException while processing the file " + epubFile + " : " + ex.getMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }
    
    /**
     * Validates one excerption file against its item and the hub data, with the shared XML
     * metadata; it adds counts and returns the messages.
     */
    private Map<String, String> createCheckByCheckReportSsf(boolean exceptionThrown, File ssfFile, File fpFile, Map<String, String> trMap, String cmdLineArgs, Node nodes, Node datasetNode, File hubFile, boolean fpFlag, FilesInfoXml debug_writer, File datasetFile) throws TransformerException, XPathExpressionException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
        XmlValidationFilter ssfResult = null;

        DefaultHandler listener_temp;

        Map<String, String> test = new Hashtable<String, String>();

        SsfValidator ssfReportObj;
        if (fpFlag) {
            listener_temp = listener;
            ssfReportObj = new SsfValidator(new FingerprintWriter(listener_temp, cmdLineArgs, ssfFile, vtool_version));
        } else {
            listener_temp = listener;
            ssfReportObj = new SsfValidator(new FingerprintWriter(ssfFile, fpFile, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {
            // Passes the hub_file field, not the hubFile argument, to the validator.
            ssfResult = ssfReportObj.validate(ssfFile, trMap, nodes, datasetNode, hub_file, xml_metadata_list, fpFlag, fpFile, debug_writer, datasetFile);
            if (ssfResult != null) {
                //saving the error messages in dataset messages list
                test = ssfResult.errorMessages;                                
                total_error_count = total_error_count + ssfResult.errorCount;
                total_warning_count = total_warning_count + ssfResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + ssfFile + " is null", "Exception");
            }

        } catch (SAXException ex) {
           dataset_error_list.put("SAXException while processing the file " + ssfFile + " : " + ex.getMessage(), "Exception");           
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }
    
    /**
     * Validates one TTML file and stores its root under the file name, for a VTT with the matching
     * name; it adds counts and returns the messages.
     */
    private Map<String, String> createCheckByCheckReportTtml(File ttmlAssetPath,File ttmlFileAsset, Map<String, String> trMap, String cmdLineArgs, Node nodes, File ttml_asset_path, boolean fpFlag, File holder) {
        XmlValidationFilter ttmlResult = null;
        Map<String, String> test = new Hashtable<String, String>();
        DefaultHandler listener_temp;

        TtmlValidator ttmlReportObj;
        if (fpFlag) {
            listener_temp = listener;
            ttmlReportObj = new TtmlValidator(new FingerprintWriter(listener_temp, cmdLineArgs, ttml_asset_path, vtool_version));
        } else {
            listener_temp = listener;
            ttmlReportObj = new TtmlValidator(new FingerprintWriter(ttml_asset_path, ttmlFileAsset, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {            
            ttmlResult = ttmlReportObj.validate(ttml_asset_path, trMap, fpFlag, ttmlFileAsset, spec_version);
            // The root is kept by file name even when the result is null, for the VTT of that name.
            ttmlRoots.put(ttml_asset_path.getName(), ttmlReportObj.getRoot());
            if (ttmlResult != null) {
                //saving the error messages in dataset messages list
                test = ttmlResult.errorMessages;                        
                total_error_count = total_error_count + ttmlResult.errorCount;
                total_warning_count = total_warning_count + ttmlResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + ttml_asset_path + " is null", "Exception");
            }

        } catch (SAXException ex) {
            dataset_error_list.put("SAXException while processing the file " + ttml_asset_path + " : " + ex.getMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }

    /**
     * Validates one VTT file together with the root of its matching TTML. ttmlRoots.get gives null
     * when no TTML of that name was validated earlier in this instance.
     */
    private Map<String, String> createCheckByCheckReportVTT(File vtt_asset_path,File vttFileAsset, Map<String, String> trMap, String cmdLineArgs, Node nodes, File vtt_path, boolean fpFlag, File holder, String ttmlAssetPath) {
        XmlValidationFilter vttResult = null;
        Map<String, String> test = new Hashtable<String, String>();
        DefaultHandler listener_temp;

        VttValidator vttReportObj;
        if (fpFlag) {
            listener_temp = listener;
            vttReportObj = new VttValidator(new FingerprintWriter(listener_temp, cmdLineArgs, vtt_path, vtool_version));
        } else {
            listener_temp = listener;
            vttReportObj = new VttValidator(new FingerprintWriter(vtt_path, vttFileAsset, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {           
            vttResult = vttReportObj.validate(vtt_path, trMap, fpFlag, vttFileAsset, spec_version, ttmlRoots.get(ttmlAssetPath));
            if (vttResult != null) {
                //saving the error messages in dataset messages list
                test = vttResult.errorMessages;                        
                total_error_count = total_error_count + vttResult.errorCount;
                total_warning_count = total_warning_count + vttResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + vtt_path + " is null", "Exception");
            }

        } catch (SAXException ex) {
            dataset_error_list.put("SAXException while processing the file " + vtt_path + " : " + ex.getMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }

    /**
     * Validates one caption TXT file; it adds counts and returns the messages.
     */
    private Map<String, String> createCheckByCheckReportTXT(File txt_asset_path,File txtFileAsset, Map<String, String> trMap, String cmdLineArgs, Node nodes, File txt_path, boolean fpFlag, File holder, String txtFileName) {
        XmlValidationFilter txtResult = null;
        Map<String, String> test = new Hashtable<String, String>();
        DefaultHandler listener_temp;

        TxtValidator txtReportObj;
        if (fpFlag) {
            listener_temp = listener;
            txtReportObj = new TxtValidator(new FingerprintWriter(listener_temp, cmdLineArgs, txt_path, vtool_version));
        } else {
            listener_temp = listener;
            txtReportObj = new TxtValidator(new FingerprintWriter(txt_path, txtFileAsset, listener_temp, cmdLineArgs, vtool_version, spec_version));
        }

        try {           
            txtResult = txtReportObj.validate(txt_path, trMap, fpFlag, txtFileAsset, spec_version);
            if (txtResult != null) {
                //saving the error messages in dataset messages list
                test = txtResult.errorMessages;                        
                total_error_count = total_error_count + txtResult.errorCount;
                total_warning_count = total_warning_count + txtResult.warningCount;
            } else {
                dataset_error_list.put("Result for " + txt_path + " is null", "Exception");
            }

        } catch (SAXException ex) {
            dataset_error_list.put("SAXException while processing the file " + txt_path + " : " + ex.getMessage(), "Exception");
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        return test;
    }
        
    //Dataset temp FP file, the fp file is written as well
    private File getDatasetTempFpFile(File file, Map<String, String> objectMap) throws IOException {
        // Returns the path the dataset run writes into, <name>_xsl<spec>_fp_temp.xml. It also
        // writes a fresh FingerprintWriter2 file at the path from getDatasetFpFile,
        // <name>_xsl<spec>_fp.xml. For dataset.xml with spec_version "1.2" these are
        // fp/dataset_xml_xsl12_fp_temp.xml and fp/dataset_xml_xsl12_fp.xml next to the dataset
        // file.
        String name = file.getName().replaceAll("\\.([A-Za-z0-9]{3,4})$", "_$1");
        String vspec = spec_version;
        vspec = vspec.replaceAll("\\.", "");

        name = name + "_xsl" + vspec + "_fp_temp.xml";

        File directory = new File(file.getParent(), "fp");
        
        try {            
            // The result of mkdir is not checked; the exists test below covers both a new and an
            // existing folder.
            directory.mkdir();
            if (directory.exists()) {
                FingerprintWriter2 fp = new FingerprintWriter2(vtool_version, spec_version);
                File dataset_fp = getDatasetFpFile(file, objectMap);
                // The fresh file is written at the final name, while the temp name is returned for
                // the dataset run.
                fp.write(dataset_fp);
            } else {
                LOGGER.error("Fp directory is not created");
            }
        } catch (NullPointerException ex) {
            LOGGER.error("Fp directory is not created");
            dataset_error_list.put("Fp directory is not created"," ");           
        }catch (Exception e) {
            LOGGER.error(e.getMessage());
            dataset_error_list.put(e.getMessage(), "");
        }
        File dataset_temp_fp = new File(directory, name);
        return dataset_temp_fp;
    }

    //Dataset FP file
    private File getDatasetFpFile(File file, Map<String, String> objectMap) {
        String name = file.getName().replaceAll("\\.([A-Za-z0-9]{3,4})$", "_$1");
        String vspec = spec_version;
        vspec = vspec.replaceAll("\\.", "");

        name = name + "_xsl" + vspec + "_fp.xml";

        File dir = new File(file.getParentFile(), "fp");

        File dataset_fp = new File(dir, name);
        return dataset_fp;
    }

    // Shows the time taken for the run
    void displayTime(long start) {
        long end;
        float seconds;
        // Up to two decimals, with no trailing zeros: 125.0 prints as "125".
        DecimalFormat df = new DecimalFormat("##.##");
        float minutes = 0;
        float hours = 0;

        end = System.currentTimeMillis();

        seconds = (float) (end - start) / (float) 1000.00;

        if (seconds > 60) {
            minutes = seconds / (float) 60.00;
        }

        if (minutes > 60) {
            hours = minutes / (float) 60.00;
        }

        System.out.println("This run took " + df.format(hours) + " Hours ;" + df.format(minutes) + " Minutes ;" + df.format(seconds) + " Seconds");

        Date date = new Date();

        System.out.println("End Time   : " + date);
    }

    // For -fpverify
    void processFpVerification(File xmlFile, String cmdLineArgs) throws ZipException, IOException, SAXException {
        params.get("log");
        // The version comes from params, so it must be passed as a String argument.
        String version = params.get("vtool_version");

        FingerprintVerifier fpVerifier = new FingerprintVerifier(xmlFile, cmdLineArgs, listener, version);

        if (xmlFile.isDirectory()) {

            fpVerifier.verifyDirectory(xmlFile);
        } else {
            fpVerifier.verifyFile(xmlFile);
        }
        fpVerifier.finish();
    }
    
    /**
     * Validates one JSON or text file. Unlike the dataset checks, failures propagate to the
     * caller; with no result, an empty map is returned and no counts change.
     */
    private Map<String, String> createCheckByCheckReportJson(File jsonFile, File fpFile, String cmdLineArgs, boolean fpFlag, Map<String, String> objectMap, FilesInfoXml debug_writer)  throws IOException, SAXException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception { 
        ValidationRunner jsonVal;
        XmlValidationFilter jsonResult = null;
        Map<String, String> test = new HashMap<String, String>();              
        if(fpFlag) {
          jsonVal = new ValidationRunner(new FingerprintWriter(listener, cmdLineArgs, jsonFile, vtool_version));
        } else {
          jsonVal = new ValidationRunner(new FingerprintWriter(jsonFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version));
        }
        jsonResult = jsonVal.validate(jsonFile, fpFlag, fpFile, spec_version, objectMap, debug_writer);
        
        if (jsonResult != null) {
            test = jsonResult.errorMessages;
            total_error_count = total_error_count + jsonResult.errorCount;
            total_warning_count = total_warning_count + jsonResult.warningCount;
        }
        return test;
    }
    
    /**
     * Validates one HTML file through the Python-based checker. Failures propagate, and a null
     * result leaves counts unchanged.
     */
    private Map<String, String> createCheckByCheckReportPython(File pyFile, File fpFile, String cmdLineArgs, boolean fpFlag, Map<String, String> objectMap, FilesInfoXml debug_writer)  throws IOException, SAXException, ProcessingException, URISyntaxException, ParserConfigurationException, Exception { 
        PythonHtmlValidator pythonVal;
        XmlValidationFilter pyResult = null;
        Map<String, String> test = new HashMap<String, String>();              
        if(fpFlag) {
          pythonVal = new PythonHtmlValidator(new FingerprintWriter(listener, cmdLineArgs, pyFile, vtool_version));
        } else {
          pythonVal = new PythonHtmlValidator(new FingerprintWriter(pyFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version));
        }
        pyResult = pythonVal.validate(pyFile, fpFlag, fpFile, spec_version, objectMap, debug_writer);
        
        if (pyResult != null) {
            test = pyResult.errorMessages;
            total_error_count = total_error_count + pyResult.errorCount;
            total_warning_count = total_warning_count + pyResult.warningCount;
        }
        return test;
    }
    
    /**
     * Validates one HTML file with HtmlValidator. Failures propagate, and a null result leaves
     * counts unchanged.
     */
    private Map<String, String> createCheckByCheckReportHtml(File htmlFile, File fpFile, String cmdLineArgs, boolean fpFlag, Map<String, String> objectMap, FilesInfoXml debug_writer)  throws IOException, SAXException, ProcessingException, URISyntaxException, ParserConfigurationException { 
        HtmlValidator htmlVal;
        XmlValidationFilter htmlResult = null;
        Map<String, String> test = new HashMap<String, String>();              
        if(fpFlag) {
          htmlVal = new HtmlValidator(new FingerprintWriter(listener, cmdLineArgs, htmlFile, vtool_version));
        } else {
          htmlVal = new HtmlValidator(new FingerprintWriter(htmlFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version));
        }
        htmlResult = htmlVal.validate(htmlFile, fpFlag, fpFile, spec_version, objectMap);
        
        if (htmlResult != null) {
            test = htmlResult.errorMessages;
            total_error_count = total_error_count + htmlResult.errorCount;
            total_warning_count = total_warning_count + htmlResult.warningCount;
        }
        return test;
    }
    
    /**
     * Validates one Turtle file against SHACL shapes through ReportGenerator. Failures propagate,
     * and a null result leaves counts unchanged.
     */
    private Map<String, String> createCheckByCheckReportShacl(File shaclFile, File fpFile, String cmdLineArgs, boolean fpFlag, Map<String, String> objectMap, FilesInfoXml debug_writer) throws IOException, SAXException, ProcessingException, URISyntaxException, ParserConfigurationException {
        ReportGenerator shaclReportObj;
        XmlValidationFilter shaclResult;
        Map<String, String> test = new HashMap<String, String>();     
        
        if(fpFlag){
            shaclReportObj = new ReportGenerator(new FingerprintWriter(listener, cmdLineArgs, shaclFile, vtool_version));
        } else{
            shaclReportObj = new ReportGenerator(new FingerprintWriter(shaclFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version));
        }
        shaclResult = shaclReportObj.validate(shaclFile, fpFlag, fpFile, spec_version, objectMap); 
        if (shaclResult != null) {
            test = shaclResult.errorMessages;
            total_error_count = total_error_count + shaclResult.errorCount;
            total_warning_count = total_warning_count + shaclResult.warningCount;
        }
        return test;
    }
    
    /**
     * Builds the inventory report for a file or folder. The run options are passed to both writer
     * forms, and gbaFile, null outside GBA runs, goes to InventoryReport.
     */
    private Map<String, String> createCheckByCheckReportZip(File zipFile, File fpFile, String cmdLineArgs, boolean fpFlag, Map<String, String> objectMap, FilesInfoXml debug_writer, File gbaFile) throws SAXException, IOException {
        InventoryReport zipReportObj;
        XmlValidationFilter zipResult;
        Map<String, String> test = new HashMap<String, String>(); 

        if (fpFlag) {
            zipReportObj = new InventoryReport(new FingerprintWriter(listener, cmdLineArgs, zipFile, vtool_version, objectMap), gbaFile);
        } else {
            zipReportObj = new InventoryReport(new FingerprintWriter(zipFile, fpFile, listener, cmdLineArgs, vtool_version, spec_version, objectMap), gbaFile);
        }
        zipResult = zipReportObj.validate(zipFile, fpFlag, fpFile, spec_version, objectMap);
        if (zipResult != null) {
            test = zipResult.errorMessages;
            total_error_count = total_error_count + zipResult.errorCount;
            total_warning_count = total_warning_count + zipResult.warningCount;
        }
        return test;
    }

    /**
     * Adds one stripin entry for the service to the shared manifest; failures go to
     * java.util.logging only.
     */
    public void manifestGenerateStripin(String serviceType) {
        try {
            ManifestBuilder mb = ManifestBuilder.getInstance();
            mb.addStripin(serviceType);
        } catch (NoSuchAlgorithmException ex) {
            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(Vtool.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
