/*
 * Jackson binding for one mnf:File entry, a flat record of file and article metadata: names and
 * paths, counts, size, page data, several identifier keys, format and physical dimensions. Every
 * field except type starts null, and the class-level NON_NULL rule means only values that were set
 * or read appear on output. Numbers use boxed types, so an absent value stays null and is omitted
 * instead of becoming zero. Keys with no declared property go through the any-setter into
 * additionalProperties and are written back by the any-getter, so unknown keys survive reading and
 * writing again.
 */
package com.valronor.vtool.manifest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike MNFHasCO and MNFManifest, this uses NON_NULL, so an empty string or an empty keyword set
 * is still written; only null is left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "@type",
    "bam:assetType",
    "bam:assetVersion",
    "dct:pdfVersion",
    "bam:filename",
    "dct:isReferencedBy",
    "dct:isFormatOf",
    "eds:path",
    "dct:creatorCount",
    "dct:subjectCount",
    "prism:nestedkeyword",
    "prism:keyword",
    "prism:byteCount",
    "prism:aggregationType",
    "prism:pageRange",
    "prism:startingPage",
    "dct:identifier",
    "prism:url",
    "crossmark:DOI",
    "prism:doi",
    "pdfx:doi",
    "prism:jid",
    "prism:articlenumber",
    "dct:format",
    "bam:mmHeight",
    "bam:mmWidth"
})
public class MNFHasFile {

    // Defaults to mnf:File and is non-null, so it is written unless a caller or the input sets it
    // to null.
    @JsonProperty("@type")
    private String type = "mnf:File";
    @JsonProperty("bam:assetType")
    private String bamAssetType;
    @JsonProperty("bam:assetVersion")
    private String bamAssetVersion;
    @JsonProperty("dct:pdfVersion")
    private String dctPdfVersion;  
    @JsonProperty("bam:filename")
    private String bamFilename;
    @JsonProperty("dct:isReferencedBy")
    private String dctIsReferencedBy;
    @JsonProperty("dct:isFormatOf")
    private String dctIsFormatOf;
    @JsonProperty("eds:path")
    private String edsPath;
    // Integer rather than int, so a creator count that was never set is omitted instead of being
    // written as 0.
    @JsonProperty("dct:creatorCount")
    private Integer dctCreatorCount;
    @JsonProperty("dct:subjectCount")
    private Integer dctSubjectCount;
    @JsonProperty("prism:nestedkeyword")
    private String prismNestedkeyword;
    // Keywords are held as a set, so a keyword given twice in the input is kept once; Jackson's
    // default Set on read is a HashSet, so input order is not preserved.
    @JsonProperty("prism:keyword")
    private Set<String> prismKeyword;
    // Long because byte sizes can pass Integer.MAX_VALUE: a file of 3,000,000,000 bytes exceeds
    // 2,147,483,647 and would not fit an Integer.
    @JsonProperty("prism:byteCount")
    private Long prismByteCount;
    @JsonProperty("prism:aggregationType")
    private String prismAggregationType;
    // Page range and starting page are kept as text and carried exactly as written, with no
    // numeric parsing; "0012" keeps its leading zeros.
    @JsonProperty("prism:pageRange")
    private String prismPageRange;
    @JsonProperty("prism:startingPage")
    private String prismStartingPage;
    @JsonProperty("dct:identifier")
    private String dctIdentifier;
    @JsonProperty("prism:url")
    private String prismUrl;
    // crossmark:DOI, pdfx:doi and prism:doi are three separate keys; nothing in this class copies
    // one to another or checks that they agree.
    @JsonProperty("crossmark:DOI")
    private String crossmarkDOI;
    @JsonProperty("pdfx:doi")
	private String pdfxDoi;
    @JsonProperty("prism:doi")
	private String prismDoi;
    @JsonProperty("prism:jid")
    private String prismJid;
    @JsonProperty("prism:articlenumber")
    private String prismArticlenumber;
    // This key and the two bam:publicationTime keys after it are plain strings with no date
    // parsing, and none of them is in the property order list.
    @JsonProperty("prism:coverDate")
	private String prismCoverDate;
    @JsonProperty("bam:publicationTimeStart")
    private String publicationTimeStart;
    @JsonProperty("bam:publicationTimeEnd")
    private String publicationTimeEnd;
    @JsonProperty("dct:format")
    private String dctFormat;
    // Boxed Float, so a missing height is omitted; the value has float precision of about seven
    // significant digits.
    @JsonProperty("bam:mmHeight")
    private Float bamMmHeight;
    @JsonProperty("bam:mmWidth")
    private Float bamMmWidth;

    
    // Not written as a key of its own; its entries are merged into the object through the
    // any-getter.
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

