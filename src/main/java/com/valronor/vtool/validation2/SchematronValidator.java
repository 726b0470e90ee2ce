/*
 * Validates one source file against Schematron schemas in two XSLT passes per schema. Either
 * validateConfiguredSchemas runs the schema pathnames listed in the SchematronConfig document, or
 * validatePath runs a single .sch file or every .sch file found by walking a directory. For each
 * schema, validateFile turns the schema into XSLT with a serialized Saxon stylesheet, compiles
 * that XSLT and applies it to sourceFile, then reportSvrl reads the SVRL output. The reporter
 * given at construction is the error listener and the sink for every message, and the public
 * methods record failures through addPendingError under "schematron" instead of throwing.
 */
package com.valronor.vtool.validation2;

import com.valronor.vtool.resources.XmlTransformer;
import com.valronor.vtool.XmlValidationFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NamePool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Validates a source file against Schematron schemas by compiling each schema to XSLT and
 * reporting the resulting SVRL assertions.
 */
public class SchematronValidator {

    /**
     * Static and shared by every instance; each handled failure is logged here as well as added to
     * the reporter.
     */
    private static Logger logger = LoggerFactory.getLogger(SchematronValidator.class);
    /**
     * The document checked by every schema; it is fixed at construction and never reassigned.
     */
    private File sourceFile = null;
    /**
     * Gets all findings and failures; neither field is checked for null, so a null argument fails
     * only once validation starts.
     */
    private XmlValidationFilter reporter = null;

    public SchematronValidator(File file, XmlValidationFilter filter) {
        reporter = filter;
        sourceFile = file;
    }

    /**
     * Compiles the given schematron file to XSLT and validates the source file with it.
     * @param schematronFile File
     * @throws TransformerConfigurationException
     * @throws IOException
     */
    private void validateFile(File schematronFile) throws TransformerConfigurationException, IOException {
        // Holds the output of both passes in turn: first the generated XSLT, then the SVRL report.
        StringWriter xsltTransformOutput;
        // The serialized stylesheet is read again for each schema file; null means loadStylesheet
        // has already reported why, so this schema is skipped.
        Transformer schematronTransformer = loadStylesheet(reporter);
        if (schematronTransformer == null) {
            return;
        }
        // First pass: the schema file is the input and the Schematron stylesheet the transform, so
        // the result is XSLT source text; null means transformFile already reported the error.
        if ((xsltTransformOutput = transformFile(schematronFile, schematronTransformer)) != null) {

            TransformerFactory xsltFactory = TransformerFactory.newInstance();

            // Drops every CR and LF, then halves runs of whitespace twice; for example "a\n
            // b" becomes "a" plus eight spaces plus "b", then four spaces, then two.
            String compiledXslt = xsltTransformOutput
                    .toString()
                    .replaceAll("\\n", "")
                    .replaceAll("\\r", "")
                    .replaceAll("\\s\\s", " ")
                    .replaceAll("\\s\\s", " ");


            // Encoded as UTF-8 bytes so the compiled stylesheet can be read back through a
            // StreamSource.
            Source xsltSource = new StreamSource(new ByteArrayInputStream(compiledXslt.getBytes("UTF-8")));
            Transformer xsltTransformer = null;
            // Uses the JAXP default factory, not the Saxon instance built in loadStylesheet; a
            // compile error leaves as TransformerConfigurationException and ends the caller's
            // loop.
            xsltTransformer = xsltFactory.newTemplates(xsltSource).newTransformer();
            // Second pass: the compiled schema runs over sourceFile, and its SVRL text goes to
            // reportSvrl only if this pass succeeded.
            if ((xsltTransformOutput = transformFile(sourceFile, xsltTransformer)) != null) {
                reportSvrl(xsltTransformOutput.toString());
            }
        }
    }

