package com.valronor.vtool.vtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valronor.vtool.LogRun;
import com.valronor.vtool.LogRun.Messages;
import com.valronor.vtool.captions.ttml.TtmlValidator;
import com.valronor.vtool.subtitle.ttml.Division;
import com.valronor.vtool.text.TxtValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CaptionsTest {

    @TempDir
    Path dir;

    private File write(String name, byte[] content) throws Exception {
        return LogRun.write(dir, name, content).toFile();
    }

    private String vtt(String lines, Division ttml) throws Exception {
        File file = write("a.vtt", lines.replace('|', '\n').getBytes(StandardCharsets.UTF_8));
        Messages report = new Messages();
        new VttValidator(report).validate(file, new HashMap<String, String>(), false, new File(dir.toFile(), "fp.xml"), "1.0", ttml);
        return String.join(" ", report.ids);
    }

    private Division ttml(String body, Messages report) throws Exception {
        File file = write("a.ttml", ("<tt xmlns='http://www.w3.org/ns/ttml'><body><div>" + body + "</div></body></tt>").getBytes(StandardCharsets.UTF_8));
        TtmlValidator validator = new TtmlValidator(report);
        validator.validate(file, new HashMap<String, String>(), false, new File(dir.toFile(), "fp.xml"), "1.0");
        return validator.getRoot();
    }

    @Test
    void vttCuesAreComparedWithTheTtmlParagraphs() throws Exception {
        Division root = ttml("<p begin='00:00:01.000' end='00:00:02.000'>Hello</p><p>untimed</p>"
                + "<p begin='2s' end='3000ms'>Hi</p>", new Messages());
        String first = "WEBVTT||1|00:01.000 --> 00:02.000|<b>Hello</b> <c.loud>there</c>||";

        assertEquals("", vtt(first + "00:02.000 --> 00:03.000|<v Joe>Hi</v> 1 > 0|", root));
        assertEquals("CON-EXF015c", vtt(first + "00:02.000 --> 00:03.500|Hi", root));
        assertEquals("CON-EXF015a", vtt(first, root));
        assertEquals("VTT003a", vtt(first + "00:02.000 00:03.000|Hi", root));
    }

    @ParameterizedTest
    @CsvSource({
        "'00:01.000 --> 00:02.000|a', VTT001a VTT001c",
        "'WEBVTT --> x||00:01.000 --> 00:02.000|a', VTT001b",
        "'WEBVTT|00:01.000 --> 00:02.000|a', VTT001c",
        "'\uFEFFWEBVTT Title||00:01.000 --> 00:02.000|a', ''",
        "'WEBVTT||00:01 --> 00:02.000|a', VTT002a",
        "'WEBVTT||00:00:01.000 --> 00:02.000|a', VTT002b",
        "'WEBVTT||00:02.000 --> 00:02.000|a', VTT003b",
        "'WEBVTT||00:01.000 --> 00:03.000|a||00:02.999 --> 00:04.000|b', VTT003c",
        "'WEBVTT||00:01.000 --> 00:03.000|a||00:03.000 --> 00:04.000|b', ''",
        "'WEBVTT||chapter-one-intro-cue|00:01.000 --> 00:02.000|a', ''",
    })
    void parserStatesAndTimestampRules(String lines, String ids) throws Exception {
        assertEquals(ids, vtt(lines, null));
    }

    @Test
    void illFormedTtmlIsReportedAndGivesNoDivision() throws Exception {
        Messages report = new Messages();

        assertNull(ttml("<p begin='1s' end='2s'>open", report));
        assertEquals(List.of("ttml-parser"), report.ids);
    }

    @Test
    void captionTextMustBeUtf8PlainText() throws Exception {
        Messages latin1 = new Messages();
        new TxtValidator(latin1).validate(write("a.txt", new byte[] {'c', 'a', 'f', (byte) 0xE9}), new HashMap<String, String>(), false, null, "1.0");
        Messages pdf = new Messages();
        new TxtValidator(pdf).validate(write("b.txt", "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII)), new HashMap<String, String>(), false, null, "1.0");

        assertEquals(List.of("txt-parser"), latin1.ids);
        assertEquals(List.of("Exception"), pdf.ids);
    }
}
