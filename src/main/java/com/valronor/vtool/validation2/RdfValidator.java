package com.valronor.vtool.validation2;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.settings.HtmlProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.jena.rdfxml.xmlinput.ARP;
import org.apache.jena.rdfxml.xmlinput.NamespaceHandler;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class for RDF XMP check.
 */
public final class RdfValidator implements HtmlProcessor {
  /**
   * Both lists live on the instance and are cleared at the start of each non-stream validate()
   * call.
   */
  private List<String> exceptions = new ArrayList<String>();
  private List<String> parseErrors = new ArrayList<String>();

  private DefaultHandler contentHandler;

  /**
   * Instantiates a new RDF validator.
   */
  public RdfValidator() {
  }

  /**
   * Instantiates a new RDF validator.
   *
   * @param contentHandler the content handler
   */
  public RdfValidator(final DefaultHandler contentHandler) {
    this.contentHandler = contentHandler;
    new XmlHelper();
  }

  /**
   * Process an RDF validation.
   *
   * @param entityFile the file to check
   * @param options the map options
   * @param inputDoc the document to process
   * @param folderOption the folder data
   * @param dynamicPubItems the dynamic publication items
   * @param xmlFileName the xml file name with full path
   * @param dtdProvided the DTD file is provided
   * @param dtdCheckedOnly the jar DTD are to check
   * @param versionXml the XML version
   * @param streamParser the use XML parser
   * @param xmlFile the file for the stream parser
   * @param filesInfoXml the XML reference
   * @param outputFile the XML helper
   * @param skipRemarkReport the skip remark flag
   * @param writeXml the output file
   * @param checkPdfExist the flag to check pdf existing
   * @param hashIdAndXcrefMismatch the hash id and xref mismatch
   * @param dtdVersion the DTD version flag
   * @param disableAutocorrection the autocorrection flag
   * @param validating the flag for DTD validation
   * @return the reporter, or null if processing failed
   * @throws SAXException the SAX exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public XmlValidationFilter validate(final File entityFile, final Map<String, String> options, final Node inputDoc, final Map<String, Object> folderOption,
      final ArrayList dynamicPubItems, final String xmlFileName, final boolean dtdProvided, final boolean dtdCheckedOnly, final String versionXml,
      final boolean streamParser, final File xmlFile, final FilesInfoXml filesInfoXml, final XmlHelper outputFile, final boolean skipRemarkReport,
      final File writeXml, final boolean checkPdfExist, final boolean hashIdAndXcrefMismatch, final boolean dtdVersion, final boolean disableAutocorrection,
      final boolean validating) throws SAXException, IOException {
    XmlValidationFilter reporter = ArgumentReader.createDocumentTask(entityFile, inputDoc, folderOption, options, dynamicPubItems, xmlFileName, versionXml,
        streamParser, outputFile, writeXml);
    // In stream mode the RDF check is skipped entirely, and the XmlParser result is returned as
    // is.
    if (streamParser) {
      XmlParser parser = new XmlParser(reporter, this.contentHandler);
      return parser.parse(xmlFile);
    }

    reporter.setContentHandler(this.contentHandler);
    this.exceptions.clear();
    this.parseErrors.clear();
    try {
      // The output closes the metadata block, writes an empty for-xmp-check element and then
      // opens report. The report element is not closed in this method.
      reporter.startOutput();
      reporter.endElement("http://www.valronor.com/xml/apps/qc/v", "xml-metadata", "vt:xml-metadata");
      reporter.startElement("http://www.valronor.com/xml/apps/qc/v", "for-xmp-check", "for-xmp-check", new AttributesImpl());
      reporter.endElement("http://www.valronor.com/xml/apps/qc/v", "for-xmp-check", "for-xmp-check");
      reporter.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());

      // parseRdf fills parseErrors through ParseErrorHandler, so reportParseErrors has to run
      // after it.
      this.parseRdf(entityFile);
      this.reportParseErrors(reporter);

      if (options.containsKey("debug")) {
        filesInfoXml.addFile(reporter.document, entityFile.getAbsolutePath());
      }
      reporter.processDocument();
    } catch (Exception ex) {
      // On any failure the output is finished with the flag set to true and null is returned. The
      // message is kept in the exceptions list until the next call on this instance clears it.
      reporter.finishOutput(true);
      this.exceptions.add(ex.getMessage());
      return null;
    }

    for (String exception : this.exceptions) {
      reporter.addPendingError(exception, "Exception");
    }
    return reporter;
  }

  /**
   * Parse rdf.
   *
   * @param xmlFile the XML file
   * @throws SAXException the SAX exception
   * @throws FileNotFoundException the file not found exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public void parseRdf(final File xmlFile) throws SAXException, FileNotFoundException, IOException {
    ARP arp = new ARP();
    // Embedding lets ARP find RDF inside a larger XML document, such as an XMP packet, instead of
    // needing rdf:RDF as the root.
    arp.getOptions().setEmbedding(true);
    arp.getHandlers().setNamespaceHandler(new NamespaceHandler() {
      @Override
      public void endPrefixMapping(final String prefix) {
      }

      @Override
      public void startPrefixMapping(final String prefix, final String uri) {
      }
    });
    // Strict mode makes ARP raise more conditions as errors, so they reach ParseErrorHandler.error
    // and get recorded.
    arp.getOptions().setStrictErrorMode();

    ParseErrorHandler perrh = new ParseErrorHandler(this);

    arp.getHandlers().setErrorHandler(perrh);
    // try-with-resources closes the stream even if load throws.
    try (FileInputStream input = new FileInputStream(xmlFile)) {
      arp.load(input);
    }

  }

  /**
   * Adds the error message.
   *
   * @param message the message
   */
  public void addError(final String message) {
    this.parseErrors.add(message);
  }

  /**
   * Gets the parse errors.
   *
   * @return the parse errors
   */
  public List<String> getParseErrors() {
    // The live list is returned, not a copy.
    return this.parseErrors;
  }

  /**
   * Report parse errors.
   *
   * @param reporter the XML reference
   */
  private void reportParseErrors(final XmlValidationFilter reporter) {
    for (String message : this.parseErrors) {
      // Messages have the form "text$line:column" and are split at the last '$', so "Bad
      // URI$12:5" becomes "Bad URI<12:5>". A message without '$' makes lastIndexOf return -1, and
      // substring then throws.
      String value = message.substring(0, message.lastIndexOf("$"));
      String line = message.substring(message.lastIndexOf("$") + 1);
      reporter.addPendingError(value + "<" + line + ">", "RDFParser");
    }
  }
}
