/*
 * Keeps parse-wide settings and collected state in one shared ParserSettings instance obtained
 * through getInstance. Sets start as null and are created on first access; maps start empty, while
 * errors, schemas and schema rules stay null until their setters run. reset empties the
 * per-document collections so the same instance can be reused. Setters replace whole maps with the
 * caller's own objects.
 */
package com.valronor.vtool.settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParserSettings {

    private ParserSettings() {
    }

    /**
     * SettingsHolder is initialized on the first call, and the JVM initializes a class once, so
     * every call returns the same object.
     */
    public static ParserSettings getInstance() {
        return SettingsHolder.instance;
    }

    private String documentName = "";
    private int level = 0;
    /**
     * The four sets below stay null until their getter creates them, and reset returns them to
     * null.
     */
    private Set<String> pendingIds = null;
    private Set<String> allowedTags = null;
    private Set<String> excludedNames = null;
    private Set<String> seenElements = null;
    private Map<String, String> entities = new HashMap<>();
    private Map<String, String> attributes = new HashMap<>();
    private Map<String, String> namespaces = new HashMap<>();
    private Map<String, String> roles = new HashMap<>();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> properties = new HashMap<>();
    private Map<String, String> metadata = new HashMap<>();
    /**
     * Null until setErrors is called, so getErrors can return null.
     */
    private List<String> errors;
    /**
     * Boxed value: whatever is passed to the setter, null included, is returned as is, and
     * unboxing a null throws NullPointerException.
     */
    private Boolean skosCheckPending = Boolean.FALSE;
    private Map<String, Map<String, String>> schemas = null;
    private Map<String, List<Map<String, List<String>>>> schemaRules = null;

    /**
     * Returns the same set on later calls until reset, which makes the next call create a new
     * empty one; a reference taken earlier keeps its old contents.
     */
    public final Set<String> getSeenElements() {
        if (seenElements == null) {
            seenElements = new HashSet<>();
        }
        return seenElements;
    }

    public final Set<String> getExcludedNames() {
        if (excludedNames == null) {
            excludedNames = new HashSet<>();
        }
        return excludedNames;
    }

    public final Set<String> getAllowedTags() {
        if (allowedTags == null) {
            allowedTags = new HashSet<>();
        }
        return allowedTags;
    }

    public final Map<String, String> getDefaults(){
        return defaults;
    }
    public final Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * Stores the caller's map itself, so later changes made through either reference are shared.
     */
    public final void setNamespaces(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    public final Map<String, String> getAttributes() {
        return attributes;
    }
    public final void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
    public final Map<String, String> getProperties() {
        return properties;
    }
    public final void addProperty(String key, String value){
        this.properties.put(key,value);
    }
    /**
     * Only these fields are cleared. Document name, level, the SKOS flag, errors, schemas, schema rules,
     * namespaces, attributes and defaults survive a reset. Maps are cleared in place, so a map
     * passed to setEntities is emptied too.
     */
    public final void reset() {
        seenElements = null;
        properties.clear();
        metadata.clear();
        entities.clear();
        roles.clear();
        allowedTags = null;
        pendingIds = null;
        excludedNames = null;
    }
    /**
     * Untyped set, so callers get no element type checking.
     */
    public final Set getPendingIds() {
        if (pendingIds == null) {
            pendingIds = new HashSet();
        }
        return pendingIds;
    }
    public final Map<String, String> getMetadata() {
        return metadata;
    }
    public final void addMetadata(String key, String value) {
        metadata.put(key, value);
    }
    public final List<String> getErrors() {
        return errors;
    }
    public final void setErrors(List<String> errors) {
        this.errors = errors;
    }
    public final void setDocumentName(String name) {
        this.documentName = name;
    }
    public final String getDocumentName() {
        return documentName;
    }
    public final Map<String, String> getEntities() {
        return entities;
    }
    public final void setEntities(Map<String, String> entities){
        this.entities = entities;
    }
    public final Boolean isSkosCheckPending() {
        return skosCheckPending;
    }
    public final void setSkosCheckPending(Boolean skosCheckPending) {
        this.skosCheckPending = skosCheckPending;
    }
    public final Map<String, Map<String, String>> getSchemas() {
        return schemas;
    }
    /**
     * Each schema key maps to a list of rule maps, each naming lists of strings.
     */
    public final Map<String, List<Map<String, List<String>>>> getSchemaRules (){
        return schemaRules;
    }

    public final void setSchemas(Map<String, Map<String, String>> schemas) {
        this.schemas = schemas;
    }
    public final void setSchemaRules(Map<String, List<Map<String, List<String>>>> schemaRules) {
        this.schemaRules = schemaRules;
    }
    public final void setLevel(int level) {
        this.level = level;
    }
    public final int getLevel() {
        return this.level;
    }
    public final Map<String, String> getRoles() {
        return roles;
    }

    // Lets the holder class create the single instance.
    ParserSettings(byte marker) {
        this();
    }
}
