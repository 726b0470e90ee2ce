/*
 * Inspects a loaded PDF for embedded files, encryption and JavaScript. The constructor caches the
 * document, its catalog and, when present, the catalog's names dictionary, and every check reads
 * from these. hasJavaScript tries five places in a fixed order: the names tree, the open action,
 * page actions, the outline tree and form field widgets. It returns true at the first match, and
 * any exception raised while reading also counts as a match. Outline items below the top level are
 * searched by the recursive hasJavaScriptInOutline.
 */
package com.valronor.vtool.pdf;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public final class PdfJavaScriptDetector {
	private final PDDocument document;
	private final PDDocumentCatalog catalog;
	/**
	 * Stays null when the catalog has no names dictionary, and both name-tree checks then report
	 * nothing.
	 */
	private COSDictionary names;

	public PdfJavaScriptDetector(PDDocument document) {
		this.document = document;
		catalog = document.getDocumentCatalog();
		if (catalog.getNames() != null) {
			names = catalog.getNames().getCOSObject();
		}
	}

	public final boolean hasEmbeddedFiles() {
		// The dictionary's printed form is searched for the key as text first. Then the size of
		// the embedded-files tree dictionary confirms the tree has at least one entry.
		if (names != null && names.toString().contains("EmbeddedFiles")) {
			int size = catalog.getNames().getEmbeddedFiles().getCOSObject().size();
			if (size != 0) {
				return true;
			}
		}
		return false;
	}

	public final boolean isEncrypted() {
		return document.isEncrypted();
	}

	public final boolean hasJavaScript() throws IOException {
		try {
			int size;
			if (names != null) {
				if (names.toString().contains("JavaScript")) {
					// A JavaScript name tree whose dictionary is empty is not counted, and the
					// search goes on to the open action.
					size = catalog.getNames().getJavaScript().getCOSObject().size();
					if (size != 0) {
						return true;
					}
				}
			}

			if (catalog.getOpenAction() != null) {
				// This is a text search of the action dictionary's string form, so any open action
				// whose printed dictionary mentions JavaScript counts.
				if (catalog.getOpenAction().getCOSObject().toString().contains("JavaScript")) {
					return true;
				}
			}

			PDPageTree pages = catalog.getPages();

			for (PDPage page : pages) {
				// Each page's additional-actions dictionary is printed and searched the same way,
				// stopping at the first matching page.
				if (page.getActions().getCOSObject().toString().contains("JavaScript")) {
					return true;
				}
			}

			if (catalog.getDocumentOutline() != null) {
				PDOutlineItem item = catalog.getDocumentOutline().getFirstChild();
				if (item != null) {
					do {
						// Top-level items are walked here, and the subtree under each one is
						// handed to the recursive helper.
						if (item.getFirstChild() != null) {
							if (this.hasJavaScriptInOutline(item.getFirstChild())) {
								return true;
							}
						}
						if (item.getAction() != null) {
							if (item.getAction().getCOSObject().toString().contains("JavaScript")) {
								return true;
							}
						}
						item = item.getNextSibling();
					}
					while (item != null);
				}
			}

			if (catalog.getAcroForm() != null) {
				PDAcroForm form = catalog.getAcroForm();
				List<PDField> fields = form.getFields();
				for (PDField field : fields) {
					Iterator<PDAnnotationWidget> it = field.getWidgets().iterator();
					while (it.hasNext()) {
						PDAnnotationWidget widget = it.next();
						// Widget actions are matched by type rather than by text, so only a
						// JavaScript action object counts here.
						if (widget.getAction() instanceof PDActionJavaScript) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while walking the structures is reported as JavaScript present, so a
			// document that cannot be read counts as positive.
			return true;
		}
		return false;
	}

	/**
	 * Walks the siblings and descends depth first into each one's children. Every item's own action
	 * is checked, whether or not it has children.
	 */
	private boolean hasJavaScriptInOutline(PDOutlineItem item) {
		// The caller must pass a non-null item, and both call sites check getFirstChild for null
		// first.
		do {
			if (item.getAction() != null) {
				if (item.getAction().getCOSObject().toString().contains("JavaScript")) {
					return true;
				}
			}
			if (item.getFirstChild() != null) {
				if (this.hasJavaScriptInOutline(item.getFirstChild())) {
					return true;
				}
			}
			item = item.getNextSibling();
		}
		while (item != null);

		return false;
	}
}
