package com.valronor.vtool.report;

import com.valronor.vtool.resources.XmlHelper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This FilesInfoXml is used for creating the Files Info Xml content.
 * This also helps in writing the Files Info xml report.
 *
 */
public class FilesInfoXml {

    private static Logger logger = LoggerFactory.getLogger(FilesInfoXml.class);

    private Document document = null;
    private XmlHelper xmlHelper = null;

    public FilesInfoXml() {
        xmlHelper = new XmlHelper();
        document = xmlHelper.getDocument();
        // All file entries go under this one root, so the report holds every file added to this
        // instance since construction.
        xmlHelper.createRootElement("http://www.publisher.example/xml/apps/qc/v", "vt:files-info");
    }

    /**
     * adding the entry of xml files to the xml document.
     * @param document the document of the processed file
     * @param path the path of the processed file
     */
    public final void addFile(final Document document, final String path) {
        // Each call adds one vt:file element carrying the path; the supplied document is handed to
        // appendDocument along with it.
        final Element file = xmlHelper.createElement("vt:file");
        xmlHelper.setAttribute(file, "path", path);
        xmlHelper.appendDocument(file, document);
    }
    /**
     * This method will generate report in the form of xml document.
     * This will write the Path entry of all the processed files.
     * @throws SAXException if the error message cannot be written to the log handler
     */
    public final void write(String fileInfoXml, DefaultHandler xmlLogHandler) throws SAXException {
        // The whole accumulated document is written, so a second call writes every entry again
        // along with any added since.
        DOMSource domSource = new DOMSource(document);
        try {
            XmlHelper.writeToFile(domSource, fileInfoXml);
        } catch (FileNotFoundException sr) {
            String errMsg = "Debug file path may be incorrect...!";
            AttributesImpl attsType1 = new AttributesImpl();
            // The stylesheet written by XmlLogHandler renders messages of type "debug" through
            // their own template.
            attsType1.addAttribute("", "type", "type", "CDATA", "debug");
            xmlLogHandler.startElement("", "Log", "Log", new AttributesImpl());
            xmlLogHandler.startElement("", "results", "results", new AttributesImpl());
            xmlLogHandler.startElement("", "message", "message", attsType1);
            xmlLogHandler.characters(errMsg.toCharArray(), 0, errMsg.length());
            xmlLogHandler.endElement("", "message", "message");
            xmlLogHandler.endElement("", "results", "results");
            xmlLogHandler.endElement("", "Log", "Log");
        } catch (UnsupportedEncodingException uee) {
            logger.error("Debug file path may be incorrect...!");
        } catch (TransformerConfigurationException tce) {
            logger.error("Not able to create debug file");
        } catch (IllegalArgumentException iae) {
            logger.error("Not able to create debug file");
        } catch (TransformerException te) {
            logger.error("Not able to create debug file");
        } catch (TransformerFactoryConfigurationError tfe) {
            logger.error("Not able to create debug file");
        }
    }

}
