/*
 * Runs content checks on a JSON manifest after schema validation and sends every failure to the
 * shared reporter. checkContent parses the file and first compares the base names of the STATIC
 * image and MAIN assets of video content objects (JSON033), then checks that journal XML assets
 * come with a validation graph (JSON042). Only when a configuration is loaded and has a non-empty
 * version does it go on. For the generic upload schema, a stage or service type that matches the
 * configuration runs the aggregation-type (JSON053) and identifier (JSON054) checks, and
 * ComposePDF service calls run the colour-page check (JSON055). The options "stage", "pii",
 * "svcType", "svcAbout" and "servicecall" are filled in by ValidationRunner before it calls
 * checkContent.
 */
package com.valronor.vtool.jsoncheck;

import com.valronor.util.JsonExtractor;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.ItemType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * The JSON content checks.
 *
 */
public final class JsonContentChecker {

  /**
   * Receives every error raised here; all checks report through it instead of throwing.
   */
  private XmlValidationFilter reporter;

  /**
   * Base names set by findBaseName during the JSON033 pass. They are overwritten for each video
   * content object, so only the current object's values are compared.
   */
  private String staticBaseName;
  private String mainBaseName;
  /**
   * JSON path of the last STATIC asset seen, recorded as a side effect of findBaseName and used as
   * the error location for JSON033.
   */
  private String assetKey;
  /**
   * Constructor options, read only by checkJournalXmlAssets; checkContent uses its own opts
   * parameter instead.
   */
  private Map<String, String> options;
  private Map<String, Object> jsonConfig;
  /**
   * Unboxed in checkContent, so it must not be null there or a NullPointerException follows.
   */
  private Boolean configLoaded;


  /**
   * This public constructor is the actual entry point for users.
   * @param reporter {@link XmlValidationFilter}
   * @param opts Map of Strings
   * @param config Map<String, Object>
   * @param configstatus Boolean
   * @throws ValidationException ValidationException
   * @throws Exception Exception
   */
  public JsonContentChecker(final XmlValidationFilter reporter, final Map<String, String> opts, final Map<String, Object> config, final Boolean configstatus) throws ValidationException, Exception {

    // Only stores the references; nothing is read or checked until checkContent runs.
    this.reporter = reporter;
    this.options = opts;
    this.jsonConfig = config;
    this.configLoaded = configstatus;
  }

