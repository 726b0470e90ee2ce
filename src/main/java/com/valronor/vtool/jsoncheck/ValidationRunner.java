/*
 * Validates one input file and streams the report through an XmlValidationFilter. The constructor
 * optionally loads an RSA-decrypted JSON configuration named by the "vtool.json.config" system
 * property and publishes its version. validate either replays an existing report file (outstream)
 * or runs one of three flows. Grant files are handled as JSON or as JSON lines in .txt files.
 * "cpld" stops after a parse check. The default flow runs schema validation, vocabulary and value
 * checks, and then, for upload schemas, the manifest and content checks, followed by preflight.
 * The static counters grantIndex and recordCount are shared by all instances and are reset at the
 * start of each validate.
 */
package com.valronor.vtool.jsoncheck;

import com.valronor.jsonvalidation.JsonParser;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.grant.GrantParser;
import com.valronor.vtool.preflight.PreFlightValidator;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.GrantIdType;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.validation.DocumentValidator;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a simple implementation of calling the JSON Validator and determining which tests to run only.
 *
 */
public final class ValidationRunner {

  /**
   * Downstream SAX handler that receives the generated report.
   */
  private DefaultHandler handler;

  private XmlValidationFilter reporter;

  /**
   * Failure messages caught by the constructor and validate, stored as keys with empty values.
   */
  private Map<String, String> errors = new HashMap<String, String>();

  /**
   * Recreated on each non-outstream validate call; emitSkipChecks reads its document, so it must
   * exist before that call.
   */
  private XmlHelper reportBuilder = null;

  private XmlHelper xmlHelper;

  /**
   * Stays empty unless the configuration file loads; it is passed to JsonContentChecker.
   */
  private Map<String, Object> jsonConfig = new HashMap<String, Object>();

  private RsaCipher configPreprocessor;

  /**
   * Becomes true only after the configuration was decrypted and read without error.
   */
  private Boolean configLoaded = false;
  
  /**
   * Counts grant records whose type-specific checks have run. ReportingErrorListener prefixes it
   * to error locations.
   */
  public static int grantIndex = 0;

  /**
   * Counts non-empty JSON-lines records in the .txt grant flow.
   */
  public static int recordCount = 0;

  /**
   * This is the constructor.
   * 
   * @param handler delegate content handler for the report output
   * @throws ValidationException ValidationException
   * @throws Exception Exception
   */
  public ValidationRunner(final DefaultHandler handler) throws ValidationException, Exception {
    this.handler = handler;
    this.xmlHelper = new XmlHelper();
    String configFile = System.getProperty("vtool.json.config");
    // The configuration is optional: an unset, empty or non-existent path leaves configLoaded
    // false.
    if (configFile != null && !configFile.isEmpty() && new File(configFile).exists()) {
      try {
        configPreprocessor = new RsaCipher();
        String json = FileUtils.readFileToString(new File(configFile), "UTF-8");
        String decrypted = configPreprocessor.decrypt(json);
        ByteArrayInputStream is = new ByteArrayInputStream(decrypted.getBytes("UTF-8"));
        jsonConfig = JsonUtils.readInto(jsonConfig, is);
      } catch (Exception e) {
        // Any read, decrypt or parse failure aborts construction, with the config path in the
        // message.
        throw new Exception("Error: Invalid JSON [" + configFile + "]: " + e.getMessage());
      }
      configLoaded = true;
    }
    // A missing configuration is not fatal here; JsonContentChecker reports it again during
    // content checks.
    if (!configLoaded) {
      this.errors.put("JSON Config does not exists", "");
      return;
    }
    String configVersion = jsonConfig.get("version") == null ? null : jsonConfig.get("version").toString();
    if (null == configVersion || configVersion.isEmpty()) {
      this.errors.put("Invalid JSON config version.", "");
      return;
    } else {
      // The version is made available as the system property "json.config.version".
      System.setProperty("json.config.version", configVersion);
    }
  }

