/*
 * Runs warning checks on dataset entity system names, plus one pattern test, using rule settings
 * (uri, pattern, message, type) read from a JSON resource map loaded once in the constructor.
 * Callers pass the entity type, its system name and a suppressions map. A suppressed rule code
 * returns before any config lookup. Otherwise the name's parent-directory path is derived and must
 * fully match the configured regex, and a failure goes to the inherited reportWarning. getInstance
 * lazily builds one shared object, although the constructor is public too.
 */
package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;

import java.io.IOException;
import java.util.Map;

/**
 * Implementation of contrast checker(CON)
 */
public final class ContrastChecks extends ResultReporter {
    /**
     * Rule code to settings map, for example "CON-CON030" to its uri, pattern, message and type
     * entries.
     */
    private final Map<String, Object> config;
    private static ContrastChecks instance;

    public ContrastChecks() throws IOException {
        config = JsonUtils.loadResourceMap("config/xml/contrast-checks.json");
    }


    public final void checkDatasetUri(final String entityType, final String entitySystemName, final Map<String, String> suppressions) {
        if (suppressions.containsKey("CON-CON030")) {
            return;
        }

        Map<String, String> con030 = ArgumentReader.asStringMap(config.get("CON-CON030"));
        // Only datasets under the configured uri prefix are tested, and names containing "opsbank"
        // or "/ew-xcr/" are skipped, as are configs whose uri itself ends in "/ew-xcr/".
        if (entityType.equals("dataset") && !entitySystemName.contains("opsbank")
                && entitySystemName.startsWith(con030.get("uri").toString()) && !entitySystemName.contains("/ew-xcr/")
                && !con030.get("uri").toString().endsWith("/ew-xcr/")) {
            // Drops the last path segment but keeps its slash, so "a/b/c.xml" becomes "a/b/". A
            // name with no slash is left unchanged.
            String parentDir = entitySystemName.replaceFirst("/[^/]*$", "/");
            // String.matches needs the whole parent path to match, not just a substring.
            if (!parentDir.matches(con030.get("pattern"))) {
                String message = con030.get("message").toString();
                reportWarning("CON-CON030", con030.get("type"), message, "1:1");
            }
        }

    }


    public final void checkArchiveDatasetUri(final String entityType, final String entitySystemName, final Map<String, String> suppressions) {
        if (suppressions.containsKey("CONA-CON030")) {
            return;
        }

        Map<String, String> cona030 = ArgumentReader.asStringMap(config.get("CONA-CON030"));
        // Unlike the CON rule, this one is also skipped when the suppressions map holds the key
        // "EWXOCS".
        if (entityType.equals("dataset") && entitySystemName.startsWith(cona030.get("uri").toString()) && !suppressions.containsKey("EWXOCS")) {
            String parentDir = entitySystemName.replaceFirst("/[^/]*$", "/");
            if (!parentDir.matches(cona030.get("pattern"))) {
                String message = cona030.get("message").toString();
                reportWarning("CONA-CON030", cona030.get("type"), message, "1:1");
            }
        }

    }


    /**
     * Returns true only when the whole resultString matches the TTML-PARSER pattern from config.
     */
    public final boolean isLinked(final String resultString) {
        boolean ttmlParserOutput = false;
        Map<String, String> ttmlParser = ArgumentReader.asStringMap(config.get("TTML-PARSER"));
        if (resultString.matches(ttmlParser.get("pattern"))) {
            ttmlParserOutput = true;
        }
        return ttmlParserOutput;
    }


    /**
     * Lazy creation without synchronization, so concurrent first calls could each construct an
     * instance.
     */
    public static ContrastChecks getInstance() throws IOException {
        if (instance == null) {
            instance = new ContrastChecks();
        }
        return instance;
    }
}
