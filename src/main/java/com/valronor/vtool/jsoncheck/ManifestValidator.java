/*
 * Checks a manifest JSON file against a parsed content graph file and sends each mismatch to an
 * XmlValidationFilter as an error with a code and a location. validate reads the graph file and
 * runs the manifest file through RsaCipher. It then compares the manifest's own signature field
 * with a checksum of the rest of the manifest. After that it pulls keyword lists, file metadata
 * and per-item asset metadata out of both documents with JSONPath and cross-checks them.
 * checkAssets matches asset versions, byte counts and dct:conformsTo values of the graph items
 * against the manifest's file entries, using getByteCounts and getMainReferences. validateAll
 * calls validate for each matching file in a folder; the reporter is the only state shared between
 * calls.
 */
package com.valronor.vtool.jsoncheck;

import com.valronor.util.JsonExtractor;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.DateFormats;
import com.valronor.vtool.resources.DateRangeMatcher;
import com.valronor.vtool.resources.ItemType;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.minidev.json.JSONArray;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Stateless apart from the reporter, so one instance can validate several manifests in turn; every
 * check reports and carries on, and only an empty decoded manifest or an unreadable graph ends
 * validate early.
 */
public final class ManifestValidator {

    /**
     * Receives every error found; each call passes a message, an error code (sometimes empty) and
     * a location, which is either empty or the path of the asset concerned.
     */
    private XmlValidationFilter reporter;

    /**
     * The given reporter is kept and used by every check in this class.
     */
    public ManifestValidator(final XmlValidationFilter reporter1) {
        this.reporter = reporter1;
        new XmlHelper();
    }

