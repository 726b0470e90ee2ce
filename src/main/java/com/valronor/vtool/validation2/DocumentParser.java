package com.valronor.vtool.validation2;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uses XML parser to build a DOM document. Sets parser, handler and validation according to the configuration parameters.
 */
public final class DocumentParser {

  private final DocumentBuilderFactory factory;

  public DocumentParser() {
    this.factory = DocumentBuilderFactory.newInstance();
    // Default to no validation
    this.factory.setValidating(false);

    // This setting only takes effect in validating mode, where a DTD marks which whitespace is
    // ignorable.
    this.factory.setIgnoringElementContentWhitespace(true);
  }

  /**
   * Parse from a file
   *
   * @param file
   *          The XML File to process
   * @param disableDTDValidation
   *          If true, namespace awareness and loading of the external DTD are switched off
   * @return new Document object.
   * @throws ParserConfigurationException
   *           If the document builder cannot be created.
   * @throws SAXException
   *           Error while parsing.
   * @throws IOException
   *           Couldn't open or read file.
   */
  public Document parseFileWithOptions(final File file, boolean disableDTDValidation) throws ParserConfigurationException, SAXException, IOException {

    if (file == null) {
      throw new IllegalArgumentException("Input argument cannot be null");
    }
    if (this.factory == null) {
      throw new RuntimeException("DocumentBuilderFactory object cannot be null");
    }
    // The factory is shared by all calls on this instance, so external DTD loading is set on
    // every call.
    if (disableDTDValidation) {
      this.factory.setNamespaceAware(false);
      this.factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } else {
      this.factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
    }

    this.factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // Entity references stay in the tree as EntityReference nodes instead of being replaced by
    // their text.
    this.factory.setExpandEntityReferences(false);

    DocumentBuilder builder = this.factory.newDocumentBuilder();
    // Entities are resolved through the XML catalog
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public final InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
        CatalogResolver catalogResolver = new CatalogResolver();
        return catalogResolver.resolveEntity(publicId, systemId);
      }
    });
    return builder.parse(file);
  }

  public Document parseFile(File file) throws ParserConfigurationException, SAXException, IOException {
    return parseFileWithOptions(file, false);
  }
}
