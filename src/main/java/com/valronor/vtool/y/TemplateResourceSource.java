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
    InputStream resourceStream = ResourceLoader.openResource("config/template/inventory.template");
    String template = null;
    try {
      // A read failure yields null rather than an exception, so callers may receive a null
      // template.
      template = IOUtils.toString(resourceStream, "UTF-8");
    } catch (IOException ioe) {
      template = null;
    }
    return template;
  }

}
