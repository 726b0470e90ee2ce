package com.valronor.vtool;

import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.result.ResultRegistry;
import com.valronor.vtool.result.Severity;
import com.valronor.vtool.result.ValidationResult;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This filter creates validation reports and keeps the embargo found in the report.
 *
 */
public final class ReportFilter extends XMLFilterImpl implements ErrorListener {

    /** The number of errors found so far. */
    int errorCount;
    /** The number of warnings found so far. */
    int warningCount;
    /** Is this a message? */
    private boolean inMessage = false;

    /**
     * True between the start and end of a check-id element, so its text is copied to the output.
     */
    private boolean inCheckId = false;
    /** The text of the element being processed. */
    private String text = "";
    /** The text of the embargo element. */
    String embargo = "";

    /**
     * Text inside vt:specversion is collected here and compared, when that element ends, with the
     * expected version plus the configured release date.
     */
    private boolean inSpecVersion = false;
    private String specVersionText = "";
    private String expectedSpecVersion = "";
    /**
     * Starts as an open tag. The end of specversion appends true or false and the closing tag, and
     * the whole string is written through characters(), not as elements.
     */
    private String specVersionXml = "<spec_version>";

    /**
     * Each check-id element counts as one skipped check, reported as total-skipped-checks.
     */
    private int skippedChecks = 0;

    /**
     * Keyed by message text, so the same text added twice is reported once, with the last id
     * given. Hashtable keeps no order and throws NullPointerException on a null key or value.
     */
    private Map<String, String> pendingErrors = new Hashtable<String, String>();
    private Map<String, String> pendingWarnings = new Hashtable<String, String>();
    private boolean inSsdi = false;
    /**
     * Built from the ssdi attributes: "<message", then name="value" pairs, then ">" and the value
     * of the message attribute.
     */
    private String messageTag = "";
    private String ssdiText = "";
    /**
     * The ssdi attributes other than message, used on the message element written when the ssdi
     * check fails.
     */
    private AttributesImpl messageAttributes;

    private DatasetValidator checker;

    /** Set once the results element is open, so that it is opened only once. */
    private boolean resultsOpened = false;

    /**
     * Create the report filter.
     *
     * @param checker The validator that owns this filter.
     * @param expectedSpecVersion The spec version the document must declare.
     */
    public ReportFilter(DatasetValidator checker, String expectedSpecVersion) {
        super();
        this.checker = checker;
        this.expectedSpecVersion = expectedSpecVersion;

    }

    /**
     * Create the <i>results</i> enclosing tag.
     */
    public final void startResults() {
        if (resultsOpened) {
            return;
        }
        resultsOpened = true;
        // Calls the parent directly, because this filter's own startElement would reset state and
        // not forward a results element.
        try {
            super.startElement("http://www.valronor.com/xml/apps/qc/v", "results",
                    "results", new AttributesImpl());
        } catch (SAXException e) {
            DatasetValidator.log.error(e.getMessage());
        } catch (Exception e) {
            DatasetValidator.log.error(e.getMessage());
            // Only failures other than SAXException are also queued, as a pending error with an
            // empty id.
            checker.reporter.addPendingError(e.getMessage(), "");
        }
    }
    
    /** Override the parent to do nothing.
     * @throws SAXException 
     */
    public final void startDocument() throws SAXException {
      
    }
    
    /**
     * startDocument is swallowed, so this is the only way the document start reaches the next
     * handler.
     */
    public final void forwardStartDocument() throws SAXException{
        super.startDocument();    	
    }

