package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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

  private Document log() throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
  }

  /** A folder d with a well-formed XML, a malformed XML and a text file. */
  private void folder() throws Exception {
    LogRun.write(dir, "d/good.xml", "<?xml version=\"1.0\"?>\n<root><a>x</a></root>\n");
    LogRun.write(dir, "d/bad.xml", "<?xml version=\"1.0\"?>\n<root><a>x</root>\n");
    LogRun.write(dir, "d/note.txt", "hello\n");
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
    Path xml = LogRun.write(dir, "a.xml", "<?xml version=\"1.0\"?>\n<root><a>x</a></root>\n");
    LogRun.run(dir, "-file", xml.toString());
    Document log = log();
    Element results = (Element) logOf(log, "a.xml").getElementsByTagName("results").item(0);
    assertEquals(1, results.getElementsByTagName("total-errors").getLength());
    assertTrue(results.getTextContent().contains("Result may be null for Xse file/style sheet"));
    assertTrue(Files.exists(dir.resolve("fp/a_xml_xsl12_fp.xml")));
    assertTrue(Files.exists(dir.resolve("ViewLog.xsl")));
  }

  @Test
  void folderGivesOneLogPerFileAndSkipsFp() throws Exception {
    folder();
    LogRun.write(dir, "d/fp/old.xml", "<old/>\n");
    LogRun.run(dir, "-file", dir.resolve("d").toString());
    Document log = log();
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
    Path kml = LogRun.write(dir, "a.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"/>\n");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      LogRun.run(dir, "-time", "-skip", "MSC535", "-file", kml.toString());
    } finally {
      System.setOut(out);
    }
    Document log = log();
    assertTrue(printed.toString().contains("This run took"));
    assertEquals("MSC535", log.getElementsByTagName("check-id").item(0).getTextContent().trim());
    assertEquals("1", log.getElementsByTagName("total-skipped-checks").item(0).getTextContent().trim());
  }

  @Test
  void libraryCountsMatchTheLogTotals() throws Exception {
    folder();
    VtoolLibrary library = LogRun.library(dir, "-file", dir.resolve("d").toString());
    Document log = log();
    assertTrue(library.getTotalErrorCount() > 0);
    assertEquals(sum(log, "total-errors"), library.getTotalErrorCount());
    assertEquals(sum(log, "total-warnings"), library.getTotalWarningCount());
    assertThrows(IOException.class, () -> LogRun.library(dir, "-file", dir.resolve("missing.xml").toString()));
  }
}
