package com.valronor.vtool;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Runs vtool on files a test writes in its temporary folder, with the log out.xml there, and reads the log. */
public final class LogRun {

  private LogRun() {
  }

  /** Writes the file below dir, making its folders. */
  public static Path write(Path dir, String name, byte[] content) throws Exception {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.write(file, content);
  }

  public static Path write(Path dir, String name, String text) throws Exception {
    return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs Application.main with "-log dir/out" added and returns the log's text. */
  public static String run(Path dir, String... args) throws Exception {
    Application.main(append(args, "-log", dir.resolve("out").toString()));
    return report(dir);
  }

  /** Runs VtoolLibrary with "-log dir/out" added. */
  public static VtoolLibrary library(Path dir, String... args) throws Exception {
    return new VtoolLibrary(append(args, "-log", dir.resolve("out").toString()));
  }

  public static String report(Path dir) throws Exception {
    return Files.readString(dir.resolve("out.xml"));
  }

  public static String[] append(String[] args, String... more) {
    String[] all = Arrays.copyOf(args, args.length + more.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    return all;
  }

  /** The Log of one file in the report, cut out as text; null where the report has none. */
  public static String logOf(String report, String fileName) {
    Matcher log = Pattern.compile("<Log filename=\"[^\"]*[/\\\\]" + Pattern.quote(fileName) + "\">(.*?)</Log>", Pattern.DOTALL).matcher(report);
    return log.find() ? log.group(1) : null;
  }

  /** The messages of a report. */
  public static Messages messages(String report) throws Exception {
    Messages messages = new Messages();
    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(report)), messages);
    return messages;
  }

  /** Collects the messages a validator writes, in their order. */
  public static final class Messages extends DefaultHandler {
    public final List<String> ids = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    /** Each message as "id|type|position|text". */
    public final List<String> list = new ArrayList<>();
    public boolean closed;
    private String head;
    private StringBuilder text;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("message".equals(qName)) {
        ids.add(atts.getValue("id"));
        head = atts.getValue("id") + "|" + atts.getValue("type") + "|" + atts.getValue("position");
        text = new StringBuilder();
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (text != null) {
        text.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("message".equals(qName)) {
        texts.add(text.toString());
        list.add(head + "|" + text);
        text = null;
      }
    }

    @Override
    public void endDocument() {
      closed = true;
    }

    public boolean has(String start, String part) {
      return list.stream().anyMatch(m -> m.startsWith(start) && m.contains(part));
    }
  }
}
