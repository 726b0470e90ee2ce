/*
 * Writes a fixed XML fingerprint report saying that processing of the dataset did not finish. The
 * constructor stores the program and specset version strings, and write(File) puts them into a
 * document made of an inline DTD followed by one fingerprint body. The body also records the
 * current date, time and operating system. The totals are hard-coded: one error, zero warnings and
 * zero skipped checks.
 */
package com.valronor.vtool.fingerprint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report writer for fingerprint mode. Writes a placeholder fingerprint
 * reporting that processing of the dataset has not completed.
 * 
 */
public class FingerprintWriter2 {
    /**
     * Used only when the output file cannot be opened.
     */
    private static Logger log = LoggerFactory.getLogger(FingerprintWriter2.class);

    /**
     * Inserted as-is into the version element; a null value is written as the text "null".
     */
    private String version;
    /**
     * Inserted as-is into the specset-version element, with the same null behaviour as version.
     */
    private String specsetVersion;
    
    /**
     * Constructor.
     */
    public FingerprintWriter2 (String version, String specsetVersion) {
        this.version = version;
        this.specsetVersion = specsetVersion;
    }


    /**
     * Builds the whole document as one string and prints it in a single call, so the file is never
     * left holding only the DTD part.
     */
    public final void write(File outFile) throws IOException {
        PrintWriter pw;
        try {
            // Opening creates or truncates outFile; a FileNotFoundException here skips all the
            // later steps.
            pw = new PrintWriter(outFile);
            // Always the same item name, whatever outFile is called.
            String docName = "dataset.xml";

            String opSys;
            // Both formatters read this one Date, so the date and time agree with each other.
            Date now = new Date();
            // Gives the year, zero-padded month and zero-padded day separated by slashes; the time
            // pattern gives the 24-hour hour and the minute.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
            String curDate = formatter.format(now).toString();
            String curTime = formatter2.format(now).toString();
            // If sun.os.patch.level is unset, getProperty returns null and the text ends in
            // "null".
            opSys = System.getProperty("os.name") + " version "
                    + System.getProperty("os.version") + " "
                    + System.getProperty("sun.os.patch.level");

            // prep some DTD code since it can get kinda hairy

            String attlist = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE fingerprints [\n"                      
                + "<!-- Fingerprints DTD v.2.0 -->\n"
                + "<!ELEMENT fingerprints   ( fingerprint+, signature )>\n"
                + "<!ELEMENT fingerprint    ( info, item-info, extract?, results )>\n"
                + "<!ELEMENT info           ( date, time, os, program," 
                + "commandline, spec-file*, checksum*, skipped-checks? )>\n"
                + "<!ELEMENT item-info      ( item-name, checksum, dataset-id?,"
                + "jid?, aid?, pii? )>\n"
                + "<!ELEMENT extract ( item+ )>\n"
                + "<!ELEMENT item (key, value)+>\n"
                + "<!ATTLIST    item       type CDATA #IMPLIED>\n"
                + "<!ELEMENT key    ( #PCDATA )> <!ELEMENT value  ( #PCDATA )>\n"
                + "<!ELEMENT results        ( message*, total-errors,"
                + "total-warnings, total-skipped-checks, message* )>\n"
                + "<!ELEMENT skipped-checks ( check-id+ )>\n"
                + "<!ELEMENT date           ( #PCDATA )>"
                + "<!ELEMENT time           ( #PCDATA )>\n"
                + "<!ELEMENT os             ( #PCDATA )>\n"
                + "<!ELEMENT program        ( name, version, "
                + "specset-version )>\n"
                + "<!ELEMENT commandline    ( #PCDATA )>\n"
                + "<!ELEMENT spec-file\t\t ( #PCDATA )>\n"
                + "<!ELEMENT checksum       ( #PCDATA )>\n"
                + "<!ELEMENT item-name      ( #PCDATA )>\n"
                + "<!ELEMENT dataset-id     ( #PCDATA )>\n"
                + "<!ELEMENT jid            ( #PCDATA )>\n"
                + "<!ELEMENT aid            ( #PCDATA )>\n"
                + "<!ELEMENT pii            ( #PCDATA )>\n"
                + "<!ELEMENT total-errors   ( #PCDATA )>\n"
                + "<!ELEMENT total-warnings ( #PCDATA )>\n"
                + "<!ELEMENT total-skipped-checks ( #PCDATA )>\n"
                + "<!ELEMENT check-id       ( #PCDATA )>\n"
                + "<!ELEMENT name\t\t\t\t( #PCDATA )>\n"
                + "<!ELEMENT version           ( #PCDATA )>\n"
                + "<!ELEMENT specset-version   ( #PCDATA )>\n"
                + "<!ELEMENT signature           ( #PCDATA )>\n"
                + "<!ELEMENT message\t\t\t( #PCDATA )>\n"
                + "<!ATTLIST message\tid CDATA #IMPLIED\n"
                + "\t\t\t\t\ttype (error|warning) #IMPLIED\n"
                + "\t\t\t\t\tposition CDATA #IMPLIED\n"
                + "\t\t\t\t\tfile CDATA #IMPLIED>]>\n";

            // now build the body
            String body = "<fingerprints>\n<fingerprint>\n<info>\n"
                    + "<date>" + curDate + "</date>\n"
                    + "<time>" + curTime + "</time>\n"
                    + "<os>" + opSys + "</os>\n"
                    + "<program><name>Vtool</name>" 
                        + "<version>" + this.version + "</version>" 
                        + "<specset-version>" + this.specsetVersion + "</specset-version>" 
                        + "</program>\n";
           
           // Commandline and checksum stay empty. The error total of 1 matches the single error
           // message above it.
           body += "<commandline></commandline>\n"
                + "</info>\n"
                + "<item-info>\n<item-name>" 
                + docName
                + "</item-name>\n"
                + "<checksum></checksum>\n</item-info>\n"
                + "<results>\n"
                + "<message type=\"error\" position=\"unknown\">"
                + "Vtool has not completed the processing of this dataset."
                + "</message>\n"
                + "<total-errors>" + 1 + "</total-errors>\n"
                + "<total-warnings>" + 0 + "</total-warnings>\n"
                + "<total-skipped-checks>" + 0
                + "</total-skipped-checks>\n"
                + "</results>\n</fingerprint>\n" 
                + "<signature></signature>\n"
                + "</fingerprints>\n";

            // The DTD string starts with the XML declaration, so it has to come before the body.
            body = attlist + body;
            
            pw.print(body);
            // Close flushes the buffered text to the file. PrintWriter records write errors
            // internally instead of throwing them.
            pw.close();
        } catch (FileNotFoundException e) {
            // The caller gets no exception for this case, only the log entry.
            log.error("Fp file not found");
        }
        
    }
}
