package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class VtoolRunTest {

  @TempDir
  Path dir;

  private Path write(String name, String text) throws Exception {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    return file;
  }

  private Document runLog(String... args) throws Exception {
    Application.main(args);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
  }

  private static Element logOf(Document log, String fileName) {
    NodeList logs = log.getElementsByTagName("Log");
    for (int i = 0; i < logs.getLength(); i++) {
      Element element = (Element) logs.item(i);
      if (element.getAttribute("filename").endsWith(File.separator + fileName)) {
        return element;
      }
    }
    return null;
  }

  private static int sum(Document log, String total) {
    NodeList totals = log.getElementsByTagName(total);
    int sum = 0;
    for (int i = 0; i < totals.getLength(); i++) {
      sum += Integer.parseInt(totals.item(i).getTextContent().trim());
    }
    return sum;
  }

  @Test
  void oneFileWritesLogFingerprintAndStylesheet() throws Exception {
    Path xml = write("a.xml", "<?xml version=\"1.0\"?>\n<root><a>x</a></root>\n");
    Document log = runLog("-file", xml.toString(), "-log", dir.resolve("out").toString());
    Element results = (Element) logOf(log, "a.xml").getElementsByTagName("results").item(0);
    assertEquals(1, results.getElementsByTagName("total-errors").getLength());
    assertTrue(results.getTextContent().contains("Result may be null for Xse file/style sheet"));
    assertTrue(Files.exists(dir.resolve("fp/a_xml_xsl12_fp.xml")));
    assertTrue(Files.exists(dir.resolve("ViewLog.xsl")));
  }

  @Test
  void folderGivesOneLogPerFileAndSkipsFp() throws Exception {
    write("d/good.xml", "<?xml version=\"1.0\"?>\n<root><a>x</a></root>\n");
    write("d/bad.xml", "<?xml version=\"1.0\"?>\n<root><a>x</root>\n");
    write("d/note.txt", "hello\n");
    write("d/fp/old.xml", "<old/>\n");
    Document log = runLog("-file", dir.resolve("d").toString(), "-log", dir.resolve("out").toString());
    assertEquals(1, log.getElementsByTagName("LogReport").getLength());
    assertEquals(3, log.getElementsByTagName("Log").getLength());
    NodeList messages = logOf(log, "bad.xml").getElementsByTagName("message");
    boolean parserError = false;
    for (int i = 0; i < messages.getLength(); i++) {
      Element message = (Element) messages.item(i);
      parserError |= "parser".equals(message.getAttribute("id")) && "2:13".equals(message.getAttribute("position"));
    }
    assertTrue(parserError);
  }

  @Test
  void timeAndSkipOptions() throws Exception {
    Path kml = write("a.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"/>\n");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    Document log;
    try {
      log = runLog("-time", "-skip", "MSC535", "-file", kml.toString(), "-log", dir.resolve("out").toString());
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("This run took"));
    assertEquals("MSC535", log.getElementsByTagName("check-id").item(0).getTextContent().trim());
    assertEquals("1", log.getElementsByTagName("total-skipped-checks").item(0).getTextContent().trim());
  }

  @Test
  void libraryCountsMatchTheLogTotals() throws Exception {
    write("d/good.xml", "<?xml version=\"1.0\"?>\n<root><a>x</a></root>\n");
    write("d/bad.xml", "<?xml version=\"1.0\"?>\n<root><a>x</root>\n");
    write("d/note.txt", "hello\n");
    String[] args = {"-file", dir.resolve("d").toString(), "-log", dir.resolve("out").toString()};
    VtoolLibrary library = new VtoolLibrary(args);
    Document log = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
    assertTrue(library.getTotalErrorCount() > 0);
    assertEquals(sum(log, "total-errors"), library.getTotalErrorCount());
    assertEquals(sum(log, "total-warnings"), library.getTotalWarningCount());
  }
}
