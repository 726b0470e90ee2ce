/*
 * Runs the NOM-NP validations for one input document and reports each failure through the
 * inherited reportError. Folder checks compare files in sibling folders named after the input
 * ("<name>.assets", "<name>.print", "<name>.stripin", "main.print") with names listed in the XML.
 * Annotation checks compare XPath results with expected values, and dimension checks work on image
 * metadata maps. Rule settings come from config, loaded from nom-checks.json: XPath "pattern" and
 * "position", a "message" template rendered by formatter, and a severity "type". Most public
 * checks return at once when their rule code is a skip key. checkAssets empties the shared
 * ParserSettings seen-elements set, and checkComposePdf writes into the ManifestBuilder manifest.
 */
package com.valronor.vtool.checks;

import com.valronor.util.JsonExtractor;
import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.manifest.ManifestBuilder;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.settings.ParserSettings;
import com.valronor.vtool.template.SubstitutorRenderer;
import com.valronor.vtool.template.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Checks to implement NOM NP validations
 *
 */
public class NomChecker extends ResultReporter {

    /**
     * To create logger of NomChecker
     */
    private static Logger logger = LoggerFactory.getLogger(NomChecker.class);

    /**
     * Create a Map 'config' of 'nom-checks.json' file
     *
     */

    private final Map<String, Object> config =
            JsonUtils.loadResourceMap("config/xml/nom-checks.json");

    /**
     * create xmlHelper object of XmlHelper
     */
    private XmlHelper xmlHelper = XmlHelper.getInstance();
    /**
     * Variable for getting single instance of type NomChecker.
     */
    private static NomChecker instance;

    /**
     * Formatter to format error messages.
     */
    private TemplateRenderer formatter = new SubstitutorRenderer();

    /**
     * private constructor for NomChecker.
     */
    private NomChecker() throws IOException {
    }

