package com.valronor.vtool;

import com.valronor.vtool.result.ResultReporter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArticleXmlChecker extends ResultReporter {

    /** Logger. */
    private static Logger logger = LoggerFactory
            .getLogger(ArticleXmlChecker.class);

    /** XPath object. */
    private XPath xpath;

    /** Hashtable for errors. */
    private Map<String, String> errors = new Hashtable<String, String>();

    private static Map<String, String> gaImagePaths = new HashMap<String, String>();

    private static Map<String, String> awcTypePaths = new HashMap<String, String>();

    private static Map<String, String> cachedResults;

    static Map<String, String> cachedValues;

    /**
     * Check all page-breaks, those located inside moved-elementes and those
     * without 'moved-element' elements, by evaluating their position
     * expressions against the transformed document.
     *
     *
     * @param transformedXmlType
     *            the converted string in a transformed xml node which we use to
     *            populate an xml document
     * @param articleElement
     *            Root node
     * @param floatMap
     *            Hashtable with all floats on article.xml, as for floats, it is
     *            a moved element; cleared afterwards
     * @return Map with error mismatch between page-breaks and moved-elements,
     *         if exists. If no error, an empty Map
     *
     */

    public final Map<String, String> getPageBreakMismatches(
            String transformedXmlType, Node articleElement, HashMap floatMap)
    {

        Map<String, String> pageBreakMismatch = new Hashtable<String, String>();
        NodeList nodeList = evaluateNodeList(
                "*:page-breaks/*:page-break[not(@id='PBR506')]", articleElement);
        NodeList SecNodeList = evaluateNodeList(
                "*:page-breaks/*:page-break[@id='PBR506']", articleElement);
        ArrayList floatPb = new ArrayList();

        try {

            TransformerFactory tFactory = (SAXTransformerFactory) TransformerFactory
                    .newInstance();
            Transformer newT = tFactory.newTransformer();

            SAXSource articleSrc = new SAXSource(new InputSource(new StringReader(
                    transformedXmlType)));

            DOMResult articleRes = new DOMResult();
            newT.transform(articleSrc, articleRes);

            Document articleDoc = (Document) articleRes.getNode();

            for (int i = 0; i < nodeList.getLength(); i++) {
                String xpathw = evaluateString("@break-position",
                        nodeList.item(i));
                xpathw = xpathw.replaceAll("&#x003c;", "<");
                Boolean breakCondition = evaluateBoolean(xpathw,
                        articleDoc.getDocumentElement());

                // conditions on number(.) flag a mismatch when they hold,
                // all other conditions flag one when they fail
                if (xpathw.contains("[number(.) ")) {
                    if (breakCondition) {
                        pageBreakMismatch.put(evaluateString(".", nodeList.item(i))
                                + "<"
                                + evaluateString("@position", nodeList.item(i))
                                + ">", evaluateString("@id", nodeList.item(i)));
                    }
                } else if (!breakCondition) {
                    pageBreakMismatch.put(evaluateString(".", nodeList.item(i))
                            + "<"
                            + evaluateString("@position", nodeList.item(i))
                            + ">", evaluateString("@id", nodeList.item(i)));
                }
            }

            for (int i = 0; i < SecNodeList.getLength(); i++) {
                String pages = evaluateString("@float-position",
                        SecNodeList.item(i));
                pages = pages.replaceAll("&#x003c;", "<");
                floatPb.add(pages);
            }

            for (int check = 0; check < floatMap.size(); check++) {
                if (!floatPb.contains(floatMap.get(check))) {
                    pageBreakMismatch.put(
                            "There should be a 'moved-element' element for every float.",
                            "PBR506");
                }
            }

            floatMap.clear();

        } catch (TransformerException terr) {
            logger.error("Not able to transform Source into a Result : "
                    + terr.getMessageAndLocation());

            pageBreakMismatch.put(
                    "Not able to transform Source into a Result: "
                            + terr.getMessageAndLocation(), "Exception");

        }

        return pageBreakMismatch;
    }

    /**
     * To get the total pdf pages .
     *
     * @param articleElement
     *            Root node
     * @return pdf-total-pages
     *
     */
    public final String getPdfTotalPages(Node articleElement) {

        return evaluateString("*:pdf-total-pages", articleElement);

    }

    /**
     * Detects leaf elements starting and/or ending with space and, if the same
     * string without them is found in the result document, reports a
     * CON-CON036 error.
     *
     * @param xmlSource
     *            Source document created from articleXml
     * @param xmlResult
     *            Result document created from articleXml
     * @return Hashtable with errors
     */
    public final Map<String, String> checkLeadingTrailingSpaces(
            Document xmlSource, Document xmlResult) {
        NodeList ndlSrc = null;
        NodeList ndlRes = null;
        String strItem = null;
        try {
            ndlSrc = evaluateNodeList("descendant::*[count(child::*)=0]",
                    xmlSource.getDocumentElement());
            ndlRes = evaluateNodeList("descendant::*[count(child::*)=0]",
                    xmlResult.getDocumentElement());
            for (int i = 0; i < ndlSrc.getLength(); i++) {
                Element el = null;
                el = (Element) ndlSrc.item(i);
                strItem = el.getTextContent();
                if (strItem.length() != strItem.trim().length()) {
                    // found leading or trailing space
                    if (strItem.trim().equals(
                            ndlRes.item(i).getTextContent())) {
                        // found exactly the same string without the spaces
                        reportWarning(
                                "CON-CON036",
                                "ERROR",
                                "Elements may not begin or end with a space character or there can be a trace of ASCII 10/13 in between.",
                                evaluateString("@error-position",
                                        ndlRes.item(i)));
                    }
                }
            }
        } catch (DOMException xdomException) {
            logger.error(xdomException.getMessage());
            errors.put(xdomException.getMessage(), "");
        }
        return errors;
    }

    /**
     * It checks the production details .
     *
     * @param articleElement
     *            Root node
     * @param numOfSourcePages
     *            Source Page
     * @param numOfMetadataPages
     *            Metadata Pages
     * @param fileseq
     *            Nodes whose files-info is inspected
     * @param articleXmlSource
     *            Article Xml source Document
     * @return Mismatched data
     * @throws XPathExpressionException
     *             XPathExpression exception
     */
    public final Map<String, String> checkProductionDetails(
            Node articleElement, String numOfSourcePages,
            String numOfMetadataPages, NodeList fileseq,
            Document articleXmlSource) throws XPathExpressionException {
        Map<String, String> mismatchedData = new Hashtable<String, String>();
        String mainAbridged = "MAIN-ABRIDGED";
        String main = "MAIN";
        String name;
        boolean isIGIMain;
        String pdf;
        List<String> webPdf = new ArrayList<String>();
        String xsiSchema = articleXmlSource.getDocumentElement().getAttributeNS(
                "http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        boolean isplain = false;
        if (xsiSchema.endsWith("s250.xsd")) {
            isplain = true;
        }

        for (int i = 0; i < fileseq.getLength(); i++) {
            isIGIMain = true;
            name = (String) xpath.evaluate("name()", fileseq.item(i),
                    XPathConstants.STRING);
            if (isplain && name.equals("journal-issue")) {
                isIGIMain = false;
            }

            try {
                if (isIGIMain) {
                    Node fileinfo = (Node) xpath.evaluate("*:files-info",
                            fileseq.item(i), XPathConstants.NODE);
                    String[] purposes = { main, mainAbridged };
                    for (int j = 0; j < purposes.length; j++) {
                        pdf = purposes[j];
                        pdf = "*:web-pdf[*:purpose = '" + pdf + "']/*:purpose";
                        webPdf.add((String) xpath.evaluate(pdf, fileinfo,
                                XPathConstants.STRING));
                    }
                }
            } catch (XPathExpressionException xgiException) {
                mismatchedData.put(
                        "An error in evaluting the XPath expression", " ");
            }

        }

        String pit = evaluateString(
                "(*:journal-item-properties/*:pit|*:book-item-properties/*:pit)",
                articleElement);
        String jid = evaluateString("*:journal-item-unique-ids/*:jid-aid/*:jid",
                articleElement);
        String mainAbridgedCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN-ABRIDGED']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")] "
                + "or ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")]]";
        String mainCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages + ")]]";
        String mainCon2 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN']]"
                + "[../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages
                + ")]"
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfSourcePages + ")-1]]";
        String igiCon1 = "*:journal-item-properties/*:production-details[../../*:files-info/*:web-pdf/*:purpose[. = 'MAIN-ABRIDGED']]"
                + "[(../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")] "
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages-web[number(.) != number("
                + numOfSourcePages
                + ")-1]) "
                + "or (../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")]"
                + "and ../../*:journal-item-properties/*:production-details/*:pdf-pages[number(.) != number("
                + numOfMetadataPages + ")-1])]";

        if (Vtool.xmlConfigNode != null) {
            NodeList productionDetailscheckList = evaluateNodeList("check",
                    Vtool.xmlConfigNode);
            for (int configChildIndex = 0; configChildIndex < productionDetailscheckList
                    .getLength(); configChildIndex++) {
                if ("CON-ITI007".matches(evaluateString("@id",
                        productionDetailscheckList.item(configChildIndex))) || "CON-ITI013".matches(evaluateString("@id",
                                productionDetailscheckList.item(configChildIndex)))) {
                    if (jid.matches(evaluateString("values",
                            productionDetailscheckList.item(configChildIndex)))) {
                        if (!"FLA".equals(pit) && !"SCO".equals(pit)) {
                            String excludePitValues = evaluateString(
                                    "exclude-pits/exclude-pit[matches(@pit,\""
                                            + pit + "\")]",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            if (!excludePitValues.isEmpty()
                                    && !jid.matches(excludePitValues)) {
                                String excISSNCheckId = evaluateString(
                                        "excludeISSN/@id",
                                        productionDetailscheckList
                                                .item(configChildIndex));
                                String excISSNval = evaluateString(
                                                "excludeISSN",
                                                productionDetailscheckList
                                                        .item(configChildIndex));
                                if ("CON-ITI007"
                                        .matches(excISSNCheckId)
                                        && !jid.matches(excISSNval)) {
                                    if (webPdf.contains(mainAbridged)) {
                                        mismatchedData
                                                .putAll(reportPageInfoMismatch(
                                                        mainAbridgedCon1,
                                                        articleElement,
                                                        "CON-ITI007"));
                                    } else if (webPdf.contains(main)) {
                                        mismatchedData
                                                .putAll(reportPageInfoMismatch(
                                                        mainCon1,
                                                        articleElement,
                                                        "CON-ITI007"));
                                    }
                                }
                            }
                        } else {
                            String excISSNCheckId = evaluateString(
                                    "excludeISSN/@id",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            String excISSNval = evaluateString(
                                    "excludeISSN",
                                    productionDetailscheckList
                                            .item(configChildIndex));
                            if ("CON-ITI013"
                                    .matches(excISSNCheckId)
                                    && !jid.matches(excISSNval)) {
                                if (webPdf.contains(mainAbridged)) {
                                    mismatchedData
                                            .putAll(reportPageInfoMismatch(
                                                    igiCon1, articleElement,
                                                    "CON-ITI013"));
                                } else if (webPdf.contains(main)) {
                                    mismatchedData
                                            .putAll(reportPageInfoMismatch(
                                                    mainCon2, articleElement,
                                                    "CON-ITI013"));
                                }
                            }
                        }
                    } else {
                        String excISSNCheckId = evaluateString(
                                "excludeISSN/@id", productionDetailscheckList
                                        .item(configChildIndex));
                        String excISSNval = evaluateString("excludeISSN",
                                productionDetailscheckList
                                        .item(configChildIndex));
                        if ("CON-ITI007"
                                .matches(excISSNCheckId)
                                && !jid.matches(excISSNval)) {

                            if (webPdf.contains(mainAbridged)) {
                                mismatchedData
                                        .putAll(reportPageInfoMismatch(
                                                mainAbridgedCon1,
                                                articleElement, "CON-ITI007"));
                            } else if (webPdf.contains(main)) {
                                mismatchedData.putAll(reportPageInfoMismatch(
                                        mainCon1, articleElement, "CON-ITI007"));
                            }

                        }
                    }

                }

            }

        }

        return mismatchedData;

    }

    /**
     * This is a shared method that evaluates and reports a mismatch in the page
     * information .
     *
     * @param conditionOne
     *            Condition1
     * @param articleElement
     *            Root node
     * @param checkID
     *            Check id reported with the mismatch
     * @return Mismatched data
     */
    private Map<String, String> reportPageInfoMismatch(String conditionOne,
            Node articleElement, String checkID) {
        Map<String, String> reportPIMismatch = new Hashtable<String, String>();
        if (evaluateBoolean(conditionOne, articleElement)) {
            String errorPosition = evaluateString("*:journal-item-properties/*:production-details/@error-position",
                            articleElement);
            if (!errorPosition.equals("")) {
                errorPosition = "<" + errorPosition + ">";
            }
            reportPIMismatch
                    .put("The page information for the PDF files with purpose MAIN or MAIN-ABRIDGED do not match with the production-details."
                            + errorPosition, checkID);
            return reportPIMismatch;
        }
        return reportPIMismatch;
    }

    /**
     * It evaluates the evaluate string.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data
     */
    public final String evaluateString(String xpathValue, Node node) {
        String evalavatedString;
        try {
            evalavatedString = (String) xpath.evaluate(xpathValue, node,
                    XPathConstants.STRING);
            return evalavatedString;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return "";
        }
    }

    /**
     * It evaluates the XPath expression as a boolean.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data
     */
    private Boolean evaluateBoolean(String xpathValue, Node node) {
        Boolean evalavatedBoolean;
        try {
            evalavatedBoolean = (Boolean) xpath.evaluate(xpathValue, node,
                    XPathConstants.BOOLEAN);
            return evalavatedBoolean;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return false;
        }
    }

    /**
     * It evaluates the XPath expression as a node list.
     *
     * @param xpathValue
     *            XPath value
     * @param node
     *            Root Node object
     * @return Evaluated data, or null on an XPath error
     */
    public final NodeList evaluateNodeList(String xpathValue, Node node) {
        NodeList evalavatedNodeList = null;
        try {
            evalavatedNodeList = (NodeList) xpath.evaluate(xpathValue, node,
                    XPathConstants.NODESET);
            return evalavatedNodeList;
        } catch (XPathExpressionException evaluateExcepion) {
            logger.error("An error in evaluting the XPath expression");
            errors.put("An error in evaluting the XPath expression", " ");
            return null;
        }
    }

    /***
     * Returns the shared map of gaImage path values.
     *
     * @return gaImagePaths
     */
    public static Map<String, String> getSharedMap() {
        return gaImagePaths;
    }

    /***
     * Returns the shared map of awc type path values.
     *
     * @return awcTypePaths
     */
    public static Map<String, String> getSecondarySharedMap() {
        return awcTypePaths;
    }

    /***
     * Wraps a non-empty string in angle brackets.
     *
     * @param str
     *            String to wrap
     * @return String with angle brackets, or the empty string unchanged
     */
    private static String wrapInAngleBrackets(String str) {
        if (!str.equals("")) {
            str = "<" + str + ">";
        }
        return str;
    }

}
