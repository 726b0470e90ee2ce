/*
 * Loads a JSON checklist from a bundled resource. When the vtool.apollo.config system property
 * names an existing file, that file is decrypted through RsaCipher and read into the checklist,
 * and the checklist is marked custom. validateRequest checks the command-line properties: at most
 * one apollo switch, the input file extension for each switch, and which companion arguments need
 * which switches. For non-default services with a custom config it also checks that the config has
 * a version and lists only known, configurable check ids. applyChecks then adds check ids from the
 * checklist to the properties map.
 */
package com.valronor.vtool.apollo;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.ValidationException;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.result.ResultReporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class ApolloValidator extends ResultReporter {
    
    /**
     * Parsed checklist holding the lists read here ("apollo-checks", "total-checks",
     * "non-config"), a "version" entry, and per-service lists keyed by the service value or by
     * switch names such as "ap-pc".
     */
    private Map<String, Object> checklist;
    
    /**
     * Set only after a config file is found, decrypted and read without error; while false,
     * validateRequest refuses any non-default service and getServiceChecks returns an empty list.
     */
    private boolean customConfig = false;
    
    private RsaCipher configDecoder;

    public ApolloValidator() throws IOException, ValidationException, Exception {
        // The bundled checklist is loaded first so it stays in use when no config file is given;
        // it is also passed as the target map to readInto.
        this.checklist = JsonUtils.loadResourceMap("config/apollo-checklist.json");
        String path = System.getProperty("vtool.apollo.config");
        
		if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                // Any failure in decryption or parsing is rethrown as one Exception naming the
                // path, so construction fails rather than leaving a half-read checklist.
                try {
                    this.configDecoder = new RsaCipher();
                    // The file content is treated as encrypted text, decrypted to a JSON string,
                    // and re-encoded as UTF-8 bytes because readInto takes a stream.
                    String content = FileUtils.readFileToString(new File(path), "UTF-8");
                    content = this.configDecoder.decrypt(content);
                    InputStream checklistStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
					this.checklist = JsonUtils.readInto(checklist, checklistStream);
                }
                catch (Exception e) {
                	throw new Exception("Error: Invalid JSON [" + path + "]: " + e.getMessage());
                }
                this.customConfig = true;
            }
        }
    }

    /**
     * Returns the same properties map with check ids added. For service "default" it adds the
     * "apollo-checks" list; otherwise it takes "total-checks", drops the ids the config lists for
     * that service, and adds the rest. Example: total-checks [A, B, C] with the service listing
     * [B] adds A and C. "apollo-service" must be present, since toString is called on it.
     */
    public final Map<String, Object> applyChecks(final Map<String, Object> properties) throws IOException {
    	if ("default".equals(properties.get("apollo-service").toString())) {
    		List<String> defaultChecks = ArgumentReader.asStringList(checklist.get("apollo-checks"));
            return addDefaultChecks(properties, defaultChecks);
		}
        if ((!this.customConfig) && ("default".equals(properties.get("apollo-service")))) {
            return properties;
        }
        List<String> officeIds = ArgumentReader.asStringList(checklist.get("total-checks"));
        // Empty unless a custom config is loaded, so without one every id in total-checks is
        // added.
        List<String> disabledIds = getServiceChecks(properties.get("apollo-service").toString());
        if (disabledIds != null) {
            List<String> customIds = officeIds;
            // The contains test means ids absent from the total list are skipped;
            // List.remove(Object) drops only the first matching entry.
            for (String customId : disabledIds) {
				if (customIds.contains(customId)) {
					customIds.remove(customId);
				}
            }
            officeIds = customIds;
        }
        return addDefaultChecks(properties, officeIds);
    }

    /**
     * Throws on the first broken rule, so the switch count and file type rules run before any
     * config check. "file" must be present in properties, and the config checks run only for a
     * service other than "default".
     */
    public final void validateRequest(final Map<String, Object> properties) throws Exception {
        String[] apolloArgs = { "ap-as", "ap-pc", "ap-aa", "ap-pf", "ap-tp", "ap-ap", "ap-cp", "ap-cs", "ap-st", "ap-nn", "ap-np", "ap-cpc" };
        int argsCount = 0;
		for (int i = 0; i < apolloArgs.length; i++) {
			// The pre-increment runs only for switches that are present, so the throw fires at the
			// second one found, e.g. ap-pc and ap-st given together.
			if (properties.containsKey(apolloArgs[i]) && ++argsCount == 2) {
				throw new Exception("Two apollo services cannot be enabled simultaneously!");
			}
        }
        // Lowercased so extension matching ignores case, e.g. "Item.XML" passes the XML rule.
        String fileName = properties.get("file").toString().toLowerCase();
		if ((properties.containsKey("ap-as") || properties.containsKey("ap-tp") || properties.containsKey("ap-cpc")) && !fileName.endsWith(".xml")) {
			throw new Exception("The preferred input file format for the switches -ap-as, -ap-cpc, -ap-tp, is XML");
        }
        if ((properties.containsKey("ap-pc") || properties.containsKey("ap-cp") || properties.containsKey("ap-cs") || properties.containsKey("ap-st") || properties.containsKey("ap-np") || properties.containsKey("ap-md")) && !fileName.endsWith(".pdf")) {
            throw new Exception("The preferred input file format for the switches -ap-pc, -ap-cp, -ap-cs, -ap-st, -ap-np, -ap-md, is PDF");
        }
        if ((properties.containsKey("ap-aa") || properties.containsKey("ap-ap") || properties.containsKey("ap-nn")) && (!(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith("tiff") || fileName.endsWith("tif") || fileName.endsWith("pdf") || fileName.endsWith(".eps")))) {
            throw new Exception("The preferred input file format for the switches -ap-aa, -ap-ap, -ap-nn, is either JPG/TIFF/EPS/PDF");
        }
        if ((properties.containsKey("gaimage")) && (!(properties.containsKey("ap-aa") || properties.containsKey("ap-ap") || properties.containsKey("ap-nn")))) {
            throw new Exception("gaimage argument without -ap-aa, -ap-ap and -ap-nn");
        }
        if ((properties.containsKey("assettype")) && (!(properties.containsKey("ap-nn") || properties.containsKey("ap-np") || properties.containsKey("ap-ap") || properties.containsKey("ap-aa") || properties.containsKey("ap-cp") || properties.containsKey("ap-cs") || properties.containsKey("ap-st")))) {
            throw new Exception("assettype argument without -ap-nn, -ap-np, -ap-ap, -ap-aa, -ap-cp, " + "-ap-cs and -ap-st");
        }
        if ((properties.containsKey("servicecall")) && (!(properties.containsKey("ap-np") || properties.containsKey("ap-cp") || properties.containsKey("ap-st") || properties.containsKey("ap-cpc") || properties.containsKey("vjson") || properties.containsKey("vgraph")))) {
            throw new Exception("servicecall argument without -ap-np,-ap-cp,-ap-cpc and -ap-st or -vjson and -vgraph");
        }
        if ((((properties.containsKey("ap-nn")) || (properties.containsKey("ap-np")) || (properties.containsKey("ap-ap")) || (properties.containsKey("ap-aa")) || (properties.containsKey("ap-cp")) || (properties.containsKey("ap-cs")) || (properties.containsKey("ap-st"))) && (!properties.containsKey("assettype")))) {
            throw new Exception("assettype argument is mandatory for -ap-nn, -ap-np, -ap-ap, -ap-aa, -ap-cp, " + "-ap-cs and -ap-st");
        }
		// Rejects the value "a" on ap-pc regardless of assettype, and on ap-np, ap-cp, ap-cs or
		// ap-st when assettype is MAIN.
		if (((properties.containsKey("ap-np")) && ("MAIN".equals(properties.get("assettype"))) && ("a".equals(properties.get("ap-np")))) || ((properties.containsKey("ap-cp")) && ("MAIN".equals(properties.get("assettype"))) && ("a".equals(properties.get("ap-cp")))) || ((properties.containsKey("ap-cs")) && ("MAIN".equals(properties.get("assettype"))) && ("a".equals(properties.get("ap-cs")))) || ((properties.containsKey("ap-st")) && ("MAIN".equals(properties.get("assettype"))) && ("a".equals(properties.get("ap-st")))) || ((properties.containsKey("ap-pc")) && ("a".equals(properties.get("ap-pc"))))) {
			throw new Exception("Item XML is mandatory for -ap-pc without assettype and -ap-np, -ap-cp, -ap-cs, " + "-ap-st with assettype MAIN");
        }
        // The default service needs no config, so validation ends here for it.
        if ("default".equals(properties.get("apollo-service"))) {
            return;
        }
        if (("default".equals(properties.get("apollo-service"))) || (this.customConfig)) {
            String versionEntry;
			// Reads the version as a string and treats a missing or empty entry as an invalid
			// config.
			if ((versionEntry = this.checklist.get("version") == null ? null : this.checklist.get("version").toString()) == null || versionEntry.isEmpty()) {
				throw new Exception("Invalid apollo config version.");
            }
            // Stored as a system property so other code in the same JVM can read the config
            // version.
            System.setProperty("apollo.config.version", versionEntry);
            List<String> defaultChecks = ArgumentReader.asStringList(this.checklist.get("total-checks"));
            List<String> nonConfigChecks = ArgumentReader.asStringList(this.checklist.get("non-config"));
			// Every id a service lists in the config must appear in "total-checks" and must not
			// appear in "non-config"; services with no list are skipped.
			for (String service : apolloArgs) {
				List<String> specifics;
				if ((specifics = ArgumentReader.asStringList(this.checklist.get(service))) != null) {
					for (String checkId : specifics) {
						if (!defaultChecks.contains(checkId)) {
							throw new Exception("Check_id '" + checkId + "' mentioned in apollo configuration is INVALID.");
                        }
						if (nonConfigChecks.contains(checkId)) {
							throw new Exception("Error: Check_id '" + checkId + "' mentioned in apollo configuration is INVALID.");
                        }
                    }
                }
            }
        }
        else {
            // Reached for a non-default service when no custom config was loaded.
            throw new Exception("Apollo config file missing.");
        }
    }

    /**
     * Returns a new empty list for "default" or when no custom config is loaded; otherwise
     * whatever asStringList yields for the config entry under the given key.
     */
    public final List<String> getServiceChecks(String assetType) {
        if ("default".equals(assetType)) {
            return new ArrayList<String>();
        }
        if (this.customConfig) {
            return ArgumentReader.asStringList(this.checklist.get(assetType));
        }
        return new ArrayList<String>();
    }

    /**
     * Mutates and returns the same map, so callers see the additions through either reference;
     * each new id gets the marker value "apollo".
     */
    private static Map<String, Object> addDefaultChecks(final Map<String, Object> properties, final List<String> checks) {
		for (String c : checks) {
			// put the check only if it is not already added
			if (!properties.containsKey(c)) {
				properties.put(c, "apollo");
			}
        }
        return properties;
    }

}
