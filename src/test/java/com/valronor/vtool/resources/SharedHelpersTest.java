package com.valronor.vtool.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class SharedHelpersTest {

    @TempDir
    Path dir;

    @Test
    void xpath2OnNamespacedDocument() throws Exception {
        File xml = Files.write(dir.resolve("vocab.xml"), ("<v:vocabularies xmlns:v='urn:v'"
                + " xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:skos='http://www.w3.org/2004/02/skos/core#'>"
                + "<v:vocabulary-uri>http://x/Gen</v:vocabulary-uri><v:vocabulary-uri>http://x/Drugs</v:vocabulary-uri>"
                + "<skos:Concept rdf:about='http://x/c/42'/></v:vocabularies>").getBytes(StandardCharsets.UTF_8)).toFile();
        Element root = new XmlHelper().parseFile(xml).getDocumentElement();

        assertEquals("http://x/Drugs", XmlHelper.evaluateString("*:vocabulary-uri[matches(., 'Drug')]", root));
        assertEquals("42", XmlHelper.selectValue("replace(skos:Concept/@rdf:about, '.*/', '')", root));
        assertEquals(2, XmlHelper.evaluateNodeList("*:vocabulary-uri", root).getLength());
        assertEquals("", XmlHelper.evaluateString("*:vocabulary-uri[matches(., 'X(')]", root));
        assertEquals(0, XmlHelper.selectNodes("*:vocabulary-uri[", root).getLength());
    }

    @Test
    void periodsMatchByTheirDays() {
        DateRangeMatcher matcher = new DateRangeMatcher();

        assertTrue(matcher.matchesPeriod("202424", "", "2024-12-01", "2025-02-28"));
        assertTrue(matcher.matchesPeriod("202432", "202433", "2024-04", "2024-09-30"));
        assertFalse(matcher.matchesPeriod("202401", "", "2024-01-01", "2024-01-30"));
        assertFalse(matcher.matchesPeriod("2024", "", "2024-01-01", null));
        assertTrue(matcher.matchesPeriod("", null, null, ""));
        assertTrue(matcher.matchesDate("2024-03-15", "20240315"));
    }
}
