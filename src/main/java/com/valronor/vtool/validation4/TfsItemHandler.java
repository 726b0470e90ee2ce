/*
 * Builds a list of item records from TFS XML as parser events are passed in one call at a time.
 * Boolean flags mark which elements are open, so character data is appended to the matching field
 * of the current item, asset or item-link map. When an item ends, it receives its asset and link
 * lists and a default subtype, and is then added to the records. Events are acted on only while
 * the default namespace starts with the TFS schema URI. startDocument must run before any item
 * ends, because it creates the records list.
 */
package com.valronor.vtool.validation4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Locator;


public final class TfsItemHandler {
	/**
	 * Holds one map per completed item, in document order. It stays null until startDocument runs.
	 */
	private List<Map<String, Object>> records = null;
	/**
	 * Keys: errorPosition, item-id, item-type, item-subtype, item-version-number, plus the asset
	 * and item-link lists attached when the item ends.
	 */
	private Map<String, Object> currentItem = null;
	/**
	 * Keys: pathname, asset-format, asset-type and errorPosition.
	 */
	private Map<String, String> currentAsset = null;
	/**
	 * Keys: item-link-type, item-link-id and errorPosition.
	 */
	private Map<String, String> currentItemLink = null;
	/**
	 * Replaced at every item start, so each item gets its own link list and asset list.
	 */
	private List<Map<String, String>> itemLinks = null;
	private List<Map<String, String>> assets = null;


	// Tracks which TFS elements are currently open while parsing
	private Map<String, Boolean> flags = new HashMap<String, Boolean>() {
		{
			// Every key must be present, because the handlers unbox the result of get directly and
			// a missing key would throw NullPointerException.
			put("item", false);
			put("item-id", false);
			put("item-type", false);
			put("item-subtype", false);
			put("item-version-number", false);
			put("item-link", false);
			put("item-link-type", false);
			put("item-link-id", false);
			put("asset", false);
			put("pathname", false);
			put("asset-format", false);
			put("asset-type", false);
		}
	};

	private String errorPosition = "";

	/**
	 * Holds the URI from the latest empty-prefix mapping. While it is empty, every element and
	 * text event is ignored.
	 */
	private String namespace = "";


