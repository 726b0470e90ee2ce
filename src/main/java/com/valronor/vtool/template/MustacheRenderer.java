/*
 * Renders a Mustache template string against a name-to-value map with the JMustache compiler,
 * compiling the template again on every call.
 */
package com.valronor.vtool.template;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.util.Map;

public final class MustacheRenderer implements TemplateRenderer {
    @Override
    public final String render(final String input, final Map<String, ?> substitutionContext) {
        // A null or empty template and a null context are both rejected with
        // IllegalArgumentException before compiling.
        if ((input == null) || "".equals (input)) {
            throw new IllegalArgumentException ("Input arguments cannot be null or empty");
        }
        if (substitutionContext == null) {
            throw new IllegalArgumentException("Input arguments cannot be null");
        }
        // A default compiler is built per call, and nothing is cached between calls.
        final Mustache.Compiler compiler = Mustache.compiler ();
        final Template template = compiler.compile(input);
        return template.execute (substitutionContext);
    }
}
