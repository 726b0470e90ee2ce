/*
 * Decrypts a JSON file named by the system property vtool.gba.config with RsaCipher, parses it
 * into one static map, and answers lookups against it. All state is static and shared by every
 * caller. load must succeed before the lookups, since each public getter returns an empty list or
 * map while the loaded flag is false. getSkipCheckIds walks three levels (category, then config
 * key, then archive type), and a "SKIP-ALL" flag at either upper level, or "ALL" as a list's first
 * entry, switches to the ALL-SKIP-CHECKID list.
 */
package com.valronor.vtool.gba;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.RsaCipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class GbaConfig {
	private static Map<String, Object> config = new HashMap<>();
    /**
     * Set only after decryption and parsing succeed; a failed later load leaves it at its earlier
     * value.
     */
    private static boolean loaded = false;
    private static RsaCipher jsonHelper;

    public static void load() throws IOException, ValidationException, Exception {
        String configFileName;

        // An unset or empty property, or a path that does not exist, fails before any reading or
        // decryption is attempted.
        if ((configFileName = System.getProperty("vtool.gba.config")) == null || configFileName.isEmpty() || !(new File(configFileName)).exists()) {
            throw new Exception("GBA config file missing.");
        }
        try {
        	jsonHelper = new RsaCipher();
        	String content = FileUtils.readFileToString(new File(configFileName), "UTF-8");
        	String json = jsonHelper.decrypt(content);
        	ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes("UTF-8"));
        	config = JsonUtils.readInto(config, in);
        } catch (Exception ex) {
            throw new Exception("Error: Invalid JSON [" + configFileName + "]: " + ex.getMessage());
        }

        loaded = true;
    }
    
    public static List<String> getSkipCheckIds(String category, String confKey, String arcTypeName) throws Exception {
        /*
         * Retrieve list of skip check ids and returns list
         */

        if(loaded) {
            Object obj;
            Map<String, Object> topMap;
            // Category, config key and archive type are all upper-cased before lookup, so the JSON
            // keys must be upper case to match.
            if ((obj = config.get(category.toUpperCase())) == null) {
                return new ArrayList<String>();
            } else if ((topMap = ArgumentReader.asObjectMap(obj)) == null) {
                return new ArrayList<>();
            }

            // Example: with config {"QC":{"SKIP-ALL":"yes"}}, a call with category "qc" returns
            // the ALL-SKIP-CHECKID list without looking at confKey or arcTypeName.
            if(isSkipAll(topMap)) {
                return getAllSkipIds();
            }

            Map<String, Object> envMap;
            if ((envMap = ArgumentReader.asObjectMap(topMap.get(confKey.toUpperCase()))) == null) {
                return new ArrayList<>();
            } else if(isSkipAll(envMap)) {
                return getAllSkipIds();
            }

            // arcTypeName must be non-null; an empty one falls back to the CONVENTIONAL entry.
            if (arcTypeName.isEmpty()) {
                arcTypeName = "CONVENTIONAL";
            }

            Object eval;
            if ((eval = envMap.get(arcTypeName.toUpperCase())) == null) {
                return new ArrayList<String>();
            }
            List<String> list = null;
            if ((list = ArgumentReader.asStringList(eval)) == null) {
                return new ArrayList<>();
            }
            // Only the first element is tested, case-sensitively, so ["X","ALL"] is returned as it
            // stands.
            if(!list.isEmpty() && list.get(0).equals("ALL")) {
                return getAllSkipIds();
            } else {
                return list;
            }
        } else
            return new ArrayList<String>();
    }

    public static Map<String, Object> getXmlConfig() {
    	Map<String, Object> map = new HashMap<String, Object>();
        if(loaded) {
        	map = ArgumentReader.asObjectMap(config.get("GBA-XML005"));
            return map;
        } else {
            return map;
        }
    }
    
    public static List<Object> asList(Object object) {
        List<Object> list = new ArrayList<Object>();
        if(loaded) {
            // Once loaded, this hands back the same list object, or null for a non-list; before
            // loading it returns an empty list.
            list = object instanceof List ? (List)object : null;
            return list;
        } else {
            return list;
        }
    }

    /**
     * Flattens the string lists under key into one list, e.g. {"A":["p","q"],"B":["r"]} gives p, q
     * and r, with duplicates kept.
     */
    public static List<String> getValuesForKey(String key) {
        Map<String, Object> valueMap = new HashMap<String,  Object>();
        List<String> list = new ArrayList<String>();
        if(loaded) {
            Object obj;
            Map<String, Object> topMap;
            if ((topMap = ArgumentReader.asObjectMap(config.get(key))) != null) {

                // The values of every entry are collected into list.
                for (Map.Entry<String, Object> m : topMap.entrySet()) {
                    obj = m.getValue();
                    List<String> strValues = new ArrayList<String>();
                    if(loaded)
                        strValues = ArgumentReader.asStringList(obj);
                    // Entries whose value does not convert to a string list are skipped.
                    if (strValues != null)
                        list.addAll(strValues);
                }
            }
            return list;
        } else {
            return list;
        }
    }
    
    public static Map<String, Object> asMap(Object object) {
    	Map<String, Object> mapObj = new HashMap<String,  Object>();
        if(loaded) {
            mapObj = ArgumentReader.asObjectMap(object);
            return mapObj;
        } else {
            return mapObj;
        }
    }
    
    public static Map<String, Object> getMapForKey(String key) {
    	Map<String, Object> map = new HashMap<String, Object>();
        if(loaded) {
        	map = ArgumentReader.asObjectMap(config.get(key));
            return map;
        } else {
            return map;
        }
    }

    private static List<String> getAllSkipIds() {
        return ArgumentReader.asStringList(config.get("ALL-SKIP-CHECKID"));
    }

    private static boolean isSkipAll(Map<String, Object> map) {
        // Only the exact text "yes" counts, so "YES" or a JSON true, whose toString is "true",
        // does not skip anything.
        if(map != null && map.get("SKIP-ALL") != null && map.get("SKIP-ALL").toString().equals("yes")) {
            return true;
        }
        return false;
    }
}
