/*
 * Checks parsed XML documents, JSON files and country-code maps against controlled vocabularies
 * and docsubtype rules, and reports each mismatch through the XmlValidationFilter given at
 * construction instead of throwing. The vocabularies (vocabulary URI to property map, where
 * allowed values sit in ";;"-delimited strings) and the docsubtype rules are loaded lazily by
 * loadVocabularies and loadDtdRules. Both first read the ParserSettings singleton, fetch through
 * VocabularyLoader only when that cache is empty, and store what they fetch back into it. Each
 * public validate method loads what it needs, returns quietly on null, then runs private checks
 * that read the shared vocabularies field and test membership by searching for ";;code;;" inside
 * the allowed-values string.
 */
package com.valronor.vtool.validation;

import com.valronor.util.JsonExtractor;
import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.ParserSettings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class DocumentValidator.
 */
public final class DocumentValidator {

    /** The vocabularies. */
    private Map<String, Map<String, String>> vocabularies;

    /** The dtd rules. */
    private Map<String, List<Map<String, List<String>>>> dtdRules;

    /** The vocabulary fetcher. */
    private VocabularyLoader vocabularyFetcher;

    /** The reporter. */
    private XmlValidationFilter reporter;

    /** The strict mode. */
    private boolean strictMode;

    /** The xpath utils. */
    private XmlHelper xpathUtils;

    /**
     * Instantiates a new document validator.
     *
     * @param reporter the reporter
     * @param strictMode the strict mode
     */
    public DocumentValidator(XmlValidationFilter reporter, boolean strictMode) {
        // Both maps stay null until a validate method calls a load method, so the private checks
        // must only run after such a load.
        this.vocabularies = null;
        this.dtdRules = null;

        this.reporter = reporter;
        this.strictMode = strictMode;
        this.xpathUtils = new XmlHelper();
        this.vocabularyFetcher = new VocabularyLoader(reporter);
    }

    /**
     * Load vocabularies.
     *
     * @return the map
     * @throws SAXException the SAX exception
     */
    private Map<String, Map<String, String>> loadVocabularies() throws SAXException {
        // The ParserSettings singleton acts as a process-wide cache. A non-empty cached map is
        // returned without fetching, while an empty map counts as absent and triggers a fetch.
        this.vocabularies = ParserSettings.getInstance().getSchemas();
        if (this.vocabularies != null && !this.vocabularies.isEmpty()) {
            return this.vocabularies;
        }
        try {
            // When the fetch throws, the message is reported and the field keeps the cached value
            // read above (null or empty), which is what the final return gives back. Callers stop
            // only on null, so an empty cached map lets validation go on with no vocabularies.
            this.vocabularies = this.vocabularyFetcher.getRdfVocabularies();
            ParserSettings.getInstance().setSchemas(this.vocabularies);
            return this.vocabularies;
        } catch (ParserConfigurationException e) {
            // All three handlers do the same thing: they report the message with an empty error
            // code and an empty position.
            this.reporter.reportError(e.getMessage(), "", "");
        } catch (IOException e) {
            this.reporter.reportError(e.getMessage(), "", "");
        } catch (Exception e) {
            this.reporter.reportError(e.getMessage(), "", "");
        }
        return this.vocabularies;
    }

    /**
     * Load dtd rules.
     *
     * @return the map
     * @throws SAXException the SAX exception
     */
    private Map<String, List<Map<String, List<String>>>> loadDtdRules() throws SAXException {
        // Uses the same cache-then-fetch pattern as loadVocabularies. The rules map is keyed by
        // docsubtype, and each value is a list of rule maps whose keys validateDocsubtype
        // interprets.
        this.dtdRules = ParserSettings.getInstance().getSchemaRules();
        if (this.dtdRules != null && !this.dtdRules.isEmpty()) {
            return this.dtdRules;
        }
        try {
            this.dtdRules = this.vocabularyFetcher.getJsonVocabularies();
            ParserSettings.getInstance().setSchemaRules(this.dtdRules);
            return this.dtdRules;
        } catch (ParserConfigurationException e) {
            this.reporter.reportError(e.getMessage(), "", "");
        } catch (IOException e) {
            this.reporter.reportError(e.getMessage(), "", "");
        } catch (Exception e) {
            this.reporter.reportError(e.getMessage(), "", "");
        }
        // On a failed fetch, returns whatever the cache held, which may be null or an empty map.
        return this.dtdRules;
    }

