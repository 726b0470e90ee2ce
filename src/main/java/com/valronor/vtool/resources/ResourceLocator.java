package com.valronor.vtool.resources;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;

/**
 * Paths into the vtool resource folder: the folder named by the system property
 * "vtool.resources", or else "vtool-resources" beside the jar (or the classes folder).
 */
public final class ResourceLocator {

  private static final String FOLDER_PROPERTY = "vtool.resources";

  private static final String FOLDER_NAME = "vtool-resources";

  private static final String CATALOG = "catalog.xml";

  private ResourceLocator() {
  }

  /**
   * Path of the XML catalog, the value for xml.catalog.files.
   */
  public static String getCatalogPath() {
    return getResourcePath(CATALOG);
  }

  /**
   * Absolute path of a file or folder in the resource folder; it need not exist.
   */
  public static String getResourcePath(final String name) {
    return new File(getFolder(), name).getAbsolutePath();
  }

  public static String resolvePath(final String name) {
    return getResourcePath(name);
  }

  public static String locate(final String name) throws UnsupportedEncodingException {
    return getResourcePath(name);
  }

  private static File getFolder() {
    String folder = System.getProperty(FOLDER_PROPERTY);
    if (folder != null && !folder.isEmpty()) {
      return new File(folder);
    }
    CodeSource codeSource = ResourceLocator.class.getProtectionDomain().getCodeSource();
    URL location = codeSource == null ? null : codeSource.getLocation();
    if (location == null) {
      return new File(FOLDER_NAME);
    }
    File code = new File(URLDecoder.decode(location.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
    return new File(code.getParentFile(), FOLDER_NAME);
  }
}
