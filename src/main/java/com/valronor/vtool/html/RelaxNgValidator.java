/*
 * Checks an HTML file against a RELAX NG schema with a Jing ValidationDriver and then against the
 * schematron rules in HTML5_Schema/schematron, sending every diagnostic to the shared report.
 * Schema and document are both read as UTF-8, and parser diagnostics reach the report through
 * HtmlErrorHandler.
 */
package com.valronor.vtool.html;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.validation2.SchematronValidator;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.auto.AutoSchemaReader;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RelaxNgValidator {
  private static Logger logger = LoggerFactory.getLogger(RelaxNgValidator.class);
  private XmlValidationFilter report;

  public RelaxNgValidator(final XmlValidationFilter reporter) {
      this.report = reporter;
  }

  /**
   * Any SAX, I/O or runtime failure is reported and logged instead of propagating; a failure while
   * loading the schema skips both later steps.
   */
  public final void validateHtml(final File schemaFile, final File htmlFile) throws SAXException {
    try {
      // AutoSchemaReader lets the driver work out the schema language from the schema file itself.
      AutoSchemaReader sr = new AutoSchemaReader();
      final PropertyMapBuilder properties = new PropertyMapBuilder();
      properties.put(ValidateProperty.ERROR_HANDLER, new HtmlErrorHandler(report));
      final PropertyMap pMap = properties.toPropertyMap();
      final ValidationDriver driver = new ValidationDriver(pMap, sr);
      InputSource schemaSource = ValidationDriver.fileInputSource(schemaFile);
      schemaSource.setEncoding("UTF-8");
      driver.loadSchema(schemaSource);
      InputSource inputSource = ValidationDriver.fileInputSource(htmlFile);
      inputSource.setEncoding("UTF-8");
      driver.validate(inputSource);
      // Schematron runs whatever the RELAX NG pass found, because the boolean from validate is
      // ignored.
      SchematronValidator schematronValidator;
      schematronValidator = new SchematronValidator(htmlFile, this.report);
      File schematronDir = new File(ResourceLocator.getResourcePath("HTML5_Schema/schematron"));
      schematronValidator.validatePath(schematronDir.getPath());
    } catch (SAXException ex) {
      this.report.reportError(ex.getMessage(), "html-parser", "");
      logger.error(ex.getMessage());
    } catch (IOException ex) {
      this.report.reportError(ex.getMessage(), "html-parser", "");
      logger.error(ex.getMessage());
    } catch (RuntimeException ex) {
      this.report.reportError(ex.getMessage(), "html-parser", "");
      logger.error(ex.getMessage());
    }
  }
}
