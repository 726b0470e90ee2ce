package com.valronor.vtool.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valronor.vtool.resources.RsaCipher;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class ManifestGeneratorTest {

    @TempDir
    Path tmp;

    @Test
    void manifestListsTheXmlAndImageAndIsSigned() throws Exception {
        File dir = tmp.resolve("S0001").toFile();
        dir.mkdirs();
        File xml = new File(dir, "main.xml");
        Files.write(xml.toPath(), "<article><head/></article>".getBytes(StandardCharsets.UTF_8));
        File image = new File(dir, "gr1.jpg");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Document imageInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<image-info><height-in-pixel>300</height-in-pixel><width-in-pixel>600</width-in-pixel>"
                + "<resolution>300</resolution></image-info>")));

        ManifestBuilder builder = ManifestBuilder.getInstance();
        builder.addXmlMetadata(xml, "ap-cpc", null);
        builder.addImageMetadataFromConfig(image, imageInfo, Map.of("apollo-service", "ap-cpc"));
        File manifest = tmp.resolve("vtool-mnf.json").toFile();
        new ManifestGenerator().generate(builder.getManifest(), manifest);

        String json = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        JsonNode files = new ObjectMapper().readTree(json).path("mnf:hasServiceOutput").get(0).path("mnf:hasFile");
        assertEquals("main.xml", files.get(0).path("bam:filename").asText());
        assertEquals(DigestUtils.md5Hex(Files.readAllBytes(xml.toPath())), files.get(0).path("bam:assetVersion").asText());
        assertEquals("gr1.jpg", files.get(1).path("bam:filename").asText());
        assertEquals("S0001/gr1.jpg", files.get(1).path("eds:path").asText());

        String signature = new ObjectMapper().readTree(json).path("vtl:signature").asText();
        String unsigned = json.replace("\n  \"vtl:signature\" : \"" + signature + "\",", "");
        assertEquals(DigestUtils.md5Hex(unsigned + "PLACEHOLDER"), signature);

        assertThrows(InvalidKeySpecException.class, () -> new RsaCipher().encrypt(json));
    }

    @Test
    void manifestKeepsAGraphicHrefWithoutColon() throws Exception {
        File xml = tmp.resolve("main.xml").toFile();
        Files.write(xml.toPath(), ("<article xmlns:xlink=\"http://www.w3.org/1999/xlink\"><head/>"
                + "<link xlink:href=\"gr1\"/></article>").getBytes(StandardCharsets.UTF_8));

        ManifestBuilder builder = ManifestBuilder.getInstance();
        builder.addXmlMetadata(xml, "ap-cpc", null);
        File manifest = tmp.resolve("vtool-mnf.json").toFile();
        new ManifestGenerator().generate(builder.getManifest(), manifest);

        String json = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        assertEquals("gr1", new ObjectMapper().readTree(json).findPath("dct:requires").get(0).asText(), json);
    }
}
