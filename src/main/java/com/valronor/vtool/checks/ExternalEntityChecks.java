/*
 * Validates external entity declarations of an article against rules loaded from a JSON resource.
 * Each rule gives a message template, a type and sometimes a pattern. Most checks take an
 * entityNameTypes map from entity name to media type (such as "VIDEO" or "IMAGE") plus a
 * suppressions map. Message templates are filled by a SubstitutorRenderer from a per-entity values
 * map before being passed to the inherited reportError. XPath and regex tests go through
 * XmlHelper's static helpers. One instance is shared through getInstance.
 */
package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.template.SubstitutorRenderer;
import com.valronor.vtool.template.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of External Entity checks (ETE)
 */
public final class ExternalEntityChecks extends ResultReporter {
    private final Map<String, Object> config;
    /**
     * Taken from the shared XmlHelper instance in the constructor.
     */
    private XmlHelper parser;
    private static ExternalEntityChecks instance;
    /**
     * Fills placeholders in config message and pattern templates from a values map.
     */
    private TemplateRenderer resolver;


    private ExternalEntityChecks() throws IOException {
        config = JsonUtils.loadResourceMap("config/xml/external-entities.json");
        parser = XmlHelper.getInstance();
        resolver = new SubstitutorRenderer();
    }


    /**
     * The comparison is exact and case-sensitive, so any difference in case or whitespace is
     * reported.
     */
    public final void checkEntityNameMatch(final String entityNameText, final String entityNameSystem, final Map<String, String> suppressions) {
        if (suppressions.containsKey("ETE501")) {
            return;
        }

        Map<String, String> ete501 = ArgumentReader.asStringMap(config.get("ETE501"));
        if (!entityNameText.equals(entityNameSystem)) {
            String message = ete501.get("message");
            reportError("ETE501", ete501.get("type"), message, "1:1");
        }
    }


    /**
     * There is no early return. Each of the three sub-rules is suppressible on its own and
     * evaluated for every entity name.
     */
    public final void checkEntityNameLength(
            final File xmlArticleFile,
            final Map<String, String> entityNameTypes,
            final Map<String, String> suppressions
    ) {
        for (String entity : entityNameTypes.keySet()) {
            // Encoded spaces are decoded before the tests, so a name with "%20" is measured after
            // decoding and also trips the space rule.
            entity = entity.replaceAll("%20", " ");

            Map<String, String> valuesMap = new HashMap<String, String>();
            valuesMap.put("entitySystemName", entity);
            valuesMap.put("file", xmlArticleFile.getPath());

            // The length rule fires for empty names or names longer than 32 characters; a
            // 32-character name passes.
            if (!suppressions.containsKey("ETE502a") && (entity.length() == 0 || entity.length() > 32)) {
                Map<String, String> ete502a = ArgumentReader.asStringMap(config.get("ETE502a"));
                String message = resolver.render(ete502a.get("message"),valuesMap);
                reportError("ETE502a", ete502a.get("type"), message, "1:1");
            }

            // indexOf > 0 ignores a dot in the first position. "a.b" is reported, but ".ab" is
            // not.
            if (!suppressions.containsKey("ETE502c") && entity.indexOf(".") > 0) {
                Map<String, String> ete502c = ArgumentReader.asStringMap(config.get("ETE502c"));
                String message = resolver.render(ete502c.get("message"),valuesMap);
                reportError("ETE502c", ete502c.get("type"), message, "1:1");
            }

            // Checks the decoded name, so both literal spaces and "%20" sequences cause this
            // error.
            if (!suppressions.containsKey("ETE502d") && entity.indexOf(" ") != -1) {
                Map<String, String> ete502d = ArgumentReader.asStringMap(config.get("ETE502d"));
                String message = resolver.render(ete502d.get("message"),valuesMap);
                reportError("ETE502d", ete502d.get("type"), message, "1:1");
            }
        }
    }


