/*
 * SAX handler placed between a parser and a delegate handler: each event goes on to the delegate,
 * which receives a Log element framed by time stamps and the command-line options. Unless a
 * no-fingerprint constructor was used, the same events are also serialized as XML text into the
 * output buffer, behind a header built from the run environment and the source file's checksum.
 * Calls must run startDocument, then element and character events, then endDocument. endDocument
 * closes the buffer, signs it with an MD5 over the whole text in place of a placeholder, and
 * writes it out either as XML or, for the grant JSON option, as pretty-printed JSON.
 */
package com.valronor.vtool.fingerprint;

import com.adobe.epubcheck.api.EpubCheck;
import com.valronor.rt.fca.gh.ingestion.model.FundingBody;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.jsoncheck.ValidationRunner;
import com.valronor.vtool.resources.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to write Fp Sax parser Events in to file
 */
public class FingerprintWriter extends DefaultHandler {

	/**
	 * Shared with FingerprintHasher for error logging.
	 */
	static Logger logger = LoggerFactory.getLogger(FingerprintWriter.class);

	/**
	 * Collects error messages from each caught failure here and in FingerprintHasher, instead of
	 * rethrowing them.
	 */
	XmlValidationFilter reporter = new XmlValidationFilter();

	/** Writer used to write the fingerprint file */
	private OutputStreamWriter writer;

	/**
	 * DefaultHandler is to write xml attributes like file name, time, commnad line options
	 */
	private DefaultHandler delegate;

	/**
	 * Static and public, so the "name;digest" entries gathered while hashing directories are
	 * shared by all instances; nothing in this class clears it.
	 */
	public static List<String> digestEntries = new ArrayList<>();

	private File sourceFile = null;

	/** the command line passed in the commandLine */
	private String commandLine = "";

	/** Flaf to check the spec version */
	private boolean specVersionValid = true;

	/** flag check id */
	private boolean inCheckId = false;

	/** flag for an open skipped-checks element */
	private boolean skippedChecksOpen = false;

	/**
	 * Variable to concatenate file name, file path, command line, time stamp, check names, severities and 
	 * compute MD5
	 */
	private StringBuffer output = new StringBuffer();

	/**
	 * variable to store skipped checks
	 */
	private String skippedChecks = "";

	/**
	 * flag to compute Fp for current run
	 */
	private boolean computeFingerprint = true;
	
	/**
	 * Boolean flag to check output (xml or json) format
	 */
	private boolean jsonOutput = false;

	private String version;
	
	private String specsetVersion;
	
	/**
	* Boolean flag to switch between grant and other jsons fp output extract eliment
	*/
	private boolean extracting = false;
	
	/** The BufferedReader to read the dtd file */
	private BufferedReader dtdReader;
	
	private XmlHelper domBuilder = new XmlHelper();

	/**
	 * Only the "gba" entry is read, as the location of the document that the dataset version comes
	 * from; constructors without a map keep this empty table.
	 */
	private Map<String, String> paths = new Hashtable<>();

	/**
	 * Tag name wrapped around the computed MD5 in XML output.
	 */
	private String signatureElement="signature";

	public FingerprintWriter() {
	}

