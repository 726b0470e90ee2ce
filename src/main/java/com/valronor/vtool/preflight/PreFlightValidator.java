package com.valronor.vtool.preflight;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.util.JsonExtractor;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.rules.Outcome;
import com.valronor.vtool.rules.RuleChecker;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The Pre Flight Validator class allows to validate the json with set of rules
 * provided.
 */
public final class PreFlightValidator extends ResultReporter {

    /** Configuration Rules parsed from JSON Rule Config. */
    private final Map<String, Object> config;

    /** Current file path */
    private final String filePath;

    /** Evaluates the rules against the parsed json */
    private RuleChecker ruleEvaluator;

    /**
     * Public constructor
     *
     * @param jsonPath : Path of the json file
     * @throws IOException when the rule configuration cannot be read
     */
    public PreFlightValidator(final String jsonPath) throws IOException {

        // The path is only stored here; the file is first read by validate, so a missing or
        // unreadable file surfaces there and not from the constructor.
        this.filePath = jsonPath;

        // Each top-level value of this configuration must be a map with "id" and "rules", may hold
        // "condition", and needs "type" and "message" for any rule set that can fail.
        this.config = JsonUtils.loadResourceMap("config/json/pre-flight.json");
    }

    /**
     * Validate the current json against current rules and report them.
     *
     * @param metaData : options, including the ids of rules to skip
     */
    public final void validate(Map<String, String> metaData) throws NoSuchAlgorithmException {

        Object jsonObject = null;

        try {
            String jsonContent = FileUtils.readFileToString(new File(this.filePath), "UTF-8");
            jsonObject = JsonExtractor.parse(jsonContent);

        } catch (IOException e) {
            // A read or parse failure is reported under the id "json-parser" and ends validation
            // before the manifest is updated or any rule set runs.
            this.reportError("json-parser", "ERROR", e.getMessage());

            // Stop validation process if json parser fails
            return;
        }

        final File currentFile = new File(this.filePath);

        // Add JSON file contents to final manifest
        ManifestBuilder.getInstance().addJsonMetadata(currentFile, metaData.get("apollo-service"));

        this.ruleEvaluator = new RuleChecker(jsonObject);

        // Rule sets run in the iteration order of the configuration map's key set.
        for (String key : this.config.keySet()) {
            Map<String, Object> ruleSet = ArgumentReader.asObjectMap(this.config.get(key));

            String ruleName = ruleSet.get("id").toString();
            // A rule set is skipped when its id appears as a key in metaData; the value under that
            // key is never read.
            if (!metaData.containsKey(ruleName)) {
                List<Map<String, Object>> rules = (List<Map<String, Object>>) ruleSet.get("rules");
                String condition = null;

                if (ruleSet.containsKey("condition")) {
                    condition = ruleSet.get("condition").toString();
                }

                // Java evaluates arguments left to right, so the error count is read only after
                // this rule set has been evaluated.
                this.reportOutcome(
                        this.ruleEvaluator.evaluateAll(rules, condition),
                        this.ruleEvaluator.getErrorCount(), ruleSet);
            }
        }
    }

    /**
     * If there are errors then report the outcome.
     *
     * @param outcome : result of the rule set evaluation
     * @param errorCount : number of errors found
     * @param ruleSet : the evaluated rule set
     */
    private void reportOutcome(Outcome outcome, int errorCount, Map<String, Object> ruleSet) {

        // Report each error, if multiple errors occurred in array like pattern
        if ((errorCount > 0) && (outcome.equals(Outcome.error))) {
            // An error outcome with a count of N gives N identical reports, e.g. a count of 3
            // gives three entries with the same id, type and message; a non-error outcome reports
            // nothing whatever the count.
            for (int i = 0; i < errorCount; i++) {
                this.reportError(
                        ruleSet.get("id").toString(),
                        ruleSet.get("type").toString(),
                        ruleSet.get("message").toString(),
                        "");
            }
        }

        // Report the errors, if it occurred in simple pattern
        if (outcome.equals(Outcome.error) && errorCount == 0) {
            // An error outcome with a zero count still gives exactly one report.
            this.reportError(
                    ruleSet.get("id").toString(),
                    ruleSet.get("type").toString(),
                    ruleSet.get("message").toString(),
                    "");
            return;
        }
    }
}
