/*
 * Reads the vocabulary config XML, picks vocabulary entries by filename suffix, and loads each
 * listed RDF or JSON file into lookup maps used for validation. getRdfVocabularies runs each RDF
 * file through loadVocabulary and parseRdfVocabulary, giving a per-URI map of joined literal
 * forms, version and concept types. getJsonVocabularies runs each JSON file through
 * loadJsonVocabulary and parseJsonGraph, giving per-item lists of DTD and item-type values. A
 * missing config, empty config fields or a scheme URI mismatch are passed to the reporter instead
 * of being thrown. Every concept URI from a parsed RDF vocabulary is also appended to a static
 * list shared by all instances.
 */
package com.valronor.vtool.validation;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class VocabularyLoader.
 */
public final class VocabularyLoader {
  private XmlValidationFilter reporter;
  /**
   * Holds the last config document parsed; each get method replaces it before running its query.
   */
  private Document document = null;
  /**
   * Static, so concept URIs from every parsed RDF vocabulary pile up across all instances and
   * calls; the code here only appends to it.
   */
  private static ArrayList<String> conceptUris = new ArrayList<String>();
  private XmlHelper xmlHelper;

  /**
   * Instantiates a new vocabulary loader.
   *
   * @param reporter
   *          the reporter
   */
  public VocabularyLoader(final XmlValidationFilter reporter) {
    this.reporter = reporter;
    this.xmlHelper = new XmlHelper();
  }

