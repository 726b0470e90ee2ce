package com.valronor.vtool.verify;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.FpChecker;
import com.valronor.vtool.validation2.TransmittalValidator;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class verify delivered package for presense of fp file.
 * 
 */
public class FingerprintVerifier {
	@SuppressWarnings("unused")
	private static Logger log = LoggerFactory.getLogger(FingerprintVerifier.class);

	private DefaultHandler handler = null;
	private String commandLine = "";
	private String version = "";
	private XmlValidationFilter filter = null;
	private int errorCount = 0;
	private Set<String> verifiedPaths = new HashSet<String>();
	private Set<String> expectedPaths = new HashSet<String>();

	/**
	 * Constructor.
	 *
	 * @param baseDir  base directory for relative paths
	 * @param commandLine command line arguments
	 * @param handler handler for exporting results.
	 * @param version version of the program
	 *
	 * @throws SAXException on error
	 */
	public FingerprintVerifier(File baseDir, String commandLine, DefaultHandler handler, String version) throws SAXException {
		// Opens the Log and results elements on the handler. finish closes them, so call it once,
		// after all verify calls. LogReport, which finish also closes, is not opened here.
		this.handler = handler;
		this.commandLine = commandLine;
		this.version = version;

		AttributesImpl atts;

		this.filter = new XmlValidationFilter();
		// Errors reported through the filter reach the same handler, so they land inside the open
		// results element.
		filter.setContentHandler(this.handler);

		atts = new AttributesImpl();
		atts.addAttribute("", "filename", "filename", "CDATA", baseDir.getPath().toString().replace("&", "&amp;"));
		this.handler.startElement("", "Log", "Log", atts);

		atts = new AttributesImpl();
		this.handler.startElement("", "results", "results", atts);
	}

	//Method for finalization of run.
	public final void finish() throws SAXException {

		// Runs before the totals are written, so files whose fp folder holds no correctly named
		// fingerprint are counted in total-errors.
		for(String p: this.expectedPaths) {
			if(!this.verifiedPaths.contains(p)) {
				this.filter.reportError("Fp file is not available for " + p, 
						"FpVerify", "");
				this.errorCount++;
			}

		}

		AttributesImpl atts;

		atts = new AttributesImpl();
		this.handler.startElement("", "total-errors", "total-errors", atts);
		this.handler.characters(Integer.toString(this.errorCount).toCharArray(), 0, Integer.toString(this.errorCount).length());
		this.handler.endElement("", "total-errors", "total-errors");

		atts = new AttributesImpl();
		this.handler.startElement("", "total-warnings", "total-warnings", atts);
		this.handler.characters(Integer.toString(0).toCharArray(), 0, Integer.toString(0).length());
		this.handler.endElement("", "total-warnings", "total-warnings");

		atts = new AttributesImpl();
		this.handler.startElement("", "total-skipped-checks", "total-skipped-checks", atts);
		this.handler.characters(Integer.toString(0).toCharArray(), 0, Integer.toString(0).length());  
		this.handler.endElement("", "total-skipped-checks", "total-skipped-checks");

		this.handler.endElement("", "results", "results");

		atts = new AttributesImpl();
		this.handler.startElement("", "time", "time", atts);
		String time = "Vtool:" + this.version + " run at " + new Date();
		this.handler.characters(time.toCharArray(), 0, time.length());
		this.handler.endElement("", "time", "time");

		atts = new AttributesImpl();
		this.handler.startElement("", "command-line-options", "command-line-options", atts);
		this.handler.characters(this.commandLine.toCharArray(), 0, this.commandLine.length());
		this.handler.endElement("", "command-line-options", "command-line-options");

		this.handler.endElement("", "Log", "Log");
		this.handler.endElement("", "LogReport", "LogReport");
		//************* End Finalization****************

		this.handler.endDocument();
	}


	/**
	 * This method is used to verify fp files availability.
	 * 
	 * @param deliveryFile delivered file
	 * @throws SAXException 
	 */
	public final void verifyFingerprints(File deliveryFile) throws SAXException {

		File fp = new File(deliveryFile.getParent(), "fp");

		if(fp.exists()) {
			if(fp.listFiles().length == 0) {
				this.filter.reportError("Fp file does not exists " + deliveryFile, 
						"FpVerify", "");
				this.errorCount++;
			}

			for(File c: fp.listFiles()) {

				// This is added only per fp entry. A file beside an empty fp folder is therefore
				// never expected, and that case is counted only by the check above.
				this.expectedPaths.add(deliveryFile.getPath());

				File file = deliveryFile; 
				FpChecker fpChecker = new FpChecker(file);;
				String fpContent = fpChecker.readFpContent(c);
				// Turns the last extension dot into an underscore. For example, "article.xml"
				// becomes "article_xml", which matches fingerprints such as
				// "article_xml_xsl12_fp.xml" (the digits of the spec version).
				String fileName = file.getName().replaceAll("\\.([A-Za-z0-9]{1,})$", "_$1");
				String fpName = c.getName();

				String tmpStr = "(^(" + Pattern.quote(fileName) + ")(_xsl[0-9]+)(_fp.xml)$)";
				if(fpName.matches(tmpStr)) {
					// The file is marked verified on a name match even if the checks below fail.
					// An invalid fingerprint is then reported once as invalid, not again as
					// missing in finish.
					this.verifiedPaths.add(file.getPath());
					boolean fpEmpty = c == null || c.length() == 0;  

					// Checks run in order (empty, then well-formed, then content) and stop at the
					// first failure, so each fingerprint adds at most one error.
					if (fpEmpty) { //fail
						this.filter.reportError("Not a valid fp file " + c, 
								"FpVerify", "");
						this.errorCount++;
					} else {
						TransmittalValidator validator =	new TransmittalValidator();
						boolean wellformed = validator.isWellFormed(c.toString());
						if(!wellformed) {
							this.filter.reportError("Not a valid fp file " + c, 
									"FpVerify", "");
							this.errorCount++;
						} else {
							if(!fpChecker.verifyContent(fpContent)) {
								this.filter.reportError("Not a valid fp file " + c, 
										"FpVerify", "");
								this.errorCount++;
							}
						}
					}
				}
			}	
		}
	}

	/**
	 * This method is used to verify file tree recursively.
	 * 
	 * @param deliveryDir delivery directory
	 * @throws SAXException 
	 */
	public final void verifyDirectory(File deliveryDir) throws SAXException{
		for(File file: deliveryDir.listFiles()) {
			// Entries named "fp" are skipped, so fingerprint folders are never treated as delivery
			// content. Each regular file needs a sibling fp folder, and each file without one
			// counts as its own error.
			if(!"fp".equals(file.getName())) {
				if(file.isDirectory()) {
					//recursion
					verifyDirectory(file);		
				} else {
					verifyFile(file);
				}
			}
		}
	}

	/**
	 * This method is used to verify the fp file of one delivered file.
	 * 
	 * @param file delivered file
	 * @throws SAXException 
	 */
	public final void verifyFile(File file) throws SAXException {
		File fp = new File(file.getParent(), "fp");
		if(!fp.exists()) {
			this.filter.reportError("Fp folder does not exists " + file, 
					"FpVerify", "");
			this.errorCount++;
		} else {
			verifyFingerprints(file);	
		}
	}
}
