/*
 * Checks article XML for structural problems: duplicate ids, a disallowed MIME type, entity file
 * names, and URL and entity-like text. Rule settings come from a JSON resource keyed by rule code,
 * and results go through the inherited reportError. checkUrls makes two passes. It first parses
 * the file to sort ce:e-address URL texts into valid and invalid lists. It then re-reads the raw
 * file line by line, splits each line into whitespace-separated tokens and reports findings at a
 * line:column estimated from token lengths. A single instance is created lazily by getInstance.
 */
package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.ArticleXmlChecker;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Checks in the category for XML validity of article files.
 * <p>
 * This is a singleton class.
 */
public final class XmlStructureChecks extends ResultReporter {
    /**
     * Rule code to settings, loaded once from the JSON resource.
     */
    private final Map<String, Object> config;
    private static XmlStructureChecks instance;


    private XmlStructureChecks() throws IOException {
        config = JsonUtils.loadResourceMap("config/xml/xml-content.json");
    }


    /**
     * duplicateId maps an id to its occurrence count. When the schema is not valid, one error is
     * reported for each id counted more than once, using the id string from config rather than a
     * fixed code.
     */
    public final void checkDuplicateId(final Boolean schemaValidity, final Map<String, Integer> duplicateId, final Map<String, String> suppressions) {
        if (suppressions.containsKey("XML509")) {
            return;
        }

        Map<String, String> xml509 = ArgumentReader.asStringMap(config.get("XML509"));
        // schemaValidity is unboxed, so null throws NullPointerException.
        if (!schemaValidity) {
            for (Object object : duplicateId.keySet()) {
                if (duplicateId.get(object) > 1) {
                    String message = xml509.get("message");
                    reportError(xml509.get("id"), xml509.get("type"), message, "1:1");
                }
            }
        }
    }


    public final void checkMimeType(final String mimeType, final Map<String, String> suppressions) {
        if (suppressions.containsKey("XML504")) {
            return;
        }

        Map<String, String> xml504 = ArgumentReader.asStringMap(config.get("XML504"));
        if (mimeType.equals(xml504.get("mime-type"))) {
            // The location is the fixed text "unknown" because no position in the file applies.
            reportError(xml504.get("id"), xml504.get("type"), xml504.get("message"), "unknown");
        }
    }


    /**
     * Validates a declared entity against the entity-list map from name to expected file name. A
     * name not in the list is reported under the config id. For a listed name, the file name and
     * parent directory must both match. For example, "media/fig1.jpg" has the file name "fig1.jpg"
     * and the parent "media", which must equal entityValue.
     */
    public final void checkEntityFile(
            final Boolean entityReference,
            final String entityName,
            final String entitySystemName,
            final String entityValue,
            final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("XML505")) {
            return;
        }

        Map<String, Object> subCheckConfig = ArgumentReader.asObjectMap(config.get("XML505"));
        Map<String, String> entityNameSystemNameMap = ArgumentReader.asStringMap(subCheckConfig.get("entity-list"));
        // The entityReference flag is read only after the suppression test and the config lookup.
        // When it is true the method returns with nothing reported.
        if (entityReference) {
            return;
        }
        String message = (String) subCheckConfig.get("message");

