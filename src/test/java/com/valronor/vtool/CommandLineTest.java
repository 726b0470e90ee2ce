package com.valronor.vtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

  /** Runs Application.main in its own JVM (it ends with System.exit) and returns its output. */
  private static String runApplication(String... args) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String[] command = new String[args.length + 4];
    command[0] = java;
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = Application.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor());
    return output;
  }

  private static String parseError(String... args) {
    return assertThrows(Exception.class, () -> new ArgumentReader().parse(args)).getMessage();
  }

  @Test
  void helpAndVersionPrintTheVersionsFromTheProperties() throws Exception {
    String help = runApplication("-help");
    assertTrue(help.contains("Acme Vtool version 5.1.0, 2026-08-01"), help);
    assertTrue(help.contains("Contains: vtool 5.1.0 and checks 1.2"), help);
    assertTrue(help.contains("-file filename"), help);
    String version = runApplication("-version");
    assertTrue(version.contains("Examplesoft Vtool version 5.1.0, 2026-08-01"), version);
    assertTrue(runApplication("-specver").contains("Spec version: 1.2"));
  }

  @Test
  void optionErrorsGiveTheCodesMessages() {
    assertEquals("There is no input file", parseError("-log", "out"));
    assertEquals("Log file should be different from XML file", parseError("-file", "x.xml", "-log", "x.xml"));
    assertEquals("Two apollo services cannot be enabled simultaneously!",
        parseError("-ap-aa", "-ap-ap", "-assettype", "MAIN", "-file", "a.jpg"));
    assertTrue(parseError("-ap-pc", "-assettype", "MAIN", "-file", "a.xml")
        .startsWith("The preferred input file format for the switches -ap-pc"));
    assertEquals("Invalid command line options.", parseError("-nosuchoption", "-file", "a.xml"));
  }

  @Test
  void logThatNamesTheInputIsRefused(@TempDir Path dir) throws Exception {
    Path xml = Files.writeString(dir.resolve("a.xml"), "<root/>");
    for (String log : new String[] {"a", "./a.xml"}) {
      assertTrue(runApplication("-file", xml.toString(), "-log", dir.resolve(log).toString())
          .contains("Log file should be different from XML file"), log);
    }
    assertEquals("<root/>", Files.readString(xml));
  }

  @Test
  void gbaAndApolloGatesStayShutWithoutTheirConfigs(@TempDir Path dir) throws Exception {
    Path dataset = Files.writeString(dir.resolve("dataset.xml"), "<dataset/>");
    Path image = Files.write(dir.resolve("a.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
    String log = dir.resolve("out").toString();
    assertTrue(runApplication("-gba", dataset.toString(), "-file", dir.toString(), "-log", log)
        .contains("GBA config file missing."));
    assertTrue(runApplication("-ap-aa", "-assettype", "MAIN", "-file", image.toString(), "-log", log)
        .contains("Apollo config file missing."));
    assertFalse(Files.exists(dir.resolve("out.xml")));
  }

  @Test
  void validCommandLineGivesTheMapVtoolReads() throws Exception {
    Map<String, Object> map = new ArgumentReader().parse(new String[] {"-file", "a.xml", "-log", "out"});
    assertEquals("a.xml", map.get("file"));
    assertEquals("out", map.get("log"));
    assertEquals("5.1.0", map.get("vtool_version"));
    assertEquals("1.2", map.get("spec_version"));
    assertEquals("default", map.get("apollo-service"));
    assertTrue(map.get("commandline_args").toString().endsWith("-file \"a.xml\" -log \"out\" "));
    assertTrue(map.get("skipbypii_list") instanceof Map);
    assertEquals("a.xml", new ArgumentReader().parse(new String[] {"a.xml"}).get("file"));
    assertEquals("pre-version/a-help.xml", new ArgumentReader().parse(new String[] {"-file", "pre-version/a-help.xml"}).get("file"));
  }
}
