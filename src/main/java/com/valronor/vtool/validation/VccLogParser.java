/*
 * A SAX filter that reads a VCC log report and checks it against the dataset's XML files,
 * reporting problems through DatasetValidator.addError with the shared report context. Boolean
 * flags in map track whether LogReport, Log, results and non-existence-total are open.
 * startElement sets them, endElement clears them, and characters collects non-existence-total text
 * only while all of Log, results and non-existence-total are open. At the end of each Log, its
 * file name is joined to each prefix in xmls and looked up in xmlDataMap, and a found entry is
 * checked and then removed from that map. When LogReport ends, entries left in the map are
 * reported as missing from the log.
 */
package com.valronor.vtool.validation;

import com.valronor.vtool.DatasetValidator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The Class VccLogParser.
 */
public final class VccLogParser extends XMLFilterImpl {

    /** The reporter. */
    private DatasetValidator reporter;

    /** The xml data map. */
    private Map<String, Map<String, String>> xmlDataMap;

    /** The xmls. */
    private Set<String> xmls;

    /** The report context. */
    private Map<String, String> reportContext;

    /** The namespace. */
    private String namespace;

    /** The filename. */
    private String filename;

    /** The checksum. */
    private String checksum;

    /** The none existence text. */
    private String noneExistenceText;

    /** The map. */
    private Map<String, Boolean> map;

