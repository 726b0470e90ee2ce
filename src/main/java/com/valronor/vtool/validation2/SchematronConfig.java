package com.valronor.vtool.validation2;

import com.valronor.vtool.Vtool;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides holder for Schematron related configuration data.
 */
public class SchematronConfig {

  private static Logger log = LoggerFactory.getLogger(SchematronConfig.class);

  /**
   * This static state is shared by all callers and stays null until loadSchematronConfig or
   * loadSchematronFiles runs.
   */
  private static Document configDocument = null;

  /**
   * A node list with all the schematron files (without targets).
   */
  private static NodeList schematronFiles = null;

  /**
   * Resolves file to absolute path.
   *
   * @param path
   *          relative path
   * @return absolute file path
   */
  public static File resolveFile(final String path) {
    // The base is the parent directory of Vtool's code location (the jar or the classes folder),
    // so resources must sit next to it.
    CodeSource codeSource = Vtool.class.getProtectionDomain().getCodeSource();
    String filePath = null;
    StringBuilder absolutePath = new StringBuilder();

    if (codeSource != null) {
      URL jar = codeSource.getLocation();
      if (jar != null) {
        File sourceLocation = new File(jar.getFile());
        File parentLocation = null;
        parentLocation = new File(sourceLocation.getParent());
        String newPath = parentLocation.getAbsolutePath();
        try {
          // The URL path is percent-encoded, so "/opt/my%20tool" becomes "/opt/my tool".
          // A literal '+' is escaped first so URLDecoder keeps it. If decoding fails, the undecoded path is kept.
          newPath = URLDecoder.decode(parentLocation.getAbsolutePath().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          SchematronConfig.log.error(e.getMessage());
        } catch (Exception e) {
          SchematronConfig.log.error(e.getMessage());
        }
        // The path is appended directly, so it must start with a separator, for example
        // "/external-schemas/...".
        absolutePath.append(newPath).append(path);
        filePath = absolutePath.toString();
      }
    }

    // If there is no code source or no location, filePath stays null and new File(null) throws
    // NullPointerException.
    return new File(filePath);
  }

  /**
   * Creates a XPath object.
   *
   * @return XPath object
   * @throws XPathFactoryConfigurationException
   *           When an exception occurs while creating XPathFactory object
   *           through instance(...).
   */
  public static XPath createXPath() throws XPathFactoryConfigurationException {
    // Explicitly use Saxon's XPath implementation
    XPathFactory xPathFac = XPathFactory.newInstance(XPathFactory.DEFAULT_OBJECT_MODEL_URI,
        "net.sf.saxon.xpath.XPathFactoryImpl", ClassLoader.getSystemClassLoader());
    return xPathFac.newXPath();
  }

  /**
   * Generates a node list with all the schematron files without targets.
   *
   * @param document
   *          Document with schematron config.
   * @throws XPathFactoryConfigurationException
   *           When an exception occurs while creating XPathFactory object
   *           through instance(...).
   * @throws XPathExpressionException
   *           When an exception occurs during the evaluating the XPath
   *           expression.
   */
  public static void loadSchematronFiles(final Document document) throws XPathFactoryConfigurationException, XPathExpressionException {
    // A null document fails here before any XPath is built.
    if (document == null) {
      throw new java.lang.NullPointerException();
    }

    // Only schematron-file entries without any target-file descendant are stored in
    // schematronFiles.
    XPath xPath = SchematronConfig.createXPath();
    // Files without target files
    SchematronConfig.schematronFiles = (NodeList) xPath.evaluate("*:schematron-file[count(descendant::*:target-file) = 0]", document.getDocumentElement(),
        XPathConstants.NODESET);
    xPath.evaluate("*:schematron-file[count(descendant::*:target-file) > 0]", document.getDocumentElement(), XPathConstants.NODESET);
  }

  /**
   * Loads the schematron config document.
   *
   * @return Document with schematron config.
   * @throws ParserConfigurationException
   *           the parser configuration exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   * @throws SAXException
   *           The SAX exception
   */
  public static Document loadSchematronConfig() throws ParserConfigurationException, IOException, SAXException {
    File configFile = SchematronConfig.resolveFile("/external-schemas/schematron/config.xml");
    // If the file is missing, the previously loaded document, or null, is returned unchanged.
    if (configFile.exists()) {
      XmlHelper xmlHelper = new XmlHelper();
      SchematronConfig.configDocument = xmlHelper.parseFile(configFile);
    }
    return SchematronConfig.configDocument;
  }

  /**
   * Gets the schematron files without target files.
   *
   * @return NodeList with the schematron files.
   */
  public static NodeList getSchematronFiles() {
    // This is null until loadSchematronFiles has run.
    return SchematronConfig.schematronFiles;
  }
}
