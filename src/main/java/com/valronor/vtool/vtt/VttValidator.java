package com.valronor.vtool.vtt;

import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.fingerprint.XmlParser;
import com.valronor.vtool.subtitle.Timed;
import com.valronor.vtool.subtitle.Timestamp;
import com.valronor.vtool.subtitle.ttml.Division;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class VttValidator 
{
	private static Logger logger = LoggerFactory.getLogger(VttValidator.class);
	private VttDocument document;
	private Map<String, String> errors = new Hashtable<String, String>();
    private DefaultHandler handler;
    private XmlValidationFilter output;

    public VttValidator(DefaultHandler hand)
    {
        handler = hand;
    }
   
	 
	 /**
	  * Builds the VTT report into a new XmlValidationFilter. When the fingerprint is reused, only
	  * the fingerprint file is parsed and returned, so none of the VTT checks run. Problems are
	  * recorded on the filter rather than thrown.
	  */
	 public final XmlValidationFilter validate(final File inputFile,
	 		final Map<String, String> errorData, final boolean reuseFp,
	 		final File fpFile, final String specVersion, Division ttml_div) throws SAXException,
	            IOException
	 {
	        /* initialize the output sink
	         */
	        output = new XmlValidationFilter(reuseFp, specVersion, inputFile, errorData, "vtt");
	        
	    	if(reuseFp)
	        {
	    		XmlParser parsera = new XmlParser(output, handler);
	    		output = parsera.parse(fpFile);
	    		return output;
	    	}

	        output.setContentHandler(handler);       

	        /* process the source document
	         */
	        try
	        {
	        	output.startOutput();
	        	 boolean error = false;
		     	Tika tika = new Tika();
		        
		        XmlHelper saxa = new XmlHelper();
		       
		        saxa.newDocument(); 
		        String xmlNamespace = "http://www.publisher.example/xml/apps/qc/v";
		        String qName = "vt:vtt-metadata";
		        
	        	VttParser parserObj = new VttParser("UTF-8", output);
	            
	            saxa.createRootElement(xmlNamespace, qName);
	            
	            output.startElement(xmlNamespace, "report", "report", new AttributesImpl());
	            
	           //input File type validation
	            if(inputFile.getName().endsWith("vtt") && !"text/vtt".equals(tika.detect(inputFile))){
	            	String shortPath = inputFile.toString();
	            	// Keeps only the text after the last backslash. Paths that use forward slashes
	            	// are reported whole.
	            	if(shortPath.contains("\\")){
	            		int slashIndex = shortPath.lastIndexOf("\\");
	            		shortPath = shortPath.substring(slashIndex+1);
	            	}
	            	
	            	output.reportError("'"+shortPath+"' is not an appropriate 'text/vtt' type.", "Exception", "unknown");
	            	error = true;
	            }
		        
		        if(!error){
		        	
		        	document = parserObj.parse(new FileInputStream(inputFile));

		            // Checks marked "skip" whose ids start with VTT or CON-EXF015 are listed as
		            // check-id elements in the report.
		            for(Map.Entry<String, String> ent : errorData.entrySet())
		            {	            	
		            	if(ent.getValue().equals("skip")){
		        			String key = ent.getKey();
		        			if (key != null && key.startsWith("VTT") || key.startsWith("CON-EXF015")){
			        			output.startElement(xmlNamespace, "check-id", "check-id", new AttributesImpl());
			        			output.characters(key.toCharArray(),0,key.length());
			        			output.endElement(xmlNamespace, "check-id", "check-id");
		        			}
		        		}
		            }
		          
		        }   
		        
		        // The cross-format timing check runs only for a file of the right type and when a
		        // TTML division with at least one item is given.
		        if(!error && ttml_div!= null && ttml_div.getItems().size() > 0){
		        	checkCueTimings(document, ttml_div);
		        }

	            output.endElement(xmlNamespace, "report", "report");
		        
	            
	            output.processDocument();
	        }
	        catch(SAXException e)
	        {
	        	// A SAX failure queues its message as a pending error, finishes the output and keeps
	        	// its message in errors. Any other exception is logged, queued as a pending error and
	        	// the output finished.
	        	output.addPendingError(e.getMessage(), "");
	        	output.finishOutput(true);
	            this.errors.put(e.getMessage(), "");
	        	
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
	  * Pairs VTT cues with TTML items by index. A count mismatch reports only CON-EXF015a. If the
	  * first TTML begin is zero, no timings are compared.
	  */
	 private void checkCueTimings(VttDocument vttDoc, Division ttDiv) throws SAXException
	 {
		List<Timed> cueList = vttDoc.getItems();
		List<Timed> instList = ttDiv.getItems();
		
		if(cueList.size() == instList.size()){				
			Timestamp begin =  instList.get(0).getBegin();

			if(begin.getMillis() > 0){
				for(int i = 0; i < instList.size(); i++){
					Timed instTTML = instList.get(i);		
					Timed cueVTT = cueList.get(i);				
					
		    		String milli = String.valueOf(instTTML.getBegin().getMillis());
		    		// Items whose begin in milliseconds ends in 999 are skipped for both start and
		    		// end. For example, 1999 is skipped and 2000 is compared. Cues without a timing
		    		// (already reported as VTT003a) are skipped as well.
		    		if(! milli.endsWith("999") && cueVTT.getBegin() != null){
						long itmlStart = instTTML.getBegin().getMillis();
						long cueVttStart = cueVTT.getBegin().getMillis();
						if(itmlStart != cueVttStart){
							output.reportError("Start time of cue instance ("+ (i+1) +") is not in sync between TTML ("+instTTML.getBegin().toString()+") and VTT ("+cueVTT.getBegin().toString()+").", "CON-EXF015b", "");
			    		}
			    		long itmlEnd = instTTML.getEnd().getMillis();
						long cueVttEnd = cueVTT.getEnd().getMillis();
						if(itmlEnd != cueVttEnd){
							output.reportError("End time of cue instance ("+ (i+1) +") is not in sync between TTML ("+instTTML.getEnd().toString()+") and VTT ("+cueVTT.getEnd().toString()+").", "CON-EXF015c", "");
			    		}
		    		}
				}
			}
		}
		else
		{
			output.reportError("Count of cue instances between TTML ("+instList.size()+") and VTT ("+cueList.size()+") are not matching.", "CON-EXF015a", "");
		}
	 }

  
}
