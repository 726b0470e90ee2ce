package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronor.vtool.LogRun.Messages;
import com.valronor.vtool.fingerprint.FingerprintWriter;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.pdf.PdfHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ImagePdfEpubTest {

  @TempDir
  Path dir;

  /** Messages of the log, as FingerprintWriter hands them on. */
  private final Messages log = new Messages();

  /** The Log of one file in the report, cut out as text. */
  private static String logOf(String report, String fileName) {
    String log = LogRun.logOf(report, fileName);
    assertTrue(log != null, fileName);
    return log;
  }

  private File pdf(String name, boolean javaScript, String xmp) throws Exception {
    File file = dir.resolve(name).toFile();
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      if (javaScript) {
        document.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert('x');"));
      }
      if (xmp != null) {
        PDMetadata metadata = new PDMetadata(document);
        metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
        document.getDocumentCatalog().setMetadata(metadata);
      }
      document.save(file);
    }
    return file;
  }

  private XmlValidationFilter validate(File pdf, Map<String, String> options, Element item) throws Exception {
    File fp = new File(pdf.getPath() + ".fp.xml");
    Element webPdf = item == null ? null : (Element) item.getElementsByTagName("web-pdf").item(0);
    return new PdfHandler(new FingerprintWriter(pdf, fp, log, "-file " + pdf, "1.0", "1.0"))
        .validate(pdf, options, item, webPdf, null, null, new HashMap<String, String>(), false, fp, null, "1.0", null, null, false);
  }

  @Test
  void imagesOfAFolder() throws Exception {
    Path images = Files.createDirectories(dir.resolve("images"));
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (String format : List.of("png", "jpg", "tiff")) {
      assertTrue(ImageIO.write(image, format, images.resolve("fig." + format).toFile()));
    }
    Files.writeString(images.resolve("bad.jpg"), "GIF89a not an image");

    String report = LogRun.run(dir, "-file", images.toString());

    for (String format : List.of("png", "jpg", "tiff")) {
      String log = logOf(report, "fig." + format);
      assertTrue(log.contains("Result may be null for Xse file/style sheet") && log.contains("<total-errors>1<"), log);
    }
    assertTrue(logOf(report, "bad.jpg").contains("ImageReadException: The file is not a recognized image file"));
    assertTrue(Files.exists(images.resolve("fp")));
  }

  @Test
  void bookMetadataImageGetsAClosedLog() throws Exception {
    File cover = dir.resolve("cover.jpg").toFile();
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", cover);

    String log = logOf(LogRun.run(dir, "-book-metadata", "-file", cover.getPath()), "cover.jpg");

    assertTrue(log.contains("Result may be null for Xse file/style sheet</message>\n<total-errors>1<"), log);
    assertTrue(dir.resolve("fp/cover_jpg_xsl12_fp.xml").toFile().length() > 0);
  }

  @Test
  void pdfWithJavaScript() throws Exception {
    File pdf = pdf("script.pdf", true, null);

    String log = logOf(LogRun.run(dir, "-file", pdf.getPath()), "script.pdf");

    assertTrue(log.contains("The PDF file 'script.pdf' contains JavaScript."), log);
    assertFalse(log.contains("damaged"));
  }

  @Test
  void epubWithoutMimetype() throws Exception {
    Path epub = dir.resolve("book.epub");
    try (OutputStream out = Files.newOutputStream(epub); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
      zip.write(("<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles>"
          + "<rootfile full-path='book.opf' media-type='application/oebps-package+xml'/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
    }

    String log = logOf(LogRun.run(dir, "-file", epub.toString()), "book.epub");

    assertTrue(log.contains("<message id=\"PKG-006\""), log);
  }

  private void epub(Path file, String body) throws Exception {
    String[][] entries = {{"mimetype", "application/epub+zip"},
        {"META-INF/container.xml", "<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles>"
            + "<rootfile full-path='b.opf' media-type='application/oebps-package+xml'/></rootfiles></container>"},
        {"b.opf", "<package xmlns='http://www.idpf.org/2007/opf' version='3.0' unique-identifier='u'><metadata xmlns:dc='http://purl.org/dc/elements/1.1/'>"
            + "<dc:identifier id='u'>urn:uuid:12345678-1234-1234-1234-123456789abc</dc:identifier><dc:title>T</dc:title><dc:language>en</dc:language>"
            + "<meta property='dcterms:modified'>2026-01-01T00:00:00Z</meta></metadata><manifest><item id='n' href='n.xhtml' media-type='application/xhtml+xml' properties='nav'/>"
            + "<item id='c' href='c.xhtml' media-type='application/xhtml+xml'/></manifest><spine><itemref idref='c'/></spine></package>"},
        {"n.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'><head><title>N</title></head>"
            + "<body><nav epub:type='toc'><ol><li><a href='c.xhtml'>C</a></li></ol></nav></body></html>"},
        {"c.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>C</title></head><body>" + body + "</body></html>"}};
    try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
      for (String[] entry : entries) {
        byte[] bytes = entry[1].getBytes(StandardCharsets.UTF_8);
        ZipEntry zipEntry = new ZipEntry(entry[0]);
        if (entry == entries[0]) {
          CRC32 crc = new CRC32();
          crc.update(bytes);
          zipEntry.setMethod(ZipEntry.STORED);
          zipEntry.setSize(bytes.length);
          zipEntry.setCrc(crc.getValue());
        }
        zip.putNextEntry(zipEntry);
        zip.write(bytes);
      }
    }
  }

  @Test
  void folderOfEpubsReportsTheSchemaErrorOfEach() throws Exception {
    Path folder = Files.createDirectories(dir.resolve("books"));
    epub(folder.resolve("good.epub"), "<p>Hello</p>");
    epub(folder.resolve("bad.epub"), "<blink>Hello</blink>");

    String report = LogRun.run(dir, "-file", folder.toString());

    assertFalse(logOf(report, "good.epub").contains("<message"), report);
    assertTrue(logOf(report, "bad.epub").contains("<message id=\"RSC-005\""), report);
  }

  @Test
  void datasetPdfGivesPageCount() throws Exception {
    File pdf = pdf("main.pdf", false, null);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element item = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
        "<journal-item xmlns='http://www.valronor.com/xml/schema/transport/ew-dataset/2.0/'><files-info><web-pdf><pathname>main.pdf</pathname><purpose>MAIN</purpose>"
        + "<pdf-version>1.4 6.5</pdf-version></web-pdf></files-info></journal-item>"))).getDocumentElement();
    Map<String, String> options = new HashMap<String, String>();
    options.put("file", pdf.getPath());
    options.put("purpose", "MAIN");

    XmlValidationFilter result = validate(pdf, options, item);

    assertEquals("1", result.errorMessages.get("main"));
    assertTrue(Files.readString(Path.of(pdf.getPath() + ".fp.xml")).contains("<vt:pdf-total-pages>1</vt:pdf-total-pages>"));
  }

  @Test
  void apolloRulesCompareTheXmpWithTheMainXml() throws Exception {
    File pdf = pdf("web.pdf", false, "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
        + "<rdf:Description rdf:about='' xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:prism='http://prismstandard.org/namespaces/basic/2.0/'>"
        + "<dc:creator><rdf:Seq><rdf:li>A</rdf:li><rdf:li>B</rdf:li></rdf:Seq></dc:creator><dc:identifier>doi:10.1/x</dc:identifier>"
        + "<prism:doi>10.1/x</prism:doi><prism:url>http://dx.doi.org/10.1/x</prism:url><prism:aggregationType>book</prism:aggregationType>"
        + "<prism:copyright>© 2020 US Government</prism:copyright></rdf:Description></rdf:RDF></x:xmpmeta>");
    Map<String, Object> xml = new HashMap<String, Object>();
    xml.put("xmlAuthorCount", "3");
    xml.put("xmlKeywordCount", "0");
    xml.put("xmlEnglishKeyWordCount", "0");
    xml.put("doi", "10.1/x");
    xml.put("jid", "JX");
    xml.put("copyrightType", "us-gov");
    xml.put("copyrightValue", "");
    xml.put("copyrightYear", "2020");
    ManifestBuilder.getInstance().getManifest().put("xml-metadata", xml);
    Map<String, String> options = new HashMap<String, String>();
    options.put("file", pdf.getPath());
    options.put("apollo-service", "ap-np");
    options.put("ap-np", "");

    validate(pdf, options, null);
    ManifestBuilder.getInstance().getManifest().remove("xml-metadata");

    assertTrue(log.ids.containsAll(List.of("XMP619", "XMP640b", "XMP654b", "NOM-NP-003")), log.ids.toString());
    assertFalse(log.ids.contains("XMP640a") || log.ids.contains("XMP641") || log.ids.contains("XMP603a"), log.ids.toString());
  }
}