    /**
     * Validate json file.
     *
     * @param file the file
     * @throws SAXException the SAX exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @SuppressWarnings("unchecked")
    public final void validateJsonFile(File file) throws SAXException, IOException {
        // A null result means nothing was cached and the fetch failed, which was already reported,
        // so the file is skipped.
        this.vocabularies = this.loadVocabularies();

        if (this.vocabularies == null) {
            return;
        }
        Object json;
        try {
            // The file is read as UTF-8 and parsed. Read or parse failures are reported, and this
            // file gets no further checks rather than an exception reaching the caller.
            json = JsonExtractor.parse(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            this.reporter.reportError(e.getMessage(), "", "");
            return;
        } catch (Exception e) {
            this.reporter.reportError(e.getMessage(), "", "");
            return;
        }
        // The JSON checks depend only on the content-types vocabulary. If it is not loaded, the
        // method ends without reporting anything.
        Map<String, String> contentType = this.vocabularies
                .get("http://data.valronor.com/vocabulary/ElsevierContentTypes");
        if (contentType != null) {
            // A "not_exists" key marks the vocabulary as unavailable, so the JSON checks are
            // skipped entirely.
            if (contentType.containsKey("not_exists")) {
                return;
            }
            // The "rdf-type" property is split on ";;" into allowed "value:type" pairs. An entity
            // value X under a rule whose "value" is Y passes only if the pair "X:Y" is in this
            // list.
            List<String> rdfTypes = Arrays.asList(contentType.get("rdf-type").split(";;"));
            // Each top-level key of this resource is one rule, and its map supplies "json-path",
            // "value", "message" and "id".
            Map<String, Object> jsonRules = JsonUtils.loadResourceMap("config/json/json-voc.json");
            Set<String> rules = jsonRules.keySet();
            for (String rule : rules) {
                Map<String, Object> prop = ArgumentReader.asObjectMap(jsonRules.get(rule));

                // The rule's json-path is expanded into a list of concrete paths (an unchecked
                // cast, hence the suppression), and each path is read back to get its value.
                List<String> paths = (List<String>) JsonExtractor
                        .readJsonPath(json, prop.get("json-path").toString());
                for (String path : paths) {
                    Object entity = JsonExtractor.read(json, path);
                    // A path with no value is not an error and is skipped.
                    if (entity == null) {
                        continue;
                    }
                    if (rdfTypes
                            .contains(String.valueOf(entity) + ":" + String.valueOf(prop.get("value")))) {
                        continue;
                    }
                    // The "{{value}}" placeholder in the rule message is replaced by the offending
                    // value. The rule id becomes the error code and the JSON path becomes the
                    // position.
                    String message = prop.get("message").toString().replace("{{value}}",
                            entity.toString());
                    this.reporter.reportError(message, prop.get("id").toString(), path);
                }

            }

        }
    }

    /**
     * Validate document.
     *
     * @param xml the xml
     * @throws SAXException the SAX exception
     */
    public final void validateDocument(Node xml) throws SAXException {
        // Returning on null is the only guard. The private checks below assume this field is
        // non-null.
        this.vocabularies = this.loadVocabularies();

        if (this.vocabularies == null) {
            return;
        }
        // The "*:" prefix matches elements in any namespace. Grant country codes are checked under
        // GWH-GRT008.
        String xmlPath = "*:grant-country-code-lists/*:grant-country-code";
        NodeList nodes = XmlHelper.evaluateNodeList(xmlPath, xml);
        this.checkVocabularyReferences("GWH-GRT008",
                nodes,
                "http://data.valronor.com/vocabulary/FDMCountryCodes");
        // The systemid decides two branches. An "ani" system id enables the language and country
        // checks below and disables the strict-mode check at the end, so the two never run
        // together.
        String systemId = XmlHelper.evaluateString("*:systemid", xml);
        if (systemId.startsWith("http://www.valronor.com/xml/ani")) {
            xmlPath = "*:opsbank-language-code-lists/*:opsbank-language-code";
            NodeList opsbankLanguageList = XmlHelper.evaluateNodeList(xmlPath, xml);
            xmlPath = "*:opsbank-country-code-lists/*:opsbank-country-code";
            NodeList opsbankCountryCodeList = XmlHelper.evaluateNodeList(xmlPath, xml);
            // Both lists start from the base code "opsbank-checks", which
            // checkLanguageAndCountryCodes may replace per node according to its @schema-location.
            this.checkLanguageAndCountryCodes("opsbank-checks",
                    opsbankLanguageList,
                    "http://data.valronor.com/vocabulary/LanguageCodes");
            if (opsbankCountryCodeList != null) {
                this.checkLanguageAndCountryCodes("opsbank-checks",
                        opsbankCountryCodeList,
                        "http://data.valronor.com/vocabulary/FDMCountryCodes");
            }
        }
        // Grant organizations are checked against the funders vocabulary under VOC001.
        xmlPath = "*:grant-organization-list/*:grant-organization";
        nodes = XmlHelper.evaluateNodeList(xmlPath, xml);
        this.checkVocabularyReferences("VOC001",
                nodes,
                "http://data.valronor.com/vocabulary/SciValFunders");
        // Publisher names are checked against the publisher-name vocabulary under VOC002.
        xmlPath = "*:source-publisher-list/*:source-pub-name";
        nodes = XmlHelper.evaluateNodeList(xmlPath, xml);
        this.checkVocabularyReferences("VOC002",
                nodes,
                "http://data.valronor.com/vocabulary/Pubnames");
        // ISSNs are checked under VOC005. An empty ISSN is reported as well as one missing from
        // the vocabulary.
        xmlPath = "*:opsbank-medline/*:opsbank-issn";
        nodes = XmlHelper.evaluateNodeList(xmlPath, xml);
        this.checkVocabularyReferences("VOC005",
                nodes,
                "http://data.valronor.com/vocabulary/MedlineJournals");
        xmlPath = "*:vocabulary-sources/*:vocabulary-source";
        // nodes now holds the vocabulary-source nodes, and this is the list the
        // strict-mode check below iterates.
        nodes = XmlHelper.evaluateNodeList(xmlPath, xml);
        // The root element picks the error code and message. A "contentlist" root uses VOC004, and
        // any other root uses VOC003, both against the Sources vocabulary.
        if (!"contentlist".equals(XmlHelper.evaluateString("*:xml-root", xml))) {
            this.checkSourcesDoi("VOC003",
                    nodes,
                    "http://data.valronor.com/vocabulary/Sources",
                    "This bibrecord is missing a 'ce:doi' element.");
        } else {
            this.checkSourcesDoi("VOC004",
                    nodes,
                    "http://data.valronor.com/vocabulary/Sources",
                    "This article is missing a 'ce:doi' element.");
        }
        // Each vocabulary-source node whose @resource is not among the loader's concept URIs is
        // reported as XHT506. This runs only when the content-types vocabulary is loaded with a
        // non-null map.
        if (this.strictMode && !systemId.startsWith("http://www.valronor.com/xml/ani")) {
            String contentTypesUri = "http://data.valronor.com/vocabulary/ElsevierContentTypes";
            String referenceType = "@resource";
            int length = nodes.getLength();
            for (int i = 0; i < length; i++) {
                String rdfType = XmlHelper.evaluateString(referenceType, nodes.item(i));
                String position = XmlHelper.evaluateString("@position", nodes.item(i));
                String elemName = XmlHelper.evaluateString("@elementName", nodes.item(i));
                Set<String> vocabUris = this.vocabularies.keySet();
                // Map keys are unique, so only one key can equal contentTypesUri, and each node is
                // reported at most once.
                for (String vocabUri : vocabUris) {
                    Map<String, String> vocab = this.vocabularies.get(vocabUri);
                    if (vocabUri.equals(contentTypesUri) && (vocab != null)
                            && !VocabularyLoader.getConceptUris().contains(rdfType)) {
                        this.reporter.reportError((new StringBuilder())
                                .append("Element '").append(elemName)
                                .append("' contains an incorrect value.").toString(), "XHT506",
                                position);
                    }
                }

            }

        }
    }

