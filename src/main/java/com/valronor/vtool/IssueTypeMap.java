package com.valronor.vtool;

import java.util.HashMap;

/**
 * Maps one-letter issue type codes to names; lookups are case-sensitive.
 */
final class IssueTypeMap extends HashMap<String, String> {

  IssueTypeMap(ArticleXmlChecker articleXmlChecker) {
    super();
    put("S", "Supplement");
    put("I", "Index");
    put("P", "Part");
  }
  
}
