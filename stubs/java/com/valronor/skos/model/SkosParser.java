/*
 * Stand-in for com.valronor.skos.model.SkosParser of the maker's SKOS library, which no registry
 * serves. It reads a SKOS vocabulary (RDF/XML) with Jena, reports parser errors and warnings with
 * their line:column, and checks SKOS integrity condition S14 (no more than one skos:prefLabel per
 * language tag on a resource), all through the SkosErrorListener.
 */
package com.valronor.skos.model;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFErrorHandler;
import org.apache.jena.rdf.model.RDFReader;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.rdfxml.xmlinput.ParseException;

public class SkosParser {

  private static final String SKOS = "http://www.w3.org/2004/02/skos/core#";

  private SkosErrorListener listener;

  public void setErrorListener(final SkosErrorListener errorListener) {
    this.listener = errorListener;
  }

  public void validate(final File file) {
    final String uri = file.toURI().toString();
    Model model = ModelFactory.createDefaultModel();
    RDFReader reader = model.getReader("RDF/XML");
    reader.setErrorHandler(new RDFErrorHandler() {
      public void warning(Exception e) {
        listener.warning(uri, e.getMessage(), position(e));
      }

      public void error(Exception e) {
        listener.parserError(uri, e.getMessage(), position(e));
      }

      public void fatalError(Exception e) {
        listener.parserError(uri, e.getMessage(), position(e));
      }
    });
    try {
      reader.read(model, uri);
    } catch (RuntimeException e) {
      return;
    }
    Property prefLabel = model.createProperty(SKOS, "prefLabel");
    Set<String> seen = new HashSet<String>();
    StmtIterator it = model.listStatements(null, prefLabel, (org.apache.jena.rdf.model.RDFNode) null);
    while (it.hasNext()) {
      Statement statement = it.next();
      if (!statement.getObject().isLiteral()) {
        continue;
      }
      String subject = statement.getSubject().toString();
      String key = subject + "@" + statement.getLiteral().getLanguage();
      if (!seen.add(key)) {
        listener.skosError(SKOS + "prefLabel",
            "A resource has no more than one value of skos:prefLabel per language tag.", subject);
      }
    }
  }

  private static String position(final Exception e) {
    if (e instanceof ParseException) {
      ParseException pe = (ParseException) e;
      return pe.getLineNumber() + ":" + pe.getColumnNumber();
    }
    return "unknown";
  }
}