    /**
     * Validate docsubtype.
     *
     * @param xml the xml
     * @param fileName the file name
     * @throws SAXException the SAX exception
     */
    public final void validateDocsubtype(Node xml, String fileName) throws SAXException {
        // A null rules map means no rules could be loaded, and the check is skipped.
        this.dtdRules = this.loadDtdRules();
        if (this.dtdRules == null) {
            return;
        }
        // The root name, the docsubtype and its position are read from the pseudo-nodes "xml-root"
        // and "xml-pit". A fileName such as "art510.dtd" yields the DTD name "art510".
        String topLevelElement = XmlHelper.evaluateString("*:xml-root", xml);
        String docsubtype = XmlHelper.evaluateString("*:xml-pit", xml);
        String docsubtypeErrorPosition = XmlHelper.evaluateString("*:xml-pit/@position", xml);
        String docsubtypeDtdName = fileName.replace(".dtd", "");
        // A docsubtype with no rule entry at all is reported once as MSC557a.
        if (this.dtdRules.containsKey(docsubtype)) {
            List<Map<String, List<String>>> rules = this.dtdRules.get(docsubtype);
            // Each rule map is judged on its own with fresh flags and counters, so one docsubtype
            // can collect reports from several rules.
            for (Map<String, List<String>> rule : rules) {
                boolean isDocsubNotAllowedInDtd = false;
                boolean isDocsubExcludedInDtd = false;
                int isTopLevelElementAllowedCount = 0;
                int dtdAllowedCount = 0;

                Set<Map.Entry<String, List<String>>> entrySet = rule.entrySet();
                for (Map.Entry<String, List<String>> entryRule : entrySet) {
                    String key = (entryRule).getKey();
                    List<String> rulesToApply = (entryRule).getValue();

                    // Included and excluded entries are normalised the same way. For example,
                    // "dtd_ja5_1" becomes "art" through the replaceFirst and letter filter, and
                    // its digits "51" become the version.
                    if ("IncludedInDTD".equals(key)
                            || "ExcludedInDTD".equals(key)) {
                        for (int i = 0; i < rulesToApply.size(); i++) {
                            String rawRuleToApply = rulesToApply.get(i);
                            String rawRuleCutDtdJa = rawRuleToApply
                                    .replaceFirst("dtd_ja[0-9]_[0-9](_[0-9])?", "art");
                            String rawRuleCutDtdBk = rawRuleCutDtdJa
                                    .replaceFirst("dtd_bk[0-9]_[0-9](_[0-9])?", "book");
                            // rawRule keeps only lowercase letters, while the version below takes
                            // every digit of the original entry, not of the rewritten one.
                            String rawRule = rawRuleCutDtdBk.replaceAll("[^a-z]", "");
                            String rawRuleVersionTagClean = rawRuleToApply.replaceAll("[^0-9]", "");
                            // just to make sure, if version tag only got two
                            // digits
                            if (String.valueOf(rawRuleVersionTagClean).length() == 2) {
                                rawRuleVersionTagClean = rawRuleVersionTagClean + "0";
                            }

                            String indicator = rawRule + rawRuleVersionTagClean;

                            // Included entries need the DTD name to start with the rule prefix and
                            // its number to be at least the rule version. For example, "art500"
                            // against "dtd_ja5_1" gives 500 < 510, which marks it excluded and
                            // stops scanning this entry list.
                            if ("IncludedInDTD".equals(key)) {
                                if (!docsubtypeDtdName.startsWith(rawRule)) {
                                    isDocsubNotAllowedInDtd = true;
                                } else {
                                    isDocsubNotAllowedInDtd = false;
                                    // A DTD name without digits makes parseInt throw
                                    // NumberFormatException, and nothing here catches it.
                                    if (Integer.parseInt(docsubtypeDtdName
                                            .replaceAll("[^0-9]", "")) < Integer
                                                    .parseInt(rawRuleVersionTagClean)) {
                                        isDocsubExcludedInDtd = true;
                                        break;
                                    }
                                }
                                // Each entry that matches the prefix without a version exclusion
                                // adds to dtdAllowedCount. The not-allowed flag is overwritten per
                                // entry, so only the last entry checked decides its value.
                                if (!isDocsubNotAllowedInDtd && !isDocsubExcludedInDtd) {
                                    ++dtdAllowedCount;
                                }
                            } else if ("ExcludedInDTD".equals(key)) {
                                if (!docsubtypeDtdName.startsWith(rawRule)) {
                                    isDocsubNotAllowedInDtd = true;
                                } else {
                                    isDocsubNotAllowedInDtd = false;
                                    if (Integer.parseInt(docsubtypeDtdName
                                            .replaceAll("[^0-9]", "")) >= Integer
                                                    .parseInt(rawRuleVersionTagClean)) {
                                        isDocsubExcludedInDtd = true;
                                        break;
                                    }
                                }
                                if (!isDocsubNotAllowedInDtd && !isDocsubExcludedInDtd) {
                                    ++dtdAllowedCount;
                                }
                            }
                        }
                    } else if ("IsPublicationItemTypeFor".equals(key)) {
                        // Publication item type entries keep only lowercase letters and hyphens,
                        // and the first one equal to the root element counts. One match per rule
                        // is enough.
                        for (int i = 0; i < rulesToApply.size(); i++) {
                            String rawRule = rulesToApply.get(i);
                            String rawRuleTopLevelElementClean = rawRule.replaceAll("[^a-z\\-]", "");
                            if (rawRuleTopLevelElementClean.equals(topLevelElement)) {
                                ++isTopLevelElementAllowedCount;
                                break;
                            }
                        }
                    }

                }
                // MSC557a needs both a prefix mismatch on the last entry checked and no allowing
                // entry at all. Otherwise a version exclusion gives MSC557c naming the DTD file.
                if (isDocsubNotAllowedInDtd && dtdAllowedCount == 0) {
                    this.reportDisallowedSubtype(topLevelElement,
                            docsubtype,
                            docsubtypeErrorPosition,
                            "MSC557a");
                } else if (isDocsubExcludedInDtd) {
                    this.reporter.reportError((new StringBuilder()).append("\"")
                            .append(docsubtype).append("\" is not an allowed docsubtype for DTD '")
                            .append(docsubtypeDtdName).append(".dtd'.").toString(),
                            "MSC557c",
                            docsubtypeErrorPosition);
                }
                // MSC557b is raised when no item type matched the root, which also happens when
                // the rule has no IsPublicationItemTypeFor key.
                if (isTopLevelElementAllowedCount == 0) {
                    this.reportDisallowedSubtype(topLevelElement,
                            docsubtype,
                            docsubtypeErrorPosition,
                            "MSC557b");
                }

            }

        } else {
            this.reportDisallowedSubtype(topLevelElement,
                    docsubtype,
                    docsubtypeErrorPosition,
                    "MSC557a");
        }

    }

