/*
 * One validation result, bound by JAXB as a result element whose id, type and position are
 * attributes and whose message is a child element. Field access means binding reads the fields
 * directly rather than through the accessors.
 */
package com.valronor.vtool.result;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ValidationResult {
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "type")
    private String type;
    @XmlElement(name = "message")
    private String message;
    /**
     * ResultReporter fills this with the message id, which is empty for the three-argument
     * reportError.
     */
    @XmlAttribute(name = "position")
    private String position;
    
    public final String getId() {
        return this.id;
    }
    
    public final void setId(final String id) {
        this.id = id;
    }
    
    public final String getType() {
        return this.type;
    }
    
    public final void setType(final String type) {
        this.type = type;
    }
    
    public final String getMessage() {
        return this.message;
    }
    
    public final void setMessage(final String message) {
        this.message = message;
    }
    
    public final String getPosition() {
        return this.position;
    }
    
    public final void setPosition(final String position) {
        this.position = position;
    }
}
