package com.valronor.vtool.gba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valronor.vtool.fingerprint.FingerprintWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class InventoryReportTest {

    private static final String ISBN = "9780123456789";

    @TempDir
    Path tmp;

    @Test
    void archiveFolderGivesItsFindingsAndInventory() throws Exception {
        File root = tmp.resolve("archive").toFile();
        File isbnFolder = new File(root, ISBN);
        File pdfFolder = new File(isbnFolder, "pdf-" + ISBN);
        File artFolder = new File(isbnFolder, "art-" + ISBN);
        pdfFolder.mkdirs();
        artFolder.mkdirs();
        write(new File(root, ISBN + ".xml"), "<transmittal><Isbn>" + ISBN + "</Isbn><Archive_type>conventional</Archive_type>"
                + "<File_info packageType=\"book\"/></transmittal>");
        write(new File(root, "notes.txt"), "extra");
        write(new File(artFolder, "fig1.jpg"), "not a jpeg");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(new File(pdfFolder, "ch01.pdf"));
        }
        File dataset = tmp.resolve("dataset.xml").toFile();
        write(dataset, "<dataset><dataset-content><book-project><book-project-unique-ids><isbn>978-0-00-000000-0</isbn>"
                + "</book-project-unique-ids><files-info><ml><pathname>book/main.xml</pathname></ml></files-info>"
                + "</book-project></dataset-content></dataset>");
        tmp.resolve("book").toFile().mkdirs();
        write(tmp.resolve("book/main.xml").toFile(), "<book><body/></book>");

        Map<String, String> options = new HashMap<>();
        options.put("gba", dataset.getPath());
        options.put("log", tmp.resolve("out").toString());
        File fp = new File(new File(root, "fp"), "archive_xsl12_fp.xml");
        fp.getParentFile().mkdirs();
        Messages log = new Messages();
        String cmd = "-gba \"" + dataset + "\" -file \"" + root + "\" ";
        InventoryReport report = new InventoryReport(new FingerprintWriter(root, fp, log, cmd, "5.1.0", "1.2", options), dataset);
        report.validate(root, false, fp, "1.2", options);

        assertTrue(log.ids.containsAll(List.of("GBA-MSC003a", "GBA-MSC004a", "GBA-ASC001a")), log.ids.toString());
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> inventory = mapper.readValue(new File(isbnFolder, "fp/vtl-inventory-" + ISBN + ".json"), Map.class);
        assertEquals("ISBN:" + ISBN, inventory.get("ecm:identifier"));
        assertTrue(inventory.get("md5Info").toString().contains("ch01.pdf;"), inventory.toString());
        Object signature = inventory.remove("signature");
        assertEquals(DigestUtils.md5Hex(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(inventory) + "SALT"), signature);
        assertTrue(log.ids.contains("Encrypted Manifest json not generated"), log.ids.toString());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static final class Messages extends DefaultHandler {
        final List<String> ids = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            if ("message".equals(qName)) {
                ids.add(atts.getValue("id"));
            }
        }
    }
}
