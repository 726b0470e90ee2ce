/*
 * Builds a JSON manifest from parsed metadata maps and writes it to a file. generate reuses a
 * manifest stored under "metadata-manifest", or creates one and stores it back into the same map.
 * It then takes the manifest's first service output, or builds one with an id, a provider and a
 * JSON-LD context. Image, PDF and XML branches each add file entries and share the service's first
 * content object, and the XML entry goes to the front of the file list. Finally the manifest is
 * serialized, that text plus a fixed suffix is hashed into a signature, and the re-serialized
 * manifest is written as UTF-8.
 */
package com.valronor.vtool.manifest;

import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestGenerator {

    private static Logger log = LoggerFactory.getLogger(ManifestGenerator.class);
    /**
     * Used only to compute the manifest signature at the end of generate.
     */
    private ChecksumCalculator hasher = null;
    /**
     * Configured tool version with every dot removed, for example "1.2.3" becomes "123"; it is
     * appended to each new service id.
     */
    private String version;

    public ManifestGenerator() {
        try {
            this.hasher = new ChecksumCalculator();
            // replaceAll takes a regex, so the dot must be escaped; an unescaped "." would match
            // every character and leave an empty version.
            this.version = ConfigLoader.getProperty("vtool.version").replaceAll("\\.", "");
        } catch (NoSuchAlgorithmException e) {
        }
    }

    // each character is stored shifted up by one
    private static String unscrambleSuffix() {
        String result = "";
        char[] tweakChars;
        // The result is appended to the serialized manifest before hashing, so any change to these
        // characters changes every signature.
        for (char c : tweakChars = new char[]{'Q', 'M', 'B', 'D', 'F', 'I', 'P', 'M', 'E', 'F', 'S'}) {
            char cs = c;
            cs = (char) (cs - 1);
            result = result + cs;
        }
        return result;
    }

    /**
     * Turns each image metadata map into a file entry, in list order, from fixed keys. Each value
     * must already have the cast type (String, Long, Float) or a ClassCastException is thrown. The
     * content object's aggregation type is set even when the list is empty.
     */
    private static void addImageFiles(List<MNFHasFile> prismFiles, MNFHasCO co, List<Map<String,Object>> parsedMetaData) {
        for (Map<String,Object> metaData : parsedMetaData) {
            MNFHasFile file = new MNFHasFile();
            file.setBamFilename((String) metaData.get("filename"));
            file.setEdsPath((String) metaData.get("path"));
            file.setDctFormat( (String) metaData.get("format")) ;
            // Byte count is optional; when the key is absent the entry keeps its default.
            if (metaData.get("bytecount")!=null) {
                file.setPrismByteCount((Long) metaData.get("bytecount"));
            }
            file.setBamAssetVersion((String) metaData.get("checksum"));
            file.setBamAssetType((String) metaData.get("asset-type"));

            // Dimensions are copied only for a non-null, non-zero height, so a height of 0.0 drops
            // both. Width is not checked, so a missing width is passed as null.
            if (metaData.get("height")!=null && ((Float)metaData.get("height")!=0.0f)) {
                file.setBamMmHeight((Float) metaData.get("height"));
                file.setBamMmWidth((Float) metaData.get("width"));
            }
            prismFiles.add(file);
        }
        co.setPrismAggregationType("http://data.publisher.example/vocabulary/ContentTypes/1");
    }

    /**
     * Mutates parsedMetaData by storing the manifest under "metadata-manifest". A second call with
     * the same map therefore reuses that manifest and its first service and appends more file
     * entries instead of starting over.
     */
    public final void generate(Map<String,Object> parsedMetaData, File saveTo) throws IOException {

        MNFManifest manifest = new MNFManifest();
        if (parsedMetaData.containsKey("metadata-manifest")) {
            manifest = (MNFManifest)parsedMetaData.get("metadata-manifest");
        }
        else { // save the manifest in the parsed meta data
            parsedMetaData.put("metadata-manifest",manifest);
        }
        List<MNFHasServiceOutput> services = manifest.getMnfHasServiceOutput();
        MNFHasServiceOutput service;
        // An existing service output means an earlier call already set the id, provider and
        // context, so that setup is skipped and only the first service is used.
        if (services.size()>0) {
            service = services.get(0);
        } else {
            Map<String, Object> xmlMetaData = (Map<String, Object>)parsedMetaData.get("xml-metadata");
            List<Map<String,Object>> imageMetaDataList = (List<Map<String,Object>>) parsedMetaData.get("image-metadata");
            Map<String,Object> pdfMetaData = (Map<String,Object>)parsedMetaData.get("pdf-metadata");
            String apolloService = "";
            // The provider name is taken from the XML map first, then the first image entry, then
            // the PDF map. If none has it, the empty string is used and the provider URI ends in a
            // slash.
            if (xmlMetaData!=null && xmlMetaData.get("apolloService")!=null) {
                apolloService = (String) xmlMetaData.get("apolloService");
            } else if (imageMetaDataList!=null && imageMetaDataList.size()>0 && ((Map)imageMetaDataList.get(0)).get("apolloService")!=null) {
                apolloService = (String) ((Map)imageMetaDataList.get(0)).get("apolloService");
            }
            else if (pdfMetaData!=null && pdfMetaData.get("apolloService")!=null) {
                apolloService = (String)pdfMetaData.get("apolloService");
            }
            service = new MNFHasServiceOutput();
            String idPrefix = "http://www.publisher.example/xml/apps/qc/v/generateVtoolManifest/servicecallID/" + version;
            service.setId(idPrefix);
            //delete the dashes in the apolloService name
            String providerPrefix = "http://www.publisher.example/xml/apps/qc/v/generateVtoolManifest/" +  apolloService.replace("-", "");
            // For a service named "abc-def" the provider becomes the prefix followed by "abcdef".
            service.setProvWasAttributedTo(providerPrefix);
            services.add(service);
            //set the manifest json context
            Map<String, String> additionalContext = new HashMap<String, String>();
            additionalContext.put("mnf","http://vtw.publisher.example/data/ns/Formats/Manifest-1/");
            // The context list holds the shared JSON-LD context URI, followed by a map that binds
            // the "mnf" prefix to the manifest namespace.
            manifest.setContext(Arrays.asList(new Object[]{"http://vtw.publisher.example/metadata/context.jsonld",additionalContext}));
        }

        MNFHasFile prismFile;
        List<MNFHasFile> prismFiles;

        if (parsedMetaData.get("image-metadata")!=null) {
            // Image entries are gathered in a local list, then appended to the service's files in
            // one step.
            prismFiles = new ArrayList<MNFHasFile>();
            MNFHasCO co = null;

            // All three branches share the service's first content object; whichever branch runs
            // first creates it.
            if (service.getMnfHasCO().size()>0) {
                co = service.getMnfHasCO().get(0);
            } else {
                co = new MNFHasCO();
                service.getMnfHasCO().add(co);
            }
            addImageFiles(prismFiles,co, (List<Map<String, Object>>) parsedMetaData.get("image-metadata"));
            service.getMnfHasFile().addAll(prismFiles);
        }
        if (parsedMetaData.get("pdf-metadata")!=null) {
            prismFile = new MNFHasFile();
            MNFHasCO co = null;

            if (service.getMnfHasCO().size()>0) {
                co = service.getMnfHasCO().get(0);
            } else {
                co = new MNFHasCO();
                service.getMnfHasCO().add(co);
            }

            Map<String,Object> pdfMetaData =  (Map<String,Object>)parsedMetaData.get("pdf-metadata");
            prismFile.setBamFilename((String)pdfMetaData.get("pdfFileName"));
            // The byte count must be a Long; a missing key passes null.
            prismFile.setPrismByteCount((Long)pdfMetaData.get("pdfByteCount"));

            String checkSum = (String)pdfMetaData.get("pdfChecksum");
            prismFile.setBamAssetVersion(checkSum);
            String subType = (String)pdfMetaData.get("subType");
            // An empty or missing subtype leaves the bare vocabulary URI ending in a slash. If the
            // XML branch runs, it later overwrites this subtype on the same content object.
            if (StringUtils.isEmpty(subType)) {
                co.setDctSubtype("http://data.publisher.example/vocabulary/PubItemTypes/");
            } else {
                co.setDctSubtype("http://data.publisher.example/vocabulary/PubItemTypes/" + subType);
            }
            //pdfAuthorCount
            String authorCount = (String)pdfMetaData.get("pdfAuthorCount");
            int authorCountInt = 0;
            // Counts arrive as strings: "3" sets 3, while "0", empty or missing leaves the count
            // unset. Non-numeric text makes Integer.parseInt throw NumberFormatException out of
            // generate.
            if (!StringUtils.isEmpty(authorCount)) {
                authorCountInt = (authorCount == null) ? 0 : Integer.parseInt(authorCount);
                if(authorCountInt != 0) prismFile.setDctCreatorCount(authorCountInt);
            }
            //pdfSubjectCount
            String subjectcount = (String)pdfMetaData.get("pdfSubjectCount");
            int subjectCountInt = 0;
            if (!StringUtils.isEmpty(subjectcount)) {
                subjectCountInt = (subjectcount == null) ? 0 : Integer.parseInt(subjectcount);
                if(subjectCountInt != 0) prismFile.setDctSubjectCount(subjectCountInt);
            }
            String pdfAssetType = (String)pdfMetaData.get("pdfAssetType");
            // The remaining optional PDF fields are copied only when present, so absent keys leave
            // the entry's defaults.
            if (pdfAssetType != null){
                prismFile.setBamAssetType(pdfAssetType);
            }
            //PDFVERSION
            String version = (String)pdfMetaData.get("pdfVersion");
            if (version != null ) {
                prismFile.setDctPdfVersion(version);
            }
            //PDFAGGREGATIONTYPE
            String aggregationType = (String)pdfMetaData.get("pdfAggregationType");
            if (aggregationType != null) {
                prismFile.setPrismAggregationType(aggregationType);
            }
            //PDFPAGERANGE
            String pageRange = (String)pdfMetaData.get("pdfPageRange");
            if (pageRange != null) {
                prismFile.setPrismPageRange(pageRange);
            }
            //PDFSTARTINGPAGE
            String startingPage = (String)pdfMetaData.get("pdfStartingPage");
            if (startingPage != null) {
                prismFile.setPrismStartingPage(startingPage);
            }
            //PDFIDENTIFIER
            String identifier = (String)pdfMetaData.get("pdfIdentifier");
            if (identifier != null) {
                prismFile.setDctIdentifier(identifier);
            }
            //PDFURL
            String url= (String)pdfMetaData.get("pdfUrl");
            if (url != null) {
                prismFile.setPrismUrl(url);
            }
            //PDFCROSSMARKDOI
            String crossMarkDoi= (String)pdfMetaData.get("pdfCrossMarkDoi");
            if (crossMarkDoi != null) {
                prismFile.setCrossmarkDOI(crossMarkDoi);
            }
            //PDFPRISMDOI
            String prismDoi= (String)pdfMetaData.get("pdfPrismDoi");
            if (prismDoi != null) {
                prismFile.setPrismDoi(prismDoi);
            }
            //PDFXDOI
            String pdfxDoi= (String)pdfMetaData.get("pdfxDoi");
            if (pdfxDoi != null) {
                prismFile.setPdfxDoi(pdfxDoi);
            }

            // Same aggregation type as the image branch, set on the shared content object.
            co.setPrismAggregationType("http://data.publisher.example/vocabulary/ContentTypes/1");
            service.getMnfHasFile().add(prismFile);
        }


        //add the xml information as the first file
        if (parsedMetaData.get("xml-metadata") != null) {
            prismFile = new MNFHasFile();
            MNFHasCO co = null;

            if (service.getMnfHasCO().size()>0) {
                co = service.getMnfHasCO().get(0);
            } else {
                co = new MNFHasCO();
                service.getMnfHasCO().add(co);
            }

            Map<String, Object> xmlMetaData = (Map<String, Object>)parsedMetaData.get("xml-metadata");
            prismFile.setBamFilename((String) xmlMetaData.get("xmlFileName"));
            prismFile.setDctIsReferencedBy((String) xmlMetaData.get("xmlPublicId"));
            prismFile.setPrismByteCount((Long) xmlMetaData.get("xmlByteCount"));
            prismFile.setBamAssetVersion((String) xmlMetaData.get("xmlChecksum"));
            String authorCount = (String)xmlMetaData.get("xmlAuthorCount");
            int authorCountInt = 0;
            if (!StringUtils.isEmpty(authorCount)) {
                authorCountInt = (authorCount == null) ? 0 : Integer.parseInt(authorCount);
                if(authorCountInt != 0) prismFile.setDctCreatorCount(authorCountInt);
            }
            // The asset type comes from the "xmlWeight" key, not from an asset-type key as in the
            // other branches.
            prismFile.setBamAssetType((String) xmlMetaData.get("xmlWeight"));

            //XMLKEYWORDCOUNT
            String keywordcount = (String)xmlMetaData.get("xmlKeywordCount");
            int keywordCountInt = 0;
            // Same parsing rule as the author count; a non-zero keyword count becomes the entry's
            // subject count.
            if (!StringUtils.isEmpty(keywordcount)) {
                keywordCountInt = (keywordcount == null) ? 0 : Integer.parseInt(keywordcount);
                if(keywordCountInt != 0) prismFile.setDctSubjectCount(keywordCountInt);
            }

            //XMLNESTEDKEYWORD
            String nestedKeyword = (String)xmlMetaData.get("xmlNestedKeyWord");
            if (nestedKeyword != null) {
                prismFile.setPrismNestedkeyword(nestedKeyword);
            }
            //XMLKEYWORD
            Set<String> unstructuredKeywords = (Set<String>)xmlMetaData.get("xmlKeyWord");
            // The value must be a Set<String>, or the cast above fails.
            if (unstructuredKeywords != null) {
                prismFile.setPrismKeyword(unstructuredKeywords);
            }

            //DOI
            String doi = (String) xmlMetaData.get("doi");
            if (doi != null) {
                prismFile.setPrismDoi(doi);
            }

            //jid
            String prismJid = (String) xmlMetaData.get("jid");
            // Unlike most fields here, jid is skipped when empty as well as when missing.
            if (!StringUtils.isEmpty(prismJid)) {
                prismFile.setPrismJid(prismJid);
            }
            //PII
            String pii = (String) xmlMetaData.get("pii");
            // The pii links file and content object: pii "X1" gives the content object the id
            // ".../pii/X1", the same URI as the file's isFormatOf, plus the identifier "pii:X1".
            if (pii != null) {
                prismFile.setDctIsFormatOf("http://www.publisher.example/xml/apps/qc/v/pii/" + pii);
                co.setId("http://www.publisher.example/xml/apps/qc/v/pii/" + pii);
                co.setEcmIdentifier("pii:" + pii);
            }

            List<String> bphItem = new ArrayList<String>();
            // bph_items is applied whenever the key exists, even when it maps to null.
            if(xmlMetaData.containsKey("bph_items")){
                bphItem = (List<String>) xmlMetaData.get("bph_items");
                co.setPtsBphPii(bphItem);
            }

            String subType = (String)xmlMetaData.get("subType");
            // Overwrites any subtype the PDF branch set on the shared content object.
            if (StringUtils.isEmpty(subType)) {
                co.setDctSubtype("http://data.publisher.example/vocabulary/PubItemTypes/");
            } else {
                co.setDctSubtype("http://data.publisher.example/vocabulary/PubItemTypes/" + subType);
            }

            //TITLE
            String title = (String)xmlMetaData.get("title");
            if (!StringUtils.isEmpty(title)) {
                co.setDctTitle(title);
            }

            //GRAPHICS
            Object graphics = xmlMetaData.get("graphics");
            // graphics must be a Set<String>; its entries are added to the requirements of the
            // content object's graph.
            if ( graphics != null) {
                MNFGraph edsGraph = null;
                edsGraph = co.getEdsGraph();
                edsGraph.getDctRequires().addAll((Set<String>) graphics);
                co.setEdsGraph(edsGraph);
            }
            //DCTTYPE
            String dctType = (String) xmlMetaData.get("dctType");
            if (dctType != null) {
                co.setDctType(dctType);
            }
            //PRISMARTICLENUMBER
            String articleNumber = (String) xmlMetaData.get("articleNumber");
            if (articleNumber != null) {
                prismFile.setPrismArticlenumber(articleNumber);
            }
            //PRISMCOVERDATE
            String prismCoverDate = (String) xmlMetaData.get("coverdate");
            if (prismCoverDate != null) {
                prismFile.setPrismCoverDate(prismCoverDate);
            }

            //TIME
            String timeStart = (String)xmlMetaData.get("publicationTimeStart");
            if (timeStart != null) {
                prismFile.setPublicationTimeStart(timeStart);
            }
            String timeEnd = (String)xmlMetaData.get("publicationTimeEnd");
            if (timeEnd != null) {
                prismFile.setPublicationTimeEnd(timeEnd);
            }
            // The XML entry always gets a fixed format, unlike image entries, which read theirs
            // from metadata.
            prismFile.setDctFormat("application/xml");
            co.setPrismAggregationType("http://data.publisher.example/vocabulary/ContentTypes/1");
            // Index 0 puts the XML entry ahead of the image and PDF entries added earlier, and
            // ahead of files from earlier calls.
            service.getMnfHasFile().add(0,prismFile);
        }
        //add a signature and write the manifest
        String enc = "";
        final MNFManifest printableMnfManifest = manifest;
        // The key was stored near the start of generate when absent, and a stored null would
        // already have failed when reading its services. So this step runs on every call that gets
        // this far.
        if (parsedMetaData.get("metadata-manifest")!=null) {
            try {
                ObjectMapper om = new ObjectMapper();
                om.enable(SerializationFeature.INDENT_OUTPUT);
                // The signature is the checksum of the pretty-printed JSON plus the fixed suffix.
                // It is computed while the manifest still holds its previous signature value, and
                // the JSON is then serialized again with the new signature included.
                enc = om.writerWithDefaultPrettyPrinter().writeValueAsString(printableMnfManifest);
                printableMnfManifest.setSignature(hasher.calculateChecksum(enc + (unscrambleSuffix())));
                // INDENT_OUTPUT is enabled on this mapper, so the written text is indented like
                // the hashed text.
                enc = om.writeValueAsString(printableMnfManifest);
            } catch (IOException e) {
                // On a serialization error the file is still written below with whatever enc
                // holds: empty if the first write failed, or the JSON without the new signature if
                // the second did.
                log.warn("Vtool manifest generated with json-parser errors.!");
            }
            // saveTo is overwritten with the final text encoded as UTF-8; an I/O failure here
            // propagates as IOException.
            FileUtils.writeStringToFile(saveTo, enc, "UTF-8");
        }
    }


}