	/**
	 * Constructor to initialize the FingerprintWriter
	 *
	 * @param sourceFile
	 *            - Source file
	 * @param outputFile
	 *            - output file
	 * @param handler
	 *            to write check id, element, severity
	 * @param commandLine
	 * 		  		for command line arguments
	 * @param version
	 * 			for vtool jar version
	 * @param specsetVersion
	 * 			for Spec set version with date
	 */
	public FingerprintWriter(File sourceFile, File outputFile, DefaultHandler handler, String commandLine,
			String version, String specsetVersion) {

		this.sourceFile = sourceFile;
		this.commandLine = commandLine;
		this.version=version;
		this.specsetVersion=specsetVersion;

		// True for .json or .txt sources; combined with a -vjson grant option it selects JSON
		// output and the JSON file extension.
		jsonOutput = (sourceFile.getPath().endsWith(".json")||sourceFile.getPath().endsWith(".txt")) ;
		
		// changing extn to json 
		if (jsonOutput && (commandLine.contains("-vjson \"grant\"")||commandLine.contains("-vjson grant") )){
			// Swaps the output extension for .json, keeping the parent folder: out/fp.xml becomes
			// out/fp.json.
			int idx = outputFile.getName().lastIndexOf('.');
			String fileNameWOExtn = outputFile.getName().substring(0, idx);
			outputFile = new File (outputFile.getParent()+File.separator+fileNameWOExtn+".json");
		}
		// If the stream cannot be opened, the error is only reported and writer stays null;
		// construction still completes and the delegate is set.
		try {
			writer = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF8");
		} catch (FileNotFoundException e) {
			if(e.getMessage().contains("(Access is denied)")){
				logger.error("Fp folder access is denied");
			}else{
				logger.error("Fp file cannot be created");
			}
			reporter.addErrorMessage("Fp file cannot be created");
		} catch (UnsupportedEncodingException e) {
			logger.error("Encoding type is not supported");
			reporter.addErrorMessage("Encoding type is not supported");
		} catch (SecurityException e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage("Security violation error for Fp");
		} catch (Exception e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage(e.getMessage());
		}
		this.delegate = handler;
	}
	/**
	 * Constructor to initialize the FingerprintWriter
	 *
	 * @param sourceFile
	 *            - Source file
	 * @param outputFile
	 *            - output file
	 * @param handler
	 *            to write check id, element, severity
	 * @param commandLine
	 * 		  		for command line arguments
	 * @param version
	 * 			for vtool jar version
	 * @param specsetVersion
	 * 			for Spec set version with date
	 */
	public FingerprintWriter(File sourceFile, File outputFile, DefaultHandler handler, String commandLine,
			String version, String specsetVersion, Map<String, String> paths) {

		this.sourceFile = sourceFile;
		this.commandLine = commandLine;
		this.version=version;
		this.specsetVersion=specsetVersion;
		// Identical to the previous constructor, except that it also keeps the paths map used for
		// the -gba dataset version.
		this.paths=paths;

		jsonOutput = (sourceFile.getPath().endsWith(".json")||sourceFile.getPath().endsWith(".txt")) ;
		
		// changing extn to json 
		if (jsonOutput && (commandLine.contains("-vjson \"grant\"")||commandLine.contains("-vjson grant") )){
			// Same extension swap as above: fp.xml becomes fp.json in the same folder.
			int idx = outputFile.getName().lastIndexOf('.');
			String fileNameWOExtn = outputFile.getName().substring(0, idx);
			outputFile = new File (outputFile.getParent()+File.separator+fileNameWOExtn+".json");
		}
		try {
			writer = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF8");
		} catch (FileNotFoundException e) {
			if(e.getMessage().contains("(Access is denied)")){
				logger.error("Fp folder access is denied");
			}else{
				logger.error("Fp file cannot be created");
			}
			reporter.addErrorMessage("Fp file cannot be created");
		} catch (UnsupportedEncodingException e) {
			logger.error("Encoding type is not supported");
			reporter.addErrorMessage("Encoding type is not supported");
		} catch (SecurityException e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage("Security violation error for Fp");
		} catch (Exception e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage(e.getMessage());
		}
		this.delegate = handler;
	}
	
	/**
	 * Constructor to initialize the FingerprintWriter without computing a fingerprint
	 */

	public FingerprintWriter(DefaultHandler fileHandler, String commandLine, File sourceFile,
			String version) {

		this.commandLine = commandLine;
		this.delegate = fileHandler;
		// With fingerprinting off, the buffer is never filled, writer and specsetVersion stay
		// unset, and endDocument writes no file, so only the delegate receives events.
		this.computeFingerprint = false;
		this.sourceFile = sourceFile;
		this.version = version;
	}
	
	/**
	 * Constructor to initialize the FingerprintWriter without computing a fingerprint
	 */

