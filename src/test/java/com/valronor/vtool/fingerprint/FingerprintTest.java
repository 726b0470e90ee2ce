package com.valronor.vtool.fingerprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronor.vtool.LogRun;
import com.valronor.vtool.LogRun.Messages;
import com.valronor.vtool.verify.FingerprintVerifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class FingerprintTest {

    private static final String VERSION = "5.1.0";
    private static final String SPEC = "1.2";

    @TempDir
    Path tmp;

    private File source() throws Exception {
        return LogRun.write(tmp, "my docs/a.xml", "<?xml version=\"1.0\"?><a/>").toFile();
    }

    /** Runs vtool on src and returns the results of its log. */
    private String run(File src, String... options) throws Exception {
        String log = LogRun.run(tmp, LogRun.append(options, "-file", src.getPath()));
        return log.substring(log.indexOf("<results>"), log.indexOf("</results>"));
    }

    private static String command(String file, String log) {
        return "-file \"" + file + "\" -log \"" + log + "\" -skip \"XML002\" ";
    }

    private static File writeFingerprint(File src, String cmd) throws Exception {
        File fp = new FpChecker(src, SPEC, VERSION).getFpFile();
        FingerprintWriter writer = new FingerprintWriter(src, fp, new DefaultHandler(), cmd, VERSION, SPEC);
        writer.startDocument();
        writer.startElement("", "results", "results", new AttributesImpl());
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "id", "id", "CDATA", "XML001");
        atts.addAttribute("", "type", "type", "CDATA", "error");
        writer.startElement("", "message", "message", atts);
        char[] text = ("Missing title " + "€".repeat(3100)).toCharArray();
        writer.characters(text, 0, text.length);
        writer.endElement("", "message", "message");
        writer.endDocument();
        return fp;
    }

    @Test
    void fingerprintIsReusedUntilTheFileChanges() throws Exception {
        File src = source();
        String cmd = command(src.getPath(), tmp.resolve("out log").toString());
        File fp = writeFingerprint(src, cmd);

        assertEquals("a_xml_xsl12_fp.xml", fp.getName());
        assertTrue(new FpChecker(src, SPEC, VERSION).isUnchanged(cmd));

        Files.write(src.toPath(), "<b/>".getBytes(StandardCharsets.UTF_8));
        assertFalse(new FpChecker(src, SPEC, VERSION).isUnchanged(cmd));
    }

    @Test
    void runReusesAnExternalDtdFingerprintUntilForced() throws Exception {
        File src = source();
        File fp = new FpChecker(src, SPEC, VERSION).getFpFile();
        String results = run(src, "-nofpdtd");
        String text = Files.readString(fp.toPath());
        assertTrue(text.contains("\"fingerprints.dtd\">") && !text.contains("<!ELEMENT"), text);

        assertTrue(fp.setLastModified(0));
        assertEquals(results, run(src, "-nofpdtd"));
        assertEquals(0, fp.lastModified());
        run(src, "-nofpdtd", "-forcecheck");
        assertTrue(fp.lastModified() > 0);
    }

    @Test
    void nofpLeavesNoFingerprintAndDebugWritesTheFilesInfo() throws Exception {
        File src = source();
        run(src, "-nofp", "-debug", tmp.resolve("debug").toString());

        assertFalse(new File(src.getParentFile(), "fp").exists());
        assertTrue(Files.readString(tmp.resolve("debug.xml")).contains("<vt:file path=\"" + src.getAbsolutePath() + "\">"));
    }

    @Test
    void commandLineMatchIgnoresQuotedFileAndLogPaths() throws Exception {
        File src = source();
        writeFingerprint(src, command(src.getPath(), tmp.resolve("out log").toString()));

        assertTrue(new FpChecker(src, SPEC, VERSION).isUnchanged(command("/other dir/a.xml", "other log")));
        assertFalse(new FpChecker(src, SPEC, VERSION).isUnchanged(command(src.getPath(), "out") + "-lite "));
    }

    @Test
    void fpverifyReportsAnEditedFingerprint() throws Exception {
        File src = source();
        File fp = writeFingerprint(src, command(src.getPath(), "out"));

        assertEquals(List.of(), verify(src.getParentFile()));

        String content = new String(Files.readAllBytes(fp.toPath()), StandardCharsets.UTF_8);
        Files.write(fp.toPath(), content.replace("Missing title", "No title").getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("Not a valid fp file " + fp), verify(src.getParentFile()));
    }

    @Test
    void fpverifyFindsTheFingerprintOfANameWithBrackets() throws Exception {
        File src = LogRun.write(tmp, "my docs/a (1).xml", "<?xml version=\"1.0\"?><a/>").toFile();
        writeFingerprint(src, command(src.getPath(), "out"));

        assertEquals(List.of(), verify(src.getParentFile()));
    }

    private static List<String> verify(File dir) throws Exception {
        Messages messages = new Messages();
        FingerprintVerifier verifier = new FingerprintVerifier(dir, "-fpverify", messages, VERSION);
        verifier.verifyDirectory(dir);
        verifier.finish();
        return messages.texts;
    }
}
