package com.valronor.vtool;

import com.valronor.vtool.resources.RsaCipher;
import com.valronor.vtool.resources.XmlHelper;
import com.valronor.vtool.config.ConfigLoader;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class is for load the one of the severity level config file,
 * decrypt and parse this config file content as XML
 * and check its version.
 *
 */
public class SeverityConfigLoader
{
    /** Logger. */
    private static Logger LOG = LoggerFactory.getLogger(
        SeverityConfigLoader.class);
    /** root : Node */
    private Node root;
    /** configOutdated : boolean
     * checks config file is outdated or not*/
    public static boolean configOutdated = false;
    /**
     * Method loadConfig.
     *
     * @param systemProperty String : Key of the config file path among
     *                                System property.
     * @param prop String : content is the config content key name.
     * @param noConfigMsg String : no this config file message.
     * @param noVersion String : no version format message.
     * @param f XmlValidationFilter : XmlValidationFilter.
     * @throws Exception read, decrypt or parse of the config file fails.
     */
    public final void loadConfig(final String systemProperty,
            final String prop,
            final String noConfigMsg,
            final String noVersion,
            final XmlValidationFilter f) throws
         Exception
    {
        /** the config file does not exist logic */
        File file = new File(System.getProperty(systemProperty));
        // The system property must be set, since File rejects null. A missing file is queued as an
        // error with no rule code, and loading stops with root unset.
        if (!file.exists()) {
            LOG.info(noConfigMsg);
            f.addPendingError(noConfigMsg, "");
            return;
        }
        String filePath = System.getProperty(systemProperty);
        Document d;

        Element rootNode = null;
        if (filePath != null && (new File(filePath)).exists()) {
            String content = FileUtils.readFileToString(new File(filePath),
            		"UTF-8");
            RsaCipher rsa = new RsaCipher();
            // The file holds encrypted text, which is decrypted before being parsed as UTF-8 XML.
            content = rsa.decrypt(content);
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    content.getBytes("UTF-8"));
            XmlHelper.getInstance();
            d = XmlHelper.parse(stream);

            rootNode = d.getDocumentElement();
        }
        // root is kept even when the version check below fails, so getRootNode still returns it.
        root = rootNode;
        if (root != null) {
            XmlHelper.getInstance();
            String version = XmlHelper.getXPathValue("@version", root);
            if (version == null || version.isEmpty()) {
                LOG.info(noVersion);
                f.addPendingError(noVersion, "");
                return;
            }
            if (systemProperty.equalsIgnoreCase("severity.type.config")) {
                
                // Versions compare number by number. Letters are stripped and anything from ', ' on
                // is dropped. Example: 'v2.10' is newer than '2.9', and '3' equals '3.0'. Only the
                // severity type config is checked this way.
                String configVersionReq = ConfigLoader.getProperty(
                        "vtool.severity.conf.version")
                        .replaceAll("[a-zA-Z]", "").replaceFirst(", (.)+", "");
                String configVersionCheck =
                        version.replaceAll("[a-zA-Z]", "").replaceFirst(", (.)+", "");
                
                String[] reqParts = configVersionReq.trim().split("\\.");
                String[] chkParts = configVersionCheck.trim().split("\\.");
                int compare = 0;
                for (int i = 0; compare == 0 && i < Math.max(reqParts.length, chkParts.length); i++) {
                    compare = Integer.compare(i < chkParts.length ? Integer.parseInt(chkParts[i]) : 0,
                            i < reqParts.length ? Integer.parseInt(reqParts[i]) : 0);
                }
                
                // configOutdated is static and never reset here, so it stays true for later loads
                // in the process. The version is not published in that case.
                if (compare < 0) {
                    String outdatedConfigMsg = "The config file 'check_severity.conf'"
                            + " seems to be outdated version. Please deploy the latest version of config.";
                    f.addPendingError(outdatedConfigMsg, "");
                    configOutdated = true;
                } else {
                    System.setProperty(prop, version);
                }
            } else {
                System.setProperty(prop, version);
            }
        }
    }

    /**
     * Method getRootNode.
     *
     * @return Node - severity config root node.
     */
    public final Node getRootNode()
    {
        return root;
    }
}
