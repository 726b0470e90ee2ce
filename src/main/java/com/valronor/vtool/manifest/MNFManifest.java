/*
 * Jackson binding for the top-level manifest: a signature, the fixed mnf:Manifest type, an
 * @context list, a title and the list of MNFHasServiceOutput entries that hold the file and CO
 * records. Unknown top-level keys go to additionalProperties and are written back beside the
 * declared ones.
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
@JsonPropertyOrder({ "vtl:signature", "@type", "@context", "dct:title", "mnf:hasServiceOutput" })
public class MNFManifest {

	@JsonProperty("vtl:signature")
	private String signature;
	@JsonProperty("@type")
	private String type = "mnf:Manifest";
	// Entries are untyped, so both strings and nested objects from the input are kept in whatever
	// form Jackson reads them.
	@JsonProperty("@context")
	private List<Object> context = new ArrayList<>();
	@JsonProperty("mnf:hasServiceOutput")
	private List<MNFHasServiceOutput> mnfHasServiceOutput = new ArrayList<MNFHasServiceOutput>();

	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	@JsonProperty("vtl:signature")
	public String getSignature() {
		return signature;
	}

	@JsonProperty("vtl:signature")
	public void setSignature(String signature) {
		this.signature = signature;
	}

	@JsonProperty("@type")
	public String getType() {
		return type;
	}

	@JsonProperty("@type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("@context")
	public List<Object> getContext() {
		return context;
	}

	@JsonProperty("@context")
	public void setContext(List<Object> context) {
		this.context = context;
	}

	@JsonProperty("mnf:hasServiceOutput")
	public List<MNFHasServiceOutput> getMnfHasServiceOutput() {
		return mnfHasServiceOutput;
	}

	@JsonProperty("mnf:hasServiceOutput")
	public void setMnfHasServiceOutput(List<MNFHasServiceOutput> mnfHasServiceOutput) {
		this.mnfHasServiceOutput = mnfHasServiceOutput;
	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	@JsonProperty("dct:title")
	private String title;

	@JsonProperty("dct:title")
	public String getTitle() {
		return title;
	}

	@JsonProperty("dct:title")
	public void setTitle(String title) {
		this.title = title;
	}
	

}
