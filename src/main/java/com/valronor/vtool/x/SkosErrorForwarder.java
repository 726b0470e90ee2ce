package com.valronor.vtool.x;

import com.valronor.skos.model.SkosErrorListener;
import com.valronor.vtool.XmlValidationFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * <p>
 * Implement the <code>SkosErrorListener</code> interface to forward warnings
 * and errors to the vt:report.
 * </p>
 * 
 */
public class SkosErrorForwarder implements SkosErrorListener {

  /**
   * The logger.
   */
  private static Logger logger = LoggerFactory
      .getLogger(SkosErrorForwarder.class);

  /**
   * <p>
   * Reference to the shared report filter that forwards the
   * parser errors to the vt:report
   * </p>
   */
  private XmlValidationFilter report = null;

  /**
   * <p>
   * Creates a listener that forwards to the given report.
   * </p>
   */
  public SkosErrorForwarder(final XmlValidationFilter report) {
    this.report = report;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.valronor.skos.model.SkosErrorListener#skosError(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public void skosError(String errorUri, String instruction, String elementDesc) {
    try {
      // Argument order differs from this listener: instruction goes first as the message and the
      // URI second as the error code.
      report.reportError(instruction, errorUri, elementDesc);
    } catch (SAXException e) {
      // A failed forward is only logged, so the listener never throws back into the parser.
      logger.error(null, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.valronor.skos.model.SkosErrorListener#parserError(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public void parserError(String errorUri, String instruction,
      String elementDesc) {
    try {
      // Parser errors reach the report as ordinary errors, just like SKOS errors.
      report.reportError(instruction, errorUri, elementDesc);
    } catch (SAXException e) {
      logger.error(null, e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.valronor.skos.model.SkosErrorListener#warning(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  public void warning(String warnUri, String instruction, String elementDesc) {
    try {
      report.reportWarning(instruction, warnUri, elementDesc);
    } catch (SAXException e) {
      // Logged at warn level, matching the severity of the warning that failed to forward.
      logger.warn(null, e);
    }
  }

}