    @JsonProperty("bam:assetType")
    public String getBamAssetType() {
        return bamAssetType;
    }

    @JsonProperty("bam:assetType")
    public void setBamAssetType(String bamAssetType) {
        this.bamAssetType = bamAssetType;
    }

    @JsonProperty("bam:assetVersion")
    public String getBamAssetVersion() {
        return bamAssetVersion;
    }

    // The pdfVersion accessors sit between the assetVersion getter and setter; accessors pair by
    // annotation key, so their position has no effect.
    @JsonProperty("dct:pdfVersion")
	public String getDctPdfVersion() {
		return dctPdfVersion;
	}

    @JsonProperty("dct:pdfVersion")
	public void setDctPdfVersion(String dctPdfVersion) {
		this.dctPdfVersion = dctPdfVersion;
	}
    
    @JsonProperty("bam:assetVersion")
    public void setBamAssetVersion(String bamAssetVersion) {
        this.bamAssetVersion = bamAssetVersion;
    }

    @JsonProperty("bam:filename")
    public String getBamFilename() {
        return bamFilename;
    }

    @JsonProperty("bam:filename")
    public void setBamFilename(String bamFilename) {
        this.bamFilename = bamFilename;
    }

    @JsonProperty("dct:isReferencedBy")
    public String getDctIsReferencedBy() {
        return dctIsReferencedBy;
    }

    @JsonProperty("dct:isReferencedBy")
    public void setDctIsReferencedBy(String dctIsReferencedBy) {
        this.dctIsReferencedBy = dctIsReferencedBy;
    }

    @JsonProperty("dct:isFormatOf")
    public String getDctIsFormatOf() {
        return dctIsFormatOf;
    }

    @JsonProperty("dct:isFormatOf")
    public void setDctIsFormatOf(String dctIsFormatOf) {
        this.dctIsFormatOf = dctIsFormatOf;
    }

    @JsonProperty("eds:path")
    public String getEdsPath() {
        return edsPath;
    }

    @JsonProperty("eds:path")
    public void setEdsPath(String edsPath) {
        this.edsPath = edsPath;
    }

    @JsonProperty("dct:creatorCount")
    public Integer getDctCreatorCount() {
        return dctCreatorCount;
    }

    // Accepts null, which removes dct:creatorCount from output under NON_NULL.
    @JsonProperty("dct:creatorCount")
    public void setDctCreatorCount(Integer dctCreatorCount) {
        this.dctCreatorCount = dctCreatorCount;
    }

    @JsonProperty("dct:subjectCount")
    public Integer getDctSubjectCount() {
        return dctSubjectCount;
    }

    @JsonProperty("dct:subjectCount")
    public void setDctSubjectCount(Integer dctSubjectCount) {
        this.dctSubjectCount = dctSubjectCount;
    }

    @JsonProperty("prism:nestedkeyword")
    public String getPrismNestedkeyword() {
        return prismNestedkeyword;
    }

    @JsonProperty("prism:nestedkeyword")
    public void setPrismNestedkeyword(String prismNestedkeyword) {
        this.prismNestedkeyword = prismNestedkeyword;
    }

    @JsonProperty("prism:keyword")
    public Set<String> getPrismKeyword() {
        return prismKeyword;
    }

    // Stores the given set as passed; null removes the key from output.
    @JsonProperty("prism:keyword")
    public void setPrismKeyword(Set<String> prismKeyword) {
        this.prismKeyword = prismKeyword;
    }

    @JsonProperty("prism:byteCount")
    public Long getPrismByteCount() {
        return prismByteCount;
    }

    @JsonProperty("prism:byteCount")
    public void setPrismByteCount(Long prismByteCount) {
        this.prismByteCount = prismByteCount;
    }

    @JsonProperty("prism:aggregationType")
    public String getPrismAggregationType() {
        return prismAggregationType;
    }

    @JsonProperty("prism:aggregationType")
    public void setPrismAggregationType(String prismAggregationType) {
        this.prismAggregationType = prismAggregationType;
    }

