/*
 * Runs copyedit checks on article text fragments and on the article XML. Each rule's pattern,
 * sub-pattern, tag-name list, message template and type come from a JSON resource map keyed by
 * rule code. Callers pass the text under test, the list of enclosing or core tags, a location
 * string and a suppressions map. A rule is skipped when its code is suppressed or when any listed
 * tag is present. Otherwise matches are reported through the inherited reportError. Message
 * templates get a quoted context excerpt in place of [[textFragment]], built by contextSnippet. A
 * single instance is created lazily by getInstance.
 */
package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of copyedit checker(CED)
 */
public final class CopyeditChecks extends ResultReporter {
    /**
     * Rule code to rule settings, loaded from the JSON resource in the constructor and never
     * reloaded.
     */
    private final Map<String, Object> config;
    private static CopyeditChecks instance;
    /**
     * Per-instance XML parser used by checkLocatorSpacing.
     */
    private XmlHelper parser = new XmlHelper();

    private CopyeditChecks() throws IOException {
        config = JsonUtils.loadResourceMap("config/xml/copyedit-checks.json");
    }


    /**
     * Picks the "french-article" settings only when articleLanguage is exactly "fr". A null or any
     * other language uses "non-french-article". Both share the top-level message and type.
     */
    public final void checkArticleLanguage(
            final String articleLanguage, final String text,
            final List<String> textList, final String SubPatternlocation, final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("CED501a")) {
            return;
        }
        final Map<String, Object> ced501a = ArgumentReader.asObjectMap(config.get("CED501a"));
        final String type = ced501a.get("type").toString();
        final String message = ced501a.get("message").toString();
        if (articleLanguage != null && articleLanguage.equals("fr")) {// French articles
            reportPatternMatches(text, textList, SubPatternlocation,
                    ArgumentReader.asObjectMap(ced501a.get("french-article")), message, "CED501a", type);
        } else {// Non-French articles
            reportPatternMatches(text, textList, SubPatternlocation,
                    ArgumentReader.asObjectMap(ced501a.get("non-french-article")), message, "CED501a", type);
        }
    }


    /**
     * The CED501b settings map is itself the details map, so its pattern, tag-name and sub-pattern
     * sit at the top level.
     */
    public final void checkFragmentPattern(final String text, final List<String> textList, final String SubPatternlocation,
                                           final Map<String, String> suppressions) {
        if (suppressions.containsKey("CED501b")) {
            return;
        }
        final Map<String, Object> ced501b = ArgumentReader.asObjectMap(config.get("CED501b"));
        final String type = ced501b.get("type").toString();
        final String message = ced501b.get("message").toString();
        reportPatternMatches(text, textList, SubPatternlocation, ced501b, message, "CED501b", type);

    }


    /**
     * Re-parses the whole file on each call. A locator counts only if it begins or ends with a
     * literal space character; tabs or newlines are not caught.
     */
    public final void checkLocatorSpacing(final Map<String, String> suppressions, File xmlArticleFile) throws ParserConfigurationException,
            IOException, SAXException {
        if (suppressions.containsKey("CED516")) {
            return;
        }
        Document document = parser.parse(xmlArticleFile);
        // Selects the locator attribute of link elements in any namespace, anywhere below the
        // root.
        final NodeList locatorList = XmlHelper.selectNodes("descendant::*:link/@locator", document.getDocumentElement());
        for (int i = 0; i < locatorList.getLength(); i++) {
            final String locatorVal = locatorList.item(i).getTextContent();
            if (locatorVal.startsWith(" ") || locatorVal.endsWith(" ")) {
                final String message = "Attribute ce:link/@locator may not begin or end with a space.";
                // The index in the location is the zero-based position among all selected
                // locators, not among link elements.
                reportError("CED516", "ERROR", message, "ce:link[" + i + "]/@locator");
            }
        }
    }


    /**
     * text is the text under test. It must fully match the details' "pattern", and
     * textList must hold none of the "tag-name" tags. Then every "sub-pattern" match is reported
     * separately, with [[textFragment]] replaced by its context.
     */
    private void reportPatternMatches(
            final String text, final List<String> textList, final String SubPatternlocation,
            final Map<String, Object> details,
            final String message, final String checkID, final String type
    ) {
        // The full-text pattern acts as a gate. Finding any tag-name entry in textList cancels the
        // rule for this text.
        if (text.matches(details.get("pattern").toString()) && !ArgumentReader.containsAny(textList, ArgumentReader.asStringList(details.get("tag-name")))) {
            String SubPattern = details.get("sub-pattern").toString();
            Pattern pattern = Pattern.compile(SubPattern);
            Matcher matcher = pattern.matcher(text);
            // Each find resumes after the previous match, so every non-overlapping sub-pattern hit
            // yields its own error.
            while (matcher.find()) {
                String textFragment = matcher.group();
                // contextSnippet locates the first occurrence of the fragment, so repeated
                // identical matches all show the same context.
                String issueComment = contextSnippet(textFragment, text);
                reportError(checkID, type, message.replace("[[textFragment]]", issueComment), SubPatternlocation);
            }
        }
    }


    /**
     * Reports once, with no fragment substitution, when the whole text matches the pattern and no
     * allowed tag is in coreTagList.
     */
    public final void checkPatternTag(
            final String text,
            final List<String> coreTagList,
            final String lineLocation,
            final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("CED502")) {
            return;
        }
        final Map<String, Object> ced502 = ArgumentReader.asObjectMap(config.get("CED502"));
        String pattern = ced502.get("pattern").toString();
        final List<String> allowedTags = ArgumentReader.asStringList(ced502.get("tag-name"));
        if (text.matches(pattern) && !ArgumentReader.containsAny(coreTagList, allowedTags)) {
            String message = ced502.get("message").toString();
            reportError("CED502", ced502.get("type").toString(), message, lineLocation);
        }
    }


    /**
     * corresponding is unboxed in the condition, so a null value throws NullPointerException. The
     * rule fires only when it is true.
     */
    public final void checkOptionalTag(
            final Boolean corresponding, final String startingTag, final List<String> parentList,
            final String location, final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("CED508")) {
            return;
        }
        final Map<String, String> ced508 = ArgumentReader.asStringMap(config.get("CED508"));
        String pattern = ced508.get("pattern");
        // startingTag must match the pattern in full, and no parent may be in the tag-name list.
        if (corresponding && startingTag.matches(pattern) && !ArgumentReader.containsAny(parentList, ArgumentReader.asStringList(ced508.get("tag-name")))) {
            String message = ced508.get("message").toString();
            reportError("CED508", ced508.get("type").toString(), message, location);
        }
    }


    /**
     * Runs two passes when no excluded parent tag is present. The first is a comma-form test
     * always reported as Genbank. The second checks each configured database's name and code
     * pattern and reports the first hit per database.
     */
    public final void checkDatabaseReferences(
            final String textString,
            final List<String> parentList,
            final String location,
            final Map<String, String> suppressions
    ) {
        if (suppressions.containsKey("CED511")) {
            return;
        }
        final Map<String, Object> ced511 = ArgumentReader.asObjectMap(config.get("CED511"));
        final List<String> parentTagList = ArgumentReader.asStringList(ced511.get("tag-name"));
        if (!ArgumentReader.containsAny(parentList, parentTagList)) {
            String startPattern = ced511.get("pattern").toString();
            String commaIssue = ArgumentReader.findFirst(startPattern, textString);
            // sub-pattern is a list. Entry 0 is the accepted form of the found text, and entry 1
            // locates the fragment to quote.
            final List<String> commaPattern = ArgumentReader.asStringList(ced511.get("sub-pattern"));
            if (commaIssue != null && !commaIssue.isEmpty()// NPE check.
                    && !commaIssue.matches(commaPattern.get(0))) {
                String textFragment = ArgumentReader.findFirst(commaPattern.get(1), textString);
                if (!textFragment.isEmpty()) {
                    String description = contextSnippet(textFragment, textString);
                    // In this first pass the database name placeholder is always filled with the
                    // literal "Genbank".
                    String message = ced511.get("message").toString().replace("[[db-name]]", "Genbank").replace("[[textFragment]]", description);
                    reportError("CED511", ced511.get("type").toString(), message, location);
                }
            }
            Map<String, Object> dbRefs = ArgumentReader.asObjectMap(ced511.get("databases"));
            String dbStartPattern = dbRefs.get("pattern").toString();
            // Unchecked cast: the "checks" entry must be a list of string maps, each holding
            // db-name and code-pattern.
            List<Map<String, String>> checks = (List<Map<String, String>>) dbRefs.get("checks");
            for (Map<String, String> check : checks) {
                String dbName = check.get("db-name");
                String codePattern = check.get("code-pattern");
                // An entry missing either field is skipped silently.
                if (dbStartPattern != null && dbName != null && codePattern != null) {
                    // Placeholders use single brackets here. With a pattern
                    // "[db-name]:\s*[code-pattern]", a db-name "PDB" and a code-pattern "\d\w{3}",
                    // the regex becomes "PDB:\s*\d\w{3}".
                    String regexPattern = dbStartPattern.replace("[db-name]", dbName).replace("[code-pattern]", codePattern);
                    Matcher matcher = ArgumentReader.compileMatcher(regexPattern, textString);
                    // Only the first match for each database is reported, even if the text
                    // contains more.
                    if (matcher.find()) {
                        String textFragment = matcher.group();
                        textFragment = contextSnippet(textFragment, textString);
                        String message = ced511.get("message").toString().replace("[[db-name]]", dbName).replace("[[textFragment]]", textFragment);
                        reportError("CED511", ced511.get("type").toString(), message, location);
                    }
                }
            }
        }
    }


    /**
     * Builds a quote of the fragment with up to 10 characters of context on each side. For the
     * text "The accession AB123456 was used" and the fragment "AB123456", the left context "The
     * accession " is cut to "accession ". The result is ("...accession AB123456 was used...").
     */
    private static String contextSnippet(
            final String textFragment,
            final String fullString
    ) {
        // Null or empty input yields an empty string, which then replaces [[textFragment]] with
        // nothing.
        if (textFragment == null || "".equals(textFragment) || fullString == null || "".equals(fullString)) {
            return "";
        }
        // The fragment must occur in fullString. Otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String leftString = fullString.substring(0, fullString.indexOf(textFragment));
        leftString = leftString.length() > 10 ? leftString.substring(leftString.length() - 10, leftString.length()) : leftString;
        String rightString = fullString.substring(fullString.indexOf(textFragment) + textFragment.length());
        rightString = rightString.length() > 10 ? rightString.substring(0, 10) : rightString;

        StringBuilder sb = new StringBuilder();
        // The ellipsis is added whenever a side is non-empty, even when that side was not
        // shortened.
        sb.append("".equals(leftString) ? "(\"" : "(\"...");
        sb.append(leftString);
        sb.append(textFragment);
        sb.append(rightString);
        sb.append("".equals(rightString) ? "\")" : "...\")");

        return sb.toString();
    }


    /**
     * Lazy creation without synchronization; the first call triggers the JSON load.
     */
    public static CopyeditChecks getInstance() throws IOException {
        if (instance == null) {
            instance = new CopyeditChecks();
        }
        return instance;
    }
}
