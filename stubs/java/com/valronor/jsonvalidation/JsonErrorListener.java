/*
 * Stand-in for com.valronor.jsonvalidation.JsonErrorListener of the maker's JSON validation
 * library, which no registry serves. It holds only the callbacks vtool implements.
 */
package com.valronor.jsonvalidation;

public interface JsonErrorListener {

  void jsonError(String checkId, String message, String xpath, String jsonPath);

  void parserError(String type, String errorData, String filePath, String failedValue);

  void warning(String checkId, String message, String xpath, String jsonPath);
}