        // At most one error is reported per call, because each failing branch returns straight
        // away.
        if (entityNameSystemNameMap.containsKey(entityName)) {
            if (!entityNameSystemNameMap.get(entityName).equals(new File(entitySystemName).getName())
                    || !entitySystemName.endsWith(new File(entitySystemName).getName())) {
                reportError("XML505", subCheckConfig.get("type").toString(), message, "1:1");
                return;
            }
            // For a system name with no directory part, getParent returns null, equals gives false
            // and the error is reported.
            if (!entityValue.equals(new File(entitySystemName).getParent())) {
                reportError("XML505", subCheckConfig.get("type").toString(), message, "1:1");
                return;

            }
        } else {
            reportError(subCheckConfig.get("id").toString(), subCheckConfig.get("type").toString(), message, "1:1");
        }
        return;
    }


    public final void checkUrls(
            final File xmlArticleFile,
            final Map<String, String> suppressions
    ) {
        // Loaded before the try block. The XML510 suppression only skips the per-token XML510 test
        // further down; the URL checks still run.
        Map<String, String> xml510 = ArgumentReader.asStringMap(config.get("XML510"));

        try {
            XmlHelper xmlHelper = new XmlHelper();
            Document document = xmlHelper.parse(xmlArticleFile);
            ArticleXmlChecker articleXmlChecker = new ArticleXmlChecker();
            // Collects the text of every e-address element whose type attribute is "url", in any
            // namespace.
            NodeList nodeList = articleXmlChecker.evaluateNodeList(
                    "descendant::*:e-address[@type='url']",
                    document.getDocumentElement()
            );
            List<String> validURLs = new ArrayList<String>();
            List<String> invalidURLs = new ArrayList<String>();

            for (int k = 0; k < nodeList.getLength(); k++) {
                try {
                    String urlStr = "";
                    // The scheme is rewritten only for the validity test, since java.net.URL has
                    // no default handler for ftps and would throw MalformedURLException. The
                    // original text is what gets stored.
                    if (nodeList.item(k).getTextContent().startsWith("ftps:")) {
                        urlStr = nodeList.item(k).getTextContent().replace("ftps:", "ftp:");
                    } else {
                        urlStr = nodeList.item(k).getTextContent();
                    }
                    new URL(urlStr).toURI();
                    validURLs.add(nodeList.item(k).getTextContent());
                } catch (MalformedURLException e) {
                    invalidURLs.add(nodeList.item(k).getTextContent());
                } catch (URISyntaxException e) {
                    invalidURLs.add(nodeList.item(k).getTextContent());
                }
            }

            // FileReader decodes with the platform default charset.
            try (LineNumberReader lnr = new LineNumberReader(new FileReader(xmlArticleFile))) {
            String currentline;

            while ((currentline = lnr.readLine()) != null) {
                // A Scanner splits on whitespace, so each "line" below is really one token. A URL
                // can be found only if it sits in the same space-free token as its closing tag.
                Scanner scanner = new Scanner(currentline);
                int charPosition = 0;

                while (scanner.hasNext()) {
                    String line = scanner.next();
                    // Re-decodes the token's default-charset bytes as UTF-8. When the platform
                    // charset is UTF-8, the token is unchanged.
                    line = new String(line.getBytes(), StandardCharsets.UTF_8);
                    // charPosition is the 1-based start column of the token, assuming one
                    // whitespace character between tokens. For the line "<a b>", the token "<a"
                    // starts at column 1, then 1 + 2 + 1 gives 4 for "b>".
                    charPosition += 1;

                    // Report ce:e-address values that are not valid URIs, lack an allowed scheme
                    // or contain a part that is too short.
                    if (line.contains("</ce:e-address>")) {
                        if (!invalidURLs.isEmpty()) {
                            if (!suppressions.containsKey("ELA503")) {

                                for (int m = 0; m < invalidURLs.size(); m++) {
                                    // The URL must sit between '>' and '<' inside this token. The
                                    // break limits ELA503 to one report per token.
                                    if (line.contains(">" + invalidURLs.get(m) + "<")) {
                                        reportError(
                                                "ELA503",
                                                "ERROR",
                                                "The URL used in 'ce:e-address' is not encoded according to URI rules.",
                                                String.valueOf(lnr.getLineNumber()) + ":" + String.valueOf(charPosition + line.indexOf(">") + 1)
                                        );
                                        break;
                                    }
                                }
                            }
                        }
                        if (!validURLs.isEmpty()) {
                            // These flags limit ELA504a and ELA504b to one report each per token,
                            // even if several valid URLs match it.
                            boolean reportingStarted1 = false;
                            boolean reportingStarted2 = false;

                            for (int n = 0; n < validURLs.size(); n++) {

                                if (line.contains(">" + validURLs.get(n) + "<")) {
                                    if (!suppressions.containsKey("ELA504a")) {
                                        if (!reportingStarted1) {
                                            // Scheme portion of URL
                                            if (!validURLs.get(n).startsWith("http://") && !validURLs.get(n).startsWith("https://")
                                                    && !validURLs.get(n).startsWith("ftp://") && !validURLs.get(n).startsWith("ftps://")
                                                    || validURLs.get(n).contains(":///")) {
                                                String findingLocation = String.valueOf(lnr.getLineNumber()) + ":" + String.valueOf(charPosition + line.indexOf(">") + 1);
                                                reportError("ELA504a", "ERROR", "The URL \"" + validURLs.get(n) + "\" must begin with 'http://', 'https://', 'ftp://' or 'ftps://'.", findingLocation);
                                                reportingStarted1 = true;
                                            }
                                        }
                                    }
                                    // Slash- and dot-separated parts of URL
                                    if (!suppressions.containsKey("ELA504b")) {
                                        if (!reportingStarted2) {
                                            if (validURLs.get(n).contains(".")) {
                                                String[] slashData = validURLs.get(n).split("\\/");
                                                for (int l = 0; l < slashData.length; l++) {
                                                    if (slashData[l].length() != 0) {
                                                        String[] dotData = slashData[l].split("\\.");
                                                        for (int m = 0; m < dotData.length; m++) {
                                                            if (dotData[m].length() < 2 && !reportingStarted2) {
                                                                String findingLocation = String.valueOf(lnr.getLineNumber()) + ":" + String.valueOf(charPosition + line.indexOf(">") + 1);
                                                                reportError("ELA504b", "WARNING", "The URL \"" + validURLs.get(n) + "\" is not valid.", findingLocation);
                                                                reportingStarted2 = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String findingLocation = String.valueOf(lnr.getLineNumber()) + ":" + String.valueOf(charPosition + line.indexOf(">") + 1);
                                                reportError("ELA504b", "WARNING", "The URL \"" + validURLs.get(n) + "\" is not valid.", findingLocation);
                                                reportingStarted2 = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!suppressions.containsKey("XML510")) {
                        // Wrap pattern matches in semicolons before testing the token against the sub-pattern
                        line = line.replaceAll(xml510.get("pattern"), ";$1;");
                        if (line.matches(xml510.get("sub-pattern"))) {
                            reportError(
                                    xml510.get("id"),
                                    xml510.get("type"),
                                    xml510.get("message"),
                                    String.valueOf(lnr.getLineNumber()) + ":" + String.valueOf(charPosition + line.indexOf("&"))
                            );
                        }
                    }
                    // Advances the column estimate by the length of the token after any XML510
                    // rewrite.
                    charPosition = charPosition + line.length();
                }

                scanner.close();
            }
            }
        } catch (FileNotFoundException e) {
            // Any failure while parsing or reading is reported as a single "Exception" error with
            // no location, and the rest of the file is not checked.
            reportError("Exception", "ERROR", e.getMessage());
        } catch (IOException e) {
            reportError("Exception", "ERROR", e.getMessage());
        } catch (Exception e) {
            reportError("Exception", "ERROR", e.getMessage());
        }
    }


    /**
     * Lazy creation without synchronization; the first call loads the JSON config.
     */
    public static XmlStructureChecks getInstance() throws IOException {
        if (instance == null) {
            instance = new XmlStructureChecks();
        }
        return instance;
    }
}