  /**
   * Gets the rdf vocabularies.
   *
   * @return the rdf vocabularies
   * @throws SAXException
   *           the SAX exception
   * @throws ParserConfigurationException
   *           the parser configuration exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public Map<String, Map<String, String>> getRdfVocabularies() throws SAXException, ParserConfigurationException, IOException {
    // Keyed by vocabulary URI; a URI listed twice in the config keeps the map from its last entry.
    Map<String, Map<String, String>> rdfMap = new HashMap<String, Map<String, String>>();
    // The vocabulary file paths built below go through the same ResourceLocator resolution in
    // loadVocabulary.
    File configFile = new File(ResourceLocator.resolvePath("vocabularies/config.xml"));

    if (configFile.exists()) {

      this.document = this.xmlHelper.parseFile(configFile);

      // Only entries whose vocabulary-filename matches the rdf suffix pattern are taken; JSON
      // entries in the same config are read by getJsonVocabularies.
      String xPath = "*:vocabulary[matches(*:vocabulary-filename,'(.rdf)$')]";
      NodeList vocabularies = XmlHelper.selectNodes(xPath, document.getDocumentElement());

      for (int i = 0; i < vocabularies.getLength(); i++) {

        String vocabularyUri = XmlHelper.selectValue("*:vocabulary-uri", vocabularies.item(i));
        String vocabularyFileName = XmlHelper.selectValue("*:vocabulary-filename", vocabularies.item(i));

        // Both fields must be present and non-empty; a bad entry is reported and skipped, and
        // later entries are still loaded.
        if (vocabularyFileName != null && !vocabularyFileName.equals("") && vocabularyUri != null && !vocabularyUri.equals("")) {
          String vocabulary = new File("vocabularies", vocabularyFileName).toString();
          // A listed file that does not exist still gets an entry here: a map holding only the
          // not_exists key (see loadVocabulary).
          rdfMap.put(vocabularyUri, VocabularyLoader.this.loadVocabulary(vocabulary, vocabularyUri));
        } else {
          reporter.reportError("vocabulary-uri or vocabulary-filename does not exists in /vocabulary/config.xml", "", "");
        }
      }
    } else {
      // With no config file nothing is thrown; the error is reported and an empty map is returned.
      reporter.reportError("Config File does not exists. " + configFile, "", "");
    }
    return rdfMap;
  }

  /**
   * Gets the json vocabularies.
   *
   * @return the json vocabularies
   * @throws SAXException
   *           the SAX exception
   * @throws ParserConfigurationException
   *           the parser configuration exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public Map<String, List<Map<String, List<String>>>> getJsonVocabularies() throws SAXException, ParserConfigurationException, IOException {
    // Unlike the RDF map, this one is keyed by publication item id taken from the JSON content,
    // not by vocabulary URI.
    Map<String, List<Map<String, List<String>>>> jsonMap = new HashMap<String, List<Map<String, List<String>>>>();
    File configFile = new File(ResourceLocator.resolvePath("vocabularies/config.xml"));

    if (configFile.exists()) {

      this.document = this.xmlHelper.parseFile(configFile);

      String xPath = "*:vocabulary[matches(*:vocabulary-filename,'(.json)$')]";
      NodeList vocabularies = XmlHelper.selectNodes(xPath, document.getDocumentElement());

      for (int i = 0; i < vocabularies.getLength(); i++) {

        String vocabularyUri = XmlHelper.selectValue("*:vocabulary-uri", vocabularies.item(i));
        String vocabularyFileName = XmlHelper.selectValue("*:vocabulary-filename", vocabularies.item(i));

        if (vocabularyFileName != null && !vocabularyFileName.equals("") && vocabularyUri != null && !vocabularyUri.equals("")) {
          String vocabulary = new File("vocabularies", vocabularyFileName).toString();
          Map<String, List<Map<String, List<String>>>> loaded = this.loadJsonVocabulary(vocabulary, vocabularyUri);
          // loadJsonVocabulary returns null after reporting a read or parse failure, so that file
          // adds nothing; with putAll, an id found in two files keeps the later file's value.
          if (loaded != null) {
            jsonMap.putAll(loaded);
          }
        } else {
          reporter.reportError("vocabulary-uri or vocabulary-filename does not exists in /vocabulary/config.xml", "", "");
        }
      }
    } else {
      reporter.reportError("Config File does not exists. " + configFile, "", "");
    }
    return jsonMap;
  }

  /**
   * Load vocabulary.
   *
   * @param filePath
   *          the file path
   * @param uri
   *          the uri
   * @return the map
   * @throws ParserConfigurationException
   *           the parser configuration exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws SAXException
   *           Thrown when error occurs while parsing dataset
   */
  private Map<String, String> loadVocabulary(final String filePath, final String uri) throws SAXException, ParserConfigurationException, IOException {
    // A missing file is not reported here; the result instead holds the key not_exists mapped to
    // the unresolved relative path, such as vocabularies/x.rdf.
    Map<String, String> vocabMap = new HashMap<String, String>();
    String vocabRdfPath = ResourceLocator.resolvePath(filePath);
    File vocabRdf = new File(vocabRdfPath);
    if (vocabRdf.exists()) {
      vocabMap = this.parseRdfVocabulary(this.xmlHelper.parseFile(vocabRdf), uri);
    } else {
      vocabMap.put("not_exists", filePath);
    }
    return vocabMap;
  }

