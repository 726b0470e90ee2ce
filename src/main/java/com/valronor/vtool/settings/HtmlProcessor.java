/*
 * Declares one validation entry point that returns an XmlValidationFilter report and may throw
 * I/O, SAX or ValidationException failures.
 */
package com.valronor.vtool.settings;

import com.valronor.vtool.ValidationException;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.report.FilesInfoXml;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public interface HtmlProcessor {
    /**
     * Implementations receive stylesheets, shared and option maps, a DOM node, an untyped
     * processing queue, a parser name, importer inputs, a filter target and a set of boolean mode
     * flags.
     */
    XmlValidationFilter validate(File stylesheets, Map<String, String> sharedConfig,
                                Node targetNode, Map<String, Object> configOptions, ArrayList processingQueue,
                                String parserName, boolean strictMode, boolean debugMode, String documentEncoding,
                                boolean enableLogging, File importerDoc, FilesInfoXml importerXml,
                                XmlHelper importerHelper, boolean importerOnly, File filterTarget,
                                boolean filtersEnabled, boolean strictFilters, boolean strictVariants, boolean strictFns, boolean strictRefs) throws IOException, SAXException, ValidationException;
}