    /**
     * Instantiates a new vcc log parser.
     *
     * @param xmlFile the xml file
     * @param reporter the reporter
     * @param xmlData the xml data
     * @param xmls the xmls
     * @param context the context
     */
    public VccLogParser(File xmlFile, DatasetValidator reporter,
            Map<String, Map<String, String>> xmlData, Set<String> xmls, Map<String, String> context) {
        this.reporter = null;
        this.xmlDataMap = null;
        this.xmls = null;
        this.reportContext = null;
        this.namespace = null;
        this.filename = null;
        this.checksum = null;
        this.noneExistenceText = null;
        // Every flag is seeded to FALSE because the handlers call get(...).booleanValue(), which
        // would throw on a missing key.
        this.map = new HashMap<>();
        this.reporter = reporter;
        this.xmlDataMap = xmlData;
        this.xmls = xmls;
        this.reportContext = context;
        this.map.put("LogReport", Boolean.FALSE);
        this.map.put("Log", Boolean.FALSE);
        this.map.put("results", Boolean.FALSE);
        this.map.put("message", Boolean.FALSE);
        this.map.put("non-existence-total", Boolean.FALSE);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startDocument()
     */
    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (qName.equals("LogReport")) {
            this.map.put("LogReport", Boolean.TRUE);
            // The namespace is taken from the first attribute by index, so it depends on attribute
            // order. A LogReport with no attributes gives null and is reported below.
            this.namespace = attributes.getValue(0);
        }
        // This test runs on each start tag while the flag is set. Clearing the flag after
        // reporting means one report per LogReport, and later Log elements are ignored.
        if (this.map.get("LogReport").booleanValue()
                && (this.namespace == null || !this.namespace
                        .equals("http://www.valronor.com/xml/apps/qc/vcc"))) {
            this.reporter.addError(
                    (new StringBuilder())
                            .append("The VCC log file is missing from the dataset.")
                            .toString(), "CON-PP006a", this.reportContext);
            this.map.put("LogReport", Boolean.FALSE);
        }
        if (this.map.get("LogReport").booleanValue() && qName.equals("Log")) {
            this.map.put("Log", Boolean.TRUE);
            this.filename = attributes.getValue("filename");
            // Backslashes become forward slashes so File.getName extracts the last segment:
            // "a\\b\\c.xml" becomes "a/b/c.xml", giving "c.xml".
            if (this.filename != null && this.filename.contains("\\")) {
                this.filename = this.filename.replaceAll("\\\\", "\\/");
            }
            // Only the presence of the checksum is checked later. Its value is never compared.
            this.checksum = attributes.getValue("checksum");
        }
        if (this.map.get("LogReport").booleanValue() && qName.equals("results")) {
            this.map.put("results", Boolean.TRUE);
        }
        if (this.map.get("LogReport").booleanValue() && qName.equals("non-existence-total")) {
            this.map.put("non-existence-total", Boolean.TRUE);
        }
        super.startElement(uri, localName, qName, attributes);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // Runs once per closed Log and matches its file against every prefix.
        if (this.map.get("LogReport").booleanValue() && qName.equals("Log")) {
            this.map.put("Log", Boolean.FALSE);
            String nonFile = this.filename;
            String checksum = this.checksum;
            String noneText = this.noneExistenceText;
            DatasetValidator reporter = this.reporter;
            Set<String> xmls = this.xmls;
            Map<String, String> context = this.reportContext;
            // A Log without a filename names no file.
            File file = new File(nonFile == null ? "" : nonFile);
            // For prefix "ds/x" and name "c.xml" the key looked up is "ds/x/c.xml".
            for (String xml : xmls) {
                String vccFile = xml + "/" + file.getName();
                Map<String, String> map;
                if ((map = this.xmlDataMap.get(vccFile)) != null) {
                    String errorPos = map.get("errorPosition");
                    // A missing checksum attribute is reported as an incorrect checksum, and the
                    // entry's errorPosition is appended to the message.
                    if (checksum == null) {
                        reporter.addError((new StringBuilder())
                                .append("The VCC log file contains an incorrect checksum for file ")
                                .append(vccFile).append(".").append(errorPos).toString(),
                                "CON-PP006c",
                                context);
                    }
                    // The collected text must parse as an integer. Text such as "0" passes, "3" is
                    // reported, and text with surrounding whitespace makes parseInt throw.
                    if (noneText != null && Integer.parseInt(noneText) != 0) {
                        reporter.addError((new StringBuilder())
                                .append("This item (filename ").append(vccFile)
                                .append(") reports non-existing matches to other resources in the VCC log file.")
                                .append(errorPos).toString(), "CON-PP009", context);
                    }
                    // Removing the entry marks the file as covered, so it is not reported as
                    // missing when LogReport ends. The loop iterates xmls, not this map.
                    this.xmlDataMap.remove(vccFile);
                }
            }

            // Per-Log state is cleared so the next Log starts fresh. This matters for
            // noneExistenceText in particular, since characters appends to it.
            this.noneExistenceText = null;
            this.filename = null;
            this.checksum = null;
        }
        if (this.map.get("LogReport").booleanValue() && qName.equals("results")) {
            this.map.put("results", Boolean.FALSE);
        }
        if (this.map.get("LogReport").booleanValue() && qName.equals("non-existence-total")) {
            this.map.put("non-existence-total", Boolean.FALSE);
        }
        // This does not depend on the LogReport flag, so leftover files are reported even after a
        // namespace error.
        if (qName.equals("LogReport") && this.xmlDataMap.size() != 0) {
            for (String vccFile : this.xmlDataMap.keySet()) {
                Map<String, String> map = this.xmlDataMap.get(vccFile);
                String errorPosition = map.get("errorPosition");
                this.reporter.addError((new StringBuilder())
                        .append("The VCC log file is missing the filename ").append(vccFile)
                        .append(".").append(errorPosition).toString(), "CON-PP006b",
                        this.reportContext);
            }

        }
        super.endElement(uri, localName, qName);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may split one text node across several calls, so the text is appended rather
        // than replaced.
        String characters = new String(ch, start, length);
        if (this.map.get("Log").booleanValue() && this.map.get("results").booleanValue()
                && this.map.get("non-existence-total").booleanValue()) {
            if (this.noneExistenceText != null) {
                StringBuffer buf = new StringBuffer(this.noneExistenceText);
                buf.append(characters);
                this.noneExistenceText = buf.toString();
            } else {
                this.noneExistenceText = characters;
            }
        }
        super.characters(ch, start, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endDocument()
     */
    @Override
    public final void endDocument() throws SAXException {
        super.endDocument();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#error(org.xml.sax.SAXParseException)
     */
    @Override
    public final void error(SAXParseException exc) throws SAXException {
        // Parse errors are reported with "<line:column>" appended instead of being thrown.
        this.reporter.addError(exc.getMessage() + "<" + exc.getLineNumber() + ":"
                + exc.getColumnNumber() + ">",
                "vccLog-Parser",
                this.reportContext);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public final void fatalError(SAXParseException exc) throws SAXException {
        // Fatal errors are reported the same way as recoverable ones and are not rethrown here.
        this.reporter.addError(exc.getMessage() + "<" + exc.getLineNumber() + ":"
                + exc.getColumnNumber() + ">",
                "vccLog-Parser",
                this.reportContext);
    }

}