    /**
     * Reports once when no entity in the map has the type "VIDEO"; an empty map therefore reports.
     */
    public final void checkVideoPresence(final Map<String, String> entityNameTypes, final Map<String, String> suppressions) {
        if (suppressions.containsKey("ETE505a")) {
            return;
        }

        Map<String, String> ete505a = ArgumentReader.asStringMap(config.get("ETE505a"));
        if (!entityNameTypes.containsValue("VIDEO")) {
            String message = ete505a.get("message");
            reportError("ETE505a", ete505a.get("type"), message, "1:1");
        }
    }


    /**
     * Same test as checkVideoPresence, but under rule ETE505b with its own message and type.
     */
    public final void checkVideoEntity(final Map<String, String> entityNameTypesMap, final Map<String, String> suppressions) {
        if (suppressions.containsKey("ETE505b")) {
            return;
        }

        Map<String, String> ete505b = ArgumentReader.asStringMap(config.get("ETE505b"));
        if (!entityNameTypesMap.containsValue("VIDEO")) {
            String message = ete505b.get("message");
            reportError("ETE505b", ete505b.get("type"), message, "1:1");
        }
    }


    /**
     * For each entity name, the pattern template is rendered with that name and tested against the
     * docEntInfo node. An entity with no match is reported with its name and the article file
     * path.
     */
    public final void checkEntityDeclared(
            final File xmlArticleFile,
            final Node docEntInfo,
            final Map<String, String> entityNameTypes,
            final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("ETE503")) {
            return;
        }

        Map<String, String> ete503 = ArgumentReader.asStringMap(config.get("ETE503"));

        boolean match;
        // Keys are cast to String for the values map.
        for(Object key: entityNameTypes.keySet()) {
            String regexText = ete503.get("pattern");

            Map<String, String> valuesMap = new HashMap<String, String>();
            valuesMap.put("entityName",(String)key);

            // The entity name is inserted into the regex unescaped, so regex metacharacters in a
            // name change the pattern.
            match = XmlHelper.matchesNode(resolver.render(regexText, valuesMap), docEntInfo);

            if (!match) {
                String message  = ete503.get("message");

                // The same map is reused for the message, so it is cleared first to drop the
                // entityName key.
                valuesMap.clear();
                valuesMap.put("externalEntity", (String)key);
                valuesMap.put("file", xmlArticleFile.getPath());

                message = resolver.render(message, valuesMap);
                reportError("ETE503", ete503.get("type"), message, "1:1");
            }
        }
    }


    public final void checkEntityParent(
            final Node docMain,
            final Map<String, String> entityNameTypes,
            final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("ETE504")) {
            return;
        }

        Map<String, String> ete504 = ArgumentReader.asStringMap(config.get("ETE504"));
        String xPathExpr = ete504.get("pattern") ;
        String regexText = ete504.get("sub-pattern") ;
        String attributeName = "@parent";

        NodeList nl = XmlHelper.selectNodes(xPathExpr, docMain);
        for (int i = 0; i < nl.getLength(); i++) {
            // "." gives the node's own string value, which is looked up as the entity name.
            String entityName =  XmlHelper.selectString(".", nl.item(i));
            String parentName = XmlHelper.selectString(attributeName, nl.item(i));
            if (parentName != null && parentName.matches(regexText)) {
                if (entityName != null && entityNameTypes.containsKey(entityName)) {
                    if (!entityNameTypes.get(entityName).equals("IMAGE")) {
                        String message = ete504.get("message");
                        Map<String, String> valuesMap = new HashMap<String, String>();
                        valuesMap.put("element", parentName);
                        message = resolver.render(message, valuesMap);
                        // This report uses the overload without a location, unlike the other
                        // checks here, which pass "1:1".
                        reportError("ETE504", ete504.get("type"), message);
                    }
                }
            }
        }
    }


    /**
     * Lazy creation without synchronization; the first call loads the JSON config and renderer.
     */
    public static ExternalEntityChecks getInstance() throws IOException {
        if (instance == null) {
            instance = new ExternalEntityChecks();
        }
        return instance;
    }
}
