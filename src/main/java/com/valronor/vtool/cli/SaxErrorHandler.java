package com.valronor.vtool.cli;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation of the SAX ErrorHandler interface for the command-line parser.
 * Marks the parse as failed and translates some usual errors
 * into friendlier wording.
 */
final class SaxErrorHandler implements ErrorHandler {

    /**
     * This is the parser whose validity flag is cleared on every report from SAX.
     */
    final CommandLineParser owner;

    /**
     * Construct an instance of this object
     * @param owner command-line parser that creates the error handler
     */
    SaxErrorHandler(CommandLineParser owner) {
        this.owner = owner;
    }

    /**
     * Handles warnings.
     * @param exception exception that caused the warning
     * @throws SAXException
     */
    @Override
    public final void warning(final SAXParseException exception)
        throws SAXException {
        // Warnings mark the parse invalid just as errors do. None of the three methods throws, so
        // the parser decides whether to continue.
        this.owner.setValid(false);
        translateMessage(exception.getMessage());
    }

    /**
     * Error handling routine.
     * @param exception exception that caused the error
     * @throws SAXException
     */
    @Override
    public final void error(final SAXParseException exception)
        throws SAXException {
        this.owner.setValid(false);
        translateMessage(exception.getMessage());
    }

    /**
     * Handling of fatal errors.
     * @param exception exception that caused the error
     * @throws SAXException
     */
    @Override
    public final void fatalError(final SAXParseException exception)
        throws SAXException {
        this.owner.setValid(false);
        translateMessage(exception.getMessage());
    }

    /**
     * Translate SAX error message is some cases.
     * @param messageIn SAX error message
     */
    private static void translateMessage(final String messageIn) {
        String messageOut = messageIn;
        System.out.println();
        // This relies on the parser's own wording. For example, Attribute "foo" must be declared
        // for element type "input" becomes "vtool does not allow option -foo". Any other message
        // is left unchanged.
        if (messageOut.matches(
            "Attribute \".*\" must be declared for element " + "type \"input\".*$")) {
            messageOut = messageOut.replaceAll(
                "Attribute \"(.*)\" must be declared for element " + "type \"input\".*$",
                "vtool does not allow option -$1");
        }
        if (messageOut.matches(
            "Attribute \".*\" was already specified for element " + "\"input\".*$")) {
            messageOut = messageOut.replaceAll(
                "Attribute \"(.*)\" was already specified for element " + "\"input\".*$",
                "option -$1 was specified twice");
        }
        System.out.println(messageOut);
    }

}
