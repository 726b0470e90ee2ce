package com.valronor.vtool.gba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valronor.vtool.LogRun;
import com.valronor.vtool.LogRun.Messages;
import com.valronor.vtool.fingerprint.FingerprintWriter;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryReportTest {

    private static final String ISBN = "9780123456789";

    @TempDir
    Path tmp;

    @Test
    void archiveFolderGivesItsFindingsAndInventory() throws Exception {
        File root = tmp.resolve("archive").toFile();
        File isbnFolder = new File(root, ISBN);
        File pdfFolder = new File(isbnFolder, "pdf-" + ISBN);
        pdfFolder.mkdirs();
        LogRun.write(tmp, "archive/" + ISBN + ".xml", "<transmittal><Isbn>" + ISBN + "</Isbn><Archive_type>conventional</Archive_type>"
                + "<File_info packageType=\"book\"/></transmittal>");
        LogRun.write(tmp, "archive/notes.txt", "extra");
        LogRun.write(tmp, "archive/" + ISBN + "/art-" + ISBN + "/fig1.jpg", "not a jpeg");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(new File(pdfFolder, "ch01.pdf"));
        }
        File dataset = LogRun.write(tmp, "dataset.xml", "<dataset><dataset-content><book-project><book-project-unique-ids><isbn>978-0-00-000000-0</isbn>"
                + "</book-project-unique-ids><files-info><ml><pathname>book/main.xml</pathname></ml></files-info>"
                + "</book-project></dataset-content></dataset>").toFile();
        LogRun.write(tmp, "book/main.xml", "<book><body/></book>");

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
}
