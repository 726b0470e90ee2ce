/*
 * Contract for turning a template string and a name-to-value map into text.
 */
package com.valronor.vtool.template;

import java.util.Map;

public interface TemplateRenderer {
    String render(String template, Map<String, ?> context);
}
