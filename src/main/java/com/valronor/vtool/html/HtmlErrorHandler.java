/*
 * Forwards SAX parser diagnostics to an XmlValidationFilter report, tagged with source
 * "html-parser" and a "line:column" location; warnings go to reportWarning, while errors and fatal
 * errors both go to reportError and none is rethrown.
 */
package com.valronor.vtool.html;

import com.valronor.vtool.XmlValidationFilter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class HtmlErrorHandler implements ErrorHandler {

  private XmlValidationFilter reporter;

  public HtmlErrorHandler(final XmlValidationFilter reporter1) {
    this.reporter = reporter1;
  }

  @Override
  public final void warning(final SAXParseException exception) throws SAXException {
    reporter.reportWarning(exception.getMessage(), "html-parser", exception.getLineNumber() + ":" +
        exception.getColumnNumber());
  }

  @Override
  public final void error(final SAXParseException exception) throws SAXException {
    reporter.reportError(exception.getMessage(), "html-parser", exception.getLineNumber() + ":"
        + exception.getColumnNumber());
  }

  @Override
  public final void fatalError(SAXParseException exception) throws SAXException {
    reporter.reportError(exception.getMessage(), "html-parser", exception.getLineNumber() + ":"
        + exception.getColumnNumber());
  }
}
