package com.valronor.vtool.resources;

/** Content types of items, as concepts of the content types vocabulary. */
public enum ItemType {

	JOURNAL_ARTICLE("1.1"),
	JOURNAL_ISSUE("1.2"),
	BOOK("2"),
	BOOK_CHAPTER("2.1"),
	MULTIMEDIA_VIDEO("6.1"),
	VOCABULARY("10"),
	DRUG_APPROVAL_DOCUMENT("25.1"),
	ADVISORY_COMMITTEE("25.2");

	private static final String VOCABULARY_URI = "http://data.publisher.example/vocabulary/ContentTypes/";

	/** the concept URI as written in metadata */
	private final String uri;

	private ItemType(final String concept) {
		this.uri = VOCABULARY_URI + concept;
	}

	public final String getValue() { return this.uri; }

	public final String getUri() { return this.uri; }
}
