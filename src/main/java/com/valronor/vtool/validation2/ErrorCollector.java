/*
 * Receives SAX parser problems and stores them in the owning TransmittalValidator's shared maps
 * without rethrowing. Errors and fatal errors go into lineErrors, keyed by "line:column" with the
 * message as value. Warnings go into lineWarnings, keyed by message with the position as value.
 */
package com.valronor.vtool.validation2;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class ErrorCollector implements ErrorHandler {
    private TransmittalValidator owner;

    ErrorCollector(TransmittalValidator owner1) {
        owner = owner1;
    }

    @Override
    public final void warning(SAXParseException e) throws SAXException {
        owner.lineWarnings.put(e.getMessage(), e.getLineNumber() + ":" + e.getColumnNumber());

    }

    @Override
    public final void fatalError(SAXParseException e) throws SAXException {
        owner.lineErrors.put(e.getLineNumber() + ":" + e.getColumnNumber(), e.getMessage());

    }

    @Override
    public final void error(SAXParseException e) throws SAXException {
        owner.lineErrors.put(e.getLineNumber() + ":" + e.getColumnNumber(), e.getMessage());
    }

}