    /**
     * To verify filename of fpo assets
     *
     * @param file
     * @param node
     * @param checks
     * @throws IOException
     */
    public final void checkAssets(final File file, final Node node,
            final Map<String, String> checks) throws IOException {
        // NOM-NP-009 is skipped when its code is a key of checks; only the key's presence matters,
        // not its value.
        if (checks.containsKey("NOM-NP-009")) {
            return;
        }
        String fileName = file.getName();
        // The input file name must contain a dot, because lastIndexOf returns -1 otherwise and
        // substring(0, -1) throws. For "/work/main.xml" the name is "main" and the folder examined
        // is "/work/main.assets".
        String name =
                fileName.substring(0, fileName.lastIndexOf("."));
        File assetsFile = new File(file.getParent(),
                String.join("", name, ".assets"));
        // Keeps only the last path segment, for example "main.assets", so reported names read
        // "main.assets/gr1" and not a full path.
        String assetsDirectory = assetsFile.toString().substring(
                assetsFile.toString().lastIndexOf(File.separator) + 1);
        Map<String, Object> assetsConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-009"));
        // The configured XPath selects the asset elements. Each node's text is the expected base
        // name, and its @type attribute chooses the extensions allowed.
        String pattern = (String) assetsConfig.get("pattern");
        NodeList nodeList = XmlHelper.selectNodes(pattern, node);
        Set<String> fileNamesToReport = new HashSet<>();
        List<String> acceptedAssets = new ArrayList<String>();
        // When the folder is absent, acceptedAssets stays empty, so every listed element with a
        // known type is reported as lacking its file.
        if (assetsFile.exists()) {
            // Files.list streams the folder lazily and holds the directory open, so
            // try-with-resources closes it once the names are collected.
            try (Stream<Path> entries = Files.list(Paths.get(assetsFile.getPath()))) {
            acceptedAssets =
                    entries
                            .filter(path -> {
                                // Path.endsWith compares whole name elements, so this drops only
                                // entries whose last element is exactly "fp", not names such as
                                // "xfp".
                                if (!path.endsWith("fp")) {
                                    return true;
                                }
                                return false;
                            }).map(path -> path.getFileName().toString())
                            .collect(Collectors.toList());
            }
        }
        // This set belongs to the ParserSettings singleton. Each element found below is removed
        // from it, so the set changes for any later reader, and whatever remains after the loop is
        // reported.
        Set<String> seenElements = ParserSettings.getInstance().getSeenElements();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String elementName = XmlHelper.selectText(".",
                    nodeList.item(i));
            String type = XmlHelper.selectText("@type", nodeList.item(i));
            if (seenElements != null && seenElements.contains(elementName)) {
                seenElements.remove(elementName);
            }
            // validExt is a regular expression for String.matches, so it must match the whole file
            // name, and its "." matches any character. A type not handled below leaves it empty,
            // and that element is neither matched nor reported.
            String validExt = "";
            // For example, element "gr1" of type IMAGE gives "gr1.(tif|jpg)", which matches
            // "gr1.tif" or "gr1.jpg".
            if ("IMAGE".equals(type)) {
                validExt = String.join("", elementName, ".(tif|jpg)");
            }
            if ("AUDIO".equals(type)) {
                validExt = String.join("", elementName, ".mp3");
            }
            if ("XML".equals(type)) {
                validExt = String.join("", elementName, ".xml");
            }
            if ("APPLICATION".equals(type)) {
                validExt = String.join("", elementName,
                        ".(pdf|csv|txt|tar|zip|rtf|kmz|doc|docx|xls|xlsx|ppt",
                        "|pptx|pps|ppsx|nwk|new|xml|fig|m|mat|ipanel|pdb|mol|mol2",
                        "|pse|cdf|nb|nbp|x3d|u3d|3dxml|mtl|kml|nexml|ply|obj|vtl",
                        "|root|r|nii|fits|ici|gz)");
            }
            if ("VIDEO".equals(type)) {
                validExt = String.join("", elementName, ".(mp4|gif)");
            }
            if (!validExt.isEmpty()) {
                final String val = validExt;
                // Only one matching file is consumed. A second file matching the same pattern
                // stays in the list and is later reported as unexpected.
                String validName = acceptedAssets.stream()
                        .filter(p -> p.matches(val)).findAny().orElse(null);
                if (validName != null) {
                    acceptedAssets.remove(validName);
                    String thumbnail = "";
                    // For non-image assets, a tif or jpg with the same base name is accepted as a
                    // companion image, for example "mmc1.jpg" next to "mmc1.pdf". It is removed so
                    // it is not flagged, and its absence is not an error.
                    if (!"IMAGE".equals(type)) {
                        thumbnail = acceptedAssets.stream()
                                .filter(p -> p.matches(String.join("", elementName,
                                        ".(tif|jpg)")))
                                .findAny().orElse(null);
                        if (thumbnail != null) {
                            acceptedAssets.remove(thumbnail);
                        }
                    }
                } else {
                    // No file exists to name, so the element's own text is reported.
                    fileNamesToReport.add(elementName);
                }
            }

        }
        // Names still in the shared set were not reached through this document's pattern nodes, so
        // each is reported as well.
        for (String seenElement : seenElements) {
            fileNamesToReport.add(seenElement);
        }
        // Leftover files matched no listed element. They are reported by their text before the
        // last dot, for example "extra.zip" gives "extra"; a name without a dot is used whole.
        acceptedAssets.stream().forEach(i -> fileNamesToReport
                .add(i.lastIndexOf(".") < 0 ? i : i.substring(0, i.lastIndexOf("."))));
        // Collecting names in a HashSet means a name reached by several routes yields one error.
        // The order of the errors is not fixed.
        fileNamesToReport.stream()
                .forEach(fileReport -> {
                    String message = (String) assetsConfig.get("message");
                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("filename", assetsDirectory
                            + "/" + fileReport);
                    String messageReport = formatter.render(message, hashmap);
                    reportError("NOM-NP-009", (String) assetsConfig.get("type"),
                            messageReport);
                }
                );
    }

    /**
     * To verify filename of fpo print images
     *
     * @param file
     * @param node
     * @param checks
     * @throws IOException
     */
    public final void checkPrintImages(final File file, final Node node,
            final Map<String, String> checks) throws IOException {
        // NOM-NP-014 is skipped when its code is a key of checks.
        if (checks.containsKey("NOM-NP-014")) {
            return;
        }
        String fileName = file.getName();
        String name =
                fileName.substring(0, fileName.lastIndexOf("."));
        // The print folder is "<name>.print" beside the input, and it needs the same dotted input
        // name as checkAssets.
        File printImage = new File(file.getParent(),
                String.join("", name, ".print"));
        String printDirectory = printImage.toString().substring(
                printImage.toString().lastIndexOf(File.separator) + 1);
        Map<String, String> printConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-014"));
        String expected = printConfig.get("pattern");
        // "elementxpath" selects the names that need print images, while "pattern" selects
        // candidate elements carrying a @type. Only candidates whose text also appears in the
        // first list are examined.
        String elementExpected = printConfig.get("elementxpath");
        NodeList elementPattern = XmlHelper.selectNodes(elementExpected, node);
        NodeList expectedPattern = XmlHelper.selectNodes(expected, node);
        List<String> elements = new ArrayList<String>();
        for (int i = 0; i < elementPattern.getLength(); i++) {
            elements.add(elementPattern.item(i).getTextContent());
        }
        Set<String> fileNamesToReport = new HashSet<>();
        List<String> acceptedImages = new ArrayList<String>();
        // Without the folder, acceptedImages is empty, so each qualifying IMAGE is reported as
        // missing both its master and grey files.
        if (printImage.exists()) {
            try (Stream<Path> entries = Files.list(Paths.get(printImage.getPath()))) {
            acceptedImages =
                    entries.filter(path -> {
                        if (!path.endsWith("fp")) {
                            return true;
                        }
                        return false;
                    }).map(path -> path.getFileName().toString())
                            .collect(Collectors.toList());
            }
        }
        for (int i = 0; i < expectedPattern.getLength(); i++) {
            String elementName = XmlHelper.selectText(".",
                    expectedPattern.item(i));
            String type = XmlHelper.selectText("@type",
                    expectedPattern.item(i));
            if (elements.contains(elementName)) {
                // Three whole-name patterns are built per element; for example "gr2" gives
                // "gr2-master.(tif|eps|pdf)", which matches "gr2-master.eps".
                String masterPrintImage =
                		String.join("", elementName, "-master", ".(tif|eps|pdf)");
                String greyPrintImage =
                		String.join("", elementName, "-grey", ".(tif|eps|pdf)");
                String cmykPrintImage =
                        String.join("", elementName, "-cmyk", ".(tif|eps|pdf)");
                if ("IMAGE".equals(type)) {
                    String masterValidName = acceptedImages.stream()
                            .filter(p -> p.matches(masterPrintImage))
                            .findAny().orElse(null);
                    String greyValidName = acceptedImages.stream()
                            .filter(p -> p.matches(greyPrintImage))
                            .findAny().orElse(null);
                    String cmykValidName = acceptedImages.stream()
                            .filter(p -> p.matches(cmykPrintImage))
                            .findAny().orElse(null);
                    // All three found files are removed before reporting, so none is later counted
                    // as unexpected. When a variant is absent, remove(null) changes nothing
                    // because the list holds only real file names.
                    acceptedImages.remove(cmykValidName);
                    acceptedImages.remove(masterValidName);
                    acceptedImages.remove(greyValidName);
                    // Only the master and grey variants are required here; a missing cmyk variant
                    // raises no error in this method.
                    if (masterValidName == null) {
                        reportPrintImage(String.join("", elementName, "-master"),
                                printConfig, printDirectory);
                    }
                    if (greyValidName == null) {
                        reportPrintImage(String.join("", elementName, "-grey"),
                                printConfig, printDirectory);
                    }
                }
            }
        }
        // Leftover files are reported by their text before the last dot, or whole if they have no
        // dot.
        acceptedImages.stream().forEach(i -> fileNamesToReport
                .add(i.lastIndexOf(".") < 0 ? i : i.substring(0, i.lastIndexOf("."))));
        fileNamesToReport.stream()
                .forEach(fileReport -> reportPrintImage(fileReport,
                        printConfig, printDirectory));
    }

    /**
     * To report the print image mapping errors
     *
     * @param fileReport
     * @param printConfig
     * @param printDirectory
     */
    private void reportPrintImage(String fileReport,
            Map<String, String> printConfig, String printDirectory) {
        // Shared by both reporting paths of checkPrintImages. The filename placeholder becomes
        // "<folder>/<name>", for example "main.print/gr2-grey", and the error is raised under
        // NOM-NP-014 with the configured type.
        String message = printConfig.get("message");
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("filename", printDirectory
                + "/" + fileReport);
        String messageReport = formatter.render(message, hashmap);
        reportError("NOM-NP-014", printConfig.get("type"),
                messageReport);
    }

    /**
     * To verify filename of fpo stripin files
     *
     * @param file
     * @param node
     * @param checks
     * @throws IOException
     */
    public final void checkStripinFiles(final File file, final Node node,
            final Map<String, String> checks) throws IOException {
        // NOM-NP-010 is skipped when its code is a key of checks.
        if (checks.containsKey("NOM-NP-010")) {
            return;
        }
        String fileName = file.getName();
        String name =
                fileName.substring(0, fileName.lastIndexOf("."));
        // The folder is "<name>.stripin". Its bare name is passed to the message template as the
        // stripindirectory placeholder at the end.
        File stripIn = new File(file.getParent(),
                String.join("", name, ".stripin"));
        Map<String, Object> stripinConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-010"));
        String pattern = (String) stripinConfig.get("pattern");
        NodeList nodeList =
                XmlHelper.selectNodes(pattern, node);
        List<String> acceptedStripin = new ArrayList<String>();
        if (stripIn.exists()) {
            try (Stream<Path> entries = Files.list(Paths.get(stripIn.getPath()))) {
            acceptedStripin =
                    entries.filter(path -> {
                        if (!path.endsWith("fp")) {
                            return true;
                        }
                        return false;
                    }).map(path -> path.getFileName().toString())
                            .collect(Collectors.toList());
            }
        }
        Set<String> fileNamesToReport = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String parentName = XmlHelper.selectText("@parent",
                    nodeList.item(i));
            String elementName = XmlHelper.selectText(".",
                    nodeList.item(i));
            // Only elements whose @parent is one of these five names need a strip-in file; all
            // others are ignored. Using a set means a name listed twice is checked once.
            if (parentName.equals("math") || parentName.equals("ce:math")
                    || parentName.equals("mml:math") || parentName.equals("tgroup")
                    || parentName.equals("ce:marker")) {
                seen.add(elementName);
            }
        }
        for (String seenMath : seen) {
            // Each collected name is itself the regular expression, so it must match a whole file
            // name, for example element text "si1.gif" against file "si1.gif".
            String validName = acceptedStripin.stream()
                    .filter(p -> p.matches(seenMath))
                    .findAny().orElse(null);
            if (validName != null) {
                acceptedStripin.remove(validName);
            } else {
                fileNamesToReport.add(seenMath);
            }
        }
        // Unlike the other folder checks, leftover strip-in files are reported by their full name,
        // extension included.
        fileNamesToReport.addAll(acceptedStripin);
        // When every name paired with a file and no file was left over, nothing is reported.
        if (fileNamesToReport.isEmpty()) {
            return;
        }
        // All problems go into a single error whose filename placeholder lists every name, joined
        // by ", " in HashSet order.
        String fileNames = String.join(", ", fileNamesToReport);
        String message = (String) stripinConfig.get("message");
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("filename", fileNames);
        hashmap.put("stripindirectory", stripIn.getName());
        String messageReport =
                formatter.render(message, hashmap);
        reportError("NOM-NP-010", (String) stripinConfig.get("type"),
                messageReport);
    }

    /**
     * To verify the pit annotation in xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkPit(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        // In this group of checks the skip codes come from nomSettings and the expected values
        // from checks, the reverse of the folder checks above.
        if (nomSettings.containsKey("NOM-NP-012a")) {
            return;
        }
        Map<String, Object> pitConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-012a"));
        String xpathexp = (String) pitConfig.get("pattern");
        // The document value comes from the configured XPath. A second configured XPath supplies
        // the position passed with the error.
        String pathvalue = XmlHelper.selectText(xpathexp, node);
        String position = XmlHelper.selectText((String) pitConfig.get("position"), node);
        // An error is raised only when an expected "pit" is supplied and differs ignoring case.
        // For example, expected "FLA" and document "fla" pass. Without the key, nothing is
        // compared.
        if ((checks.containsKey("pit")
            && !pathvalue.equalsIgnoreCase(checks.get("pit").toString()))) {
            String mesg = (String) pitConfig.get("message");
            reportError("NOM-NP-012a",
                    (String) pitConfig.get("type"), mesg, position);
        }
    }
    /**
     * To verify the article-number annotation in xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkArticleNumber(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        // NOM-NP-012d is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-012d")) {
            return;
        }
        Map<String, Object> aidConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-012d"));
        String xpathexp = (String) aidConfig.get("pattern");
        String pathvalue = XmlHelper.selectText(xpathexp, node);
        String position = XmlHelper.selectText((String) aidConfig.get("position"), node);
        // Unlike the pit, jid and aid checks, this also fails when the document holds a value but
        // no "article-number" is expected. For example, document "12" with no key gives an error,
        // while an empty document value with no key passes.
        if ((checks.containsKey("article-number")
            && !pathvalue.equalsIgnoreCase(checks.get("article-number").toString()))
            || (!pathvalue.isEmpty()
            && !checks.containsKey("article-number"))) {
            String mesg = (String) aidConfig.get("message");
            reportError("NOM-NP-012d",
                    (String) aidConfig.get("type"), mesg, position);
        }
    }
    /**
     * To verify the jid annotation in xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkJid(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        // NOM-NP-012b is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-012b")) {
            return;
        }
        Map<String, Object> jidConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-012b"));
        String xpathexp = (String) jidConfig.get("pattern");
        String pathvalue = XmlHelper.selectText(xpathexp, node);
        String position = XmlHelper.selectText((String) jidConfig.get("position"), node);
        // Same rule as the pit check: a case-insensitive comparison made only when a "jid" value
        // is expected.
        if ((checks.containsKey("jid")
            && !pathvalue.equalsIgnoreCase(checks.get("jid").toString()))) {
            String mesg = (String) jidConfig.get("message");
            reportError("NOM-NP-012b",
                    (String) jidConfig.get("type"), mesg, position);
        }
    }

    /**
     * To verify the aid annotation in xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkAid(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        // NOM-NP-012c is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-012c")) {
            return;
        }
        Map<String, Object> aidConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-012c"));
        String xpathexp = (String) aidConfig.get("pattern");
        String pathvalue = XmlHelper.selectText(xpathexp, node);
        String position = XmlHelper.selectText((String) aidConfig.get("position"), node);
        // Compared only when an "aid" value is expected; a case difference alone does not fail.
        if ((checks.containsKey("aid")
            && !pathvalue.equalsIgnoreCase(checks.get("aid").toString()))) {
            String mesg = (String) aidConfig.get("message");
            reportError("NOM-NP-012c",
                    (String) aidConfig.get("type"), mesg, position);
        }
    }

    /**
     * To verify the copyright status annotation in xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkCopyrightStatus(final Node node,
            final Map<String, Object> checks, final  Map<String, String> nomSettings) {
        // NOM-NP-013 is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-013")) {
            return;
        }
        String copyrightExpected = "NOM-NP-013";
        Map<String, Object> copyrightConfig = ArgumentReader.asObjectMap(config
                .get(copyrightExpected));
        String xpathexp = copyrightConfig.get("pattern").toString();
        Map<String, Object> copyrightValue = ArgumentReader.asObjectMap(copyrightConfig.get("values"));
        String position = XmlHelper.selectText(
            copyrightConfig.get("position").toString(), node);
        String xmlValue = XmlHelper.selectText(xpathexp, node);
        // The expected status from checks is turned into a string and used as the lookup key in
        // values.
        Object value = copyrightValue.get(checks.get("copyright-status") == null
         ? null : checks.get("copyright-status").toString());
        String message = copyrightConfig.get("message").toString();
        // A status with no entry in values gives an error whatever the document holds.
        if (value == null) {
            reportError(copyrightExpected,
                copyrightConfig.get("type").toString(), message, position);
        } else if (value != null) {
            List<String> get = null;
            // List form: the document value must equal one of the entries exactly, case included.
            if (value instanceof List<?>) {
                get = (List<String>) value;
                if (!get.contains(xmlValue)) {
                    reportError(copyrightExpected,
                         copyrightConfig.get("type").toString(), message, position);
                }
            }
            // String form: the comparison ignores case. A value of any other type reports nothing.
            if (value instanceof String
                && !xmlValue.equalsIgnoreCase(value.toString())) {
                reportError(copyrightExpected,
                      copyrightConfig.get("type").toString(), message, position);
            }
        }
    }

    /**
     * To verify fpo-print colored figures
     *
     * @param file
     * @param checks
     * @param nomSettings
     * @throws IOException
     */
    public final void checkPrintColorFigures(final File file,
            final Map<String, Object> checks,
            final Map<String, String> nomSettings) throws IOException {
        // NOM-NP-015 is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-015")) {
            return;
        }
        String fileName = file.getName();
        String name =
                fileName.substring(0, fileName.lastIndexOf("."));
        File masterDirectory = new File(file.getParent(),
                String.join("", name, ".print"));
        // "print-color-fig-count" must be present and parse as an int; otherwise this line throws
        // before any check is made.
        int printColorFigCount = Integer.parseInt(checks
            .get("print-color-fig-count").toString());
        // When no colour figures are expected, the folder is not examined at all, even if it is
        // missing.
        if (printColorFigCount == 0) {
            return;
        }
        Map<String, Object> mainConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-015"));
        String message = (String) mainConfig.get("message");
        // When colour figures are expected but the ".print" folder is missing, one error is raised
        // and counting is skipped.
        if (!masterDirectory.exists()) {
            reportError("NOM-NP-015",
                    (String) mainConfig.get("type"), message);
            return;
        }
        List<String> acceptedFiles;
        try (Stream<Path> entries = Files.list(Paths.get(masterDirectory.getPath()))) {
        acceptedFiles =
                entries.filter(path -> {
                    if (!path.endsWith("fp")) {
                        return true;
                    }
                    return false;
                }).filter(path -> {
                    if (path.toString().endsWith("-cmyk.tif")
                            || path.toString().endsWith("-cmyk.pdf")
                            || path.toString().endsWith("-cmyk.eps")) {
                        return true;
                    }
                    return false;
                }).map(path -> path.getFileName().toString())
                        .collect(Collectors.toList());
        }
        // The counts must be equal, so extra files fail too. For example, a count of 2 against
        // gr1-cmyk.tif, gr2-cmyk.pdf and gr3-cmyk.eps gives 3 ≠ 2 and an error.
        if (printColorFigCount != acceptedFiles.size()) {
            reportError("NOM-NP-015",
                    (String) mainConfig.get("type"), message);
        }
    }

    /**
     * To verify fpo-print image dimensions
     *
     * @param checks
     * @param nomSettings
     */
    public final void check(final Map<String, String> checks,
            final Map<String, Object> nomSettings) {
        // Each entry is a map holding "filename", "height" and "width", and the last two must be
        // text that Float.parseFloat accepts.
        List<Map<String, Object>> imageMetadata = (List<Map<String, Object>>) nomSettings
                .get("image-metadata");
        // With no metadata, none of NOM-NP-016a, 016b or 017 runs.
        if (imageMetadata == null || imageMetadata.isEmpty()) {
            return;
        }
        // greyMetadata holds the -master entries and printMetadata the -grey entries. Each pattern
        // must match the whole name, for example "gr1-master.tif".
        List<Map<String, Object>> greyMetadata = imageMetadata.stream()
                .filter(imageList -> imageList.get("filename").toString()
                        .matches(".*-master(.tif|.pdf|.eps)"))
                .collect(Collectors.toList());
        List<Map<String, Object>> printMetadata = imageMetadata.stream()
                .filter(imageList -> imageList.get("filename").toString()
                        .matches(".*-grey(.tif|.pdf|.eps)"))
                .collect(Collectors.toList());
        List<Map<String, Object>> cmykImages = imageMetadata.stream()
                .filter(imageData -> imageData.get("filename").toString()
                        .matches(".*-cmyk(.tif|.pdf|.eps)"))
                .collect(Collectors.toList());
        // NOM-NP-016a is skipped when its code is a key of checks, which here holds skip codes.
        if (!checks.containsKey("NOM-NP-016a") && printMetadata != null
                && greyMetadata != null) {
            Map<String, Object> greyDimensionConfig =
                    ArgumentReader.asStringMap(config
                        .get("NOM-NP-016a"));
            for (Map<String, Object> greyList : greyMetadata) {
                String filename = greyList.get("filename").toString();
                // The base is the text before the last '-'. For example, "gr1-a-master.tif" gives
                // "gr1-a", and the grey file is then looked up with the prefix "gr1-a-grey.".
                String imageName = filename.substring(0, filename.lastIndexOf("-"));
                // Dimensions are rounded to the nearest int before comparison, so 99.6 and 100.4
                // both become 100 and match.
                int greyHeight = Math.round(Float.parseFloat(greyList
                        .get("height").toString()));
                int greyWidth = Math.round(Float.parseFloat(greyList
                        .get("width").toString()));
                String message = (String) greyDimensionConfig.get("message");
                HashMap<String, String> hashmap = new HashMap<>();
                hashmap.put("filename", filename);
                String messageReport = formatter.render(message,
                        hashmap);
                // found records whether any grey file shares the base. Each grey with other
                // rounded dimensions raises one error, and finding no grey at all raises one
                // error.
                boolean found = false;
                for (Map<String, Object> printList : printMetadata) {
                    String printFile = printList.get("filename").toString();
                    // The prefix ends with a dot, so base "gr1" does not pick up "gr10-grey.tif".
                    if (printFile.startsWith(imageName + "-grey.")) {
                        found = true;
                        int printHeight = Math.round(Float.parseFloat(printList
                                .get("height").toString()));
                        int printWidth = Math.round(Float.parseFloat(printList
                                .get("width").toString()));
                        if (greyHeight == printHeight  && greyWidth == printWidth) {
                            continue;
                        }
                        reportError("NOM-NP-016a",
                                (String) greyDimensionConfig.get("type"), messageReport);
                    }
                }
                if (!found) {
                    reportError("NOM-NP-016a",
                            (String) greyDimensionConfig.get("type"), messageReport);
                }
            }
        }
        // These run whether or not NOM-NP-016a was skipped; each has its own skip code.
        checkCmykDimensions(checks, greyMetadata, cmykImages);
        checkImageSize(checks, greyMetadata);
    }

    /**
     * To verify fpo cmyk dimensions
     *
     */
    private void checkCmykDimensions(final Map<String, String> checks,
                                   List<Map<String, Object>> greyMetadata,
                                   List<Map<String, Object>> cmykImages) {
        // NOM-NP-016b is skipped when its code is a key of checks.
        if (checks.containsKey("NOM-NP-016b") || greyMetadata == null
                || cmykImages == null) {
            return;
        }
        Map<String, Object> cmykDimensionConfig =
                ArgumentReader.asStringMap(config
                        .get("NOM-NP-016b"));
        for (Map<String, Object> greyList : greyMetadata) {
            String filename = greyList.get("filename").toString();
            // Here the base is the text before the first '-', unlike NOM-NP-016a.
            // "gr1-a-master.tif" gives "gr1", so the cmyk file is looked up with the prefix
            // "gr1-cmyk.".
            String imageName = filename.substring(0, filename.indexOf("-"));
            int greyHeight = Math.round(Float.parseFloat(greyList
                    .get("height").toString()));
            int greyWidth = Math.round(Float.parseFloat(greyList
                    .get("width").toString()));
            String message = (String) cmykDimensionConfig.get("message");
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("filename", filename);
            String messageReport = formatter
                    .render(message, hashmap);
            // A master with no cmyk counterpart raises nothing. The message names the master file,
            // not the cmyk one.
            for (Map<String, Object> i : cmykImages) {
                String cmykFile = i.get("filename").toString();
                if (cmykFile.startsWith(imageName + "-cmyk.")) {
                    int cmykHeight = Math.round(Float.parseFloat(i
                            .get("height").toString()));
                    int cmykWidth = Math.round(Float.parseFloat(i
                            .get("width").toString()));
                    // Rounded height and width must both match, as in NOM-NP-016a.
                    if (greyHeight == cmykHeight  && greyWidth == cmykWidth) {
                        continue;
                    }
                    reportError("NOM-NP-016b",
                            (String) cmykDimensionConfig.get("type"), messageReport);
                }

            }
        }
    }

    /**
     * To verify fpo print image size
     *
     */
    private void checkImageSize(final Map<String, String> checks,
                                List<Map<String, Object>> imagemetadata) {
        // Only the -master entries are passed in, so grey and cmyk sizes are not checked here. The
        // rule is skipped when NOM-NP-017 is a key of checks.
        if (checks.containsKey("NOM-NP-017") || imagemetadata == null) {
            return;
        }
        Map<String, Object> sizeConfig =
                ArgumentReader.asStringMap(config
                        .get("NOM-NP-017"));
        for (Map<String, Object> j : imagemetadata) {
            String filename = j.get("filename").toString();
            float height = Float.parseFloat(j.get("height").toString());
            float width =  Float.parseFloat(j.get("width").toString());
            String message = (String) sizeConfig.get("message");
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("filename", filename);
            String messageReport = formatter.render(message, hashmap);
            // Unrounded sizes are accepted in either orientation of a 183.5 by 243.5 box. For
            // example, width 200 and height 150 pass through the second clause, while 250 by 100
            // fails both clauses and is reported.
            if ((width <= 183.5 && height <= 243.5)
                 || (width <= 243.5 && height <= 183.5)) {
                continue;
            }
            reportError("NOM-NP-017",
                    (String) sizeConfig.get("type"), messageReport);
        }
    }

    /**
     * To verify whether the files in master dir are similar to files in pts xml
     *
     * @param file
     * @param node
     * @param servicecalls
     *
     */
    public final void checkFigureFiles(File file, Node node, Map<String, String> servicecalls)
            throws IOException {
        // Runs only when "ap-cpc" is present together with either "pts" or "servicecall".
        if (!(servicecalls.containsKey("pts") || servicecalls.containsKey("servicecall"))
                || !servicecalls.containsKey("ap-cpc")) {
            return;
        }
        String filePrefix = file.getParent();
        String pit = XmlHelper.selectText("*:xml-pit", node);
        List<String> assetNames = new ArrayList<String>();
        // The folder is always "main.print" under the input's parent, whatever the input file is
        // named, unlike the other folder checks.
        File dir = new File(filePrefix + "/main.print/");
        File files[] = dir.listFiles();
        // listFiles returns null when the path is not a readable directory. assetNames then stays
        // empty, so each figure of a checked type reports its assets as missing.
        if(files != null){
            for (File f : files) {
                if (f.isFile()) {
                    // Names without '-' are reported and left out, because checkMasterAssets
                    // splits each name at its first '-'. Names are lowercased so they compare with
                    // the lowercased figure numbers.
                    if (f.getName().contains("-")) {
                        assetNames.add(f.getName().toLowerCase());
                    } else {
                        reportError("Exception", "ERROR",
                                "File Naming Convention used for master asset '" + f.getName()
                                        + "' is inappropriate.");
                    }
                }
            }
        }
        // When both keys are present, the pts order XML is used and the servicecall JSON is
        // ignored.
        if(servicecalls.containsKey("pts")) {
            File order = new File(servicecalls.get("pts"));
            Document doc = null;
            try {
                // If the order file cannot be parsed, the failure is logged and the check ends
                // without examining any figure.
                doc = xmlHelper.parseFile(order);
            } catch (Exception e) {
                logger.error(e.getMessage() + ", Exception in getting DOM file from order xml");
                return;
            }
            String statusIds = "*:order/*:item-info/*:physical-figures/*:figure";
            NodeList statusIdNodes = XmlHelper.selectNodes(statusIds, doc.getDocumentElement());
            for (int r = 0; r < statusIdNodes.getLength(); r++) {
                String figureNr = XmlHelper.selectText("*:figure-nr", statusIdNodes.item(r));
                String type = XmlHelper.selectText("*:figure-type", statusIdNodes.item(r))
                        .toUpperCase();
                // A figure number starting with a digit gets a "gr" prefix, so "3" becomes "gr3"
                // and pairs with "gr3-master.tif".
                if(figureNr.matches("\\d.*")) {
                    figureNr = "gr" + figureNr;
                }
                String figureNrAsName = figureNr.toLowerCase();
                filePrefix = file.getParent();
                checkMasterAssets(figureNrAsName, type, assetNames, pit);
            }
        }else if(servicecalls.containsKey("servicecall")) {
            List<?> figNrsName = null;
            File order = new File(servicecalls.get("servicecall"));
            try {
                // Every pts:hasFigure entry anywhere in the JSON is collected. For each one, the
                // text after the last '#' of its type is used, so "...#COLOUR" becomes "COLOUR".
                figNrsName = (List<?>) JsonExtractor.read(readJson(order),
                        "$..pts:hasFigure[*]");
                for(Object figure : figNrsName) {
                    String name = (String) JsonExtractor.read(figure,"$.pts:figureNr");
                    if(name.matches("\\d.*")) {
                        name = "gr" + name;
                    }
                    String type = (String) JsonExtractor.read(figure,
                            "$.pts:figureType");
                    String figureType = type.substring(type.lastIndexOf("#") + 1);
                    String figureNr = name.toLowerCase();
                    filePrefix = file.getParent();
                    checkMasterAssets(figureNr, figureType.toUpperCase(), assetNames, pit);
                }
            }catch(SAXException e) {
                logger.error(e.getMessage() + ", Exception in getting JSON document from servicecall Json");
            }
        }
    }

    /**
     * Reports the master assets that are missing or unexpected for a figure of the given type.
     */
    private void checkMasterAssets(String figureNrName, String figureType,
                                   List<String> assetNames, String pit) {
        boolean cmykIsAvailable = false;
        boolean greyIsAvailable = false;
        boolean masterIsAvailable = false;
        List<String> missingAssets = new ArrayList<>();
        // The three colour types need cmyk, grey and master files. BW needs grey and master and
        // must not have cmyk. Any other type checks nothing.
        if ("COLOUR".equals(figureType) || "COLOUR-IN-PRINT".equals(figureType)
                || "E-ONLY-COLOUR".equals(figureType)) {
            for (String s : assetNames) {
                // An asset belongs to the figure whose name equals its text before the first '-',
                // so "gr1-cmyk.tif" belongs to "gr1" and not to "gr10". The variant is then
                // detected by a substring anywhere in the name.
                if (s.substring(0, s.indexOf("-")).equals(figureNrName)) {
                    if (s.contains("-cmyk")) {
                        cmykIsAvailable = true;
                    }
                    if (s.contains("-grey")) {
                        greyIsAvailable = true;
                    }
                    if (s.contains("-master")) {
                        masterIsAvailable = true;
                    }
                }
            }
            if (!cmykIsAvailable) {
                missingAssets.add("'MASTER-IMAGE-CMYK'");
            }
            if (!greyIsAvailable) {
                missingAssets.add("'MASTER-IMAGE-GREYSCALE'");
            }
            if (!masterIsAvailable) {
                missingAssets.add("'MASTER'");
            }
            // For example, COLOUR figure "gr1" with only gr1-master.tif and gr1-grey.tif yields
            // "'MASTER-IMAGE-CMYK'" in the message. A pit of "ret" suppresses this report.
            if(!cmykIsAvailable || !greyIsAvailable || !masterIsAvailable) {
                if(!"ret".equalsIgnoreCase(pit)) {
                    reportError("NOM-NP-022a", "ERROR",
                            "Expected master asset/s, " + StringUtils.join(missingAssets, ",")
                                    + ", is/are missing for the image '"
                                    + figureNrName + "'.");
                }
            }
        }else if ("BW".equals(figureType)) {
            for (String s : assetNames) {
                if (s.substring(0, s.indexOf("-")).equals(figureNrName)) {
                    if (s.contains("-cmyk")) {
                        cmykIsAvailable = true;
                    }
                    if (s.contains("-grey")) {
                        greyIsAvailable = true;
                    }
                    if (s.contains("-master")) {
                        masterIsAvailable = true;
                    }
                }
            }
            if (!greyIsAvailable) {
                missingAssets.add("'MASTER-IMAGE-GREYSCALE'");
            }
            if (!masterIsAvailable) {
                missingAssets.add("'MASTER'");
            }
            // A pit of "ret" suppresses the missing-asset report for BW figures as well.
            if(!greyIsAvailable || !masterIsAvailable) {
                if(!"ret".equalsIgnoreCase(pit)) {
                    reportError("NOM-NP-022b", "ERROR",
                            "Expected master asset/s, " + StringUtils.join(missingAssets, ",")
                                    + ", is/are missing for the image '"
                                    + figureNrName + "'.");
                }
            }
            // A cmyk file on a BW figure is reported even when the pit is "ret".
            if(cmykIsAvailable) {
                reportError("NOM-NP-022c", "ERROR",
                        "'MASTER-IMAGE-CMYK' is not expected for a BW image '"
                                + figureNrName + "'.");
            }
        }
    }

    /**
     * To verify the compose PDF service call results are similar to the compose xml
     * @param file
     * @param node
     * @param servicecalls
     *
     */
    public final void checkComposePdf(File file, Node node, Map<String, String> servicecalls)
            throws IOException {
        // The "servicecall" entry must name the JSON file; it is read before anything else is
        // checked.
        File order = new File(servicecalls.get("servicecall"));
        try {
            Object object = readJson(order);
            // Only a ComposePDF service type is checked; any other service type produces no
            // report.
            if("http://vtw.valronor.com/data/voc/ServiceCalls/ComposePDF"
                    .equals(JsonExtractor.read(object,"$.msg:service.svc:type"))) {
                // "ap-np" holds the print XML content itself, parsed from a string, not a path.
                Document doc = xmlHelper.parseString(servicecalls.get("ap-np"));
                String piiFromSvcCall =  (String) JsonExtractor.read(object,"$.msg:service"
                        + ".svc:about");
                // The pii is the last path segment of svc:about; when that value is absent it
                // becomes an empty string.
                piiFromSvcCall = piiFromSvcCall == null ? "" : piiFromSvcCall.substring(piiFromSvcCall.lastIndexOf("/") + 1);
                String statusIds = "descendant::*:print-pdf";
                NodeList printPdfList = XmlHelper.selectNodes(statusIds, doc);
                boolean isValid = false;
                for(int i = 0; i < printPdfList.getLength(); i++) {
                    Node printPdf = printPdfList.item(i);
                    String pii = XmlHelper.selectText("*:pii", printPdf);
                    if(pii != null && !pii.isEmpty()) {
                        // Punctuation is stripped before the exact, case-sensitive comparison, so
                        // "A-1(2).3/4" becomes "A1234".
                        String printpii = pii.replaceAll("-", "")
                                .replaceAll("\\(", "")
                                .replaceAll("\\)", "")
                                .replaceAll("\\.", "")
                                .replaceAll("/", "");
                        // Every print-pdf whose pii matches is checked, not only the first.
                        if (piiFromSvcCall.equals(printpii)) {
                            isValid = true;
                            String fileName = XmlHelper.selectText("*:pathname", printPdf);
                            if(!fileName.equals(file.getName())) {
                                reportError("NOM-NP-023", "ERROR",
                                        "Print PDF file name '" + fileName + "' is inappropriate.");
                            }
                            // Both page counts are compared as text, so "07" and "7" count as
                            // different.
                            String expected = XmlHelper.selectText("*:nr-physical-pages", printPdf);
                            String actual = XmlHelper.selectText("*:pdf-total-pages", node);
                            if(!expected.equals(actual)) {
                                reportError("NOM-NP-024", "ERROR",
                                        "Element nr-physical-pages value (" + expected
                                                + ") is not in sync with the total print PDF page "
                                                + "count (" + actual + ").");
                            }
                            // The normalised pii is written into the shared manifest's
                            // "xml-metadata" map for later readers. Nothing is written when the
                            // manifest or that entry is missing.
                            Map<String, Object> masterMetadata = ManifestBuilder.getInstance()
                                    .getManifest();
                            if (masterMetadata != null && masterMetadata.get("xml-metadata")
                                    != null) {
                                Map<String, String> map = (Map<String, String>) masterMetadata
                                        .get("xml-metadata");
                                map.put("pii", piiFromSvcCall);
                            }
                        }
                    }
                }
                // When no print-pdf matched the service call's pii, one general error is raised
                // instead of the file and page checks.
                if(!isValid) {
                    reportError("Exception", "ERROR",
                            "Either service call or print XML is irrelevant or inappropriate.");
                }
            }
        } catch (SAXException e) {
            logger.error(e.getMessage() + ", Exception in getting JSON document from servicecall Json");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage() + ", Exception in getting JSON document from servicecall Json");
        } catch (ParserConfigurationException e) {
            logger.error(e.getMessage() + ", Exception while parsing, getting Dom File from Xml");
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it. Any failure is logged and turned into a null
     * return, so callers receive null instead of an exception.
     */
    private static Object readJson(File file) throws SAXException {
        try {
            String jsonStr = FileUtils.readFileToString(file,"UTF-8");
            return JsonExtractor.parse(jsonStr);
        }catch(Exception e) {
            logger.error(e.getMessage() + ", Exception in getJsonDocument method");
            return null;
        }}
    /**
     * To verify the figure count of the xml is same as that of pts xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkXmlFigureCount(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        String pit = XmlHelper.selectText("*:xml-pit", node);
        // The check is skipped when its code is a key of nomSettings or when the pit is "ret",
        // ignoring case.
        if (nomSettings.containsKey("NOM-NP-021a") || "ret".equalsIgnoreCase(pit)) {
            return;
        }
        Map<String, Object> figureCountConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-021a"));
        String xpathexp = (String) figureCountConfig.get("pattern");
        String articleValue = XmlHelper.selectText(xpathexp, node);
        String position = XmlHelper.selectText((String) figureCountConfig.get("position"), node);
        // "number-fig-count" must be present, because its value is read before the containsKey
        // test below.
        String xmlFigureCount = checks.get("number-fig-count").toString();
        // An empty article count is treated as "0", so an expected count of "0" still passes.
        if(articleValue.isEmpty()) {
            articleValue = "0";
        }
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("XML_figure_count", articleValue);
        hashmap.put("PTS_figure_count", xmlFigureCount);
        String mesg = (String) figureCountConfig.get("message");
        // The message is rendered before the comparison. For example, XML "2" with PTS "3" gives
        // both numbers in the text and raises an error.
        mesg = formatter.render(mesg, hashmap);
        if ((checks.containsKey("number-fig-count")
                && !articleValue.equalsIgnoreCase(checks.get("number-fig-count").toString()))) {
            reportError("NOM-NP-021a",
                    (String) figureCountConfig.get("type"), mesg, position);
        }
    }
    /**
     * To verify the figure names of the xml match those of the pts xml
     *
     * @param node
     * @param checks
     * @param nomSettings
     */
    public final void checkFigureMatch(final Node node, final Map<String, Object> checks,
            final  Map<String, String> nomSettings) {
        // NOM-NP-021b is skipped when its code is a key of nomSettings.
        if (nomSettings.containsKey("NOM-NP-021b")) {
            return;
        }
        Map<String, Object> figureMatchConfig = ArgumentReader.asStringMap(
                config.get("NOM-NP-021b"));
        String xpathexp = (String) figureMatchConfig.get("pattern");
        NodeList pathvalue = XmlHelper.selectNodes(xpathexp, node);
        String position = XmlHelper.selectText((String) figureMatchConfig.get("position"), node);
        ArrayList<String> values = new ArrayList<String>();
        if (null != pathvalue && pathvalue.getLength() > 0) {
            int nodesLength = pathvalue.getLength();
            for (int i = 0; i < nodesLength; i++) {
                Node valueNode = pathvalue.item(i);
                String nodevalGenerated =
                    valueNode.getTextContent();
                values.add(nodevalGenerated);
            }
        }
        // The texts are flattened through the list's "[a, b]" form and split on ", ". With no
        // nodes this leaves one empty entry, so allFigureSize is 1.
        String temp = values.toString().replace("[", "");
        temp = temp.replace("]", "");
        temp = temp.toLowerCase();
        String[] content = temp.split(", ");
        List<String> allFigures = new ArrayList<>(Arrays.asList(content));
        // For an ArrayList the spliterator's estimate equals its exact size.
        Long allFigureSize = allFigures.spliterator().estimateSize();
        List<String> grFigures = new ArrayList<>();
        for(int i = 0; i < allFigureSize; i++) {
            // Only names starting with gr, sc, pl, ga or fx are kept for matching, but
            // allFigureSize still counts every name.
            if(allFigures.get(i).startsWith("gr") || allFigures.get(i).startsWith("sc") ||
                allFigures.get(i).startsWith("pl") || allFigures.get(i).startsWith("ga") ||
                      allFigures.get(i).startsWith("fx")) {
                grFigures.add(allFigures.get(i));
            }
        }
        // "physical-figures" is flattened through toString in the same way, so it works whether it
        // holds a list or a comma-separated string.
        if(checks.get("physical-figures") != null) {
            temp = checks.get("physical-figures").toString().replace("[", "");
            temp = temp.replace("]", "");
            temp = temp.toLowerCase();
            String[] value = temp.split(", ");
            List<String> ptsFigures = new ArrayList<>(Arrays.asList(value));
            // No XML figures or an empty expected list ends the check without a report.
            if(pathvalue.getLength() == 0 || temp.isEmpty()) {
                return;
            }
            Long ptsFigureSize = ptsFigures.spliterator().estimateSize();
            List<String> ptsFiguresWithoutBuckets = new ArrayList<>();
            for(int i = 0; i < ptsFigureSize; i++) {
                // An expected number starting with a digit gets a "gr" prefix, as in
                // checkFigureFiles.
                if(Character.isDigit(ptsFigures.get(i).charAt(0))) {
                    ptsFiguresWithoutBuckets.add("gr"+ptsFigures.get(i));
                }else {
                    ptsFiguresWithoutBuckets.add(ptsFigures.get(i));
                }
            }
            Collections.sort(grFigures);
            Collections.sort(ptsFiguresWithoutBuckets);
            HashMap<String, String> hashmap = new HashMap<>();
            // Names are compared only when the expected count equals the count of all XML figures;
            // both lists are sorted first, so order is ignored.
            if(ptsFigureSize.equals(allFigureSize)
                        && !ptsFiguresWithoutBuckets.equals(grFigures)) {
                        // removeAll leaves the expected names that are absent from the XML, and
                        // each is reported with every "gr" removed. For example, XML gr1, gr2, fx1
                        // against expected "1, 3, fx1" leaves gr3, reported as "3".
                        ptsFiguresWithoutBuckets.removeAll(grFigures);
                for(int i = 0; i < ptsFiguresWithoutBuckets.size(); i++) {
                    String mesg = (String) figureMatchConfig.get("message");
                    hashmap.put("PTS_figure_match", ptsFiguresWithoutBuckets
                        .get(i).replace("gr", ""));
                    mesg = formatter.render(mesg, hashmap);
                    reportError("NOM-NP-021b",
                        (String) figureMatchConfig.get("type"), mesg, position);
                }
            }
        }
    }

    /**
     * Method for getting single instance of type NomChecker.
     *
     *
     * @throws IOException if the instance cannot be created
     */
    public static NomChecker getInstance() throws IOException {
        // Created on the first call and reused afterwards; config is loaded from the resource at
        // that first construction.
        if (instance == null) {
            instance = new NomChecker();
        }
        return instance;
    }
}
