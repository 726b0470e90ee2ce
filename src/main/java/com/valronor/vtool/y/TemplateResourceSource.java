/*
 * Reads the inventory template from the config/template/inventory.template resource as UTF-8 text;
 * an IOException while opening or reading it yields null.
 */
package com.valronor.vtool.y;

import com.valronor.vtool.resources.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Template source from resource.
 *
 */
public final class TemplateResourceSource implements TemplateSource {

  @Override
  public final String getTemplate() {
    String template = null;
    // Try-with-resources closes the stream even when reading fails.
    try (InputStream resourceStream =
        ResourceLoader.openResource("config/template/inventory.template")) {
      template = IOUtils.toString(resourceStream, "UTF-8");
    } catch (IOException ioe) {
      template = null;
    }
    return template;
  }

}
