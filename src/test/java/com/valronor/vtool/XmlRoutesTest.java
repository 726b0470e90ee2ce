package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The option routes of an XML run; -lite and -withlinking feed only the QC stylesheet, which is not shipped. */
class XmlRoutesTest {

  @TempDir
  Path dir;

  @Test
  void xhtmlRouteReportsCdataAndTheMissingNamespace() throws Exception {
    Path xml = LogRun.write(dir, "x.xml", "<?xml version=\"1.0\"?>\n<html><body><![CDATA[x < y]]></body></html>\n");
    String log = LogRun.run(dir, "-xhtml", "-file", xml.toString());
    assertTrue(log.contains("XHTML config file does not exists."), log);
    assertTrue(log.contains("<message id=\"XHT504\" type=\"error\" position=\"unknown\">CDATA sections are not allowed."), log);
    assertTrue(log.contains("<message id=\"XHT501\" type=\"error\" position=\"1:1\">"), log);
  }

  @Test
  void satelliteRouteChecksThePrefixNamespaces() throws Exception {
    Path xml = LogRun.write(dir, "s.xml", "<?xml version=\"1.0\"?>\n<sat:doc xmlns:sat=\"http://example.org/sat\"/>\n");
    String log = LogRun.run(dir, "-satellite", "-file", xml.toString());
    assertTrue(log.contains("<message id=\"SAT501\" type=\"error\" position=\"1:1\">") && log.contains("'sat'"), log);

    // A relative reference that SAT518 accepts adds no message of its own.
    Path rdf = LogRun.write(dir, "r.xml", "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
        + "<rdf:Description rdf:about=\"#x\"/></rdf:RDF>\n");
    log = LogRun.run(dir, "-v", "-satellite", "-file", rdf.toString());
    assertTrue(!log.contains("no protocol"), log);
  }

  @Test
  void stripinFilesGetTheirOwnLogs() throws Exception {
    Path xml = LogRun.write(dir, "m.xml", "<?xml version=\"1.0\"?>\n<root/>\n");
    LogRun.write(dir, "m.stripin/si.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><g></svg>\n");
    String log = LogRun.run(dir, "-stripin", "-file", xml.toString());
    assertTrue(log.matches("(?s).*<Log filename=\"[^\"]*m.stripin.si.svg\">.*<message id=\"xml-parser\" type=\"error\" position=\"1:46\">.*"), log);
  }

  @Test
  void ptsOrderIsCheckedAgainstAPrintItem() throws Exception {
    Path dataset = LogRun.write(dir, "dataset.xml", "<dataset xmlns='http://www.valronor.com/xml/schema/transport/contrast'><dataset-content>"
        + "<journal-item><journal-item-unique-ids><jid-aid><issn>1234-5678</issn></jid-aid></journal-item-unique-ids>"
        + "<files-info><ml><purpose>MAIN</purpose><pathname>item1/main.xml</pathname></ml></files-info></journal-item></dataset-content></dataset>");
    LogRun.write(dir, "item1/print.dtd", "<!ELEMENT article (#PCDATA)>\n");
    LogRun.write(dir, "item1/main.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE article PUBLIC \"-//TEST//DTD print//EN\" \"print.dtd\">\n<article/>\n");
    Path order = LogRun.write(dir, "order.xml", "<orders><order><stage step=\"F300\"/><issue-info><issue-content><row type=\"ce\">"
        + "<online-version type=\"print\"/><prefix>FLA</prefix><pii>S0000-0000(20)00001-1</pii></row></issue-content></issue-info></order></orders>");
    String log = LogRun.run(dir, "-pts", order.toString(), "-file", dataset.toString());
    assertTrue(log.contains("<message id=\"PRT513a\" type=\"error\" position=\"unknown\">Representative print-pdf instance for 'S0000-0000(20)00001-1'"), log);
  }
}
