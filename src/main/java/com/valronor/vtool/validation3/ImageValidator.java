/*
 * Describes one image file as a small XML report and runs that report through a QC spec into an
 * XmlValidationFilter, whose SAX output goes to the handler given at construction. validate sets
 * up the filter and either returns a fingerprint-parsed filter or calls buildImageReport.
 * buildImageReport records basic file data, then chooses by extension and detected format: SVG
 * size, EPS bounding box, or Commons Imaging info with JPEG, GIF or TIFF readers. Read problems
 * are not thrown but collected as keys in the shared errors map, which validate later reports
 * through the filter. errors is only ever added to, so its entries persist across validate calls
 * on the same instance.
 */
package com.valronor.vtool.validation3;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.ArticleXmlChecker;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.XmlTransformer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.imaging.FormatCompliance;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.BinaryFunctions;
import org.apache.commons.imaging.formats.gif.GifImageParser;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata.TiffMetadataItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the properties of an image file into an XML report and runs the image QC on it.
 */
public class ImageValidator extends GifImageParser {

    private static Logger logger = LoggerFactory.getLogger(ImageValidator.class);
    /**
     * Receives every SAX event the filter emits; in fingerprint mode it is passed to the
     * fingerprint parser instead of being set on the filter here.
     */
    private DefaultHandler saxHandler;
    /**
     * Recreated on each validate call and returned to the caller, or replaced by the fingerprint
     * parser's result.
     */
    private XmlValidationFilter filter;
    /**
     * Text after the last dot of the file name, for example "scan.tif" gives "tif"; a name with no
     * dot gives the whole name, because lastIndexOf returns -1 and substring starts at 0.
     */
    private String extension = ""; //NOPMD   
    private String formatDetails = ""; //NOPMD
    /**
     * Set from the Commons Imaging color type for JPEG, and from the Photometric comment for TIFF,
     * where it stays null if no such comment exists.
     */
    private String colorType = null; //NOPMD
    /**
     * String form of Imaging.guessFormat, compared case-insensitively against "jpeg", "gif" and
     * "tiff" to pick a format reader.
     */
    private String mimeFormat = null; //NOPMD
    /**
     * Filled by Imaging.getImageInfo and read by every format reader; when that call fails it
     * keeps its previous value, which is null on the first use.
     */
    private ImageInfo imageInfo = null; //NOPMD
    /**
     * Holds the DOM under construction; buildImageReport restarts it with newDocument, so each
     * report starts empty.
     */
    private XmlHelper reportBuilder = new XmlHelper();
    private Element epsElement = null; //NOPMD
    private Element jpgElement = null;
    private Element gifElement = null;
    private Element tiffElement = null; //NOPMD
    /**
     * Evaluated from "*:type" on scienceServantDTDoc, but only when artMetadataNode is non-null;
     * otherwise it stays "" and is still written as vt:dataset-asset-type.
     */
    private String assetType = "";
    private ArticleXmlChecker typeResolver;
    /**
     * Once true, it lets the transform run even when errors were recorded, and enables the SVG
     * size parsing in buildImageReport.
     */
    private boolean withEwxocs = false;
    /**
     * Compared against the first three bytes of a GIF file.
     */
    private static final byte[] gifSignature = {(byte) 'G', (byte) 'I', (byte) 'F'};//NOPMD
    /**
     * Keys are the messages, so identical messages collapse into one entry. The value is either ""
     * or "image-parser" and is looked up as a params key in validate to suppress that entry.
     * Iteration over a Hashtable has no defined order, so reported errors need not follow
     * insertion order.
     */
    Map<String, String> errors = new Hashtable<String, String>();

    public ImageValidator(DefaultHandler saxHandler) {
        this.saxHandler = saxHandler;
    }

