/*
 * Produces a validation report for an HTML input by running an external Python wrapper script, or
 * by replaying a saved fingerprint file instead. Events go into an XmlValidationFilter that
 * forwards them to the handler given at construction. In the live path validate opens output,
 * builds a small metadata document, writes a report element that first lists skipped checks, picks
 * a Python interpreter, runs the script through PythonProcess so its output lines become messages,
 * then closes the report and processes the document. emitSkippedChecks reads the metadata
 * document, so that document must be built before it is called.
 */
package com.valronor.vtool.pythonvalidator;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class PythonHtmlValidator {

    /**
     * Path of the wrapper script; stays null when locating it throws.
     */
    private File scriptFile;
    private XmlValidationFilter writer;
    private DefaultHandler handler;
    /**
     * Metadata document built in validate and read by emitSkippedChecks; null before the first
     * live run.
     */
    private XmlHelper document = null;
    private XmlHelper xpath;

    public PythonHtmlValidator(DefaultHandler myHandler) {
        handler = myHandler;
        xpath = new XmlHelper();
        try {
            scriptFile = new File(ResourceLocator.locate("led-validator/vtool-led-wrapper.py"));
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PythonHtmlValidator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Runs the LED Python wrapper on the input and reports its output through the returned filter
    public final XmlValidationFilter validate(File jatsXML, boolean reuseFp, File fpFile, String specVersion, Map<String, String> skipExpression, FilesInfoXml filesinfo) throws IOException {
        // A new filter on each call; the reuse branch replaces it with the one XmlParser returns.
        writer = new XmlValidationFilter(reuseFp, specVersion, jatsXML, skipExpression, "html");
        if (reuseFp) {
            // When the fingerprint is reused, fpFile is parsed instead, and no Python process is
            // started.
            writer = new XmlParser(writer, handler).parse(fpFile);
        } else {
            writer.setContentHandler(handler);
            try {
                writer.startOutput();
                document = new XmlHelper();
                document.startDocument();
                document.createRoot("http://www.publisher.example/xml/apps/qc/v", "vt:python-metadata");
                // This empty element is the first descendant of the root, and emitSkippedChecks
                // takes its node name as the qName of every check-id it writes.
                document.addElement("check-id", "");
                writer.startElement("http://www.publisher.example/xml/apps/qc/v", "report", "report", new AttributesImpl());
                emitSkippedChecks(skipExpression, "http://www.publisher.example/xml/apps/qc/v");
                // With a "debug" key the metadata document is also registered under the input's
                // absolute path.
                if (skipExpression.containsKey("debug")) {
                    filesinfo.addFile(document.getDocument(), jatsXML.getAbsolutePath());
                }

                // run validator
                // readFirstLine returns null if python is not installed
                PythonProcess validator = new PythonProcess(writer);
                String[] commandVersion;
                boolean isPython3;
                // The python3 branch is taken only when "python --version" prints no line and
                // python3's second word starts with "3."; "Python 3.11.2" splits to "3.11.2",
                // which qualifies.
                if (PythonProcess.readFirstLine(commandVersion = PythonProcess.buildCommand("python", "--version")) == null
                        && PythonProcess.readFirstLine(commandVersion = PythonProcess.buildCommand("python3", "--version")) != null
                        && PythonProcess.readFirstLine(commandVersion).split(" ")[1].startsWith("3.")) {
                    validator.python3Found = Boolean.TRUE;
                    isPython3 = true;
                } else {
                    // Short-circuiting leaves commandVersion as the python command if it printed a
                    // line, otherwise as the python3 one, so this rechecks whichever command ran
                    // last.
                    isPython3 = (PythonProcess.readFirstLine(commandVersion) != null) && PythonProcess.readFirstLine(commandVersion).split(" ")[1].startsWith("3.");
                }

                if (isPython3) {
                    if (scriptFile.exists()) {
                        String command = scriptFile.getPath();
                        String resFile = jatsXML.getPath();
                        String[] commandLine = PythonProcess.buildCommand("python", command, resFile);
                        // python3 is named only when detection found it while plain python printed
                        // nothing; otherwise python runs the script with the input path.
                        if (validator.python3Found) {
                            commandLine = PythonProcess.buildCommand("python3", command, resFile);
                        }
                        validator.run(commandLine);

                    } else {
                        // Setup problems become report errors, and the report element is still
                        // closed below.
                        writer.reportError(scriptFile.getParent() + " does not exists to validate HTML5+LED document inputs", "", "");
                    }
                } else {
                    writer.reportError("Not a valid python version", "python-parser", "");
                }

                writer.endElement("http://www.publisher.example/xml/apps/qc/v", "report", "report");
                writer.processDocument();
            } catch (Exception ex) {
                Logger.getLogger(PythonHtmlValidator.class.getName()).log(Level.SEVERE, null, ex);
                // Any exception in the live path is logged and gives null instead of a partial
                // filter.
                return null;
            }
        }
        return writer;
    }

    private void emitSkippedChecks(final Map<String, String> skips, String ns) throws SAXException {
        // Descendants of the metadata root; item 0 is the check-id element added in validate.
        NodeList root = XmlHelper.selectNodes("descendant::*", document.getDocument().getDocumentElement());
        // Only a map holding a "skip" key emits anything; then each entry whose value is
        // "pythonskip" yields one check-id element holding its key, so {"skip": ..., "E12":
        // "pythonskip"} gives one element with text E12.
        if (skips.containsKey("skip")) {
            for (Map.Entry rule : skips.entrySet()) {
                if (((String) rule.getValue()).equals("pythonskip")) {
                    final String id = (String) rule.getKey();
                    writer.startElement(ns, "check-id", root.item(0).getNodeName(), new AttributesImpl());
                    writer.characters(id.toCharArray(), 0, id.length());
                    writer.endElement(ns, "check-id", root.item(0).getNodeName());
                }
            }
        }
    }
}
