/*
 * Renders by replacing ${name} placeholders in the input with values looked up in the map, using
 * commons-lang StrSubstitutor.
 */
package com.valronor.vtool.template;

import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public final class SubstitutorRenderer implements TemplateRenderer {
    @Override
    public final String render(final String input, final Map<String, ?> substitutionContext) {
        // No argument checks are made here, and placeholders with no matching key are left in the
        // text unchanged.
        return StrSubstitutor.replace(input, substitutionContext);
    }
}