    /**
     * Report disallowed subtype.
     *
     * @param topLevelElement the top level element
     * @param inValidSubtype the in valid subtype
     * @param errorPosition the error position
     * @param errorCode the error code
     * @throws SAXException the SAX exception
     */
    private void reportDisallowedSubtype(String topLevelElement,
            String inValidSubtype,
            String errorPosition,
            String errorCode)
            throws SAXException {

        // The message quotes the subtype and names the root element. The caller supplies the code
        // that tells MSC557a from MSC557b.
        this.reporter.reportError((new StringBuilder()).append("\"").append(inValidSubtype)
                .append("\" is not an allowed docsubtype, when the top level element is '")
                .append(topLevelElement).append("'.").toString(),
                errorCode,
                errorPosition);

    }

    /**
     * Check sources doi.
     *
     * @param type the type
     * @param sourceList the source list
     * @param path the path
     * @param message the message
     * @throws SAXException the SAX exception
     */
    private void checkSourcesDoi(String type, NodeList sourceList, String path, String message)
            throws SAXException {
        // The vocabulary loop only acts on the key equal to the Sources URI in path, so if that
        // vocabulary is not loaded nothing is reported.
        Set<String> vocabUris = this.vocabularies.keySet();
        String referenceType = "@resource";
        String doi = "@DOI";
        String position = "@position";
        int length = sourceList.getLength();
        for (int i = 0; i < length; i++) {
            for (String vocabUri : vocabUris) {
                if (vocabUri.equals(path)) {
                    String rdfType = XmlHelper.evaluateString(referenceType, sourceList.item(i));
                    // A purely numeric resource gets a leading dash so the suffix match stops at a
                    // separator. "123" becomes "-123", which matches a concept URI ending "x-123"
                    // but not one ending "x0123".
                    if (rdfType.matches("[0-9]+")) {
                        rdfType = '-' + rdfType;
                    }
                    for (String conceptUri : VocabularyLoader.getConceptUris()) {
                        // The node is reported once for each concept URI with a matching suffix,
                        // and only when its @DOI attribute is exactly "false".
                        if (conceptUri.endsWith(rdfType)
                                && "false".equals(XmlHelper.evaluateString(doi, sourceList.item(i)))) {
                            String errorPosition = XmlHelper.evaluateString(position, sourceList.item(i));
                            this.reporter.reportError(message, type, errorPosition);
                        }
                    }

                }
            }
        }
    }

