/*
 * Validates an HTML file into an XmlValidationFilter report and returns it. With reuseFp set, an
 * existing fingerprint file is parsed instead and no checks run. Otherwise the report is started
 * and a report element opened. Without the "cpld" option the HTML goes through RelaxNgValidator.
 * With it, the JSON-LD the page links to or embeds is located, kept inside the HTML folder,
 * written to a temporary file when inline, and checked by JsonParser. Failures caught inside
 * become pending errors and a null result.
 */
package com.valronor.vtool.html;

import com.valronor.jsonvalidation.JsonParser;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.jsoncheck.ReportingErrorListener;
import com.valronor.vtool.resources.ResourceLocator;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class HtmlValidator {

  private static Logger logger = LoggerFactory.getLogger(HtmlValidator.class);
  private DefaultHandler contentHandler;
  private XmlValidationFilter output;
  private XmlHelper namespaceMapping;

  {
    namespaceMapping = null;
  }

  public HtmlValidator(final DefaultHandler handler) {
    this.contentHandler = handler;
    this.namespaceMapping = new XmlHelper();
  }

  @SuppressWarnings("squid:S107")
  public final XmlValidationFilter validate(final File xmlFile, final boolean reuseFp, final File fpFile, final String specVersion, final Map<String, String> optionMap) throws SAXException, IOException {
    try {
      output = new XmlValidationFilter(reuseFp, specVersion, xmlFile, optionMap, "html");

      if (reuseFp) {
        XmlParser xmlParser = new XmlParser(output, this.contentHandler);
        // The filter XmlParser returns replaces the fresh report, and no HTML or JSON-LD check
        // runs.
        output = xmlParser.parse(fpFile);
        return this.output;
      }

      this.output.setContentHandler(this.contentHandler);

      try {
        this.output.startOutput();
        this.namespaceMapping = new XmlHelper();
        this.namespaceMapping.init();
        final String namespace = "http://www.publisher.example/xml/apps/qc/v";
        String prefix = "vt:html-metadata";
        this.namespaceMapping.register(namespace, prefix);
        String name = "report";
        final String qName = "report";
        final AttributesImpl atts = new AttributesImpl();
        // Opens the root report element in the namespace registered just above, with no
        // attributes.
        this.output.startElement(namespace, name, qName, atts);
        RelaxNgValidator textHtmlValidator = new RelaxNgValidator(this.output);
        // Without "cpld" only the RELAX NG and schematron checks run and the method returns here;
        // everything below is the JSON-LD path.
        if (!optionMap.containsKey("cpld")) {
          File schemaFile = new File(ResourceLocator.getResourcePath("HTML5_Schema/rng/html5.rng"));
          if (!schemaFile.exists()) {
            // A missing schema is reported, yet processDocument still runs below.
            this.output.reportError("HTML5 Schema file does not exists.", "html-parser", "");
          } else {
            textHtmlValidator.validateHtml(schemaFile, xmlFile);
          }
          this.output.processDocument();
          return this.output;
        }
        String fileLocation = ResourceLocator.getResourcePath("HTML5_Schema/rnc/html5.rnc");
        File file = new File(fileLocation);
        // The compact-syntax schema is only checked for existence; validation goes on either way.
        if (file.exists()) {
        } else {
          this.output.reportError("HTML5 Schema file does not exists.", "html-parser", "");
        }
        String JSONLD = "";
        String jsonFileName = "";
        Document document = Jsoup.parse(xmlFile, "utf-8");
        // A link element wins over an inline script and only the first match of each is used; with
        // both present, the link's href is taken and the script ignored.
        Element link = document.select("link[type='application/ld+json']").first();
        if (link == null) {
          link = document.select("script[type='application/ld+json']").first();
          if (link == null) {
            this.output.reportError("JSONLD file reference is missing in HTML file.", "html-parser","");
            this.output.processDocument();
            return this.output;
          }
          else {
            JSONLD = link.select("script").html();
          }
        } else {
          // A link without href gives an empty name, so neither branch below runs and jsonLocation
          // stays empty.
          jsonFileName = document.select("link[type='application/ld+json']").first().attr("href");
        }

        String jsonLocation = "";
        if (!jsonFileName.isEmpty()) {
          jsonLocation = xmlFile.getAbsoluteFile().getParentFile() + "/" + jsonFileName;
          if (!isInsideFolder(xmlFile.getAbsoluteFile().getParentFile(), new File(jsonLocation))) {
            this.output.reportError("JSONLD file reference points outside the HTML file folder.", "html-parser", "");
            this.output.processDocument();
            return this.output;
          }
        } else if (!JSONLD.isEmpty()) {
          // Inline JSON-LD is written to a temporary file next to the HTML for validation.
          String content = JSONLD;
          jsonFileName = xmlFile.getAbsoluteFile().getParentFile() + "/" + "json_file.json";
          jsonLocation = jsonFileName;
          try (PrintWriter out = new PrintWriter(new FileWriter(jsonFileName))) {
            out.write(content);
          } catch (Exception e) {
            this.output.reportError("Error handling json", "parser-error", "");
            this.output.finishOutput(true);
            return this.output;
          } 
        }
        try {
          JsonParser jsonParser = new JsonParser();
          jsonParser.setErrorListener(new ReportingErrorListener(output, optionMap));

          // processDocument runs only when validation passes. Otherwise the report is closed with
          // whatever the error listener recorded.
          if (optionMap.containsKey("cpld") && jsonParser.validateJson(new File(jsonLocation))) {
            this.output.processDocument();
          } else {
            this.output.finishOutput(true);
          }
          File file5 = new File(jsonLocation);
          // Only the temporary copy of inline JSON-LD is removed; a linked file is never deleted
          // because JSONLD is empty then.
          if (!JSONLD.isEmpty() && file5.exists() && file5.getName().matches("json_file.json")) {
            file5.delete();
          }
          return this.output;
        } catch (NullPointerException e) {
          File file5 = new File(jsonLocation);
          if (!JSONLD.isEmpty() && file5.exists() && file5.getName().matches("json_file.json")) {
            file5.delete();
          }
          // Existence is tested after the cleanup above; a file that doesn't exist then is
          // reported as a missing reference, any other as invalid input.
          if (!file5.exists()) {
            this.output.reportError("JSONLD file reference is missing in HTML file.", "html-error", "");
          } else {
            this.output.reportError("Input may be null or invalid.", "parser-error", "");
          }
          this.output.finishOutput(true);
          return this.output;
        } catch (Exception e) {
          File file5 = new File(jsonLocation);
          if (!JSONLD.isEmpty() && file5.exists() && file5.getName().matches("json_file.json")) {
            file5.delete();
          }
          this.output.reportError("Input may be null or invalid.", "parser-error", "");
          this.output.finishOutput(true);
          return this.output;
        }

      } catch (final SAXException e) {
        // Each inner failure is turned into a pending error and the report is finished before null
        // is returned.
        logger.error("Not able to validate the html");
        this.output.addPendingError("SAXException: Not able to validate the file", "");
        this.output.finishOutput(true);
        return null;
      } catch (final IllegalArgumentException e) {
        logger.error("Method has been passed an illegal or inappropriate argument");
        this.output.addPendingError("IllegalArgumentException: Transformation failed", "");
        this.output.finishOutput(true);
        return null;
      } catch (final Exception e) {
        this.output.addPendingError(e.getMessage(), "");
        this.output.finishOutput(true);
        return null;
      }
    } catch (final Throwable thrown) {
      // Anything escaping the inner handlers leaves unchanged; the throw keyword only satisfies
      // Java's return rules, since sneakyThrow throws itself.
      throw sneakyThrow(thrown);
    }
  }

  private static boolean isInsideFolder(final File folder, final File candidate) throws IOException {
    // Canonical paths resolve ".." and symbolic links before comparing, so an href like
    // "../data.json" is rejected. The trailing separator stops a sibling such as /a/docs2 from
    // matching the folder /a/docs.
    String base = folder.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return candidate.getCanonicalPath().startsWith(base);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is erased at runtime, so no check happens and the original throwable is thrown as
    // is.
    throw (T) thrown;
  }
}