	public FingerprintWriter(DefaultHandler fileHandler, String commandLine, File sourceFile,
			String version, Map<String,String> paths) {

		this.commandLine = commandLine;
		this.delegate = fileHandler;
		this.computeFingerprint = false;
		this.sourceFile = sourceFile;
		this.version = version;		
		// Same as the previous constructor, plus the paths map.
		this.paths=paths;
	}
	/**
	 * To parse start of document append file name, file path, command line
	 */
	@Override
	public void startDocument() throws SAXException {
		// One Date serves both the fingerprint header and the opening time element so they agree;
		// endDocument takes a fresh Date for the closing time.
		final Date date = new Date();	
		// Drops one trailing space, so "-x " becomes "-x"; the trimmed value feeds both the header
		// and the delegate.
		commandLine=commandLine.replaceAll(" $", "");
		if(computeFingerprint) {
			try {
				// The header must go first in the buffer, because endDocument replaces the marker
				// tags it contains.
				output.append(buildHeader(date, sourceFile));
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage());
				reporter.addErrorMessage(e.getMessage());
			} catch (IOException e) {
				logger.error(e.getMessage());
				reporter.addErrorMessage(e.getMessage());	
			} catch (Exception e) {
				logger.error("Security violation error for Fp");
				reporter.addErrorMessage(e.getMessage());
			}
		}
		final File inputFile = sourceFile;
		final String versionNumber = version;
		final AttributesImpl attributes = new AttributesImpl();
		// The source path is escaped because it is written as an attribute value.
		attributes.addAttribute("", "filename", "filename", "CDATA", escapeAttribute(inputFile.getPath()));
		try {
			// Opens Log on the delegate; endDocument closes it, so the pair spans the whole parse.
			delegate.startElement("", "Log", "Log", attributes);
			delegate.startElement("", "time", "time", new AttributesImpl());
			char[] ch = ("Vtool:" + versionNumber + " run at " + date).toCharArray();
			delegate.characters(ch, 0, ch.length);
			delegate.endElement("", "time", "time");
			delegate.startElement("", "command-line-options", "command-line-options", new AttributesImpl());
			ch = commandLine.toCharArray();
			delegate.characters(ch, 0, ch.length);
			delegate.endElement("", "command-line-options", "command-line-options");
		} catch (SAXException e) {
			logger.error("Not able to parse the xml");
			reporter.addErrorMessage("Not able to parse the xml");
		} catch (Exception e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage(e.getMessage());
		}
		
	}

	/**
	 * To parse xml start element like results, element, check. To concatenate start tags of xml append to output
	 */

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Elements inside extract are not passed to the delegate
		if(localName.equals("extract")){
			// Set before forwarding, so the extract start tag itself does not reach the delegate.
			extracting=true;
		}

		try {

			// check-id elements stay out of the fingerprint buffer; their tags and text are
			// collected in skippedChecks instead.
			if (localName.equals("check-id")) {
				skippedChecks += "<" + localName + ">";
				inCheckId = true;
				
				// A run of consecutive check-id elements shares one skipped-checks wrapper on the
				// delegate, which is closed by the next start tag that is not check-id.
				if(!skippedChecksOpen){
					delegate.startElement("", "skipped-checks", "skipped-checks", new AttributesImpl());
					skippedChecksOpen =true;
				}
				delegate.startElement("", "check-id", "check-id", new AttributesImpl());
			} else {
				if(skippedChecksOpen){
					delegate.endElement("", "skipped-checks", "skipped-checks");
					skippedChecksOpen =false;
				}							
				// Rebuilds the start tag from qName and escaped attributes, for example <check
				// id="a&amp;b">; the buffer receives it whenever fingerprinting is on, including
				// inside extract.
				String xmlTag = "<" + qName;
				for (int i = 0; i < attributes.getLength(); i++) {
					xmlTag += " " + attributes.getQName(i) + "=" + '"' + escapeAttribute(attributes.getValue(i)) + '"';
				}
				xmlTag += ">";
				if(computeFingerprint)
					output.append(xmlTag);
				if(!extracting){
					delegate.startElement(uri, localName, qName, attributes);
				}
			}
			
		} catch (SAXException e) {
			logger.error("Not able to parse the xml");
			reporter.addErrorMessage("Not able to parse the xml");
		} catch (Exception e) {
			logger.error("Security violation error for Fp");
			reporter.addErrorMessage(e.getMessage());
		}
	}

	/**
	 * To parse xml characters. To concatenate xml characters in to buffered writer
	 */
	@Override
	public void characters(char[] caracteres, int deb, int longueur) throws SAXException {

		// Escapes the text for the fingerprint; & is replaced first so that the entities added
		// afterwards are not escaped again, and a chunk containing ![CDATA keeps its < characters.
		String chars = new String(caracteres, deb, longueur);
		chars = chars.replaceAll("&", "&amp;");
		chars = chars.replaceAll("\"", "&quot;");
		if(!chars.contains("![CDATA")) {
			chars = chars.replaceAll("<", "&lt;");
		}

		// Text holding a spec_version element only sets the flag and is neither buffered nor
		// forwarded. "<spec_version>false</spec_version>" escapes to
		// "&lt;spec_version>false&lt;/spec_version>" and marks the spec invalid, while any other
		// value marks it valid; the flag picks the placeholder in endDocument.
		if (chars.contains("&lt;spec_version>")) {
			if (chars.contains("&lt;spec_version>false&lt;/spec_version>")) {
				specVersionValid = false;
			} else {
				specVersionValid = true;
			}
		} else {

			if (inCheckId) {
				skippedChecks += chars;
				// Check-id text goes to the delegate in its escaped form, unlike other text below,
				// which is forwarded unescaped.
				delegate.characters(chars.toCharArray(), 0, chars.length());
			} else {

				if(computeFingerprint)
					output.append(chars);
					// The delegate gets the raw characters, except inside extract; the buffer gets
					// the escaped form either way.
					if(!extracting){
						delegate.characters(caracteres, deb, longueur);
					}
			}
		}

	}
	
	/**
	 * To parse xml end element .To append end tags to output
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Closing check-id ends the capture into skippedChecks and adds nothing to the fingerprint
		// buffer.
		if(localName.equals("check-id")){
			skippedChecks +="</" + localName + ">";

			delegate.endElement("", "check-id", "check-id");
			inCheckId = false;
		}else{
			// Each end tag is followed by a newline in the fingerprint text, and that newline is
			// part of what gets hashed.
			if(computeFingerprint)
				output.append("</" + qName+ ">\n");
				
			if(!extracting){
				delegate.endElement(uri, localName, qName);
			}
		}

		// extract content is not part of the log output
		if(localName.equals("extract")){
			// Cleared only after the forwarding check, so the extract end tag is not forwarded
			// either.
			extracting=false;
		}}

	@Override
	public void endDocument() throws SAXException {

		if(computeFingerprint) {
			try {
				// Close the fingerprint and append the signature placeholder
				String results = "</results>\n" + "</fingerprint>\n";
				// The footer closes results and fingerprint, then adds the placeholder chosen by
				// the spec_version flag.
				FingerprintHasher hasher = new FingerprintHasher(this);
				String signaturePlaceholder;
				if (specVersionValid) {
					signaturePlaceholder = hasher.signaturePlaceholder();
				} else {
					signaturePlaceholder = hasher.invalidSpecSignaturePlaceholder();
				}
				String footer = results + signaturePlaceholder;
				
				output.append(footer + "\n</fingerprints>\n");
				// The text hashed below still contains the placeholder, so the signature is the
				// MD5 of the document as it stood before the replacement.
				String MD5 = output.toString();
				// The header's </skipped_checks> marker becomes the collected check-ids wrapped in
				// skipped-checks, or disappears when none were seen.
				if(!skippedChecks.equals("")) {
					skippedChecks = "<skipped-checks>" + skippedChecks + "</skipped-checks>\n";
				}
				MD5 = MD5.replaceAll("</skipped_checks>", skippedChecks);
				
				// add total-record-process element for GrantJson only
				if (jsonOutput && (commandLine.contains("-vjson \"grant\"") || commandLine.contains("-vjson grant"))) {
					// For .txt sources the header's </total-processed-record> marker becomes an
					// element holding ValidationRunner's count, so 42 gives
					// <total-processed-record>42</total-processed-record>.
					if (sourceFile.getPath().endsWith(".txt")) {
						int jsonRecordCount = ValidationRunner.recordCount;
						MD5 = MD5.replaceAll("</total-processed-record>",
								"<total-processed-record>" + jsonRecordCount + "</total-processed-record>");
					}
					// org.json converts the XML to JSON printed with a four-space indent; the MD5
					// is then taken over that JSON text.
					JSONObject xmlJSONObj = XML.toJSONObject(MD5);
					String jsonPrettyPrintString = xmlJSONObj.toString(4);
					// Computes the MD5 from the my JSON string
					MD5 = new FingerprintHasher(this).computeMD5(jsonPrettyPrintString.getBytes("UTF8"));	
					// Only an exact match of this key and value is replaced; if none is found, the
					// JSON is written without the computed signature.
					jsonPrettyPrintString = jsonPrettyPrintString.replace("\"signature\": \"7090473aac3012446bf87b824b0d7aef\"", "\"signature\": \"" + MD5+"\"");
					
					writer.write(jsonPrettyPrintString);
					writer.close();
				} else {
					// Computes the MD5 and puts it in place of the signature placeholder
					String signature = new FingerprintHasher(this).computeMD5(MD5.getBytes("UTF8"));
					// In XML the placeholder text is swapped for the signature element holding the
					// digest.
					MD5 = MD5.replace(signaturePlaceholder, "<"+signatureElement+">" + signature + "</"+signatureElement+">");
					writer.write(MD5);
					writer.close();
				}
			} catch (FileNotFoundException e) {
				logger.error("Fp file not found");
				reporter.addErrorMessage("Fp file not found");
			} catch (IOException e) {
				logger.error("Not able to write fp file");
				reporter.addErrorMessage("Not able to write fp file");
			} catch (Exception e) {
				logger.error("Security violation error for Fp");
				reporter.addErrorMessage(e.getMessage());
			} finally {
				// The writer is closed again in finally so that a failed write still releases the
				// file; closing an already closed writer has no effect.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						logger.error("Not able to write fp file");
					}
				}
			}
		}

		// This part runs whether or not a fingerprint was written: it closes results, adds a
		// closing time stamp, and closes the Log element opened in startDocument.
		delegate.endElement("", "results", "results");
		delegate.startElement("", "time", "time", new AttributesImpl());
		final char[] ch = ("Vtool:" + version + " run at " + new Date()).toCharArray();
		delegate.characters(ch, 0, ch.length);
		delegate.endElement("", "time", "time");
		delegate.endElement("", "Log", "Log");

	}

	/**
	 * Builds the fingerprint prolog and info block from the XML declaration and DTD, run date and
	 * time, OS, tool and config versions, the escaped command line, the item name and the source
	 * checksum. It reads sourceFile for the name, so the file argument only feeds the checksum.
	 * Marker tags are left in the text for endDocument to replace.
	 */
	private String buildHeader(final Date date, final File file) throws FileNotFoundException, IOException {
		final String itemName = escapeAttribute(sourceFile.getName());
		// Formats use the default time zone, giving yyyy/MM/dd for the date and HH:mm for the
		// time.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		final SimpleDateFormat sdft = new SimpleDateFormat("HH:mm");
		final String dateString = sdf.format(date).toString();
		final String timeString = sdft.format(date).toString();
		final String OS = System.getProperty("os.name");
		final String OSVersion = System.getProperty("os.version");
		// An unset property yields null, which appears as "null" in the os element; the config
		// versions below are written only when set and non-empty.
		final String OSpatch = System.getProperty("sun.os.patch.level");
		final String apolloVersion = System.getProperty("apollo.config.version");
		final String jsonVersion = System.getProperty("json.config.version");
		final String xhtmlVersion = System.getProperty("xhtml.config.version");
		final String xmlVersion = System.getProperty("xml.config.version");
		final String coiVersion = System.getProperty("coi.config.version");
		final String rdlVersion = System.getProperty("rdl.config.version");
		final String checkSeverityVersion = System.getProperty("check.severity.config.version");
		final String opsbankVersion = System.getProperty("opsbank.config.version");
		// For a directory source this also fills the shared digestEntries list.
		final String fileCheckSum = new FingerprintHasher(this).hashFile(file);
		final String xmlHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		String head = xmlHead;
		// With -nofpdtd the DOCTYPE refers to an external fingerprints.dtd; otherwise the bundled
		// /dtd/fingerprints.dtd resource is copied inline line by line.
		if (commandLine.contains("-nofpdtd")) {
			head += "<!DOCTYPE fingerprints PUBLIC \"-//ES//DTD fingerprints DTD version 1.0//EN//XML\" \"fingerprints.dtd\">";
		} else {
			head += "<!DOCTYPE fingerprints [\n";
			String dtdLine;
			dtdReader = new BufferedReader(
					new InputStreamReader(this.getClass().getResourceAsStream("/dtd/fingerprints.dtd")));
			try {
				while ((dtdLine = dtdReader.readLine()) != null) {
					head += dtdLine + "\n";
				}
			} finally {
				dtdReader.close();
			}
			head += "]>";

		}
		StringBuilder builder = new StringBuilder(head);
		builder.append("<fingerprints xmlns:vt=\"http://www.valronor.com/xml/apps/qc/v\">\n" + "<fingerprint>\n");
		builder.append("<info>\n");
		builder.append("<date>" + dateString + "</date>\n");
		builder.append("<time>" + timeString + "</time>\n");
		builder.append("<os>" + OS + " version " + OSVersion + " " + OSpatch + "</os>\n");
		if (jsonOutput && (commandLine.contains("-vjson \"grant\"") || commandLine.contains("-vjson grant"))) {
			// Read from the manifest of the package holding FundingBody, so it is null when the
			// manifest declares no version.
			String ingestionVersion = FundingBody.class.getPackage().getImplementationVersion();
			builder.append("<ingestion-version>" + ingestionVersion + "</ingestion-version>\n");
		}
		builder.append("<program>");
		builder.append("<name>Vtool</name>");
		builder.append("<version>" + version + "</version>\n");
		builder.append("<specset-version>" + specsetVersion + "</specset-version>\n");
		if (apolloVersion != null && !apolloVersion.isEmpty()) {
			builder.append("<checks-config-version>" + apolloVersion + "</checks-config-version>\n");
		}
		if (xhtmlVersion != null && !xhtmlVersion.isEmpty()) {
			builder.append("<xhtml-config-version>" + xhtmlVersion + "</xhtml-config-version>\n");
		}
		if (xmlVersion != null && !xmlVersion.isEmpty()) {
			builder.append("<xml-config-version>" + xmlVersion + "</xml-config-version>\n");
		}
		if (coiVersion != null && !coiVersion.isEmpty()) {
			builder.append("<coi-config-version>" + coiVersion + "</coi-config-version>\n");
		}
		if (rdlVersion != null && !rdlVersion.isEmpty()) {
			builder.append("<rdl-config-version>" + rdlVersion + "</rdl-config-version>\n");
		}
		// The check-severity version is written only when neither an xhtml nor an opsbank config
		// version is set and none of the listed options appears in the command line.
		if (xhtmlVersion == null && !commandLine.contains("-vjson") && !commandLine.contains("-satellite")
				&& opsbankVersion == null && !commandLine.contains("-rdf") && !commandLine.contains("-shacl")
				&& !commandLine.contains("-led") && !commandLine.contains("-cpld") && !commandLine.contains("-cct")) {
			if (checkSeverityVersion != null && !checkSeverityVersion.isEmpty()) {
				builder.append(
						"<check-severity-config-version>" + checkSeverityVersion + "</check-severity-config-version>\n");
			}
		}
		if (sourceFile.getPath().endsWith(".epub")) {
			String epubcheckerVersion = EpubCheck.class.getPackage().getImplementationVersion();
			builder.append("<epubchecker-version>" + epubcheckerVersion + "</epubchecker-version>\n");
		}
		if (jsonVersion != null && !jsonVersion.isEmpty()) {
			builder.append("<json-config-version>" + jsonVersion + "</json-config-version>\n");
		}
		if (opsbankVersion != null && !opsbankVersion.isEmpty()) {
			builder.append("<opsbank-config-version>" + opsbankVersion + "</opsbank-config-version>\n");
		}
		builder.append("</program>\n");
		// Escaped with StringEscapeUtils, unlike the item name, which uses escapeAttribute.
		builder.append("<commandline>" + StringEscapeUtils.escapeXml(commandLine) + "</commandline>\n");
		// A marker, not real markup: endDocument replaces it with the skipped-checks block or
		// removes it.
		builder.append("</skipped_checks>");
		builder.append("</info>\n");
		builder.append("<item-info>\n");
		builder.append("<item-name>" + itemName + "</item-name>\n");
		// Only for -gba runs on a directory source: the version number is read by XPath from the
		// document at the "gba" path.
		if (commandLine.contains("-gba") && sourceFile.isDirectory()) {
			String transformation_xml_path = paths.get("gba");
			try {
				String dsVers = XmlHelper.evaluateXPath(
						"(*:dataset-content/*:journal-issue/*:version/*:version-number|*:dataset-content/*:book-project/*:version/*:version-number)",
						domBuilder.parseDocument(transformation_xml_path).getDocumentElement());
				// Hyphens are removed before the format check, so H-350.12 becomes H350.12 and
				// matches the pattern, while S300.0 would fail because the digits after the dot
				// cannot start with 0.
				dsVers = dsVers.replace("-", "");

				if (dsVers != null && !"".equals(dsVers) && dsVers.matches("[HS]3[05]0\\.[1-9]\\d{0,3}")) {
					builder.append("<dataset-version-number>" + dsVers + "</dataset-version-number>\n");
				}
			} catch (ParserConfigurationException | IOException | SAXException e) {
				reporter.addErrorMessage(e.getMessage());
			}
		}
		if (sourceFile.getPath().endsWith(".txt") && (commandLine.contains("-vjson \"grant\"")||commandLine.contains("-vjson grant") )){
			// Marker for endDocument, which swaps in the record count.
			builder.append("</total-processed-record>");
		}
		builder.append("<checksum>" + fileCheckSum + "</checksum>\n");
		builder.append("</item-info>");
		return builder.toString();
	}

	/**
	 * Escapes &, < and double quotes for attribute values, handling & first so the entities it
	 * adds are not escaped again: a<"b&c gives a&lt;&quot;b&amp;c.
	 */
	private static String escapeAttribute(String str) {
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
	}


}
