/*
 * Runs consistency checks that compare metadata taken from an article's XML (the xml map) with
 * metadata read from its PDF (the pdf map), and reports a mismatch through the inherited
 * reportError. Each check has a rule id and is skipped when the result map already contains that
 * id. The id, type and message for each rule come from that id's entry in a JSON config, which is
 * loaded once when the singleton is built. The message template is rendered first with the xml map
 * and then with the pdf map, so placeholders can draw on both. Callers get the single instance
 * through getInstance and then call whichever checks they need; the checks share only the config
 * and the renderer.
 */
package com.valronor.vtool.checks2;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.template.SubstitutorRenderer;
import com.valronor.vtool.template.TemplateRenderer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class PdfCheckRules extends ResultReporter {
    /**
     * Rule id to that rule's settings; each check reads its own entry as a string map holding the
     * keys id, type and message.
     */
    private final Map<String, Object> config;
    private TemplateRenderer renderer;

    // Singleton
    private static PdfCheckRules instance;

    /**
     * Private so that instances come only from getInstance; an IOException from the resource load
     * propagates to the caller.
     */
    private PdfCheckRules() throws IOException {
        config = JsonUtils.loadResourceMap("config/apollo/pdf-checks.json");
        renderer = new SubstitutorRenderer();
    }

    /**
     * Compares the string forms of the two author counts, so an Integer 3 and the string "3" count
     * as equal. No report is made when xmlAuthorCount is absent. pdfAuthorCount must be present
     * whenever the XML count is, because toString is called on it.
     */
    public void checkAuthorCount(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP619") || xml == null || pdf == null) {
            return;
        }
        // The local copy shadows the field; from here on, config means this rule's entry only.
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP619"));
        if (xml.get("xmlAuthorCount") != null && !xml.get("xmlAuthorCount").toString().equals(pdf.get("pdfAuthorCount").toString())) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }
    }

    /**
     * When an article number exists, the PDF must have an empty ending page, and its page range
     * and starting page must both equal the article number. For article "e42", starting page
     * "e42", range "e42" and ending page "" pass. An absent ending page also reports, because
     * "".equals(null) is false.
     */
    public void checkArticlePages(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP629") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP629"));
        if (xml.get("articleNumber") != null) {
            String articleNumber = xml.get("articleNumber").toString();
            if (!"".equals(pdf.get("pdfEndingPage")) || !articleNumber.equals(pdf.get("pdfPageRange").toString()) || !articleNumber.equals(pdf.get("pdfStartingPage").toString())) {
                String message = renderer.render(config.get("message"), xml);
                message = renderer.render(message, pdf);
                reportError(config.get("id"), config.get("type"), message);
            }
        }
    }

    /**
     * With no article number, this reports if any of the three PDF page fields is non-empty or
     * absent. An absent key counts as well, since "".equals(null) is false.
     */
    public void checkMissingArticleNumber(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP634") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP634"));
        if (xml.get("articleNumber") == null && (!"".equals(pdf.get("pdfEndingPage")) || !"".equals(pdf.get("pdfStartingPage")) || !"".equals(pdf.get("pdfPageRange")))) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    /**
     * Uses the same condition as checkMissingArticleNumber, but takes its id, type and message
     * from the XMP649 entry, so both rules can report for one document.
     */
    public void checkMissingArticleNumberPageInfo(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP649") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP649"));
        if (xml.get("articleNumber") == null && (!"".equals(pdf.get("pdfEndingPage")) || !"".equals(pdf.get("pdfStartingPage")) || !"".equals(pdf.get("pdfPageRange")))) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    /**
     * With no article number, this reports when the starting page or the page range is exactly the
     * empty string. Absent keys do not trigger it, since "".equals(null) is false.
     */
    public void checkStartingPageMissing(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP650") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP650"));
        if (xml.get("articleNumber") == null && ("".equals(pdf.get("pdfStartingPage")) || "".equals(pdf.get("pdfPageRange")))) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    public void checkCopyrightStatement(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP654a") || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP654a"));
        if (xml.get("copyrightType").toString().matches("(unknown|full-transfer|joint|society|us-gov|crown|limited-transfer|other)") && "".equals(pdf.get("pdfPrismCopyright"))) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    public void checkUsGovCopyright(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP654b") || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP654b"));
        String xmlCopyrightType = xml.get("copyrightType").toString();
        xml.get("copyrightYear");

        if (xmlCopyrightType.matches("us-gov") && (!"".equals(pdf.get("pdfPrismCopyright")))) {
            String prismCopyrightFromPdf = pdf.get("pdfPrismCopyright").toString();
            // The © sign may be followed by a no-break space (\xA0) or a plain space, then exactly
            // four digits and anything else. Because matches anchors both ends, the © must be the
            // first character.
            String pattern = "(©(\\xA0| )\\d{4}(.)*)";
            if (prismCopyrightFromPdf.matches(pattern)) {
                String message = renderer.render(config.get("message"), xml);
                message = renderer.render(message, pdf);
                reportError(config.get("id"), config.get("type"), message);
            }
        }

    }

    public void checkCopyrightYear(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP654c") || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP654c"));
        String xmlCopyrightType = xml.get("copyrightType").toString();
        String xmlCopyrightYear = xml.get("copyrightYear").toString();

        if (xmlCopyrightType.matches("(unknown|full-transfer|joint|society|crown|limited-transfer|other)") && (!"".equals(pdf.get("pdfPrismCopyright")))) {
            String prismCopyrightFromPdf = pdf.get("pdfPrismCopyright").toString();
            if ((xmlCopyrightType.matches("crown") && !prismCopyrightFromPdf.matches(".*©(\\xA0| )".concat(xmlCopyrightYear).concat(".*"))) || (!xmlCopyrightType.matches("crown") && !prismCopyrightFromPdf.matches("©(\\xA0| )".concat(xmlCopyrightYear).concat(".*")))) {
                String message = renderer.render(config.get("message"), xml);
                message = renderer.render(message, pdf);
                reportError(config.get("id"), config.get("type"), message);
            }

        }

    }

    public void checkCrownCopyright(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP654d") || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP654d"));
        String xmlCopyrightType = xml.get("copyrightType").toString();

        if (xmlCopyrightType.matches("crown") && (!"".equals(pdf.get("pdfPrismCopyright")))) {
            String prismCopyrightFromPdf = pdf.get("pdfPrismCopyright").toString();
            if (!prismCopyrightFromPdf.startsWith("Crown Copyright")) {
                String message = renderer.render(config.get("message"), xml);
                message = renderer.render(message, pdf);
                reportError(config.get("id"), config.get("type"), message);
            }
        }

    }

    public void checkCopyrightHolder(Map<String, String>result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP654e") || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP654e"));
        String xmlCopyrightType = xml.get("copyrightType").toString();
        String xmlCopyrightHolder = xml.get("copyrightValue").toString();

        if (xmlCopyrightType.matches("(full-transfer|joint|society|limited-transfer|other)") && (!"".equals(pdf.get("pdfPrismCopyright")))) {

            String prismCopyrightFromPdf = pdf.get("pdfPrismCopyright").toString();

            // The isEmpty test is needed because contains("") is always true, so without it an
            // empty holder would never report.
            if (!prismCopyrightFromPdf.contains(xmlCopyrightHolder) || xmlCopyrightHolder.isEmpty()) {
                String message = renderer.render(config.get("message"), xml);
                message = renderer.render(message, pdf);
                reportError(config.get("id"), config.get("type"), message);
            }

        }

    }

    /**
     * Compares the string forms of the XML keyword count and the PDF subject count; both keys must
     * be present, because toString is called on each.
     */
    public void checkKeywordCount(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP603a") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP603a"));
        String xmlKeywordCount = xml.get("xmlKeywordCount").toString();
        String pdfKeywords = pdf.get("pdfSubjectCount").toString();
        if (!xmlKeywordCount.equals(pdfKeywords)) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    /**
     * Compares the same PDF subject count as checkKeywordCount, but against the count of English
     * keywords only.
     */
    public void checkEnglishKeywordCount(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP603b") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP603b"));
        String englishXmlKeywordCount = xml.get("xmlEnglishKeyWordCount").toString();
        String pdfKeywords = pdf.get("pdfSubjectCount").toString();
        if (!englishXmlKeywordCount.equals(pdfKeywords)) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }

    }

    public void checkJournalAggregation(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("NOM-NP-003") || xml == null || pdf == null) {
            return;
        }
        // This rule runs only when the result map contains the "ap-np" key, in addition to the
        // usual skip on its own id.
        if (!result.containsKey("ap-np")) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("NOM-NP-003"));
        // Reports when a jid exists and either the aggregation type is absent, or the jid lacks
        // the "BS:" prefix and the type is not "journal". So a BS: jid with no type reports, a BS:
        // jid with "book" passes, and a plain jid with "book" reports.
        if(xml.get("jid") != null && (pdf.get("pdfAggregationType") == null || (pdf.get("pdfAggregationType") != null && !xml.get("jid").toString().startsWith("BS:") && !"journal".equals(pdf.get("pdfAggregationType").toString())))){
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }
    }

    /**
     * Reports when pdfUrl equals exactly the dx.doi.org form of the DOI. pdfUrl must be present
     * whenever doi is.
     */
    public void checkDoiUrl(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP640b") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP640b"));

        if(xml.get("doi") != null && pdf.get("pdfUrl").toString().equals("http://dx.doi.org/" + xml.get("doi").toString())) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }
    }

    /**
     * Makes two independent passes, and a single call can report several times.
     */
    public void checkDoiIdentifiers(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP640a") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP640a"));
        List<String> pdfDOIList;

        // Only the presence of a pdfAboutExist value is tested; pdfAbout is then cast, unchecked,
        // to a list of strings and must be non-null. Each entry that differs from "doi:" plus the
        // DOI produces its own report.
        if((xml.get("doi") != null) && (pdf.get("pdfAboutExist") != null )) {
            pdfDOIList = (List) pdf.get("pdfAbout");
            for (String pdfDOI:pdfDOIList
                 ) {
                if(!pdfDOI.equals("doi:" + xml.get("doi").toString())){
                    String message = renderer.render(config.get("message"), xml);
                    message = renderer.render(message, pdf);
                    reportError(config.get("id"), config.get("type"), message);
                }
            }
        }

        if((xml.get("doi") != null) && (!pdf.get("pdfIdentifier").toString().replace("doi:", "").equals(xml.get("doi").toString())
                || !pdf.get("pdfPrismDoi").toString().replace("doi:", "").equals(xml.get("doi").toString())
                || (!pdf.get("pdfUrl").toString().equals("http://dx.doi.org/" + xml.get("doi").toString()) && (!pdf.get("pdfUrl").toString().equals("https://doi.org/" + xml.get("doi").toString()))))) {
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);

        }
    }

    /**
     * Reports a BS: jid whose aggregation type is anything other than "book".
     */
    public void checkBookAggregation(Map<String, String> result, Map<String, Object> xml, Map<String, Object> pdf) {
        if (result.containsKey("XMP641") || xml == null || pdf == null) {
            return;
        }
        Map<String, String> config = ArgumentReader.asStringMap(this.config.get("XMP641"));

        // Only a BS: jid is checked; a missing aggregation type is not "book".
        if(xml.get("jid") != null && xml.get("jid").toString().startsWith("BS:") && !"book".equals(String.valueOf(pdf.get("pdfAggregationType")))){
            String message = renderer.render(config.get("message"), xml);
            message = renderer.render(message, pdf);
            reportError(config.get("id"), config.get("type"), message);
        }


    }

    /**
     * The first call loads the config. If that load throws, instance stays null and the next call
     * tries again; after a success, every call returns the same object.
     */
    public static PdfCheckRules getInstance() throws IOException {
        if (instance == null)
            instance = new PdfCheckRules();
        return instance;

    }
}
