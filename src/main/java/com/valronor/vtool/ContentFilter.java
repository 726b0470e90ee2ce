package com.valronor.vtool;

import com.valronor.vtool.checks.CopyeditChecks;
import com.valronor.vtool.checks.ExternalEntityChecks;
import com.valronor.vtool.checks.SatelliteChecker;
import com.valronor.vtool.checks.XhtmlChecker;
import com.valronor.vtool.checks.XmlStructureChecks;
import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.validation4.TfsItemHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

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
 * getResults. For the item report, the content checks run on what the parse passes: namespace
 * bindings as they are declared, entity names against their system ids, ID counts and the
 * namespace table at the end of the document, and, when content checks are asked for, the
 * copyedit checks on each start tag and text run with the names of the elements open around it.
 */
public class ContentFilter extends XMLFilterImpl implements LexicalHandler {

    private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
    private static final String VALIDATION = "http://xml.org/sax/features/validation";
    private static final String SKOS = "http://www.w3.org/2004/02/skos/core#";

    private XmlValidationFilter report;
    private ReportFilter reporter;
    private final CatalogResolver catalogResolver = new CatalogResolver();
    private final TfsItemHandler tfsItemHandler = new TfsItemHandler();
    private LexicalHandler lexicalHandler;
    private Locator locator;
    private String publicId;
    private String systemId;
    private boolean contentChecks;
    private Map<String, String> parameters;
    private CopyeditChecks copyeditChecks;
    private XmlStructureChecks structureChecks;
    private ExternalEntityChecks entityChecks;
    private SatelliteChecker satelliteChecker;
    private XhtmlChecker xhtmlChecker;
    private File file;
    private String language;
    private final Stack<String> elements = new Stack<String>();
    private final StringBuilder text = new StringBuilder();
    private String textPosition;
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private boolean valid = true;

    public ContentFilter(XmlValidationFilter report, boolean contentChecks, Map<String, String> parameters, boolean opsbank)
            throws IOException, NoSuchAlgorithmException {
        this.report = report;
        this.contentChecks = contentChecks;
        this.parameters = parameters;
        copyeditChecks = CopyeditChecks.getInstance();
        structureChecks = XmlStructureChecks.getInstance();
        entityChecks = ExternalEntityChecks.getInstance();
        satelliteChecker = SatelliteChecker.getInstance();
        xhtmlChecker = XhtmlChecker.getInstance();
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
        file = new File(URI.create(input.getSystemId()));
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
        if (report != null) {
            namespaces.put(prefix, uri);
            satelliteChecker.checkSatelliteNamespaces(prefix, uri, parameters);
            if (SKOS.equals(uri)) {
                ParserSettings.getInstance().setSkosCheckPending(Boolean.TRUE);
            }
        }
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        tfsItemHandler.startElement(localName, locator);
        if (report != null) {
            if (elements.isEmpty()) {
                language = atts.getValue("xml:lang");
            }
            for (int i = 0; i < atts.getLength(); i++) {
                if ("ID".equals(atts.getType(i))) {
                    ids.merge(atts.getValue(i), 1, Integer::sum);
                }
            }
            checkText();
            copyeditChecks.checkOptionalTag(contentChecks, qName, elements, textPosition, parameters);
            elements.push(qName);
        }
        AttributesImpl attributes = new AttributesImpl(atts);
        attributes.addAttribute("", "error-position", "error-position", "CDATA",
                locator.getLineNumber() + ":" + locator.getColumnNumber());
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        tfsItemHandler.characters(ch, start, length);
        if (report != null && contentChecks) {
            text.append(ch, start, length);
        }
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        tfsItemHandler.endElement(localName);
        if (report != null) {
            checkText();
            elements.pop();
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * The ID counts are complete and the validity of the document is known here; duplicate ids
     * are reported only for a document that failed validation.
     */
    @Override
    public void endDocument() throws SAXException {
        if (report != null) {
            structureChecks.checkDuplicateId(valid, ids, parameters);
            xhtmlChecker.checkXhtmlNamespaces(namespaces, parameters);
            if (contentChecks) {
                try {
                    copyeditChecks.checkLocatorSpacing(parameters, file);
                } catch (ParserConfigurationException | IOException e) {
                    throw new SAXException(e);
                }
            }
        }
        super.endDocument();
    }

    /**
     * A text run ends at the next tag; it is checked, at the position where it starts, with the
     * names of the elements open around it.
     */
    private void checkText() {
        if (contentChecks && !text.toString().trim().isEmpty()) {
            String run = text.toString();
            copyeditChecks.checkArticleLanguage(language, run, elements, textPosition, parameters);
            copyeditChecks.checkFragmentPattern(run, elements, textPosition, parameters);
            copyeditChecks.checkPatternTag(run, elements, textPosition, parameters);
            copyeditChecks.checkDatabaseReferences(run, elements, textPosition, parameters);
        }
        text.setLength(0);
        textPosition = locator.getLineNumber() + ":" + locator.getColumnNumber();
    }

    /**
     * Unparsed entities are the item's assets: the name goes to the seen elements that the asset
     * checks tick off, and with its notation to the report's entity list.
     */
    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        ParserSettings.getInstance().getSeenElements().add(name);
        if (report != null) {
            entityChecks.checkEntityNameMatch(name, systemId.substring(systemId.lastIndexOf('/') + 1), parameters);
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
        valid = false;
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
