/*
 * Jackson binding for one mnf:CO entry: a few string metadata keys, a nested MNFGraph under
 * eds:graph, a string list under @bph_items, and a catch-all map that keeps unknown keys so they
 * are not lost when a read object is written back.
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

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({
    "@type",
    "@id",
    "ecm:identifier",
    "dct:type",
    "dct:subtype",
    "prism:aggregationType",
    "dct:title",
    "eds:graph",
    "@bph_items"
})
public class MNFHasCO {
    // Defaults to mnf:CO, so the key is written even when the caller never sets it; a value read
    // from JSON replaces it.
    @JsonProperty("@type")
    private String type="mnf:CO";
    @JsonProperty("@id")
    private String id;
    @JsonProperty("ecm:identifier")
    private String ecmIdentifier;
    @JsonProperty("dct:type")
    private String dctType;
    @JsonProperty("dct:subtype")
    private String dctSubtype;
    @JsonProperty("prism:aggregationType")
    private String prismAggregationType;
    @JsonProperty("dct:title")
    private String dctTitle;
    // Starts as a fresh MNFGraph, so callers can add to its requirement set without a null check.
    @JsonProperty("eds:graph")
    private MNFGraph edsGraph = new MNFGraph();
    // Starts empty, so the getter returns null only if null is set explicitly or read from JSON.
    @JsonProperty("@bph_items")
    private List<String> bph_items = new ArrayList<>();
    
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

    @JsonProperty("ecm:identifier")
    public String getEcmIdentifier() {
        return ecmIdentifier;
    }

    @JsonProperty("ecm:identifier")
    public void setEcmIdentifier(String ecmIdentifier) {
        this.ecmIdentifier = ecmIdentifier;
    }

    @JsonProperty("dct:type")
    public String getDctType() {
        return dctType;
    }

    @JsonProperty("dct:type")
    public void setDctType(String dctType) {
        this.dctType = dctType;
    }

    @JsonProperty("dct:subtype")
    public String getDctSubtype() {
        return dctSubtype;
    }

    @JsonProperty("dct:subtype")
    public void setDctSubtype(String dctSubtype) {
        this.dctSubtype = dctSubtype;
    }

    @JsonProperty("prism:aggregationType")
    public String getPrismAggregationType() {
        return prismAggregationType;
    }

    @JsonProperty("prism:aggregationType")
    public void setPrismAggregationType(String prismAggregationType) {
        this.prismAggregationType = prismAggregationType;
    }

    @JsonProperty("dct:title")
    public String getDctTitle() {
        return dctTitle;
    }

    @JsonProperty("dct:title")
    public void setDctTitle(String dctTitle) {
        this.dctTitle = dctTitle;
    }

	@JsonProperty("eds:graph")
	public MNFGraph getEdsGraph() {
		return edsGraph;
	}

	@JsonProperty("eds:graph")
	public void setEdsGraph(MNFGraph edsGraph) {
		this.edsGraph = edsGraph;
	}
	
	// The accessor names differ from both the field and the key; the @JsonProperty annotations,
	// not the bean names, bind them to @bph_items. The getter returns the live list, so additions
	// made through it appear in the output.
	@JsonProperty("@bph_items")
	public List<String> getPtsBphPii() {
		return bph_items;
	}

	@JsonProperty("@bph_items")
	public void setPtsBphPii(List<String> bph_items) {
		this.bph_items = bph_items;
	}
	
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Receives every key that matches no declared property; when a key repeats, only its last
    // value is kept.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
