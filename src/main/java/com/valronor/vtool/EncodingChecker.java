/*
 * Reads only the XML declaration of a file through a StAX reader and records a pending MSC535
 * error on the given filter unless it declares UTF-8. If the options hold the MSC535 key, a
 * check-id element is first written through the filter. Stream errors also become MSC535 errors,
 * other failures become errors with an empty id, and both readers are closed in the finally block.
 */
package com.valronor.vtool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.AttributesImpl;

public class EncodingChecker {
	
	private static Logger logger = LoggerFactory.getLogger((EncodingChecker.class));
	
	public static void checkEncoding(File file, XmlValidationFilter xmlFilter, Map<String, String> options) throws FileNotFoundException, IOException{
        XMLStreamReader xmlReader = null;
        FileReader fileReader = null;
		try {
			XMLInputFactory xif = XMLInputFactory.newInstance();
			fileReader = new FileReader(file);
			xmlReader = xif.createXMLStreamReader(fileReader);
			String encoding = xmlReader.getCharacterEncodingScheme();
			
			String namespace = "http://www.valronor.com/xml/apps/qc/v";
			// Only the presence of the key matters; its value is never read.
			if(options.containsKey("MSC535")) {
				xmlFilter.startElement(namespace, "check-id", "check-id", new AttributesImpl());
				xmlFilter.characters("MSC535".toCharArray(), 0, "MSC535".length());
				xmlFilter.endElement(namespace, "check-id", "check-id");
			}
			// The scheme is null when there is no declaration, so that case fails too, while
			// "utf-8" passes because case is ignored.
			if(!"UTF-8".equalsIgnoreCase(encoding)){
				xmlFilter.addPendingError("This kml file is not valid. It may for instance contain a BOM, or be missing an XML declaration, or the declaration may be missing the UTF-8 encoding.", "MSC535");
			}
			
		} catch (XMLStreamException e) {
			// A stream error means the prolog could not be read, so it is recorded as MSC535.
			logger.error(null, e);
			xmlFilter.addPendingError("This kml file is not valid. It may for instance contain a BOM, or be missing an XML declaration, or the declaration may be missing the UTF-8 encoding.", "MSC535");
			return;
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Errors recorded here carry an empty id.
			xmlFilter.addPendingError(e.getMessage(), "");
		} finally {
			if (xmlReader != null) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					logger.error(null, e);
				}
			}
			// Closed separately because closing a StAX reader does not close its underlying
			// source.
			if (fileReader != null) {
				fileReader.close();
			}
		}

		
	}

}
