/*
 * Jackson binding for one mnf:ServiceOutput: an id, an attribution string and two child lists,
 * files as MNFHasFile and CO entries as MNFHasCO, which MNFManifest collects under
 * mnf:hasServiceOutput. Unknown keys are held in additionalProperties and written back at the same
 * level.
 */
package com.valronor.vtool.manifest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This uses NON_NULL, not NON_EMPTY, so the two child lists are written as [] even when nothing
 * was added; only a null list is dropped.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "@type",
    "@id",
    "prov:wasAttributedTo",
    "mnf:hasFile",
    "mnf:hasCO"
})
public class MNFHasServiceOutput {

    // Defaults to mnf:ServiceOutput, so the key appears even if it is never set.
    @JsonProperty("@type")
    private String type="mnf:ServiceOutput";
    @JsonProperty("@id")
    private String id;
    @JsonProperty("prov:wasAttributedTo")
    private String provWasAttributedTo;
    // Both child lists start empty, so callers can append through the getters, which return the
    // live lists, without a null check.
    @JsonProperty("mnf:hasFile")
    private List<MNFHasFile> mnfHasFile = new ArrayList<MNFHasFile>();
    @JsonProperty("mnf:hasCO")
    private List<MNFHasCO> mnfHasCO = new ArrayList<MNFHasCO>();
    
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("@type")
    public String getType() {
        return type;
    }

    @JsonProperty("@type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("@id")
    public String getId() {
        return id;
    }

    @JsonProperty("@id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("prov:wasAttributedTo")
    public String getProvWasAttributedTo() {
        return provWasAttributedTo;
    }

    @JsonProperty("prov:wasAttributedTo")
    public void setProvWasAttributedTo(String provWasAttributedTo) {
        this.provWasAttributedTo = provWasAttributedTo;
    }

    @JsonProperty("mnf:hasFile")
    public List<MNFHasFile> getMnfHasFile() {
        return mnfHasFile;
    }

    // Replaces the list reference without copying the contents, so later changes to the passed
    // list show up here.
    @JsonProperty("mnf:hasFile")
    public void setMnfHasFile(List<MNFHasFile> mnfHasFile) {
        this.mnfHasFile = mnfHasFile;
    }

    @JsonProperty("mnf:hasCO")
    public List<MNFHasCO> getMnfHasCO() {
        return mnfHasCO;
    }

    @JsonProperty("mnf:hasCO")
    public void setMnfHasCO(List<MNFHasCO> mnfHasCO) {
        this.mnfHasCO = mnfHasCO;
    }

	@JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
