package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

class XmlValidationTest {

    private static final String DTD = "<!NOTATION IMAGE SYSTEM \"\">\n"
            + "<!ELEMENT article (title, para*)>\n"
            + "<!ELEMENT title (#PCDATA)>\n"
            + "<!ELEMENT para (#PCDATA)>\n"
            + "<!ATTLIST para id ID #IMPLIED>\n";

    private static final String DOCTYPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE article PUBLIC \"-//TEST//DTD test article//EN\" \"test.dtd\" [\n"
            + "<!ENTITY gr1 SYSTEM \"gr1\" NDATA IMAGE>\n"
            + "]>\n";

    @TempDir
    Path dir;

    private File write(String name, String content) throws Exception {
        return LogRun.write(dir, name, content).toFile();
    }

    /** Writes test.dtd and the article that names it. */
    private File article(String name, String content) throws Exception {
        write("test.dtd", DTD);
        return write(name, content);
    }

    /** Runs vtool on the file and returns the log text. */
    private String run(File file, String... options) throws Exception {
        LogRun.library(dir, LogRun.append(options, "-file", file.getPath()));
        return LogRun.report(dir);
    }

    @Test
    void validArticleRecordsItsDoctypeAndEntities() throws Exception {
        File xml = article("a.xml", DOCTYPE + "<article><title>T</title><para>p</para></article>\n");

        String log = run(xml);

        assertFalse(log.contains("xml-parser"), log);
        File[] fingerprints = dir.resolve("fp").toFile().listFiles();
        assertEquals(1, fingerprints.length);
        String fingerprint = Files.readString(fingerprints[0].toPath());
        assertTrue(fingerprint.contains("<vt:publicid>-//TEST//DTD test article//EN</vt:publicid>"), fingerprint);
        assertTrue(fingerprint.contains("<vt:systemid>test.dtd</vt:systemid>"), fingerprint);
        assertTrue(fingerprint.contains("<vt:xml-entity type=\"IMAGE\">gr1</vt:xml-entity>"), fingerprint);
    }

    @Test
    void undeclaredElementIsAnXmlParserErrorAtItsPosition() throws Exception {
        File xml = article("b.xml", DOCTYPE + "<article><title>T</title>\n<bogus/></article>\n");

        String log = run(xml);

        assertTrue(log.contains("<message id=\"xml-parser\" type=\"error\" position=\"6:9\">Element type \"bogus\" must be declared."), log);
        assertTrue(log.contains("Result may be null for Xse file/style sheet"), log);
    }

    @Test
    void contentFilterReportsDuplicateIdsAndEntityNameMismatches() throws Exception {
        File xml = article("c.xml", DOCTYPE.replace("\"gr1\" NDATA", "\"gr2\" NDATA")
                + "<article><title>T</title><para id=\"p1\">p</para><para id=\"p1\">q</para></article>\n");

        String log = run(xml);

        assertTrue(log.contains("<message id=\"XML509\" type=\"error\" position=\"1:1\">"), log);
        assertTrue(log.contains("<message id=\"ETE501\" type=\"error\" position=\"1:1\">"), log);
    }

    @Test
    void copyeditChecksRunOnTheTextOfAMainAndPagebreakPair() throws Exception {
        String article = DOCTYPE + "<article><title>T</title>\n<para>Smith et al showed it.</para></article>\n";
        article("pagebreak.xml", article);

        String log = run(write("main.xml", article));

        assertTrue(log.contains("<message id=\"CED502\" type=\"warning\" position=\"6:7\">'et al' must be followed by a period."), log);
    }

    @Test
    void assetsEntryWithoutExtensionIsReportedByItsName() throws Exception {
        File xml = article("e.xml", DOCTYPE + "<article><title>T</title></article>\n");
        Files.createDirectories(dir.resolve("e.assets/sub"));

        String log = run(xml);

        assertTrue(log.contains("<message id=\"NOM-NP-009\" type=\"error\">Asset 'e.assets/sub' is missing or not declared in the XML."), log);
    }

    @Test
    void brokenRdfGivesTheRdfParserError() throws Exception {
        File rdf = write("r.xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:ex=\"http://example.org/\">\n"
                + "<rdf:Description rdf:about=\"http://example.org/a\"><ex:p rdf:resource=\"http://example.org/b\">x</ex:p></rdf:Description>\n"
                + "</rdf:RDF>\n");

        String log = run(rdf, "-rdf");

        assertTrue(log.contains("<message id=\"RDFParser\" type=\"error\" position=\"2:"), log);
    }

