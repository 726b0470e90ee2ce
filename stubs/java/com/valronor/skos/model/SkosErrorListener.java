/*
 * Stand-in for com.valronor.skos.model.SkosErrorListener of the maker's SKOS library, which no
 * registry serves: the callback through which SkosParser reports what it finds.
 */
package com.valronor.skos.model;

public interface SkosErrorListener {

  void skosError(String errorUri, String instruction, String elementDesc);

  void parserError(String errorUri, String instruction, String elementDesc);

  void warning(String warnUri, String instruction, String elementDesc);
}
