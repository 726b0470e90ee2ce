package com.valronor.vtool.resources;

/** Date formats of metadata values, as regular expressions. */
public enum DateFormats {

	/** A single day, yyyyMMdd. */
	dayFormat("^([0-9]{4})(([0][1-9])|10|11|12)([0-9]{2})$");

	private final String pattern;

	private DateFormats(final String pattern) {
		this.pattern = pattern;
	}

	public final String getPattern() { return this.pattern; }
}
