/*
 * Checks an XML file for CDATA sections by SAX-parsing it with external entities and external DTD
 * loading switched off, using a CdataDetectingHandler. When the parse has seen any CDATA and the
 * XHT504 option is absent, a pending XHT504 error is queued on the reporter.
 */
package com.valronor.vtool.validation2;

import com.valronor.vtool.XmlValidationFilter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public final class CdataValidator {

  private File file;
  private XmlValidationFilter reporter;
  private CdataDetectingHandler handler;
  private Map<String, String> options;

  public CdataValidator(final XmlValidationFilter reporter, final File file, Map<String, String> options) {
    this.reporter = reporter;
    this.file = file;
    this.handler = new CdataDetectingHandler();
    this.options = options;
  }

  public void validate() throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser parser = factory.newSAXParser();
    // CDATA start and end are lexical events and arrive only through this property, not through
    // the content handler passed to parse.
    parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
    parser.parse(file, handler);
    // The mere presence of the XHT504 key disables the check, whatever its value; the handler flag
    // is never reset, so a second validate on this instance still sees earlier CDATA.
    if (!options.containsKey("XHT504")) {
      if (handler.inCdata) {
        this.reporter.addPendingError("CDATA sections are not allowed.", "XHT504");
      }
    }
  }

}
