package com.valronor.vtool.report2;

import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.XmlValidationFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.topbraid.shacl.validation.ValidationUtil;
import org.topbraid.spin.util.JenaUtil;
import org.xml.sax.SAXException;

/**
 * The class manage the outcome o the SHACL validation and the former
 * transformation to BLG metadata of the results.
 * 
 */
public final class ShaclResultParser {

  /**
   * Used to write results to the BLG
   */
  private XmlValidationFilter writer;

  /**
   * Constructor
   * 
   * @param inWriter
   *            thw writer
   */
  public ShaclResultParser(XmlValidationFilter inWriter) {
    this.writer = inWriter;
    new XmlHelper();
  }

  /**** SHACL parsing ****/

  /**
   * Validates the input data against the shapes graph and reports the
   * results to the writer.
   * 
   * @param input
   *            input file with the data to be evaluated.
   * @param inShapes
   *            shapes model to be used as shape graph.
   * @throws IOException
   *             extern
   * @throws SAXException
   *             extern
   * @throws Exception
   *             extern
   */
  public final void parseResults(File input, File inShapes) throws IOException, SAXException, Exception {
    // Failures while reading or validating are written to the report as one error and are not
    // rethrown.
    try {
      // Load the data
      final Model data = JenaUtil.createMemoryModel();
      data.read(input.getPath());
      final Model shapesModel = JenaUtil.createMemoryModel();
      shapesModel.read(inShapes.getPath());
      // The third argument asks for the shapes graph itself to be validated as well.
      final Resource report = ValidationUtil.validateModel(data, shapesModel, true);

      // Get the results
      final StmtIterator iterator = report.getModel().listStatements();

      final List<Resource> ids = new ArrayList<Resource>();
      Map<String, String> tmp = null;
      // Keyed by subject string. Later, only entries with path, severity, focus node and message
      // are written: a Violation as an error and any other severity as a warning, located as
      // focusnode/resultpath.
      final Map<String, Map<String, String>> results = new HashMap<String, Map<String, String>>();

      // Collect the values of each validation result
      while (iterator.hasNext()) {
          final Statement stm = iterator.next();
          if (!ids.contains(stm.getSubject())) {
            tmp = new HashMap<String, String>();
          } else {
            tmp = results.get(stm.getSubject().toString());
          }
          // All elements are of validation reports mixed together, so filter
          // by subject.
          ids.add(stm.getSubject());
          if (ids.contains(stm.getSubject())) {
            // Values are kept as the nodes' string forms, so the severity is compared as a full
            // IRI.
            if ("http://www.w3.org/ns/shacl#resultMessage".equals(stm.getPredicate().toString()))
              tmp.put("message", stm.getObject().toString());
            if ("http://www.w3.org/ns/shacl#resultPath".equals(stm.getPredicate().toString()))
              tmp.put("resultpath", stm.getObject().toString());
            if ("http://www.w3.org/ns/shacl#focusNode".equals(stm.getPredicate().toString()))
              tmp.put("focusnode", stm.getObject().toString());
            if ("http://www.w3.org/ns/shacl#resultSeverity".equals(stm.getPredicate().toString()))
              tmp.put("severity", stm.getObject().toString());
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(stm.getPredicate().toString()))
              tmp.put("type", stm.getObject().toString());

            // Update results map for the subject. It shall only have one
            // result
            results.put(stm.getSubject().toString(), tmp);
          }
      }

      // Process the results and send them to the BLG metadata
      for (Map.Entry<String, Map<String, String>> resultTmp : results.entrySet()) {
        // Filter the subjects with no results
        if (resultTmp.getValue().get("resultpath") != null && resultTmp.getValue().get("severity") != null
            && resultTmp.getValue().get("focusnode") != null && resultTmp.getValue().get("message") != null) {
          // Violations are reported as errors, everything else as warnings
          if ("http://www.w3.org/ns/shacl#Violation".equals(resultTmp.getValue().get("severity")))
              writer.reportError(resultTmp.getValue().get("message"), "shacl-parser", resultTmp.getValue().get("focusnode") + "/"
                    + resultTmp.getValue().get("resultpath"));
          else
              writer.reportWarning(resultTmp.getValue().get("message"), "shacl-parser", resultTmp.getValue().get("focusnode") + "/"
                    + resultTmp.getValue().get("resultpath"));
        }
      }
    } catch (SAXException exception) {
      // The exception message may be null.
      writer.reportError(exception.getMessage(), "shacl-parser", "");
    } catch (Exception exception) {
      writer.reportError(exception.getMessage(), "shacl-parser", "");
    }
  }
}