  /**
   * This does the actual running of the validation suite.
   * 
   * @param jsonDoc the JSON file/document being validated
   * @param outstream boolean
   * @param errorData File
   * @param abbrevDoi abbreviated DOI of the document
   * @param opts Map of options
   * @param filesInfo FilesInfoXml
   * @return the {@link XmlValidationFilter} for testing purposes
   * @throws IOException when the JSON file is unreadable
   * @throws SAXException when the Report is unparseable
   * @throws ProcessingException when the Jackson libs can't parse the JSON
   * @throws URISyntaxException when the Schema can't find the Json
   * @throws ParserConfigurationException ParserConfigurationException
   */
  public final XmlValidationFilter validate(final File jsonDoc, final boolean outstream, final File errorData,
          final String abbrevDoi, final Map<String, String> opts, final FilesInfoXml filesInfo)
          throws IOException, SAXException, ProcessingException, IOException, URISyntaxException,
          ParserConfigurationException {
    // A fresh reporter is created per call, so state from earlier runs is not carried over.
    this.reporter = new XmlValidationFilter(outstream, abbrevDoi, jsonDoc, opts, "json");
    if (outstream) {
      // In outstream mode the existing errorData report is parsed and replayed, and no checks run.
      this.reporter = new XmlParser(this.reporter, this.handler).parse(errorData);
    } else {
      this.reporter.setContentHandler(this.handler);
      try {
        this.reporter.startOutput();
        // 1. make report
        this.reportBuilder = new XmlHelper();
        this.reportBuilder.newDocument();
        // Namespace used for the report root and for every element emitted through the reporter.
        String siv = "http://www.publisher.example/xml/apps/qc/v";
        this.reportBuilder.addRootElement(siv, "vt:json-metadata");
        this.reporter.startElement(siv, "report", "report", new AttributesImpl());

        if (opts.containsKey("debug")) {
          filesInfo.addFile(this.reportBuilder.getDocument(), jsonDoc.getAbsolutePath());
        }

        // 1a. setup the templates for errors and warnings and check-IDs
        this.reportBuilder.addElement("check-id", "");
        JsonParser parser = new JsonParser();
        ReportingErrorListener reportListener = new ReportingErrorListener(this.reporter, opts);
        // The listener routes every validator callback from here on into this run's reporter.
        parser.setErrorListener(reportListener);
        // 2. Add in skip checks
        this.emitSkipChecks(opts, siv);

        // 3 perform the validation

        File schema = null;

        DocumentValidator validator = new DocumentValidator(this.reporter, false);
        String v1Schema = opts.get("vjson");
        // Reset before each run, because the grant flows increment these counters and the listener
        // reads grantIndex.
        recordCount = 0;
        grantIndex = 0;
        if ("grant".equals(v1Schema)) {

          GrantParser grantValidator = new GrantParser(this.reporter, jsonDoc);
          // A non-.txt grant file must parse as a single JSON document before any grant checks
          // run; .txt files go to the line-by-line branch.
          if (!jsonDoc.getName().endsWith(".txt") && parser.validateJson(jsonDoc)) {
            FileInputStream is = new FileInputStream(jsonDoc);
            try {
              // Country codes from the whole file are validated as record 0 with no identifier.
              Map<String, List<String>> countryDocCountsByRecordType = grantValidator.collectCountries();
              validator.validateCountryCodes(countryDocCountsByRecordType, 0, null);
              // Only the four recognised record types run the generic "grant" checks and then the
              // type-specific ones.
              String grantType = grantValidator.validateGrantFile(opts);
              if ("FundingBody".equals(grantType) || "Award".equals(grantType) || "Opportunity".equals(grantType)
                      || "Publisher".equals(grantType)) {
                parser.invokeCheck(jsonDoc, "grant");
                parser.invokeCheck(jsonDoc, grantType);
                // Incremented after the checks, so errors from this file carry the "[0]" prefix.
                grantIndex++;
              }
              JsonLinesParser jsonParser = new JsonLinesParser(this.reporter, "json");
              jsonParser.parseLines(is);

            } catch (Exception e) {
              // Only the first line of the message is reported, and toString is used when there is
              // no message. The check id is "parser-error|<path>".
              String errmsg = e.getMessage() == null ? e.toString() : e.getMessage();
              String[] bits = errmsg.split("\n");
              this.reporter.reportError(bits[0], String.join("|", "parser-error", jsonDoc.getPath()), "");
            } finally {
              is.close();
            }
          } else if (jsonDoc.getName().endsWith(".txt")) {
            FileInputStream is = new FileInputStream(jsonDoc);
            // Each line of the .txt file becomes one JSONObject, processed in order below.
            JsonLinesParser jsonParser = new JsonLinesParser(this.reporter);
            try {
              List<JSONObject> jsonObject = jsonParser.parseLines(is);
              for (int i = 0; i < jsonObject.size(); i++) {
                String jsonVal = jsonObject.get(i).toString();

                // The GWH-GRT108 option key skips the country check. Otherwise each record is
                // checked with its index and the value of the first grant id key present, or an
                // empty identifier if none is found.
                if (!opts.containsKey("GWH-GRT108")) {
                  Map<String, List<String>> countryDocCountsByRecordType = new HashMap<String, List<String>>();
                  countryDocCountsByRecordType = grantValidator.collectCountriesFrom(jsonVal, i);
                  JSONObject obj = jsonObject.get(i);
                  GrantIdType identifier = GrantIdType.findPresentKey(obj);
                  validator.validateCountryCodes(countryDocCountsByRecordType, i,
                          identifier == null ? "" : obj.get(identifier.getFieldName()).toString());
                }
                grantValidator.checkEndDates(jsonVal, opts);
                String grantType = grantValidator.validateGrantObject(jsonObject.get(i));

                if ("FundingBody".equals(grantType) || "Award".equals(grantType) || "Opportunity".equals(grantType)
                        || "Publisher".equals(grantType)) {
                  // String-based variant of the check invocation, applied to the record's JSON
                  // text.
                  parser.invokCheck(jsonVal, "grant");
                  parser.invokCheck(jsonVal, grantType);
                  // Counts only records of the recognised types, so it can trail the loop index i
                  // when other record types are present.
                  grantIndex++;
                }

                if (!StringUtils.isEmpty(jsonVal)) {
                  recordCount++;
                }
              }

            } catch (Exception e) {
              String errmsg = e.getMessage() == null ? e.toString() : e.getMessage();
              String[] bits = errmsg.split("\n");
              // An exception ends processing of the remaining records and is reported once as a
              // parser error.
              this.reporter.reportError(bits[0], String.join("|", "parser-error", jsonDoc.getPath()), "");
            } finally {
              is.close();
            }
          }
        } else {
          // In cpld mode a parseable file finishes the report at once. An unparseable one skips
          // the checks below and reaches processDocument with only the parser's errors.
          if (opts.containsKey("cpld") && parser.validateJson(jsonDoc)) {

            this.reporter.processDocument();
            // delete the intermediate outputs when requested
            removeOutputs(opts, outstream, errorData);
            // Example: errorData "report.xml" also removes "report.json". The second call runs
            // after the sibling is gone, so the parent directory can be removed then.
            removeOutputs(opts, outstream, new File(errorData.getParentFile(),
                    errorData.getName().replace("xml", "json")));

            return this.reporter;
          }

          if (!opts.containsKey("cpld")) {
            // 3a. Is it parseable, and does it validate against the json-schema schema?
            if (parser.validateJson(jsonDoc) && null != v1Schema && !v1Schema.equals("")) {
              schema = new File(ResourceLocator.getResourcePath("json-schemas"), v1Schema);
              if (schema.exists()) {
                parser.validateAgainstSchema(jsonDoc, schema);
              } else {
                // A missing schema file is reported as a parser error with check id "Exception|".
                // The checks below still run under its name.
                reportListener.parserError("Exception",
                        "Schema file does not exists " + "\"" + schema.getPath() + "\"" + ".", "", "");
              }
            }

            // 3c. run the document Voc vtool checks
            File voc = new File(ResourceLocator.getResourcePath("vocabularies/config.xml"));

            // Without a named schema, or for a document that does not parse, there is no check set.
            if (schema != null && voc.exists()) {
              // When the vocabularies configuration exists, the schema's checks also run with it.
              parser.invokeCheck(jsonDoc, voc, schema.getName());
            } else if (schema != null) {
              parser.invokeCheck(jsonDoc, schema.getName());
            }

            // 3d run simple value checks
            validator.validateJsonFile(jsonDoc);

            // Manifest, content and stage checks apply only to these upload schemas; other schemas
            // go straight to preflight.
            if ("uploadAPI-AAM4Green.schema.json".equals(v1Schema)
                    || "uploadAPI-Apollo.CPC.schema.json".equals(v1Schema)
                    || "uploadAPI-CLO.schema.json".equals(v1Schema)
                    || "uploadAPI-eBook.schema.json".equals(v1Schema)
                    || "uploadAPI-generic.schema.json".equals(v1Schema)
                    || "uploadAPI-POD.schema.json".equals(v1Schema)
                    || "uploadAPI-CEFFunding.schema.json".equals(v1Schema)
                    || "uploadAPI-CEFOmni.schema.json".equals(v1Schema)
                    || "uploadAPI-TPA.schema.json".equals(v1Schema)) {

              // 3e. run the manifest checks.

              if (opts.get("vgraph") != null && opts.containsKey("vgraph") && !"".equals(opts.get("vgraph"))
                      && opts.get("vgraph") != null && !opts.get("vgraph").equalsIgnoreCase("no")) {
                // A directory vgraph validates against every graph inside it, and a file vgraph
                // against that single graph.
                ManifestValidator mvalidator = new ManifestValidator(this.reporter);
                File vgraph = new File(opts.get("vgraph"));
                if (vgraph.isDirectory()) {
                  mvalidator.validateAll(jsonDoc, vgraph);
                } else {
                  mvalidator.validate(jsonDoc, vgraph);
                }
              } else if (opts.get("vgraph") != null && !opts.get("vgraph").equalsIgnoreCase("no")) {
                this.reporter.reportError(
                        "Input for option -vgraph should either be a vtl-mnf json path or value 'no'", "Parser", "");
              }

              String stage = "";
              String pii = "";

              Document servFile = null;

              // 3f. collect the stage and pii for the preflight checks
              if (opts.get("vjson") != null && opts.get("pts") != null) {

                // The order XML gives the stage step. At S300 the PII is read from the issue info,
                // otherwise from the item info.
                servFile = xmlHelper.loadDocument(opts.get("pts"));
                stage = XmlHelper.evaluateString("*:order/*:stage/@step", servFile.getDocumentElement());
                if ("S300".equals(stage)) {
                  pii = XmlHelper.evaluateString("*:order/*:issue-info/*:general-info/*:pii",
                          servFile.getDocumentElement());
                } else {
                  pii = XmlHelper.evaluateString("*:order/*:item-info/*:pii", servFile.getDocumentElement());
                }
                // These options make JsonContentChecker prefer the stage match over the
                // service-call type.
                opts.put("stage", stage);
                opts.put("pii", pii);
              } else if (opts.get("vjson") != null && opts.get("servicecall") != null) {

                // Literal markers only; JsonContentChecker reads the real type and about values
                // from the "servicecall" file.
                opts.put("svcType", "svcType");
                opts.put("svcAbout", "svcAbout");

              }
              // 3g. run the JSON content checks
              JsonContentChecker subchecker = new JsonContentChecker(this.reporter, opts, this.jsonConfig,
                      this.configLoaded);
              subchecker.checkContent(jsonDoc, opts);
            }

            // Preflight runs after the other checks for every non-cpld, non-grant input.
            PreFlightValidator plv = new PreFlightValidator(jsonDoc.getPath());
            plv.validate(opts);
          }

        }
        // Completes the report for all flows that did not return early.
        this.reporter.processDocument();
        // delete the intermediate outputs when requested
        removeOutputs(opts, outstream, errorData);
        removeOutputs(opts, outstream, new File(errorData.getParentFile(),
                errorData.getName().replace("xml", "json")));

      } catch (java.lang.NullPointerException e) {
        // A NullPointerException is still turned into a finished report, and the reporter is
        // returned.
        this.reporter.reportError("Input may be null or invalid.", "parser-error", "");
        this.reporter.processDocument();
        this.errors.put(e.getMessage(), "");
      } catch (SAXException e) {
        // Other failures close the output as failed, and validate returns null instead of a
        // reporter.
        this.reporter.finishOutput(true);
        this.errors.put(e.getMessage(), "");
        return null;
      } catch (Exception e) {
        this.reporter.finishOutput(true);
        this.errors.put(e.getMessage(), "");
        return null;

      }
    }
    return this.reporter;
  }