    /**
     * Check vocabulary references.
     *
     * @param errCode the err code
     * @param checkNodes the check nodes
     * @param vocabUriCheck the vocab uri check
     * @throws SAXException the SAX exception
     */
    private void checkVocabularyReferences(String errCode, NodeList checkNodes,
            String vocabUriCheck) throws SAXException {
        // One method serves GWH-GRT008, VOC001, VOC002 and VOC005. Each branch tests both errCode
        // and vocabUri, so only the requested vocabulary produces reports.
        int len = checkNodes.getLength();

        for (int i = 0; i < len; i++) {
            // "." yields the node's text and "@position" the location used in reports.
            String code = XmlHelper.evaluateString(".", checkNodes.item(i));
            String errorPos = XmlHelper.evaluateString("@position", checkNodes.item(i));
            Set<String> vocabUris = this.vocabularies.keySet();
            for (String vocabUri : vocabUris) {
                Map<String, String> vocab = this.vocabularies.get(vocabUri);
                if (vocab == null)
                    continue;
                String allowedValues = vocab.get("literalform");
                String vocabVersion = vocab.get("version") == null ? "" : vocab.get("version");
                // An empty ISSN is reported here. The later VOC005 branch excludes empty codes, so
                // the same node is not reported twice by this vocabulary.
                if ("".equals(code) && errCode.equals("VOC005") && vocabUri.equals(vocabUriCheck)) {
                    this.reporter.reportError("A Medline article must contain a valid ISSN.",
                            errCode,
                            errorPos);

                }
                // This membership test is case-sensitive, unlike the country test in
                // checkLanguageAndCountryCodes, which upper-cases both sides.
                if (errCode.equals("GWH-GRT008") && vocabUri.equals(vocabUriCheck)
                        && allowedValues != null
                        && !allowedValues.contains(";;" + code + ";;")) {
                    this.reporter.reportError("The used country code is not allowed.",
                            errCode,
                            errorPos);
                }
                // A "not_exists" marker triggers only on the first node, so an unavailable
                // vocabulary is reported once per list. Values missing from a loaded vocabulary
                // are reported per node.
                if ((vocab.containsKey("not_exists") && i == 0)
                        || (allowedValues != null
                                && !allowedValues.contains(";;" + code + ";;"))) {
                    if (errCode.equals("VOC001") && vocabUri.equals(vocabUriCheck)) {
                        this.reporter.reportError((new StringBuilder())
                                .append("The grant-agency/organization \"").append(code)
                                .append("\" is not present as a prefLabel in the SciValFunders vocabulary (version: ")
                                .append(vocabVersion).append("), or the vocabulary is not present.")
                                .toString(), errCode, errorPos);
                    }
                    if (errCode.equals("VOC002") && vocabUri.equals(vocabUriCheck)) {
                        this.reporter.reportError((new StringBuilder())
                                .append("The source/publishername \"").append(code)
                                .append("\" is not present in the Pubnames vocabulary (version: ")
                                .append(vocabVersion).append("), or the vocabulary is not present.")
                                .toString(),
                                errCode, errorPos);
                    }
                    if (errCode.equals("VOC005") && vocabUri.equals(vocabUriCheck) && !"".equals(code)) {
                        this.reporter.reportError("A Medline article must contain a valid ISSN.",
                                errCode,
                                errorPos);
                    }
                }
            }

        }

    }

