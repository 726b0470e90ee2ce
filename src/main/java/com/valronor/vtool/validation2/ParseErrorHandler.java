/*
 * Receives SAX errors from Jena's RDF/XML parser for an RdfValidator. Errors and fatal errors that
 * are ARP ParseExceptions go to the owner as text$line:column, while warnings and other exceptions
 * are dropped and nothing is rethrown.
 */
package com.valronor.vtool.validation2;

import org.apache.jena.rdfxml.xmlinput.ParseException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class ParseErrorHandler implements ErrorHandler {

  private RdfValidator owner;

  public ParseErrorHandler(final RdfValidator validator) {
    this.owner = validator;
  }

  public void warning(final SAXParseException e) throws SAXException {
  }

  public void error(final SAXParseException e) throws SAXException {
    if (e instanceof ParseException) {
      // RdfValidator.reportParseErrors splits this at the last $, so Bad URI$12:5 is reported as
      // Bad URI<12:5>.
      this.owner.addError(e.getMessage() + "$" + e.getLineNumber() + ":" + e.getColumnNumber());
    }
  }

  public void fatalError(final SAXParseException e) throws SAXException {
    if (e instanceof ParseException) {
      this.owner.addError(e.getMessage() + "$" + e.getLineNumber() + ":" + e.getColumnNumber());
    }
  }

}
