package com.valronor.vtool.pdf;

import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.checks2.PdfCheckRules;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.resources.XmlTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the properties and XMP metadata of a PDF file into a vt:pdf-metadata report, sends it
 * to the filter and runs the PDF QC on it.
 */
public class PdfHandler {

    private static Logger logger = LoggerFactory.getLogger(PdfHandler.class);
    private static final String QC_NAMESPACE = "http://www.valronor.com/xml/apps/qc/v";
    private static final String PRISM = "http://prismstandard.org/namespaces/basic/";
    private DefaultHandler saxHandler;
    private XmlValidationFilter filter;
    private XmlHelper reportBuilder = new XmlHelper();
    /**
     * Keyed by message, with the params key that silences it as value.
     */
    Map<String, String> errors = new Hashtable<String, String>();

    public PdfHandler(DefaultHandler saxHandler) throws IOException {
        this.saxHandler = saxHandler;
    }

    /**
     * Validates one PDF file and returns the filter with its report. For a dataset PDF with a
     * purpose, the filter's errors hold the page count under the lower-cased purpose. Returns null
     * when the report cannot be written.
     */
    public final XmlValidationFilter validate(
            File pdfFile,
            Map<String, String> params,
            Node itemNode,
            Node pdfNode,
            Node hubNode,
            File hubFile,
            Map<String, String> xmlMetadata,
            boolean useFingerprint,
            File fp,
            FilesInfoXml filesInfoXml,
            String spec,
            XmlHelper outHub,
            File datasetFile,
            boolean checkForce) throws SAXException, IOException {

        filter = new XmlValidationFilter(itemNode, pdfNode, hubNode, pdfFile, params, xmlMetadata,
                useFingerprint, spec, outHub, datasetFile);
        if (useFingerprint) {
            XmlParser fpParser = new XmlParser(filter, saxHandler);
            filter = fpParser.parse(fp);
            return filter;
        }
        filter.setContentHandler(saxHandler);
        try {
            filter.startOutput();
            try {
                DOMSource xmlSrc = buildPdfReport(pdfFile, params, pdfNode, filesInfoXml);
                TransformerFactory.newInstance().newTransformer().transform(xmlSrc, new SAXResult(filter));
                new XmlTransformer("/specs/pdfQC.xse", params).transform(xmlSrc, filter);

                // As for images: manifest metadata and the Apollo PDF rules only outside the
                // stripin flow, for an apollo-service other than "default" and without ap-md.
                if (!"stripin".equals(params.get("assetFlow")) && params.containsKey("apollo-service")
                        && !params.containsKey("ap-md") && !params.get("apollo-service").equals("default")) {
                    checkApolloRules(pdfFile, (Document) xmlSrc.getNode(), params);
                }
            } catch (IOException ex) {
                logger.error("The PDF file is corrupted or invalid format");
                errors.put("IOException: The PDF file is corrupted or invalid format", "");
            } catch (TransformerException ex) {
                logger.error("Not able to process the PDF metadata");
                errors.put("TransformerException: Not able to process the PDF metadata", "");
            } catch (ValidationException ex) {
                logger.error(ex.getMessage());
                errors.put("ValidationException: " + ex.getMessage(), "");
            } catch (NoSuchAlgorithmException ex) {
                logger.error(ex.getMessage());
                errors.put("NoSuchAlgorithmException: " + ex.getMessage(), "");
            }
            for (String error : errors.keySet()) {
                if (!params.containsKey(errors.get(error))) {
                    filter.reportError(error, errors.get(error), "");
                }
            }
            try {
                filter.processDocument();
            } catch (RuntimeException ex) {
                // As in XmlValidator.finishReport, the failure is reported and the report closed.
                filter.addPendingError(ex.getMessage(), "");
                filter.finishOutput(true);
            }
            return filter;
        } catch (SAXException ex) {
            logger.error("Not able to parse the given metadata");
            return null;
        }
    }

