/*
 * Base for classes that report results: each report becomes a ValidationResult in the shared
 * registry, errors in one list and warnings in the other. Before storing, the given type may be
 * replaced by severityOverride, using the configuration node held in
 * Vtool.xmlSeverityChangeConfigNode.
 */
package com.valronor.vtool.result;

import com.valronor.vtool.Vtool;
import com.valronor.vtool.resources.XmlHelper;

public abstract class ResultReporter {
    
    /**
     * The message id is stored as the result's position.
     */
    public final void reportError(final String checkId, final String type, final String message, final String messageId) {
        String msgType = this.severityOverride(checkId, type), 
                msgInstructions = "";
        this.addEntry(checkId, msgType, message, messageId, msgInstructions);
    }
    
    /**
     * Same as the four-argument form with an empty message id.
     */
    public final void reportError(final String checkId, final String type, final String message) {
        String msgType = this.severityOverride(checkId, type), 
                msgId = "", 
                msgInstructions = "";
        this.addEntry(checkId, msgType, message, msgId, msgInstructions);
    }
    
    private static void addEntry(final String checkId, final String type, final String msg, final String msgId, final String msgInstructions) {
        final ValidationResult result = new ValidationResult();
        result.setId(checkId);
        result.setType(type);
        result.setMessage(msg);
        result.setPosition(msgId);
        RegistryHolder.INSTANCE.getErrors().add(result);
    }
    
    public final void reportWarning(final String checkId, final String type, final String message, final String messageId) {
        String msgType = this.severityOverride(checkId, type), 
                msgInstructions = "";
        final ValidationResult result = new ValidationResult();
        result.setId(checkId);
        result.setType(msgType);
        result.setMessage(message);
        result.setPosition(messageId);
        RegistryHolder.INSTANCE.getWarnings().add(result);
    }
    
    private static String severityOverride(final String checkId, String type) {
        if (Vtool.xmlSeverityChangeConfigNode != null) {
            XmlHelper.getInstance();
            // Each check's @id acts as a regular expression tested against checkId; a check with
            // id "html-.*" and message_type "warning" turns the type for "html-12" into "WARNING".
            final String severityOverride = XmlHelper.selectString(new StringBuilder("*:check[matches('").append(checkId).append("',@id)]/*:message_type").toString(), Vtool.xmlSeverityChangeConfigNode);
            // No config node or no matching text keeps the type passed in.
            if (severityOverride != null && !severityOverride.isEmpty()) {
                type = severityOverride.toUpperCase();
            }
        }
        return type;
    }
}
