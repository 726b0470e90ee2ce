/*
 * Builds a map of metadata values from one XML file, driven by a JSON resource that gives each
 * output key a type and an XPath pattern. getInstance creates the single extractor, which loads
 * that resource once, and extract checks the path before handing off to parseDocument. A "string"
 * entry stores the selected text, a "list" entry stores the text of every matched node, and empty
 * or missing matches store nothing. The first call that reaches parsing fills the cache, and each
 * later call naming an existing file returns that same map, whatever file it names.
 */
package com.valronor.vtool.pts;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.vtool.validation2.DocumentParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PtsMetadataExtractor extends ResultReporter {
    private static PtsMetadataExtractor instance;
    
    /**
     * Maps each output key to a settings map; parseDocument reads its "type" and, for every key
     * but article-number, its "pattern".
     */
    private final Map<String, Object> ptsInfo;
    private final XmlHelper xpath = XmlHelper.getInstance();
    /**
     * Null until the first parse; afterwards it is returned as is, so one instance serves one
     * input document.
     */
    private Map<String, Object> cache = null;
    private DocumentParser documentParser;

    private PtsMetadataExtractor() throws IOException{
        this.ptsInfo = JsonUtils.loadResourceMap("config/pts/pts-info.json");
    }
    
    public final Map<String, Object> extract(final String filePath, File pts) {
        if(filePath == null || filePath.isEmpty()) {
            // A null or empty path gives null and leaves the cache untouched.
            return null;
        }
        return this.parseDocument(new File(filePath), pts);
    }
    
    private Map<String, Object> parseDocument(final File file, File pts) {
        if(!file.exists()) {
            // Checked before the cache, so a missing file gives null even after a cached parse.
            return null;
        }
        
        if(this.cache != null) {
            return this.cache;
        }
        
        // The cache is set before parsing, so when parsing fails the returned map is empty or
        // partly filled and is still reused by later calls.
        this.cache = new HashMap<>();
        try {
            documentParser = new DocumentParser();
            final Document document = documentParser.parseFileWithOptions(file, true);
            final Map results = this.cache;
            this.ptsInfo.entrySet().stream()
                .map((pair) -> pair)
                .forEach((entry) -> {
                    final String key = entry.getKey();
                    final Map value = ArgumentReader.asStringMap(entry.getValue());
                    String msg;
                    NodeList nodes;
                    StringBuilder xpathExpr = new StringBuilder();
                    // An entry whose type is neither "string" nor "list" adds nothing.
                    if (((String)value.get("type")).equals("string")) {
                        // Fetch the pii from the PTS file and use it to find the article-number
                        if (key.equals("article-number")) {
                            String articleNumber = "";
                            try {
                                // The pii is read from the separate pts file; if that parse fails,
                                // articleNumber stays empty and the row predicate below compares
                                // pii with an empty string.
                                articleNumber = XmlHelper.selectString("descendant::*:item-info/*:pii", documentParser.parseFileWithOptions(pts, true).getDocumentElement());
                            } catch (ParserConfigurationException | SAXException | IOException ex) {
                                ex.printStackTrace();
                            }
                            xpathExpr.append("//order/item-info/article-number|");
                            // Union of the order's own article-number and the article-number of
                            // the issue row whose pii equals the value read above, e.g. pii S0001
                            // gives row[pii = 'S0001'].
                            xpathExpr.append("//order/issue-info/issue-content/row[pii = '".concat(articleNumber).concat("']/article-number"));
       
                        } else {
                            xpathExpr.append((String)value.get("pattern"));
                        }
                        msg = XmlHelper.selectString(xpathExpr.toString(), document.getDocumentElement());
                        // Null or empty results add no key, so callers see the key missing rather
                        // than an empty value.
                        if (msg != null && !msg.isEmpty()) {
                            results.put(key, msg);
                        }
                    } else if (((String)value.get("type")).equals("list") && (nodes = XmlHelper.selectNodes((String)value.get("pattern"), document.getDocumentElement())) != null && nodes.getLength() > 0) {
                        // Reached only for a "list" entry with at least one matching node; texts
                        // are kept in the order selectNodes returns them.
                        final List values = new ArrayList<String>();
                        final int len = nodes.getLength();
                        int i = 0;
                        while (i < len) {
                            values.add(nodes.item(i).getTextContent());
                            ++i;
                        }
                        results.put(key, values);
                    }
                });
        }
        catch (ParserConfigurationException | SAXException | IOException | RuntimeException ex) {
            // Failures are recorded under "Parser|" plus the file path with type ERROR, which
            // severityOverride may replace; the cache is still returned.
            this.reportError("Parser|" + file.toString(), "ERROR", ex.getMessage());
        }
        catch (Exception ex) {
            this.reportError("Parser|" + file.toString(), "ERROR", ex.getMessage());
        }
        return this.cache;
    }

    /**
     * Lazily creates the one extractor; an IOException from loading the JSON resource propagates
     * and leaves instance null, so a later call tries again.
     */
    public static PtsMetadataExtractor getInstance() throws IOException {
        if (PtsMetadataExtractor.instance == null) {
            PtsMetadataExtractor.instance = new PtsMetadataExtractor();
        }
        return PtsMetadataExtractor.instance;
    }
    
}