  /**
   * Parses a literalForm and uri.
   *
   * @param document
   *          the RDF document
   * @param uri
   *          the uri
   * @return the map
   * @throws SAXException
   *           Thrown when error occurs while parsing dataset
   */
  private Map<String, String> parseRdfVocabulary(final Document document, final String uri) throws SAXException {

    Map<String, String> keyValueMap = new HashMap<String, String>();

    // DOM matches by the literal qualified tag name, so a document that binds the RDF namespace to
    // another prefix finds no element and yields an empty map.
    NodeList aRdf = document.getElementsByTagName("rdf:RDF");

    for (int i = 0; i < aRdf.getLength(); i++) {

      Node aRdfItem = aRdf.item(i);
      // The scheme URI in the file must equal the config URI; otherwise this rdf:RDF element is
      // reported as a mismatch and adds nothing.
      String documentUri = XmlHelper.selectValue("skos:ConceptScheme/@rdf:about", aRdfItem);

      if (aRdfItem != null && uri.equals(documentUri)) {
        // Each literal is wrapped as ;;value;; so labels a and b give ;;a;;;;b;;, letting a lookup
        // for ;;a;; match one whole entry only.
        StringBuilder sbLiterals = new StringBuilder();
        StringJoiner sbResources = new StringJoiner(";;");
        NodeList prefLabel;

        // For these two vocabularies, alternative labels count as valid literals as well as
        // preferred labels.
        if ("http://data.valronor.com/vocabulary/MedlineJournals".equals(uri) || "http://data.valronor.com/vocabulary/FDMCountryCodes".equals(uri)) {
          prefLabel = XmlHelper.selectNodes("skos:Concept/skosxl:prefLabel/skosxl:Label|skos:Concept/skosxl:altLabel/skosxl:Label", aRdfItem);
        } else if ("http://data.valronor.com/vocabulary/LanguageCodes".equals(uri)) {
          // Language codes come from the concept URIs themselves rather than from label elements.
          prefLabel = XmlHelper.selectNodes("skos:Concept/@rdf:about", aRdfItem);
        } else {
          prefLabel = XmlHelper.selectNodes("skos:Concept/skosxl:prefLabel/skosxl:Label", aRdfItem);
        }

        // The union gives dct:hasVersion, and gives the satellite version only when no
        // ConceptScheme anywhere in the document (the // searches the whole tree) has
        // dct:hasVersion.
        String xPath = "sat:Satellite[not(//skos:ConceptScheme/dct:hasVersion)]/sat:version | skos:ConceptScheme/dct:hasVersion";
        String vocabularyVersion = XmlHelper.selectValue(xPath, aRdfItem);

        for (int j = 0; j < prefLabel.getLength(); j++) {
          String literalForm;
          if ("http://data.valronor.com/vocabulary/LanguageCodes".equals(uri)) {
            literalForm = XmlHelper.selectValue("replace(.,'.*/','')", prefLabel.item(j));
          } else {
            literalForm = XmlHelper.selectValue("*:literalForm", prefLabel.item(j));
          }
          sbLiterals.append(";;").append(literalForm).append(";;");
        }

        NodeList conceptRdfAbout = XmlHelper.selectNodes("skos:Concept/@rdf:about", aRdfItem);
        NodeList conceptNode = XmlHelper.selectNodes("skos:Concept", aRdfItem);

        // Pairs each concept's URI with its rdf:type resource, so two concepts give u1:t1;;u2:t2.
        for (int j = 0; j < conceptNode.getLength(); j++) {
          String about = XmlHelper.selectValue("@rdf:about", conceptNode.item(j));
          String type = XmlHelper.selectValue("rdf:type/@rdf:resource", conceptNode.item(j));
          sbResources.add(about + ":" + type);
        }

        for (int j = 0; j < conceptRdfAbout.getLength(); j++) {
          String conceptUriAbout = XmlHelper.selectValue(".", conceptRdfAbout.item(j));
          // Each load adds again, so loading the same vocabulary twice puts duplicates in the
          // shared list.
          VocabularyLoader.conceptUris.add(conceptUriAbout);
        }

        if ("http://data.valronor.com/vocabulary/LanguageCodes".equals(uri)) {
          // For LanguageCodes the same joined string is stored under both languagecodes and
          // literalform.
          keyValueMap.put("languagecodes", sbLiterals.toString());
        }

        // If several rdf:RDF elements match the URI, the last one's values overwrite the earlier
        // ones.
        keyValueMap.put("literalform", sbLiterals.toString());
        keyValueMap.put("version", vocabularyVersion);
        keyValueMap.put("rdf-type", sbResources.toString());
      } else {
        this.reporter.reportError("Config URI '" + uri + "' not matching with the URI (" + documentUri + ") in the vocabulary.", "", "");
      }
    }

    return keyValueMap;

  }

