/*
 * Bridges the JSON validator's callbacks to the report filter. Errors and warnings whose check id
 * appears as an option key are suppressed, while parser errors are always reported. In "grant"
 * mode each location is prefixed with "[n]", taken from ValidationRunner's static grantIndex, and
 * reported with GrantParser's current grant id. Reporter SAXExceptions are logged and not
 * propagated.
 */
package com.valronor.vtool.jsoncheck;

import com.valronor.jsonvalidation.JsonErrorListener;
import com.valronor.vtool.XmlValidationFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * This is the ErrorListener implementation that writes into an {@link XmlValidationFilter}.
 *
 */
public class ReportingErrorListener implements JsonErrorListener {

    private static Logger logger = LoggerFactory.getLogger(ReportingErrorListener.class);

    private XmlValidationFilter reporter = null;

    private Map<String, String> options = null;

    /**
     * Constructor.
     * @param reporter XmlValidationFilter
     * @param opts Map<String, String>
     */

    public ReportingErrorListener(XmlValidationFilter reporter, Map<String, String> opts) {
      this.reporter = reporter;
      this.options = opts;
    }

    @Override
    public void jsonError(String checkId, String message, String xpath, String jsonPath) {
      try {
        // Any option key equal to the check id silences it, which is how skipped checks
        // ("jsonskip" values) take effect.
        if (options.containsKey(checkId)) {
          return;
        }
        if(!"grant".equals(options.get("vjson"))) {
          this.reporter.reportError(message, checkId, xpath);
        } else {

          // grantIndex is read when the error arrives. Checks for the first grant record run while
          // it is still 0, giving locations like "[0]/...".
          String newxpath = "[" + com.valronor.vtool.jsoncheck.ValidationRunner.grantIndex + "]" + xpath;
          this.reporter.reportErrorSeverity(message, checkId, newxpath, com.valronor.vtool.grant.GrantParser.currentGrantId);

        }

      } catch (SAXException e) {
        logger.error(null, e);
      }
    }

    @Override
    public void parserError(String type, String errorData, String filePath, String failedValue) {
      try {
          if("grant".equals(options.get("vjson"))) {
            String newxpath = "[" + com.valronor.vtool.jsoncheck.ValidationRunner.grantIndex + "]" + filePath;
            // The check id is built from the error type and failing value, so there is no skip
            // lookup for these.
            this.reporter.reportErrorSeverity(errorData, type + "|" + failedValue, newxpath, com.valronor.vtool.grant.GrantParser.currentGrantId);

          } else {
            this.reporter.reportError(errorData, type + "|" + failedValue, filePath);
          }
      } catch (SAXException e) {
        logger.error(null, e);
      }
    }

    @Override
    public void warning(String checkId, String message, String xpath, String jsonPath) {
      try {
        if (options.containsKey(checkId)) {
          return;
        }
        if(!"grant".equals(options.get("vjson"))) {
          this.reporter.reportWarning(message, checkId, xpath);
        } else {
          String newxpath = "[" + com.valronor.vtool.jsoncheck.ValidationRunner.grantIndex + "]" + xpath;
          // Unlike errors, grant-mode warnings carry the JSON path appended to the check id.
          this.reporter.reportWarningSeverity(message, checkId + "|" + jsonPath, newxpath, com.valronor.vtool.grant.GrantParser.currentGrantId);
        }
      } catch (SAXException e) {
        logger.error(null, e);
      }
    }

  }
