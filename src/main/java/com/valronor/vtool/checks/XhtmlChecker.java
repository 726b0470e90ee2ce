package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;

import java.io.IOException;
import java.util.Map;

/**
 * This class checks for CPP document for the xhtml checks
 *
 */
public final class XhtmlChecker extends ResultReporter {
    private final Map<String, Object> xhtmlChecksConfig;

    private static XhtmlChecker xhtmlInstance;

    private XhtmlChecker() throws IOException {
        xhtmlChecksConfig = JsonUtils.loadResourceMap("config/xml/xhtml-checks.json");
    }

    /**
     * PseudoCode
     * Step 1: Check the combination of prefix and namespace in the configured table
     * Step 2: Report failure for each missing or mismatching prefix.
     *
     * @param namespaces
     * @param exceptions
     */
    public final void checkXhtmlNamespaces(final Map<String, String> namespaces, final Map<String, String> exceptions) {
        if (exceptions.containsKey("XHT501")) {
            return;
        }

        final Map<String, Object> defmap = ArgumentReader.asObjectMap(xhtmlChecksConfig.get("XHT501"));

        // Runs only when the exceptions map contains the "xhtml" key. An "XHT501" key suppresses
        // it instead.
        if (exceptions.containsKey("xhtml")) {
            final Map<String, String> xhtmlens = ArgumentReader.asStringMap(defmap.get("namespace"));
            String msg = defmap.get("message").toString();

            // Walks the configured prefixes, not the document's, so extra prefixes declared in the
            // document are never reported.
            for (String key : xhtmlens.keySet()) {
                String pmsg = msg.replace("[[prefix]]", key);

                if (!namespaces.containsKey(key)) {
                    reportError(defmap.get("id").toString(), defmap.get("type").toString(), pmsg, "1:1");
                    // A missing prefix is reported once. Skipping the comparison avoids a second
                    // report for the same prefix.
                    continue;
                }

                final String declaredUri = namespaces.get(key);
                if (!xhtmlens.get(key).equals(declaredUri)) {
                    reportError(defmap.get("id").toString(), defmap.get("type").toString(), pmsg, "1:1");
                }
            }
        }
    }

    /**
     * This creates single instance of Xhtml checker
     *
     * @return Instance of Xhtml checker
     * @throws IOException
     */
    public static XhtmlChecker getInstance() throws IOException {
        if (xhtmlInstance == null) {
            xhtmlInstance = new XhtmlChecker();
        }
        return xhtmlInstance;
    }
}
