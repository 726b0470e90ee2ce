package com.valronor.vtool.fingerprint;

import com.valronor.vtool.XmlValidationFilter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {

    private static Logger logger = LoggerFactory.getLogger(XmlParser.class);
    private DefaultHandler handler;
    private XmlValidationFilter validator;

        

    public XmlParser() {
        super();
    }
    
    public XmlParser(XmlValidationFilter validator, DefaultHandler handler) {
        super();
        this.validator = validator;
        this.handler = handler;
    }

    public final XmlValidationFilter parse(final File filePath) throws IOException {
        try {
        	// Retrieve the transformer factory
            SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();

            // Set up the transformer to process the SAX events
            Transformer transformer = tf.newTransformer();
            validator.setContentHandler(handler);
            transformer.setErrorListener(validator); // use the created errorListener for SaxErrors
            
            validator.startOutput(); // enabling the transformer
            
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(true);
            spf.setNamespaceAware(true);

            SAXParser saxParser = spf.newSAXParser();
            XMLReader xr = saxParser.getXMLReader();
            xr.setErrorHandler(validator);
            xr.setContentHandler(validator);
            xr.setEntityResolver(new CatalogResolver());
            
            transformer.transform(new SAXSource(xr, new InputSource(filePath.getAbsoluteFile().toURI().toString())), new SAXResult(validator));
            
            // end the output to the transformer
            validator.processDocument();
            
        } catch (TransformerException e) {
            logger.error("Error during the parse : "+ e.getMessageAndLocation());
            validator.addErrorMessage("Error during the parse : "+ e.getMessageAndLocation());
            try {
                validator.finishOutput(true);
            } catch (SAXException sax) {
                logger.error("Not able to validate the xml");
                validator.addErrorMessage("Not able to validate the xml");
            }
        } catch (ParserConfigurationException e) {
            logger.error("Indicates the serious configuration error in parser");
            validator.addErrorMessage("Indicates the serious configuration error in parser");
            try {
                validator.finishOutput(true);
            } catch (SAXException sax) {
                logger.error("Not able to validate the xml");
                validator.addErrorMessage("Not able to validate the xml");
            }
        } catch (SAXException e) {
            logger.error("Not able to validate the xml");
            validator.addErrorMessage("Not able to validate the xml");
            try {
                 validator.finishOutput(true);
            } catch (SAXException sax) {
                 logger.error("Not able to validate the xml");
                 validator.addErrorMessage("Not able to validate the xml");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            validator.addErrorMessage(e.getMessage());
        }
        return this.validator;
    }
   
}