    /**
     * Builds the vt:pdf-metadata document read by the PDF checks. A file PDFBox cannot load gets
     * only the dataset values and xmp-present "false", with the failure recorded in errors.
     */
    private DOMSource buildPdfReport(File pdfFile, Map<String, String> params, Node pdfNode, FilesInfoXml filesInfoXml) {
        reportBuilder.newDocument();
        reportBuilder.createRoot(QC_NAMESPACE, "vt:pdf-metadata");
        Document xmp = null;
        PDDocument document = null;
        try {
            document = PDDocument.load(pdfFile);
            PDDocumentCatalog catalog = document.getDocumentCatalog();
            int pageCount = document.getNumberOfPages();
            reportBuilder.addElement("vt:pdf-version", String.valueOf(document.getVersion()));
            reportBuilder.addElement("vt:pdf-total-pages", String.valueOf(pageCount));
            String[] labels = null;
            if (catalog.getPageLabels() != null) {
                labels = catalog.getPageLabels().getLabelsByPageIndices();
            }
            if (pageCount > 0) {
                reportBuilder.addElement("vt:pdf-first-page", labels != null ? labels[0] : "1");
                reportBuilder.addElement("vt:pdf-last-page", labels != null ? labels[pageCount - 1] : String.valueOf(pageCount));
            }
            for (PDPage page : document.getPages()) {
                PDRectangle trimBox = page.getTrimBox();
                reportBuilder.addElement("vt:pdf-trimsize", trimBox.getWidth() + "x" + trimBox.getHeight());
            }
            reportBuilder.addElement("vt:pdf-optimized", String.valueOf(isLinearized(pdfFile)));
            reportBuilder.addElement("vt:pdf-openmode", catalog.getPageMode().name());
            reportBuilder.addElement("vt:pdf-bookmarks", String.valueOf(catalog.getDocumentOutline() != null
                    && catalog.getDocumentOutline().getFirstChild() != null));
            reportBuilder.addElement("vt:pdf-security", String.valueOf(document.isEncrypted()));
            String title = document.getDocumentInformation().getTitle();
            reportBuilder.addElement("vt:pdf-title", title == null ? "" : title);
            if (pageCount > 0) {
                for (PDAnnotation annotation : document.getPage(0).getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink) {
                        PDAction action = ((PDAnnotationLink) annotation).getAction();
                        if (action instanceof PDActionURI) {
                            reportBuilder.addElement("vt:pdf-link", ((PDActionURI) action).getURI());
                        }
                    }
                }
            }
            if (new PdfJavaScriptDetector(document).hasJavaScript()) {
                logger.error("The PDF file contains JavaScript");
                errors.put("The PDF file '" + pdfFile.getName() + "' contains JavaScript.", "");
            }
            PDMetadata metadata = catalog.getMetadata();
            if (metadata != null) {
                InputStream stream = metadata.exportXMPMetadata();
                try {
                    xmp = XmlHelper.parse(stream);
                } finally {
                    stream.close();
                }
            }
        } catch (IOException ex) {
            logger.error("The PDF file is corrupted or invalid format");
            errors.put("IOException: The PDF file is corrupted or invalid format", "");
        } catch (ParserConfigurationException | SAXException ex) {
            logger.error("The XMP metadata of the PDF file cannot be parsed");
            errors.put("The XMP metadata of the PDF file cannot be parsed [Info: " + ex.getMessage() + "]", "");
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        reportBuilder.addElement("vt:pdf-purpose", pdfNode == null ? "" : XmlHelper.evaluateString("*:purpose", pdfNode));
        reportBuilder.addElement("vt:dataset-pdf-version", pdfNode == null ? "" : XmlHelper.evaluateString("*:pdf-version", pdfNode));
        if (xmp != null) {
            reportBuilder.addElement("vt:authors", XmlHelper.evaluateString("count(descendant::*:creator/*:Seq/*:li)", xmp));
            reportBuilder.addElement("vt:keywords", XmlHelper.evaluateString("count(descendant::*:subject/*:Bag/*:li)", xmp));
            reportBuilder.addElement("vt:xmp-doi", xmpValue(xmp, "doi", PRISM));
            NodeList abouts = XmlHelper.evaluateNodeList("descendant::*:Description/@*:about", xmp);
            for (int i = 0; i < abouts.getLength(); i++) {
                reportBuilder.addElement("vt:xmp-about", abouts.item(i).getNodeValue());
            }
            reportBuilder.addElement("vt:xmp-identifier", xmpValue(xmp, "identifier", "http://purl.org/dc/elements/1.1/"));
            String url = XmlHelper.evaluateString("(descendant::*:Description/*:url[starts-with(namespace-uri(), '" + PRISM + "')]/@*:resource)[1]", xmp);
            reportBuilder.addElement("vt:xmp-url", "".equals(url) ? xmpValue(xmp, "url", PRISM) : url);
            reportBuilder.addElement("vt:xmp-issn", xmpValue(xmp, "issn", PRISM));
            reportBuilder.addElement("vt:xmp-isbn", xmpValue(xmp, "isPartOf", "http://purl.org/dc/terms/"));
            reportBuilder.addElement("vt:xmp-prism-isbn", xmpValue(xmp, "isbn", PRISM));
            reportBuilder.addElement("vt:xmp-aggregation", xmpValue(xmp, "aggregationType", PRISM));
            reportBuilder.addElement("vt:xmp-coverdate", xmpValue(xmp, "coverDate", PRISM));
            reportBuilder.addElement("vt:xmp-crossmark-DOI", xmpValue(xmp, "DOI", "http://crossref.org/crossmark/1.0/"));
            reportBuilder.addElement("vt:xmp-pdfx-DOI", xmpValue(xmp, "doi", "http://ns.adobe.com/pdfx/1.3/"));
            reportBuilder.addElement("vt:xmp-elspdf-spec", xmpValue(xmp, "ElsevierWebPDFSpecifications", "http://ns.adobe.com/pdfx/1.3/"));
            reportBuilder.addElement("vt:xmp-copyright", xmpValue(xmp, "copyright", PRISM));
            reportBuilder.addElement("vt:xmp-issueIdentifier", xmpValue(xmp, "issueIdentifier", PRISM));
            reportBuilder.addElement("vt:xmp-volume", xmpValue(xmp, "volume", PRISM));
            reportBuilder.addElement("vt:xmp-number", xmpValue(xmp, "number", PRISM));
            reportBuilder.addElement("vt:xmp_itempages", xmpValue(xmp, "pageRange", PRISM));
            reportBuilder.addElement("vt:xmp_itemfpage", xmpValue(xmp, "startingPage", PRISM));
            reportBuilder.addElement("vt:xmp_itemlpage", xmpValue(xmp, "endingPage", PRISM));
            reportBuilder.addElement("vt:xmp_journalArticleVersion", xmpValue(xmp, "journal_article_version", "http://www.niso.org/schemas/jav/1.0/"));
            reportBuilder.appendDocument(reportBuilder.createElement("vt:xmp-packet"), xmp);
        }
        // The filter closes the metadata block on the result side at xmp-present, so it comes last.
        reportBuilder.addElement("vt:xmp-present", String.valueOf(xmp != null));
        if (params.containsKey("debug") && filesInfoXml != null) {
            filesInfoXml.addFile(reportBuilder.getDocument(), pdfFile.getAbsolutePath());
        }
        return reportBuilder.getDomSource();
    }

