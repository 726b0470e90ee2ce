/*
 * Jackson binding for a graph object whose one named key is dct:requires; any other key read from
 * JSON lands in additionalProperties and is written back beside it at the same level.
 */
package com.valronor.vtool.manifest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * NON_NULL drops dct:requires only when it is set to null; the default empty set is still written
 * as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "dct:requires"
})
public class MNFGraph {

    // Because this is a HashSet, repeated entries collapse to one on read and their order is not
    // kept.
    @JsonProperty("dct:requires")
    private Set<String> dctRequires = new HashSet<String>();
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("dct:requires")
    public Set<String> getDctRequires() {
        return dctRequires;
    }

    @JsonProperty("dct:requires")
    public void setDctRequires(Set<String> dctRequires) {
        this.dctRequires = dctRequires;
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
