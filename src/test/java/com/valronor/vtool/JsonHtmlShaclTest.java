package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronor.vtool.LogRun.Messages;
import com.valronor.vtool.checks2.PdfCheckHelper;
import com.valronor.vtool.html.HtmlValidator;
import com.valronor.vtool.jsoncheck.ValidationRunner;
import com.valronor.vtool.pythonvalidator.PythonHtmlValidator;
import com.valronor.vtool.report2.ReportGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonHtmlShaclTest {

  @TempDir
  Path dir;

  private File write(String name, String content) throws Exception {
    return LogRun.write(dir, name, content).toFile();
  }

  private Messages runJson(File json, String vjson) throws Exception {
    Map<String, String> opts = new HashMap<>(Map.of("vjson", vjson));
    Messages messages = new Messages();
    new ValidationRunner(messages).validate(json, false, dir.resolve("fp/x_fp.xml").toFile(), "1", opts, null);
    return messages;
  }

  /** Runs vtool from its start and returns the log's messages. */
  private Messages runLog(String... args) throws Exception {
    return LogRun.messages(LogRun.run(dir, args));
  }

  @Test
  void validJsonFromTheStartCommand() throws Exception {
    File json = write("good.json", "{\"bam:hasContentObjects\": [{\"dct:type\": \"article\", \"ecm:identifier\": \"S1\"}]}");
    Messages messages = runLog("-vjson", "-file", json.getPath());
    assertEquals(List.of("null|error|null|JSON Config does not exists"), messages.list);
    assertTrue(Files.exists(dir.resolve("fp/good_json_xsl12_fp.xml")));
  }

  @Test
  void vgraphManifestThatCannotBeDecrypted() throws Exception {
    File manifest = write("vtool-mnf.json", "{\"mnf\": \"plain\"}");
    Messages messages = runLog("-vjson", "-vgraph", manifest.getPath(), "-file", write("v.json", "{}").getPath());
    assertTrue(messages.has("null|error", "(vtool-mnf.json) shared for the switch -vgraph may be generated from a different Vtool version."),
        messages.list.toString());
  }

  @Test
  void serviceCallStageIsReadAndABrokenOneRefused() throws Exception {
    File json = write("s.json", "{}");
    String[] broken = {"-vjson", "-servicecall", write("broken.json", "{\"msg:service\": ").getPath(), "-file", json.getPath()};
    String refused = assertThrows(Exception.class, () -> new ArgumentReader().parse(broken)).getMessage();
    assertTrue(refused.contains("Unexpected End Of File"), refused);
    File call = write("call.json", "{\"msg:service\": {\"@type\": \"msg:Other\", \"svc:params\": {\"epc:stage\": \"S100\"}}}");
    Messages messages = runLog("-vjson", "-servicecall", call.getPath(), "-file", json.getPath());
    assertEquals("S100", PdfCheckHelper.getInstance().label);
    assertTrue(messages.has("Json-exception|error", "Input service call is either invalid or inappropriate."), messages.list.toString());
  }

  @Test
  void malformedJsonGivesParserErrorWithPosition() throws Exception {
    Messages messages = runJson(write("bad.json", "{\"a\": 1,\n \"b\": }"), "uploadAPI-generic.schema.json");
    assertTrue(messages.has("parser-error|error|2:", ""), messages.list.toString());
    assertTrue(!messages.has("parser-error|error", "Input may be null or invalid."), messages.list.toString());
  }

  @Test
  void jsonBreakingTheNamedSchemaIsReported() throws Exception {
    Messages messages = runJson(write("payload.json", "{\"bam:hasContentObjects\": [{\"ecm:identifier\": \"S1\"}]}"),
        "uploadAPI-generic.schema.json");
    assertTrue(messages.has("json-schema|error|/bam:hasContentObjects/0", "dct:type"), messages.list.toString());
  }

  @Test
  void grantAwardEndingBeforeItStarts() throws Exception {
    Messages messages = runJson(write("award.json",
        "{\"grantAwardId\": \"A1\", \"awardPeriods\": [{\"startDate\": \"2020-01-01T09:30:00\", \"endDate\": \"2020-06-30\"},"
        + " {\"startDate\": \"2020-01-01\", \"endDate\": \"2019-06-30\"}]}"), "grant");
    assertEquals(1, messages.ids.stream().filter("GWH-AWA112"::equals).count(), messages.list.toString());
    assertTrue(messages.has("GWH-AWA112|error", "2019-06-30"), messages.list.toString());
  }

  @Test
  void grantJsonLinesAreBoundAndValidated() throws Exception {
    Messages messages = runJson(write("grants.txt", "{\"fundingBodyId\": \"F1\"}\n{\"fundingBodyId\": \" \"}\n"), "grant");
    assertTrue(messages.has("grant-parser|error|fundingBodyId[ ]", "must not be blank"), messages.list.toString());
    assertEquals(2, ValidationRunner.recordCount);
  }

  @Test
  void htmlElementTheGrammarDoesNotAllow() throws Exception {
    File html = write("page.html", "<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>\n"
        + "<body><p>text</p>\n<font>old</font></body></html>\n");
    Messages messages = new Messages();
    new HtmlValidator(messages).validate(html, false, null, "1", new HashMap<>());
    assertTrue(messages.has("html-parser|error|4:", "\"font\" not allowed"), messages.list.toString());
  }

  @Test
  void brokenInlineJsonLdIsReported() throws Exception {
    File html = write("ld.html", "<html><head><script type=\"application/ld+json\">{\"@id\": }</script></head><body/></html>");
    Map<String, String> opts = new HashMap<>(Map.of("cpld", "a"));
    Messages messages = new Messages();
    new HtmlValidator(messages).validate(html, false, null, "1", opts);
    assertTrue(messages.has("parser-error|error|1:", ""), messages.list.toString());
    assertTrue(messages.closed);
  }

  @Test
  void linkedJsonLdNamedLikeTheTemporaryCopyIsKept() throws Exception {
    File json = write("json_file.json", "{\"@id\": \"x\"}");
    File html = write("linked.html", "<html><head><link type=\"application/ld+json\" href=\"json_file.json\"/></head><body/></html>");
    Messages messages = runLog("-cpld", "-file", html.getPath());
    assertTrue(json.exists(), messages.list.toString());
  }

  @Test
  void ledWrapperReportsUnclosedTag() throws Exception {
    File html = write("led.html", "<!DOCTYPE html>\n<html><body>\n<div><span>text</div>\n</body></html>\n");
    Map<String, String> opts = new HashMap<>(Map.of("led", ""));
    Messages messages = new Messages();
    new PythonHtmlValidator(messages).validate(html, false, null, "1", opts, null);
    assertTrue(messages.has("led-html-parser|error", "<span> is not closed"), messages.list.toString());
  }

  @Test
  void shaclViolationNamesItsFocusNode() throws Exception {
    String prefixes = "@prefix sh: <http://www.w3.org/ns/shacl#> .\n@prefix ex: <http://example.org/> .\n";
    File shapes = write("shapes.ttl", prefixes + "ex:PersonShape a sh:NodeShape ; sh:targetClass ex:Person ;\n"
        + "  sh:property [ sh:path ex:name ; sh:minCount 1 ] .\n");
    File data = write("data.ttl", prefixes + "ex:alice a ex:Person ; ex:name \"Alice\" .\nex:bob a ex:Person .\n");
    Map<String, String> opts = new HashMap<>(Map.of("shacl", shapes.getPath()));
    Messages messages = new Messages();
    new ReportGenerator(messages).validate(data, false, null, "1", opts);
    assertTrue(messages.has("shacl-parser|error|http://example.org/bob/http://example.org/name", ""), messages.list.toString());
  }
}