    /**
     * Adds the PDF section of the manifest and runs the Apollo PDF rules against the XML section
     * collected for the main file. The rules report through the result registry.
     */
    private void checkApolloRules(File pdfFile, Document pdfDocument, Map<String, String> params)
            throws NoSuchAlgorithmException, IOException {
        ManifestBuilder manifestBuilder = ManifestBuilder.getInstance();
        manifestBuilder.addPdfMetadata(pdfFile, pdfDocument, params.get("apollo-service"), params.get("assettype"));
        Map<String, Object> xml = (Map<String, Object>) manifestBuilder.getManifest().get("xml-metadata");
        Map<String, Object> pdf = (Map<String, Object>) manifestBuilder.getManifest().get("pdf-metadata");
        if (xml == null) {
            return;
        }
        PdfCheckRules rules = PdfCheckRules.getInstance();
        rules.checkKeywordCount(params, xml, pdf);
        rules.checkEnglishKeywordCount(params, xml, pdf);
        rules.checkAuthorCount(params, xml, pdf);
        rules.checkArticlePages(params, xml, pdf);
        rules.checkMissingArticleNumber(params, xml, pdf);
        rules.checkDoiIdentifiers(params, xml, pdf);
        rules.checkDoiUrl(params, xml, pdf);
        rules.checkBookAggregation(params, xml, pdf);
        rules.checkMissingArticleNumberPageInfo(params, xml, pdf);
        rules.checkStartingPageMissing(params, xml, pdf);
        rules.checkCopyrightStatement(params, xml, pdf);
        rules.checkUsGovCopyright(params, xml, pdf);
        rules.checkCopyrightYear(params, xml, pdf);
        rules.checkCrownCopyright(params, xml, pdf);
        rules.checkCopyrightHolder(params, xml, pdf);
        rules.checkJournalAggregation(params, xml, pdf);
    }

    /**
     * The first value of an XMP property, written either as an element or as an attribute of
     * rdf:Description, in a namespace starting with the given one.
     */
    private static String xmpValue(Document xmp, String name, String namespace) {
        String test = "[starts-with(namespace-uri(), '" + namespace + "')]";
        return XmlHelper.evaluateString("(descendant::*:Description/*:" + name + test
                + "|descendant::*:Description/@*:" + name + test + ")[1]", xmp);
    }

    /**
     * A linearized PDF has its linearization dictionary in the first object, inside the first
     * 1024 bytes of the file.
     */
    private static boolean isLinearized(File pdfFile) throws IOException {
        byte[] head = new byte[1024];
        int length;
        try (InputStream stream = new FileInputStream(pdfFile)) {
            length = stream.read(head);
        }
        return length > 0 && new String(head, 0, length, StandardCharsets.ISO_8859_1).contains("/Linearized");
    }
}
