/*
 * Reads the classpath resource config/vtool.properties once, at class initialization, and serves
 * its entries through a static lookup. An I/O error while loading is only logged, so lookups see
 * whatever was read.
 */
package com.valronor.vtool.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {
    private static Logger log = LoggerFactory.getLogger(ConfigLoader.class);
    private static final Properties properties;
    private static InputStream stream;

    static {
        properties = new Properties();
        stream = null;
        ClassLoader classLoader = ConfigLoader.class.getClassLoader();
        stream = classLoader.getResourceAsStream("config/vtool.properties");
        try {
            properties.load(stream);
        } catch (IOException e) {
            log.error("Configuration Error", e);
        } finally {
            // Closing in finally releases the stream whether or not loading succeeded.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error("Configuration Error", e);
                }
            }
        }
    }

    /**
     * Returns null for keys absent from the file.
     */
    public static String getProperty(String str) {
        return properties.getProperty(str);
    }

}
