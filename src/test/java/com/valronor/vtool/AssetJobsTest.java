package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetJobsTest {

  @TempDir
  Path dir;

  /** Ids of the messages in the Log of one file. */
  private static List<String> ids(String report, String fileName) {
    String log = LogRun.logOf(report, fileName);
    assertTrue(log != null, fileName);
    List<String> ids = new ArrayList<String>();
    Matcher id = Pattern.compile("<message id=\"([^\"]*)\"").matcher(log);
    while (id.find()) {
      ids.add(id.group(1));
    }
    return ids;
  }

  private void zip(String name, String entry) throws Exception {
    zip(name, entry, "<kml/>".getBytes(StandardCharsets.UTF_8));
  }

  private void zip(String name, String entry, byte[] content) throws Exception {
    try (OutputStream out = Files.newOutputStream(LogRun.write(dir, name, new byte[0]));
        ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(content);
    }
  }

  /** A workbook of one empty sheet, zipped part by part with [Content_Types].xml first, as Excel does. */
  private static byte[] xlsx() throws Exception {
    String ns = "http://schemas.openxmlformats.org/", type = "application/vnd.openxmlformats-";
    String rels = "<Relationships xmlns='" + ns + "package/2006/relationships'><Relationship Id='rId1' Type='" + ns
        + "officeDocument/2006/relationships/%s' Target='%s'/></Relationships>";
    String[] parts = {"[Content_Types].xml", "<Types xmlns='" + ns + "package/2006/content-types'><Default Extension='rels' ContentType='"
        + type + "package.relationships+xml'/><Override PartName='/xl/workbook.xml' ContentType='" + type
        + "officedocument.spreadsheetml.sheet.main+xml'/><Override PartName='/xl/worksheets/sheet1.xml' ContentType='" + type
        + "officedocument.spreadsheetml.worksheet+xml'/></Types>",
        "_rels/.rels", String.format(rels, "officeDocument", "xl/workbook.xml"),
        "xl/workbook.xml", "<workbook xmlns='" + ns + "spreadsheetml/2006/main' xmlns:r='" + ns
        + "officeDocument/2006/relationships'><sheets><sheet name='s' sheetId='1' r:id='rId1'/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels", String.format(rels, "worksheet", "worksheets/sheet1.xml"),
        "xl/worksheets/sheet1.xml", "<worksheet xmlns='" + ns + "spreadsheetml/2006/main'><sheetData/></worksheet>"};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < parts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(parts[i]));
        zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  @Test
  void captionsOfADatasetItem() throws Exception {
    String asset = "<asset><type>CLOSED-CAPTION-%s</type><pathname>item1/%s</pathname></asset>";
    Path dataset = LogRun.write(dir, "dataset.xml", "<dataset xmlns='http://www.valronor.com/xml/schema/transport/contrast'><dataset-content>"
        + "<journal-item><journal-item-unique-ids><jid-aid><issn>1234-5678</issn></jid-aid></journal-item-unique-ids>"
        + "<files-info><ml><purpose>MAIN</purpose><pathname>item1/main.xml</pathname>"
        + String.format(asset, "TTML", "ttml_a.ttml") + String.format(asset, "TTML", "ttml_b.ttml") + String.format(asset, "VTT", "vtt_a.vtt")
        + String.format(asset, "VTT", "vtt_b.vtt") + String.format(asset, "VTT", "bare.vtt")
        + String.format(asset, "TXT", "a.txt") + "</ml></files-info></journal-item></dataset-content></dataset>");
    LogRun.write(dir, "item1/main.xml", "<?xml version=\"1.0\"?>\n<root/>\n");
    String ttml = "<tt xmlns='http://www.w3.org/ns/ttml'><body><div>"
        + "<p begin='00:00:01.000' end='00:00:02.000'>Hello</p><p begin='00:00:02.000' end='00:00:03.000'>Bye</p></div></body></tt>";
    LogRun.write(dir, "item1/ttml_a.ttml", ttml);
    LogRun.write(dir, "item1/ttml_b.ttml", ttml.replace("00:00:0", "00:00:1"));
    String cues = "00:01.000 --> 00:02.000\nHello\n\n00:02.000 --> 00:03.000\nBye\n";
    LogRun.write(dir, "item1/vtt_a.vtt", "WEBVTT\n\n" + cues);
    // vtt_b is ttml_b's cues (00:11 to 00:13) less 0.4 s at the end.
    LogRun.write(dir, "item1/vtt_b.vtt", "WEBVTT\n\n" + cues.replace("00:0", "00:1").replace("00:13.000", "00:12.600"));
    LogRun.write(dir, "item1/bare.vtt", cues);
    LogRun.write(dir, "item1/a.txt", new byte[] {'c', 'a', 'f', (byte) 0xE9, '\n'});

    String report = LogRun.run(dir, "-file", dataset.toString());

    assertEquals(List.of(), ids(report, "ttml_a.ttml"));
    assertEquals(List.of(), ids(report, "vtt_a.vtt"));
    assertEquals(List.of("CON-EXF015c"), ids(report, "vtt_b.vtt"));
    assertEquals("VTT001a", ids(report, "bare.vtt").get(0));
    assertEquals(List.of("txt-parser"), ids(report, "a.txt"));
  }

  @Test
  void mediaAssetsOfASpawnedArticle() throws Exception {
    Path xml = LogRun.write(dir, "a.xml", "<?xml version=\"1.0\"?>\n<root/>\n");
    SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(LogRun.write(dir, "a.assets/wide.mp4", new byte[0]).toFile(), 25);
    for (int i = 0; i < 3; i++) {
      encoder.encodeNativeFrame(Picture.create(1296, 720, ColorSpace.RGB));
    }
    encoder.finish();
    zip("a.assets/map.kmz", "doc.kml");
    zip("a.assets/nokml.kmz", "notes.txt");

    // The frame rate check formats a number, which must not follow a comma-decimal locale.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    String report;
    try {
      report = LogRun.run(dir, "-spawn", "-file", xml.toString());
    } finally {
      Locale.setDefault(locale);
    }

    assertEquals(List.of("EXF507a"), ids(report, "wide.mp4"));
    assertEquals(List.of(), ids(report, "map.kmz"));
    assertEquals(List.of("EXF505"), ids(report, "nokml.kmz"));
  }

  @Test
  void cctChecksTheZip() throws Exception {
    zip("good.zip", "doc/map.kml");
    zip("entry.zip", "fig.jpg");
    LogRun.write(dir, "bad.zip", "PK not a zip");
    zip("sheet.zip", "data/table.xlsx", xlsx());

    assertEquals(List.of(), ids(LogRun.run(dir, "-cct", "-file", dir.resolve("good.zip").toString()), "good.zip"));
    assertEquals(List.of("GBA-ASC001a"), ids(LogRun.run(dir, "-cct", "-file", dir.resolve("entry.zip").toString()), "entry.zip"));
    assertEquals(List.of("GBA-ASC001l"), ids(LogRun.run(dir, "-cct", "-file", dir.resolve("bad.zip").toString()), "bad.zip"));
    assertEquals(List.of(), ids(LogRun.run(dir, "-cct", "-file", dir.resolve("sheet.zip").toString()), "sheet.zip"));
  }

  @Test
  void excerptionOfAnOpsbankItem() throws Exception {
    Path dataset = LogRun.write(dir, "dataset.xml", "<dataset xmlns='http://www.valronor.com/xml/schema/transport/opsbank-1.0/opsbank'>"
        + "<dataset-content><item><item-file><type>XML</type><pathname>item1/item.xml</pathname></item-file>"
        + "<additional-item-file><type>EXCERPTION</type><pathname>item1/ex.ssf</pathname></additional-item-file>"
        + "</item></dataset-content></dataset>");
    LogRun.write(dir, "item1/item.xml", "<?xml version=\"1.0\"?>\n<item/>\n");
    LogRun.write(dir, "item1/ex.ssf", "[GENERAL]\nA=1\n[PEP_STATISTICS]\nChecks=-1\nCRC=00\n");

    String report = LogRun.run(dir, "-file", dataset.toString());

    assertEquals(List.of("OPS-EXC007"), ids(report, "ex.ssf"));
  }
}