    /** {@inheritDoc} */
    public final void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes)
            throws SAXException {
        String realName = localName;
        inSsdi = false;
        if ("".equals(realName)) { // namespace-unaware parser
            realName = qName;
        }

        // Every start tag resets per-element state, so text holds only what came after the latest
        // start tag.
        inMessage = false;
        text = "";
        inSpecVersion = false;
        specVersionText = "";
        // Matched on the prefixed qualified name, not the local name.
        if(qName.equals("vt:specversion")){
        	inSpecVersion = true;
        }
        // A report start tag is forwarded as results. Its end tag is not forwarded.
        if ("report".equals(realName)) { // consistent name
            resultsOpened = true;
            super.startElement(uri, "results", "results", new AttributesImpl());
        }
        // Any type other than error counts as a warning. A message without a type attribute makes
        // getValue return null and equals throw.
        if ("message".equals(realName)) {
            if (attributes.getValue("", "type").equals("error")) {
                errorCount++;
            } else {
                warningCount++;
            }
            inMessage = true;

            super.startElement(uri, localName, qName, attributes);
        }
        // The ssdi element itself is not forwarded. Its attributes are kept to build the error
        // written if its check fails.
        String messageText = null;
        if(localName.equals("ssdi")){
        	inSsdi = true;
        	ssdiText = "";
        	messageTag = "<message";
        	messageAttributes = new AttributesImpl();
        	// Attributes are appended in document order. Example: id="a" message="bad" gives
        	// <message id="a">bad.
        	for(int i = 0; i< attributes.getLength(); i++){
        		String attributeRealName = attributes.getLocalName(i);
        		if("".equals(attributeRealName)){
        			attributeRealName = attributes.getQName(i);
        		}
        		if("message".equals(attributeRealName)){
        			messageText = attributes.getValue(i);
        		}else{
        			messageTag += " " + attributeRealName + "=\"" + attributes.getValue(i) + "\"";
        			messageAttributes.addAttribute("", attributeRealName, attributeRealName, "CDATA", attributes.getValue(i));
        		}
        		
        	}
        }
        if (messageText != null) {
            messageTag += ">" + messageText;
        }
        // Forwarded without its attributes.
        if (realName.equals("check-id")) {
            skippedChecks++;
            super.startElement(uri, localName, qName,
                    new AttributesImpl());
            inCheckId = true;
        }

    }

    /** {@inheritDoc} */
    public final void characters(final char[] ch, final int start,
            final int length) throws SAXException {
        // Collects every chunk since the last start tag, from any element.
        text += new String(ch, start, length);
        if (inMessage) {
            super.characters(ch, start, length);
        }
        if(inSpecVersion){
        	specVersionText += new String(ch, start, length);
        	
        }
        if(inSsdi){
        	ssdiText += new String(ch, start, length);
        	        	
        } 
        if(inCheckId){
            super.characters(ch, start, length);
        }
    }

    /** {@inheritDoc} */
    public final void endElement(final String uri, final String localName,
            final String qName) throws SAXException {
        String realName = localName;
        if ("".equals(realName)) { // namespace-unaware parser
            realName = qName;
        }

        if ("message".equals(realName)) {
            super.endElement(uri, localName, qName);
        }

        // Holds only the embargo's own text when the embargo has no child elements, since text
        // resets at each start tag.
        if ("embargo".equals(realName)) {
            embargo = text;
        }
        
        // The expected value gets "-" plus the spec.release.date property appended before an exact
        // comparison. Example: "V" with property "R" must match "V-R".
        if(localName.equals("specversion")){
        	String xmlDate = ConfigLoader.getProperty("spec.release.date");
        	expectedSpecVersion += "-" +xmlDate;
        	if(!expectedSpecVersion.equals(specVersionText)){
        		this.specVersionXml += "false</spec_version>";
        		DatasetValidator.log.warn("Illegal spec version");
        	}else{
        		this.specVersionXml += "true</spec_version>";
        	}
        	// Written as character data inside whatever element is open in the output.
        	super.characters(specVersionXml.toCharArray(), 0, specVersionXml.length());

        }
        if(localName.equals("ssdi")){
        	IssnValidator issnValidator = new IssnValidator();
        	// Keeps only upper-case letters and digits. Lower-case letters are dropped as well.
        	ssdiText = ssdiText.replaceAll("[^A-Z0-9]", "");
        	String check = "";
        	String digit = "";
        	// Anything past the first 15 kept characters is the check value. Example: 17
        	// characters split into 15 and 2.
        	if(ssdiText.length() > 15){
        		check = ssdiText.substring(15);
        		ssdiText = ssdiText.substring(0, 15);
        	}

        	// On failure an error message is written and digit stays empty, so the check must then
        	// be empty too to pass.
        	try {
				digit = IssnValidator.validateIssn(ssdiText);
			} catch (IndexOutOfBoundsException e) {
				addError(e.getMessage() == null ? e.toString() : e.getMessage(), "", "");
			} catch (Exception e) {
				addError(e.getMessage() == null ? e.toString() : e.getMessage(), "", "");
			}
        	// A two-character result passes when the check equals either its first or its second
        	// character.
        	if(digit.length() == 2){

				if(!check.equals(digit.substring(1)) && !check.equals(digit.substring(0,1))){
	        		errorCount++;
	        		String messageLine = this.messageTag.substring(1, this.messageTag.indexOf(">"));
	        		// Needs a message attribute on ssdi. Without a ">" in messageTag, indexOf
	        		// returns -1 and the substrings above throw.
	        		this.messageTag = this.messageTag.substring(this.messageTag.indexOf(">") + 1);
	        		super.startElement("", "message", "message", this.messageAttributes);
	        		super.characters(this.messageTag.toCharArray(), 0, this.messageTag.length());
	        		super.endElement("", "message", "message");
	        	}
        	}else if (!check.equals(digit)){
        		errorCount++;
        		String messageLine = this.messageTag.substring(1, this.messageTag.indexOf(">"));
        		this.messageTag = this.messageTag.substring(this.messageTag.indexOf(">") + 1);
        		super.startElement("", "message", "message", this.messageAttributes);
        		super.characters(this.messageTag.toCharArray(), 0, this.messageTag.length());
        		super.endElement("", "message", "message");
        	}
        	inSsdi = false;
        }
        if (realName.equals("check-id")) {
            super.endElement(uri, localName, qName);
            inCheckId = false;
        }
    }

    /** Override the parent to do nothing.
     * @throws SAXException */
    public final void endDocument() throws SAXException {

    }
    
    /**
     * Pending messages are flushed first so they count towards the totals written after them.
     */
    public final void endReport() throws SAXException {
    	flushPending();
        // Now add the warning and error counts to the report
        writeElement("total-errors", String.valueOf(errorCount));
        writeElement("total-warnings", String.valueOf(warningCount));
        writeElement("total-skipped-checks", String.valueOf(skippedChecks));

        // The only place the document end is forwarded, since endDocument is swallowed.
        super.endDocument();
    }
    
    public final void endReportWithCounts(int errors, int warnings) throws SAXException {
    	// Counts are zeroed first, so the totals are the caller's numbers plus what the flush
    	// adds. Example: errors 3 with two pending errors gives total-errors 5.
    	errorCount = 0;
        warningCount = 0;
    	flushPending();
        // Now add the warning and error counts to the report
    	errors += errorCount;
    	warnings += warningCount;
        writeElement("total-errors", String.valueOf(errors));
        writeElement("total-warnings", String.valueOf(warnings));
        writeElement("total-skipped-checks", String.valueOf(skippedChecks));

        super.endDocument();
    }

    /**
     * Write a warning.
     *
     * @param warning
     *            is the warning to write.
     * @param messageId
     *            is an optional id for the message.
     * @param position
     *            is the position of the warning.
     * @throws SAXException
     *             if we can not process the warning.
     */
    public final void addWarning(final String warning, final String messageId, final String position)
            throws SAXException {
        warningCount++;
        writeMessage(warning, messageId, position, "warning");
    }

    /**
     * Write an error.
     *
     * @param error
     *            is the error to write.
     * @param messageId
     *            is an optional id for the message.
     * @param line
     *            is the position of the error.
     * @throws SAXException
     *             if we can not process the error.
     */
    public final void addError(final String error, final String messageId, final String line)
            throws SAXException {
        errorCount++;
        writeMessage(error, messageId, line, "error");
    }

    /**
     * Record a transformer error with its location as a pending error.
     *
     * @param e
     *            is the error.
     */
    public final void error(final TransformerException e)
            throws TransformerException {
    	
    	String location = "unknown";
    	String locationInfo = e.getMessageAndLocation();
    	// A location ending in "Line#: 12; Column#: 5" becomes "12:5"; otherwise "unknown". It is
    	// appended as <12:5> so flushPending can split it off again.
    	if(locationInfo.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)")){
    		location = locationInfo.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
    	}
    	String message = "<![CDATA[Error: " + (e.getException()==null ? e.getMessage() : e.getException().getMessage()) + "]]>" + "<"+ location + ">";
    	addPendingError(message, "parser");

    }

    /**
     * Record a fatal transformer error with its location as a pending error.
     *
     * @param e
     *            is the error.
     */
    public final void fatalError(final TransformerException e)
            throws TransformerException {
    	String message = e.getMessage();
    	
    	String location = "unknown";
    	String locationInfo = e.getMessageAndLocation();
    	if(locationInfo.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)")){
    		location = locationInfo.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
    	}
    	// Two parser messages about content before the XML declaration become a CON-CON041 error
    	// unless CON-CON041 is in the options.
    	if(!checker.options.containsKey("CON-CON041") && (message.equalsIgnoreCase("The processing instruction target matching \"[xX][mM][lL]\" is not allowed.") || message.equalsIgnoreCase("Content is not allowed in prolog."))){
    		message = "The dataset.xml file contains characters before the XML declaration.";
    		message += "<" + location + ">";
    		addPendingError(message, "CON-CON041");
    	}else{
    		message = "<![CDATA[Error: ";
    		// Falls back to the exception's own message when it wraps none.
    		message += (e.getException()==null ? e.getMessage() : e.getException().getMessage()) + "]]>";
    		message += "<" + location + ">";
    		addPendingError(message, "parser");
    	}
    }

    /** {@inheritDoc} */
    public final void warning(final TransformerException e)
            throws TransformerException {
        String location = "unknown";
    	String locationInfo = e.getMessageAndLocation();
    	if(locationInfo.matches(".*?Line#: ([0-9]+); Column#: ([0-9]+)")){
    		location = locationInfo.replaceFirst(".*?Line#: ([0-9]+); Column#: ([0-9]+)", "$1:$2");
    	}
    	String message = "<![CDATA[Warning: ";
    	message += (e.getException()==null ? e.getMessage() : e.getException().getMessage()) + "]]>";
    	message += "<" + location + ">";
        // Warnings go straight into the map, as there is no addPendingWarning.
        pendingWarnings.put(message, "parser");
    }

    /**
     * The contents of a warning or error message.
     *
     * @param warning
     *            is the message text.
     * @param messageId
     *            the index key for this message.
     * @param position
     *            is the position of the message.
     * @param type
     *            tells if it's a warning or error.
     * @throws SAXException
     *             if we can not process the message.
     */
    private void writeMessage(final String warning, final String messageId, final String position,
            final String type)
            throws SAXException {
    	String tagName = "message";
        AttributesImpl message = new AttributesImpl();
        // Compared by value, so any empty string skips the id.
        if (!"".equals(messageId)) {
            // Add the ID attribute
        	String thisId = messageId;
        	// "log:X1|a.xml" gives <log id="X1" file="a.xml">: the part after "|" becomes the file
        	// and "log:" switches the tag name.
        	if(thisId.indexOf("|") != -1){
        		message.addAttribute("", "file", "file", "CDATA", messageId.substring(messageId.indexOf("|") + 1));
        		thisId = thisId.substring(0, thisId.indexOf("|"));
        	}
        	if(thisId.contains("log:")){
        		thisId = thisId.replaceAll("log:", "");
        		tagName = "log";
        	}
            message.addAttribute("", "id", "id", "CDATA", thisId);
        }

        message.addAttribute("", "type", "type", "CDATA", type);
        // The position attribute is left out when empty.
        if(!position.equals("")){
        	message.addAttribute("", "position", "position", "CDATA", position);
        }

        super.startElement("", tagName, tagName, message);
        super.characters(warning.toCharArray(), 0, warning.length());
        super.endElement("", tagName, tagName);
    }

    /**
     * Write out a single element like
     * <total-errors>value</total-errors>.
     *
     * @param name
     *            is the name of the element.
     * @param text
     *            is the contents of the element.
     * @throws SAXException
     *             if we can not write the XML.
     */
    private void writeElement(final String name, final String text)
            throws SAXException {
        super.startElement("", name, name, new AttributesImpl());
        super.characters(text.toCharArray(), 0, text.length());
        super.endElement("", name, name);
    }
    
    public final void addPendingError(String message, String messageId){
    	pendingErrors.put(message, messageId);
    }
    
    /**
     * A trailing "<...>" is split off as the position. Example: "Bad tag<12:5>" gives "Bad tag" at
     * "12:5". Text without one gets "unknown".
     */
    private void flushPending()throws SAXException{
    	for(Object error : this.pendingErrors.keySet()){
        	if(error.toString().matches(".+<[^>]+>$")){
        		String message = error.toString().replaceFirst("(.*)<[^>]+>$", "$1");
        		String position = error.toString().replaceFirst(".*<([^>]+)>$", "$1");
        		addError(message, pendingErrors.get(error), position);
        	}else{
        		addError((String) error, pendingErrors.get(error), "unknown");
        	}
        }
    	
    	for(Object warning : this.pendingWarnings.keySet()){
    		if(warning.toString().matches(".*<[^>]+>$")){
        		String message = warning.toString().replaceFirst("(.*)<[^>]+>$", "$1");
        		String position = warning.toString().replaceFirst(".*<([^>]+)>$", "$1");
        		addWarning(message, pendingWarnings.get(warning), position);
        	}else{
        		addWarning((String) warning, pendingWarnings.get(warning), "unknown");
        	}
        }
    	// Registry results follow the pending messages and are then cleared, so a later flush does
    	// not repeat them.
    	ResultRegistry results = ResultRegistry.getInstance();
    	
    	for(ValidationResult result : results.getWarnings()){
    		String checkId = result.getId();
    		String type = result.getType();
    		String message = result.getMessage();
    		String position = result.getPosition();
    		// Anything that is not a plain warning is reported as an error
    		if(!Severity.valueOf(type).equals(Severity.ERROR) && Severity.valueOf(type).equals(Severity.WARNING)){
    			addWarning(message, checkId, position);
    		}else{
    			addError(message, checkId, position);
    		}
    	}
    	results.getWarnings().clear();
    }
}