    /**
     * Check language and country codes.
     *
     * @param errCode the err code
     * @param checkNodes the check nodes
     * @param vocabUriCheck the vocab uri check
     * @throws SAXException the SAX exception
     */
    private void checkLanguageAndCountryCodes(String errCode, NodeList checkNodes,
            String vocabUriCheck) throws SAXException {
        int len = checkNodes.getLength();
        // The base code is restored for each node because the schema-location branches overwrite
        // errCode. Without the reset, one node's code would carry over to the next.
        final String baseErrCode = errCode;
        for (int i = 0; i < len; i++) {
            errCode = baseErrCode;
            String code = XmlHelper.evaluateString(".", checkNodes.item(i));
            String errorPos = XmlHelper.evaluateString("@position", checkNodes.item(i));
            String position = XmlHelper.evaluateString("@schema-location", checkNodes.item(i));
            Set<String> vocabUris = this.vocabularies.keySet();
            for (String vocabUri : vocabUris) {
                Map<String, String> vocab = this.vocabularies.get(vocabUri);
                if (vocab == null)
                    continue;
                // The language branch needs both the vocabulary URI and the requested URI to end
                // with "LanguageCodes". Its allowed values come from "languagecodes", not
                // "literalform".
                if (vocabUri.endsWith("LanguageCodes")
                        && vocabUriCheck.endsWith("LanguageCodes")) {
                    String allowedValues = vocab.get("languagecodes");
                    // The error code is picked by @schema-location; other locations keep the code
                    // passed in.
                    if ("opsbank-input".equalsIgnoreCase(position)) {
                        errCode = "OPS-INP116";
                    } else if ("opsbank-index".equalsIgnoreCase(position)) {
                        errCode = "OPS-IID048";
                    } else if ("opsbank-contentlist".equalsIgnoreCase(position)) {
                        errCode = "OPS-CTL063";
                    }
                    if (allowedValues != null
                            && !allowedValues.contains(";;" + code + ";;")) {
                        this.reporter
                        .reportError((new StringBuilder()).append("The used language code \"")
                                .append(code).append("\" is not allowed.").toString(),
                                errCode,
                                errorPos);
                    }
                    // This skips the country branch for a vocabulary already handled as a language
                    // list.
                    continue;
                }
                // Country codes compare case-insensitively through toUpperCase. "opsbank-index"
                // has no country-specific code, so such nodes keep the base code.
                if (vocabUri.endsWith("FDMCountryCodes")
                        && vocabUriCheck.endsWith("FDMCountryCodes")) {
                    String allowedValues = vocab.get("literalform");
                    if ("opsbank-input".equalsIgnoreCase(position)) {
                        errCode = "OPS-INP118";
                    } else if ("opsbank-contentlist".equalsIgnoreCase(position)) {
                        errCode = "OPS-CTL064";
                    }
                    if (allowedValues != null && !allowedValues.toUpperCase()
                            .contains(";;" + code.toUpperCase() + ";;")) {
                        this.reporter
                        .reportError((new StringBuilder()).append("The used country code \"")
                                .append(code).append("\" is not allowed.").toString(),
                                errCode,
                                errorPos);
                    }
                }
            }

        }
    }

