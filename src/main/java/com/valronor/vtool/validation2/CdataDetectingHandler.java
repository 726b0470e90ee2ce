/*
 * Receives SAX lexical events and records whether the parse met any CDATA section. The flag is set
 * on startCDATA and never reset, so after a parse it means at least one section was seen. The
 * other callbacks do nothing.
 */
package com.valronor.vtool.validation2;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public final class CdataDetectingHandler extends DefaultHandler implements LexicalHandler {
  /**
   * Package-private so CdataValidator can read it after parsing.
   */
  boolean inCdata = false;

  public CdataDetectingHandler() {
  }

  @Override
  public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {
  }

  @Override
  public void endDTD() throws SAXException {
  }

  @Override
  public void startEntity(final String name) throws SAXException {
  }

  @Override
  public void endEntity(final String name) throws SAXException {
  }

  @Override
  public void startCDATA() throws SAXException {
    this.inCdata = true;
  }

  @Override
  public void endCDATA() throws SAXException {
  }

  @Override
  public void comment(final char[] ch, final int start, final int length) throws SAXException {
  }
}
