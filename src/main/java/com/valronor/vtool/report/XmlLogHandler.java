/*
 * Serializes SAX events as XML text into a log, either a UTF-8 file or standard output, and writes
 * an XSL stylesheet named ViewLog.xsl beside that file so the log can be viewed as HTML. The
 * constructor picks the writer, writes the stylesheet, then writes the XML declaration; element,
 * character and processing-instruction callbacks then append text, and endDocument closes the
 * writer. Every write goes through writeText, which logs failures and adds them to this handler's
 * XmlValidationFilter instead of throwing. The stylesheet only renders correctly if callers emit
 * the element names it matches, as FilesInfoXml.write does with Log, results and message.
 */
package com.valronor.vtool.report;

import com.valronor.vtool.XmlValidationFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides a custom xml printer with method overriding.
 * The custom xml printer produces the log file of the processed files containing for example errors, warnings etc.
 * An XSL stylesheet for viewing the log is written next to the log file.
 */
public class XmlLogHandler extends DefaultHandler {

	/**
	 * Shared by all instances; most failures below are sent both here and to the per-instance
	 * errorLog, while writer-setup failures in the constructor go to standard error instead.
	 */
	private static Logger logger = LoggerFactory.getLogger(XmlLogHandler.class);
	
    /**
     * Writer used to output mark-up text.
     */
	private Writer writer;
	
	/**
	 * Reference to the XmlValidationFilter class error log handler.
	 */
    private XmlValidationFilter errorLog = new XmlValidationFilter();

    
    /**
     * Public constructor, passes null as the create XSLT transformed XML
     * file name argument.
     *
     */
    public XmlLogHandler() {
        // A null file selects standard output, so no ViewLog.xsl is written and the declaration
        // keeps the platform encoding.
        this(null);
    }

