package com.valronor.vtool.resources;

import com.valronor.vtool.SeverityConfigLoader;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.apollo.ApolloValidator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NamePool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class to transform a validated XML-source with a serialized stylesheet.
 */
public class XmlTransformer {

	private static Logger log = LoggerFactory.getLogger(XmlTransformer.class);
	// Transformation from XML to XSL format is encapsulated in a XSE file

	/** Full path of XSE file (spec name) */
	private String specName="";
	/** MAP of Parameter keys and values for that key parameter */
	private Map<String, String> params = new HashMap<String, String>();
	

	/**
	 * Constructor stores the supplied spec name and parameters.
	 * @param specName, spec name.
	 * @param params, the parameters.
	 */
	public XmlTransformer(final String specName, final Map<String, String> params) {
		this.specName = specName;
		this.params = params;
	}

	/**
	 * Transforms the given XML-source-file with the deserialized stylesheet and
	 * sends the result to the given handler.
	 * @param xmlSource - the XML-source-file.
	 * @param th - the class implementing the ContentHandler.
	 * @throws ValidationException
	 * @throws IOException
	 */
	public final void transform(final Source xmlSource, final XmlValidationFilter th) 
			throws IOException, ValidationException, SAXException {
		final TransformerFactoryImpl tFactory = new TransformerFactoryImpl();

		PreparedStylesheet stylesheet = null;
		// Default transformer factory has internal name pool
		final Configuration configuration = tFactory.getConfiguration();
		// Objectoutputstream of xse file is deserialised to get stylesheet
		try {
			ObjectInputStream in = new ObjectInputStream(openSpecStream(specName));
			stylesheet = (PreparedStylesheet) in.readObject();
			// Close is needed to release the object inputstream
			in.close();
			NamePool sourceNamePool = stylesheet.getTargetNamePool();
			// Sets the stylesheet's name pool to stylesheet, stylesheet.executable
			// and default name pool
			stylesheet.setConfiguration(configuration);
			stylesheet.getExecutable().setConfiguration(configuration);
			configuration.setNamePool(sourceNamePool);
			NamePool.setDefaultNamePool(sourceNamePool);
		} catch (NullPointerException e) {
			log.error("Result may be null for Xse file/style sheet");
			th.addPendingError("Result may be null for Xse file/style sheet", "");
		} catch (ClassNotFoundException e) {
			log.error("Class of a serialized object cannot be found");
			th.addPendingError("Class of a serialized object cannot be found", "");
		} catch (IOException e) {
			log.error("Not able to read Xse file");
			th.addPendingError("Not able to read Xse file", "");
		}
		if (stylesheet == null) {
			th.startElement("http://www.valronor.com/xml/apps/qc/v", "report", "report", new AttributesImpl());
			return;
		}
		
		final Transformer transformer = stylesheet.newTransformer();
		/*add the parameters to the transformer 
		 * get the key and value from all the params*/
		for (String key : params.keySet()){
			/*add parameters to transformer only if the param is not equals to apollo
			 *this is to check where we don't have to set our apollo variable 
			 * until and unless the xml file doesn't have the param.*/
			if(!params.get(key).equals("apollo")){
				transformer.setParameter(key,params.get(key));
			}
		}

		//It will throw exception if unable to get the serviceName
		try{
			ApolloValidator apolloValidator=new ApolloValidator();
			//get the services check list
			List<String> serviceCheckList=apolloValidator.getServiceChecks(params.get("apollo-service").toString());
			if(serviceCheckList!=null){
				for(String serviceCheck:serviceCheckList){
					/*unless the params mark the current serviceCheck as skipped,
					 * the serviceCheck variable is set on the transformer.
					 * Value of this variable decides inside the xsl which type of validation to execute*/
					if(!(params.containsKey(serviceCheck)&&(params.get(serviceCheck).toString()).contains("skip"))){
						transformer.setParameter(serviceCheck,"apollo");
					}
				}
			}
		}catch(ValidationException ve){
			log.error(ve.getMessage());
		}
		catch(Exception e){
			log.error(e.getMessage());
		}
		//Add xml-config param if spec file is imageQC.xse, apolloQc.xse or pdfQC.xse
		if ("/specs/imageQC.xse".equals(specName) || "/specs/apolloQc.xse".equals(specName) || "/specs/pdfQC.xse".equals(specName)) {
			SeverityConfigLoader severityConfigLoader = new SeverityConfigLoader();
			try {
				// load xml file
				severityConfigLoader.loadConfig("vtool.xml.config",
						"xml.config.version", "XML config file does not exists.",
						"Invalid xml config version.", th);
				transformer.setParameter("xml-config",
						severityConfigLoader.getRootNode());
				// load check_severity.conf
				if (!SeverityConfigLoader.configOutdated) {
					severityConfigLoader.loadConfig("severity.type.config",
							"check.severity.config.version",
							"check_severity.conf file does not exists.",
							"Invalid xml config version.", th);
					transformer.setParameter("severity-config",
							severityConfigLoader.getRootNode());
				}
			} catch (Exception ex) {
				java.util.logging.Logger.getLogger(XmlTransformer.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}
		// Set the SAXErrorHandler as the transformer's error listener.
		transformer.setErrorListener(th);
		// Create a SAXResult for the destination.
		final SAXResult saxResult = new SAXResult(th);
		try {
			transformer.transform(xmlSource, saxResult);
		} catch (TransformerException e) {
			log.error("Not able to transform item files");
		}

	}
	
	/**
	 * Extract spec information into a input stream, skipping a header as long as the prefix
	 * @param specName, spec name
	 * @return InputStream - input stream of the spec data
	 */
	public static InputStream openSpecStream(final String specName) {
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(XmlTransformer.class.getResourceAsStream(specName));
			// The whole resource is read before the prefix is skipped.
			final byte[] data = stream.readAllBytes();
			long bufferSize = data.length;
			String prefix = "";
			prefix = prefix.concat(".javax/xml/transform/ErrorListener");
			prefix = prefix.trim();
			final int prefSize = prefix.getBytes("UTF-8").length;
			final byte[] streamBuffer = new byte[(int) bufferSize];
			// Read buffer has room for the data plus the prefix length
			final byte[] tmpBuffer = Arrays.copyOf(data, (int) bufferSize + prefSize);
			tmpBuffer[0] = (byte) 253;
			tmpBuffer[1] = (byte) 253;
			/*
			 * Copy the data after the first prefSize bytes, which are not part
			 * of the serialized stylesheet.
			 */
			System.arraycopy(tmpBuffer, prefSize, streamBuffer, 0, streamBuffer.length);
			// Now create input stream with required index pointer
			InputStream finalStream = new ByteArrayInputStream(streamBuffer);
			stream.close();
			finalStream.close();
			return finalStream;
		} catch (IOException e) {
			log.error("XML spec file not found!!!");
		}
		return null;
	}

}