  /**
   *
   * @param jsonDoc File
   * @param opts Map of Strings
   * @throws SAXException SAXException
   * @throws IOException IOException
   */
  public final void checkContent(final File jsonDoc, final Map<String, String> opts) throws SAXException, IOException {

    // readJson has already reported the parse failure, so the method stops without adding another
    // error.
    Object json = readJson(jsonDoc);
    if (json == null) {
      return;
    }
    // Holds the parsed service-call document once read. The empty-string start value is tested
    // later to tell whether the stage-less branch already read the file.
    Object serviceJson = "";
    // JSON033: the STATIC image must share its base name with the MAIN asset
    for (Object item : (List<Object>) JsonExtractor.read(json, "$..bam:hasContentObjects[*]")) {
      Object object = JsonExtractor.read(item, "$.dct:type");
      // Only multimedia video content objects take part in the STATIC/MAIN base-name comparison.
      if (null != object && object.toString().equals(ItemType.MULTIMEDIA_VIDEO.getValue())) {
        // The result holds JSON paths of matching assets, not their values; findBaseName resolves
        // each path against item.
        List<String> fullassetListStatic = (List<String>) JsonExtractor.readJsonPath(item,
                "$..bam:hasAssetMetadata[?(@.bam:assetType == 'STATIC' && (@.dct:format == 'image/jpeg' || @.dct:format == 'image/tiff'))]");
        if (!fullassetListStatic.isEmpty()) {
          this.staticBaseName = findBaseName(fullassetListStatic, item, true);
          List<String> fullassetListMain = (List<String>) JsonExtractor.readJsonPath(item,
                  "$..bam:hasAssetMetadata[?(@.bam:assetType == 'MAIN')]");
          // With no MAIN asset the base name is empty, so any STATIC name differs and JSON033
          // fires. Example: STATIC "cover.jpg" and MAIN "clip.mp4" give "cover" versus "clip",
          // which is reported.
          this.mainBaseName = findBaseName(fullassetListMain, item, false);
          if (!this.mainBaseName.equals(this.staticBaseName)) {
            this.reporter.reportError("The base (file)name (" + this.staticBaseName + ") of the STATIC image asset must be the same as that of the MAIN asset.", "JSON033", this.assetKey);
          }

        }
      }
    }
    // JSON042
    checkJournalXmlAssets(json);

    /* Checks for Multidoc */
    Boolean isServiceMatch = false;

    // A missing configuration ends the method here, so the colour checks further down are skipped
    // as well.
    if (!configLoaded) {
         this.reporter.reportError("JSON Config does not exists", "", "");
         return;
    }

    String configVersion = jsonConfig.get("version") == null ? null : jsonConfig.get("version").toString();
    if(null == configVersion || configVersion.isEmpty()) {
       this.reporter.reportError("Invalid JSON config version.", "", "");
       return;
    }
    if ("uploadAPI-generic.schema.json".equals(opts.get("vjson"))) {

      // A stage from the order file takes precedence; the service-call type is consulted only when
      // no stage was set.
      if (opts.get("stage") != null) 
      {
        List<String> configStages = (List<String>) jsonConfig.get("stages");
        if (configStages.contains(opts.get("stage"))) {
          isServiceMatch = true;
        }
      }else if(opts.get("svcType") != null) {
        // The svcType option is only a marker; the real type comes from the service-call file
        // named by "servicecall".
        serviceJson = readJson(new File(opts.get("servicecall")));
        if (serviceJson == null) {
          return;
        }
        String svcType = (String) JsonExtractor.read(serviceJson, "$.msg:service.svc:type");
        List<String> configServices = (List<String>) jsonConfig.get("services");
        if (configServices.contains(svcType)) {
          isServiceMatch = true;
        }
      }

      if(isServiceMatch) {

            List<Object> contentobjects = (List<Object>) JsonExtractor.read(json, "$..bam:hasContentObjects[*]");
            String svcAbout = "";

            if(opts.get("svcAbout") != null) {
                // The service-call file is reread only if the svcType branch above did not already
                // load it.
                if ("".equals(serviceJson)) {
                    serviceJson = readJson(new File(opts.get("servicecall")));
                }
                if (serviceJson != null) {
                    svcAbout = (String) JsonExtractor.read(serviceJson, "$.msg:service.svc:about");
                }
            }
            checkAggregationTypes(contentobjects);

            checkIdentifiers(contentobjects, opts.get("pii"), svcAbout);

      }
    }

    /* colour checks */
    if(("uploadAPI-generic.schema.json".equals(opts.get("vjson")) || "uploadAPI-Apollo.CPC.schema.json".equals(opts.get("vjson"))) && opts.get("svcType") != null) {

        // The service-call file is read again here, independently of the multidoc branch, because
        // that branch may not have run.
        serviceJson = readJson(new File(opts.get("servicecall")));
        if (serviceJson == null) {
            return;
        }
        String svcType = (String) JsonExtractor.read(serviceJson, "$.msg:service.svc:type");
        // The colour-page check applies only to ComposePDF service calls.
        if("http://vtw.publisher.example/data/voc/ServiceCalls/ComposePDF".equals(svcType)) {
            checkColourPages(json, serviceJson);
        }

    }
  }
  
  /**
   * Any read or parse failure is reported with the check id "Parser|<path>", and null is returned
   * so that callers stop quietly.
   */
  private Object readJson(final File jsonDoc) throws SAXException {
    Object object = null;
    try {
      String jsonString = FileUtils.readFileToString(jsonDoc, "UTF-8");
      object = JsonExtractor.parse(jsonString);
    } catch (Exception e) {
      this.reporter.reportError(e.getMessage(), String.join("|", "Parser", jsonDoc.getPath()), "");
      return null;
    }
    return object;
  }
  
