/*
 * Reads a WebVTT file line by line, checking the signature, the blank line after it, each timing
 * line and the order of cues, and builds a VttDocument of cues. Problems go to the
 * XmlValidationFilter with a check code and the input line number, and parsing continues past
 * them. parse walks a state machine over ParseState values and keeps the previous cue's end time
 * for format and overlap checks. parseTimestamp turns each side of the arrow into a Timestamp, and
 * parseCueText cuts each finished cue's text into one CueText per line, mapping b, i and u tags to
 * styles and dropping voice and class names.
 */
package com.valronor.vtool.vtt;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.subtitle.FontStyle;
import com.valronor.vtool.subtitle.FontWeight;
import com.valronor.vtool.subtitle.StyleProperty;
import com.valronor.vtool.subtitle.StyleSet;
import com.valronor.vtool.subtitle.StyledText;
import com.valronor.vtool.subtitle.Text;
import com.valronor.vtool.subtitle.TextDecoration;
import com.valronor.vtool.subtitle.TimedChild;
import com.valronor.vtool.subtitle.Timestamp;
import com.valronor.vtool.text.BomRemover;
import com.valronor.vtool.text.ValidationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public final class VttParser {

	/**
	 * Receives each reported problem with a message, check code and line number; parse and
	 * parseTimestamp both report through it.
	 */
	private XmlValidationFilter sink; 
    /**
     * Charset name for InputStreamReader; a name it does not support makes parse throw
     * UnsupportedEncodingException, which is an IOException.
     */
    private String encoding;

    public VttParser(final String enc, XmlValidationFilter out)
    {
        sink = out;
        encoding = enc;
    }

    /* Parses the given byte stream into a VttDocument.
     */
    public VttDocument parse(InputStream input)
            throws IOException, ValidationException, SAXException
    {
        final VttDocument document = new VttDocument();
        
        //Parse the lines of the file.  
        final BufferedReader reader = new BufferedReader(new
            InputStreamReader(input, encoding));

        String line;
        // Set when text follows the signature on the first line; it decides which error a
        // non-blank second line gets.
        boolean isHeaderInfo = false;
        int state = ParseState.START;
        int lineNum = 0;
        // Non-null from a cue's first line, identifier or timing, until the blank line that ends
        // it.
        VttCue cue = null;
        // Collects the current cue's text lines, joined by '\n', until a blank line or the end of
        // input.
        String cueText = "";
        // end time of the previous cue
        Timestamp endts = null;
        
        while((line = reader.readLine()) != null) 
        {
             // Counted before any check, so every line, blank or skipped, keeps its 1-based file
             // number in reports.
             ++lineNum;
            // Trimming makes lines of only spaces count as blank and lets the signature tests
            // ignore surrounding spaces.
            line = line.trim();

            // Only the first line is checked for a byte order mark; trim leaves U+FEFF in place
            // because it only removes characters up to the space.
            if(state == ParseState.START)
                line = BomRemover.stripBom(line);
            
            /* first line must contain token
             */                
            if(state == ParseState.START && !line.contentEquals("WEBVTT") && !line.contains("WEBVTT "))
            {
            	// The signature passes when the line is exactly "WEBVTT" or contains "WEBVTT "
            	// with more text after it; "WEBVTT - Title" passes, "WEBVTTX" fails. Each START
            	// branch moves to HEADER, so parsing goes on after a bad first line.
            	sink.reportError("WebVTT file should start with an appropriate string \"WEBVTT\".", "VTT001a",
                        Integer.toString(lineNum));
                state = ParseState.HEADER;
            }

            else if(state == ParseState.START && line.contains("-->"))
            {
            	// Reached only after the signature passed: an arrow on the signature line is
            	// reported as misplaced header content.
            	sink.reportError("Header info contains inappropriate characters.", "VTT001b",
                        Integer.toString(lineNum));
                state = ParseState.HEADER;
            }

            else if(state == ParseState.START)
            {
                // Plain "WEBVTT" is 6 characters, so a length above 7 means text follows the
                // space; "WEBVTT x" has 8 and sets the flag.
                isHeaderInfo = line.length() > 7;
                state = ParseState.HEADER;
            }
            else
            {
            	
            	if(lineNum == 1 && line.length() > 7)
            		isHeaderInfo = true;
            	
            	// The second input line must be blank: after header text on the signature line a
            	// non-blank line is VTT001b, otherwise VTT001c, and either way the line is skipped
            	// so it cannot start a cue.
            	if(lineNum == 2){
            		
                	if(isHeaderInfo && !line.trim().isEmpty()){
                		sink.reportError("Header info contains inappropriate characters.", "VTT001b",
                                Integer.toString(lineNum));
                		continue;
                	}
                	else if(line.length() > 0){
                		sink.reportError("A blank line is missing after WebVTT signature line.", "VTT001c",
                                Integer.toString(lineNum));
                		continue;
                	}
            	}
            	
                /* Header lines where ignored, now wait for
                 * actual cue
                 */
                if(state == ParseState.HEADER
                        || state == ParseState.AFTER_CUE)
                {
                    // Blank lines after the header or between cues are passed over.
                    if(line.isEmpty())
                        continue;

                    /* each line which is not empty is a cue !
                     */
                    cue = new VttCue();
                    // Any non-empty line seen in HEADER or AFTER_CUE starts a cue. If it
                    // has no arrow, it is taken as an identifier and the
                    // timing is read from the next line. For example, "1" is an identifier, while
                    // "00:01.000 --> 00:02.000" is parsed here.
                    state = ParseState.TIMING;

                    if(!line.contains("-->"))
                        continue;
                }

                // Reached on the line after an identifier, or directly on a cue's first line when
                // it holds the arrow. A blank line while in TIMING matches none of the branches,
                // so it is ignored and the parser keeps waiting for the timing.
                if(state == ParseState.TIMING && !line.isEmpty())
                {             	
                        /* timing:
                         *
                         * start --> end
                         */

                        final String[] s = line.split("-->");
                        Timestamp start = null;
                        Timestamp end = null;

                        // Splitting "00:01.000 --> 00:02.000" gives two parts; a line without an
                        // arrow gives one, which is reported and leaves start and end null.
                        if(s.length == 2)
                        {
                            // parseTimestamp always returns a Timestamp and reports a bad one
                            // itself, so the checks below run on any two-part line.
                            start = parseTimestamp(s[0].trim(), lineNum);
                            end = parseTimestamp(s[1].trim(), lineNum);
                            
                            // Hour presence must match between start and end, and between this end
                            // and the previous end; "01:00.000 --> 00:01:02.000" mixes formats.
                            if(start.hasHours() != end.hasHours() || ((endts != null) && (endts.hasHours() != end.hasHours()))){
                            	sink.reportError("Mixed timestamp formats are not allowed.", "VTT002b",
			                        Integer.toString(lineNum));
                            }
        	                
                            // Equal times fail too: "00:01.000 --> 00:01.000" is reported because
                            // 1000 >= 1000.
                            if(start.getMillis() >= end.getMillis()){
                            	sink.reportError("End-time must be greater than start-time.", "VTT003b",
    	                        Integer.toString(lineNum));
                            }
                            	
        	                
        	                // Cues may touch but not overlap: with a previous end of 2000 ms, a
        	                // start of 2000 ms passes and 1999 ms is reported.
        	                if(endts != null &&  endts.getMillis() > start.getMillis()){
        	            		sink.reportError("Start-time must either be equal to or greater than the previous cue's end time.", "VTT003c",
	    	                        Integer.toString(lineNum));
        	                }	                                
                            
                        }
                        else {
                    		sink.reportError("Either start-time, end-time or timestamp separator is missing or inappropriate.", "VTT003a",
	                        Integer.toString(lineNum)); 
                        }
                    // After a malformed timing line the null times are stored, so the cue is still
                    // kept, only without times.
                    cue.setBegin(start);
                    cue.setEnd(end);
                    state = ParseState.CUE_TEXT_START;
                    // A null end here turns off the format and ordering checks against the
                    // previous cue for the next timing line.
                    endts = end;
                    continue;
                }

                // Empty line means end of cue in any case
                else if((state == ParseState.CUE_TEXT_START
                        || state == ParseState.CUE_TEXT) && line.isEmpty())
                {
                    // A cue that ends right after its timing line has empty text, which
                    // parseCueText turns into an empty child list.
                    cue.setChildren(parseCueText(cueText));
                    document.addItem(cue);
                    cue = null;
                    cueText = "";                       
                    state = ParseState.AFTER_CUE;
                    continue;
                }

                else if(state == ParseState.CUE_TEXT_START
                        || state == ParseState.CUE_TEXT)
                {

                    // The '\n' separator lets parseCueText split the cue back into one CueText per
                    // line.
                    if(!cueText.isEmpty())
                        cueText += "\n";

                    cueText += line;

                    state = ParseState.CUE_TEXT;

                    continue;
                }

            }
        }
        
        // EOF is also a valid cue end
        if(cue != null)
        {
            // cue is non-null only when input ends inside a cue, since the blank-line branch
            // resets it; a cue whose identifier was the last line is added without setBegin or
            // setEnd having been called.
            cue.setChildren(parseCueText(cueText));
            document.addItem(cue);
        }

        return document;
    }


    /**
     * Scans the cue text one character at a time, cutting it into runs at tag boundaries, newlines
     * and the final character. A three-character window finds the openings "<b>", "<u>", "<i>",
     * "<v ", "<c." and "<c " and pushes the tag letter, while a '>' with any tag open pops the
     * innermost one. Each run is styled by the tags that covered it, and each newline or the end
     * closes a CueText added to the result, so empty input yields an empty list.
     */
    private static List<TimedChild>
        parseCueText(final String s)
    {
        /**
         * - line breaks
         * - markup recognition and nesting eg: <u><v.loud Voice></u>
         */
        
        String text = "";
        StyleSet s_cur = null;
        // Stack of open tag letters, innermost last.
        final List<String> tags_cur = new ArrayList<String>();
        int tagstate = TagState.TEXT;
        final List<TimedChild> source = new ArrayList<TimedChild>();
        
        CueText mom = null;

        String tag = null;
        String _text = null;
        char _tmpc = ' ';
        
        for(int i = 0; i < s.length(); ++i)
        {
            _text = null;
            tag = null;
            tagstate = TagState.TEXT;
            
            _tmpc = s.charAt(i);
            
            // a newline is not kept in the text; it ends the current line
            if(_tmpc != '\n')
                text += _tmpc;

            // The window is the last three characters of the current run: for "a<b" it is "a<b",
            // for "x</b>" it is "/b>".
            _text = text.substring(Math.max(0, text.length() - 3), text.length());

            if(
                _text.equals("<b>")
                || _text.equals("<u>")
                || _text.equals("<i>")
                || _text.equals("<v ")
                || _text.equals("<c.")
                || _text.equals("<c ")
                )
            {
                tag = String.valueOf(_text.charAt(1));
                tagstate = TagState.OPEN_TAG;
                tags_cur.add(tag);
                // The markup is cut so the run holds only the text before it; for "a<b>" the run
                // becomes "a", emitted unstyled below.
                text = text.substring(0, text.length() - 3);
            }
            else if(_text.equals("/v>") && text.endsWith("</v>"))
            {
                // The voice tag's own '>' already popped it, so "</v>" is only cut.
                text = text.substring(0, text.length() - 4);
            }
            else if(_tmpc == '>' && !tags_cur.isEmpty())
            {
                // A '>' pops the most recently opened tag; with no tag open it is plain text, as
                // in "1 > 0".
                // A "</x>" cuts four characters, otherwise only '>' is cut. The run is then
                // emitted with the popped tag still applied.
                tagstate = TagState.CLOSE_TAG;
                tag = tags_cur.remove(tags_cur.size()-1);
                int offset = 1;

                // A window starting with '/' means a closing tag, so four characters go: "x</b>"
                // becomes "x" and is emitted bold; otherwise only the '>' is cut.
                if(_text.charAt(0) == '/')
                    offset = 4;

                text = text.substring(0, text.length() - offset);
            }
            else if(_tmpc != '\n' && i < s.length() - 1)
            {
               // Plain characters only accumulate; a run is emitted only at a tag boundary, a
               // newline or the last character.
               continue;
            }

            // A boundary with an empty run, such as a tag at the start of a line, emits nothing
            // and leaves the line open.
            if(_tmpc != '\n' && text.isEmpty() && i < s.length() - 1)
                continue;

            if(mom == null)
                mom = new CueText();

            // Styles are rebuilt for each run from the tag list below, so nothing carries over
            // between runs.
            s_cur = new StyleSet();
            

            final List<String> tags_new = new ArrayList<String>();
            tags_new.addAll(tags_cur);

            // A closing tag still covered the run just cut, so it is added back; an opening tag
            // had not started yet, so its entry is dropped.
            if(tagstate == TagState.CLOSE_TAG)
                tags_new.add(tag);

            if(tagstate == TagState.OPEN_TAG)
                tags_new.remove(tags_cur.size()-1);

            for(String t : tags_new)
            {
            	// For "<v Bob>hi</v>" the name "Bob" is cut by the first '>' while v still applies
            	// and is emptied here; "hi" is then emitted after "</v>" with no tag.
            	if(t.equals("v")){
            		text = "";//Voice tag found, hence removing text
            		break;
            	}
            	else if(t.equals("b")){
                    s_cur.putStyle(StyleProperty.FONT_WEIGHT, FontWeight.BOLD);
            	}
                else if(t.equals("i"))
                    s_cur.putStyle(StyleProperty.FONT_STYLE, FontStyle.ITALIC);
                
                else if(t.equals("u"))
                    s_cur.putStyle(
                        StyleProperty.TEXT_DECORATION, TextDecoration.UNDERLINE);
                else if(t.equals("c")){
                	// For "<c.red>" the class text "red" is what the '>' closed, so it is dropped
                	// and c is pushed back to stay open until "</c>", whose window "/c>" pops it
                	// for good.
                	if(tagstate == TagState.CLOSE_TAG && tag.equals("c") && !_text.equals("/c>")){
                		text = "";
                		tags_cur.add(tag);
                	}

                } 
            }

            // Empty runs add nothing; a run with any style becomes StyledText, otherwise Text.
            if(!text.isEmpty())
            {
                if(s_cur.hasStyles())
                    mom.addChild(new StyledText(text, s_cur));
                else
                    mom.addChild(new Text(text));
            }

            // At a newline or the last character the line's CueText is added even if it got no
            // runs, keeping one entry per line.
            if(_tmpc == '\n' || i == s.length() - 1)
            {
                source.add(mom);
                mom  =  null;
            }

            // Each run starts empty, whether or not it was emitted.
            text = "";
        }
        return source;
    }

    /**
     * Reads "mm:ss.ttt" or "hh:mm:ss.ttt" and ignores whatever follows the first whitespace, such
     * as cue settings after the end time. A failure, like a missing fraction or a non-digit field,
     * is reported as VTT002a and fields not yet read stay 0, so a Timestamp is still returned.
     */
    private Timestamp parseTimestamp(final String s, int lineNum)
    throws ValidationException, SAXException
    {
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int milliseconds = 0;

        boolean withHours = false;

        String token;
        String[] s1;
        
        // make sure to lose options (start.*)
        
        int i = 0;

        try
        {
            // "00:02.000 align:start" gives the token "00:02.000".
            token = s.split("\\s+")[0];
            s1 = token.split(":");

            // hh:mm:ss.ttt vs. mm:ss.ttt
            if(s1.length == 3)
            {
                // Three colon parts mean the first is hours and withHours is set; with two parts
                // reading starts at minutes.
                hours = Integer.parseInt(s1[i]);
                withHours = true;
                ++i;
            }

            minutes = Integer.parseInt(s1[i]);
            ++i;

            // The seconds part holds the fraction: "03.450" gives 3 seconds and 450 milliseconds;
            // without a '.' the index 1 fails and lands in the catch.
            seconds = Integer.parseInt(s1[i].split("\\.")[0]);
            milliseconds = Integer.parseInt(s1[i].split("\\.")[1]);

        }
        catch(Exception e)
        {
        	sink.reportError("Usage of invalid timestamp. Preferred timestamp (mm:ss.ttt or hh:mm:ss.ttt).", "VTT002a",
					Integer.toString(lineNum));
        }
        
        
        return new Timestamp(hours, minutes, seconds,
            milliseconds, withHours);
    }
}