  /**
   * Deletes a report file and then its parent directory, but only in non-outstream runs with the
   * "nofp" option. A directory deletion fails while other files remain, which is why validate
   * calls this twice.
   */
  private static void removeOutputs(final Map<String, String> opts, final boolean outstream, final File errorData) {
    if (!outstream && opts.containsKey("nofp")) {
      if (null != errorData) {
        if (errorData.exists()) {
          errorData.delete();
        }
        if (errorData.getParentFile().exists()) {
          // Parent of errorData is not going to be empty
          // since it also contains the errorData and errorData.json
          errorData.getParentFile().delete();
        }
      }
    }
  }

  /**
   * Emits one check-id element for each option whose value is "jsonskip", with the option key as
   * its text, but only when a "skip" option exists. The element name is taken from the first
   * descendant of the report root, which is expected to be the check-id template that validate
   * adds before calling this.
   */
  private void emitSkipChecks(final Map<String, String> opts, final String vnsURI) throws SAXException {
    NodeList elements = XmlHelper.selectNodes("descendant::*", this.reportBuilder.getDocument()
            .getDocumentElement());
    if (opts.containsKey("skip")) {
      for (Map.Entry<String, String> entry : opts.entrySet()) {
        if (entry.getValue().equals("jsonskip")) {
          String checkID = entry.getKey();
          this.reporter.startElement(vnsURI, "check-id", elements.item(0).getNodeName(), new AttributesImpl());
          this.reporter.characters(checkID.toCharArray(), 0, checkID.length());
          this.reporter.endElement(vnsURI, "check-id", elements.item(0).getNodeName());
        }
      }

    }
  }

}
