/*
 * Reads newline-separated JSON objects from a UTF-8 stream into a list, and sends any failure to
 * the given XmlValidationFilter instead of throwing it.
 */
package com.valronor.vtool.jsoncheck;

import com.valronor.vtool.XmlValidationFilter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public final class JsonLinesParser {

	private XmlValidationFilter reporter;
	private String format;
	JsonLinesParser(XmlValidationFilter reporter)
	{
		this.reporter = reporter;
	}
	
	JsonLinesParser(XmlValidationFilter reporter, String format)
	{
		this.reporter = reporter;
		this.format = format;
	}

	// Parses every non-empty line as a JSON object; on failure the error is reported and null is returned.
	public final List<JSONObject> parseLines(InputStream inputStream) throws SAXException {
	    try {
	        // A null stream throws inside the try, so it is reported in the same way as a parse
	        // error.
	        Objects.requireNonNull(inputStream, "InputStream cannot be null");
	        BufferedReader reader = new BufferedReader(
	                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	        // Only zero-length lines are skipped; a whitespace-only line still goes to JSONObject
	        // and fails the whole call.
	        return reader.lines()
	                .filter(line -> !line.isEmpty())
	                .map(JSONObject::new)
	                .collect(Collectors.toList());
	    } catch (Exception e) {
	       	// format stays null under the one-argument constructor, so only an exact "json"
	       	// selects the fixed GWH-GRT110 message; any other value sends the exception text under
	       	// json-parser.
	       	if("json".equals(format))reporter.reportError("This document contains carriage return characters.", "GWH-GRT110", "");	
	       	else reporter.reportError(e.getMessage(), "json-parser", "");	
	    }
	    return null;
	}
}
