package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class DatasetInventoryTest {

  @TempDir
  Path dir;

  /** Writes dataset.xml with the transmittals and checks its inventory. */
  private Map<String, String> checkDataset(String content) throws Exception {
    File dataset = LogRun.write(dir, "dataset.xml", "<dataset xmlns='http://www.valronor.com/xml/schema/transport/contrast'>"
        + "<dataset-content>" + content + "</dataset-content></dataset>").toFile();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document datasetDocument = factory.newDocumentBuilder().parse(dataset);
    return new ArticleXmlChecker().checkDataset(dataset, datasetDocument, "-file " + dataset, false);
  }

  @Test
  void unlistedAndMissingFilesAreReported() throws Exception {
    LogRun.write(dir, "item1/main.xml", "<item/>");
    LogRun.write(dir, "extra.txt", "not listed");

    Map<String, String> errors = checkDataset("<journal-item><files-info><ml><purpose>MAIN</purpose><pathname>item1/main.xml</pathname></ml>"
        + "<web-pdf><purpose>MAIN</purpose><pathname>item1/main.pdf</pathname></web-pdf></files-info></journal-item>");

    assertEquals("CON-EXF001a", errors.get(
        "The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: item1/main.pdf."));
    assertEquals("CON-EXF001e", errors.get("Files belonging to not-omitted items must be present in the dataset."));
    assertTrue(errors.entrySet().stream().anyMatch(e -> e.getValue().equals("CON-EXF001b")
        && e.getKey().contains(dir.resolve("extra.txt").toFile().getAbsolutePath())
        && !e.getKey().contains("main.xml")), errors.toString());
  }

  @Test
  void omittedItemFilesAndEmptyFoldersAreReported() throws Exception {
    LogRun.write(dir, "item2/main.xml", "<item/>");
    Files.createDirectories(dir.resolve("empty"));

    Map<String, String> errors = checkDataset("<journal-item omitted='true'><files-info><ml><purpose>MAIN</purpose>"
        + "<pathname>item2/main.xml</pathname></ml></files-info></journal-item>");

    assertEquals("CON-EXF001d", errors.get("Files belonging to omitted items must not be present in the dataset."));
    assertEquals("CON-EXF001b", errors.get(
        "The following empty directories may not occur in the dataset: " + dir.resolve("empty").toFile().getAbsolutePath() + "."), errors.toString());
  }
}
