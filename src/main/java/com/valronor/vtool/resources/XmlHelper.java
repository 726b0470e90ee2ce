package com.valronor.vtool.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * DOM and XPath helper. XPath expressions are XPath 2.0, evaluated by Saxon; an expression that
 * fails gives an empty result. Parsing is namespace-aware and resolves entities through the XML
 * catalog. An instance also builds one report document: a root element and the elements added
 * under it.
 */
public class XmlHelper {

    private static final Logger logger = LoggerFactory.getLogger(XmlHelper.class);

    private static final Map<String, String> PREFIXES = new HashMap<String, String>();
    static {
        PREFIXES.put("skos", "http://www.w3.org/2004/02/skos/core#");
        PREFIXES.put("skosxl", "http://www.w3.org/2008/05/skos-xl#");
        PREFIXES.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        PREFIXES.put("xs", XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    private static final NamespaceContext NAMESPACES = new NamespaceContext() {
        @Override
        public String getNamespaceURI(final String prefix) {
            return PREFIXES.containsKey(prefix) ? PREFIXES.get(prefix) : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(final String namespaceURI) {
            for (Map.Entry<String, String> entry : PREFIXES.entrySet()) {
                if (entry.getValue().equals(namespaceURI)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(final String namespaceURI) {
            return PREFIXES.keySet().stream().filter(p -> PREFIXES.get(p).equals(namespaceURI)).iterator();
        }
    };

    private static XmlHelper instance;
    private static XPath xpath;

    private Document document;
    private Element root;
    private String namespace;

    public XmlHelper() {
        newDocument();
    }

    public static XmlHelper getInstance() {
        if (instance == null) {
            instance = new XmlHelper();
        }
        return instance;
    }

    /**
     * Creates a new XPath evaluator with the known prefixes bound.
     */
    public static void initialize() {
        xpath = new XPathFactoryImpl().newXPath();
        xpath.setNamespaceContext(NAMESPACES);
    }

    private static Object evaluate(final String expression, final Node node, final javax.xml.namespace.QName type) {
        if (xpath == null) {
            initialize();
        }
        try {
            return xpath.evaluate(expression, node, type);
        } catch (XPathExpressionException e) {
            logger.error("An error in evaluating the XPath expression " + expression + ": " + e.getMessage());
            return null;
        }
    }

    public static String evaluateString(final String expression, final Node node) {
        Object value = evaluate(expression, node, XPathConstants.STRING);
        return value == null ? "" : (String) value;
    }

    public static String selectText(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String selectValue(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String selectString(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String getString(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String xpathString(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String getXPathValue(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static String evaluateXPath(final String expression, final Node node) {
        return evaluateString(expression, node);
    }

    public static NodeList evaluateNodeList(final String expression, final Node node) {
        Object value = evaluate(expression, node, XPathConstants.NODESET);
        return value == null ? new EmptyNodeList() : (NodeList) value;
    }

    public static NodeList evaluateNodes(final String expression, final Node node) {
        return evaluateNodeList(expression, node);
    }

    public static NodeList selectNodes(final String expression, final Node node) {
        return evaluateNodeList(expression, node);
    }

    public static NodeList xpathNodes(final String expression, final Node node) {
        return evaluateNodeList(expression, node);
    }

    public static boolean evaluateBoolean(final String expression, final Node node) {
        return Boolean.TRUE.equals(evaluate(expression, node, XPathConstants.BOOLEAN));
    }

    public static boolean matchesNode(final String expression, final Node node) {
        return evaluateBoolean(expression, node);
    }

    /**
     * Evaluates to a Boolean when the expression gives an xs:boolean, otherwise to its string value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T evaluate(final String expression, final Node node) {
        if (evaluateBoolean("(" + expression + ") instance of xs:boolean", node)) {
            return (T) Boolean.valueOf(evaluateBoolean(expression, node));
        }
        return (T) evaluateString(expression, node);
    }

    public static String formatPosition(String position) {
        if (!position.equals("")) {
            position = "<" + position + ">";
        }
        return position;
    }

    public static void writeToFile(final DOMSource source, final String path)
            throws FileNotFoundException, UnsupportedEncodingException, TransformerException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, new StreamResult(writer));
            writer.close();
        } catch (IOException e) {
            throw new TransformerException(e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new CatalogResolver());
        return builder;
    }

    public static Document parse(final InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(stream);
    }

    public static Document parseDocument(final InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        return parse(stream);
    }

    public Document parseStream(final InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        return parse(stream);
    }

    public Document parse(final File file) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(file);
    }

    public Document parseFile(final File file) throws ParserConfigurationException, SAXException, IOException {
        return parse(file);
    }

    public Document loadDocument(final File file) throws ParserConfigurationException, SAXException, IOException {
        return parse(file);
    }

    public Document parseDocument(final String path) throws ParserConfigurationException, SAXException, IOException {
        return parse(new File(path));
    }

    public Document parsePath(final String path) throws ParserConfigurationException, SAXException, IOException {
        return parseDocument(path);
    }

    public Document loadDocument(final String path) throws ParserConfigurationException, SAXException, IOException {
        return parseDocument(path);
    }

    public Document parseString(final String path) throws ParserConfigurationException, SAXException, IOException {
        return parseDocument(path);
    }

    /**
     * Starts a new, empty report document.
     */
    public void newDocument() {
        try {
            document = newBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        root = null;
        namespace = null;
    }

    public void startDocument() {
        newDocument();
    }

    public void begin() {
        newDocument();
    }

    public void init() {
        newDocument();
    }

    public void reset() {
        newDocument();
    }

    public Document createDocument() {
        newDocument();
        return document;
    }

    /**
     * Creates the root element of the report document; the elements added later take its namespace.
     */
    public void createRoot(final String namespaceURI, final String qualifiedName) {
        namespace = namespaceURI;
        root = document.createElementNS(namespaceURI, qualifiedName);
        document.appendChild(root);
    }

    public void createRootElement(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void declareRoot(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void openRoot(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void addRootElement(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void declareElement(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void register(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void addNamespace(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public void createDocument(final String namespaceURI, final String qualifiedName) {
        createRoot(namespaceURI, qualifiedName);
    }

    public Element createElement(final String qualifiedName) {
        return document.createElementNS(namespace, qualifiedName);
    }

    public Element addChild(final Element parent, final String qualifiedName, final String text) {
        Element element = createElement(qualifiedName);
        element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    public Element addElement(final String qualifiedName, final String text) {
        return addChild(root, qualifiedName, text);
    }

    public Element addChild(final String qualifiedName, final String text) {
        return addElement(qualifiedName, text);
    }

    public Element addGroup(final String qualifiedName) {
        return addElement(qualifiedName, null);
    }

    public void setAttribute(final Element element, final String name, final String value) {
        element.setAttribute(name, value);
    }

    /**
     * Copies the root of the given document under the element and adds the element to the root.
     */
    public void appendDocument(final Element element, final Document source) {
        element.appendChild(document.importNode(source.getDocumentElement(), true));
        root.appendChild(element);
    }

    public void attachDocument(final Element element, final Document source) {
        appendDocument(element, source);
    }

    public Document getDocument() {
        return document;
    }

    public DOMSource getDomSource() {
        return new DOMSource(document);
    }

    private static final class EmptyNodeList implements NodeList {
        @Override
        public Node item(final int index) {
            return null;
        }

        @Override
        public int getLength() {
            return 0;
        }
    }
}
