/*
 * Checks an item XML against a JSON service manifest. The most recent service output in the JSON,
 * chosen by its prov:generatedAtTime, supplies a list of paths. Each node the configured pattern
 * selects in the item has its path tested against that list with anyEndsWith, and a failing node
 * is reported with its position. The NOMAS002 rule comes from a bundled config that the lazily
 * created singleton loads once.
 */
package com.valronor.vtool.checks2;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.result.ResultReporter;
import com.valronor.util.JsonExtractor;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AutoStructureCheck extends ResultReporter {
    
    private final Map<String, Object> structureConfig;
    
    private final XmlHelper xmlUtil;
    
    private static AutoStructureCheck instance;

    private AutoStructureCheck() throws IOException {
        structureConfig = JsonUtils.loadResourceMap("config/apollo/auto-structure.json");
        xmlUtil = XmlHelper.getInstance();
    }
    
    /**
     * Returns quietly when vars holds the key NOM-AS-002, when no JSON path is given, or when
     * there is no item. A JSON file that fails to read or parse is reported under "Json-parser"
     * rather than thrown.
     */
    public final void checkStructure(final String jsonPath, final Node item, final Map<String, String> vars) throws IOException {
        if (vars.containsKey("NOM-AS-002")) {
            return;
        }
        else {
            if ("".equals(jsonPath) || jsonPath == null) {
                return;
            }
            if (item == null) {
                return;
            }
        }
        Map<String, String> rule = ArgumentReader.asStringMap(structureConfig.get("NOMAS002"));
        Object json;
        try {
            String content = FileUtils.readFileToString(new File(jsonPath), "UTF-8");
            json = JsonExtractor.parse(content);
        }
        catch (Exception e) {
            reportError("Json-parser", "ERROR", e.getMessage());
            return;
        }
        List<String> genTimes = (List<String>) JsonExtractor.read(json, "$..mnf:hasServiceOutput[*].prov:generatedAtTime");
        List<Instant> ins = new ArrayList<Instant>();
        for (String time : genTimes) {
            // Instant.parse expects ISO-8601 instant text; other forms throw
            // DateTimeParseException, which is not caught here.
            ins.add(Instant.parse(time));
        }
        // index of the most recent service output
        int ridx = 0;
		// The <= comparison lets a later equal time win, so for times [t1, t3, t3] ridx ends at 2;
		// with no outputs ridx stays 0.
		for (int i = 0; i < ins.size(); i++) {
			if (ins.get(ridx).compareTo(ins.get(i)) <= 0) {
				ridx = i;
			}
        }
        // The %*% placeholder in the rule's json-path is replaced by the chosen output index, e.g.
        // ridx 2 puts "2" in its place.
        List<String> paths = (List<String>) JsonExtractor.read(json, rule.get("json-path").replace("%*%", String.valueOf(ridx)));
        NodeList nList = XmlHelper.selectNodes(rule.get("pattern"), item);
        int length = nList.getLength();
        for (int i = 0; i < length; i++) {
            String path = XmlHelper.selectValue(rule.get("sub-pattern"), nList.item(i));
            String position = XmlHelper.selectValue(rule.get("position-pattern"), nList.item(i));
            if (!ArgumentReader.anyEndsWith(path, paths)) {
                reportError(rule.get("id"), rule.get("type"), rule.get("message"), position);
            }
        }
    }

    /**
     * Creates the single instance on the first call, which is when the config is loaded; later
     * calls return the same object.
     */
    public static AutoStructureCheck getInstance() throws IOException {
		if (instance == null)
			instance = new AutoStructureCheck();
        return instance;
    }

}