    @JsonProperty("prism:pageRange")
    public String getPrismPageRange() {
        return prismPageRange;
    }

    @JsonProperty("prism:pageRange")
    public void setPrismPageRange(String prismPageRange) {
        this.prismPageRange = prismPageRange;
    }

    @JsonProperty("prism:startingPage")
    public String getPrismStartingPage() {
        return prismStartingPage;
    }

    @JsonProperty("prism:startingPage")
    public void setPrismStartingPage(String prismStartingPage) {
        this.prismStartingPage = prismStartingPage;
    }

    @JsonProperty("dct:identifier")
    public String getDctIdentifier() {
        return dctIdentifier;
    }

    @JsonProperty("dct:identifier")
    public void setDctIdentifier(String dctIdentifier) {
        this.dctIdentifier = dctIdentifier;
    }

    @JsonProperty("prism:url")
    public String getPrismUrl() {
        return prismUrl;
    }

    @JsonProperty("prism:url")
    public void setPrismUrl(String prismUrl) {
        this.prismUrl = prismUrl;
    }

    @JsonProperty("crossmark:DOI")
    public String getCrossmarkDOI() {
        return crossmarkDOI;
    }

    @JsonProperty("crossmark:DOI")
    public void setCrossmarkDOI(String crossmarkDOI) {
        this.crossmarkDOI = crossmarkDOI;
    }
    
    @JsonProperty("pdfx:doi")
	public String getPdfxDoi() {
		return pdfxDoi;
	}

	@JsonProperty("pdfx:doi")
	public void setPdfxDoi(String pdfxDoi) {
		this.pdfxDoi = pdfxDoi;
	}

	@JsonProperty("prism:doi")
	public String getPrismDoi() {
		return prismDoi;
	}

	@JsonProperty("prism:doi")
	public void setPrismDoi(String prismDoi) {
		this.prismDoi = prismDoi;
	}
    
	@JsonProperty("prism:jid")
	public String getPrismJid() {
		return prismJid;
	}

	@JsonProperty("prism:jid")
	public void setPrismJid(String prismJid) {
		this.prismJid = prismJid;
	}
    
	@JsonProperty("prism:articlenumber")
	public String getPrismArticlenumber() {
		return prismArticlenumber;
	}

	@JsonProperty("prism:articlenumber")
	public void setPrismArticlenumber(String prismArticlenumber) {
		this.prismArticlenumber = prismArticlenumber;
	}

	@JsonProperty("prism:coverDate")
	public String getPrismCoverDate() {
		return prismCoverDate;
	}

	@JsonProperty("prism:coverDate")
	public void setPrismCoverDate(String prismCoverDate) {
		this.prismCoverDate = prismCoverDate;
	}
	
	@JsonProperty("bam:publicationTimeStart")
	public String getPublicationTimeStart() {
		return publicationTimeStart;
	}

	@JsonProperty("bam:publicationTimeStart")
	public void setPublicationTimeStart(String publicationTimeStart) {
		this.publicationTimeStart = publicationTimeStart;
	}

	@JsonProperty("bam:publicationTimeEnd")
	public String getPublicationTimeEnd() {
		return publicationTimeEnd;
	}

	@JsonProperty("bam:publicationTimeEnd")
	public void setPublicationTimeEnd(String publicationTimeEnd) {
		this.publicationTimeEnd = publicationTimeEnd;
	}
	
	@JsonProperty("dct:format")
	public String getDctFormat() {
		return dctFormat;
	}

	@JsonProperty("dct:format")
	public void setDctFormat(String dctFormat) {
		this.dctFormat = dctFormat;
	}

	@JsonProperty("bam:mmHeight")
	public Float getBamMmHeight() {
		return bamMmHeight;
	}

	@JsonProperty("bam:mmHeight")
	public void setBamMmHeight(Float bamMmHeight) {
		this.bamMmHeight = bamMmHeight;
	}

	@JsonProperty("bam:mmWidth")
	public Float getBamMmWidth() {
		return bamMmWidth;
	}

	@JsonProperty("bam:mmWidth")
	public void setBamMmWidth(Float bamMmWidth) {
		this.bamMmWidth = bamMmWidth;
	}

	// Entries come out as top-level keys of the file object, next to the declared ones, not nested
	// under a separate name.
	@JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called for each input key that no declared property claims; when a key repeats in the input,
    // only its last value is kept.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
