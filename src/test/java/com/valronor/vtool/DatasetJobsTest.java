package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetJobsTest {

  private static final String NS = "http://www.valronor.com/xml/schema/transport/";
  private static final String VT = " xmlns:vt='http://www.valronor.com/xml/apps/qc/v'";

  @TempDir
  Path dir;

  private String report;
  private VtoolLibrary run;

  private void write(String name, String text) throws Exception {
    LogRun.write(dir, "ds/" + name, name.matches(".*\\.(xml|rdf)") ? "<?xml version='1.0'?>\n" + text : text);
  }

  /** dataset.xml in the namespace, valid against a lax XSD the test writes beside the dataset folder. */
  private void dataset(String ns, String content) throws Exception {
    Files.writeString(dir.resolve("dataset.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='"
        + ns + "' elementFormDefault='qualified'><xs:element name='dataset'><xs:complexType><xs:sequence>"
        + "<xs:any processContents='skip' minOccurs='0' maxOccurs='unbounded'/></xs:sequence>"
        + "<xs:anyAttribute processContents='skip'/></xs:complexType></xs:element></xs:schema>");
    write("dataset.xml", "<dataset schema-version='2022.1' xmlns='" + ns
        + "' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='" + ns + " ../dataset.xsd'>\n"
        + content + "</dataset>\n");
  }

  private String run(String... options) throws Exception {
    run = LogRun.library(dir, LogRun.append(options, "-file", dir.resolve("ds/dataset.xml").toString()));
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xml").toFile());
    report = LogRun.report(dir);
    return report;
  }

  /** The nested Log of one file, cut out of the report as text. */
  private String log(String fileName) {
    return LogRun.logOf(report, fileName);
  }

  private static String item(String attributes, String stage, String files) {
    return "<journal-item" + attributes + "><version><stage>" + stage + "</stage><version-number>1</version-number></version>"
        + "<journal-item-unique-ids><pii>S0000000000000001</pii></journal-item-unique-ids><files-info>" + files
        + "</files-info></journal-item>";
  }

  private static String file(String element, String purpose, String pathname) {
    return "<" + element + "><purpose>" + purpose + "</purpose><pathname>" + pathname + "</pathname></" + element + ">";
  }

  private void pdf(String name) throws Exception {
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      document.save(dir.resolve("ds").resolve(name).toFile());
    }
  }

  @Test
  void journalItemDatasetLogsInventoryMlsFingerprintsAndTotals() throws Exception {
    dataset(NS + "contrast", "<dataset-content>" + item("", "S100", file("ml", "MAIN", "a/main.xml") + file("web-pdf", "MAIN", "a/main.pdf"))
        + item("", "S100", file("ml", "MAIN", "b/main.xml") + file("web-pdf", "MAIN", "b/gone.pdf")) + "</dataset-content>");
    write("a/main.xml", "<article/>");
    write("b/main.xml", "<article/>");
    pdf("a/main.pdf");
    write("extra.txt", "not listed");
    run();
    assertTrue(report.contains("id=\"CON-EXF001b\" type=\"error\" position=\"unknown\">The following files in the dataset are not mentioned in the dataset.xml: "
        + dir.resolve("ds/extra.txt")), report);
    assertTrue(report.matches("(?s).*id=\"CON-EXF001a\"[^>]*>[^<]*do not exist or are 0 bytes large: b/gone.pdf\\..*"), report);
    assertTrue(report.matches("(?s).*<Log filename=\"[^\"]*dataset.xml\"><time>.*<Log filename=\"[^\"]*a/main.xml\">.*"
        + "<Log filename=\"[^\"]*b/main.xml\">.*<Log filename=\"[^\"]*a/main.pdf\">.*</Log>\n</LogReport>.*"));
    for (String fp : new String[] {"fp/dataset_xml_xsl12_fp.xml", "a/fp/main_xml_xsl12_fp.xml", "b/fp/main_xml_xsl12_fp.xml"}) {
      assertTrue(Files.exists(dir.resolve("ds").resolve(fp)), fp);
    }
    assertTotalsAsLogged();
  }

  private void assertTotalsAsLogged() {
    Matcher total = Pattern.compile("<total-errors>(\\d+)</total-errors>\n<total-warnings>(\\d+)</total-warnings>\n<total-skipped-checks>\\d+</total-skipped-checks>\n</results>\n<time>[^<]*</time>\n</Log>\n</LogReport>").matcher(report);
    assertTrue(total.find());
    assertEquals(Integer.parseInt(total.group(1)), run.getTotalErrorCount());
    assertEquals(Integer.parseInt(total.group(2)), run.getTotalWarningCount());
  }

  @Test
  void s250DatasetLeavesTheJournalIssuesOfTheNextDatasetInAFolderRun() throws Exception {
    dataset(NS + "contrast", "<dataset-content>" + item("", "S100", file("ml", "MAIN", "i/issue.xml")).replace("journal-item", "journal-issue")
        + "</dataset-content>");
    String next = Files.readString(dir.resolve("ds/dataset.xml"));
    write("next/i/issue.xml", "<issue/>");
    Files.writeString(dir.resolve("ds/next/dataset.xml"), next.replace("../dataset.xsd", "../../dataset.xsd"));
    Files.copy(dir.resolve("dataset.xsd"), dir.resolve("s250.xsd"));
    Files.writeString(dir.resolve("ds/dataset.xml"), next.replaceAll("(?s)<dataset-content>.*</dataset-content>", "<dataset-content/>")
        .replace("dataset.xsd", "s250.xsd"));
    LogRun.library(dir, "-file", dir.resolve("ds").toString());
    report = LogRun.report(dir);
    // The next dataset's journal-issue ML is checked inside that dataset's Log, not only by the folder walk after it.
    assertTrue(report.matches("(?s).*next/dataset.xml\">((?!</Log>).)*<Log filename=\"[^\"]*i/issue.xml\">.*"), report);
  }

  @Test
  void unparsableDatasetIsReportedAndCounted() throws Exception {
    write("dataset.xml", "<dataset xmlns='" + NS + "contrast'><a></dataset>");
    run();
    assertTrue(report.contains("Not able to validate the xml"), report);
    assertTotalsAsLogged();
  }

  @Test
  void ewxocsSvgImageIsNotReportedUnreadable() throws Exception {
    dataset(NS + "ew-xcr/contrast", "<dataset-content>" + item("", "S100", "<ml><purpose>MAIN</purpose><pathname>a/main.xml</pathname>"
        + "<asset><type>IMAGE-HIGH-RES</type><pathname>a/fig.svg</pathname></asset></ml>") + "</dataset-content>");
    write("a/main.xml", "<article/>");
    write("a/fig.svg", "<svg xmlns='http://www.w3.org/2000/svg' width=\"120\" height=\"80\"/>");
    run("-EWXOCS");
    assertFalse(log("fig.svg").contains("Not able to validate image file"), report);
  }

  @Test
  void mainPageBreakDomReachesThePageBreakCheck() throws Exception {
    dataset(NS + "contrast", "<dataset-content>" + item("", "S100", file("ml", "MAIN", "a/main.xml") + file("ml", "PAGEBREAK", "a/pagebreak.xml"))
        + "</dataset-content>");
    // Without the QC stylesheet the parse passes through unchanged, so vt: elements stand in for its metadata.
    write("a/main.xml", "<article" + VT + "><vt:pages>4</vt:pages></article>");
    write("a/pagebreak.xml", "<layout-info" + VT + "><vt:page-breaks><vt:page-break id='PBR501' position='1:1' "
        + "break-position='*:pages[number(.) = 4]'>Page break not in the main file.</vt:page-break></vt:page-breaks></layout-info>");
    run();
    assertFalse(log("main.xml").contains("PBR501"));
    assertTrue(log("pagebreak.xml").contains("id=\"PBR501\" type=\"error\" position=\"1:1\">Page break not in the main file."), report);
  }

  @Test
  void skipByPiiListsTheSkippedCheckInTheMlLog() throws Exception {
    dataset(NS + "contrast", "<dataset-content>" + item("", "S100", file("ml", "MAIN", "a/main.kml")) + "</dataset-content>");
    write("a/main.kml", "<?xml version='1.0' encoding='UTF-8'?>\n<kml xmlns='http://www.opengis.net/kml/2.2'/>");
    run("-skipbypii", "PII:S0000000000000001 MSC535");
    assertTrue(log("main.kml").contains("<check-id>MSC535</check-id>"), report);
  }

  @Test
  void skipByPiiReachesTheUrlCheckAndTheQueuedMessages() throws Exception {
    dataset(NS + "contrast", "<dataset-content>" + item("", "S100", file("ml", "MAIN", "a/main.xml")) + "</dataset-content>");
    write("a/main.xml", "<!DOCTYPE article [<!ATTLIST para id ID #IMPLIED>]><article xmlns:ce='" + NS + "ce'><para id='p1'/><para id='p1'/>\n"
        + "<ce:e-address type='url'>http://x/a^b</ce:e-address></article>");
    run("-skipbypii", "PII:S0000000000000001 XML509 ELA503");
    assertFalse(log("main.xml").matches("(?s).*id=\"(ELA503|XML509)\".*"), report);
    run("-skipbypii", "PII:S0000000000000002 XML509 ELA503");
    assertTrue(log("main.xml").contains("id=\"ELA503\"") && log("main.xml").contains("id=\"XML509\""), report);
  }

  @Test
  void pharmaDatasetReportsPpChecksAndTheVccLog() throws Exception {
    String asset = "<asset><pathname>a/main.rdf</pathname><asset-format>application/rdf+xml</asset-format><asset-type>MAIN</asset-type></asset>";
    dataset(NS + "tfs-2.0/tfs", "<dataset-content><item><item-id>http://example.org/1</item-id>"
        + "<item-type>http://data.publisher.example/vocabulary/ContentTypes/1.1</item-type><item-subtype>NA</item-subtype>" + asset
        + "</item><item><item-id>http://example.org/2</item-id><item-type>http://example.org/unknown</item-type>"
        + "<item-subtype>NA</item-subtype></item></dataset-content>");
    write("a/main.rdf", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'/>");
    run();
    assertTrue(report.contains("id=\"CON-PP003\""), report);
    assertTrue(report.contains("id=\"CON-PP006a\" type=\"error\" position=\"unknown\">The VCC log file is missing from the dataset."));
    assertTrue(log("main.rdf") != null);

    Path vcclog = dir.resolve("vcclog.xml");
    Files.writeString(vcclog, "<LogReport xmlns='http://www.valronor.com/xml/apps/qc/vcc'><Log><results/></Log><Log filename='a/main.rdf'><results>"
        + "<non-existence-total>2</non-existence-total></results></Log></LogReport>");
    run("-vcclog", vcclog.toString());
    assertFalse(report.contains("CON-PP006a"));
    assertTrue(report.contains("id=\"CON-PP006c\""), report);
    assertTrue(report.contains("id=\"CON-PP009\""), report);
  }

  @Test
  void opsbankDatasetRunsTheOpsChecks() throws Exception {
    dataset(NS + "opsbank-1.0/opsbank", "<dataset-unique-ids><supplier-code>SUP1</supplier-code></dataset-unique-ids><dataset-content>"
        + "<signal><pathname>signal.xml</pathname><type>XML</type><version>1</version></signal>"
        + "<order><pathname>order.xml</pathname><type>XML</type><version>1</version></order>"
        + "<item><item-file><pathname>a/units.xml</pathname><type>XML</type><version>ANI 5.14 CAR INPUT</version></item-file></item>"
        + "</dataset-content>");
    write("signal.xml", "<signal/>");
    write("order.xml", "<order/>");
    write("a/units.xml", "<!DOCTYPE units SYSTEM 'ani514-input.dtd'><units/>");
    write("a/ani514-input.dtd", "<!ELEMENT units EMPTY>");
    run();
    // The signal's executor id comes from the hidden QC stylesheet, so the supplier code never matches it.
    assertTrue(report.contains("id=\"OPS-DAT008\""), report);
    assertTrue(report.contains("id=\"OPS-DAT006\""), report);
    assertTrue(report.contains("id=\"OPS-DAT004b\""), report);
    assertTrue(log("units.xml") != null && log("signal.xml") != null && log("order.xml") != null);
  }

  @Test
  void opsbankSignalQuantityWithoutAReferencedProductIsChecked() throws Exception {
    dataset(NS + "opsbank-1.0/opsbank", "<dataset-unique-ids><supplier-code>SUP1</supplier-code></dataset-unique-ids><dataset-content>"
        + "<signal><pathname>signal.xml</pathname><type>XML</type><version>1</version></signal>"
        + "<item><item-file><pathname>a/units.xml</pathname><type>XML</type><version>1</version></item-file></item></dataset-content>");
    // Without the QC stylesheet the parse passes through unchanged, so vt: elements stand in for its quantities.
    write("signal.xml", "<signal" + VT + "><vt:ops-signal-quantity signalquan='1' signalprod='P'/></signal>");
    write("a/units.xml", "<units" + VT + "><vt:ops-bibrecord-unit-count>1</vt:ops-bibrecord-unit-count></units>");
    run();
    assertTrue(report.contains("id=\"OPS-DAT008\""), report);
    assertFalse(report.matches("(?s).*(OPS-INP009|For input string).*"), report);
  }

  @Test
  void optionsReachTheBranchesThatReadThem() throws Exception {
    dataset(NS + "contrast", "<dataset-content>"
        + item(" type='batch-placeholder'", "S100", file("ml", "MAIN", "a/main.xml") + file("web-pdf", "MAIN", "a/main.pdf"))
        + "<book-project><version><stage>O300</stage></version><files-info><ml><pathname>b/book.xml</pathname>"
        + "<asset><type>XML</type><pathname>b/asset.xml</pathname></asset></ml></files-info></book-project></dataset-content>");
    write("a/main.xml", "<article" + VT + "><vt:intra-ref position='1:2'>S9999</vt:intra-ref></article>");
    pdf("a/main.pdf");
    write("b/book.xml", "<book/>");
    write("b/asset.xml", "<asset/>");
    run("-withlinking");
    assertTrue(log("main.xml").contains("id=\"IAR502a\""), report);
    assertTrue(log("main.xml").contains(" -bph</command-line-options>"), report);
    assertTrue(log("main.pdf").contains("-no-xmp</command-line-options>"), report);
    assertTrue(log("asset.xml").contains(" -book-metadata</command-line-options>"), report);

    dataset(NS + "ew-xcr/contrast", "<dataset-content>" + item("", "S100", "<ml><purpose>MAIN</purpose><pathname>a/main.xml</pathname>"
        + "<asset><type>XML</type><pathname>b/asset.xml</pathname></asset></ml>") + "</dataset-content>");
    run("-EWXOCS", "-noimg");
    assertTrue(report.contains("id=\"OUT502\""), report);
    assertEquals(null, log("asset.xml"));
  }
}
