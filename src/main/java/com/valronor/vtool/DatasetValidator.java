package com.valronor.vtool;

import com.valronor.vtool.fingerprint.FileScanner;
import com.valronor.vtool.result.ResultReporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatasetValidator extends ResultReporter {
    private XPath xpath;
    static Map<String, String> cachedValues;
    /**
     * Shared by all instances and keyed by item folder; it must be filled before the page checks
     * run.
     */
    private static Map<String, String> articleNumbers;
    private boolean ewxocsMode = false;
    private boolean ewXcrFormat = false;
    private boolean satelliteMode = false;
    private static final String copyrightInappropriateRegEx = "(unknown|full-transfer|joint|society|crown|limited-transfer|other)";
    private static final String generalCopyrightRegEx = "(unknown|full-transfer|joint|society|us-gov|crown|limited-transfer|other)";

    private void checkCopyright(Node xmpDescNode, Map<String, String> trackingData, Map<String, String> returnedErrors,
                                Map<String, String> ignoredList, String copyrightYearType, String xmpID) {
        checkCopyrightMissing(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightInappropriate(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightYear(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCrownStatement(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
        checkCopyrightText(ignoredList, trackingData, xmpDescNode, returnedErrors, xmpID, copyrightYearType);
    }

    private void checkCopyrightMissing(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                       Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654a") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        // matches needs a full-string match, so only the listed type names pass. Empty XMP text
        // counts as missing.
        if (copyrightTypeTRK.matches(generalCopyrightRegEx) && "".equals(copyrightXMP)) {
            returnedErrors.put("XMP property 'prism:copyright' is missing.<" + xmpID + ">", "warning:XMP654a");
        }
    }

    private void checkCopyrightInappropriate(Map<String, String> ignoredList, Map<String, String> trackingData,
                                             Node xmpDescNode, Map<String, String> returnedErrors, String xmpID,
                                             String copyrightYearType) {
        if (ignoredList.containsKey("XMP654b") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        // Flags a us-gov item whose statement starts with ©, a space or no-break space and a
        // four-digit year, such as "© 2020 Some Publisher".
        if (copyrightTypeTRK.matches("us-gov") && !"".equals(copyrightXMP) && copyrightXMP.matches("(©(\\xA0| )\\d{4}(.)*)")) {
            returnedErrors.put("XMP property 'prism:copyright' contains inappropriate content.<" + xmpID + ">",
                    "warning:XMP654b");
        }
    }

    private void checkCopyrightYear(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                    Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654c") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightYearTRK = trackingData.get(copyrightYearType + "_copyrightYear");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        if (copyrightTypeTRK.matches(copyrightInappropriateRegEx) && !"".equals(copyrightXMP)
                && ((copyrightTypeTRK.matches("crown") && !copyrightXMP.matches(".*©(\\xA0| )".concat(copyrightYearTRK).concat(
                ".*"))) || (!copyrightTypeTRK.matches("crown") && !copyrightXMP.matches("©(\\xA0| )".concat(copyrightYearTRK).concat(
                ".*"))))) {
            returnedErrors.put("XMP property 'prism:copyright' is either inappropriate or has incorrect year.<"
                    + xmpID + ">", "warning:XMP654c");
        }
    }

    private void checkCrownStatement(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                     Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654d") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        // Empty text is left to XMP654a; this only judges a statement that is present.
        if (copyrightTypeTRK.matches("crown") && !"".equals(copyrightXMP) && !copyrightXMP.startsWith("Crown Copyright")) {
            returnedErrors.put("XMP property 'prism:copyright' statement is inappropriate.<" + xmpID + ">",
                    "warning:XMP654d");
        }
    }

    private void checkCopyrightText(Map<String, String> ignoredList, Map<String, String> trackingData, Node xmpDescNode,
                                    Map<String, String> returnedErrors, String xmpID, String copyrightYearType) {
        if (ignoredList.containsKey("XMP654e") || trackingData == null) {
            return;
        }
        String copyrightTypeTRK = trackingData.get(copyrightYearType + "_copyrightType");
        String copyrightTextTRK = trackingData.get(copyrightYearType + "_copyrightText");
        String copyrightXMP = evaluateString("*:xmp-copyright", xmpDescNode);
        // The XMP text is escaped before comparison, so the tracking text is expected in escaped
        // form: "A & B" becomes "A &amp; B". & must be replaced first, or the & of &quot; would be
        // escaped again. Empty tracking text always flags.
        if (copyrightTypeTRK.matches("(full-transfer|joint|society|limited-transfer|other)") && !"".equals(copyrightXMP)
                && (!copyrightXMP.replace("&", "&amp;").replace("\"", "&quot;").contains(copyrightTextTRK)
                || copyrightTextTRK.isEmpty())) {
            returnedErrors.put("XMP property 'prism:copyright' statement is inappropriate.<" + xmpID + ">",
                    "warning:XMP654e");
        }
    }

    private Map<String, String> checkIssueSupplement(String xmpName, Node volumeAndIssueNode, Node xmpDescNode,
                                                     String errorPosition) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String suplNumberCPG = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:suppl", volumeAndIssueNode);
        String xmpIssueSupl = evaluateString("*:xmp-issueIdentifier", xmpDescNode);
        Map<String, String> suplements = new HashMap<String, String>() {
            {
                put("S", "Supplement 1");
                put("I", "Issue specific supplement");
                put("T", "Terminology supplement");
                put("P", "Part");
            }
        };

        for (Map.Entry<String, String> suplementarInfo : suplements.entrySet()) {
            if (suplNumberCPG.startsWith(suplementarInfo.getKey())) {
                if ("".equals(suplNumberCPG.substring(1)) && !suplementarInfo.getKey().equals("P")) {
                    if (!xmpIssueSupl.equals(suplementarInfo.getValue())) {
                        returnedErrors.put(
                                "The issue supplement information in prism:issueIdentifier in the XMP file " + xmpName
                                        + " is incorrect." + wrapInAngleBrackets(errorPosition), "CON-XMP611");
                    }

                } else {
                    if (!xmpIssueSupl.equals(suplementarInfo.getValue() + " " + suplNumberCPG.substring(1))) {
                        returnedErrors.put(
                                "The issue supplement information in prism:issueIdentifier in the XMP file " + xmpName
                                        + " is incorrect." + wrapInAngleBrackets(errorPosition), "CON-XMP611");
                    }
                }
            }
        }
        return returnedErrors;
    }

    /**
     * The XPaths start with //, so they search the whole document of volumeAndIssueNode, not only
     * below it. A value is single when vol-last or iss-last is empty, otherwise first-last:
     * vol-first 12 and vol-last 14 expect "12-14".
     */
    private Map<String, String> checkVolumeAndIssue(String xmpName, Node volumeAndIssueNode, Node xmpDescNode) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String volFirst = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:vol-first", volumeAndIssueNode);
        String volLast = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:vol-last", volumeAndIssueNode);
        String volumeXMP = evaluateString("*:xmp-volume", xmpDescNode);
        String errorPosition;
        String volumeRange;
        // error-position is wrapped in angle brackets only when present; otherwise messages end
        // without it.
        if (!(errorPosition = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/@error-position", volumeAndIssueNode))
                .equals("")) {
            errorPosition = "<" + errorPosition + ">";
        }
        if (volLast.equals("")) {
            if (!volFirst.equals(volumeXMP)) {
                returnedErrors.put("The volume information '" + volumeXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPosition, "CON-XMP604");
            }
        } else {
            if (!((volumeRange = volFirst + "-" + volLast).equals(volumeXMP))) {
                returnedErrors.put("The volume information '" + volumeXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPosition, "CON-XMP604");
            }
        }

        String issFirst = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:iss-first", volumeAndIssueNode);
        String issLast = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/*:iss-last", volumeAndIssueNode);
        String issueXMP = evaluateString("*:xmp-number", xmpDescNode);
        String errorPositionIss;
        String issueRange;
        if (!(errorPositionIss = evaluateString(
                "//*:journal-issue/*:journal-issue-properties/*:volume-issue-number/@error-position", volumeAndIssueNode))
                .equals("")) {
            errorPositionIss = "<" + errorPositionIss + ">";
        }
        if (issLast.equals("")) {
            if (!issFirst.equals(issueXMP)) {
                returnedErrors.put("The issue information '" + issueXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPositionIss, "CON-XMP605");
            }
        } else {
            if (!((issueRange = issFirst + "-" + issLast).equals(issueXMP))) {
                returnedErrors.put("The issue information '" + issueXMP + "' in the XMP file " + xmpName
                        + " is incorrect." + errorPositionIss, "CON-XMP605");
            }
        }

        return returnedErrors;
    }

    /**
     * Applies only to folders without an article number, which checkArticleNumberPages covers
     * instead. S5, S100 and S200 forbid all three page elements; S250, S300 and S350 require
     * starting page and page range. Keys and codes carry xmpID so errors from several XMP files do
     * not overwrite each other.
     */
    private Map<String, String> checkPageRangeElements(Node volumeAndIssueNode, Node xmpDescNode, String xmpID,
                                                       String sumxPageRange) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();

        String imagePathName = evaluateString("*:pathname", volumeAndIssueNode);
        String imagePathNameErrorPosition = evaluateString("*:pathname/@error-position", volumeAndIssueNode);
        // pathname must contain a slash; the folder is everything before the last one, so
        // "issue/item1/main.pdf" gives "issue/item1". Without a slash substring(0, -1) throws.
        String imageFolderName = imagePathName.substring(0, imagePathName.lastIndexOf("/"));
        String fPage = evaluateString("*:xmp_itemfpage", xmpDescNode);
        String itemPages = evaluateString("*:xmp_itempages", xmpDescNode);
        String lPage = evaluateString("*:xmp_itemlpage", xmpDescNode);

        if (!(articleNumbers.containsKey(imageFolderName))) {
            if (("S5".equals(sumxPageRange) || "S100".equals(sumxPageRange) || "S200".equals(sumxPageRange))
                    && (!"".equals(lPage) || !"".equals(fPage) || !"".equals(itemPages))) {

                returnedErrors.put(xmpID
                                + "|:XMP elements 'prism:pageRange', 'prism:startingPage' and 'prism:endingPage' may not be present."
                                + wrapInAngleBrackets(imagePathNameErrorPosition), "XMP634|".concat(xmpID));

            }
            if (("S250".equals(sumxPageRange) || "S300".equals(sumxPageRange) || "S350".equals(sumxPageRange))
                    && ("".equals(fPage) || "".equals(itemPages))) {

                returnedErrors.put(xmpID
                                + "|:XMP elements 'prism:pageRange' and 'prism:startingPage' must be present."
                                + wrapInAngleBrackets(imagePathNameErrorPosition), "XMP635|".concat(xmpID));

            }
        }
        return returnedErrors;
    }

    /**
     * For folders with an article number, starting page and page range must both equal it and
     * ending page must be empty: article number 101 needs fpage 101, pages 101 and no lpage.
     */
    private Map<String, String> checkArticleNumberPages(Node volumeAndIssueNode, Node xmpDescNode, String xmpID) {
        Map<String, String> returnedErrors = new Hashtable<String, String>();
        String imagePathName = evaluateString("*:pathname", volumeAndIssueNode);
        String imageFolderName = imagePathName.substring(0, imagePathName.lastIndexOf("/"));
        String fPage = evaluateString("*:xmp_itemfpage", xmpDescNode);
        String itemPages = evaluateString("*:xmp_itempages", xmpDescNode);
        String lPage = evaluateString("*:xmp_itemlpage", xmpDescNode);
        if (articleNumbers.containsKey(imageFolderName)) {
            if (!"".equals(lPage) || !((articleNumbers.get(imageFolderName).equals(fPage)
                    && articleNumbers.get(imageFolderName).equals(itemPages)))) {
                returnedErrors.put(xmpID + "|:The XMP file " + xmpID
                                + " should contain elements 'prism:pageRange' and 'prism:startingPage',"
                                + " with the article number as value, and no element 'prism:endingPage'.",
                        "XMP629|".concat(xmpID));

            }

        }
        return returnedErrors;
    }

    public final Map<String, String> checkDatasetFiles(File datasetFile, Document datasetDoc, String datasetLocation,
                                                       boolean nonSGML) {
        // Each report maps message to code. A second error with the same message replaces the
        // first, and a null message or code throws since this is a Hashtable.
        Map<String, String> errorReport = new Hashtable<String, String>();

        boolean opsDataset = false;
        // getNamespaceURI is dereferenced directly, so the root element must be
        // namespace-qualified.
        if (datasetDoc.getDocumentElement().getNamespaceURI().contains("opsbank")) {
            opsDataset = true;
        }
        // Flags are only ever set to true, never cleared, so an instance reused for another
        // dataset keeps the modes of the earlier one. Within one call a datasetLocation containing
        // "EWXOCS" selects ewxocsMode instead of ewXcrFormat.
        if (datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/")) {
            if (datasetLocation.contains("EWXOCS")) {
                ewxocsMode = true;
            } else {
                ewXcrFormat = true;
            }
        }
        // An ew-xcr satellite namespace also starts with the ew-xcr prefix above, so satelliteMode
        // can be set together with ewXcrFormat or ewxocsMode. The branches below test ewXcrFormat
        // before satelliteMode, so the CONA codes win then.
        if (datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/satellite")
                || datasetDoc.getDocumentElement().getNamespaceURI()
                .startsWith("http://www.valronor.com/xml/schema/transport/ew-xcr/satellite")) {
            satelliteMode = true;
        }

        // Collecting a list of actual path names of all files that are
        // present in the dataset
        FileScanner fs = new FileScanner();
        String unzippedDatasetDirectoryAbsolutePath = datasetFile.getParent();
        File unzippedDatasetDirectory = new File(unzippedDatasetDirectoryAbsolutePath);
        ArrayList<String> pathDataSetFiles = fs.collectFilePaths(unzippedDatasetDirectory);
        ArrayList<String> pathDataSetEmptyDirs = fs.getEmptyDirs();
        String datasetEmptydirList = "";
        for (int i = 0; i < pathDataSetEmptyDirs.size(); i++) {
            datasetEmptydirList = datasetEmptydirList + pathDataSetEmptyDirs.get(i) + " ";
        }
        if (!datasetEmptydirList.equals("")) {
            // The loop leaves one trailing space, which this strips: directories a and b give "a b
            // " and then "a b".
            datasetEmptydirList = datasetEmptydirList.replaceFirst(" $", "");
            if (opsDataset) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "OPS-DAT004c");
            } else if (!ewxocsMode && !ewXcrFormat && !satelliteMode) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CON-EXF001b");
            } else if (ewXcrFormat) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CONA-EXF001b");
            } else if (satelliteMode) {
                errorReport.put("The following empty directories may not occur in the dataset: " + datasetEmptydirList
                        + ".", "CON-SAT002");
            }
        }

        List<String> invalidStrippin = fs.getStripinDirs();
        String invalidStrippinStr = "";
        for (int i = 0; i < invalidStrippin.size(); i++) {
            // Entries are joined with ", " only between them, so there is no trailing space for
            // the replaceFirst below to remove.
            invalidStrippinStr += (invalidStrippinStr.isEmpty() ? "" : ", ") + invalidStrippin.get(i);
        }
        if (!invalidStrippinStr.equals("")) {
            invalidStrippinStr = invalidStrippinStr.replaceFirst(" $", "");
            errorReport.put("Extra stripin directories and/or assets detected, \"" + invalidStrippinStr + "\".",
                    "CON-EXF005b");
        }

        // Collecting a list of the path names of 'used' files that are
        // present/mentioned in the dataset

        String unusedFilesErrorMsg = "The following files in the dataset are not mentioned in the dataset.xml: ";

        // To check the existence of unnecessary files present in the dataset that are not mentioned in the dataset.xml.
        // For this NodeList are *.item files
        NodeList pathNamesDotXML = evaluateNodeList("//*:pathname[" + "ancestor::*:signal " + "or ancestor::*:item "
                + "or ancestor::*:book-project "
                + "or ancestor::*:book-item[@omitted!='true' or not(@omitted)]"
                + " or ancestor::*:journal-issue "
                + "or ancestor::*:journal-item[@omitted!='true' or not(@omitted)]"
                + " or ancestor::*:satellite" + "]", datasetDoc.getDocumentElement());
        // Items marked @omitted="true" must not be present in the dataset
        // Therefore, collect them for further examination
        NodeList omittedPathNamesDotXML = evaluateNodeList("//*:pathname[ancestor::*:book-item/@omitted='true' "
                + "or ancestor::*:journal-item/@omitted='true'" + "]", datasetDoc.getDocumentElement());

        // dataset.xml itself is removed up front so it is not reported as an unused file.
        pathDataSetFiles.remove(datasetFile.getAbsolutePath());

        ArrayList<String> omittedFilePaths = new ArrayList<String>();
        ArrayList<String> truepathname = new ArrayList<String>();
        ArrayList<String> pathNamesDotXMLtransformed = new ArrayList<String>();

        String datasetFilePath = datasetFile.getAbsolutePath();
        datasetFilePath = new File(datasetFilePath).getParent();
        String datasetFileFolderName = datasetFilePath.replace("\\", "/");
        datasetFileFolderName = datasetFileFolderName + "/";
        // Builds paths relative to the dataset folder with forward slashes, the form used in
        // pathname elements. For example, folder C:\data\ds and file C:\data\ds\issue\main.pdf
        // give issue/main.pdf. replace removes every occurrence of the folder string, not only the
        // leading one.
        for (int i = 0; i < pathDataSetFiles.size(); i++) {
            String filePathnames = pathDataSetFiles.get(i);
            filePathnames = filePathnames.replace("\\", "/");
            truepathname.add(filePathnames.replace(datasetFileFolderName, ""));
        }
        for (int i = 0; i < omittedPathNamesDotXML.getLength(); i++) {
            String omittedPathToCheckNoFile = evaluateString(".", omittedPathNamesDotXML.item(i));
            String omittedPathErrorPosition = evaluateString("./@error-position", omittedPathNamesDotXML.item(i));
            if (!(omittedPathErrorPosition.equals(""))) {
                omittedPathErrorPosition = "<" + omittedPathErrorPosition + ">";
            }
            File omittedFile = new File(omittedPathToCheckNoFile);
            if (!(omittedFile.exists()) || omittedFile.length() == 0) {
                errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                        + omittedPathToCheckNoFile + "." + omittedPathErrorPosition, "CON-EXF001a");
            }
            if (!ewxocsMode && !ewXcrFormat) {
                // Converted to backslashes so the substring test matches backslash-separated scan
                // paths; any scanned path containing it triggers CON-EXF001d.
                String pathToCheckOmLeft = omittedPathToCheckNoFile.replace("/", "\\");
                for (int j = 0; j < pathDataSetFiles.size(); j++) {
                    String filePathnames = pathDataSetFiles.get(j);
                    if (filePathnames.contains(pathToCheckOmLeft)) {
                        errorReport.put("Files belonging to omitted items must not be present in the dataset."
                                + omittedPathErrorPosition, "CON-EXF001d");
                    }
                }
            }
            omittedFilePaths.add(omittedFile.getAbsolutePath());
        }

        for (int i = 0; i < pathNamesDotXML.getLength(); i++) {
            //path name of the file to check
            String pathToCheck = evaluateString(".", pathNamesDotXML.item(i));
            // The predicate on "." yields the pathname text only under a journal-item, book-item
            // or satellite and an empty string otherwise, so CON-EXF001e is checked for item files
            // only.
            String pathToCheckItemPath = evaluateString(".[ancestor::*:journal-item "
                    + "or ancestor::*:book-item "
                    + "or ancestor::*:satellite" + "]", pathNamesDotXML.item(i));
            String pathErrorPosition = evaluateString("./@error-position", pathNamesDotXML.item(i));
            if (!(pathErrorPosition.equals(""))) {
                pathErrorPosition = "<" + pathErrorPosition + ">";
            }
            if (!ewxocsMode && !ewXcrFormat && !satelliteMode) {
                if (!pathToCheckItemPath.equals("")) {
                    if (!truepathname.contains(pathToCheckItemPath)) {
                        errorReport.put("Files belonging to not-omitted items must be present in the dataset."
                                + pathErrorPosition, "CON-EXF001e");
                    }
                }
            }
            File fileToCheck = new File(unzippedDatasetDirectoryAbsolutePath, pathToCheck);

            pathNamesDotXMLtransformed.add(fileToCheck.getAbsolutePath());// To
            // check
            // whether
            // all
            // files
            // belong
            // to
            // *.item
            if (ewxocsMode && pathDataSetFiles.contains(fileToCheck.getAbsolutePath()) && fileToCheck.length() == 0) {
                if (!fileToCheck.getAbsolutePath().endsWith(".raw") && fileToCheck.length() == 0) {
                    errorReport.put("The filesize of " + fileToCheck + " must not be 0." + pathErrorPosition, "OUT529");
                } else if (fileToCheck.getAbsolutePath().endsWith(".raw") && fileToCheck.length() == 0) {
                    errorReport.put("The filesize of " + fileToCheck + " must not be 0." + pathErrorPosition, "OUT530");
                }
            }
            pathNamesDotXMLtransformed.add(fileToCheck.getAbsolutePath());

            // Priority of this chain is ops, EWXOCS, ew-xcr, satellite, nonSGML, then the default.
            // Only listed files found by the scan and larger than zero bytes leave
            // pathDataSetFiles, so whatever remains after the loop counts as unused. In ewxocsMode
            // a zero-byte file also fails here and gets OUT501 besides OUT529 or OUT530.
            if ((pathDataSetFiles.contains(fileToCheck.getAbsolutePath())) && fileToCheck.length() != 0) {
                pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
            } else if (opsDataset) {
                errorReport.put("The following files in the dataset.xml file are not present in the dataset: "
                        + pathToCheck + "." + pathErrorPosition, "OPS-DAT004a");
            } else if (ewxocsMode) {
                errorReport.put("File " + pathToCheck + " does not exist in the dataset.", "OUT501");
            } else if (ewXcrFormat) {
                errorReport.put("The following files in the dataset.xml file are not present in the dataset: "
                        + pathToCheck + "." + pathErrorPosition, "CONA-EXF001a");
            } else if (satelliteMode) {
                errorReport
                        .put("The following files mentioned in the dataset.xml file do not exist: " + pathToCheck
                                + "." + pathErrorPosition, "CON-SAT001");
            } else if (nonSGML) {
                // In nonSGML mode the pathname is resolved against the working directory, not the
                // dataset folder. When it fails, both its backslash form and its absolute form are
                // dropped so it is not listed again as unused.
                if (!(new File(pathToCheck)).exists() || (new File(pathToCheck)).length() == 0) {
                    errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                            + pathToCheck + "." + pathErrorPosition, "CON-EXF001a");
                    pathDataSetFiles.remove(pathToCheck.replace("/", "\\"));
                    pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
                }
            } else {
                // For other datasets, a missing or empty file is reported
                errorReport.put("The following files mentioned in the dataset.xml file do not exist or are 0 bytes large: "
                        + pathToCheck + "." + pathErrorPosition, "CON-EXF001a");
                // Removing it keeps an empty listed file out of the unused-files message.
                pathDataSetFiles.remove(fileToCheck.getAbsolutePath());
            }
        }

        for (int i = 0; i < pathDataSetFiles.size(); i++) {
            unusedFilesErrorMsg += pathDataSetFiles.get(i) + " ";
        }
        // Drops an entry written exactly as "dataset.xml" after a space and keeps the separator;
        // an absolute path ending in dataset.xml is preceded by a slash and stays.
        unusedFilesErrorMsg = unusedFilesErrorMsg.replaceAll("( )dataset.xml ", "$1");

        if (ewxocsMode) {
            // Mentioned files that stayed because they are zero bytes are in
            // pathNamesDotXMLtransformed and are skipped here, as they already got a size code.
            for (int i = 0; i < pathDataSetFiles.size(); i++) {
                if (!pathNamesDotXMLtransformed.contains(pathDataSetFiles.get(i))) {
                    errorReport.put("File " + pathDataSetFiles.get(i)
                            + " is not mentioned in a pathname element in dataset.xml.", "OUT502");
                }
            }
        } else if (!unusedFilesErrorMsg.equals("The following files in the dataset are not mentioned in the dataset.xml: ")) {
            if (opsDataset) {
                errorReport.put(unusedFilesErrorMsg, "OPS-DAT004b");
            } else if (ewXcrFormat) {
                errorReport.put(unusedFilesErrorMsg, "CONA-EXF001b");
            } else if (satelliteMode) {
                errorReport.put(unusedFilesErrorMsg, "CON-SAT002");
            } else {
                errorReport.put(unusedFilesErrorMsg, "CON-EXF001b");
            }
        }
        return errorReport;
    }


}