    @Test
    void skosMessageReachesTheLog() throws Exception {
        File vocabulary = write("voc.xml", "<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:skos=\"http://www.w3.org/2004/02/skos/core#\">\n"
                + "<skos:Concept rdf:about=\"http://example.org/c1\"><skos:prefLabel xml:lang=\"en\">One</skos:prefLabel>"
                + "<skos:prefLabel xml:lang=\"en\">Uno</skos:prefLabel></skos:Concept></rdf:RDF>\n");

        String log = run(vocabulary);

        assertTrue(log.contains("no more than one value of skos:prefLabel per language tag.</message>"), log);
    }

    @Test
    void dtdNamedWithoutDigitsReportsTheFailureInAClosedLog() throws Exception {
        write("article.dtd", DTD);
        File xml = write("d.xml", DOCTYPE.replace("test.dtd", "article.dtd") + "<article><title>T</title></article>\n");

        String log = run(xml);

        assertTrue(log.contains("<message type=\"error\" position=\"unknown\">For input string: \"\"</message>\n<total-errors>"), log);
        assertTrue(dir.resolve("fp/d_xml_xsl12_fp.xml").toFile().length() > 0);
    }

    @Test
    void verboseRouteValidatesAgainstSchema() throws Exception {
        File xml = write("v.xml", "<article><title>T</title></article>\n");

        String log = run(xml, "-v");

        assertTrue(log.contains("id=\"xml-parser\" type=\"error\" position=\"1:10\">cvc-elt.1"), log);
    }

    @Test
    void schematronRouteReportsTheMissingSkeleton() throws Exception {
        File xml = article("s.xml", DOCTYPE + "<article><title>T</title></article>\n");
        File sch = write("s.sch", "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\"/>\n");

        String log = run(xml, "-schematron", sch.getPath());

        assertTrue(log.contains("<message id=\"schematron\" type=\"error\" position=\"unknown\">Result may be null for Xse file/style sheet"), log);
    }

    @Test
    void datasetParseGivesPositionsAndTfsItemsPastSchemaErrors() throws Exception {
        File dataset = write("dataset.xml", "<?xml version=\"1.0\"?>\n"
                + "<dataset xmlns=\"http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs\">\n"
                + "  <item><item-id>ID1</item-id><item-type>T1</item-type>\n"
                + "    <asset><pathname>a.rdf</pathname></asset></item>\n"
                + "</dataset>\n");
        Map<String, String> options = new HashMap<>();
        options.put("CON-CON041", "skip");
        DatasetValidator validator = new DatasetValidator(dataset, dir.resolve("fp.xml").toFile(), options,
                new DefaultHandler(), "-file dataset.xml", "5.1.0", "1.2");

        Document document = validator.buildDocument(true);

        assertEquals("3:9", XmlHelper.evaluateString("*:item/@error-position", document.getDocumentElement()));
        assertEquals("4:22", XmlHelper.evaluateString("*:item/*:asset/*:pathname/@error-position", document.getDocumentElement()));
        List<Map<String, Object>> items = validator.getResults();
        assertEquals(1, items.size());
        assertEquals("ID1", items.get(0).get("item-id"));
        assertEquals("3:9", items.get(0).get("errorPosition"));
    }

    @Test
    void tfsItemsOfADatasetParsedAfterOneThatBrokeOffInsideAnItemId() throws Exception {
        File broken = write("broken.xml", "<?xml version=\"1.0\"?>\n"
                + "<dataset xmlns=\"http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs\"><item><item-id>ID0</item></dataset>\n");
        File dataset = write("dataset.xml", "<?xml version=\"1.0\"?>\n"
                + "<dataset xmlns=\"http://www.valronor.com/xml/schema/transport/tfs-2.0/tfs\">\n"
                + "  <item><item-id>ID1</item-id><item-type>T1</item-type></item>\n"
                + "</dataset>\n");
        Map<String, String> options = new HashMap<>();
        options.put("CON-CON041", "skip");
        try {
            new DatasetValidator(broken, dir.resolve("fp0.xml").toFile(), options, new DefaultHandler(), "-file broken.xml", "5.1.0", "1.2").buildDocument(true);
        } catch (Exception e) {
            // the broken dataset may end its parse with an exception
        }
        DatasetValidator validator = new DatasetValidator(dataset, dir.resolve("fp.xml").toFile(), options,
                new DefaultHandler(), "-file dataset.xml", "5.1.0", "1.2");

        validator.buildDocument(true);

        assertEquals(List.of("ID1"), validator.getResults().stream().map(item -> item.get("item-id")).toList());
    }
}
