package com.valronor.vtool.captions.ttml;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.subtitle.TimedBlock;
import com.valronor.vtool.subtitle.Timestamp;
import com.valronor.vtool.subtitle.ttml.Division;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a TTML caption file into a report and keeps the begin/end pairs of its timed p elements
 * in a Division, which the VTT check of the same item compares its cues with.
 */
public class TtmlValidator extends DefaultHandler
{
	private static Logger logger = LoggerFactory.getLogger(TtmlValidator.class);
	// hh:mm:ss with an optional decimal fraction, or an offset such as 1.5s or 1500ms
	private static final Pattern CLOCK_TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+))?");
	private static final Pattern OFFSET_TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(h|m|s|ms)");
	private DefaultHandler handler;
	private XmlValidationFilter output;
	private Division root;

	public TtmlValidator(DefaultHandler hand)
	{
		handler = hand;
	}

	/**
	 * Builds the TTML report into a new XmlValidationFilter. With a reused fingerprint the report
	 * is replayed from fpFile; the Division is read from the TTML in both cases, so that a changed
	 * VTT is still compared with it.
	 */
	public final XmlValidationFilter validate(final File inputFile,
			final Map<String, String> errorData, final boolean reuseFp,
			final File fpFile, final String specVersion) throws SAXException, IOException
	{
		output = new XmlValidationFilter(reuseFp, specVersion, inputFile, errorData, "ttml");
		Exception readError = null;
		try
		{
			readDivision(inputFile);
		}
		catch(Exception e)
		{
			root = null;
			readError = e;
		}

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
			if(readError instanceof SAXParseException)
			{
				SAXParseException e = (SAXParseException) readError;
				output.reportError(e.getMessage(), "ttml-parser", e.getLineNumber() + ":" + e.getColumnNumber());
			}
			else if(readError != null)
			{
				output.addPendingError(readError.getMessage(), "");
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

	/**
	 * The timed p elements of the last validated file, or null when it could not be read.
	 */
	public final Division getRoot()
	{
		return root;
	}

	private void readDivision(final File inputFile) throws ParserConfigurationException, SAXException, IOException
	{
		root = new Division();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(inputFile, this);
	}

	/**
	 * A p element is timed when both begin and end can be read; others are left out.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		if(!localName.equals("p"))
			return;
		Timestamp begin = parseTime(atts.getValue("begin"));
		Timestamp end = parseTime(atts.getValue("end"));
		if(begin != null && end != null)
		{
			TimedBlock block = new TimedBlock();
			block.setBegin(begin);
			block.setEnd(end);
			root.addItem(block);
		}
	}

	private static Timestamp parseTime(final String value)
	{
		if(value == null)
			return null;
		String time = value.trim();
		Matcher clock = CLOCK_TIME.matcher(time);
		if(clock.matches())
		{
			int millis = 0;
			if(clock.group(4) != null)
				millis = (int) Math.round(Double.parseDouble("0." + clock.group(4)) * 1000);
			return new Timestamp(Integer.parseInt(clock.group(1)), Integer.parseInt(clock.group(2)),
					Integer.parseInt(clock.group(3)), millis, true);
		}
		Matcher offset = OFFSET_TIME.matcher(time);
		if(offset.matches())
		{
			double count = Double.parseDouble(offset.group(1));
			String metric = offset.group(2);
			long total = Math.round(count * (metric.equals("h") ? 3600000 : metric.equals("m") ? 60000 : metric.equals("s") ? 1000 : 1));
			return new Timestamp((int) (total / 3600000), (int) (total / 60000 % 60), (int) (total / 1000 % 60), (int) (total % 1000), true);
		}
		return null;
	}
}