	public final void startDocument() {
		records = new ArrayList<Map<String, Object>>();
		// Resetting all flags lets a reused handler start each document with no element marked
		// open.
		for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
			flag.setValue(false);
		}
	}

	public final void startElement(String localName, Locator locator) {
		if (namespace.startsWith("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")) {
			// An item start opens fresh lists and a fresh map, discarding any item that was
			// started but never ended.
			if (localName.equals("item")) {
				int locatorLineNumber = locator.getLineNumber();
				int locatorColumnNumber = locator.getColumnNumber();
				errorPosition = (String.valueOf(locatorLineNumber) + ":" + String.valueOf(locatorColumnNumber));

				flags.put("item", true);
				itemLinks = new ArrayList<Map<String, String>>();
				assets = new ArrayList<Map<String, String>>();
				currentItem = new HashMap<String, Object>();
				currentItem.put("errorPosition", errorPosition);
			}
			// An item-id inside an item-link also sets this flag; characters tells the two apart
			// through the item-link-id flag set below.
			if (localName.equals("item-id")) {
				flags.put("item-id", true);
			}
			if (localName.equals("item-type")) {
				flags.put("item-type", true);
			}
			if (localName.equals("item-subtype")) {
				flags.put("item-subtype", true);
			}
			if (localName.equals("item-version-number")) {
				flags.put("item-version-number", true);
			}
			if (localName.equals("asset")) {
				flags.put("asset", true);
				currentAsset = new HashMap<String, String>();
			}
			if (localName.equals("pathname")) {
				flags.put("pathname", true);
			}
			if (localName.equals("asset-format")) {
				flags.put("asset-format", true);
			}
			if (localName.equals("asset-type")) {
				flags.put("asset-type", true);
			}
			if (localName.equals("item-link")) {
				flags.put("item-link", true);
				currentItemLink = new HashMap<String, String>();
			}
			// A type element counts as the link type only while an item-link is open, and
			// elsewhere it is ignored.
			if (localName.equals("type")
				&& flags.get("item-link").booleanValue()) {
				flags.put("item-link-type", true);
			}
			if (localName.equals("item-id")
				&& flags.get("item-link").booleanValue()) {
				flags.put("item-link-id", true);
			}
		}
	}

	/**
	 * Text can arrive in several chunks, so each field appends to its earlier value instead of
	 * replacing it; for example, "AB" followed by "C" stores "ABC".
	 */
	public final void characters(char[] ch, int start, int length) {
		if (((this.namespace.startsWith("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")))) {
			String value = new String(ch, start, length);
			// When both flags are set, the id belongs to a link, so it goes only to the link map
			// below and not to the item.
			if (flags.get("item-id").booleanValue()
				&& !flags.get("item-link-id").booleanValue()) {
				String oldValue = (String) currentItem.get("item-id");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItem.put("item-id", innerValue.toString());
				}
				else {
					currentItem.put("item-id", value);
				}
			}
			if (flags.get("item-type").booleanValue()) {
				String oldValue = (String) currentItem.get("item-type");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItem.put("item-type", innerValue.toString());
				}
				else {
					currentItem.put("item-type", value);
				}
			}
			if (flags.get("item-subtype").booleanValue()) {
				String oldValue = (String) currentItem.get("item-subtype");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItem.put("item-subtype", innerValue.toString());
				}
				else {
					currentItem.put("item-subtype", value);
				}
			}
			if (flags.get("item-version-number").booleanValue()) {
				String oldValue = (String) currentItem.get("item-version-number");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItem.put("item-version-number", innerValue.toString());
				}
				else {
					currentItem.put("item-version-number", value);
				}
			}
			// Asset fields are stored only while an asset is open, because currentAsset belongs to
			// that asset.
			if (flags.get("pathname").booleanValue()
				&& flags.get("asset").booleanValue()) {
				String oldValue = currentAsset.get("pathname");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentAsset.put("pathname", innerValue.toString());
				}
				else {
					currentAsset.put("pathname", value);
				}
			}
			if (flags.get("asset-format").booleanValue()
				&& flags.get("asset").booleanValue()) {
				String oldValue = currentAsset.get("asset-format");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentAsset.put("asset-format", innerValue.toString());
				}
				else {
					currentAsset.put("asset-format", value);
				}
			}
			if (flags.get("asset-type").booleanValue()
				&& flags.get("asset").booleanValue()) {
				String oldValue = currentAsset.get("asset-type");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentAsset.put("asset-type", innerValue.toString());
				}
				else {
					currentAsset.put("asset-type", value);
				}
			}
			// Link fields are stored only while an item-link is open, so a type outside a link
			// never reaches currentItemLink.
			if (flags.get("item-link-type").booleanValue()
				&& flags.get("item-link").booleanValue()) {
				String oldValue = currentItemLink.get("item-link-type");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItemLink.put("item-link-type", innerValue.toString());
				}
				else {
					currentItemLink.put("item-link-type", value);
				}
			}
			if (flags.get("item-link-id").booleanValue()
				&& flags.get("item-link").booleanValue()) {
				String oldValue = currentItemLink.get("item-link-id");
				if (oldValue != null) {
					StringBuffer innerValue = new StringBuffer(oldValue);
					innerValue.append(value);
					currentItemLink.put("item-link-id", innerValue.toString());
				}
				else {
					currentItemLink.put("item-link-id", value);
				}
			}
		}
	}

	public final void endElement(String localName) {
		if (this.namespace.startsWith("http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs")) {
			if (localName.equals("item")) {
				flags.put("item", false);
				// If no item-subtype text was received, the subtype defaults to "NA".
				if (currentItem.get("item-subtype") == null) {
					currentItem.put("item-subtype", "NA");
				}
				// The lists themselves are stored rather than copies, and the next item start
				// replaces the fields with new lists.
				currentItem.put("asset", assets);
				currentItem.put("item-link", itemLinks);
				records.add(currentItem);
			}
			// Ending an item-id inside a link clears both this flag and item-link-id below, so the
			// next item-id starts clean.
			if (localName.equals("item-id")) {
				flags.put("item-id", false);
			}
			if (localName.equals("item-type")) {
				flags.put("item-type", false);
			}
			if (localName.equals("item-subtype")) {
				flags.put("item-subtype", false);
			}
			if (localName.equals("item-version-number")) {
				flags.put("item-version-number", false);
			}
			if (localName.equals("item-link")) {
				flags.put("item-link", false);
				// Links are stamped with the position of their enclosing item, not with their own
				// position.
				currentItemLink.put("errorPosition", errorPosition);
				itemLinks.add(currentItemLink);
			}
			if (localName.equals("type")
				&& flags.get("item-link").booleanValue()) {
				flags.put("item-link-type", false);
			}
			if (localName.equals("item-id")
				&& flags.get("item-link").booleanValue()) {
				flags.put("item-link-id", false);
			}
			if (localName.equals("asset")) {
				flags.put("asset", false);
				// Assets are likewise stamped with the position of their enclosing item.
				currentAsset.put("errorPosition", errorPosition);
				assets.add(currentAsset);
			}
			if (localName.equals("pathname")) {
				flags.put("pathname", false);
			}
			if (localName.equals("asset-format")) {
				flags.put("asset-format", false);
			}
			if (localName.equals("asset-type")) {
				flags.put("asset-type", false);
			}
		}
	}

	public final void startPrefixMapping(String prefix, String namespaceUri) {
		// Only empty-prefix mappings are recorded, and a later one replaces the earlier URI.
		if (prefix.equals("")) {
			this.namespace = namespaceUri;
		}
	}

	/**
	 * Returns the same list the handler appends to, or null if startDocument has not run.
	 */
	public final List<Map<String, Object>> getRecords() {
		return records;
	}
}
