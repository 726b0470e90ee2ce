package com.valronor.vtool.epub;

import com.valronor.vtool.ArticleXmlChecker;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This object creates a XML vtool report, driving the
 * sax event to make the call to the XmlValidationFilter
 * report functions
 */
public class EpubValidator {
	
	private static Logger log = LoggerFactory.getLogger(EpubValidator.class);
	private DefaultHandler handler;
	private XmlValidationFilter writer;
	private Map<String, String> failures = new Hashtable<String, String>();

	public EpubValidator(DefaultHandler handler) {
		super();
		this.handler = handler;
	}

	public final XmlValidationFilter validate(File dtd, 
			Map<String, String> errorLoc2description, 
			boolean only_fingerprints_for_pdf_creation, 
			File inputFile,
			String fileLan) 
			throws SAXException, TransformerException, XPathExpressionException, SecurityException, 
			NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException {
		
		writer = new XmlValidationFilter(dtd, errorLoc2description, only_fingerprints_for_pdf_creation, fileLan);
		// In fingerprint mode the parser produces the filter itself, and no EPUB validation or
		// report envelope is written.
		if (only_fingerprints_for_pdf_creation) {
			XmlParser xmlParser = new XmlParser(writer, handler);
			writer = xmlParser.parse(inputFile);
		} else {
			// otherwise run the EPUB validation and report its log
			writer.setContentHandler(handler);

			try {
				writer.startOutput();

				XmlHelper helper = new XmlHelper();
				helper.init();
				helper.declareRoot("http://www.publisher.example/xml/apps/qc/v",
						"vt:epub-metadata");

				writer.startElement("http://www.publisher.example/xml/apps/qc/v",
						"report", "report", new AttributesImpl());

				String errorMessage = null;
				
				/**
				 * Post Process Validation
				 */
				EpubCheckRunner epubValidator = new EpubCheckRunner();
				// The log name must match the file read back below; both are relative to the
				// working directory.
				String[] args = new String[3];
				args[0] = dtd.toString();
				args[1] = "-o";
				args[2] = "epub_log.xml";
				epubValidator.run(args);
				errorMessage = epubValidator.errorMessage;
				
				File epubErrorFile = new File("epub_log.xml");
				ArticleXmlChecker xpath = new ArticleXmlChecker();

				/**
				 * Parse the validator's result file and report its messages
				 */
				if(epubErrorFile.exists()) {
					XmlHelper xmlhelper = new XmlHelper();
					Document epubLog = null;
					epubLog = xmlhelper.loadDocument(epubErrorFile);
					NodeList list = xpath.evaluateNodeList("descendant::*:messages/*:message",epubLog.getDocumentElement());
					for(int x=0; x < list.getLength(); x++) {
						String messageId = xpath.evaluateString("@id",list.item(x));
						String severity = xpath.evaluateString("@severity",list.item(x));
						String messageText = xpath.evaluateString(".", list.item(x));
						String xpathLocation = "unknown";
						// Checked before trimming, since the substring below drops the text ahead
						// of the first bracket.
						boolean isfatal = messageText.contains(", FATAL, [");
						// Keeps text from the first bracket, e.g. "x, FATAL, [a] b" becomes "[a]
						// b"; a message without a bracket is kept whole.
						int bracket = messageText.indexOf("[");
						if (bracket >= 0) {
							messageText = messageText.substring(bracket,messageText.length());
						}
						// Severities other than error, warning, info and usage are dropped.
						if("error".equals(severity)) {
							if(isfatal) {
								writer.addPendingError(messageText,"");
							}
							else
							writer.reportError(messageText, messageId, xpathLocation);
						}
						else if("warning".equals(severity)) {
							writer.reportWarning(messageText, messageId, xpathLocation);
						}
						else if("info".equals(severity) || "usage".equals(severity)) {
							writer.reportMessage(messageText, messageId, xpathLocation, severity);
						}
					}
					// Removed so a later run cannot re-report these messages.
					epubErrorFile.delete();
				}
				
				// The validator's own message is reported after all log entries.
				if (errorMessage != null && !"".equals(errorMessage)){
					writer.reportError(errorMessage, "", "");
				}
				writer.processDocument();
			} catch (SAXException e) {
				writer.finishOutput(true);
				failures.put(e.getMessage(), "");
				// A null return signals failure; the SAX message is only kept in failures.
				return null;
			} catch (Exception ex) {
				log.error(ex.getMessage());
				writer.addPendingError(ex.getMessage(), "");
				writer.finishOutput(true);
				return writer;
			}
		}
		return writer;
	}

}
