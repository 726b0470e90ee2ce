/*
 * Stand-in for com.valronor.jsonvalidation.JsonParser of the maker's JSON validation library,
 * which no registry serves. It parses a JSON document and checks it against a JSON schema
 * (java-json-tools json-schema-validator), reporting each problem to the JsonErrorListener.
 * The maker's rule sets are not served, so the invokeCheck calls run no checks.
 */
package com.valronor.jsonvalidation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.File;
import java.io.IOException;

public class JsonParser {

  private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private JsonErrorListener listener;

  public void setErrorListener(final JsonErrorListener errorListener) {
    this.listener = errorListener;
  }

  /**
   * Parses the file; a syntax error is reported as a parser error at "line:column".
   *
   * @return true when the file holds one well-formed JSON value
   */
  public boolean validateJson(final File json) {
    try {
      JsonNode node = mapper.readTree(json);
      if (node == null || node.isMissingNode()) {
        listener.parserError("parser-error", "No JSON content", "1:1", json.getPath());
        return false;
      }
      return true;
    } catch (JsonProcessingException e) {
      String position = e.getLocation() == null ? "" : e.getLocation().getLineNr() + ":" + e.getLocation().getColumnNr();
      listener.parserError("parser-error", e.getOriginalMessage(), position, json.getPath());
    } catch (IOException e) {
      listener.parserError("parser-error", e.getMessage(), "", json.getPath());
    }
    return false;
  }

  /**
   * Checks the file against the JSON schema; each schema violation is reported as a "json-schema"
   * error located at the JSON pointer of the offending value.
   */
  public void validateAgainstSchema(final File json, final File schemaFile) throws ProcessingException, IOException {
    JsonSchema schema = JsonSchemaFactory.byDefault().getJsonSchema(JsonLoader.fromFile(schemaFile));
    ProcessingReport report = schema.validate(JsonLoader.fromFile(json), true);
    for (ProcessingMessage message : report) {
      JsonNode instance = message.asJson().path("instance").path("pointer");
      String pointer = instance.isMissingNode() ? "" : instance.asText();
      if (message.getLogLevel().compareTo(LogLevel.ERROR) >= 0) {
        listener.jsonError("json-schema", message.getMessage(), pointer, pointer);
      } else if (message.getLogLevel() == LogLevel.WARNING) {
        listener.warning("json-schema", message.getMessage(), pointer, pointer);
      }
    }
  }

  public void invokeCheck(final File json, final String checkSet) {
  }

  public void invokeCheck(final File json, final File vocabularyConfig, final String schemaName) {
  }

  public void invokCheck(final String jsonText, final String checkSet) {
  }
}
