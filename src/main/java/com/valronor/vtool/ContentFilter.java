package com.valronor.vtool;

import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.validation4.TfsItemHandler;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Sits between the validating parser and the consumer of the parse (the QC stylesheet, or the
 * DOM of a dataset). Entities are resolved through the XML catalog; every element gets an
 * error-position attribute ("line:column") that the checks report positions from; the DOCTYPE
 * ids and the unparsed entities go to the report; validation errors are queued in the report
 * with their position and do not stop the parse; the TFS item records are collected for
 * getResults.
 */
public class ContentFilter extends XMLFilterImpl implements LexicalHandler {

    private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
    private static final String VALIDATION = "http://xml.org/sax/features/validation";

    private XmlValidationFilter report;
    private ReportFilter reporter;
    private final CatalogResolver catalogResolver = new CatalogResolver();
    private final TfsItemHandler tfsItemHandler = new TfsItemHandler();
    private LexicalHandler lexicalHandler;
    private Locator locator;
    private String publicId;
    private String systemId;

    public ContentFilter(XmlValidationFilter report, boolean contentChecks, Map<String, String> parameters, boolean opsbank)
            throws NoSuchAlgorithmException {
        this.report = report;
    }

    public ContentFilter(ReportFilter reporter, Map<String, String> options) throws IOException, NoSuchAlgorithmException {
        this.reporter = reporter;
    }

    /**
     * The TFS item records of the parsed document; there are none unless its default namespace is
     * tfs-2.0.
     */
    public final List<Map<String, Object>> getResults() {
        return tfsItemHandler.getRecords();
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        getParent().setProperty(LEXICAL_HANDLER, this);
        super.parse(input);
    }

    /**
     * Whether the parser validates is decided where it is made; a transformer driving this filter
     * does not switch it.
     */
    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (!VALIDATION.equals(name)) {
            super.setFeature(name, value);
        }
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (LEXICAL_HANDLER.equals(name)) {
            lexicalHandler = (LexicalHandler) value;
        } else {
            super.setProperty(name, value);
        }
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (LEXICAL_HANDLER.equals(name)) {
            return lexicalHandler;
        }
        return super.getProperty(name);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        return catalogResolver.resolveEntity(publicId, systemId);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        super.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        tfsItemHandler.startDocument();
        super.startDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        tfsItemHandler.startPrefixMapping(prefix, uri);
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        tfsItemHandler.startElement(localName, locator);
        AttributesImpl attributes = new AttributesImpl(atts);
        attributes.addAttribute("", "error-position", "error-position", "CDATA",
                locator.getLineNumber() + ":" + locator.getColumnNumber());
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        tfsItemHandler.characters(ch, start, length);
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        tfsItemHandler.endElement(localName);
        super.endElement(uri, localName, qName);
    }

    /**
     * Unparsed entities are the item's assets: the name goes to the seen elements that the asset
     * checks tick off, and with its notation to the report's entity list.
     */
    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        ParserSettings.getInstance().getSeenElements().add(name);
        if (report != null) {
            report.writeXmlEntity(name, notationName);
            report.addSourceMapping(name, notationName);
        }
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    /**
     * A validity error is queued with its position and the parse goes on; fatal errors take the
     * default route to the transformer's error listener.
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        if (report != null) {
            report.addPendingError(withPosition(e), "xml-parser");
        } else {
            reporter.addPendingError(withPosition(e), "xml-parser");
        }
    }

    /**
     * The transformer counts a warning as a failed parse, so the report's warnings are queued
     * here in the same way; the dataset report has no queue for warnings and keeps the default
     * route.
     */
    @Override
    public void warning(SAXParseException e) throws SAXException {
        if (report != null) {
            report.addPendingWarning(withPosition(e), "xml-parser");
        } else {
            super.warning(e);
        }
    }

    private static String withPosition(SAXParseException e) {
        return e.getMessage() + "<" + e.getLineNumber() + ":" + e.getColumnNumber() + ">";
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        this.publicId = publicId;
        this.systemId = systemId;
        if (lexicalHandler != null) {
            lexicalHandler.startDTD(name, publicId, systemId);
        }
    }

    /**
     * The entity list is complete here, so the public id (which closes it) and the system id
     * follow it in the report.
     */
    @Override
    public void endDTD() throws SAXException {
        if (report != null) {
            report.writePublicId(publicId);
            report.writeSystemId(systemId);
        }
        if (lexicalHandler != null) {
            lexicalHandler.endDTD();
        }
    }

    @Override
    public void startEntity(String name) throws SAXException {
        if (lexicalHandler != null) {
            lexicalHandler.startEntity(name);
        }
    }

    @Override
    public void endEntity(String name) throws SAXException {
        if (lexicalHandler != null) {
            lexicalHandler.endEntity(name);
        }
    }

    @Override
    public void startCDATA() throws SAXException {
        if (lexicalHandler != null) {
            lexicalHandler.startCDATA();
        }
    }

    @Override
    public void endCDATA() throws SAXException {
        if (lexicalHandler != null) {
            lexicalHandler.endCDATA();
        }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (lexicalHandler != null) {
            lexicalHandler.comment(ch, start, length);
        }
    }
}