    /**
     * Public constructor with the path and file of the create XSLT
     * transformed XML file.
     *
     * @param file Object to the File representing the XML file to be created
     *            If the file is null print the xml to standard output
     */
    public XmlLogHandler(File file) {
       	
        // Encoding named in the XML declaration; it keeps the platform value from the
        // file.encoding property unless the UTF-8 file writer below is created.
        String myEnc = System.getProperty("file.encoding");

        // Only a real file gets a UTF-8 writer and a stylesheet next to it.
        if(file !=null) {
			// The catches below separate failures opening the log file, which fall back to
			// standard output, from failures while writing the stylesheet, which the inner try
			// handles.
			try {
				// Creates the log file or truncates an existing one; a missing directory or a path
				// that is a directory raises FileNotFoundException.
				FileOutputStream os = new FileOutputStream(file);
				// "UTF8" is the Java name of the UTF-8 charset, so the bytes written match the
				// declaration set on the next line.
				writer = new OutputStreamWriter(os, "UTF8");
				// Set only after the writer exists, so a failure above leaves the declaration
				// naming the platform encoding used by the fallback writer.
				myEnc = "utf-8";

				// The stylesheet expects a LogReport root with nested Log elements holding
				// results, message, skipped-checks, time and command-line-options; renaming any
				// element or attribute written to this log breaks the rendered report. Totals are
				// compared as the string '0'. Messages sort by position with ':' read as '.', e.g.
				// "12:5" sorts as 12.5. A position starting with '$' loses apostrophes, '$' and
				// ']' and turns '[' into '/', e.g. $['a'][0] shows as /a/0. Text between the first
				// two &#x02064; markers of an error, info or usage message is highlighted.
				String xmlStylesheet = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
						"                xmlns:vt=\"http://www.publisher.example/xml/apps/qc/v\" version='1.0'>" +
						"<xsl:output method=\"html\"/>" +
						"<!--This stylesheet is compatible with vtool v5.0.0-->" +
						"<xsl:template match=\"/\">" +
						"  <html>" +
						"    <title>Vtool Log Report</title>" +
						"    <head>" +
						"      <style type=\"text/css\">" +
						"\tdiv.summary {background:Lavender;padding-left:5px;padding-top:5px;padding-bottom:5px;margin-bottom:15px;}" +
						"\th1 {background:LightSteelBlue;padding-top:5px;padding-bottom:5px;text-align:center;}" +
						"\tp.para {margin-left:20px;}" +
						"\tp.para1 {margin-left:20px;}" +
						"   li.para1{margin-bottom:3px;}" +
						"\tp.okay {margin-left:20px; color:#CC6600;}" +
						"\tp.error{margin-left:20px; color:Gray;}" +
						"\tp.info{margin-left:20px; color:Gray;}" +
						"\tp.usage{margin-left:20px; color:Gray;}" +
						"\tp.warning{margin-left:20px; color:Gray;}" +
						"\tp.debug{margin-left:20px; color:Gray;}" +
						"      span.txtFrgmtHighlight{background:yellow; color:green; font-size:120%;}" +
						"      </style>" +
						"    </head>" +
						"    <xsl:apply-templates/>" +
						"  </html>" +
						"</xsl:template>" +
						"<xsl:template match=\"*\">" +
						"  <xsl:element name=\"{name()}\">" +
						"    <xsl:apply-templates select=\"@*\"/>" +
						"    <xsl:apply-templates select=\"node()\" />" +
						"  </xsl:element>" +
						"</xsl:template>" +
						"<xsl:template match=\"@*\">" +
						"  <xsl:attribute name=\"{name()}\">" +
						"    <xsl:value-of select=\".\" />" +
						"  </xsl:attribute>" +
						"</xsl:template>" +
						"<xsl:template match=\"text()\">" +
						"  <xsl:value-of select=\".\" />" +
						"</xsl:template>" +
						"<xsl:template match=\"processing-instruction()\">" +
						"  <xsl:processing-instruction name=\"{name()}\"><xsl:value-of select=\".\" /></xsl:processing-instruction>" +
						"</xsl:template>" +
						"<xsl:template match=\"comment()\">" +
						"  <xsl:comment><xsl:value-of select=\".\" /></xsl:comment>" +
						"</xsl:template>" +
						"<xsl:template match=\"LogReport\">" +
						"  <body style=\"font-family:verdana;font-size:90%;\">" +
						"    <h1>Vtool Log Report</h1>" +
						"    <div class=\"summary\">" +
						"      <h2>Summary</h2>" +
						"      <p><b>Input file</b></p>" +
						"      <p class=\"para\"><xsl:value-of select=\"@filename\"/></p>" +
						"      <p><b>Command line options used</b></p>" +
						"      <p class=\"para\"><xsl:value-of  select=\"Log/command-line-options\"/></p>" +
						"      <p><b>Total files processed</b></p>" +
						"      <p class=\"para\"><xsl:value-of  select=\"count(/descendant::Log)\"/></p>" +
						"      <p><b>File(s) with errors</b></p>" +
						"      <xsl:choose>" +
						"\t<xsl:when test=\"count(descendant::results[total-errors != '0']) = 0\">" +
						"\t  <p class=\"para\">NIL</p>" +
						"\t</xsl:when>" +
						"\t<xsl:otherwise>" +
						"\t  <ol>" +
						"\t    <xsl:for-each  select=\"descendant::Log[results/total-errors[. != '0']]\">" +
						"\t      <li class=\"para1\">" +
						"\t\t<a href=\"#{generate-id()}\"><xsl:value-of select=\"translate(@filename,'\\\\','/')\"/></a>" +
						"\t      </li>" +
						"\t    </xsl:for-each>" +
						"\t  </ol>" +
						"\t</xsl:otherwise>" +
						"      </xsl:choose>" +
						"      <p><b>File(s) with warnings</b></p>" +
						"      <xsl:choose>" +
						"\t<xsl:when test=\"count(descendant::results[total-warnings != '0']) = 0\">" +
						"\t  <p class=\"para\">NIL</p>" +
						"\t</xsl:when>" +
						"\t<xsl:otherwise>" +
						"\t  <ol>" +
						"\t    <xsl:for-each  select=\"descendant::Log[results/total-warnings[. != '0']]\">" +
						"\t      <li class=\"para1\">" +
						"\t\t<a href=\"#{generate-id()}\"><xsl:value-of select=\"translate(@filename,'\\\\','/')\"/></a>" +
						"\t      </li>" +
						"\t    </xsl:for-each>" +
						"\t  </ol>" +
						"\t</xsl:otherwise>" +
						"      </xsl:choose>" +
						"      <p><b>Start Time</b></p>" +
						"      <p class=\"para\"><xsl:value-of  select=\"Log/time\"/></p>" +
						"      <p><b>End Time</b></p>" +
						"      <p class=\"para\"><xsl:value-of  select=\"descendant::time[position()=last()]\"/></p>" +
						"    </div>" +
						"    <xsl:apply-templates/>" +
						"  </body>" +
						"</xsl:template>" +
						"<xsl:template match=\"Log[parent::Log or parent::skipped-checks]\">" +
						"    <hr color=\"#FFCC66\"/>" +
						"    <p id=\"{generate-id()}\"><b>File</b>:&#xa0;&#xa0;<a href=\"file:///{@filename}\" target=\"_blank\"><xsl:value-of select=\"translate(@filename,'\\\\','/')\"/></a></p>" +
						"    <xsl:apply-templates/>" +
						"</xsl:template> " +
						"<xsl:template match=\"Log[not(parent::Log)]\">" +
						"<hr color=\"#FFCC66\"/>" +
						"<p id=\"{generate-id()}\"><b>File</b>:&#xa0;&#xa0;<a href=\"file:///{@filename}\" target=\"_blank\"><xsl:value-of select=\"@filename\"/></a></p>" +
						"<xsl:apply-templates select=\"child::results\"/>" +
						"<xsl:apply-templates select=\"child::Log\"/>" +
						"<xsl:apply-templates select=\"child::skipped-checks\"/>" +
						"</xsl:template>" +
						"<xsl:template match=\"results\">" +
						"  <p><b>Results:</b></p>" +
						"  <xsl:if test=\"total-errors != '0'\">" +
						"    <p class=\"para1\">Total errors: <xsl:value-of  select=\"total-errors\"/></p>" +
						"  </xsl:if>" +
						"  <xsl:if test=\"total-warnings != '0'\">" +
						"    <p class=\"para1\">Total warnings: <xsl:value-of  select=\"total-warnings\"/></p>" +
						"  </xsl:if>" +
						"  <xsl:if test=\"total-skipped-checks != '0'\">" +
						"    <p class=\"para1\">Total skipped checks: <xsl:value-of  select=\"total-skipped-checks\"/></p>" +
						"  </xsl:if>" +
						"  <xsl:if test=\"total-errors = '0' and total-warnings = '0' and total-skipped-checks = '0'\">" +
						"    <p class=\"okay\">No errors and warnings</p>" +
						"  </xsl:if>" +
						"  <xsl:for-each select=\"total-errors\">" +
						"    <xsl:apply-templates select=\".\"/>" +
						"  </xsl:for-each>" +
						"  <xsl:for-each select=\"total-warnings\">" +
						"    <xsl:apply-templates select=\".\"/>" +
						"  </xsl:for-each>" +
						"  <xsl:for-each select=\"total-skipped-checks\">" +
						"    <xsl:apply-templates select=\".\"/>" +
						"  </xsl:for-each>" +
						"  <xsl:call-template name=\"skipcheck\"/>" +
						"  <xsl:for-each select=\"message[@type!='info' and @type!='usage']\">" +
						"    <xsl:sort select=\"translate(@position,':','.')\" order=\"ascending\" data-type=\"number\"/>" +
						"    <xsl:sort select=\"@id\" order=\"ascending\"/>" +
						"    <xsl:apply-templates select=\".\"/>" +
						"  </xsl:for-each>" +
						"  <xsl:if test=\"message[@type='info']\">" +
						"  <p class=\"info\"><font color=\"#0000FF\">Info:</font>" +
						"    <ul style=\"list-style-type:none;\">" +
						"      <xsl:for-each select=\"message[@type='info']\">" +
						"        <xsl:if test=\"contains(.,'===') or contains(.,'Validation Report')\">" +
						"         <br/>" +
						"        </xsl:if>" +
						"        <li><xsl:value-of select=\".\"/></li>" +
						"\t\t\t<xsl:if test=\"position() != last()\"><br/></xsl:if>" +
						"      </xsl:for-each>" +
						"    </ul></p>" +
						"  </xsl:if>" +
						"  <xsl:if test=\"message[@type='usage']\">" +
						"  <p class=\"usage\"><font color=\"#155724\">Usage:</font>" +
						"    <ul style=\"list-style-type:none;\">" +
						"      <xsl:for-each select=\"message[@type='usage']\">" +
						"        <xsl:if test=\"contains(.,'===') or contains(.,'Validation Report')\">" +
						"         <br/>" +
						"        </xsl:if>" +
						"        <li><xsl:value-of select=\".\"/></li>" +
						"\t\t\t<xsl:if test=\"position() != last()\"><br/></xsl:if>" +
						"      </xsl:for-each>" +
						"    </ul></p>" +
						"  </xsl:if>" +
						"  <xsl:apply-templates select=\"Log\"/>" +
						"</xsl:template>" +
						"<xsl:template match=\"message[@type='warning']\">" +
						"  <p class=\"warning\"><font color=\"#FF00CC\">Warning [<xsl:value-of  select=\"@id\"/>] [<xsl:choose>" +
						"<xsl:when test=\"@position[.!='']\"><xsl:variable name=\"apos\">" +
						"<xsl:text>&#39;</xsl:text></xsl:variable>" +
						"<xsl:variable name=\"position\" select=\"translate(@position,$apos,'')\"/><xsl:choose><xsl:when test=\"starts-with(@position,'$')\"><xsl:value-of select=\"translate(translate($position,'$]',''),'[','/')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\"$position\"/></xsl:otherwise></xsl:choose></xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>unknown</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>" +
						"]<xsl:if test=\"@file\"> [<xsl:value-of  select=\"@file\"/>]</xsl:if>:</font>&#xA0;<xsl:value-of  select=\".\"/></p>" +
						"</xsl:template>" +
						"<xsl:template match=\"message[@type='error']\">" +
						"  <p class=\"error\"><font color=\"#FF0033\">Error [<xsl:choose>" +
						"<xsl:when test=\"@id\">" +
						"<xsl:value-of  select=\"@id\"/>" +
						"</xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>Exception</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>] [<xsl:choose>" +
						"<xsl:when test=\"@position[.!='']\"><xsl:variable name=\"apos\">" +
						"<xsl:text>&#39;</xsl:text></xsl:variable>" +
						"<xsl:variable name=\"position\" select=\"translate(@position,$apos,'')\"/><xsl:choose><xsl:when test=\"starts-with(@position,'$')\"><xsl:value-of select=\"translate(translate($position,'$]',''),'[','/')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\"$position\"/></xsl:otherwise></xsl:choose></xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>unknown</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>" +
						"]<xsl:if test=\"@file\"> [<xsl:value-of  select=\"@file\"/>]</xsl:if>:</font>&#xA0;<xsl:choose>" +
						"<xsl:when test=\"contains(.,'&#x02064;')\"><xsl:value-of select=\"substring-before(.,'&#x02064;')\"/><span class=\"txtFrgmtHighlight\"><xsl:value-of select=\"substring-before(substring-after(.,'&#x02064;'),'&#x02064;')\"/></span><xsl:value-of select=\"substring-after(substring-after(.,'&#x02064;'),'&#x02064;')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\".\"/></xsl:otherwise></xsl:choose></p>" +
						"</xsl:template>" +
						"<xsl:template match=\"message[@type='info']\">" +
						"  <p class=\"info\"><font color=\"#0000FF\">Info [<xsl:choose>" +
						"<xsl:when test=\"@id\">" +
						"<xsl:value-of  select=\"@id\"/>" +
						"</xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>Exception</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>] [<xsl:choose>" +
						"<xsl:when test=\"@position[.!='']\"><xsl:variable name=\"apos\">" +
						"<xsl:text>&#39;</xsl:text></xsl:variable>" +
						"<xsl:variable name=\"position\" select=\"translate(@position,$apos,'')\"/><xsl:choose><xsl:when test=\"starts-with(@position,'$')\"><xsl:value-of select=\"translate(translate($position,'$]',''),'[','/')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\"$position\"/></xsl:otherwise></xsl:choose></xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>unknown</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>" +
						"]<xsl:if test=\"@file\"> [<xsl:value-of  select=\"@file\"/>]</xsl:if>:</font>&#xA0;<xsl:choose>" +
						"<xsl:when test=\"contains(.,'&#x02064;')\"><xsl:value-of select=\"substring-before(.,'&#x02064;')\"/><span class=\"txtFrgmtHighlight\"><xsl:value-of select=\"substring-before(substring-after(.,'&#x02064;'),'&#x02064;')\"/></span><xsl:value-of select=\"substring-after(substring-after(.,'&#x02064;'),'&#x02064;')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\".\"/></xsl:otherwise></xsl:choose></p>" +
						"</xsl:template>" +
						"<xsl:template match=\"message[@type='usage']\">" +
						"  <p class=\"usage\"><font color=\"#155724\">Usage [<xsl:choose>" +
						"<xsl:when test=\"@id\">" +
						"<xsl:value-of  select=\"@id\"/>" +
						"</xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>Exception</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>] [<xsl:choose>" +
						"<xsl:when test=\"@position[.!='']\"><xsl:variable name=\"apos\">" +
						"<xsl:text>&#39;</xsl:text></xsl:variable>" +
						"<xsl:variable name=\"position\" select=\"translate(@position,$apos,'')\"/><xsl:choose><xsl:when test=\"starts-with(@position,'$')\"><xsl:value-of select=\"translate(translate($position,'$]',''),'[','/')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\"$position\"/></xsl:otherwise></xsl:choose></xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>unknown</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>" +
						"]<xsl:if test=\"@file\"> [<xsl:value-of  select=\"@file\"/>]</xsl:if>:</font>&#xA0;<xsl:choose>" +
						"<xsl:when test=\"contains(.,'&#x02064;')\"><xsl:value-of select=\"substring-before(.,'&#x02064;')\"/><span class=\"txtFrgmtHighlight\"><xsl:value-of select=\"substring-before(substring-after(.,'&#x02064;'),'&#x02064;')\"/></span><xsl:value-of select=\"substring-after(substring-after(.,'&#x02064;'),'&#x02064;')\"/></xsl:when><xsl:otherwise><xsl:value-of select=\".\"/></xsl:otherwise></xsl:choose></p>" +
						"</xsl:template>" +
						"<xsl:template match=\"message[@type='debug']\">" +
						"  <p class=\"debug\"><font color=\"#FF0033\">Error [<xsl:choose>" +
						"<xsl:when test=\"@id\">" +
						"<xsl:value-of  select=\"@id\"/>" +
						"</xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>Exception</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>] [<xsl:choose>" +
						"<xsl:when test=\"@position[.!='']\">" +
						"<xsl:value-of  select=\"@position\"/>" +
						"</xsl:when>" +
						"<xsl:otherwise>" +
						"<xsl:text>unknown</xsl:text>" +
						"</xsl:otherwise>" +
						"</xsl:choose>]<xsl:if test=\"@file\"> [<xsl:value-of  select=\"@file\"/>]</xsl:if>:</font>&#xA0;<xsl:value-of  select=\".\"/></p>" +
						"</xsl:template>" +
						"<xsl:template match=\"total-skipped-checks" +
						"\t\t     |total-warnings" +
						"\t\t     |total-errors" +
						"\t\t     |command-line-options" +
						"\t\t     |time" +
						"\t\t     |check-id" +
						"\t\t     \"/>" +
						"<xsl:template name=\"skipcheck\">" +
						"<xsl:for-each select=\"../skipped-checks|skipped-checks\">" +
						"    <p class=\"para1\">" +
						"      Skipped checks ID:" +
						"      <xsl:for-each select=\"check-id\">" +
						"\t<font color=\"Gray\"><xsl:value-of  select=\".\"/>" +
						"\t<xsl:if test=\"name(following-sibling::*[1])='check-id'\">, </xsl:if></font>" +
						"      </xsl:for-each>" +
						"    </p>" +
						"  </xsl:for-each>" +
						"</xsl:template>" +
						"</xsl:stylesheet>";

				// Generate xsl file
				try {
					// getParent returns null for a bare name such as "log.xml"; File(null,
					// "ViewLog.xsl") then resolves against the working directory, which is where
					// such a log file also lands.
					String parentFile = file.getParent();

					// Overwrites any existing ViewLog.xsl, so each handler built with a file
					// rewrites the stylesheet in that directory.
					FileOutputStream xslFile = new FileOutputStream(new File(parentFile, "ViewLog.xsl"));
					// This local writer shadows the field; closing it affects only the stylesheet
					// stream, never the log writer set above. No charset is given, so the platform
					// default is used.
					Writer writer = new OutputStreamWriter(xslFile);

					// The finally makes sure the file stream is released even when write or close
					// throws.
					try {
						// The whole stylesheet is written in one call from the string built above.
						writer.write(xmlStylesheet);
						// Closing flushes the encoder's buffered text into the stream before the
						// finally block runs.
						writer.close();
					} finally {
						// Closing a FileOutputStream a second time does nothing, so this is
						// harmless after the writer close succeeded.
						xslFile.close();
					}
				} catch (IOException e) {
					// The log writer is already open at this point, so a stylesheet failure is
					// recorded and logging still continues to the file.
					logger.error("xsl log file is not created");
					// Recorded in the filter's error list so the failure can be reported alongside
					// other validation errors.
					errorLog.addErrorMessage("xsl log file is not created");
				} catch (Exception e) {
					// Other failures here, such as a SecurityException while opening ViewLog.xsl,
					// end up in this inner catch rather than in the outer SecurityException
					// branch.
					logger.error("Unable to write in Log");
					// Same text as the generic write failures elsewhere, so this case cannot be
					// told apart from them in the error list.
					errorLog.addErrorMessage("Unable to write in Log");
				}
			} catch (FileNotFoundException fo){
				// Reached when the log file cannot be opened; output is redirected to standard
				// output so events are still printed.
				System.err.println("Log file path may be incorrect");
				// The fallback writer uses the platform default charset, matching the encoding
				// left in myEnc.
				writer = new PrintWriter(System.out);
			}
			catch (UnsupportedEncodingException e) {
				// Raised by the OutputStreamWriter constructor if the UTF8 charset name is not
				// recognised.
				System.err.println("The UTF-8 encoding is not supported");
				// Same standard-output fallback as for an unopenable file.
				writer = new PrintWriter(System.out);
			} catch(SecurityException se){
				// Raised when a security manager denies creating the log file; output again goes
				// to standard output.
				System.err.println("Security Exception");
				writer = new PrintWriter(System.out);
			} catch (Exception e) {
				// Any other setup failure is logged and recorded rather than thrown to the caller.
				logger.error("Unable to write in Log");
				errorLog.addErrorMessage("Unable to write in Log");
			}
        } else {
			// PrintWriter never throws IOException on write; it only records an error flag, so the
			// catch blocks below will not fire for this writer.
			writer = new PrintWriter(System.out);
		}

        // The declaration is written here rather than in startDocument, so it always comes first,
        // even when no SAX events arrive.
        try {
            // For a file this writes "<?xml version='1.0' encoding='utf-8'?>" followed by a
            // newline; for standard output the platform encoding name appears instead.
            writer.write("<?xml version='1.0' encoding='" + myEnc + "'?>\n");
		} catch(IOException e){
			// A failed declaration write is only logged; the constructor still returns normally.
			logger.error("Unable to write in Log");
            // Recorded so the failure appears in the filter's error list.
            errorLog.addErrorMessage("Unable to write in Log");
		} catch (Exception e) {
			// Catches any other runtime failure of the declaration write with the generic message.
			logger.error("Unable to write in Log");
			// Same generic entry used across this class.
			errorLog.addErrorMessage("Unable to write in Log");
		}
    }

