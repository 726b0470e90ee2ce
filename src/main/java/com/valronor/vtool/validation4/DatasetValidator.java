/*
 * Checks a dataset's item listing against configured rules and against the files actually on disk,
 * reporting each problem as a message paired with a rule code. validateMetadata runs for one file
 * of one item: it compares the item's identifiers with nodes selected from that file's parsed root
 * element and collects the messages in a new map. validate runs over all items. For a namespace
 * starting with the tfs-2.0 prefix, it loads rule tables from the bundled PPconfig.xml and checks
 * item types, ids, subtypes, links and asset combinations. It also records checksums that a SAX
 * parse of the VCC log receives, and cross-checks the types of link targets. For every namespace,
 * it then compares the listed asset paths with the files found under the dataset's directory. The
 * three found flags are instance fields that validate sets to true and never resets, so a reused
 * instance carries them into later calls.
 */
package com.valronor.vtool.validation4;

import com.valronor.vtool.fingerprint.FileScanner;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.ItemType;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.validation.VccLogParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DatasetValidator {
    private static Logger logger = LoggerFactory.getLogger(DatasetValidator.class);

    /**
     * Set when the namespace starts with the ew-xcr prefix and the header contains EWXOCS; once
     * true, it selects the OUT501 and OUT502 wording for missing and unlisted files.
     */
    private boolean ewxocsFound = false;
    /**
     * Set for the ew-xcr prefix when the header lacks EWXOCS; it selects the CONA- rule codes in
     * the directory and file checks.
     */
    private boolean ewxFound = false;
    /**
     * Set for either satellite namespace prefix, after the tfs block and before the directory scan
     * that reads it.
     */
    private boolean satelliteFound = false;

    private XmlHelper xmlUtil= new XmlHelper();

    /**
     * Returns a new map from message text to rule code, and an empty result means nothing was
     * reported. The dataset map is one parsed item whose 'asset' and 'item-link' values are lists
     * of maps. Each helper acts only on the asset whose pathname is a suffix of the input path, so
     * the same item can be validated once for each file it lists.
     */
    public final Map<String, String> validateMetadata(File input, Element root, Map<String,Object> dataset){
        Map<String, String> errorMap = new HashMap<>();
        String itemType = (String) dataset.get("item-type");
        String itemSubtype = (String) dataset.get("item-subtype");

        // An empty dataset map skips all checks and yields an empty map.
        if (null != dataset && dataset.size() != 0) {
            String item_id = (String) dataset.get("item-id");
            List itemLinks = (List) dataset.get("item-link");
            List assets =(List) dataset.get("asset");
            // Both node lists come from the same root: the id check uses only descAbout, the link
            // check needs both lists, and the vocabulary check uses only satDescr.
            NodeList descAbout = XmlHelper.selectNodes("*:rdf-desc-about", root);
            NodeList satDescr = XmlHelper.selectNodes("*:sat-describe-resource  ", root);
            checkMetadataItemId(input, item_id, descAbout, assets,errorMap);
            // Only the first item-link is compared; any further links are not looked at.
            if(itemLinks != null && !itemLinks.isEmpty()){
                Map m1 = (Map) itemLinks.get(0);
                String item_link_id = (String) m1.get("item-link-id");
                checkSatelliteItemId(input, item_link_id, descAbout, satDescr, assets,errorMap);
            }
            // The describes-resource check applies only to items whose type equals the vocabulary
            // value.
            if (ItemType.VOCABULARY.getValue().equals(itemType)) {
                checkSatelliteDescribes(input, satDescr, assets,errorMap,item_id);
            }
            if("pharmacokinetic".equals(itemSubtype)){

            }
        }
        return errorMap;
    }

    /**
     * Adds CON-PP014 when the file being checked is the item's METADATA asset and no selected
     * about-node text equals item_id. An empty node list counts as a mismatch without any
     * comparison. It returns the same map it was given, so validateMetadata can ignore the return
     * value.
     */
    private Map<String,String> checkMetadataItemId(File entry, String item_id, NodeList descAbout, List assets, Map<String,String> errorMap) {
        String errorMessage = "The 'item-id' '" + item_id + "' doesn't match with attribute 'rdf:Description/@rdf:about' in the metadata file.";
        boolean match = false;
        for (int i = 0; i < assets.size(); i++) {
            String pathName = (String)  ((Map) assets.get(i)).get("pathname");
            String asset_type = (String)((Map) assets.get(i)).get("asset-type");
            String errorPositionStr = (String) ((Map) assets.get(i)).get("errorPosition");
            String errorPos= XmlHelper.formatPosition(errorPositionStr);
            // Matching works by path suffix: for entry 'data/x/meta.rdf' and pathname 'x/meta.rdf'
            // the check goes ahead. Wrapping pathname in a File first puts it in the platform's
            // separator form, the same form entry.getPath uses.
            if (!entry.getPath().endsWith(new File(pathName).getPath()))
                continue;
            else if ("METADATA".equals(asset_type)) {
                if(descAbout.getLength() != 0) {
                    for (int p = 0; p < descAbout.getLength(); p++) {
                        String itemId = descAbout.item(p).getTextContent();
                        // A null item_id never equals anything, so it always yields the error when
                        // about-nodes exist.
                        if (item_id != null && item_id.equals(itemId)) {
                            match = true;
                            break;
                        }
                    }
                    // match is declared outside the asset loop, so a match found for one METADATA
                    // asset also counts for any later one.
                    if (!match) {
                        // The position text is part of the key, so equal messages at different
                        // positions stay separate entries, while a repeat at the same position
                        // overwrites the earlier one.
                        errorMap.put(errorMessage + errorPos,"CON-PP014");
                    }
                }else {
                    errorMap.put(errorMessage + errorPos, "CON-PP014");
                }
            }
        }
        return errorMap;
    }

    /**
     * Adds CON-PP015 when the entry is the item's MAIN asset and the first item-link id is not
     * found in both the about-node texts and the describes-resource texts. If either list is
     * empty, the error is added without comparing.
     */
    private void checkSatelliteItemId(File entry, String item_link_id, NodeList descAbout, NodeList satDescribes, List assets, Map<String,String> errorMap) {
        String itemId;
        String errorPos;
        boolean match = false;
        boolean linkMatch = false;
        String errorMessage = "The 'item-link/item-id' '" + item_link_id + "' doesn't match with attributes 'sat:describesResource/@rdf:resource' and 'rdf:Description/@rdf:about' in the satellite file.";

        for (int i = 0; i < assets.size(); i++) {
            String pathName = (String) ((Map) assets.get(i)).get("pathname");
            String asset_type = (String) ((Map) assets.get(i)).get("asset-type");
            String errorPositionStr = (String) ((Map) assets.get(i)).get("errorPosition");
            errorPos = XmlHelper.formatPosition(errorPositionStr);
            if (!entry.getPath().endsWith(new File(pathName).getPath()))
                continue;
            else if ("MAIN".equals(asset_type)) {
                if(descAbout.getLength() != 0 && satDescribes.getLength() != 0) {
                    for (int p = 0; p < descAbout.getLength(); p++) {
                        itemId = descAbout.item(p).getTextContent();
                        // A link map without an id gives a null item_link_id, and then both
                        // searches fail.
                        if (item_link_id != null && item_link_id.equals(itemId)) {
                            match = true;
                            break;
                        }
                    }

                    for (int m = 0; m < satDescribes.getLength(); m++) {
                        itemId = satDescribes.item(m).getTextContent();
                        if (item_link_id != null && item_link_id.equals(itemId)) {
                            linkMatch = true;
                            break;
                        }
                    }
                    // Both searches must succeed: a link id found among the about-nodes but not
                    // among the describes-resource nodes still yields the error.
                    if (!match || !linkMatch) {
                        errorMap.put(errorMessage + errorPos, "CON-PP015");
                    }
                }else{
                    errorMap.put(errorMessage + errorPos, "CON-PP015");
                }
            }
        }
    }

    /**
     * Reports every problem through _validator.addError into errors. namespace, datasetHeader and
     * vccLogFileParam must be non-null. datasetData must be non-null whenever the tfs branch runs,
     * because its size is read at the start of that branch. Checked exceptions from reading the
     * configuration or computing checksums leave this method. Only exceptions raised while parsing
     * the VCC log are caught; they are logged and added as messages.
     */
    public final void validate(com.valronor.vtool.DatasetValidator _validator,
                                       Map<String, String> errors,
                                       File datasetFileHandle,
                                       List<Map<String, Object>> datasetData,
                                       String datasetHeader, boolean isStrict,
                                       String vccLogFileParam,
                                       String namespace)
            throws NoSuchAlgorithmException, ParserConfigurationException, SAXException,IOException {
        // OPSBANK takes priority in the empty-directory and missing-file code choices below; for
        // unlisted files, the EWXOCS case is tested before it.
        Boolean OPSBANK = false;
        Boolean pharma = false;
        // This is a substring test, so 'opsbank' anywhere in the namespace sets the flag.
        if (namespace.contains("opsbank")) {
            OPSBANK = true;
        }

        if (namespace.startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
            if (datasetHeader.contains("EWXOCS")) {
                ewxocsFound = true;
            } else {
                ewxFound = true;
            }
        }

        // Collects each asset pathname read in the tfs branch. Outside that branch it stays empty,
        // so the missing-file loop further down has nothing to check.
        ArrayList<String> assetpaths = new ArrayList<>();

        if (namespace.startsWith("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")) {
            pharma = true;

            new XmlHelper();
            // PPconfig.xml is read from the classpath. Its check elements, selected by id, supply
            // the lookup tables built below.
            Document doc = XmlHelper.parseDocument(this.getClass().getResourceAsStream("/resource/PPconfig.xml"));
            // PP003 lists the allowed item types as plain strings.
            NodeList ppconfigCCNodes = XmlHelper.selectNodes("*:check[@id ='PP003']/*:ct/*:item-type", doc.getDocumentElement());
            ArrayList<String> ppconfigItemTypes = new ArrayList<>();
            for (int i = 0; i < ppconfigCCNodes.getLength(); ++i) {
                ppconfigItemTypes.add(ppconfigCCNodes.item(i).getTextContent());
            }

            // PP004 maps each allowed uri to its item type; if a uri appears under two types, the
            // later one wins because put overwrites.
            ppconfigCCNodes = XmlHelper.selectNodes("*:check[@id ='PP004']/*:ct", doc.getDocumentElement());
            Map<String, String> ppconfigItmTypUrisMap = new HashMap<>();
            for (int i = 0; i < ppconfigCCNodes.getLength(); ++i) {
                String itemTypName;
                itemTypName = XmlHelper.selectText("*:item-type", (ppconfigCCNodes.item(i)));
                NodeList uriNodes = XmlHelper.selectNodes("*:uri", (ppconfigCCNodes.item(i)));
                for (int j = 0; j < uriNodes.getLength(); ++j) {
                    ppconfigItmTypUrisMap.put(uriNodes.item(j).getTextContent(), itemTypName);
                }
            }

            ArrayList<String> triple = new ArrayList<>();
            // Each PP005 ct element contributes composite keys joined with ';'. For example, type
            // T, format application/pdf and asset type MAIN add 'T;application/pdf;MAIN' to
            // triple, 'T;application/pdf' to itemLnk, and 'T;' plus the subtype to itemSubTypList.
            // The same type-and-subtype key holds the item-link rule.
            NodeList metaMainMetaCheck = XmlHelper.selectNodes("*:check[@id ='PP005']/*:ct", doc.getDocumentElement());
            ArrayList<String> itemLnk = new ArrayList<>();
            ArrayList<String> itemSubTypList = new ArrayList<>();
            Map<String, String> itemTassetTypMap = new HashMap<>();
            Map<String, String> subItemLnkMap = new HashMap<>();
            String itemLinkPerItemSubType;
            for (int i = 0; i < metaMainMetaCheck.getLength(); ++i) {
                String itemTypName = XmlHelper.selectText("*:item-type", (metaMainMetaCheck.item(i)));
                itemLinkPerItemSubType = XmlHelper.selectText("item-link", (metaMainMetaCheck.item(i)));
                String assetformat = XmlHelper.selectText("*:asset-format", (metaMainMetaCheck.item(i)));
                String assetTyp = XmlHelper.selectText("*:asset-type", (metaMainMetaCheck.item(i)));
                String itemSubTyp = XmlHelper.selectText("*:item-subtype", (metaMainMetaCheck.item(i)));
                triple.add(itemTypName + ";" + assetformat + ";" + assetTyp);
                itemLnk.add(itemTypName + ";" + assetformat);
                itemSubTypList.add(itemTypName + ";" + itemSubTyp);
                itemTassetTypMap.put(itemTypName + ";" + assetformat, assetTyp);
                subItemLnkMap.put(itemTypName + ";" + itemSubTyp, itemLinkPerItemSubType);
            }

            // Each of the four maps below is keyed by a linked-to id in its toDelimitedKey form.
            // Each holds the '|'-joined positions of the items with the matching subtype that link
            // to that id. They are checked only after all items have been read, when the target
            // item's type can be looked up.
            Map<String, String> toxString = new HashMap<>();
            Map<String, String> satCheck = new HashMap<>();
            Map<String, String> multiPartEnzymIds = new HashMap<>();
            Map<String, String> pharmKinetcIds = new HashMap<>();
            Map<String, Map<String, String>> vccLogMap = new HashMap<>();
            Set<String> assetparentpath = new HashSet<>();
            // An explicit log path takes precedence over the one derived from the first qualifying
            // asset in the loop.
            String vccLogPath = "";
            if (!vccLogFileParam.equals("")) {
                vccLogPath = vccLogFileParam;
            }
            int totNumberItems = datasetData.size();

            // First pass: per-item checks, collection of link targets, and checksums for
            // qualifying assets.
            for (int r = 0; r < totNumberItems; ++r) {
                String itemId = (String) datasetData.get(r).get("item-id");
                String itemTypeName = (String) datasetData.get(r).get("item-type");
                List assetNodes = (List) datasetData.get(r).get("asset");
                String errpos = XmlHelper.formatPosition(((String) datasetData.get(r).get("errorPosition")));
                String itemSubTypName = (String) datasetData.get(r).get("item-subtype");
                String itemLinkIdList = null;
                boolean itemLinkIdsFound = false;
                List itemLinks = (List) datasetData.get(r).get("item-link");
                if (itemLinks != null && !itemLinks.isEmpty()) {
                    Map mapp = (Map) itemLinks.get(0);
                    itemLinkIdList = (String) mapp.get("item-link-id");
                }
                ArrayList<String> allowedItemIds = new ArrayList<>();
                // An unknown type gives CON-PP003, and the subtype, link and asset-combination
                // checks below also skip that item.
                if (!ppconfigItemTypes.contains(itemTypeName)) {
                    _validator.addError("The value of element 'item-type' (" + itemTypeName + ") is not a defined content type." + errpos, "CON-PP003", errors);
                }
                // containsValue scans every entry, and the loop then gathers each uri configured
                // for this type. The item id must be one of those uris. The 'warning:' prefix on
                // the code is passed to addError as it is.
                if (ppconfigItmTypUrisMap.containsValue(itemTypeName)) {
                    for (Map.Entry<String, String> t : ppconfigItmTypUrisMap.entrySet()) {
                        if (t.getValue().equals(itemTypeName)) {
                            allowedItemIds.add(t.getKey());
                        }
                    }
                    if (!allowedItemIds.contains(itemId)) {
                        _validator.addError("The value of the element 'item-id' (" + itemId + ") is not an allowed value." + errpos, "warning:CON-PP004", errors);
                    }
                }
                if (ppconfigItemTypes.contains(itemTypeName)) {
                    if (!itemSubTypList.contains(itemTypeName + ";" + itemSubTypName)) {
                        // itemSubTypName must be non-null here. The value 'NA' gets a message that
                        // leaves the subtype out.
                        if (itemSubTypName.equals("NA")) {
                            _validator.addError("The item (ID: " + itemId + ") has a subtype that is not allowed." + errpos, "CON-PP005d", errors);
                        } else {
                            _validator.addError("The item (ID: " + itemId + ") has a subtype (" + itemSubTypName + ") that is not allowed." + errpos, "CON-PP005d", errors);
                        }
                    }
                }
                if (itemLinks != null && itemLinks.size() > 0) {
                    itemLinkIdsFound = true;
                }

                if (itemTypeName != null && ppconfigItemTypes.contains(itemTypeName)) {
                    // Every entry is scanned for the one key equal to 'type;subtype'; if that
                    // combination has no configured row, the link rule is not checked. A
                    // non-numeric configured value makes parseInt throw. For example, a configured
                    // value of '1' with no item-link sets linkRuleBroken and adds CON-PP005e.
                    for (Map.Entry<String, String> t : subItemLnkMap.entrySet()) {
                        if (t.getKey().equals(itemTypeName + ";" + itemSubTypName)) {
                            // the configured value is 1 when an item-link is required, 0 when it is forbidden
                            boolean linkRuleBroken = Integer.parseInt(t.getValue()) != (itemLinkIdsFound ? 1 : 0);
                            // Only one of the two inner branches can run, chosen by whether the
                            // item has links.
                            if (linkRuleBroken == true) {
                                if (itemLinkIdsFound == true) {
                                    _validator.addError("The item (ID: " + itemId + ") must not have an item-link." + errpos, "CON-PP005f", errors);
                                }
                                if (itemLinkIdsFound == false) {
                                    _validator.addError("The item (ID: " + itemId + ") must have an item-link." + errpos, "CON-PP005e", errors);
                                }
                            }
                        }
                    }
                }

                // For example, two toxicity items at positions p1 and p2 that both link to id A
                // leave the entry ';A;' -> 'p1|p2'. That entry is later split into one CON-PP011
                // message per position.
                if (itemLinkIdList != null && (itemSubTypName != null && itemSubTypName.equals("toxicity"))) {
                    if (toxString.containsKey(toDelimitedKey(itemLinkIdList))) {
                        String p = toxString.get(toDelimitedKey(itemLinkIdList));
                        toxString.put(toDelimitedKey(itemLinkIdList), p + "|" + errpos);
                    } else
                        toxString.put(toDelimitedKey(itemLinkIdList), errpos);
                }

                // matches must cover the whole subtype, so this acts as an exact comparison with
                // 'safety'.
                if (itemLinkIdList != null && (itemSubTypName != null && itemSubTypName.matches("safety"))) {
                    if (satCheck.containsKey(toDelimitedKey(itemLinkIdList))) {
                        String p = satCheck.get(toDelimitedKey(itemLinkIdList));
                        satCheck.put(toDelimitedKey(itemLinkIdList), p + "|" + errpos);
                    } else
                        satCheck.put(toDelimitedKey(itemLinkIdList), errpos);
                }

                // All three subtypes share one map, so they later share one rule and message.
                if (itemLinkIdList != null && (itemSubTypName != null && itemSubTypName.matches("metabolizingenzymes|efficacy|activity"))) {
                    if (multiPartEnzymIds.containsKey(toDelimitedKey(itemLinkIdList))) {
                        String p = multiPartEnzymIds.get(toDelimitedKey(itemLinkIdList));
                        multiPartEnzymIds.put(toDelimitedKey(itemLinkIdList), p + "|" + errpos);
                    } else
                        multiPartEnzymIds.put(toDelimitedKey(itemLinkIdList), errpos);
                }

                if (itemLinkIdList != null && (itemSubTypName != null && itemSubTypName.matches("pharmacokinetic"))) {
                    if (pharmKinetcIds.containsKey(toDelimitedKey(itemLinkIdList))) {
                        String p = pharmKinetcIds.get(toDelimitedKey(itemLinkIdList));
                        pharmKinetcIds.put(toDelimitedKey(itemLinkIdList), p + "|" + errpos);
                    } else
                        pharmKinetcIds.put(toDelimitedKey(itemLinkIdList), errpos);
                }

                // assetNodes must be non-null. Every asset pathname is added to assetpaths for the
                // file comparison after this loop.
                for (int k = 0; k < assetNodes.size(); ++k) {
                    String pathNm = (String) ((Map) assetNodes.get(k)).get("pathname");
                    String assetformat = (String) ((Map) assetNodes.get(k)).get("asset-format");
                    String assetTyp = (String) ((Map) assetNodes.get(k)).get("asset-type");
                    String astErrMsg = XmlHelper.formatPosition(((String) ((Map) assetNodes.get(k)).get("errorPosition")));
                    assetpaths.add(pathNm);
                    if (itemTypeName != null) {
                        // The expression evaluates to true only when this item type is listed
                        // under PP006. Only such types with an rdf+xml asset of type MAIN or
                        // METADATA are checksummed.
                        Boolean l = XmlHelper.evaluate("*:check[@id ='PP006']/*:ct/*:item-type='" + itemTypeName + "'", doc.getDocumentElement());
                        if ((l == true) && assetformat != null && assetformat.equals("application/rdf+xml") && ((assetTyp != null && assetTyp.equals("MAIN")) || (assetTyp != null && assetTyp.equals("METADATA")))) {
                            if (pathNm != null) {
                                // Backslashes become forward slashes, so the path joins the parent
                                // with '/'. For example, 'a\b.rdf' becomes 'a/b.rdf', which is
                                // also the key stored in vccLogMap.
                                if (pathNm.contains("\\")) {
                                    pathNm = pathNm.replaceAll("\\\\", "\\/");
                                }
                            }
                            String chkSumAssetNm = datasetFileHandle.getParent() + "/" + pathNm;
                            // A listed file that doesn't exist is skipped here; the missing-file
                            // loop reports it.
                            if (new File(chkSumAssetNm).exists()) {
                                ChecksumCalculator checksumCalc = new ChecksumCalculator();
                                String checkSumStr = checksumCalc.calculate(new File(chkSumAssetNm));
                                Map<String, String> chksumMap = new HashMap<>();
                                chksumMap.put("checkSum", checkSumStr);
                                chksumMap.put("errorPosition", astErrMsg);
                                // vccLogMap is keyed by the normalized relative path and holds the
                                // checksum and the position text; VccLogParser receives this map.
                                vccLogMap.put(pathNm, chksumMap);
                                String aetParent;
                                // The directory part is recorded, for example 'content/a' from
                                // 'content/a/x.rdf'. A path without '/' adds nothing.
                                if (pathNm.contains("/")) {
                                    aetParent = pathNm.substring(0, pathNm.lastIndexOf("/"));
                                    if (aetParent != null && !aetParent.equals(""))
                                        assetparentpath.add(aetParent);
                                }
                            }
                            // Only the first qualifying asset sets the log path, even when that
                            // asset's file is absent. For example, parent '/d' and path
                            // 'content/x.rdf' give '/d/content/vcclog/vcclog.xml'.
                            if (vccLogPath.equals("")) {
                                vccLogPath = new File(datasetFileHandle.getParent() + "/" + pathNm).getParent() + "/vcclog" + "/vcclog.xml";
                            }
                        }

                        if (ppconfigItemTypes.contains(itemTypeName)) {
                            // CON-PP005a is added when this type, format and asset type together
                            // don't form a configured triple.
                            if (!triple.contains(itemTypeName + ";" + assetformat + ";" + assetTyp)) {
                                _validator.addError("The item (ID: " + itemId + ") contains an asset with a format and type that is not allowed in combination with the item type and subtype." + astErrMsg, "CON-PP005a", errors);
                            }
                        }

                        if (ppconfigItemTypes.contains(itemTypeName)) {
                            // CON-PP005b is added when no configured row pairs this type with this
                            // asset's format.
                            if (!itemLnk.contains(itemTypeName + ";" + assetformat)) {
                                _validator.addError("The item (ID: " + itemId + ") is missing an asset with format " + assetformat + "." + astErrMsg, "CON-PP005b", errors);
                            }
                        }
                    }
                }
            }
            // The log is read only when at least one checksum was recorded; in that case a log
            // that is absent or empty gives CON-PP006a.
            if (vccLogMap.size() > 0) {
                File vcclogfile = new File(vccLogPath);
                if ((vcclogfile.exists()) && vcclogfile.length() != 0) {
                    try {
                        SAXParserFactory sFactory = SAXParserFactory.newInstance();
                        // External general and parameter entities are disabled on the factory
                        // before the parser is created from it.
                        sFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        sFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        SAXParser saxParser = sFactory.newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();
                        // The same parser instance serves as both content and error handler, and
                        // it adds its findings to the shared errors map.
                        VccLogParser vccLogParser = new VccLogParser(vcclogfile, _validator, vccLogMap, assetparentpath, errors);
                        xmlReader.setContentHandler(vccLogParser);
                        xmlReader.setErrorHandler(vccLogParser);
                        // try-with-resources closes the stream even when parsing throws; the outer
                        // catch then logs the message and adds it with an empty code.
                        try (FileInputStream vccLogIn = new FileInputStream(vccLogPath)) {
                            xmlReader.parse(new InputSource(vccLogIn));
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        _validator.addError(e.getMessage(), "", errors);
                    }
                } else {
                    _validator.addError("The VCC log file is missing from the dataset.", "CON-PP006a", errors);
                }
            }

            String item_id;
            String item_type;
            List items;
            String errPos;
            String itemSubtyp;
            // Second pass: now that every link is recorded, each item whose own id is a link
            // target is checked against the types its linking subtype allows.
            if (datasetData != null && totNumberItems > 0) {
                for (int i = 0; i < totNumberItems; i++) {
                    item_id = (String) datasetData.get(i).get("item-id");
                    item_type = (String) datasetData.get(i).get("item-type");
                    itemSubtyp= (String) datasetData.get(i).get("item-subtype");
                    errPos = (String) datasetData.get(i).get("errorPosition");
                    errPos = XmlHelper.formatPosition(errPos);
                    String itemLinkId= null;
                    items = (List) datasetData.get(i).get("item-link");
                    if(items != null && !items.isEmpty()) {
                        Map mapp = (Map) items.get(0);
                        itemLinkId = (String) mapp.get("item-link-id");
                    }

                    // CON-PP011 applies when toxicity items link to an item whose type isn't the
                    // journal article value. One message is added for each recorded linking
                    // position.
                    if (item_id != null && toxString.containsKey(toDelimitedKey(item_id)) && item_type != null && !item_type.equals(ItemType.JOURNAL_ARTICLE.getValue())) {
                        String item = toxString.get(toDelimitedKey(item_id));
                        // A value without '|' is a single position and produces one message.
                        if (item.contains("|")) {
                            String[] itemsArr=item.split("\\|");
                            for(String str : itemsArr){
                                _validator.addError("An item with 'item-subtype' 'toxicity' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1'."+str, "CON-PP011", errors);
                            }
                        }
                        else {
                            _validator.addError("An item with 'item-subtype' 'toxicity' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1'."+item, "CON-PP011", errors);
                        }
                    }

                    // CON-PP012 applies when safety items link to an item of any type other than
                    // the drug approval document type.
                    if (item_id != null && satCheck.containsKey(toDelimitedKey(item_id)) && item_type != null && !item_type.equals(ItemType.DRUG_APPROVAL_DOCUMENT.getValue())) {
                        String item = satCheck.get(toDelimitedKey(item_id));
                        if (item.contains("|")) {
                            String[] itemsArr=item.split("\\|");
                            for(String str : itemsArr){
                                _validator.addError("An item with 'item-subtype' 'safety' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/25.1'." + str , "CON-PP012", errors);
                            }
                        }
                        else {
                            _validator.addError("An item with 'item-subtype' 'safety' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/25.1'." + item , "CON-PP012", errors);
                        }
                    }

                    // CON-PP013 allows journal article, drug approval document and advisory
                    // committee targets. The nested tests exclude each of these in turn before
                    // reporting.
                    if (item_id != null && multiPartEnzymIds.containsKey(toDelimitedKey(item_id)) && item_type != null && !item_type.equals(ItemType.JOURNAL_ARTICLE.getValue())) {
                        if(!item_type.equals(ItemType.DRUG_APPROVAL_DOCUMENT.getValue())) {
                            if(!item_type.equals(ItemType.ADVISORY_COMMITTEE.getValue())) {
                                String item = multiPartEnzymIds.get(toDelimitedKey(item_id));
                                if (item.contains("|")) {
                                    String[] itemsArr=item.split("\\|");
                                    for(String str : itemsArr){
                                        _validator.addError("An item with 'item-subtype' 'metabolizingenzymes', 'efficacy' or 'activity' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1', '25.1' or '25.2'." + str, "CON-PP013", errors);
                                    }
                                } else {
                                    _validator.addError("An item with 'item-subtype' 'metabolizingenzymes', 'efficacy' or 'activity' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1', '25.1' or '25.2'." + item, "CON-PP013", errors);
                                }
                            }
                        }
                    }

                    // CON-PP017 allows journal article and drug approval document targets.
                    if (item_id != null && pharmKinetcIds.containsKey(toDelimitedKey(item_id)) && item_type != null && !item_type.equals(ItemType.JOURNAL_ARTICLE.getValue())) {
                        if(!item_type.equals(ItemType.DRUG_APPROVAL_DOCUMENT.getValue())) {
                            String item = pharmKinetcIds.get(toDelimitedKey(item_id));
                            if(item.contains("|")){
                                String[] itemsArr=item.split("\\|");
                                for(String str : itemsArr){
                                    _validator.addError("An item with 'item-subtype' 'pharmacokinetic' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1', or '25.1'." + str, "CON-PP017", errors);
                                }
                            }
                            else {
                                _validator.addError("An item with 'item-subtype' 'pharmacokinetic' may only be linked to items with 'item-type' 'http://data.publisher.example/vocabulary/ContentTypes/1.1',  or '25.1'." + item, "CON-PP017", errors);
                            }
                        }
                    }
                }
            }
        }

        // Set after the tfs block, so it affects only the directory and file checks that follow.
        if (namespace.startsWith("http://www.valronor.com/xml/schema/transport/satellite") || namespace.startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")) {
            satelliteFound = true;
        }

        FileScanner vo_fullFileList_Arr = new FileScanner();
        String dirFilePathLoc = datasetFileHandle.getParent();
        // The empty-directory list is read from the same scanner only after collectFilePaths has
        // walked the dataset's directory.
        ArrayList<String> files = vo_fullFileList_Arr.collectFilePaths(new File(dirFilePathLoc));
        ArrayList<String> dirs = vo_fullFileList_Arr.getEmptyDirs();
        String emptyDirs = "";
        // Names are joined with spaces and the trailing space is then removed, so 'a b ' becomes
        // 'a b'.
        for (int dd = 0; dd < dirs.size(); dd++) {
            emptyDirs = emptyDirs + dirs.get(dd) + " ";
        }
        if (!emptyDirs.equals("")) {
            emptyDirs = emptyDirs.replaceFirst(" $", "");
            // Only the first matching branch reports. CON-EXF001b needs all four flags false. A
            // tfs dataset reports here only when errors already holds the key 'pharma'. With no
            // branch matching, nothing is added.
            if (OPSBANK) {
                _validator.addError("The following empty directories may not occur in the dataset: " + emptyDirs + ".", "OPS-DAT004c", errors);
            } else if (!ewxocsFound && !ewxFound && !satelliteFound && !pharma) {
                _validator.addError("The following empty directories may not occur in the dataset: " + emptyDirs + ".", "CON-EXF001b", errors);
            } else if (ewxFound) {
                _validator.addError("The following empty directories may not occur in the dataset: " + emptyDirs + ".", "CONA-EXF001b", errors);
            } else if (satelliteFound) {
                _validator.addError("The following empty directories may not occur in the dataset: " + emptyDirs + ".", "CON-SAT002", errors);
            } else if (errors.containsKey("pharma")) {
                _validator.addError("The following empty directories may not occur in the dataset: " + emptyDirs + ".", "CON-PP002c", errors);
            }
        }

        String unlistedFileNms = "The following files in the dataset are not mentioned in the dataset.xml: ";
        // The dataset file is removed by its absolute path so it isn't reported as unlisted; this
        // works only if the scanned list holds it in that same form.
        files.remove(datasetFileHandle.getAbsolutePath());
        ArrayList<String> errorFileNms = new ArrayList<>();
        ArrayList<String> assetpathsWithBackslash = new ArrayList<>();
        ArrayList<String> filesWithBackslash = new ArrayList<>();

        String mainAbsFilPath = datasetFileHandle.getAbsolutePath();
        File mainFile = new File(mainAbsFilPath);
        String mainAsstPathWs = mainFile.getParent();
        String mainAsstPathWsVal = mainAsstPathWs.replace("\\", "/");
        String assetAbsPath = mainAsstPathWsVal + "/";
        String assetRltvPath;
        for (int us = 0; us < files.size(); us++) {
            assetRltvPath = files.get(us);
            assetRltvPath = assetRltvPath.replace("\\", "/");
            filesWithBackslash.add(assetRltvPath.replace(assetAbsPath, ""));
        }

        // files that are listed and present are struck off; what remains in files is unlisted
        for (String d : assetpaths) {
            String assetPathWs = d;
            String assetPathWsVal = assetPathWs;
            // Each listed path is resolved against the dataset directory and looked up in the
            // scanned list by absolute path; a zero-length file counts as missing.
            File f = new File(dirFilePathLoc, assetPathWsVal);
            // Every resolved path is kept so the EWXOCS unlisted check can skip files that are
            // listed but failed this test.
            errorFileNms.add(f.getAbsolutePath());
            if (!files.contains(f.getAbsolutePath()) || f.length() == 0) {
                if (OPSBANK) {
                    _validator.addError("The following files in the dataset.xml file are not present in the dataset: " + assetPathWsVal + ".", "OPS-DAT004a", errors);
                } else if (ewxocsFound) {
                    _validator.addError("File " + assetPathWsVal + " does not exist in the dataset.", "OUT501", errors);
                } else if (ewxFound) {
                    _validator.addError("The following files in the dataset.xml file are not present in the dataset: " + assetPathWsVal + ".", "CONA-EXF001a", errors);
                } else if (satelliteFound) {
                    _validator.addError("The following files mentioned in the dataset.xml file do not exist: " + assetPathWsVal + ".", "CON-SAT001", errors);
                } else if (errors.containsKey("pharma")) {
                    if (f.length() == 0) {
                        files.remove(f.getAbsolutePath());
                    }
                    _validator.addError("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: " + assetPathWsVal + ".", "CON-PP002a", errors);
                } else if (isStrict) {
                    if (!(new File(assetPathWsVal).exists() && new File(assetPathWsVal).length() != 0)) {
                        _validator.addError("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: " + assetPathWsVal + ".", "CON-EXF001a", errors);
                        files.remove(assetPathWsVal.replace("/", "\\"));
                        files.remove(f.getAbsolutePath());
                    }
                } else {
                    _validator.addError("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: " + assetPathWsVal + ".", "CON-EXF001a", errors);
                    files.remove(f.getAbsolutePath());
                }
            } else {
                // A listed, non-empty file that is present is struck off the scanned list.
                files.remove(f.getAbsolutePath());
            }
        }

        // Whatever is left in files is appended after the fixed prefix, each entry followed by a
        // space.
        for (int a = 0; a < files.size(); a++) {
            unlistedFileNms = unlistedFileNms + files.get(a) + " ";
        }

        // An entry written exactly as 'dataset.xml' after a space is dropped, and the space before
        // it is kept.
        unlistedFileNms = unlistedFileNms.replaceAll("( )dataset.xml ", "$1");
        // In EWXOCS mode each remaining file gets its own OUT502 message, except for paths already
        // recorded in errorFileNms.
        if (ewxocsFound) {
            for (int b = 0; b < files.size(); b++) {
                if (!errorFileNms.contains(files.get(b))) {
                    _validator.addError("File " + files.get(b) + " is not mentioned in a pathname element in dataset.xml.", "OUT502", errors);
                }
            }
        } else if (!unlistedFileNms.equals("The following files in the dataset are not mentioned in the dataset.xml: ")) {
            if (OPSBANK) {
                _validator.addError(unlistedFileNms, "OPS-DAT004b", errors);
            } else if (ewxFound) {
                _validator.addError(unlistedFileNms, "CONA-EXF001b", errors);
            } else if (satelliteFound) {
                _validator.addError(unlistedFileNms, "CON-SAT002", errors);
            } else if (errors.containsKey("pharma")) {
                _validator.addError(unlistedFileNms, "CON-PP002b", errors);
            }
        }
    }

    // wraps an id in semicolons so it can serve as an exact-match map key
    private static String toDelimitedKey(String s) {
        // For example, 'A' gives ';A;' and a null id gives ';null;'.
        StringBuilder s_build = new StringBuilder();
        s_build.append(";");
        s_build.append(s);
        s_build.append(";");
        return s_build.toString();
    }

    /**
     * Adds CON-PP016 when the entry is the item's MAIN asset, describes-resource nodes exist, and
     * none of them has text equal to item_id. Unlike the link check, an empty node list adds
     * nothing.
     */
    private void checkSatelliteDescribes(File entry, NodeList satDescribes, List assets, Map<String,String > errorMap, String item_id){

        String errorPos;
        String errorMessage = "The 'item/item-id' " + item_id + " doesn't match with attribute 'sat:describesResource/@rdf:resource' in the satellite file.";

        for (int i = 0; i < assets.size(); i++) {
            String pathName = (String)  ((Map) assets.get(i)).get("pathname");
            String asset_type =(String) ((Map) assets.get(i)).get("asset-type");
            String errorPositionStr  = (String)  ((Map) assets.get(i)).get("errorPosition");
            errorPos = XmlHelper.formatPosition(errorPositionStr);
            if (!entry.getPath().endsWith(new File(pathName).getPath()))
                continue;
            else if ("MAIN".equals(asset_type)) {
                if ((satDescribes.getLength() != 0)) {
                    if (!containsItemText(item_id, satDescribes)) {
                        errorMap.put(errorMessage + errorPos, "CON-PP016");
                    }
                }
            }
        }
    }

    /**
     * Scans the nodes in order for exact text equality and stops at the first hit. A null item_id
     * or an empty list returns false.
     */
    private static boolean containsItemText(String item_id, NodeList itemNodes) {
        boolean match = false;
        for (int p = 0; p < itemNodes.getLength(); p++) {
            String itemId = itemNodes.item(p).getTextContent();
            if (item_id != null && item_id.equals(itemId)) {
                match = true;
                break;
            }
        }
        return match;
    }
}