  /**
   * Reports JSON042 once per journal article or issue that carries an XML asset of a qualifying
   * type while no "vgraph" option key exists. Articles accept MAIN, HEAD-ONLY, HEAD-TAIL or
   * CO-ONLY assets and issues accept MAIN or PRINT. The issue type is matched case-insensitively.
   */
  private void checkJournalXmlAssets(final Object json) throws IOException, SAXException {
    for (Object item : (List<Object>) JsonExtractor.read(json, "$..bam:hasContentObjects[*]")) {
      Object object = JsonExtractor.read(item, "$.dct:type");
      boolean isJournal = null != object &&
              (object.toString().equals(ItemType.JOURNAL_ARTICLE.getValue()) ||
                      object.toString().equalsIgnoreCase(ItemType.JOURNAL_ISSUE.getValue()));
      if (isJournal) {
        List<String> fullassetMain;
        if (object.toString().equals(ItemType.JOURNAL_ARTICLE.getValue())) {
          fullassetMain = (List<String>) JsonExtractor.readJsonPath(item,
                  "$..bam:hasAssetMetadata[?(@.dct:format == 'application/xml' && (@.bam:assetType in ['MAIN','HEAD-ONLY','HEAD-TAIL','CO-ONLY']))]");
        } else {
          fullassetMain = (List<String>) JsonExtractor.readJsonPath(item,
                  "$..bam:hasAssetMetadata[?(@.dct:format == 'application/xml' && (@.bam:assetType in ['MAIN','PRINT']))]");
        }
        if (this.options.get("vgraph")==null && !fullassetMain.isEmpty() && !this.options.containsKey("vgraph")) {
          this.reporter.reportError("Validation of this JSON file needs a validation-graph (use '-vgraph \"vtool-mnf.json\"' on the commandline).", "JSON042", "");
        }
      }
    }
  }
  
  /**
   * Enforces JSON053 by the suffix of dct:type. Types ending 1.1 or 1.2 need exactly
   * [ContentTypes/1]. Types ending 23.2, 23.4 to 23.7 or 23.11 need exactly ContentTypes/1 and
   * /23. Types ending 46.1 need exactly /1 and /46. Other types are unconstrained. A missing or
   * empty list is reported at once as JSON053a, while wrong lists are collected and reported
   * afterwards as JSON053b.
   */
  @SuppressWarnings("unchecked")
  private void checkAggregationTypes(final List<Object> contentobjects) throws IOException, SAXException {
    // JSON053

    List<Integer> invalidIndxs = new ArrayList<>();
    for (int i = 0; i < contentobjects.size(); i++) {

      Object conObjDctTypeObj = JsonExtractor.read(contentobjects.get(i),"$.dct:type");

      List<String> aggregationType = (List<String>) JsonExtractor.read(contentobjects.get(i),
                      "$.prism:aggregationType");
      // Example: a type ending "23.5" with only ContentTypes/1 has size 1, so its index is
      // collected.
      if (aggregationType != null && aggregationType.size() != 0) {
        // "23.11" also ends with "1.1" but belongs to the 23 group below
        if ((conObjDctTypeObj.toString().endsWith("1.1") && !conObjDctTypeObj.toString().endsWith("23.11"))
                || conObjDctTypeObj.toString().endsWith("1.2")) {
          if (aggregationType.get(0).toString().contentEquals("http://data.publisher.example/vocabulary/ContentTypes/1") && aggregationType.size() == 1) {
            continue;
          }
          // No suffix can match two groups, so each index is added at most once.
          invalidIndxs.add(i);
        }
        if (conObjDctTypeObj.toString().endsWith("23.2") || conObjDctTypeObj.toString().endsWith("23.4") || conObjDctTypeObj.toString().endsWith("23.5") || conObjDctTypeObj.toString().endsWith("23.6")
                || conObjDctTypeObj.toString().endsWith("23.7") || conObjDctTypeObj.toString().endsWith("23.11")) {
          if (aggregationType.contains("http://data.publisher.example/vocabulary/ContentTypes/1") && aggregationType.contains("http://data.publisher.example/vocabulary/ContentTypes/23") && aggregationType.size()==2) {
            continue;
          }
          invalidIndxs.add(i);
        }
        if (conObjDctTypeObj.toString().endsWith("46.1")
                && (!aggregationType.contains("http://data.publisher.example/vocabulary/ContentTypes/1") || !aggregationType.contains("http://data.publisher.example/vocabulary/ContentTypes/46") || aggregationType.size()!=2)) {
          invalidIndxs.add(i);
        }
      } else {
        // The location names the zero-based position of the content object in the array.
        this.reporter.reportError("Property 'prism:aggregationType' must be present.", "JSON053a", "bam:hasContentObjects['" + i + "']");
      }
    }

    if (invalidIndxs.size() > 0) {
      for (int j = 0; j < invalidIndxs.size(); j++) {
        this.reporter.reportError("Property 'prism:aggregationType' has inappropriate value.", "JSON053b", "bam:hasContentObjects['" + invalidIndxs.get(j) + "']");
      }
    }
  }
  
