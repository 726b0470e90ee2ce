/*
 * Prints the vtool help screen to standard output and then ends the process. The three version
 * strings are set by the constructor and read only by printUsage. printUsage optionally logs an
 * error message first. It then prints a banner built from the version strings, a contact block and
 * the fixed list of switches, and finally calls System.exit(0). Because printUsage never returns,
 * nothing a caller places after it runs.
 */
package com.valronor.vtool.cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPrinter {

    /**
     * Shared by all instances and used only for the optional error message, so that message
     * follows the logging configuration while every other line goes to System.out.
     */
    private static Logger log = LoggerFactory.getLogger(HelpPrinter.class);
    /**
     * Tool version, shown twice in the banner. It is null when the no-argument constructor is
     * used, and string concatenation then prints the literal text null.
     */
    private String version;
    /**
     * Version of the checks, printed only on the Contains line of the banner.
     */
    private String checksVersion;
    /**
     * Spec version, appended after the tool version on the first banner line.
     */
    private String specVersion;

    /**
     * Leaves all three version fields null, so a later printUsage prints null in every banner
     * slot, for example version null, null.
     */
    public HelpPrinter() {
    }

    /**
     * Stores the three strings as given, without checks.
     */
    public HelpPrinter(String version, String checksVersion, String specVersion) {
        this.version = version;
        this.checksVersion = checksVersion;
        this.specVersion = specVersion;
    }

    /**
     * Prints the whole help screen and then terminates the JVM, so this method never returns to
     * its caller. Being final, subclasses cannot change that sequence.
     */
    public final void printUsage(final String message) {
        // A null or empty message is skipped entirely, so help requested without an error shows no
        // leading blank line or log entry before the banner.
        if (message != null && !"".equals(message)) {
            // The blank line goes to standard output while the message itself goes to the logger,
            // so where and in what order the two appear depends on the logging setup.
            System.out.println();
            log.error(message);
        }

        System.out.println();
        // Values are placed verbatim: with version 5.1 and spec version 2.0 this line ends in
        // version 5.1, 2.0, and the next line reads vtool 5.1 followed by the checks version.
        System.out.println("Acme Vtool version " + this.version + ", " + this.specVersion);
        System.out.println("Contains: vtool " + this.version + " and checks " + this.checksVersion);
        System.out.println();
        // Contact details for problem reports, printed unchanged on every call.
        System.out.println("Please report problems to:");
        System.out.println("Quality Assessment Suite Squad,");
        System.out.println("Acme.");
        System.out.println("e-mail: support@mail.example");
        System.out.println();
        // In the list below, square brackets mark an optional value and angle brackets a required
        // one, as the -vjson, -am and -ap-as lines show.
        System.out.println("     Usage:              vtool [options] -file filename");
        System.out.println("     filename            Name of the file or folder to check; should be ");
        System.out.println("                         enclosed within quotes if it contains whitespace.");
        System.out.println("     where options include:");

        // Switches are written here in lowercase with a leading dash, and some differ from the
        // option constant names, for example -book-metadata, -no-xmp and -ap-pf. Changing a
        // spelling here changes only the help text.
        System.out.println("    -version               Show the version number.");
        System.out.println("    -specver               Show the version of the spec file.");
        System.out.println("    -help                  Show the option list message.");
        System.out.println("    -time                  Display the time taken by this application.");
        System.out.println("    -forcecheck            This forces Vtool to do the entire validation even if");
        System.out.println("                           input file has not been changed since the last run.");
        System.out.println("    -nofp                  This option is used to automatically delete the fingerprint file.");
        System.out.println("    -log filename          Specify the log file.");
        System.out.println("    -withlinking           Validate cross-references in book datasets.");
        // The ids form one quoted argument separated by spaces, so the shell passes them as a
        // single value.
        System.out.println("    -skip \"id1 id2...\"     Skip checks by check id.");
        // The embedded tab shifts this line's alignment relative to the space-padded lines around
        // it. The same holds for the -EWXOCS continuation line and the -submres line.
        System.out.println("    -skipbypii \t\"PII:pii1 id11 id12 ... PII:pii2 id21 id22 ...\"");
        System.out.println("                           Skip checks by PII and check id (Note: input file");
        System.out.println("                           should have a unique PII; PII number without");
        System.out.println("                           parentheses, hyphens, or spaces should be specified.)");
        System.out.println("    -lite                  This option is used to validate the XML");
        System.out.println("                           as a 'Head-only' or 'Head-and-Tail' file.");
        System.out.println("    -spawn                 Validate graphics files and stripins for ");
        System.out.println("                           individual XML file as input.");
        System.out.println("    -stripin               Validate strip-in images.");
        System.out.println("    -bph                   Validate file as a batch-placeholder.");
        System.out.println("    -mrw                   Validate MRW item files.");
        System.out.println("    -book-metadata         This option is used to validate the");
        System.out.println("                           cover image of an O300 dataset.");
        System.out.println("    -no-xmp                This option is used to skip XMP checks for");
        System.out.println("                           a PDF file of Acme PDF version 5.2 or less.");
        System.out.println("    -EWXOCS                This option is used to validate checks");
        System.out.println("                          \ton journal or book output datasets.");
        System.out.println("    -noimg                 This option is used along with -EWXOCS to skip");
        System.out.println("                           image checks for output datasets.");
        System.out.println("    -satellite             This option should be used only when the ");
        System.out.println("                           input is an individual satellite RDF XML file.");
        System.out.println("    -xhtml                 This option should be used only when");
        System.out.println("                           the input is an individual XHTML file.");
        System.out.println("    -patentf               This option is used to invoke ");
        System.out.println("                           Opsbank Excerption workflow.");
        System.out.println("    -rdf                   This option is used to validate RDF XML files ");
        System.out.println("                           to detect RDF errors using JENA Application, ");
        System.out.println("                           a Semantic Webframework.");
        System.out.println("    -v                     This option is used to parse Huge XML File.");
        System.out.println("    -vcclog                This option is used to get vcclog.xml as input for pharmapendium.");
        System.out.println("    -schematron [filename] This option is used to invoke schematron process, optional *.sch file or directory.");
        System.out.println("    -nofpdtd               This option is used to keep the fingerprint file as external DTD.");
        System.out.println("    -vjson [SchemaName]    This option is used to invoke the JSON validation. JSON schema name can be given as an optional value to validate the input json against the defined schema.");
        System.out.println("                           vjson without any value considers the generic payload schema and performs VTW payload validation");
        System.out.println("                           vjson with JSON schema name as value, then consider the JSON schema and performs VTW payload validation");
        System.out.println("                           vjson with keyword 'grant', will start assessing the type of grant and initiate the Grant payload validation.");
        System.out.println("    -am [DOI]              This option should be used only when");
        System.out.println("                           the input is an individual PDF file.");
        System.out.println("                           The switch can have a DOI as optional.");
        // The -ap- switches follow. Indented lines beneath one of them name companion switches
        // such as -assettype or -gaimage and state whether each is required for that mode.
        System.out.println("    -ap-pf                 This option is used to validate json for Apollo preflight.");
        System.out.println("    -ap-as <manifest JSON> This option is used to validate xml for Apollo AutoStructure (S5 XML) and must contain manifest JSON path.");
        System.out.println("    -ap-pc <Item XML>      This option is used to validate pdf for Apollo PageComposition(S5 PDF) and must contain item XML file path.");
        System.out.println("    -ap-aa [-gaimage]      This option is used to validate image for Apollo AssessAndNormalizeArtwork, optional gaimage.");
        System.out.println("           <-assettype>    The switch is mandatory.");
        System.out.println("    -ap-tp <manifest JSON> This option is used to validate xml for Apollo InteractiveCopyEditing(S100 XML) and must contain manifest JSON path.");
        System.out.println("    -ap-ap [-gaimage]      This option is used to validate image for Apollo CreatePrintArtwork, optional gaimage.");
        System.out.println("           <-assettype>    The switch is mandatory.");
        System.out.println("    -ap-cp <Item XML>      This option is used to validate pdf for Apollo ComposePDF and must contain item XML file path.");
        System.out.println("           <-assettype>    The switch is mandatory, item XML can be given as input for Web PDF files.");
        System.out.println("           [manifest JSON] The switch can have a manifest JSON path as optional.");
        System.out.println("    -ap-cs                 This option is used to validate pdf for Apollo ComposeSemiFinishedPDF.");
        System.out.println("           <-assettype>    The switch is mandatory, item XML can be given as input for Web PDF files.");
        System.out.println("    -ap-st <Item XML>      This option is used to validate pdf for Apollo StampPDF and must contain item XML file path.");
        System.out.println("           <-assettype>    The switch is mandatory, item XML can be given as input for Web PDF files.");
        System.out.println("           [manifest JSON] The switch can have a manifest JSON path as optional.");
        // -gaimage is listed as a switch of its own here, as well as an optional companion of
        // -ap-aa, -ap-ap and -ap-nn above.
        System.out.println("    -gaimage <ISSN or JID> This option is used to validate Graphical Abstract Image for Apollo Service and must contains ISSN or JID value.");
        System.out.println("    -ap-md                 This option is used to validate for Apollo Merged PDF.");
        System.out.println("    -ap-nn [-gaimage]      This option is used to validate for Non-CPC files, optional gaimage.");
        System.out.println("           <-assettype>    The switch is mandatory.");
        System.out.println("    -ap-np                 This option is used to validate Web and Print PDF files for Non-CPC files.");
        System.out.println("           <-assettype>    The switch is mandatory, item XML can be given as input for Web PDF files.");
        System.out.println("    -ap-cpc                This option is used to validate XML files and their CAP assets for CPC.");
        System.out.println("    -pts                   PTS Order XML file.");
        System.out.println("    -vgraph                To use the validation-graph created by VTool during payload JSON validation (vtl-mnf json path or value \"no\" is allowed).");
        System.out.println("    -shacl <shapegraph>    This option is used to validate datagraph against shapegraph.");
        System.out.println("    -servicecall <JSON>    This option is used to retrieve the stage, JSON File is mandatory.");
        System.out.println("    -led                   This option is used to validate HTML5+LED document inputs.");
        System.out.println("    -gba                   This option is used to validate Global Book Archive deliverables, S300 'dataset.xml' path must be given as input.");
        System.out.println("    -cct                   This option is used to validate CCT (Commissioned Content Translation) project deliverables.");
        System.out.println("    -submres\t     \t   This option is used to supply supporting manuscript assets from submission platform.");
        System.out.println("    -cpld                  This option is used to validate the CP/LD assets.");
        // The exit status is 0 whether or not an error message was passed, so a calling script
        // cannot tell a usage error from a plain help request by status alone.
        System.out.println();
        System.exit(0);
    }
}
