package com.valronor.vtool.text;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks a caption text file: it must be of type text/plain and read as UTF-8 (a UTF-8 byte
 * order mark is allowed, as BomRemover accepts it).
 */
public class TxtValidator
{
	private static Logger logger = LoggerFactory.getLogger(TxtValidator.class);
	private DefaultHandler handler;
	private XmlValidationFilter output;

	public TxtValidator(DefaultHandler hand)
	{
		handler = hand;
	}

	/**
	 * Builds the TXT report into a new XmlValidationFilter, or replays it from fpFile when the
	 * fingerprint is reused.
	 */
	public final XmlValidationFilter validate(final File inputFile,
			final Map<String, String> errorData, final boolean reuseFp,
			final File fpFile, final String specVersion) throws SAXException, IOException
	{
		output = new XmlValidationFilter(reuseFp, specVersion, inputFile, errorData, "txt");

		if(reuseFp)
		{
			XmlParser parser = new XmlParser(output, handler);
			output = parser.parse(fpFile);
			return output;
		}

		output.setContentHandler(handler);

		try
		{
			output.startOutput();
			output.startElement("http://www.publisher.example/xml/apps/qc/v", "report", "report", new AttributesImpl());

			if(!"text/plain".equals(new Tika().detect(inputFile)))
			{
				output.reportError("'" + inputFile.getName() + "' is not an appropriate 'text/plain' type.", "Exception", "unknown");
			}
			else
			{
				try
				{
					StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(inputFile.toPath())));
				}
				catch(CharacterCodingException e)
				{
					output.reportError("'" + inputFile.getName() + "' is not UTF-8 encoded text.", "txt-parser", "unknown");
				}
			}
			output.processDocument();
		}
		catch(SAXException e)
		{
			logger.error(e.getMessage());
			output.finishOutput(true);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			output.addPendingError(e.getMessage(), "");
			output.finishOutput(true);
		}
		return output;
	}
}