    /**
     * Transforms the given file with the given transformer.
     *
     * @param inputFile the file to transform
     * @param xsltTransformer the transformer to apply
     * @return the transformation output, or null if the transformation failed
     */
    private StringWriter transformFile(File inputFile, Transformer xsltTransformer) {
        // Stays null until the transform is set up, and any exception in this method makes it
        // return null after one "Not able to validate" message.
        StringWriter xsltTransformOutput = null;
        try {
            // set the transformer error listener
            xsltTransformer.setErrorListener(reporter);

            // declare W3C XML Schema as the parser's schema language
            SAXParserFactory saxf = SAXParserFactory.newInstance();
            // External general and parameter entities are turned off and XInclude is not processed
            // while parsing either input.
            saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxf.setXIncludeAware(false);
            SAXParser saxp = saxf.newSAXParser();
            saxp.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                    "http://www.w3.org/2001/XMLSchema");

            // set reporter as SAX content handler
            XMLReader xr = null;
            // The reader is wrapped below rather than handed to the transformer directly.
            xr = saxp.getXMLReader();
            xr.setContentHandler(reporter);

            // Entity lookups from the parser go to CatalogResolver through this filter; its
            // constructor stores nothing from the validator it is given.
            XMLFilterImpl xmlFilter = new CatalogEntityFilter(this);
            xmlFilter.setParent(xr);
            // The input is named by its absolute file URI, so the parser opens the file itself and
            // relative references resolve against the file's own location.
            SAXSource ss = new SAXSource(xmlFilter, new InputSource(inputFile.getAbsoluteFile().toURI().toString()));

            xsltTransformOutput = new StringWriter();
            StreamResult schemaOutputValue = new StreamResult(xsltTransformOutput);
            // Set on the transformers of both passes; under XSLT rules it only has an effect if
            // the running stylesheet declares a parameter of that name.
            xsltTransformer.setParameter("generate-fired-rule", Boolean.FALSE);

            // transform the xml file against the xsl file
            xsltTransformer.transform(ss, schemaOutputValue);
        } catch (Exception ex) {
            String errorMessage = "Not able to validate: " + ex.getMessage();
            reporter.addPendingError(errorMessage, "schematron");
            return null;
        }
        return xsltTransformOutput;
    }

    /**
     * Load the XSLT stylesheet needed for schematron validation.
     *
     * @param reporter XmlValidationFilter
     * @return Transformer
     */
    private static Transformer loadStylesheet(
        XmlValidationFilter reporter) {

        // Stays null on any failure, which makes the method return null.
        PreparedStylesheet executable = null;
        TransformerFactoryImpl ti = new TransformerFactoryImpl();
        Configuration config = ti.getConfiguration();
        // The resource holds a Java-serialized PreparedStylesheet, not stylesheet source text.
        InputStream is = XmlTransformer.openSpecStream("/specs/sch_iso_svrl.xse");
        try {
            // If openSpecStream returned null, constructing the ObjectInputStream throws the
            // NullPointerException handled below.
            ObjectInputStream in = new ObjectInputStream(is);
            executable = (PreparedStylesheet)in.readObject();
            in.close();
            // The deserialized stylesheet is tied to a fresh Saxon configuration, and its name
            // pool becomes that configuration's pool and the static default for all of Saxon in
            // this JVM.
            NamePool pool = executable.getTargetNamePool();
            executable.setConfiguration(config);
            executable.getExecutable().setConfiguration(config);
            config.setNamePool(pool);
            NamePool.setDefaultNamePool(pool);
        }
        catch (NullPointerException e) {
            String errorMessage = "Result may be null for Xse file/style sheet";
            logger.error(errorMessage);
            reporter.addPendingError(errorMessage, "schematron");
        }
        catch (ClassNotFoundException e) {
            String errorMessage = "Class of a serialized object cannot be found";
            logger.error(errorMessage);
            reporter.addPendingError(errorMessage, "schematron");
        }
        catch (IOException e) {
            String errorMessage = "Not able to read Xse file";
            logger.error(errorMessage);
            reporter.addPendingError(errorMessage, "schematron");
        }
        catch (Exception e) {
            String errorMessage = "Not able to read Xse file";
            logger.error(errorMessage);
            reporter.addPendingError(errorMessage, "schematron");
        }
        finally {
            // Closes the resource stream on every path, including the ones where deserialization
            // failed.
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        // A fresh Transformer is built on each call, so no transformer state carries over from one
        // schema to the next.
        return executable == null ? null : executable.newTransformer();
    }

    /**
     * Validate the schematron files listed in the configuration.
     */
    public final void validateConfiguredSchemas() {

        try {
            // A null document produces one "Schematron not found." message and no schema is run.
            Document configDocument = SchematronConfig.loadSchematronConfig();
            if (configDocument == null) {
                String errorMessage = "Schematron not found.";
                reporter.addPendingError(errorMessage, "schematron");
                return;

            } else {
                // Must run before getSchematronFiles below, which gives the list of entries the
                // loop walks.
                SchematronConfig.loadSchematronFiles(configDocument);
            }

            XPath xpath = SchematronConfig.createXPath();
            // Base directory for schema pathnames that do not exist as given.
            File schematronBasePath = SchematronConfig.resolveFile("/external-schemas/schematron");
            NodeList schematronFiles = SchematronConfig.getSchematronFiles();
            if (schematronFiles.getLength() != 0) {
                for (int i = 0; i < schematronFiles.getLength(); i++) {
                    // Uses the XPath 2.0 namespace wildcard, so pathname children match in any
                    // namespace; each entry may list several pathnames.
                    NodeList schemaPathnames = (NodeList)xpath.evaluate("*:pathname", (Element)schematronFiles.item(i),
                        XPathConstants.NODESET);
                    for (int j = 0; j < schemaPathnames.getLength(); j++) {
                        String schemaPathname = schemaPathnames.item(j).getTextContent();
                        // A pathname is tried first as given, absolute or relative to the working
                        // directory, then under the base directory; for example "rules/a.sch"
                        // missing from the working directory is looked for as base/rules/a.sch.
                        File schematronFile = new File(schemaPathname);
                        if (schematronFile.exists()) {
                            validateFile(schematronFile);
                        } else {
                            schematronFile = new File(schematronBasePath, schemaPathname);
                            if (schematronFile.exists()) {
                                validateFile(schematronFile);
                            } else {
                                // Reported only after both locations fail; later pathnames are
                                // still tried.
                                String errorMessage = schemaPathname + " (No such file or directory)";
                                reporter.addPendingError(errorMessage, "schematron");
                            }
                        }
                    }
                }
            }
        } catch (XPathFactoryConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (XPathExpressionException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (TransformerConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (IOException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (ParserConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (SAXException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (Exception e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        }
    }

    /**
     * Validate on request by the user. Handles both file and directory containers.
     *
     * @param requestedPath String
     */
    public final void validatePath(String requestedPath) {
        try {
            File targetPath = new File(requestedPath);
            // make sure it exists
            if (!targetPath.exists()) {
                String errorMessage = requestedPath + " (No such file or directory)";
                reporter.addPendingError(errorMessage, "schematron");
                return;
            } else {

                // The two checks are independent, and a path that is neither a directory nor a
                // .sch file is ignored without a message.
                if (targetPath.isDirectory()) {
                    validateDirectory(targetPath); // validate files in directory
                }
                // The suffix match is case-sensitive, so "rules.SCH" is skipped.
                if (targetPath.isFile() && targetPath.getName().endsWith(".sch")) {
                    validateFile(targetPath); // validate this file
                }
            }
        } catch (TransformerConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (IOException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (Exception e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        }
    }

    /**
     * Depth-first walk in listFiles order, running every .sch file and going into every
     * subdirectory; any other files are skipped.
     */
    private void validateDirectory(File targetPath) throws TransformerConfigurationException, IOException {

        File[] contents = targetPath.listFiles();
        // An empty directory is skipped; listFiles returning null would throw here, and
        // validatePath's catch would report it.
        if (contents.length != 0) { // skip if directory is empty
            for (File subContent : contents) {
                if (subContent.isFile() && subContent.getName().endsWith(".sch")) {
                    validateFile(subContent);
                }
                if (subContent.isDirectory()) {
                    validateDirectory(subContent);
                }
            }
        }
    }

    private void reportSvrl(String svrlg) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An identity transformer only parses the SVRL text into a DOM so it can be queried
            // with XPath.
            Transformer transformer = factory.newTransformer();
            SAXSource source = new SAXSource(new InputSource(new StringReader(svrlg)));
            DOMResult result = new DOMResult();
            transformer.transform(source, result);

            Document resultDoc = (Document) result.getNode();
            XPath xpath = SchematronConfig.createXPath();
            // Only failed-assert elements that are direct children of the root schematron-output
            // element are matched.
            NodeList faileds = (NodeList) xpath.evaluate(
                    "*:schematron-output/*:failed-assert",
                    resultDoc,
                    XPathConstants.NODESET);


            if (faileds.getLength() != 0) {
                for (int i = 0; i < faileds.getLength(); i++) {
                    String errorMessage = faileds.item(i).getTextContent();
                    Element errorElement = (Element)faileds.item(i);
                    String line = errorElement.getAttribute("location");
                    // The location attribute is appended with no separator: "Title missing" with
                    // "/doc[1]/title[1]" gives "Title missing/doc[1]/title[1]"; under DOM rules a
                    // missing attribute reads as "", leaving the message alone.
                    String errorLine = errorMessage + line;
                    reporter.addPendingError(errorLine, "schematron");
                }
            }

            // Successful reports are passed to addPendingError just like failed asserts, so the
            // reporter gets both in the same form.
            NodeList successReports = (NodeList) xpath.evaluate(
                    "*:schematron-output/*:successful-report",
                    resultDoc,
                    XPathConstants.NODESET);

            if (successReports.getLength() != 0) {
                for (int i = 0; i < successReports.getLength(); i++) {
                    String errorMessage = successReports.item(i).getTextContent();
                    Element errorElement = (Element)successReports.item(i);
                    String line = errorElement.getAttribute("location");
                    String errorLine = errorMessage + line;
                    reporter.addPendingError(errorLine, "schematron");
                }
            }

        } catch (TransformerConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (TransformerException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (XPathFactoryConfigurationException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (XPathExpressionException e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        } catch (Exception e) {
            reporter.addPendingError(e.getMessage(), "schematron");
            logger.error(null, e);
        }
    }
}