  /**
   * Load vocabulary.
   *
   * @param filePath
   *          the file path
   * @param uri
   *          the uri
   * @return the map
   * @throws ParserConfigurationException
   *           the parser configuration exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws SAXException
   *           Thrown when error occurs while parsing dataset
   */
  private Map<String, List<Map<String, List<String>>>> loadJsonVocabulary(final String filePath, final String uri) throws SAXException, ParserConfigurationException,
      IOException {

    Map<String, List<Map<String, List<String>>>> jsonMap = new HashMap<>();
    String vocabJsonPath = ResourceLocator.resolvePath(filePath);
    File vocabJson = new File(vocabJsonPath);

    if (vocabJson.exists()) {
      JSONObject json;
      try {
        // The file is read as UTF-8.
        String jsonData = FileUtils.readFileToString(vocabJson, "UTF-8");
        // Any parse failure, such as malformed JSON, is caught below, reported and turned into a
        // null result.
        json = new JSONObject(jsonData);
      } catch (IOException e) {
        this.reporter.reportError(e.getMessage(), "", "");
        return null;
      } catch (Exception e) {
        this.reporter.reportError(e.getMessage(), "", "");
        return null;
      }
      // Exceptions from parseJsonGraph, such as a missing graph array, are outside the try and
      // reach the caller.
      return parseJsonGraph(json);
    } else {
      // A missing file is not reported; an empty map is returned.
      jsonMap = new HashMap<>();
    }
    return jsonMap;

  }

  /**
   * Parse a JSON graph.
   *
   * @param jsonObj
   *          The JSON Object
   * @return jsonMap
   *         The parsed JSON data.
   */
  private static Map<String, List<Map<String, List<String>>>> parseJsonGraph(final JSONObject jsonObj) throws SAXException {

    Map<String, List<Map<String, List<String>>>> jsonMap = new HashMap<>();

    // A top-level graph array is required, and each element is cast to JSONObject.
    JSONArray jsonArray = jsonObj.getJSONArray("graph");

    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = (JSONObject) jsonArray.get(i);
      // Ids are lowercased before the pit: test, so PIT:Article is kept and stored under article.
      String id = jsonObject.get("id").toString().toLowerCase();
      if (id.startsWith("pit:")) {
        List<Map<String, List<String>>> list = new ArrayList<Map<String, List<String>>>();
        Map<String, List<String>> pitMap = new HashMap<>();
        if (jsonObject.has("includedInDTD")) {
          String str = jsonObject.get("includedInDTD").toString().toLowerCase();
          List<String> includedInDTD = new ArrayList<String>();
          // The value's string form is lowercased and split on commas with no trimming, so A, B
          // gives a and " b"; Arrays.asList returns a fixed-size list.
          includedInDTD = Arrays.asList(str.split(","));
          pitMap.put("IncludedInDTD", includedInDTD);
        }
        if (jsonObject.has("excludedInDTD")) {
          String str = jsonObject.get("excludedInDTD").toString().toLowerCase();
          List<String> excludedInDTD = new ArrayList<String>();
          excludedInDTD = Arrays.asList(str.split(","));
          pitMap.put("ExcludedInDTD", excludedInDTD);
        }
        if (jsonObject.has("isPublicationItemTypeFor")) {
          // Each "id":"ecmv: in the value's JSON text is cut back to a quote, so
          // [{"id":"ecmv:Foo"}] becomes [{"foo"}]; the split pieces keep these brackets and
          // braces.
          String str = jsonObject.get("isPublicationItemTypeFor").toString().replace("\"id\":\"ecmv:", "\"").toLowerCase();
          List<String> isPublicationItemTypeFor = new ArrayList<String>();
          isPublicationItemTypeFor = Arrays.asList(str.split(","));
          pitMap.put("IsPublicationItemTypeFor", isPublicationItemTypeFor);
        }
        list.add(pitMap);
        if (id.startsWith("pit:")) {
          // replace removes every pit: in the id, not only the leading one.
          id = id.replace("pit:", "");
        }
        // An id seen twice in the graph keeps its last entry; each list holds one map.
        jsonMap.put(id, list);
      }
    }
    return jsonMap;
  }

  /**
   * Gets the concept uris.
   *
   * @return the concept uris
   */
  public static ArrayList<String> getConceptUris() {
    // Returns the live static list, so callers see later additions and can change it.
    return conceptUris;
  }
}