    /**
     * run all checks on one manifest file.
     * @param vgraphFile input file
     * @param mnfFile the encrypted manifest file
     * @throws IOException IO troubles
     * @throws SAXException when reporting fails
     */
    public final void validate(final File vgraphFile, final File mnfFile) throws IOException, SAXException {
        // The graph is read before the manifest, so a bad graph file is reported even when the
        // manifest then fails; a null result is only acted on after the signature check.
        final Object vgraph = readJson(vgraphFile);
        final String input = decodeInput(mnfFile);
        // decodeInput has already reported the failure when it returns an empty string, so no
        // further checks run on that manifest.
        if ("".equals(input)) {
            return;
        }
        // The stored signature must not cover itself, so it is taken out of the tree before the
        // rest is re-serialised and hashed; any exception in parsing, re-serialising or hashing
        // leads to the same error as a mismatch.
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode jsonNode = mapper.readTree(input);
            String vtoolSignature = "";
            // When the manifest has no signature field, vtoolSignature stays an empty string and
            // that empty string is what gets compared.
            if (jsonNode.get("vtl:signature") != null) {
                vtoolSignature = jsonNode.get("vtl:signature").asText();
                ((ObjectNode) jsonNode).remove("vtl:signature");
            }
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            // Round-tripping the tree through a plain Object and the default pretty printer makes
            // the hashed text follow Jackson's own layout rather than the spacing of the manifest
            // file.
            final Object json = mapper.readValue(jsonNode.toString(), Object.class);
            final String inputWithoutChecksum = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
            final ChecksumCalculator checksumCalculator = new ChecksumCalculator();
            // The checksum covers the pretty-printed JSON with the text from getSignatureSuffix
            // appended at the end.
            final String signature = checksumCalculator.calculate(inputWithoutChecksum + ManifestValidator.getSignatureSuffix());
            String customErrorMessage = "The input (vtool-mnf.json) shared for the switch -vgraph may be generated from a different Vtool version.";
            // A mismatch is only reported; all later checks still run on the same manifest text.
            if (!vtoolSignature.equals(signature)) {
                this.reporter.reportError(customErrorMessage, "", "");
            }
        } catch (Exception e) {
            String customErrorMessage = "The input (vtool-mnf.json) shared for the switch -vgraph may be generated from a different Vtool version.";
            this.reporter.reportError(customErrorMessage, "", "");
        }
        // All later reads use input, the decoded manifest as it came from the file, signature
        // field included. assets gathers every entry of any dct:requires array anywhere in the
        // manifest, and bphItems every entry under @bph_items.
        final List assets = (List) JsonExtractor.read(input, "$..dct:requires[*]");
        final List bphItems = (List) JsonExtractor.read(input, "$..@bph_items[*]");
        // The first file of the first service output supplies the reference, asset version and
        // asset type (held in weight) that the per-item checks compare against.
        final String mainFileReferencedBy = (String) JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].mnf:hasFile[0].dct:isReferencedBy");
        final String weight = (String) JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:assetType");
        // The attributed-to generator URI decides which of the two item branches below runs.
        final String mgrAppId = (String) JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].prov:wasAttributedTo");
        // readJson has already reported an unreadable vgraph; the item checks need its content.
        if (vgraph == null) {
            return;
        }
        // Each entry of any bam:hasContentObjects array in the graph is one item to check.
        final List items = (List) JsonExtractor.read(vgraph, "$..bam:hasContentObjects[*]");
        // The deep scan returns one entry per prism:keyword found; only the first one is used, as
        // the graph's keyword list.
        ArrayList keywords = (ArrayList) JsonExtractor.read(vgraph, "$..prism:keyword");
        ArrayList<String> vgraphKeywords = new ArrayList<String>();
        if (keywords != null && !keywords.isEmpty()) {
            vgraphKeywords = (ArrayList) keywords.get(0);
        }
        ArrayList<String> vgraphKeywordsUnescaped = new ArrayList<>();
        // Manifest keywords come only from the first file of the first service output.
        ArrayList<String> mnfKeywords = (ArrayList<String>) JsonExtractor.read(input,
                "$.mnf:hasServiceOutput[0].mnf:hasFile[0].prism:keyword");
        ArrayList<String> mnfKeywordsUnescaped = new ArrayList<>();
        JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].mnf:hasFile[0].prism:nestedkeyword");

        if (mnfKeywords != null) {
            // Each manifest keyword is unescaped, then a digits-and-hyphen prefix in front of the
            // literal text "formula omitted" is dropped; for example "12-formula omitted" becomes
            // "formula omitted", while "12-other" is left as it is.
            for (String temp : mnfKeywords) {
                String cleannedKeyword = temp;
                cleannedKeyword = ManifestValidator.unescapeXml(cleannedKeyword);
                mnfKeywordsUnescaped.add(cleannedKeyword.replaceAll("([0-9]+-)(formula omitted)", "$2"));
            }
            // mnfKeywords now refers to the same list that is sorted next, so the comparison
            // further down ignores order.
            mnfKeywords = mnfKeywordsUnescaped;
            Collections.sort(mnfKeywordsUnescaped);
        }
        // Graph keywords are only unescaped, without the prefix removal, and are sorted the same
        // way.
        if (vgraphKeywords != null) {
            for (String vgraphKeyword : vgraphKeywords) {
                String cleanedVgraphKeyword = vgraphKeyword;
                cleanedVgraphKeyword = ManifestValidator.unescapeXml(vgraphKeyword);
                vgraphKeywordsUnescaped.add(cleanedVgraphKeyword);
            }
            vgraphKeywords = vgraphKeywordsUnescaped;
            Collections.sort(vgraphKeywordsUnescaped);
        }

        // True only when mgrAppId equals one of these five generator URIs. The three URIs of the
        // next flag are a disjoint set, so at most one flag is true and the item loop below picks
        // the branch.
        boolean isGreserviceOutputElsevier = ((!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apcp".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/appc".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apst".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apcs".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apnp".equals(mgrAppId))) ? false : true;

        // True only for these three generator URIs; it enables the keyword check and the full
        // per-item metadata branch.
        boolean isGreserviceOutputElsevierKeywords = ((!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apcpc".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apas".equals(mgrAppId))
                && (!"http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/aptp".equals(mgrAppId))) ? false
                        : true;

        // JSON036 is reported when the manifest has no keywords but the graph has some, or when
        // both sorted lists differ; a manifest list ["b","a"] and a graph list ["a","b"] both sort
        // to ["a","b"] and pass.
        if (isGreserviceOutputElsevierKeywords) {
            if (mnfKeywords == null && !vgraphKeywords.isEmpty()
                    || (mnfKeywords != null && (mnfKeywords.size() != vgraphKeywords.size()
                            || !mnfKeywords.equals(vgraphKeywords)))) {

                this.reporter.reportError("The keywords in property 'prism:keyword' do not correspond with the keywords in the article.", "JSON036", "");
            }
        }

        // Only the text after the last slash is kept, so a value ending in "/rev" gives "rev";
        // with no slash, lastIndexOf gives -1, adding one gives 0, and the whole string is kept.
        String docSubType = (String) JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].mnf:hasCO[0].dct:subtype");
        if (docSubType != null) {
            docSubType = docSubType.substring(docSubType.lastIndexOf("/") + 1);
        }
        final String mainFileVersion = (String) JsonExtractor.read(input, "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:assetVersion");
        // get data for paging validation
        final String articleNumber = ManifestValidator.getArticleNumber(input);

        // The asset checks run once for all items, before the loop and whichever generator flag is
        // set.
        checkAssets(input, items);

        // When neither generator flag is true, the loop reads each item's page properties and then
        // does nothing further with it.
        for (int i = 0; i < items.size(); i++) {
            final Object item = items.get(i);
            final Object type = JsonExtractor.read(item, "$.dct:type");
            final Object pageRange = JsonExtractor.read(item, "$.prism:pageRange");
            final Object starting = JsonExtractor.read(item, "$.prism:startingPage");
            final Object ending = JsonExtractor.read(item, "$.prism:endingPage");

            // In this branch, page metadata is the only thing checked. The article number comes
            // from the manifest rather than the item, so every item that has any page property
            // gets its own JSON044.
            if (isGreserviceOutputElsevier) {
                // if an article-Number is present there may be no page metadata
                if (articleNumber == null || "".equals(articleNumber)) {
                    // if an article has no articlenumber
                } else {
                    if (starting != null || pageRange != null || ending != null) {
                        this.reporter.reportError("Page properties may not be present if an item has an article number.", "JSON044", "");
                    }
                }

            } else if (isGreserviceOutputElsevierKeywords) {

                // The item's subtype is read here and used only by the JSON037 check further down.
                final String docSubType2 = (String) JsonExtractor.read(item, "$.bam:subtype");

                // The identifier and date checks apply only to journal articles and journal
                // issues.
                if ((ItemType.JOURNAL_ARTICLE.getUri().equals(type)) || (ItemType.JOURNAL_ISSUE.getUri().equals(type))) {
                    final String xmlItemIdentifier = (String) JsonExtractor.read(input,
                            "$.mnf:hasServiceOutput[0].mnf:hasCO[0].ecm:identifier");
                    String jsonSiteIdentifier = (String) JsonExtractor.read(item, "$.ecm:identifier");
                    if (jsonSiteIdentifier != null && !"".equals(jsonSiteIdentifier)) {
                        // Hyphens, parentheses, dots and slashes are removed from the item
                        // identifier before comparing, so "S0001-2(3).4/5" becomes "S00012345";
                        // the manifest identifier is compared exactly as stored.
                        jsonSiteIdentifier = jsonSiteIdentifier.replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "")
                                .replaceAll("\\.", "").replaceAll("/", "");
                    }

                    // Without a manifest identifier, nothing is compared; with one, a missing item
                    // identifier counts as a mismatch.
                    if (xmlItemIdentifier != null) {
                        if (!xmlItemIdentifier.equals(jsonSiteIdentifier)) {
                            this.reporter.reportError("The PII in the article does not correspond to the property ecm:identifier.", "JSON039a", "");
                        }
                    }
                    final String assetCoverDate = (String) JsonExtractor.read(input,
                            "$.mnf:hasServiceOutput[0].mnf:hasFile[0].prism:coverDate");
                    final String assetBamPublicationTimeStart = (String) JsonExtractor.read(input,
                            "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:publicationTimeStart");
                    final String assetBamPublicationTimeEnd = (String) JsonExtractor.read(input,
                            "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:publicationTimeEnd");

                    final String itemListPrismCoverDate = (String) JsonExtractor.read(item, "$.prism:coverdate");

                    // The cover-date comparison only runs when the manifest date fits the
                    // single-day pattern; hyphens are removed from the item value first, so a
                    // hyphenated item date equals the same date written without hyphens in the
                    // manifest.
                    if (!StringUtils.isEmpty(assetCoverDate) && assetCoverDate.matches(DateFormats.dayFormat.getPattern())) {

                        if ((StringUtils.isEmpty(itemListPrismCoverDate))
                                    || (assetCoverDate.equals(itemListPrismCoverDate.replace("-", ""))) == false) {
                            this.reporter.reportError("Property prism:coverdate must be present and match cover-date/date-range/start-date in YYYY-MM-DD format", "JSON048a", "");
                        }
                    }

                    // An item cover date together with a manifest start time is JSON048b when
                    // there is no end time and the start is not a single day, and JSON048c
                    // whenever an end time exists.
                    if (!StringUtils.isEmpty(itemListPrismCoverDate) && !StringUtils.isEmpty(assetBamPublicationTimeStart)) {

                        if (StringUtils.isEmpty(assetBamPublicationTimeEnd)
                                && !assetBamPublicationTimeStart.matches(DateFormats.dayFormat.getPattern())) {
                            this.reporter.reportError("Property prism:coverdate must be omitted because cover-date is not a single valid date"
                                    ,"JSON048b" ,"");
                        } else if (!StringUtils.isEmpty(assetBamPublicationTimeEnd)) {
                            this.reporter.reportError("Property prism:coverdate must be omitted because end-date is present"
                                    ,"JSON048c" ,"");
                        }
                    }

                    final String itemListBamPublicationTimeStart = (String) JsonExtractor.read(item, "$.bam:publicationTimeStart");
                    final String itemListBamPublicationTimeEnd = (String) JsonExtractor.read(item, "$.bam:publicationTimeEnd");
                    // a cover date in the manifest excludes publication time properties on the item

                    if (!StringUtils.isEmpty(assetCoverDate)) {
                        if ((!StringUtils.isEmpty(itemListBamPublicationTimeStart)
                                || !StringUtils.isEmpty(itemListBamPublicationTimeEnd))) {
                            this.reporter.reportError("Please remove 'bam:publicationTimeStart' and/or 'bam:publicationTimeEnd', "
                                    + "since 'prism:coverdate' has a valid date in 'YYYY-MM-DD' format", "JSON049", "");
                        }

                    }

                    // checking for date-range (---> bam:publicationTimeStart vs
                    // bam:publicationTimeEnd)

                        final String assetBamPublicationTimeStart2 = (String) JsonExtractor.read(input,
                                "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:publicationTimeStart");
                        // These reads repeat the same paths as the reads above and give the same
                        // values.
                        final String assetBamPublicationTimeEnd2 = (String) JsonExtractor.read(input,
                                "$.mnf:hasServiceOutput[0].mnf:hasFile[0].bam:publicationTimeEnd");
                        final String itemListBamPublicationTimeStart2 = (String) JsonExtractor.read(item, "$.bam:publicationTimeStart");
                        final String itemListBamPublicationTimeEnd2 = (String) JsonExtractor.read(item, "$.bam:publicationTimeEnd");
                        final String assetCoverDateDate = (String) JsonExtractor.read(input,
                                "$.mnf:hasServiceOutput[0].mnf:hasFile[0].prism:coverDate");
                        final String itemListDctDate = (String) JsonExtractor.read(item, "$.dct:date");

                        // The result of DateRangeMatcher.matchesPeriod for the manifest start and
                        // end against the item start and end decides JSON050.
                        boolean outcome = new DateRangeMatcher().matchesPeriod(assetBamPublicationTimeStart2,
                                assetBamPublicationTimeEnd2, itemListBamPublicationTimeStart2, itemListBamPublicationTimeEnd2);

                        if (!outcome) {
                            this.reporter.reportError("Either the properties 'bam:publicationTimeStart' and/or 'bam:publicationTimeEnd' is missing"
                                    + " or the period from 'bam:publicationTimeStart'-'bam:publicationTimeEnd' does not match the "
                                    + "period from issue.xml 'si:start-date'-'si:end-date'", "JSON050", "");
                        }

                        // With a manifest cover date, dct:date is required and must match it. The
                        // next check forbids dct:date when there is no cover date.
                        if (!StringUtils.isEmpty(assetCoverDateDate) && (StringUtils.isEmpty(itemListDctDate)
                                || !(new DateRangeMatcher().matchesDate(itemListDctDate, assetCoverDateDate)))) {
                            this.reporter.reportError("Property dct:date must be present and match the date of element"
                                    + " cover-date/date-range/start-date from issue.xml", "JSON051a", "");
                        }
                        // JSON051b covers the case the existing note mentions: an item dct:date
                        // when the manifest has no cover date.
                        if (!StringUtils.isEmpty(itemListDctDate) && StringUtils.isEmpty(assetCoverDateDate)) {

                            this.reporter.reportError("Property dct:date must be omitted because cover-date is not a valid single date in the format 'YYYYMMDD'"
                                    , "JSON051b", "");
                        }
                }


                // The subtype check runs only for the apcpc generator. There, a manifest subtype
                // of "rev" must match an item subtype ending in "/rev/journal"; otherwise the item
                // subtype must end with "/" plus the manifest subtype, ignoring case. For example,
                // "fla" matches ".../FLA".
                if (ItemType.JOURNAL_ARTICLE.getUri().equals(type)) {
                    if ("http://www.valronor.com/xml/apps/qc/v/generateVtoolManifest/apcpc".equals(mgrAppId)) {
                        if ("rev".equalsIgnoreCase(docSubType)) {
                            docSubType = "rev/journal";
                        }
                        if ((docSubType2 == null) || (docSubType == null) || (!docSubType2.toLowerCase().endsWith("/" + docSubType.toLowerCase()))) {
                            this.reporter.reportError("Property 'bam:subType' is not present or its content does not correspond to the docsubtype in the article.", "JSON037",
                                    "");
                        }
                    }

                    // Selects the article's asset metadata that conforms to the main file
                    // reference and has the main file's version but a different asset type; each
                    // result is reported as JSON038 with that result as the location.
                    final List matches = (List) JsonExtractor.readJsonPath(item,
                                "$..bam:hasAssetMetadata[?(@.dct:conformsTo == '" + mainFileReferencedBy + "'&& @.bam:assetVersion == '"
                                        + mainFileVersion + "'&& @.bam:assetType != '" + weight + "')]");
                    for (final Object match : matches) {
                        this.reporter.reportError("The asset type in property 'bam:assetType' does not correspond with the \"weight\" of the article.", "JSON038",
                                    (String) match);
                    }
                }


                // The dct:conformsTo and dct:requires checks apply to articles, issues, book
                // chapters and books.
                if ((ItemType.JOURNAL_ARTICLE.getUri().equals(type)) || (ItemType.JOURNAL_ISSUE.getUri().equals(type))
                        || (ItemType.BOOK_CHAPTER.getUri().equals(type)) || (ItemType.BOOK.getUri().equals(type))) {
                    List xmlAssets = new ArrayList<String>();

                    // Articles and chapters check only MAIN XML assets; issues and books also
                    // include PRINT XML assets.
                    if (ItemType.JOURNAL_ARTICLE.getUri().equals(type) || ItemType.BOOK_CHAPTER.getUri().equals(type)) {
                        xmlAssets = (List) JsonExtractor.readJsonPath(item,
                                "$..bam:hasAssetMetadata[?(@.bam:assetType == 'MAIN' && @.dct:format == 'application/xml')]");
                    }

                    if (ItemType.JOURNAL_ISSUE.getUri().equals(type) || ItemType.BOOK.getUri().equals(type)) {
                        xmlAssets = (List) JsonExtractor.readJsonPath(item,
                                "$..bam:hasAssetMetadata[?((@.bam:assetType == 'MAIN' || @.bam:assetType == 'PRINT' ) && @.dct:format == 'application/xml')]");
                    }

                    // Each entry returned by readJsonPath is used as a path back into the item to
                    // fetch that asset's metadata map.
                    for (final String xmlAsset : (List<String>) xmlAssets) {
                        final Object asset = JsonExtractor.read(item, xmlAsset);
                        final Map dctMap = (Map) asset;
                        final Object requires = dctMap.get("dct:requires");

                        final String conformsTo = dctMap.get("dct:conformsTo") == null ? null : dctMap.get("dct:conformsTo").toString();
                        final String assetVersion = dctMap.get("bam:assetVersion") == null ? null : dctMap.get("bam:assetVersion").toString();
                        // JSON035 applies only to an asset with the same version as the manifest's
                        // main file whose dct:conformsTo differs from the main file's reference;
                        // assets without dct:conformsTo are skipped.
                        if (conformsTo != null) {
                            if (mainFileVersion.equals(assetVersion) && !mainFileReferencedBy.equals(conformsTo)) {
                                this.reporter.reportError("The 'dct:conformsTo' property does not match with the XML file.", "JSON035", xmlAsset);
                            }
                        }

                        // The requires comparison is skipped only when the manifest lists no
                        // required assets and this asset has no dct:requires either.
                        if (!assets.isEmpty() || requires != null) {
                            // A non-PRINT asset without dct:requires gets the whole manifest
                            // requires list reported as missing.
                            if (requires == null && !"PRINT".equals(dctMap.get("bam:assetType"))) {
                                this.reportMissingAssets(assets, xmlAsset);
                            } else if (requires != null) {
                                // A two-way suffix match: requires entries that do not end with
                                // any manifest asset, plus manifest assets that no requires entry
                                // ends with. For example, requires ["path/a.jpg","path/b.jpg"] and
                                // assets ["a.jpg","c.jpg"] give ["path/b.jpg","c.jpg"].
                                final List dctList = (List) requires;
                                final List missingAssets = new ArrayList<String>();
                                for (final String dctItem : (List<String>) dctList) {
                                    boolean found = false;
                                    for (final String assetTemp : (List<String>) assets) {
                                        if (dctItem.endsWith(assetTemp)) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        missingAssets.add(dctItem);
                                    }
                                }

                                for (final String dctTemp : (List<String>) assets) {
                                    boolean found = false;
                                    for (final String dctItem : (List<String>) dctList) {
                                        if (dctItem.endsWith(dctTemp)) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        missingAssets.add(dctTemp);
                                    }
                                }


                                // missing assets are also compared with the $..@bph_items[*] asset list
                                if (!missingAssets.isEmpty()) {
                                    final List missingAssets2list = new ArrayList<String>();

                                    // When there are no @bph_items, the missing list is reported
                                    // as it stands, except for PRINT assets.
                                    if (bphItems.isEmpty()) {
                                        if (!"PRINT".equals(dctMap.get("bam:assetType"))) {
                                            this.reportMissingAssets(missingAssets, xmlAsset);
                                        }
                                    } else {
                                        // The same two-way suffix match is run between @bph_items
                                        // and the missing list, so only entries that neither side
                                        // explains remain. For example, missing
                                        // ["path/b.jpg","c.jpg"] and bph items ["b.jpg"] leave
                                        // ["c.jpg"].
                                        for (final String bphItemTemp : (List<String>) bphItems) {
                                            boolean found = false;
                                            for (final String assetTemp : (List<String>) missingAssets) {
                                                if (assetTemp.endsWith(bphItemTemp)) {
                                                    found = true;
                                                }
                                            }
                                            if (!found) {
                                                missingAssets2list.add(bphItemTemp);
                                            }
                                        }
                                        for (final String dctTemp : (List<String>) missingAssets) {
                                            boolean found = false;
                                            for (final String bphItemTemp : (List<String>) bphItems) {
                                                if (dctTemp.endsWith(bphItemTemp)) {
                                                    found = true;
                                                }
                                            }
                                            if (!found) {
                                                missingAssets2list.add(dctTemp);
                                            }
                                        }
                                    }

                                    // PRINT assets never get JSON029 from this path, even when
                                    // entries remain.
                                    if (!missingAssets2list.isEmpty() && !"PRINT".equals(dctMap.get("bam:assetType"))) {
                                        this.reportMissingAssets(missingAssets2list, xmlAsset);
                                    }

                                }

                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * reports assets that do not match 'dct:requires' of the given xml asset.
     * @param missingAssets the assets that are missing
     * @param xmlAsset asset that the missing assets are missing for
     * @throws SAXException when reporting fails
     */
    private void reportMissingAssets(final List<String> missingAssets, final String xmlAsset) throws SAXException {
        // The list appears in the message in List.toString form, such as "[c.jpg]", and the
        // location is the asset path the assets are missing for.
        String customErrorMessage = "Property 'dct:requires' does not match with the XML file. Assets " + missingAssets
                + " are missing.";
        this.reporter.reportError(customErrorMessage, "JSON029", xmlAsset);
    }

    /**
     * find all potentiatl mnf.json files to check against.
     *
     * @param vgraphFile the input file
     * @param mnfFolder        the folder to look for mnf's
     * @throws IOException  file troubles
     * @throws SAXException validation troubles
     */
    public final void validateAll(final File vgraphFile, final File mnfFolder) throws IOException, SAXException {
        // A path that is not a directory is silently ignored. Each file whose name contains
        // "vtool-mnf" is validated separately against the same graph file, which is read again for
        // every manifest.
        if (mnfFolder.isDirectory()) {
            File[] files = mnfFolder.listFiles((dir, name) -> {
                return name.contains("vtool-mnf");
            });
            for (File file : files) {
                validate(vgraphFile, file);
            }
        }
    }
    /**
     * Collects byte counts from the json for a filename.
     * @param input the json
     * @return byte count per filename, STRIPIN assets left out
     */

    private Map<String, String> getByteCounts(String input) {
        // Every mnf:hasFile array under the service outputs is scanned.
        List<Object> hasFileList = (List<Object>) JsonExtractor.read(
                JsonExtractor.read(input, "$.mnf:hasServiceOutput"),
                "$..mnf:hasFile");
        Map<String, String> fileAssets = new HashMap<>();
        for (Object o : hasFileList) {
            JSONArray files = (JSONArray) o;
            for (int i = 0; i < files.size(); i++) {
                Map file = (Map) files.get(i);
                // STRIPIN files are left out, so their byte counts are never checked. A filename
                // that appears twice keeps the later byte count, and a missing field is stored as
                // an empty string.
                if (!"STRIPIN".equals(getStringValue(file, "bam:assetType"))) {
                    String value = getStringValue(file, "prism:byteCount");
                    String key = getStringValue(file, "bam:filename");
                    fileAssets.put(key, value);
                }
            }
        }
        return fileAssets;
    }

    /**
     * Collects the MAIN files found in the mnf mapped to their dct:isReferencedBy.
     * @param input the source in json form
     * @return dct:isReferencedBy per MAIN filename
     */
    private Map<String, String> getMainReferences(final String input) {
         // Uses the same scan as getByteCounts but keeps only MAIN files; a filename that appears
         // twice keeps the later reference.
         List<Object> hasFileList = (List<Object>) JsonExtractor.read(
                 JsonExtractor.read(input, "$.mnf:hasServiceOutput"), "$..mnf:hasFile");
         Map<String, String> mainFileAssets = new HashMap<>();
         for (Object obj : hasFileList) {
             JSONArray files = (JSONArray) obj;
             for (int i = 0; i < files.size(); i++) {
                 Map file = (Map) files.get(i);
                 if ("MAIN".equals(getStringValue(file, "bam:assetType"))) {
                     String isReferencedBy = getStringValue(file, "dct:isReferencedBy");
                     String filename = getStringValue(file, "bam:filename");
                     mainFileAssets.put(filename, isReferencedBy);
                 }
             }
         }
         return mainFileAssets;
     }


    /**
     * An absent or null value gives an empty string, so callers can use equals without null
     * checks; any other value is turned into text with toString.
     */
    private static String getStringValue(final Map<String, Object> map, String key) {
        if (map.get(key) != null) {
            return map.get(key).toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the article number of the first file entry that has a bam:assetType key and XML
     * format, scanning service outputs in order; the asset type's value itself is not looked at.
     */
    private static String getArticleNumber(final String input) {
        List<Object> fileList = (List<Object>) JsonExtractor.read(JsonExtractor.read(input,
                "$.mnf:hasServiceOutput"), "$..mnf:hasFile");

        for (Object obj : fileList) {

            JSONArray files = (JSONArray) obj;
            for (int i = 0; i < files.size(); i++) {
                Map file = (Map) files.get(i);
                if (file.containsKey("bam:assetType") && file.containsKey("dct:format")) {
                    if ("application/xml".equals(file.get("dct:format"))) {
                        if (file.get("prism:articlenumber") != null) {
                            return file.get("prism:articlenumber").toString();
                        }
                    }
                }
            }
        }
        return "";
    }


    /**
     * Only these five entities are replaced. Because "&amp;" is handled first, "&amp;lt;" ends up
     * as "<".
     */
    private static String unescapeXml(final String text) {
        return text.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&#39;", "'")
                .replaceAll("&quot;", "\"");
    }

    /**
     * reads json and report.
     * @param vgraphFile the potential file
     * @return the object we validate, or null if the file could not be read
     * @throws SAXException rare
     */
    private Object readJson(final File vgraphFile) throws SAXException {
        // Any failure while reading or parsing, not only a missing file, produces the same "does
        // not exist" message with the code Parser.
        try {
            String vgraph = FileUtils.readFileToString(vgraphFile, "UTF-8");
            return JsonExtractor.parse(vgraph);
        } catch (Exception e) {
            reporter.reportError("File mentioned for 'vgraph' option '" + vgraphFile.getPath() + "' does not exist.", "Parser", "");
        }
        return null;
    }

    /**
     * The suffix that is appended before hashing in validate is built at run time rather than
     * stored as one literal.
     */
    private static String getSignatureSuffix() {
        String signatureSuffixEncoded = "";
        char[] chars;
        // each character is stored shifted up by one
        chars = new char[] {'Q', 'M', 'B', 'D', 'F', 'I', 'P', 'M', 'E', 'F', 'S'};

        for (int i = 0; i < chars.length; i++) {
            // Each char code is lowered by one and the resulting char is appended.
            signatureSuffixEncoded += (char) (((char) chars[i]) - 1);
        }

        return signatureSuffixEncoded;
    }

    /**
     * reads and decrypts the manifest file.
     * @param mnfFile the input
     * @return the decrypted content, or an empty string if it could not be read or decrypted
     * @throws SAXException near zero
     */
    private String decodeInput(final File mnfFile) throws SAXException {
        // Only the listed checked exceptions are caught; each gives the same version message and
        // an empty result, while other exceptions pass to the caller.
        String input = "";
        try {
            input = FileUtils.readFileToString(mnfFile, "UTF-8");
            RsaCipher rsaCrypto = new RsaCipher();
            // The whole file content is handed to RsaCipher.decrypt, and its result is the
            // manifest text used by every later check.
            String output = rsaCrypto.decrypt(input);
            return output;
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | DecoderException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException e) {
            String customErrorMessage = "The input (vtool-mnf.json) shared for the switch -vgraph may be generated from a different Vtool version.";
            this.reporter.reportError(customErrorMessage , "", "");
        }

        return "";
    }

    /**
     * checks asset versions, byte counts and dct:conformsTo of the items against the files of the manifest.
     * @param input the manifest json
     * @param items the list of items as parsed
     * @throws IOException IO
     * @throws SAXException when reporting fails
     */
    private void checkAssets(final String input, final List<Object> items) throws IOException, SAXException {
        // Maps asset version to filename for every non-STRIPIN file entry; files that share a
        // version keep only the last filename, so the version check below sees only that file.
        List<Object> hasFileList = (List<Object>) JsonExtractor.read(JsonExtractor.read(input,
                "$.mnf:hasServiceOutput"), "$..mnf:hasFile");
        Map<String, String> fileAssets = new HashMap<>();
        for (Object o : hasFileList) {
            JSONArray files = (JSONArray) o;
            for (int i = 0; i < files.size(); i++) {
                Map file = (Map) files.get(i);
                if (!"STRIPIN".equals(getStringValue(file, "bam:assetType"))) {
                    String key = getStringValue(file, "bam:assetVersion");
                    String value = getStringValue(file, "bam:filename");
                    fileAssets.put(key, value);
                }
            }
        }
        Map<String, String> compare = fileAssets;
        // Byte counts are keyed by filename, whereas compare is keyed by version, so the two loops
        // below look files up in different ways.
        Map<String, String> fileByteCount = getByteCounts(input);
        for (final Object item : items) {
            final List assetMetaDataList = (List) JsonExtractor.read(item, "$..bam:hasAssetMetadata");
            final String itemType = (String) JsonExtractor.read(item, "$.dct:type");
            for (final Object ass1 : assetMetaDataList) {
                JSONArray assets = (JSONArray) ass1;
                for (int j = 0; j < assets.size(); j++) {
                    Map assetList = (Map) assets.get(j);
                    String assetVersion = getStringValue(assetList, "bam:assetVersion");
                    String filename = getStringValue(assetList, "bam:filename");
                    String byteCount = getStringValue(assetList, "prism:byteCount");
                    String assetType = getStringValue(assetList, "bam:assetType");
                    String dctFormat = getStringValue(assetList, "dct:format");

                    // Each item asset is compared with every manifest entry; when the filenames
                    // match but the versions differ, JSON045 is reported with both values.
                    for (Map.Entry<String, String> entry : compare.entrySet()) {
                        if (filename.equals(entry.getValue())) {
                            if (!assetVersion.equals(entry.getKey())) {
                                reporter.reportError("Value '" + assetVersion + "' for bam:assetVersion does not match the actual MD5 hash '" + entry.getKey() + "' of the asset.", "JSON045", "");
                            }
                        }

                        // The conformsTo check applies only to items of this one content type URI,
                        // and only to their MAIN XML assets.
                        if ("http://data.valronor.com/vocabulary/ElsevierContentTypes/23.6".equals(itemType)) {
                            if ("MAIN".equals(assetType)) {
                                if ("application/xml".equals(dctFormat)) {
                                    // Only an asset whose version and filename both match the same
                                    // manifest entry is checked. Its dct:conformsTo must then
                                    // equal the dct:isReferencedBy of the manifest MAIN file with
                                    // that filename, or JSON057 is reported.
                                    if (assetVersion.equals(entry.getKey())) {
                                        if (filename.equals(entry.getValue())) {
                                            String conformsTo = getStringValue(assetList, "dct:conformsTo");
                                            // The MAIN reference map is rebuilt from the manifest
                                            // for every asset that reaches this point.
                                            Map<String, String> mainMap = getMainReferences(input);
                                            for (Map.Entry<String, String> mainEntry : mainMap.entrySet()) {
                                                if (filename.equals(mainEntry.getKey())) {
                                                    if (!conformsTo.equals(mainEntry.getValue())) {
                                                        reporter.reportError("The Value of property 'dct:conformsTo' of the multimedia XML '" + mainEntry.getKey() + "' is incorrect.", "JSON057", "");
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    }

                    // An asset whose filename is not in the manifest (or belongs to a STRIPIN
                    // file) is not checked; for a listed filename, any difference from the
                    // manifest's byte count gives JSON046, an empty item value included.
                    for (Map.Entry<String, String> entry : fileByteCount.entrySet()) {
                        if (filename.equals(entry.getKey())) {
                            if (!byteCount.equals(entry.getValue())) {
                                reporter.reportError("Value '" + byteCount + "' for prism:byteCount does not match the actual byte size '" + entry.getValue() + "' of the asset.", "JSON046", "");
                            }
                        }
                    }
                }
            }
        }
    }
}
