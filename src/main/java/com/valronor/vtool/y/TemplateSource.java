package com.valronor.vtool.y;

/**
 * Handles access to the template string.
 */
public interface TemplateSource {

  /**
   * Gets the template.
   *
   * @return the template
   */
  String getTemplate();

}