    /**
     * Validate country codes.
     *
     * @param countryCodes the country codes
     * @param index the index
     * @param recordId the id of the grant record, or null
     * @throws SAXException the SAX exception
     */
    public final void validateCountryCodes(Map<String, List<String>> countryCodes, int index,
            String recordId) throws SAXException {
        // Keys of countryCodes are used as error positions, and values are the codes found there.
        this.vocabularies = this.loadVocabularies();
        if (this.vocabularies == null) {
            return;
        }
        if (this.vocabularies != null) {
            this.checkCountryCodeEntries("GWH-GRT108",
                    countryCodes,
                    "http://data.valronor.com/vocabulary/FDMCountryCodes",
                    index,
                    recordId);
        }
    }

    /**
     * Check country code entries.
     *
     * @param errCode the err code
     * @param countryCodesMap the country codes map
     * @param vocabUriCheck the vocab uri check
     * @param index the index
     * @param recordId the id of the grant record, or null
     * @throws SAXException the SAX exception
     */
    private void checkCountryCodeEntries(String errCode, Map<String, List<String>> countryCodesMap,
            String vocabUriCheck, int index, String recordId) throws SAXException {
        // Null code lists are skipped. Every code of a non-null list is checked against the FDM
        // country vocabulary.
        Iterator<Map.Entry<String, List<String>>> entries = countryCodesMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, List<String>> entry = entries.next();
            List<String> entryValue = entry.getValue();
            if (entryValue == null) {
                continue;
            }
            for (String code : entryValue) {
                String errorPos = entry.getKey().toString();
                Set<String> vocabUris = this.vocabularies.keySet();
                for (String vocabUri : vocabUris) {
                    Map<String, String> vocab = this.vocabularies.get(vocabUri);
                    if (vocab == null) {
                        continue;
                    }
                    String allowedValues = vocab.get("literalform");
                    // The code is lower-cased before lookup, so a match needs the lowercase form
                    // inside the allowed string. A null or empty code counts as not allowed, and
                    // isEmpty short-circuits before toLowerCase could fail on null.
                    if (recordId != null && errCode.equals("GWH-GRT108")
                            && vocabUri.equals(vocabUriCheck)
                            && allowedValues != null
                            && (StringUtils.isEmpty(code)
                                    || !allowedValues.contains(";;" + code
                                            .toLowerCase() + ";;"))) {
                        // With a record id given, the position is prefixed with the index, e.g.
                        // index 2 and key "/a/b" give "[2]/a/b". The continue below then skips the
                        // plain report.
                        errorPos = "[" + index + "]" + errorPos;
                        // This variant also passes the record id to the reporter.
                        this.reporter.reportErrorSeverity("The used country code is not allowed.",
                                errCode,
                                errorPos,
                                recordId);
                        continue;
                    }
                    // Without a record id, the same test reports through reportError using the
                    // bare key as the position.
                    if (errCode.equals("GWH-GRT108")
                            && vocabUri.equals(vocabUriCheck)
                            && allowedValues != null
                            && (StringUtils.isEmpty(code)
                                    || !allowedValues.contains(";;" + code
                                            .toLowerCase() + ";;"))) {
                        this.reporter.reportError("The used country code is not allowed.",
                                errCode,
                                errorPos);
                    }
                }

            }
        }
    }

}