  /**
   * Enforces JSON054: every content object's ecm:identifier must contain a PII fragment. The
   * fragment comes from the pii option, or else from svcAbout after "pii" plus one separator
   * character. Missing identifiers are reported at once as JSON054a, and mismatches are reported
   * afterwards as JSON054b.
   */
  private void checkIdentifiers(final List<Object> contentobjects, final String pii, final String svcAbout) throws IOException, SAXException {
    // JSON054
  
    String stageAbout = "";
    List<Integer> invalidIndxs = new ArrayList<>();

    if(pii != null) {
        stageAbout = pii;
    }else if(svcAbout != null && svcAbout.contains("pii")){
        // Example: an about value ending "pii/S0123-4567(24)00012-3" yields
        // "S0123-4567(24)00012-3", which becomes "S0123456724000123" after the next line.
        stageAbout = svcAbout.substring(svcAbout.indexOf("pii")+4);
    }

    // Strips everything but letters, digits and underscores. If no fragment was found it stays
    // empty, and every non-empty identifier then matches.
    stageAbout = stageAbout.replaceAll("\\W", "");
    for (int i = 0; i < contentobjects.size(); i++) {
        String identifier = (String) JsonExtractor.read(contentobjects.get(i), "$.ecm:identifier");
        if (identifier != null && (!"".equals(identifier))) {
            if(!identifier.toString().contains(stageAbout)) {
                invalidIndxs.add(i);
            }
        } else {
          this.reporter.reportError(
                  "Property 'ecm:identifier' is missing for the \"bam:hasContentObjects[" + i + "]\" instance.",
                  "JSON054a", "bam:hasContentObjects['" + i + "']");
        }
    }
    if(invalidIndxs.size() > 0) {
        for (int j = 0; j < invalidIndxs.size(); j++) {
            this.reporter.reportError("Property 'ecm:identifier' has incorrect value for the \"bam:hasContentObjects[" + invalidIndxs.get(j) + "]\" instance.", "JSON054b", "bam:hasContentObjects['" + invalidIndxs.get(j) + "']");
        }
    }
  }
  
  /**
   * Reports JSON055a when any figure in the service call is typed COLOUR-IN-PRINT but the
   * manifest's epc:printColourPages flattens to an empty string. Flattening removes brackets,
   * quotes and commas from the list's text form, so an empty list "[]" becomes empty.
   */
  @SuppressWarnings("unchecked")
  private void checkColourPages(final Object json, final Object serviceJson) throws SAXException {
    // JSON055
    List<String> eprintColPageList = (List<String>) JsonExtractor.read(json, "$..epc:printColourPages");
    List<Object> pitsHasFigureList = (List<Object>) JsonExtractor.read(serviceJson, "$..pts:hasFigure[*]");
    String eprintColPages = eprintColPageList.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\"",
            "").replaceAll("\\,", "");
    boolean flag = false;
    for (Object item : pitsHasFigureList) {
        String pitsFigType = (String) JsonExtractor.read(item, "$.pts:figureType");
        // With no '#' lastIndexOf returns -1, so the whole figure type is compared.
        String sub = pitsFigType.substring(pitsFigType.lastIndexOf("#") + 1).toUpperCase();
        if ("COLOUR-IN-PRINT".equals(sub)) {
            flag = true;
        }
        // One COLOUR-IN-PRINT figure is enough, so the scan stops at the first one.
        if (flag) {
            break;
        }
    }
    if (eprintColPages.isEmpty() && flag) {
        this.reporter.reportError("Property 'epc:printColourPages' must be present and it should not be empty.",
                "JSON055a", "");
    }
  }

  /**
   * Resolves each asset path to its metadata map and keeps the filename of the last one. It then
   * strips the final extension, so "clip.final.mp4" gives "clip.final". An empty list yields an
   * empty string.
   */
  private String findBaseName(final List<String> fullassetList, final Object item, final boolean forStatic) {
    String baseName = "";

    for (String asset : fullassetList) {
      Object assetMetadata = JsonExtractor.read(item, asset);
      baseName = ((Map<String, Object>) assetMetadata).get("bam:filename").toString();
      if (forStatic) {
        this.assetKey = asset;
      }
    }
    if (baseName.contains(".")) {
      baseName = baseName.substring(0, baseName.lastIndexOf("."));
    }
    return baseName;
  }
}
