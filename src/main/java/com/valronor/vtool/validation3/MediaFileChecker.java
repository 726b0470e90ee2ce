/*
 * Checks one input file and returns the findings as pending errors inside a report element written
 * to a SAX handler. The constructor fixes the accepted MIME types and extensions. validate opens
 * the report, runs a kmz archive check, then codec, frame and audio checks for mp4 files, and
 * finally flags unlisted extensions or empty files. Each check is skipped when its id is a key of
 * the params map. The mp4 path loads an encrypted XML config named by a system property into the
 * static configRoot, which every instance shares; that config can switch off the frame checks for
 * a matching xml-jid value.
 */
package com.valronor.vtool.validation3;

import com.valronor.vtool.ArticleXmlChecker;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.Mp4Inspector;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.ZipChecker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class MediaFileChecker {

    /**
     * Static, so a root loaded by one call stays visible to every instance and later call. It is
     * replaced only when the config file exists at the time of an mp4 check.
     */
    private static Node configRoot;
    private static Logger log = LoggerFactory.getLogger(MediaFileChecker.class);

    private DefaultHandler handler;
    /**
     * Recreated on each validate call and returned from it.
     */
    private XmlValidationFilter reportWriter;
    /**
     * Compared with zip for the kmz check and looked up in allowedMimeTypes; a null value makes
     * the zip comparison throw unless EXF505 is skipped.
     */
    private String fileType;
    private List<String> allowedMimeTypes;
    /**
     * Matched case-sensitively against the text after the last dot, so pdf and jpg are accepted
     * but PDF or JPG are not.
     */
    private List<String> allowedExtensions;

    public MediaFileChecker(DefaultHandler handler, String fileType,
                            Map<String,String> skipParams) {
        StringWriter sw = new StringWriter();
        this.allowedMimeTypes = Arrays.asList("pdf", "application/pdf",
                "application/x-tar", "image/jpeg", "zip","text/plain", "image/tiff", "application/x-gzip", "x-gzip");
        this.allowedExtensions = Arrays.asList("nbp", "obj", "ply", "xls", "nwk", "docx", "doc", "mp3", "pdf","xml", "jpg", "tar", "mol2", "nii", "txt", "new",
                "tif", "r", "ici", "gz", "fits", "xlsx", "gif", "pdb", "m","mp4", "mol", "kmz", "mtl", "cdf", "3dxml", "csv", "pps", "vtl", "ppsx",
                "ppt", "docx", "fig", "x3d", "nb", "nexml", "mat", "root", "pse", "pptx", "u3d", "ipanel","rtf", "zip");
        this.handler = handler;
        this.fileType = fileType;
    }
    /**
     * Exceptions are caught and recorded on the returned writer rather than thrown. When
     * appropriate is false, all content checks are skipped and only the not-appropriate error is
     * added.
     */
    public final XmlValidationFilter validate(File file, boolean appropriate, Map<String, String> params) {
        try {
            this.reportWriter = new XmlValidationFilter();
            this.reportWriter.setContentHandler(handler);
            this.reportWriter.startOutput();

            // Initialize XmlHelper
            XmlHelper xmlHelper = new XmlHelper();
            xmlHelper.initialize();
            xmlHelper.declareElement("http://www.acme.example/xml/apps/qc/v", "vt:invalid-metadata");

            // Start validation
            String extension =
                    file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
            String namespaceURI = "http://www.acme.example/xml/apps/qc/v";
            String localName = "report";
            String qName = "report";
            AttributesImpl atts = new AttributesImpl();
            // Every finding below is added as a pending error inside this report element, which is
            // closed further down whether or not the file was appropriate.
            this.reportWriter.startElement(namespaceURI, localName, qName, atts);
            if(appropriate) {
                // A kmz file must be a zip holding exactly one kml file
                if(!params.containsKey("EXF505") && this.fileType.equals("zip") && extension.equals("kmz")) {
                    ZipChecker zipChecker = new ZipChecker();
                    zipChecker.scan(file);
                    // The file passes only if the scan finds a non-empty archive with exactly one
                    // kml entry. An empty archive fails, and so does one with two kml entries.
                    if(!(zipChecker.isNonEmpty() && zipChecker.getEntryCount() == 1)) {
                        this.reportWriter.addPendingError("This kmz file is not a valid zip file or it does not contain exactly "
                                + "one file with extension kml.", "EXF505");
                    }
                }

                // The extension is the text after the last dot of the whole path. For a/clip.MP4
                // it is MP4, which fails this case-sensitive test and the allowed list. For a path
                // with no dot, lastIndexOf gives -1, so the whole path is used.
                if(extension.equals("mp4")){
                    try{
                        Mp4Inspector mi = new Mp4Inspector(file);
                        mi.collectAudioInfo();

                        // Read the config version from the encrypted config file
                        String version = "";
                        String noConfigLog = "XML config file does not exists.";
                        String invalidVersionLog = "Invalid xml config version.";
                        String configVersionProperty = "xml.config.version";
                        String configFileProperty = "vtool.xml.config";

                        // With no vtool.xml.config property, or a path that does not exist, only
                        // an info line is logged and configRoot keeps whatever an earlier call
                        // loaded, possibly null.
                        if (System.getProperty(configFileProperty) == null
                                || !(new File(System.getProperty(configFileProperty)).exists())) {
                            log.info(noConfigLog);
                        } else {
                            String vtlConfigFile = System.getProperty(configFileProperty);
                            Element elem = null;
                            if (vtlConfigFile != null
                                    && new File(vtlConfigFile).exists()) {
                                RsaCipher rsaCipher = new RsaCipher();
                                InputStream inputStream = null;

                                File xmlfile = new File(vtlConfigFile);
                                // The file holds encrypted text: it is read as UTF-8, decrypted
                                // and parsed from the resulting bytes. A decryption or parse
                                // failure lands in the mp4 catch block below.
                                String encryptedData = FileUtils.readFileToString(
                                        xmlfile, "UTF-8");
                                String decryptedData = rsaCipher
                                        .decrypt(encryptedData);
                                inputStream = new ByteArrayInputStream(
                                        decryptedData.getBytes("UTF-8"));
                                XmlHelper.getInstance();
                                Document doc = XmlHelper.parse(inputStream);
                                elem = doc.getDocumentElement();
                            }
                            configRoot = elem;
                            if (configRoot != null) {
                                XmlHelper.getInstance();
                                // A missing or empty version attribute leaves the
                                // xml.config.version system property unchanged and only logs an
                                // info line.
                                version = XmlHelper.evaluate("@version", configRoot);
                                if (version != null && !version.isEmpty()) {
                                    System.setProperty(configVersionProperty,
                                            version);
                                } else {
                                    log.info(invalidVersionLog);
                                }
                            }
                        }
                        NodeList nodes = null;
                        boolean skipVideoDefinitionCheck = false;
                        if (configRoot != null) {
                            ArticleXmlChecker articleXmlChecker = new ArticleXmlChecker();
                            // Selects the EXF507 check entries from the config; each supplies a
                            // values regular expression tested against the whole xml-jid
                            // parameter.
                            nodes = articleXmlChecker.evaluateNodeList(
                                    "check[matches('EXF507',@id)]", configRoot);

                            if (nodes != null) {
                                for (int i = 0; i < nodes.getLength(); i++) {
                                    // If params has no xml-jid entry, matches throws a
                                    // NullPointerException, which the catch below reports as an
                                    // invalid video format.
                                    String xmlcontent = params.get("xml-jid");
                                    String values = articleXmlChecker.evaluateString(
                                            "values", nodes.item(i));
                                    // One matching entry is enough. With values JID1|JID2 and
                                    // xml-jid JID2 the flag becomes true, so EXF507a to EXF507e
                                    // are skipped while EXF506 still runs.
                                    if (xmlcontent.matches(values)) {
                                        skipVideoDefinitionCheck = true;
                                    }
                                }
                            }
                        }
                        if(!params.containsKey("EXF506") && !mi.hasSupportedCodec())
                            this.reportWriter.addPendingError("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\".", "EXF506");
                        if (!skipVideoDefinitionCheck) {
                            if(!params.containsKey("EXF507a") && !mi.isWithinResolutionLimit())
                                this.reportWriter.addPendingError("The frame size must be at most 1280 \u00d7 720 (pixels).", "EXF507a");

                            if(!params.containsKey("EXF507b") && !mi.isFrameRateAtMost30())
                                this.reportWriter.addPendingError("The frame rate must be 29.97 fps.", "EXF507b");

                            if(!params.containsKey("EXF507c") && !mi.isProgressive())
                                this.reportWriter.addPendingError("The field order must not be interlaced.", "EXF507c");

                            if(!params.containsKey("EXF507d") && !mi.hasMoovAtom())
                                this.reportWriter.addPendingError("There must be a \u201cmoov\u201d header.", "EXF507d");

                            if(!params.containsKey("EXF507e") && !mi.isAudioSampleRateValid())
                                this.reportWriter.addPendingError("The audio frequency must be 48 kHz.", "EXF507e");
                        }
                    } catch(Exception ex) {
                        // Any failure in the mp4 block, from reading the config to inspecting the
                        // stream, adds the EXF506 codec error unless it is skipped. It also adds a
                        // general error with an empty id, whose text includes the exception
                        // message when there is one.
                        String audioVideoError = "The video file is not in a valid format, "
                                + "check for the correctness of audio/video stream";
                        if(ex.getMessage() == null) {
                            log.error(audioVideoError + " [INFO: The video file is not in a valid format]");
                            if(!params.containsKey("EXF506"))
                                this.reportWriter.addPendingError("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\".", "EXF506");

                            this.reportWriter.addPendingError(audioVideoError + " [INFO: The video file is not in a valid format]","");
                        } else {
                            log.error("The video file is not in a valid format [INFO: " + ex.getMessage() + "]");
                            if(!params.containsKey("EXF506"))
                                this.reportWriter.addPendingError("An mp4 file must use codec format \"H.264\", \"AAC\" or \"H.264+AAC\".", "EXF506");

                            this.reportWriter.addPendingError(audioVideoError + " [INFO: " + ex.getMessage() + "]","");
                        }
                    }
                }

                // Fires when the extension is not listed or the file has zero bytes: an empty
                // data.csv and a non-empty notes.md both get it, on top of any mp4 or kmz errors.
                if(!this.allowedExtensions.contains(extension)
                        || file.length() == 0 || !(this.allowedMimeTypes.contains(this.fileType) || this.allowedExtensions.contains(extension)))
                    this.reportWriter.addPendingError("ImageReadException: The file is not a recognized image file", "");
            }
            // The content checks above run only for appropriate input, so this is the sole finding
            // in that case.
            if(!appropriate)
                this.reportWriter.addPendingError("Not an appropriate input file", "");
            namespaceURI = "http://www.acme.example/xml/apps/qc/v";
            localName = "report";
            qName = "report";
            this.reportWriter.endElement(namespaceURI, localName, qName);

            // Called only after the closing report element, so every pending error from the checks
            // above has been added before it runs.
            this.reportWriter.processDocument();

        } catch (SAXException ex) {
            // Failures after the writer is created are logged and recorded on that writer as error
            // messages. A null params map, for example, reaches the general catch through a
            // NullPointerException.
            log.error(null, ex);
            reportWriter.addErrorMessage(ex.getMessage());
        } catch (IOException ex) {
            log.error(null, ex);
            reportWriter.addErrorMessage(ex.getMessage());
        } catch (Exception ex) {
            log.error(ex.getMessage());
            reportWriter.addErrorMessage(ex.getMessage());
        }
        return this.reportWriter;
    }

}
