package com.valronor.vtool.report2;

import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.XmlValidationFilter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public final class ReportGenerator {

	/**
	 * Errors collected while generating the report.
	 */
	private final Map<String, String> errors = new HashMap<String, String>();
	/**
	 * XML helper used to register the report namespace.
	 */
	private XmlHelper helper = null;
	/**
	 * Writter used in the output of ShaclParser, and it go directly to the XML
	 * report in the BLG XML.
	 */
	private XmlValidationFilter writer;
	/**
	 * The XML handler that work as filter to modify the input and add elements
	 * to the output, usually fingerprint.
	 */
	private DefaultHandler handler;

	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            the handler to the validation output processor
	 */
	public ReportGenerator(DefaultHandler handler) {
		super();
		this.handler = handler;
		new XmlHelper();
	}

	/**
	 * Method that generate the report of the validation
	 * @param input the input file to be validated
	 * @param isFingerprint if fingerprint is requested
	 * @param fingerPrintInput if fingerprint is requested, the file to be parsed
	 * @param targetName the taget identifier name
	 * @param configuration the configuration of the xml validation
	 * @return the writer with the report, or null if the validation failed
	 * @throws SAXException
	 * @throws IOException 
	 */
	public final XmlValidationFilter validate(final File input, boolean isFingerprint, File fingerPrintInput,
			String targetName, Map<String, String> configuration) throws SAXException, IOException {
		// A new writer is built on every call, replacing the one from the previous call.
		writer = new XmlValidationFilter(isFingerprint, targetName, input, configuration, "json");

		// The fingerprint path returns the parser's writer, skips the SHACL report, and lets its
		// exceptions reach the caller.
		if (isFingerprint) {
			final XmlParser fingerprint = new XmlParser(writer, handler);
			writer = fingerprint.parse(fingerPrintInput);
			return writer;
		}

		// Validation status
		writer.setContentHandler(handler);

		// Any failure below finishes the output with true, records the message, and makes the
		// method return null.
		try {
			writer.startOutput();

			/**
			 * The report
			 */
			AttributesImpl atts;
			helper = new XmlHelper();
			helper.reset();
			helper.addNamespace("http://www.valronor.com/xml/apps/qc/v", "vt:shacl-metadata");

			String BLGELMNAME = "report";
			atts = new AttributesImpl();
			writer.startElement("http://www.valronor.com/xml/apps/qc/v", BLGELMNAME, BLGELMNAME, atts);

			/**
			 * Results of SHACL validation
			 */
			final ShaclResultParser shaclParser = new ShaclResultParser(writer);
			// Without a "shacl" entry, new File(null) throws NullPointerException, which the
			// generic catch handles.
			if(new File(configuration.get("shacl")).exists()) {
		    shaclParser.parseResults(input, new File(configuration.get("shacl")));
			} else {
			  // A missing shapes file is written as an error in the report, and processing
			  // continues.
			  writer.reportError("Shape Graph does not exists.", "shacl-parser", ""); 
			}

			writer.processDocument();
		} catch (final SAXException exception) {
			writer.finishOutput(true);
			errors.put(exception.getMessage(), "");
			writer = null;

		} catch (Exception exception) {
			writer.finishOutput(true);
			errors.put(exception.getMessage(), "");
			writer = null;

		}

		return writer;
	}
	

  
}