    /**
     * Returns the filter after processDocument, the fingerprint parser's filter when
     * useFingerprint is set, or null when a SAXException escapes from output. Failures while
     * building or transforming the report become errors entries rather than exceptions. The
     * fingerprint path and the filter constructor sit outside the try, so their exceptions
     * propagate to the caller.
     */
    public final XmlValidationFilter validate(
            File articleFile,
            Map<String, String> params,
            boolean useFingerprint,
            File fp,
            FilesInfoXml filesInfoXml,
            String articleXsd,
            Map<String, String> qcActions,
            Node artMetadataNode,
            Node scienceServantDTDoc) throws ValidationException, IOException, SAXException {
      
        this.typeResolver = new ArticleXmlChecker();
        filter = new XmlValidationFilter(useFingerprint, articleXsd, params, qcActions,
                artMetadataNode, scienceServantDTDoc, articleFile);
        if (artMetadataNode != null) {
            assetType = typeResolver.evaluateString("*:type", scienceServantDTDoc);
        }
        // Both the transport namespace prefix and the "with-ewxocs" param are required; either
        // alone leaves withEwxocs false.
        if (artMetadataNode != null && artMetadataNode.getNamespaceURI() != null && artMetadataNode.getNamespaceURI().startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
            if (params.containsKey("with-ewxocs")) {
                withEwxocs = true;
            }
        }
        // Fingerprint mode skips the image report entirely and never reads the image file itself.
        if (useFingerprint) {
            XmlParser fpParser = new XmlParser(filter, saxHandler);
            filter = fpParser.parse(fp);
            return filter;
        }
        // The handler must be set before startOutput so that the opening events reach it.
        filter.setContentHandler(saxHandler);
        try {
            filter.startOutput();
            XmlTransformer transformer = null;
            try {
                // Built before the spec is chosen and before the errors check below, so any read
                // problems are already in errors. Params set by the format readers, such as
                // awctype, are also in the map before the XmlTransformer receives it.
                DOMSource xmlSrc = buildImageReport(articleFile, params, filesInfoXml);
                // Apollo ap-ap, ap-aa and ap-nn (and ap-cpc for main/master assets) use the Apollo QC spec
                if (params.containsKey("ap-ap") || params.containsKey("ap-aa") || params.containsKey("ap-nn")
                        || (params.containsKey("ap-cpc") && ("MAIN".equals(params.get("assettype"))
                        || "MASTER".equals(params.get("assettype"))
                        || "MASTER-IMAGE-CMYK".equals(params.get("assettype"))
                        || "MASTER-IMAGE-GREYSCALE".equals(params.get("assettype"))))) {
                    transformer = new XmlTransformer("/specs/apolloQc.xse", params);
                } else {
                    // All other cases use the default spec; for example "ap-cpc" with assettype
                    // "MAIN" takes the branch above, but "ap-cpc" with any other asset type lands
                    // here.
                    transformer = new XmlTransformer("/specs/imageQC.xse", params);
                }

                // When errors exist and withEwxocs is off, no transform runs and only an opening
                // report element is sent. The output is then that element plus the error reports
                // added by the loop below.
                if (!errors.isEmpty() && !withEwxocs) {
                    filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                } else {
                    transformer.transform(xmlSrc, filter);
                }

                // A missing assetFlow param is not equal to "stripin", so the manifest step can
                // still run. It also needs an apollo-service other than "default" and no "ap-md"
                // key. The cast requires the DOMSource from buildImageReport to wrap a Document.
                if (!"stripin".equals(params.get("assetFlow"))) {
                    if (params.containsKey("apollo-service") && !params.containsKey("ap-md")
                            && !params.get("apollo-service").equals("default")) {
                        try {
                            ManifestBuilder.getInstance().addImageMetadataFromConfig(articleFile, (Document) xmlSrc.getNode(), params);
                        } catch (NoSuchAlgorithmException ex) {
                            // Logged through java.util.logging rather than the class's slf4j
                            // logger, and not added to errors, so it does not appear in the
                            // report.
                            java.util.logging.Logger.getLogger(ImageValidator.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } catch (ImageReadException ex) {
                // Each failure branch opens the report element so the error reports that follow
                // have a parent, then logs and records a message.
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("The image file is corrupted or invalid format");
                errors.put("ImageReadException: The file is not a recognized image file", "");
            } catch (IOException ex) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("The image file is corrupted or invalid format");
                errors.put("IOException: The image file is corrupted or invalid format", "");
            } catch (OutOfMemoryError ex) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("OutOfMemory error: try validate with increased memory size");
                errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
            } catch (ParserConfigurationException ex) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("The image file is corrupted or invalid format");
                errors.put("ParserConfigurationException: The image file is corrupted or invalid format", "");
            } catch (TransformerException ex) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("The image file is corrupted or invalid format");
                errors.put("TransformerException: The image file is corrupted or invalid format", "");
            } catch (RuntimeException ex) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("This image may be damaged (file may be truncated or incomplete)");
                errors.put("RuntimeException: This image may be damaged (file may be truncated or incomplete)", "");
            } catch (Exception etd) {
                filter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
                logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
                errors.put("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]", "");
            }
            // Each entry is skipped when params contains its value as a key. Decoder warnings
            // carry "image-parser", so passing an "image-parser" param hides all of them, while
            // entries with value "" are hidden only by a "" key.
            for (Object error1 : errors.keySet()) {
                if(!params.containsKey(errors.get(error1))){
                try {
                    filter.reportError((String) error1, errors.get(error1), "");
                } catch (SAXException e) {
                    logger.error("Not able to process Image file ");
                }
                }
            }
            // Runs last, after every error report has been sent to the filter.
            filter.processDocument();
            return filter;
        } catch (SAXException ex) {
            logger.error("Not able to parse the given metadata");
            errors.put("SAXException: Not able to parse the given metadata", "");
            return null;
        }
    }

    /**
     * Starts a fresh vt:image-info document with the file name, extension, asset type and byte
     * size. It then adds size and format fields from the SVG, EPS or Commons Imaging path chosen
     * by extension. Most read failures are recorded in errors instead of thrown, and the method
     * returns a DOMSource over the builder's current document.
     */
    private DOMSource buildImageReport(File articleFile, Map params, FilesInfoXml filesInfoXml)
            throws ImageReadException, IOException, ParserConfigurationException, TransformerException, ValidationException {
        long imageLength;
        String fileName = articleFile.getName();
        reportBuilder.newDocument();
        reportBuilder.createRoot("http://www.valronor.com/xml/apps/qc/v", "vt:image-info");
        reportBuilder.addElement("vt:file-name", fileName);
        extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        reportBuilder.addElement("vt:file-extension", extension);
        reportBuilder.addElement("vt:dataset-asset-type", assetType);
        // File.length gives 0 for a file that does not exist, so the size element is still
        // written.
        imageLength = articleFile.length();
        reportBuilder.addElement("vt:file-size", String.valueOf(imageLength));
        // Without withEwxocs, an SVG file goes through Commons Imaging like any other non-EPS
        // file.
        if ("svg".equalsIgnoreCase(this.extension) && withEwxocs) {
            FileInputStream fstream = new FileInputStream(articleFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String width = null;
            String height = null;
            try {
            String strLine = br.readLine();
            while (strLine != null) {
                // Only the first line containing "width" is used, and height must be on that same
                // line. If it is missing there, indexOf gives -1, substring throws, and validate's
                // RuntimeException catch records it. For example, with `<svg width="120.5pt"
                // height="80">`, the raw width runs from two characters after '=' to the last
                // quote on the line, giving `120.5pt" height="80`.
                if (strLine.contains("width")) {
                    String contains1 = strLine.substring(strLine.indexOf("width"));
                    width = contains1.substring(contains1.indexOf("=") + 2, contains1.lastIndexOf("\""));
                    // Keeps the leading run of digits; the example above becomes "120", and height
                    // becomes "80".
                    width=width.replaceAll("([0-9]+)[.]?(.*)", "$1");
                    String contains2 = strLine.substring(strLine.indexOf("height"));
                    height = contains2.substring(contains2.indexOf("=") + 2, contains2.lastIndexOf("\""));
                    height=height.replaceAll("([0-9]+)[.]?(.*)", "$1");
                    break;
                }
                strLine = br.readLine();
            }
            } finally {
                br.close();
            }
            // If no line contains "width", both values stay null and are passed to addElement as
            // null.
            reportBuilder.addElement("vt:width-in-pixel", width);
            reportBuilder.addElement("vt:height-in-pixel", height);
        } else if (!"eps".equalsIgnoreCase(extension)) {
            try {
                imageInfo = Imaging.getImageInfo(articleFile);
                // Any failure below leaves imageInfo unchanged and records a message without
                // rethrowing, so the method goes on to the imageInfo null check.
                System.gc();
            } catch (NegativeArraySizeException ex) {
                logger.error("The file is not a recognized image file ");
                errors.put("NegativeArraySizeException: The file is not a recognized image file", "");
            } catch (ImageReadException ex) {
                logger.error("The file is not a recognized image file");
                errors.put("ImageReadException: The file is not a recognized image file", "");
            } catch (IOException ex) {
                logger.error("Not a valid image file or file may be corrupted");
                errors.put("IOException: Not a valid image file or file may be corrupted", "");
            } catch (ArrayIndexOutOfBoundsException ex) {
                logger.error("Image range is out of index");
                errors.put("ArrayIndexOutOfBoundsException: Image range is out of index", "");
            } catch (NullPointerException ex) {
                logger.error("Not able to get image information");
                errors.put("NullPointerException: Not able to get image information", "");
            } catch (Exception etd) {
                logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
                errors.put("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]", "");
            }
        } else {
            try {
                // Exceptions thrown inside readEpsProperties are mostly caught there, so this
                // catch only sees what escapes that method.
                readEpsProperties(articleFile, extension, reportBuilder, params);
            } catch (Exception ex) {
                logger.error("Not a valid image file or file may be corrupted");
                errors.put("Not a valid image file or file may be corrupted", "");
            }
        }

        // Matches exactly the Commons Imaging branch above, so SVG size parsing and EPS never
        // reach the format readers.
        if (!extension.equalsIgnoreCase("eps") && !("svg".equalsIgnoreCase(extension) && withEwxocs)) {
            // A null imageInfo adds this second entry alongside the one from the failed read.
            if (imageInfo != null) {

                // guessFormat reads the file content again, so the format reader is picked by
                // content rather than by extension; a JPEG named ".png" still goes to
                // readJpgHeader.
                mimeFormat = String.valueOf(Imaging.guessFormat(articleFile));
                reportBuilder.addElement("vt:mime-type", mimeFormat);
                reportBuilder.addElement("vt:width-in-pixel", String.valueOf(imageInfo.getWidth()));
                reportBuilder.addElement("vt:height-in-pixel", String.valueOf(imageInfo.getHeight()));
                // Only the horizontal DPI is recorded as the resolution.
                reportBuilder.addElement("vt:resolution", String.valueOf(imageInfo.getPhysicalWidthDpi()));

                if (mimeFormat.equalsIgnoreCase("jpeg")) {
                    // Writes into the caller's params map, so awctype is visible to the spec
                    // created afterwards in validate and to anything else holding that map.
                    if (!params.containsKey("mainxml") || "ap-tp".equals(params.get("apollo-service")) || "ap-as".equals(params.get("apollo-service"))) {
                        params.put("awctype", "AWCMAIN");
                    }
                    readJpgHeader(articleFile, extension, reportBuilder, params);
                } //NOPMD
                if (mimeFormat.equalsIgnoreCase("gif")) {
                    readGifHeader(articleFile, extension, reportBuilder, params);
                }

                // Unlike JPEG, TIFF sets awctype only when "mainxml" is absent, whatever the
                // service.
                if (mimeFormat.equalsIgnoreCase("tiff")) {
                    if (!params.containsKey("mainxml")) {
                        params.put("awctype", "AWCMAIN");
                    }
                    readTiffProperties(articleFile);
                }
            } else {
                errors.put("NullpointerException: Not able to validate image file", "");
            }
        }
        // With "debug" set, the report DOM is also registered in filesInfoXml under the file's
        // absolute path.
        if (params.containsKey("debug")) {
            filesInfoXml.addFile(reportBuilder.getDocument(), articleFile.getAbsolutePath());
        }
        DOMSource xmlSource = reportBuilder.getDomSource();
        return xmlSource;
    }

    /**
     * Adds the vt:eps-properties group with a vt:bounding-box child of "true" or "false" from
     * readEpsHeader; width and height are added by readEpsHeader itself. A file with no
     * %%BoundingBox line fails inside readEpsHeader and is recorded by the general catch, with the
     * exception's message in the text.
     */
    private void readEpsProperties(File articleFile, String extension, XmlHelper reportBuilder, Map params) {
        epsElement = reportBuilder.addGroup("vt:eps-properties");
        // The test is case-insensitive, like the one that routed here, so an ".EPS" file also
        // gets its header data.
        if ("eps".equalsIgnoreCase(extension)) {
            try {
                boolean hasBoundingBox = readEpsHeader(articleFile, extension, reportBuilder, params);
                if (!hasBoundingBox) {
                    reportBuilder.addChild(epsElement, "vt:bounding-box", String.valueOf(hasBoundingBox));
                } else if (hasBoundingBox) {
                    reportBuilder.addChild(epsElement, "vt:bounding-box", String.valueOf(hasBoundingBox));
                }
            } catch (IOException ex) {
                logger.error("Not a valid image file or file may be corrupted");
                errors.put("IOException: Not a valid image file or file may be corrupted", "");
            } catch (OutOfMemoryError ex) {
                logger.error("The image file is corrupted or invalid format");
                errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
            } catch (Exception etd) {
                logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
                errors.put("The image file is corrupted or invalid format  [Info: " + etd.getMessage() + "]", "");
            }
        }
    }

    /**
     * Records the color type from Commons Imaging, the component count from a full ImageIO decode,
     * and the first word of the format details as the JFIF marker, all under vt:jpg-properties.
     * Trimmed dimensions follow for images of at least 4×4 pixels.
     */
    private void readJpgHeader(File articleFile, String extension, XmlHelper xmlreportBuilder, Map params) {
        jpgElement = reportBuilder.addGroup("vt:jpg-properties");
        if (mimeFormat.equalsIgnoreCase("jpeg")) {
            colorType = imageInfo.getColorType().toString();
            try {
                // Takes the first registered ImageIO reader for the "jpg" suffix; if none exists,
                // next() throws NoSuchElementException, which the RuntimeException catch records.
                ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
                ImageInputStream iis = ImageIO.createImageInputStream(articleFile);
                reader.setInput(iis);
                // Decoder warnings become errors entries with value "image-parser", which validate
                // skips when params contains that key.
                reader.addIIOReadWarningListener(new IIOReadWarningListener() {
                    public void warningOccurred(ImageReader source, String warning) {
                        errors.put(warning, "image-parser");
                    }
                });
                BufferedImage image;
                try {
                    image = reader.read(0, reader.getDefaultReadParam());
                } finally {
                    reader.dispose();
                    if (iis != null) {
                        iis.close();
                    }
                }
                ColorModel cm = image.getColorModel();
                // Counts color and alpha components, so a grayscale image gives 1, RGB gives 3,
                // and RGB with alpha gives 4.
                int colorSpaceType = cm.getNumComponents();
                reportBuilder.addChild(jpgElement, "vt:color-model", colorType);
                reportBuilder.addChild(jpgElement, "vt:color-component-count", String.valueOf(colorSpaceType));
                formatDetails = imageInfo.getFormatDetails();
                String newdetails = formatDetails;
                // The marker is the text before the first space, so details of "ABC v1" give
                // "ABC"; without a space the whole string is used.
                int leftParenthesesIndex = formatDetails.indexOf(" ");
                if (leftParenthesesIndex >= 0) {
                    newdetails = formatDetails.substring(0, formatDetails.indexOf(" "));
                    reportBuilder.addChild(jpgElement, "vt:jfif-marker", newdetails);
                } else {
                    reportBuilder.addChild(jpgElement, "vt:jfif-marker", newdetails);
                }
            } catch (IOException ex) {

                logger.error("The image file is corrupted or invalid format");
                errors.put("IOException: The image file is corrupted or invalid format", "");
            } catch (OutOfMemoryError ex) {
                logger.error("The image file is corrupted or invalid format");
                errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
            } catch (RuntimeException ex) {
                logger.error("This image may be damaged (file may be truncated or incomplete)");
                errors.put("RuntimeException: This image may be damaged (file may be truncated or incomplete)", "");
            } catch (Exception etd) {
                logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
                errors.put("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]", "");
            }
        }
        // Decodes the whole image again and passes it to ArgumentReader.cropImage. A null result
        // writes "0" for both sizes. The values go through addElement, like the top-level size
        // fields, not addChild on the jpg group.
        if (this.imageInfo.getWidth() >= 4 && this.imageInfo.getHeight() >= 4) {
            try {
                String tempWidth;
                String tempHeight;
                BufferedImage trimmedImage = ArgumentReader.cropImage(ImageIO.read(articleFile));
                if (trimmedImage != null) {
                    tempWidth = String.valueOf(trimmedImage.getWidth());
                    tempHeight = String.valueOf(trimmedImage.getHeight());
                    this.reportBuilder.addElement("vt:trim-width-in-pixel", tempWidth);
                    this.reportBuilder.addElement("vt:trim-height-in-pixel", tempHeight);
                } else {
                    this.reportBuilder.addElement("vt:trim-width-in-pixel", "0");
                    this.reportBuilder.addElement("vt:trim-height-in-pixel", "0");
                }
            } catch (OutOfMemoryError ex) {
                errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
            } catch (Exception etd) {
                errors.put("The image file is corrupted or invalid format  [Info: " + etd.getMessage() + "]", "");
            }
        }
    }

    /**
     * Runs only when params has a "stripin" key, a different check from the assetFlow value tested
     * in validate. Reads the GIF header bytes directly in file order: signature, version, logical
     * screen width and height, packed fields, background color index. It reports the version text,
     * the color table size and the background index under vt:gif-properties.
     */
    private void readGifHeader(File articleFile, String extension, XmlHelper reportBuilder, Map params) {
        try {
            gifElement = reportBuilder.addGroup("vt:gif-properties");
            if (params.containsKey("stripin")) {
                if (mimeFormat.equalsIgnoreCase("GIF")) {
                    FileInputStream is = new FileInputStream(articleFile);
                    try {
                    // Get the GIF header from image info.
                    formatDetails = imageInfo.getFormatDetails();
                    reportBuilder.addChild(gifElement, "vt:gif-header-version", formatDetails);
                    byte identifier1 = BinaryFunctions.readByte("identifier1", is, "Not a Valid GIF File");
                    byte identifier2 = BinaryFunctions.readByte("identifier2", is, "Not a Valid GIF File");
                    byte identifier3 = BinaryFunctions.readByte("identifier3", is, "Not a Valid GIF File");

                    byte version1 = BinaryFunctions.readByte("version1", is, "Not a Valid GIF File");
                    byte version2 = BinaryFunctions.readByte("version2", is, "Not a Valid GIF File");
                    byte version3 = BinaryFunctions.readByte("version3", is, "Not a Valid GIF File");

                    // Built with its fail-on-error flag set, so a failed compare or bounds check
                    // surfaces as an ImageReadException, which the catch below records with its
                    // message.
                    FormatCompliance compliance = new FormatCompliance(articleFile.getName(), true);
                    compliance.compareBytes("Signature", gifSignature, new byte[]{identifier1, identifier2, identifier3});
                    // The accepted version bytes are those of the two versions defined by the GIF
                    // standard, 87a and 89a.
                    compliance.compare("version", 0x38, version1);
                    compliance.compare("version", new int[]{0x37, 0x39}, version2);
                    compliance.compare("version", 0x61, version3);
                    // GIF stores these 16-bit sizes little-endian; a zero width or height fails
                    // the bounds checks below.
                    int lswidth = BinaryFunctions.read2Bytes("Logical Screen Width", is, "Not a Valid GIF File", ByteOrder.LITTLE_ENDIAN);
                    int lsheight = BinaryFunctions.read2Bytes("Logical Screen Height", is, "Not a Valid GIF File", ByteOrder.LITTLE_ENDIAN);

                    compliance.checkBounds("Width", 1, Integer.MAX_VALUE, lswidth);
                    compliance.checkBounds("Height", 1, Integer.MAX_VALUE, lsheight);

                    byte packedFields = BinaryFunctions.readByte("Packed Fields", is, "Not a Valid GIF File");
                    byte bgColorIndex = BinaryFunctions.readByte("Background Color Index", is, "Not a Valid GIF File");
                    // The low three bits of the packed byte give N, and the table holds 2^(N+1)
                    // entries. For example, a packed byte of 0xF7 gives N = 7 and 256 entries, and
                    // 0x82 gives N = 2 and 8 entries.
                    int colorTableSize = powerOfTwo(2, (packedFields & 7) + 1);
                    reportBuilder.addChild(gifElement, "vt:color-table-size", String.valueOf(colorTableSize));
                    // Masking with 0xFF turns the signed byte into 0 to 255, so a stored byte of
                    // -1 is reported as 255.
                    reportBuilder.addChild(gifElement, "vt:transparent-index", String.valueOf(bgColorIndex & 0xFF));
                    } finally {
                        is.close();
                    }
                }
            }
        } catch (IOException ex) {
            logger.error("The image file is corrupted or invalid format");
            errors.put("IOException: The image file is corrupted or invalid format", "");
        } catch (OutOfMemoryError ex) {
            logger.error("File may be corrupted");
            errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
        } catch (RuntimeException ex) {
            logger.error("This image may be damaged (file may be truncated or incomplete)");
            errors.put("RuntimeException: This image may be damaged (file may be truncated or incomplete)", "");
        } catch (ImageReadException ex) {
            logger.error(null, ex);
            errors.put("ImageReadException: " + ex.getMessage(), "");
        } catch (Exception etd) {
            logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
            errors.put("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]", "");
        }
    }

    // Returns 2 raised to the given exponent; the base argument is not used.
    private static int powerOfTwo(int base, int exponent) {
        // Shifts 1 left once per exponent step, so exponent 0 gives 1 and exponent 8 gives 256.
        // The only caller passes 1 to 8, which keeps the result between 2 and 256, well within int
        // range.
        int result = 1;

        for (int j = 0; j < exponent; j++) {
            result <<= 1;
        }

        return (result);
    }

    /**
     * Adds compression, the raw Photometric comment, a color model and selected TIFF tags under
     * vt:tif-properties, and trimmed sizes at the top level. The data comes from imageInfo and a
     * second metadata read through Imaging.getMetadata. Failures are recorded in errors.
     */
    private void readTiffProperties(File articleFile) {
        try {

            tiffElement = reportBuilder.addGroup("vt:tif-properties");
            String compType = "";
            compType = imageInfo.getCompressionAlgorithm().toString();
            // The cast requires getComments to return an ArrayList; any other list type throws
            // ClassCastException, which the general catch records.
            ArrayList comments = (ArrayList) imageInfo.getComments();
            String photometric = ""; //NOPMD
            colorType = null; //NOPMD

            if (mimeFormat.equalsIgnoreCase("Tiff")) {

                // Uses the same trim rule as the JPEG reader: at least 4×4 pixels, with "0" sizes
                // when cropImage returns null.
                if (this.imageInfo.getWidth() >= 4 && this.imageInfo.getHeight() >= 4) {
                    try {
                        String tempWidth;
                        String tempHeight;
                        BufferedImage trimmedImage = ArgumentReader.cropImage(ImageIO.read(articleFile));
                        if (trimmedImage != null) {
                            tempWidth = String.valueOf(trimmedImage.getWidth());
                            tempHeight = String.valueOf(trimmedImage.getHeight());


                            this.reportBuilder.addElement("vt:trim-width-in-pixel", tempWidth);
                            this.reportBuilder.addElement("vt:trim-height-in-pixel", tempHeight);
                        } else {
                            this.reportBuilder.addElement("vt:trim-height-in-pixel", "0");
                            this.reportBuilder.addElement("vt:trim-width-in-pixel", "0");
                        }
                    } catch (OutOfMemoryError ex) {
                        errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
                    } catch (Exception etd) {
                        errors.put("The image file is corrupted or invalid format  [Info: " + etd.getMessage() + "]", "");
                    }
                }


                // Each comment containing "Photometric" overwrites the previous result, so the
                // last one wins. For example, "Photometric (262): 2" is cut to "): 2", then ": 2",
                // then " 2". charAt(1) is then '2', which gives RGB.
                for (int i = 0; i < comments.size(); i++) {

                    if (String.valueOf(comments.get(i)).indexOf("Photometric") >= 0) {
                        photometric = String.valueOf(comments.get(i));
                        String afterParenthesis = photometric.substring(photometric.indexOf(")"));
                        String afterColon = afterParenthesis.substring(afterParenthesis.indexOf(": "));
                        String photometricValue = afterColon.substring(afterColon.indexOf(" "));
                        // Only the first character of the value is read, so a multi-digit value is
                        // classified by its first digit alone.
                        char k = photometricValue.charAt(1);
                        if (k == '0') {
                            colorType = "GrayScale-White or Monochrome";
                        } else if (k == '1') {
                            colorType = "GrayScale-Black or Monochrome";
                        } else if (k == '2') {
                            colorType = "RGB";
                        } else if (k == '5') {
                            colorType = "CMYK";
                        } else if (k == '6') {
                            colorType = "YCbCr";
                        } else {
                            colorType = "unidentified";
                        }
                    }
                }
                // Written even when no Photometric comment exists; photometric is then "" and
                // colorType null.
                reportBuilder.addChild(tiffElement, "vt:compression-type", compType);
                reportBuilder.addChild(tiffElement, "vt:photometric-interpretation", photometric);
                reportBuilder.addChild(tiffElement, "vt:color-model", colorType);
                List items = Imaging.getMetadata(articleFile).getItems();

                // A tag gets its own vt:<name> element only when both its number and the library's
                // tag name match an entry here.
                final Map<Integer, String> nameMap = new HashMap<Integer, String>() {
                    {
                        put(new Integer(258), "BitsPerSample");
                        put(new Integer(259), "Compression");
                        put(new Integer(262), "PhotometricInterpretation");
                        put(new Integer(277), "SamplesPerPixel");
                        put(new Integer(33723), "IPTC-NAA");
                        put(new Integer(34675), "InterColorProfile");
                    }
                };
                final Map<Integer, String> hasNameMap = new HashMap<Integer, String>() {
                    {
                        put(new Integer(33432), "Copyright");
                        put(new Integer(34377), "Photoshop");
                        put(new Integer(34665), "EXIFIFD");
                    }
                };

                for (Object item : items) {
                    if (item instanceof TiffMetadataItem) {
                        TiffMetadataItem tmi = (TiffMetadataItem) item;
                        for (Map.Entry<Integer, String> name : nameMap.entrySet()) {
                            // getTag returns an int, so the Integer key is unboxed and compared by
                            // value, not by identity.
                            if (name.getKey() == tmi.getTiffField().getTag() && name.getValue().equals(tmi.getTiffField().getTagName())) {
                                reportBuilder.addChild(tiffElement, "vt:" + name.getValue(), tmi.getTiffField().getValueDescription());
                            }
                        }
                        // Tags at or above 0x8000 that are not in hasNameMap are written as
                        // "name:number". Tag 33723 is both in nameMap and above the limit, so it
                        // produces a named element and an UnknownTag element.
                        if (tmi.getTiffField().getTag() >= 0x8000) {
                            if (!hasNameMap.containsKey(tmi.getTiffField().getTag())) {
                                String tag = String.valueOf(tmi.getTiffField().getTag());
                                reportBuilder.addChild(tiffElement, "vt:UnknownTag", tmi.getTiffField().getTagName() + ":" + tag);
                            }
                        }
                        // The ExifOffset item's text is recorded as given by the metadata item.
                        if (tmi.getKeyword().equals("ExifOffset")) {
                            reportBuilder.addChild(tiffElement, "vt:exififdvalue", tmi.getText());
                        }
                    }
                }
            }
        } catch (OutOfMemoryError ex) {
            logger.error("The image file is corrupted or invalid format");
            errors.put("Processing the image file is not possible. Increasing the JVM maximum heap size may help. The image file may also be damaged or corrupted", "");
        } catch (ImageReadException ex) {
            logger.error("The image file is corrupted or invalid format");
            errors.put("The image file is corrupted or invalid format", "");
        } catch (IOException ex) {
            logger.error("The image file is corrupted or invalid format");
            errors.put("The image file is corrupted or invalid format", "");
        } catch (Exception etd) {
            logger.error("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]");
            errors.put("The image file is corrupted or invalid format [Info: " + etd.getMessage() + "]", "");
        }
    }

    /**
     * Collects lines into output until the first line starting with "%%BoundingBox". It then
     * splits the text after that line's first colon on single spaces and writes urx - llx and ury
     * - lly as width and height. For example, "%%BoundingBox: 0 0 612 792" gives ["", "0", "0",
     * "612", "792"], so indices 1 to 4 are used and the sizes are 612 and 792. Extra spaces or
     * non-numeric values throw NumberFormatException, and a missing box line leaves dimension
     * null.
     */
    private boolean readEpsHeader(File articleFile, String extension, XmlHelper reportBuilder, Map params) throws IOException {
        boolean result = false;

        StringBuilder output = new StringBuilder();

        if ("eps".equalsIgnoreCase(extension)) {
            FileInputStream fstream = new FileInputStream(articleFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String[] dimension = null;
            try {
            String strLine = br.readLine();
            while (strLine != null) {
                output.append(strLine);
                if (strLine.startsWith("%%BoundingBox")) {
                    strLine = strLine.replaceFirst("^(.*?):(.*?)$", "$2");
                    dimension = strLine.split(" ");
                    break;
                }
                strLine = br.readLine();
            }
            } finally {
                br.close();
            }

            int llx = Integer.parseInt(dimension[1]);
            int lly = Integer.parseInt(dimension[2]);
            int urx = Integer.parseInt(dimension[3]);
            int ury = Integer.parseInt(dimension[4]);

            int width = urx - llx; //x
            int height = ury - lly; //y 
            reportBuilder.addElement("vt:width-in-pixel", String.valueOf(width));
            reportBuilder.addElement("vt:height-in-pixel", String.valueOf(height));

            String readContent = output.toString();
            // Reaching this point means the box line was found and is in output, so the result is
            // false only when no "%!PS" appears in the lines up to and including it.
            if (readContent.contains("%!PS") && readContent.contains("%%BoundingBox")) {
                result = true;

            }
        }
        return result;
    }
}