    /**
     * Nothing is written at the start of the document.
     *
     */
    @Override
    public void startDocument() throws SAXException {

    }

    /**
     * Flushes and closes the transformed xml file
     *
     */
    @Override
    public void endDocument() throws SAXException {
        // This is the only place the log writer is closed, so the buffered output may never reach
        // the file unless endDocument is called.
        try {
            // When the writer wraps standard output, closing the PrintWriter also closes
            // System.out.
            writer.close();
        } catch (IOException ex) {
			// Unlike write failures, a close failure is turned into a SAXException and propagates
			// to the caller.
			throw new SAXException(ex);
		} catch (Exception e) {
			// Any other failure during close is only logged and recorded.
			logger.error("Unable to write in Log");
			// Added to the same error list used by writeText.
			errorLog.addErrorMessage("Unable to write in Log");
		}
    }

    /**
     * Writes an element start tag into the xml file
     *
     * @param uri : Namespace URI
     * @param localName : Local name
     * @param qName : Qualified name
     * @param attributes : Attributes
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // The tag is built from qName; localName and uri are ignored, so FilesInfoXml passing
        // "Log" for both gives "<Log>".
        String eName = "<" + qName;
        // Attributes are emitted in the order the Attributes object lists them.
        for (int i = 0; i < attributes.getLength(); i++) {
            // Values are copied verbatim inside double quotes with no escaping, e.g. type="debug"
            // gives <message type="debug">.
            eName += " " + attributes.getQName(i) + "=\"" + attributes.getValue(i) + "\"";
        }
        // No newline follows a start tag, so text written next sits on the same line.
        eName  += ">";
        // All output paths share writeText, so a write failure here is logged rather than thrown.
        writeText(eName);
    }
    /**
     * Writes an element end tag into the xml file
     *
     * @param uri : Namespace URI
     * @param localName : Local name
     * @param qName : Qualified name
     */
    // This method is called at the end of an element.
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The newline after each end tag keeps every closed element on its own line, e.g.
        // "</message>\n".
        String eName = "</" + qName + ">\n";
        // Written through the same logging wrapper as start tags.
        writeText(eName);
    }

    /**
     * Write text in the xml file
     *
     * @param ch The characters to be added to the xml file
     * @param start The start position of characters to be added to the xml file
     * @param length The charactes length to be added
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Ampersands go first so the '&' of '&lt;' is not turned into '&amp;lt;'; e.g. "a<b & c"
        // becomes "a&lt;b &amp; c".
        String text = new String(ch, start, length);

		// escape ampersands first
		text = text.replaceAll("&","&amp;");

		// Escape lower than character, but not in a CDATA section
		if(!text.contains( "![CDATA")){
			// If the chunk contains "![CDATA" anywhere, no '<' in it is escaped, so
			// "<![CDATA[x]]>" passes through intact; ampersands have already been escaped either
			// way.
			text = text.replaceAll("<","&lt;");
		}

        // Characters may arrive in several chunks for one text node; each chunk is escaped and
        // written on its own.
        writeText(text);
    }

    /**
     * Write a processing instruction into the xml
     *
     * @param target The processing instruction target
     * @param data The processing instruction data
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // Built as "<?target data?>" with one space and no escaping, e.g. target xml-stylesheet
        // and data href='ViewLog.xsl' give <?xml-stylesheet href='ViewLog.xsl'?>.
        String pi = "<?" + target + " " + data + "?>";

        // No newline is added, so the next output follows on the same line.
        writeText(pi);
    }

    /**
     * Write out the string argument to the writer, logging any failure.
     */
    private void writeText(String text) {
        // Failures are swallowed here so a single bad write does not stop the SAX events that
        // follow; each failing write produces its own log and error entry.
        try {
			// Writes to whichever writer the constructor chose: the UTF-8 file or standard output.
			writer.write(text);
        } catch (IOException e) {
			// I/O failures from the file writer land here; the PrintWriter used for standard
			// output does not raise them.
			logger.error("Not able to write data into the log file");
			// Recorded in the filter's error list as well as the logger.
			errorLog.addErrorMessage("Not able to write data into the log file");
		} catch (NullPointerException e) {
			// A NullPointerException, raised when the writer or the text is null, gets its own
			// message.
			logger.error("Log file text may be null");
			// Recorded with the same message as the log line.
			errorLog.addErrorMessage("Log file text may be null");
		} catch (Exception e) {
			// Any remaining runtime failure falls back to the generic message.
			logger.error("Unable to write in Log");
			// Same generic entry used elsewhere in this class.
			errorLog.addErrorMessage("Unable to write in Log");
		}
    }

}
