/*
 * Checks an unpacked archive package against a transmittal XML and the ML document it points to,
 * and builds an inventory map of the file names the package should contain. validate drives the
 * whole run: it checks folder names, reads page labels and blank pages from the pdf-<ISBN> folder,
 * and detects the application folder. It then walks the ML include-items, matched to transmittal
 * items by pii, and generates sequenced expected names into inventoryEntries. Next it counts CMYK
 * images, detects the content folders and fills inventory; unless the archive type is legacy or
 * non-standard, it then runs the folder, MIME-type, pdf, word, application, art and global checks,
 * all reporting through the XmlValidationFilter. The checks read state that validate sets first
 * (generalEntries, pageCounts, folder flags), and the word and application checks read the
 * mismatch flag that checkPdfFiles sets, so the call order matters.
 */
package com.valronor.vtool.gba;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.XmlValidationFilter;
import com.valronor.vtool.config.ConfigLoader;
import com.valronor.vtool.fingerprint.FingerprintWriter;
import com.valronor.vtool.pdf.PdfJavaScriptDetector;
import com.valronor.vtool.resources.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNumberTreeNode;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.tika.Tika;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most collections here are only appended to and never cleared, so a second validate call on the
 * same instance would mix in the first run's entries; one instance serves one package.
 */
public final class ArchiveValidator2 
{
	/**
	 * Transmittal XML file; its parent folder is the base against which the ML and asset pathnames
	 * are resolved, and validate generates no entries when it is not a regular file.
	 */
	private File transmittal;
	/**
	 * Parser used for both the transmittal and the ML document.
	 */
	private XmlHelper xmlHelper;
	/**
	 * PIT codes in the order validate writes entries, duplicates kept; counting a code right after
	 * adding it gives its 1-based occurrence, so a third "PRE" yields "03".
	 */
	private List<String> pitCodes;
	/**
	 * First page label to last page label of each PDF in the pdf-<ISBN> folder; PDFs sharing a
	 * first label overwrite each other, and the generated contents entry ends at the largest last
	 * label by Roman value.
	 */
	private Map<String, String> pageLabelRanges;
	/**
	 * File name to the 1-based positions (never position 1) of pages that collectPageLabels treats
	 * as blank; validate turns these into reservedNumbers and frontMatterLabels.
	 */
	private Map<String, List<Integer>> pageIndexesByFile;
	/**
	 * File name to PDF page count, compared in checkPdfFiles with the page range written in the
	 * name.
	 */
	private Map<String, Integer> pageCounts;
	/**
	 * Lower-case Roman labels of blank pages inside front-matter PDFs; they are added again on
	 * many loop passes, so duplicates build up, which does no harm because the list is only
	 * queried with contains.
	 */
	private List<String> frontMatterLabels;
	/**
	 * Arabic page numbers, as unpadded strings, of blank pages in the other PDFs; a chapter or
	 * back-matter range whose next page is listed here is extended by one page.
	 */
	private List<String> reservedNumbers;
	/**
	 * Generated expected names; being a set, an identical name produced twice is kept once.
	 */
	private Set<String>	inventoryEntries;
	/**
	 * Expected art keys passed by the caller, compared with "<folder>:<name>" keys of the art
	 * folder; when non-empty they replace artworkNames in checkArtworks.
	 */
	private Set<String> chapterKeys;
	/**
	 * Base names of transmittal assets whose file name starts with "icon"; checkIconAssets matches
	 * them against the global folder.
	 */
	private Set<String> iconAssets = new HashSet<String>();
	private List<String> iconAssetList = new ArrayList<String>();
	/**
	 * Cover base names taken from each project's asset pathname, published as coverlist.
	 */
	private List<String> coverNames = new ArrayList<String>();
	/**
	 * Entries "ch-<chapter number>-<asset base name>" for non-icon assets of chapter items, e.g.
	 * "ch-03-f001" for asset ".../f001.tif" of the third chapter.
	 */
	private Set<String> artworkNames = new HashSet<String>();
	/**
	 * Asset base name (text before the last dot) to the text of the asset's type element;
	 * checkArtworks uses it to decide whether a missing artwork is an error.
	 */
	private Map<String, String> assetTypeByName = new HashMap<String, String>();
	private List<String> colorArtworkInventory = new ArrayList<String>();
	/**
	 * Total CMYK hits across all PDFs, not a count of distinct pages: a page with two CMYK images
	 * adds two.
	 */
	private int cmykPageCount = 0;
	/**
	 * Largest blank-page position of the last PDF that had at least two blank pages; together with
	 * hasPageOffset it can push bookLastPage past the ML's last page.
	 */
	private int pageShift = 0;
	/**
	 * Root folder of the unpacked package; its direct children are the content folders.
	 */
	private File packageRoot;
	/**
	 * Per instance, so these two counters start at zero for each new instance and do not carry
	 * over between validations in one JVM. sequenceShift counts entries
	 * inserted ahead of the current include-item, and extendedPageCount counts extended-view
	 * items; both feed the sequence index of every later entry.
	 */
	private int sequenceShift = 0, extendedPageCount = 0;
	/**
	 * Presence flags set by detectFolders and detectArchiveType; lastPageMissing is reset for
	 * every matched item, and hasPageCountMismatch is set by checkPdfFiles and read by the word
	 * and application checks.
	 */
	private Boolean hasWordFolder = false, hasPdfFolder = false, hasFontFolder = false, hasArtFolder = false, hasColorArtFolder = false, hasGlobalFolder = false, hasCoverFolder = false, hasEquationsFolder = false, hasApplicationFolder = false, lastPageMissing = false, hasPageCountMismatch = false, hasPageOffset = false, hasSupplementFolder = false;
	/**
	 * Every file under the word folder, recursively; wordFileNames holds only the names of its
	 * direct files, which are what the naming checks parse.
	 */
	private List<File> wordFiles = new ArrayList<File>();
	private List<String> wordFileNames = new ArrayList<String>(), pdfFileNames = new ArrayList<String>();
	/**
	 * Recursive file lists per content folder; latexFolders collects the subfolders of the latex
	 * tree so checkApplicationFiles can look for a style folder.
	 */
	private List<File> pdfFiles = new ArrayList<File>(), artFiles = new ArrayList<File>(), colorArtFiles = new ArrayList<File>(), globalFiles = new ArrayList<File>(), coverFiles = new ArrayList<File>(), equationFiles = new ArrayList<File>(), fontFiles = new ArrayList<File>(), indesignFiles = new ArrayList<File>(), threeB2Files = new ArrayList<File>(), latexFiles = new ArrayList<File>(), latexFolders = new ArrayList<File>();
	/**
	 * Direct file names of the application folder, and of the last pitstop report folder that
	 * collectFiles visited.
	 */
	private List<String> applicationFileNames = new ArrayList<String>(), pitstopReportNames = new ArrayList<String>();
	/**
	 * Set when collectFiles meets a folder named pitstopreport or pitstopreports, in any case,
	 * anywhere in the trees it scans.
	 */
	private Boolean hasPitstopReports = false;
	private List<File> supplementFiles = new ArrayList<File>();
	/**
	 * Lower-cased name component 2 mapped to component 3 (components 4 and 5 for front/back-matter
	 * names longer than six parts); for five-part names these are first and last page, which the
	 * continuity checks chain. Names starting with "on", and front/back-matter names neither rule
	 * catches, store an empty pair.
	 */
	private Map<String, String> pdfPitByBranch = new HashMap<String, String>(), wordPitByBranch = new HashMap<String, String>(), applicationPitByBranch = new HashMap<String, String>();
	/**
	 * The sequence lists hold leading name components that contain digits and no "on".
	 * generalEntries is the sorted copy of inventoryEntries, set near the end of validate, and
	 * every name check reads it, so those checks must run after it is set.
	 */
	private List<String> pdfSequenceNumbers = new ArrayList<String>(), wordSequenceNumbers = new ArrayList<String>(), applicationSequenceNumbers = new ArrayList<String>(), generalEntries;
	/**
	 * Stems of PDFs whose page count disagrees with their name's range; the word and application
	 * checks repeat them in a warning, sorted for a stable message.
	 */
	private List<String> mismatchedItems = new ArrayList<String>();
	/**
	 * Public result map: archive type, metadata, the expected general entries, the global, artwork
	 * and cover lists with their counts, and the colour-art data.
	 */
	public Map<String, Object> inventory = new HashMap<String, Object>();
	private XmlValidationFilter reporter;
	/**
	 * isbn is compared with the last name component of delivered files; packageKey selects config
	 * exemptions; maxPitCode is recomputed by each continuity check as the highest Roman value.
	 */
	private String isbn, packageKey, maxPitCode;
	/**
	 * Stores the arguments and creates the remaining per-run collections; chapterKeys is kept as
	 * passed and may be null, which the art checks treat like an empty set.
	 */
	public ArchiveValidator2(final File transmittal, File packageRoot, final XmlValidationFilter reporter, final String isbn, final Set chapterKeys, final String packageKey) 
	{
		this.transmittal = transmittal; xmlHelper = new XmlHelper(); pageIndexesByFile = new HashMap<String, List<Integer>>(); frontMatterLabels = new ArrayList<String>(); reservedNumbers = new ArrayList<String>(); pageLabelRanges = new HashMap<String, String>(); inventoryEntries = new HashSet<String>(); this.packageRoot = packageRoot; this.reporter = reporter; this.isbn = isbn; this.chapterKeys = chapterKeys; pageCounts = new HashMap<String, Integer>(); this.packageKey = packageKey;
	}
	
	/**
	 * Scans every page of one PDF for CMYK use and records per-page hit counts in
	 * colorArtworkInventory and the running total in cmykPageCount. Non-files are ignored, and any
	 * exception, including an unreadable PDF, is reported with empty ids and swallowed, so the
	 * caller's loop still scans the other PDFs.
	 */
	private void countCmykPages(File pdf) throws IOException, SAXException
	{
		try 
		{
			if (pdf.isFile()) 
			{
				// count is the 1-based page number written into each "page:hits" item; the
				// document is closed in finally even when a page throws.
				PDDocument pdfDoc = PDDocument.load(pdf); try {PDPageTree pages = pdfDoc.getPages(); int count = 1; List<String> pageRanges = new ArrayList<String>();
				for (Iterator it = pages.iterator(); it.hasNext();) 
				{
					// pageCount holds this page's hits; the text of the page's ColorSpace resource
					// entry is searched for DeviceCMYK, which adds one hit.
					PDPage page = (PDPage) it.next(); Integer pageCount = 0; PDResources pdResources = page.getResources(); COSDictionary resourceDictionary = pdResources.getCOSObject();
					if (String.valueOf(resourceDictionary.getItem(COSName.COLORSPACE)).contains("DeviceCMYK")) {pageCount++; cmykPageCount++;} for (COSName xObjectName : pdResources.getXObjectNames()) 
					{
						// Only image XObjects can add hits; forms and other XObject kinds are
						// skipped.
						PDXObject xObject = pdResources.getXObject(xObjectName); if (xObject == null || !(xObject instanceof PDImageXObject)) {continue;}
						String spaceType = getColorSpaceType(xObject); String spaceName = ((PDImageXObject) xObject).getColorSpace().getName();
						// An indexed or separation image whose colour space text names DeviceCMYK
						// sets this page's hits to 1, dropping earlier hits on the page, and stops
						// the scan of its other images; the total still grows by one.
						if (("Indexed".equals(spaceName) || "Separation".equals(spaceName)) && spaceType.contains("DeviceCMYK")) 
						{pageCount = 1; cmykPageCount++; break;}
						// A plain DeviceCMYK image adds one hit, so two such images on page 3 give
						// the item "3:2".
						if ("DeviceCMYK".equals(spaceName)) {pageCount++; cmykPageCount++;}
					}if (pageCount != 0) {String cmykEntry = count + ":" + pageCount; pageRanges.add(cmykEntry);}count++;
				}if (!pageRanges.isEmpty()) colorArtworkInventory.add(pdf.getName() + ";" + pageRanges);} finally {pdfDoc.close();}
			}
		} catch (Exception e) {reporter.reportError(e.getMessage(), "", "");}
	}
    
	/**
	 * Returns the string form of an image's colour space, or an empty string if getting it throws;
	 * the caller only tests whether that text names DeviceCMYK.
	 */
	private static String getColorSpaceType(PDXObject xObject) throws IOException, SAXException
	{
		String spaceType = ""; try {spaceType = String.valueOf(((PDImageXObject) xObject).getColorSpace());} catch(Exception e) {}return spaceType;
	}
	
	/**
	 * Reads every regular file of the pdf-<ISBN> folder as a PDF and records, per file, its first
	 * and last page label, its page count and the positions of pages that look blank. Because the
	 * try encloses the whole loop, an exception from one file reports its message and ends the
	 * scan of the files after it.
	 */
	private void collectPageLabels(File folder) throws IOException, SAXException
    {
        try
        {
            for (File pdf : folder.listFiles()) 
            {
                if (pdf.isFile()) 
                {
                    PDDocument document = PDDocument.load(pdf); try {int resourceCount = 0;  String currentLabel = "", lastLabel = "";
                    // Page labels come from the catalog's PageLabels tree; when it is absent both
                    // labels stay empty strings.
                    PDDocumentCatalog docCatalog = document.getDocumentCatalog(); COSDictionary labels = (COSDictionary) docCatalog.getCOSObject().getDictionaryObject(COSName.PAGE_LABELS);
                    if (labels != null) 
                    {
                    	PDNumberTreeNode numberTreeNode = new PDNumberTreeNode(labels, (Class) this.getClass()); List<PDNumberTreeNode> kids = numberTreeNode.getKids();  PDPageLabels pageLabels;
                        // A flat number tree keeps its Nums array in the root, so the first and
                        // last label both come from it.
                        if (kids == null) 
                        {
                            for (Entry<COSName, COSBase> entry : numberTreeNode.getCOSObject().entrySet()) 
                            {
                                if ((entry).getKey().equals(COSName.NUMS)) 
                                {
                                	pageLabels = new PDPageLabels(document, numberTreeNode.getCOSObject()); String[] labelArray = pageLabels.getLabelsByPageIndices();
                                	// getLabelsByPageIndices gives one label per page, so index 0
                                	// is the first page's label and the last index the last
                                	// page's.
                                	currentLabel = labelArray[0]; lastLabel = labelArray[labelArray.length - 1];
                                }
                            }
                        }

                        // With kids, the first label comes from the first kid and the last label
                        // from the last kid; middle kids are read but change neither label.
                        if (kids != null) 
                        {
                            for (int i = 0; i < kids.size(); i++) 
                            {
                                PDNumberTreeNode pdNumberTreeNode = kids.get(i);
                                for (Entry<COSName, COSBase> entry : pdNumberTreeNode.getCOSObject().entrySet()) 
                                {
                                    if ((entry).getKey().equals(COSName.NUMS))
                                    {
                                    	pageLabels = new PDPageLabels(document, pdNumberTreeNode.getCOSObject()); String[] labelArray = pageLabels.getLabelsByPageIndices();
                                        if (i == 0) {currentLabel = labelArray[0];} if (i == kids.size() - 1) {lastLabel = labelArray[labelArray.length - 1];}
                                    }
                                }
                            }
                        }
                    }             
					// Front-matter files (names containing "-fm-") have their labels forced to
					// lower-case Roman, so a numeric label "5" becomes "v" and compares with the
					// ML's Roman page numbers.
					if (pdf.getName().contains("-fm-")) 
					{
						if (hasNumericValue(currentLabel)) {currentLabel = String.valueOf(ArgumentReader.intToRoman(parseDigits(currentLabel)).toLowerCase());} else {currentLabel = currentLabel.toLowerCase();}
						if (hasNumericValue(lastLabel)) {lastLabel = String.valueOf(ArgumentReader.intToRoman(parseDigits(lastLabel)).toLowerCase());} else {lastLabel = lastLabel.toLowerCase();}
					}
                    // Keyed by first label, so a later file with the same first label replaces the
                    // earlier range.
                    Map<String, String> pageLabelRange = new HashMap<String, String>(); pageLabelRange.put(currentLabel, lastLabel); pageLabelRanges.putAll(pageLabelRange);
                    // From here resourceCount serves as the 1-based page position.
                    PDPageTree pages = document.getPages(); pageCounts.put(pdf.getName(), pages.getCount()); resourceCount = 1;
                    List<Integer> pageLabelMarker = new ArrayList<Integer>();
                    for (Iterator it = pages.iterator(); it.hasNext();) 
                    {
                        // These counts use the spliterator's exact size; when an iterable does not
                        // report one the value is -1, which passes the "fewer than two fonts" test
                        // but fails both "zero" tests.
                        PDPage pd = (PDPage)it.next(); Iterable xObjectNames = pd.getResources().getXObjectNames(); 
                        Iterable fontNames = pd.getResources().getFontNames(); 
                        // A page other than the first counts as blank when it has no XObjects and
                        // at most one font, or no fonts at all; a page at position 12 with one
                        // font and no images adds 12.
                        if (((xObjectNames.spliterator().getExactSizeIfKnown() == 0 && fontNames.spliterator().getExactSizeIfKnown() < 2) || fontNames.spliterator().getExactSizeIfKnown() == 0) && resourceCount != 1) 
                        {
                        	pageLabelMarker.add(resourceCount);
                        }
                        resourceCount++;
                    }
                    // Two or more blank pages mark the package as offset; pageShift becomes this
                    // file's highest blank position, overwriting any earlier file's value, so the
                    // last qualifying file in listing order wins.
                    if (pageLabelMarker.size() >= 2) {pageShift = Collections.max(pageLabelMarker); hasPageOffset = true;} pageIndexesByFile.put(pdf.getName(), pageLabelMarker);
                    } finally {document.close();}
                }
            }
        } catch (Exception e) {reporter.reportError(e.getMessage(), "", "");}
    }
    
    /**
     * Loads one PDF and reports JavaScript, embedded files and encryption as three separate
     * errors. Any exception, including a PDF that cannot be loaded at all, is reported as the
     * security error GBA-ASC002c, so load failures surface under that id.
     */
    private void checkPdfFeatures(final File pdf) throws IOException, SAXException
    {
        try
        {
        	PDDocument document = PDDocument.load(pdf);
        	try {PdfJavaScriptDetector pdfscanner = new PdfJavaScriptDetector(document);
        	if (pdfscanner.hasJavaScript()) {reporter.reportError("The PDF file '" + pdf.getAbsolutePath()
        			+ "' contains Javascript.", "GBA-ASC002a", "");
        	}if (pdfscanner.hasEmbeddedFiles()) {reporter.reportError("The PDF file '" + pdf.getAbsolutePath()
        			+ "' contains embedded documents.", "GBA-ASC002b", "");
        	}if (pdfscanner.isEncrypted()) {reporter.reportError("The PDF file '" + pdf.getAbsolutePath()
        			+ "' should not use any form of security.", "GBA-ASC002c", "");
        	}} finally {if (document != null) document.close();}
        } catch (Exception e) {reporter.reportError("The PDF file '" + pdf.getAbsolutePath()
                + "' should not use any form of security.", "GBA-ASC002c", "");}
    }
    
    /**
     * Returns as many zeros as length, but never fewer than two: 1 gives "00", 3 gives "000".
     * validate uses it as the sequence field of the half-title entry, matching the width that
     * padSequence gives the other entries.
     */
    private static String zeroString(int length) 
    {
        String zeroString = ""; for (int i = 0; i < length; i++) {zeroString = zeroString.concat("0");} if (length == 1) {zeroString = zeroString.concat("0");} return zeroString;
    }
    
    /**
     * Returns target minus source, by digit value when the target contains digits and by Roman
     * value otherwise; a NumberFormatException on the digit path, such as a Roman source, falls
     * back to Roman values. The comparators call it as compareSequence(s2, s1), which is s1 minus
     * s2 and so sorts ascending: "03" comes before "10" because 3 - 10 is negative. validate reads
     * a positive result as a range of more than one page, e.g. "vi" to "viii" gives 2.
     */
    private int compareSequence(String sourceStr, String targetStr)
    {
        int result = 0; try {if (hasNumericValue(targetStr)) {result = parseDigits(targetStr) - parseDigits(sourceStr);} else {result = ArgumentReader.romanToInt(targetStr) - ArgumentReader.romanToInt(sourceStr);}} 
        catch (NumberFormatException e) {result = ArgumentReader.romanToInt(targetStr) - ArgumentReader.romanToInt(sourceStr);} return result;
    }
    
    /**
     * Builds the range of Roman pages that come before a first page, from i to one less: "v" gives
     * "i-iv". validate uses it for the half-title entry when the first item does not start on page
     * i.
     */
    private static String pageRangeText(String roman) 
    {
    	int lastPage = ArgumentReader.romanToInt(roman) - 1; String actual = ArgumentReader.intToRoman(1).toLowerCase().concat("-").concat(ArgumentReader.intToRoman(lastPage).toLowerCase()); 
    	return actual;
    }
    
    /**
     * True when the value contains at least one digit and those digits fit an int: "e12" and "es3"
     * are true, while "xiv", "" and null are false. With no digits, parseDigits falls back to
     * parsing the original text, which throws, and the catch returns false.
     */
    private Boolean hasNumericValue(String val) 
    {
        try
        {
            String intValue = val.replaceAll("[^0-9]", ""); if (parseDigits(intValue) >= 0) return true; return false;
        } catch (Exception e) {return false;}
    }

    /**
     * Prefixes "on" to the label when both page strings contain an "e", the online page marker:
     * "e1" and "e5" with "fm" give "onfm", while "v" and "x" keep "fm". The test looks for an "e"
     * anywhere in either string.
     */
    private static String onlinePrefixed(String roman1, String roman2, String prefix) 
    {
    	String pattern = prefix;
        if (roman1.contains("e") && roman2.contains("e")) {pattern = new StringBuilder("on").append(prefix).toString();}
        return pattern;
    }
    
    /**
     * Counts equal entries; callers add the code first, so the result is the 1-based occurrence
     * number.
     */
    private static int countOccurrences(List<String> names, String name) 
    {
        int occurrences = Collections.frequency(names, name); return occurrences;
    }
    
    /**
     * For each asset pathname node, resolves the file against the transmittal folder, maps its
     * base name (before the last dot) to the sibling type element, and collects names starting
     * with "icon" as icon assets. The file is not opened; a name without a dot makes the substring
     * call throw, and that exception leaves validate.
     */
    private void collectIconAssets(NodeList itemList) 
    {
        for (int i = 0; i < itemList.getLength(); i++) 
        {
            String sourcePath = XmlHelper.evaluateString(".", itemList.item(i)); String assetType = XmlHelper.evaluateString("../*:type", itemList.item(i)); File sourceFile = new File(transmittal.getParent().concat(File.separator).concat(sourcePath));
            String index = sourceFile.getName().substring(0, sourceFile.getName().lastIndexOf(".")); assetTypeByName.put(index, assetType);
            if (sourceFile.getName().startsWith("icon")) {iconAssets.add(index); iconAssetList.add(index);}
        }
    }

    /**
     * Checks each direct subfolder of the package root against "<label>-<digits>": "art-12"
     * passes, while "Art-12" or "artwork-12" are reported as GBA-MSC013a. Each subfolder is then
     * passed to checkFolderLabels.
     */
    private void checkSubfolderNames(File subFolder, Map<String, String> parameters) throws SAXException 
    {
        for (File folder : subFolder.listFiles()) 
        {
			// A folder named exactly "fp" skips both the name pattern and the label checks.
			if (folder.getName().matches("fp")) {continue;}
            if (folder.isDirectory()) 
            {
            	// The alternatives accept both "colorful_e-art" and "colourful_e-art"; the digit
            	// run may have any length of at least one.
            	if (!folder.getName().matches("(art|colo(u)?rful_e-art|cover|equations|fonts|global|indesign|3b2|latex|pdf|word|supplement|mmc)" + "-" + "[0-9]{1,}")) 
            	{reporter.reportError("Folder name \"" + folder.getName() + "\" contains either inappropriate label or not in an expected format.", "GBA-MSC013a", "");}
                // Every subfolder, matching or not, is then checked recursively for case and for
                // __MACOSX.
                checkFolderLabels(folder, parameters);
            }
        }
    }
    
    /**
     * Reports a folder whose name has upper-case letters (GBA-MSC013b) and any __MACOSX folder
     * (GBA-MSC006j), then recurses into subfolders, unless packageKey is exempted for GBA-MSC013b,
     * in which case only this level is checked.
     */
    private void checkFolderLabels(File subFolder, Map<String, String> parameters) throws SAXException 
    {
    	// The original name serves as the regular expression matched against its lower-case form,
    	// so an upper-case letter makes the match fail.
    	if (!subFolder.getName().toLowerCase().matches(subFolder.getName())) {reporter.reportError("The prefixed label in the folder name \"" + subFolder.getName() + "\" must be in lower case.", "GBA-MSC013b", "");}
        if (subFolder.getName().toLowerCase().startsWith("__macosx")) 
        {
        	String originalPath = subFolder.getAbsolutePath();
    		// Makes the path relative to the path in parameters "file" and removes every
    		// occurrence of the folder's own name: root /x/pkg and /x/pkg/art-1/__MACOSX give
    		// "/art-1/", and the substring drops the outer separators to print "art-1".
    		String updatedPath = originalPath.replace(new File(parameters.get("file")).getAbsolutePath(), "").replace(subFolder.getName(), "");
    		reporter.reportError("Folder \"" + updatedPath.substring(1, updatedPath.length() - 1) + "\" contains inappropriate assets (" + subFolder.getName() + ").", "GBA-MSC006j", "");
        }
        // An empty exemption list exempts nothing, so recursion goes ahead.
        List<String> exemption = GbaConfig.getValuesForKey("GBA-MSC013b"); if (exemption.isEmpty() || !exemption.contains(this.packageKey)) 
        {
	        for (File folder : subFolder.listFiles()) 
	        {
	            if (folder.isDirectory()) {checkFolderLabels(folder, parameters);}
	        }
        }
    }
    
    /**
     * Takes the first root entry whose lower-cased name starts with latex, indesign or 3b2,
     * records it as archivetype, and collects its files and direct file names; the break ignores
     * later candidates, so when several exist the winner depends on listFiles order. archivetype
     * is set before collectFiles so that a latex tree also records its subfolders.
     */
    private void detectArchiveType() 
    {
        for (File candidate : packageRoot.listFiles()) 
        {
            if (candidate.getName().toLowerCase().startsWith("latex")) 
            {
            	// applicationFileNames holds only direct files, so names in subfolders are not
            	// checked by checkApplicationFiles.
            	hasApplicationFolder = true; inventory.put("archivetype", "latex"); latexFiles = collectFiles(candidate); applicationFileNames = listFileNames(candidate); break;
            } else if (candidate.getName().toLowerCase().startsWith("indesign")) 
            {
            	hasApplicationFolder = true; inventory.put("archivetype", "indesign"); indesignFiles = collectFiles(candidate); applicationFileNames = listFileNames(candidate); break;
            } else if (candidate.getName().toLowerCase().startsWith("3b2")) 
            {
            	hasApplicationFolder = true; inventory.put("archivetype", "3b2"); threeB2Files = collectFiles(candidate); applicationFileNames = listFileNames(candidate); break;
            }
        }
    }
    
    /**
     * Runs the word-folder naming checks unless there is no word folder or the parameters contain
     * GBA-MSC007. Each direct file name is parsed into a range key, a range-to-(prefix, PIT) map,
     * branch-map pairs and a sequence number, and its ISBN component is checked. Only if every
     * name parsed does it look up every expected entry of generalEntries, check sequence numbers
     * and check page continuity. Finally it warns about PDF page-count mismatches recorded by
     * checkPdfFiles.
     */
    private void checkWordFiles(Map<String, String> parameters) throws SAXException 
    {
        if (hasWordFolder && !parameters.containsKey("GBA-MSC007")) 
        {
            // valid turns false at the first malformed name and stays false; errorPageRanges
            // gathers the ranges named by the continuity phase.
            Boolean valid = true; List<String> wordPageRanges = new ArrayList<String>(); List<String> errorPageRanges = new ArrayList<String>(); Map<String, String> pitPerPageRange = new HashMap<String, String>();
            try 
            {
            	for (String wordFileName : wordFileNames) 
                {
                	String wordFileName8 = ""; String[] wordComponents; Boolean removeExt = false; 
                	// With more than one dot only the last extension is cut, so a page label
                	// containing a dot survives; otherwise the name is cut at its first dot before
                	// being split on hyphens.
                	if (StringUtils.countMatches(wordFileName, ".") > 1) {removeExt = true; wordComponents = wordFileName.substring(0, wordFileName.lastIndexOf('.')).split("-");} else {wordComponents = wordFileName.split("\\.")[0].split("-");}
                    // Front/back matter and inside covers are recognised by plain substring tests;
                    // "fm" and "bm" must be lower case, IFC and IBC upper case.
                    if (wordFileName.contains("fm") || wordFileName.contains("bm") || wordFileName.contains("IFC") || wordFileName.contains("IBC")) 
                    {
                    	if (wordFileName.contains("-")) 
                    	{
                    		// Seven components follow "seq-prefix-pit-occurrence-first-last-isbn":
                    		// the key joins first and last page, and the map stores "first-last"
                    		// to "prefix-pit", lower-casing inside-cover "es" labels.
                    		if (wordComponents.length == 7 && !wordFileName.startsWith("on")) 
                    		{
                                wordFileName8 = wordComponents[4] + wordComponents[5]; if (wordComponents[4].matches("[eE][sS][0-9]+")) {pitPerPageRange.put(wordComponents[4].toLowerCase() + "-" + wordComponents[5].toLowerCase(),
                                    wordComponents[1] + "-" + wordComponents[2]);} else {pitPerPageRange.put(wordComponents[4] + "-" + wordComponents[5], wordComponents[1] + "-" + wordComponents[2]);}
                            } else if (wordComponents.length == 6 && wordFileName.startsWith("on")) 
                            {
                                // Online front/back matter, "onfm-pit-occurrence-first-last-isbn",
                                // keeps every component except the occurrence in its key.
                                wordFileName8 = wordComponents[0] + "-" + wordComponents[1] + "-" + wordComponents[3] + "-" + wordComponents[4] + "-" + wordComponents[5];
                                pitPerPageRange.put(wordComponents[3] + "-" + wordComponents[4], wordComponents[0] + "-" + wordComponents[1]);
                            } else 
                            {
                                // Any other component count here is a malformed name; valid turns
                                // false, which skips the ISBN check of every later name and all
                                // later phases.
                                reporter.reportError("Expected components from the filename (" + wordFileName 
                                + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
                            }
                        }
                    } 
                    else if (wordFileName.contains("-")) 
                    {
                    	// Online chapters, "onch<n>-first-last-isbn", drop the chapter number from
                    	// the key, and expected entries are reduced the same way, so numbering
                    	// does not affect the match.
                    	if (wordComponents.length == 4 && wordFileName.startsWith("on")) 
                    	{
                    		wordFileName8 = wordComponents[0].replaceFirst("onch[0-9]+", "onch") + "-" + wordComponents[1] + "-" + wordComponents[2] + "-" + wordComponents[3];
                    	}
                    	// Five components ("seq-ch01-first-last-isbn") key on first and last page;
                    	// the key is plain concatenation, so "001" and "020" give "001020". Seven
                    	// components follow the front-matter layout.
                    	if (wordComponents.length == 5) {wordFileName8 = wordComponents[2] + wordComponents[3];} if (wordComponents.length == 6) 
                        {
                        	// Six components ("seq-opener-pit-first-last-isbn") map their range to
                        	// "-<opener>", whose empty first half matches the empty branchInfo
                        	// that phase two derives for six-part entries.
                        	wordFileName8 = wordComponents[3] + wordComponents[4]; pitPerPageRange.put(wordComponents[3] + "-" + wordComponents[4], "-" + wordComponents[1]);
                        } if (wordComponents.length == 7) 
                        {
                        	wordFileName8 = wordComponents[4] + wordComponents[5]; pitPerPageRange.put(wordComponents[4] + "-" + wordComponents[5], wordComponents[1] + "-" + wordComponents[2]);
                        } if (wordComponents.length < 4 || wordComponents.length > 7 || (wordComponents.length > 4 && wordFileName.startsWith("on")))
                        {
                        	// Fewer than four or more than seven components, or an "on" name with
                        	// more than four, is malformed.
                        	reporter.reportError("Expected components from the filename (" + wordFileName + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
                        }
                    }
                    if (!StringUtils.isEmpty(wordFileName8)) 
                    {
                    	// Names with an inner dot add their key as built; the others are
                    	// lower-cased and cut at a dot.
                    	if (removeExt) {wordPageRanges.add(wordFileName8);} else {wordPageRanges.add(wordFileName8.toLowerCase().split("\\.")[0]);}
                    }
                    // Fills the branch map and sequence list; an index error from a short name is
                    // reported and the loop moves on to the next name.
                    try {if (wordFileName.contains("-")) 
                    {String[] branch = {"", ""};
                    // Names starting with "on" leave the pair empty, so the map can hold "" to "".
                    if (wordFileName.toLowerCase().startsWith("on")) {}
                    else if ((wordFileName.toLowerCase().contains("-fm-") || wordFileName.toLowerCase().contains("-bm-")) && wordFileName.split("-").length > 6) {branch = new String[] {wordFileName.split("-")[4], wordFileName.split("-")[5]};}
                    else if (!(wordFileName.toLowerCase().contains("-fm-") || wordFileName.toLowerCase().contains("-bm-") || wordFileName.toLowerCase().contains("-ifc-") || wordFileName.toLowerCase().contains("-ibc-"))) 
                    {branch = new String[] {wordFileName.split("-")[2], wordFileName.split("-")[3]};} wordPitByBranch.put(branch[0].toLowerCase(), branch[1].toLowerCase());
                    // Only a leading component holding digits and no "on", such as "07", counts as
                    // a sequence number.
                    if (!wordComponents[0].contains("on") && hasNumericValue(wordComponents[0])) {wordSequenceNumbers.add(wordComponents[0]);}}} catch (Exception e) {reporter.reportError("Expected components from the filename (" + wordFileName 
                            + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", "");}
                    // The ISBN component is the text after the last hyphen up to the first dot; it
                    // is compared only while valid is still true.
                    if (wordFileName.contains("-") && valid && !isbn.equals(wordFileName.substring(wordFileName.lastIndexOf("-") + 1).split("\\.")[0])) {reporter.reportError("ISBN info as part of the document (" + wordFileName + "), within the word folder, must be the same as the ISBN in the transmittal.xml file (" + isbn + ").", "GBA-MSC007f", "");}
                }
                // Occurrence numbering of front/back-matter names is checked even when some name
                // was malformed.
                checkPitOccurrences(wordFileNames, "word");
            } catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");}
            // Comparison, sequence and continuity checks all need every name to have parsed.
            if (valid) 
            {
                try 
                {
                	 // Each expected entry is reduced to the same key form as the file names
                	 // above, so a missing or merged file shows up as a key with no match.
                	 for (String docRange : generalEntries)
                     {
                         String listedRange = "", rangeInfo = "", branchInfo = "", PitInfo = ""; String[] docRangeParts = docRange.split("-");
                         // branchInfo and PitInfo are set only for seven-part and online six-part
                         // front-matter entries and, PitInfo only, for six-part openers; elsewhere
                         // they stay empty.
                         if (docRange.contains("fm-") || docRange.contains("bm-") || docRange.contains("IFC-") || docRange.contains("IBC-")) 
                         {
                         	if (docRangeParts.length == 7) 
                              {
                                  rangeInfo = docRangeParts[4] + docRangeParts[5]; listedRange = docRangeParts[4] + "-" + docRangeParts[5]; branchInfo = docRangeParts[1]; PitInfo = docRangeParts[2];
                              } else if (docRangeParts.length == 6 && docRange.startsWith("on")) 
                              {
                                  rangeInfo = docRangeParts[0] + "-" + docRangeParts[1] + "-" + docRangeParts[3] + "-" + docRangeParts[4] + "-" + docRangeParts[5];
                                  listedRange = docRangeParts[3] + "-" + docRangeParts[4]; branchInfo = docRangeParts[0]; PitInfo = docRangeParts[1];
                              }
                         } else 
                         {
                         	if (docRangeParts.length == 4 && docRange.startsWith("on")) 
                         	{
                         		listedRange = docRangeParts[1] + "-" + docRangeParts[2]; rangeInfo = docRangeParts[0].replaceFirst("onch[0-9]+", "onch") + "-" + docRangeParts[1] + "-" + docRangeParts[2] + "-" + docRangeParts[3];
                         	}
                         	if (docRange.split("-").length == 5) 
                              {
                                  listedRange = docRangeParts[2] + "-" + docRangeParts[3]; rangeInfo = docRangeParts[2] + docRangeParts[3];
                              } if (docRange.split("-").length == 6) 
                              {
                                  listedRange = docRangeParts[3] + "-" + docRangeParts[4]; rangeInfo = docRangeParts[3] + docRangeParts[4]; PitInfo = docRangeParts[1];
                              }
                         }
                         // Online-only keys, "onfm-xxx-..." or "onch-..." ending in digits, get
                         // their own message id, so online and print omissions are reported apart.
                         if (rangeInfo.toLowerCase().matches("(on[fb]m[-][a-zA-Z]{3}|onch)[-](.*)[-](.*)[-][0-9]+")) 
                         {
                         	if (!wordPageRanges.contains(rangeInfo.toLowerCase())) 
                         	{
                         		reporter.reportError("Expected an online-only word document with page range (" + listedRange + ") either missing or merged with other documents.", "GBA-MSC007i", "");
                         	}
                         } 
                         else if (!wordPageRanges.contains(rangeInfo.toLowerCase())) 
                         {
                         	reporter.reportError("Expected word document with page range (" + listedRange + ") either missing or merged with other document.", "GBA-MSC007a", "");
                         }
                         String rawLabel = "";
                         // Inside-cover labels are lower-cased to match how the map stored them.
                         if (listedRange.matches("[eE][sS][0-9]+\\-[eE][sS][0-9]+")) {rawLabel = listedRange.toLowerCase();} else {rawLabel = listedRange;}
                         // Only ranges that a six- or seven-part file name registered are checked
                         // for branch and PIT: an entry "02-fm-pre-01-v-x-..." against the file
                         // "02-fm-ack-01-v-x-..." reports the PIT mismatch.
                         if (!StringUtils.isEmpty(rawLabel) && pitPerPageRange.containsKey(rawLabel)) 
                         {
                         	String wordInfo = pitPerPageRange.get(rawLabel);
                         	// branchInfo is compared with the first half of the stored value and
                         	// PitInfo with the second, ignoring case.
                         	if (!branchInfo.equalsIgnoreCase(wordInfo.split("-")[0])) 
                         	{
                         		reporter.reportError("Document with page range (" + listedRange + ") contains incorrect branch info as part of filename, within the word folder.", "GBA-MSC007c", "");
                         	}
                         	if (!PitInfo.equalsIgnoreCase(wordInfo.split("-")[1])) 
                         	{
                         		reporter.reportError("Document with page range (" + listedRange + ") contains incorrect PIT info as part of filename, within the word folder.", "GBA-MSC007d", "");
                         	}
                         }
                     }
                } catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");} if (wordSequenceNumbers.size() > 0) 
                {
                	// Sorted ascending through compareSequence; each all-digit value must be one
                	// more than the one before, starting from the smallest. "01","02","04" records
                	// "04", and "01","01","02" records the second "01" and the "02".
                	Collections.sort(wordSequenceNumbers, new Comparator<String>() 
                	{@Override public int compare(String s1, String s2) {return compareSequence(s2, s1);}});
                	int arraySize = wordSequenceNumbers.size(), lastIndex = arraySize - 1; Boolean outOfSequence = false; List<String> sequenceNotFound = new ArrayList<String>();
                	// Integer.parseInt requires the smallest sequence number to be all digits;
                	// otherwise the exception leaves this method uncaught.
                	int expected = Integer.parseInt(wordSequenceNumbers.get(0));
                    // Values that are not all digits are skipped and do not advance expected.
                    if (expected == 0)
                    {
                    	for (int i = 0; i < wordSequenceNumbers.size(); i++) 
                    	{
                    		if (StringUtils.isNumeric(wordSequenceNumbers.get(i))) 
                    		{
                    			if (expected != Integer.parseInt(wordSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(wordSequenceNumbers.get(i));} expected++;
                    		}
                    	}
                    } else 
                    {
                    	for (int i = 0; i < wordSequenceNumbers.size(); i++) 
                    	{
                    		if (StringUtils.isNumeric(wordSequenceNumbers.get(i))) 
                    		{
                    			if (expected != Integer.parseInt(wordSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(wordSequenceNumbers.get(i));} expected++;
                    		}
                    	}
                    }
                    String warningText = "Documents are not sequenced in order within the word folder. It seems the sequence is missing either before or after the item with sequence number " + sequenceNotFound + ".";
                    // With no gap, the run must also end where its start implies: starting at 0
                    // the last value must equal the last index, and starting at 1 it must equal
                    // the count, so "01" to "05" over five items passes. A run starting higher,
                    // such as "02" to "05", passes without this check.
                    if (!outOfSequence && hasNumericValue(wordSequenceNumbers.get(0)) && hasNumericValue(wordSequenceNumbers.get(lastIndex))) 
                    {
                    	if ((parseDigits(wordSequenceNumbers.get(0)) == 0 && lastIndex != parseDigits(wordSequenceNumbers.get(lastIndex))) || (parseDigits(wordSequenceNumbers.get(0)) == 1 && arraySize != parseDigits(wordSequenceNumbers.get(lastIndex)))) {reporter.reportError(warningText, "GBA-MSC007b", "");}
                    } else {reporter.reportError(warningText, "GBA-MSC007b", "");}
                }
                // Chains the ranges: each value of the branch map must be followed by a key one
                // higher, Roman values among Roman keys and all-digit values among all-digit keys,
                // except the highest value of each kind.
                Boolean exceptionOccured = false; try 
                {
                	List<Integer> pitRomans = new ArrayList<Integer>(), pitIdentifierNumbers = new ArrayList<Integer>(); List<String> pitNumeric = new ArrayList<String>();
                	// Values without digits go to pitRomans by Roman value; all-digit values stay
                	// strings in pitNumeric.
                	for (String pitCode : wordPitByBranch.values()) {if (!hasNumericValue(pitCode)) {pitRomans.add(ArgumentReader.romanToInt(pitCode)); continue;} if (StringUtils.isNumeric(pitCode)) {pitNumeric.add(pitCode);}} 
                	for (String branchCode : wordPitByBranch.keySet()) 
                	{if (StringUtils.isNumeric(branchCode)) 
                	{pitIdentifierNumbers.add(parseDigits(branchCode));}} Collections.sort(pitNumeric); maxPitCode = ArgumentReader.intToRoman(Collections.max(pitRomans)).toLowerCase(); 
                	// pitNumeric was sorted as strings, so its last element is the numeric maximum
                	// only when the values share their zero padding. With no Roman values
                	// Collections.max throws, and with no all-digit values get(-1) throws; the
                	// catch then reports the continuity error with whatever ranges were gathered,
                	// possibly none.
                	String pitNumeric1 = pitNumeric.get(pitNumeric.size() - 1);
                	for (Entry<String, String> pitCodeEntry : wordPitByBranch.entrySet())                    
                	{
                		if (!hasNumericValue(pitCodeEntry.getValue())) 
                		{String strValue = ArgumentReader.intToRoman(pageNumberOf(pitCodeEntry.getValue()) + 1).toLowerCase(); 
                         // For {"i":"iv","v":"x"}, "iv" needs the key "v", which is present, and
                         // "x" is the maximum and exempt, so no error.
                         if (!pitCodeEntry.getValue().equals(maxPitCode) && !wordPitByBranch.keySet().contains(strValue)) {exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());} continue;}
                		if (StringUtils.isNumeric(pitCodeEntry.getValue()))
                		{int increamentedValue = pageNumberOf(pitCodeEntry.getValue()) + 1;                    
                		// For {"001":"020","021":"040"}, 20 + 1 = 21 is a key and "040" is the
                		// last string, so no error; without "021" the range "001-020" would be
                		// reported.
                		if (!pitCodeEntry.getValue().equals(pitNumeric1) && !pitIdentifierNumbers.contains(increamentedValue)){exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());}}
                	}
                } catch (Exception e) {exceptionOccured = true;} if (exceptionOccured) {reporter.reportError("Page number continuity seems missing either before or after the item with page ranges " + errorPageRanges + " within the word folder.", "GBA-MSC007e", "");}
            }if (hasPageCountMismatch) {Collections.sort(mismatchedItems); reporter.reportWarning("Ensure word documents " + mismatchedItems + " and their name are appropriate.", "GBA-MSC007g", "");}
        }
    }
    
    /**
     * Roman value for codes without digits, digit value otherwise: "xiv" gives 14 and "020" gives
     * 20.
     */
    private int pageNumberOf(String pitValue) 
    {
        if (!hasNumericValue(pitValue)) {return ArgumentReader.romanToInt(pitValue);} return parseDigits(pitValue);
    }
    
    /**
     * Runs the pdf-folder checks unless there is no pdf folder or the parameters contain
     * GBA-MSC008. Names are parsed as in checkWordFiles, and additionally the page ranges of the
     * pitstop reports are collected, each expected range must have a report, and each PDF's real
     * page count is compared with the range in its name. The check for a missing pitstop folder
     * runs only when every name parsed.
     */
    private void checkPdfFiles(Map<String, String> parameters) throws SAXException 
    {
        if (hasPdfFolder && !parameters.containsKey("GBA-MSC008")) 
        {
            Boolean valid = true; List<String> pdfPageRanges = new ArrayList<String>(), pitStopFiles = new ArrayList<String>(), errorPageRanges = new ArrayList<String>(); Map<String, String> pitPerPageRange = new HashMap<String, String>(); int count = 0;
            // Nothing is checked unless at least one PDF stem (the name without ".pdf") is a
            // substring of some expected entry, e.g. "07-ch01-001-020-...pdf" against the
            // generated "07-ch01-001-020-...".
            for (String pdfFile : pdfFileNames) {if (generalEntries.stream().anyMatch(entry -> entry.contains(pdfFile.replace(".pdf", "")))) {count++;}} if (count > 0) 
            {
                try 
                {
                	for (String pdfFileName : pdfFileNames) 
                    {
                    	String pdfFileName8 = ""; String[] pdfFileComponents; Boolean removeExt = false; 
                    	// Extension handling and component layouts are the same as in
                    	// checkWordFiles, except that PDF keys are always lower-cased.
                    	if (StringUtils.countMatches(pdfFileName, ".") > 1) {removeExt = true; pdfFileComponents = pdfFileName.substring(0, pdfFileName.lastIndexOf('.')).split("-");} else {pdfFileComponents = pdfFileName.split("\\.")[0].split("-");}
                        if (pdfFileName.contains("fm") || pdfFileName.contains("bm") || pdfFileName.contains("IFC") || pdfFileName.contains("IBC")) 
                        {
                        	if (pdfFileName.contains("-")) 
                        	{
                        		if (pdfFileComponents.length == 7 && !pdfFileName.startsWith("on")) 
                        		{
                                    pdfFileName8 = pdfFileComponents[4] + pdfFileComponents[5]; if (pdfFileComponents[4].matches("[eE][sS][0-9]+")) {pitPerPageRange.put(pdfFileComponents[4].toLowerCase() + "-" + pdfFileComponents[5].toLowerCase(),
                                        pdfFileComponents[1] + "-" + pdfFileComponents[2]);} else {pitPerPageRange.put(pdfFileComponents[4] + "-" + pdfFileComponents[5], pdfFileComponents[1] + "-" + pdfFileComponents[2]);}
                                } else if (pdfFileComponents.length == 6 && pdfFileName.startsWith("on")) 
                                {
                                    pdfFileName8 = pdfFileComponents[0] + "-" + pdfFileComponents[1] + "-" + pdfFileComponents[3] + "-" + pdfFileComponents[4] + "-" + pdfFileComponents[5];
                                    pitPerPageRange.put(pdfFileComponents[3] + "-" + pdfFileComponents[4], pdfFileComponents[0] + "-" + pdfFileComponents[1]);
                                } else 
                                {
                                    reporter.reportError("Expected components from the filename (" + pdfFileName 
                                    + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
                                }
                            }
                        }else if (pdfFileName.contains("-")) 
                        {
                        	if (pdfFileComponents.length == 4 && pdfFileName.startsWith("on")) 
	                    	{
	                    		pdfFileName8 = pdfFileComponents[0].replaceFirst("onch[0-9]+", "onch") + "-" + pdfFileComponents[1] + "-" + pdfFileComponents[2] + "-" + pdfFileComponents[3];
	                    	}if (pdfFileComponents.length == 5) {pdfFileName8 = pdfFileComponents[2] + pdfFileComponents[3];} 
	                        if (pdfFileComponents.length == 6) 
	                        {pdfFileName8 = pdfFileComponents[3] + pdfFileComponents[4]; pitPerPageRange.put(pdfFileComponents[3] + "-" + pdfFileComponents[4], "-" + pdfFileComponents[1]);}
	                        if (pdfFileComponents.length == 7) {pdfFileName8 = pdfFileComponents[4] + pdfFileComponents[5]; pitPerPageRange.put(pdfFileComponents[4] + "-" + pdfFileComponents[5], pdfFileComponents[1] + "-" + pdfFileComponents[2]);}
	                        if (pdfFileComponents.length < 4 || pdfFileComponents.length > 7 || (pdfFileComponents.length > 4 && pdfFileName.startsWith("on")))
	                        {
	                        	reporter.reportError("Expected components from the filename (" + pdfFileName + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
	                        }
                        }if (!StringUtils.isEmpty(pdfFileName8)) {pdfPageRanges.add(pdfFileName8.toLowerCase());} 
                        try {if (pdfFileName.contains("-")) 
                        {String[] branch = {"", ""};
                        if (pdfFileName.toLowerCase().startsWith("on")) {}
                        else if ((pdfFileName.toLowerCase().contains("-fm-") || pdfFileName.toLowerCase().contains("-bm-")) && pdfFileName.split("-").length > 6) {branch = new String[] {pdfFileName.split("-")[4], pdfFileName.split("-")[5]};}
                        else if (!(pdfFileName.toLowerCase().contains("-fm-") || pdfFileName.toLowerCase().contains("-bm-") || pdfFileName.toLowerCase().contains("-ifc-") || pdfFileName.toLowerCase().contains("-ibc-"))) 
                        {branch = new String[] {pdfFileName.split("-")[2], pdfFileName.split("-")[3]};} pdfPitByBranch.put(branch[0].toLowerCase(), branch[1].toLowerCase());
                        // A component error here also clears valid, so all later phases are
                        // skipped.
                        if (!pdfFileComponents[0].contains("on") && hasNumericValue(pdfFileComponents[0])) {pdfSequenceNumbers.add(pdfFileComponents[0]);}}} catch (Exception e) {reporter.reportError("Expected components from the filename (" + pdfFileName 
                                + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false;}
                        if (pdfFileName.contains("-") && valid && !isbn.equals(pdfFileName.substring(pdfFileName.lastIndexOf("-") + 1).split("\\.")[0])) {reporter.reportError("ISBN info as part of the document (" + pdfFileName + "), within the pdf folder, must be the same as the ISBN in the transmittal.xml file (" + isbn + ").", "GBA-MSC008f", "");}
                    }if (valid) 
                    {
                    	// Pitstop report names are reduced to "first-last": components 4 and 5 of
                    	// seven-part front matter, 2 and 3 of five-part or 3 and 4 of six-part
                    	// names.
                    	for (String pitstop : pitstopReportNames) 
                    	{
                    		String corePdf = ""; String[] fcPdfParts = pitstop.split("\\.")[0].split("-"); 
                    		if (pitstop.contains("fm") || pitstop.contains("bm") || pitstop.toLowerCase().contains("ifc") || pitstop.toLowerCase().contains("ibc")) 
                    		{
                    			if (pitstop.contains("-") && fcPdfParts.length == 7) {corePdf = fcPdfParts[4] + "-" + fcPdfParts[5];}
                    		}else if (pitstop.contains("-")) 
                    		{if (fcPdfParts.length == 5) {corePdf = fcPdfParts[2] + "-" + fcPdfParts[3];} if (fcPdfParts.length == 6) {corePdf = fcPdfParts[3] + "-" + fcPdfParts[4];}} 
                    		// checkPitOccurrences runs even when valid is false, as long as no
                    		// exception escaped the loops above.
                    		if (!StringUtils.isEmpty(corePdf)) {pitStopFiles.add(corePdf.toLowerCase());}}} checkPitOccurrences(pdfFileNames, "pdf");
                    } catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");
                } if (valid) 
                {
                	try 
                	{
                		for (String docRange : generalEntries) 
	                    {
	                        String listedRange = "", rangeInfo = "", branchInfo = "", PitInfo = ""; String[] docRangeParts = docRange.split("-");
	                        if (docRange.contains("fm-") || docRange.contains("bm-") || docRange.contains("IFC-") || docRange.contains("IBC-")) 
	                        {
	                        	if (docRangeParts.length == 7) 
		                            {
		                                rangeInfo = docRangeParts[4] + docRangeParts[5]; listedRange = docRangeParts[4] + "-" + docRangeParts[5]; branchInfo = docRangeParts[1]; PitInfo = docRangeParts[2];
		                            } else if (docRangeParts.length == 6 && docRange.startsWith("on")) 
		                            {
		                                rangeInfo = docRangeParts[0] + "-" + docRangeParts[1] + "-" + docRangeParts[3] + "-" + docRangeParts[4] + "-" + docRangeParts[5];
		                                listedRange = docRangeParts[3] + "-" + docRangeParts[4]; branchInfo = docRangeParts[0]; PitInfo = docRangeParts[1];
		                            } 
		                        }else 
		                        {
		                        	if (docRangeParts.length == 4 && docRange.startsWith("on")) 
		                        	{
		                        		listedRange = docRangeParts[1] + "-" + docRangeParts[2]; rangeInfo = docRangeParts[0].replaceFirst("onch[0-9]+", "onch") + "-" + docRangeParts[1] + "-" + docRangeParts[2] + "-" + docRangeParts[3];
		                        	}if (docRange.split("-").length == 5) 
		                            {
		                                listedRange = docRangeParts[2] + "-" + docRangeParts[3]; rangeInfo = docRangeParts[2] + docRangeParts[3];
		                            } if (docRange.split("-").length == 6) 
		                            {
		                            	listedRange = docRangeParts[3] + "-" + docRangeParts[4]; rangeInfo = docRangeParts[3] + docRangeParts[4]; PitInfo = docRangeParts[1];
		                            }
		                        }if (rangeInfo.toLowerCase().matches("(on[fb]m[-][a-zA-Z]{3}|onch)[-](.*)[-](.*)[-][0-9]+")) 
		                        {
		                        	if (!pdfPageRanges.contains(rangeInfo.toLowerCase())) 
		                        	{
		                        		reporter.reportError("Expected an online-only pdf document with page range (" + listedRange + ") either missing or merged with other documents.", "GBA-MSC008k", "");
		                        	}
		                        } else if (!pdfPageRanges.contains(rangeInfo.toLowerCase())) 
		                        {reporter.reportError("Expected pdf document with page range (" + listedRange + ") either missing or merged with other document.", "GBA-MSC008a", "");}
		                        String rawLabel = "";
		                        if (listedRange.matches("[eE][sS][0-9]+\\-[eE][sS][0-9]+")) {rawLabel = listedRange.toLowerCase();} else {rawLabel = listedRange;}
		                        // Each expected range must have a pitstop report with the same
		                        // "first-last" label.
		                        if (!pitStopFiles.contains(rawLabel)) 
		                        {
		                        	reporter.reportError("Expected pitstop report with page range (" + listedRange + ") either missing or merged with other document.", "GBA-MSC008h", "");
		                        }
		                        if (!StringUtils.isEmpty(rawLabel) && pitPerPageRange.containsKey(rawLabel)) 
		                        {
		                        	String pdfInfo = pitPerPageRange.get(rawLabel);
		                        	if (!branchInfo.equalsIgnoreCase(pdfInfo.split("-")[0])) 
		                        	{
		                        		reporter.reportError("Document with page range (" + listedRange + ") contains incorrect branch info as part of filename, within the pdf folder.", "GBA-MSC008c", "");
		                        	}
		                        	if (!PitInfo.equalsIgnoreCase(pdfInfo.split("-")[1])) 
		                        	{
		                        		reporter.reportError("Document with page range (" + listedRange + ") contains incorrect PIT info as part of filename, within the pdf folder.", "GBA-MSC008d", "");
		                        	}
		                        }
	                    }
                		// pageCounts only holds PDFs from the pdf-<ISBN> folder that
                		// collectPageLabels read, so other PDFs are not counted.
                		for (Entry<String, Integer> pageCountEntry : pageCounts.entrySet()) 
                		{
                			String fileKey = pageCountEntry.getKey(); String[] nameParts;
                			if (StringUtils.countMatches(fileKey, ".") > 1) {nameParts = fileKey.substring(0, fileKey.lastIndexOf('.')).split("-");} else {nameParts = fileKey.split("\\.")[0].split("-");}
                			// Only names of four to seven components are checked, using the same
                			// layouts as the keys above.
                			if (nameParts.length >= 4 && nameParts.length <= 7) 
                			{
                				// Labels default to "0", so a name matching no layout compares its
                				// page count with a one-page range.
                				String startLabel = "0", endLabel = "0";
                				if (!fileKey.contains("fm") && !fileKey.contains("bm") && !fileKey.contains("IFC") && !fileKey.contains("IBC")) 
                				{
                					if (fileKey.contains("-")) 
                					{
                						if (nameParts.length == 4 && fileKey.startsWith("on")) {startLabel = nameParts[1]; endLabel = nameParts[2];}
                						if (nameParts.length == 5) {startLabel = nameParts[2]; endLabel = nameParts[3];}
                						if (nameParts.length == 6) {startLabel = nameParts[3]; endLabel = nameParts[4];}
                						if (nameParts.length == 7) {startLabel = nameParts[4]; endLabel = nameParts[5];}
                					}
                				} else if (fileKey.contains("-")) 
                				{
                					if (nameParts.length == 7) {startLabel = nameParts[4]; endLabel = nameParts[5];}
                					else if (nameParts.length == 6 && fileKey.startsWith("on")) {startLabel = nameParts[3]; endLabel = nameParts[4];}
                				}
                				// Labels are reduced to a bare number or Roman numeral: the text
                				// after the last "e" ("e12" gives "12"), the part after a dot, or
                				// the digits of a letters-then-digits label ("A12" gives "12");
                				// only the start label decides which rule applies.
                				if (startLabel.contains("e")) 
                				{
                					startLabel = startLabel.substring(startLabel.lastIndexOf("e") + 1); endLabel = endLabel.substring(endLabel.lastIndexOf("e") + 1);
                				} else if (startLabel.contains(".")) 
                				{
                					startLabel = startLabel.split("\\.")[1]; endLabel = endLabel.split("\\.")[1];
                				} else if (startLabel.matches("[a-zA-Z]+[0-9]+")) 
                				{
                					startLabel = startLabel.replaceAll("[^0-9]", ""); endLabel = endLabel.replaceAll("[^0-9]", "");
                				}
                				int startNumber = 0, endNumber = 0;
                				// Both labels Roman or both all digits are converted; a mixed pair
                				// leaves 0 and 0, again giving a count of one.
                				if (!StringUtils.isNumeric(startLabel) && !StringUtils.isNumeric(endLabel)) {startNumber = ArgumentReader.romanToInt(startLabel); endNumber = ArgumentReader.romanToInt(endLabel);}
                				else if (StringUtils.isNumeric(startLabel) && StringUtils.isNumeric(endLabel)) {startNumber = parseDigits(startLabel); endNumber = parseDigits(endLabel);}
                				// "005" to "020" gives 16, so a 16-page PDF passes and a 17-page
                				// one is reported and its stem added to mismatchedItems.
                				int rangeCount = endNumber - startNumber + 1;
                				if (rangeCount != pageCountEntry.getValue().intValue()) 
                				{
                					String itemName = fileKey.substring(0, fileKey.lastIndexOf('.'));
                					hasPageCountMismatch = Boolean.TRUE; mismatchedItems.add(itemName);
                					reporter.reportError("Item \"" + itemName + "\": PDF page count \"" + pageCountEntry.getValue() + "\" and page range count \"" + rangeCount + "\" is not matching.", "GBA-MSC008i", "");
                				}
                			}
                		}
                	} catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");}
                	// Sequence and continuity checks mirror checkWordFiles, with the pdf lists and
                	// message ids.
                	if (pdfSequenceNumbers.size() > 0) 
                	{
                		Collections.sort(pdfSequenceNumbers, new Comparator<String>() 
                		{@Override public int compare(String s1, String s2) {return compareSequence(s2, s1);}});
                		int arraySize = pdfSequenceNumbers.size(), lastIndex = arraySize - 1; Boolean outOfSequence = false; List<String> sequenceNotFound = new ArrayList<String>();
                		int expected = Integer.parseInt(pdfSequenceNumbers.get(0));
                		if (expected == 0) 
                		{
                			for (int i = 0; i < pdfSequenceNumbers.size(); i++) 
                			{
                				if (StringUtils.isNumeric(pdfSequenceNumbers.get(i))) 
                				{
                					if (expected != Integer.parseInt(pdfSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(pdfSequenceNumbers.get(i));} expected++;
                				}
                			}
                		} else 
                		{
                			for (int i = 0; i < pdfSequenceNumbers.size(); i++) 
                			{
                				if (StringUtils.isNumeric(pdfSequenceNumbers.get(i))) 
                				{
                					if (expected != Integer.parseInt(pdfSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(pdfSequenceNumbers.get(i));} expected++;
                				}
                			}
                		}
                		String warningText = "Documents are not sequenced in order within the pdf folder. It seems the sequence is missing either before or after the item with sequence number " + sequenceNotFound + ".";
                		if (!outOfSequence && hasNumericValue(pdfSequenceNumbers.get(0)) && hasNumericValue(pdfSequenceNumbers.get(lastIndex))) 
                		{
                			if ((parseDigits(pdfSequenceNumbers.get(0)) == 0 && lastIndex != parseDigits(pdfSequenceNumbers.get(lastIndex))) || (parseDigits(pdfSequenceNumbers.get(0)) == 1 && arraySize != parseDigits(pdfSequenceNumbers.get(lastIndex)))) {reporter.reportError(warningText, "GBA-MSC008b", "");}
                		} else {reporter.reportError(warningText, "GBA-MSC008b", "");}
                	}
                	Boolean exceptionOccured = false; try 
                	{
                		List<Integer> pitRomans = new ArrayList<Integer>(), pitIdentifierNumbers = new ArrayList<Integer>(); List<String> pitNumeric = new ArrayList<String>();
                		for (String pitCode : pdfPitByBranch.values()) {if (!hasNumericValue(pitCode)) {pitRomans.add(ArgumentReader.romanToInt(pitCode)); continue;} if (StringUtils.isNumeric(pitCode)) {pitNumeric.add(pitCode);}}
                		for (String branchCode : pdfPitByBranch.keySet()) {if (StringUtils.isNumeric(branchCode)) {pitIdentifierNumbers.add(parseDigits(branchCode));}}
                		Collections.sort(pitNumeric); maxPitCode = ArgumentReader.intToRoman(Collections.max(pitRomans)).toLowerCase();
                		String pitNumeric1 = pitNumeric.get(pitNumeric.size() - 1);
                		for (Entry<String, String> pitCodeEntry : pdfPitByBranch.entrySet()) 
                		{
                			if (!hasNumericValue(pitCodeEntry.getValue())) 
                			{
                				String strValue = ArgumentReader.intToRoman(pageNumberOf(pitCodeEntry.getValue()) + 1).toLowerCase();
                				if (!pitCodeEntry.getValue().equals(maxPitCode) && !pdfPitByBranch.keySet().contains(strValue)) {exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());}
                				continue;
                			}
                			if (StringUtils.isNumeric(pitCodeEntry.getValue())) 
                			{
                				int increamentedValue = pageNumberOf(pitCodeEntry.getValue()) + 1;
                				if (!pitCodeEntry.getValue().equals(pitNumeric1) && !pitIdentifierNumbers.contains(increamentedValue)) {exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());}
                			}
                		}
                	} catch (Exception e) {exceptionOccured = true;}
                	if (exceptionOccured) {reporter.reportError("Page number continuity seems missing either before or after the item with page ranges " + errorPageRanges + " within the pdf folder.", "GBA-MSC008e", "");}
                	// Pitstop report folders are recognised by name in every tree that
                	// collectFiles scanned, not only under pdf.
                	if (!hasPitstopReports) {reporter.reportError("Pitstop report folder is missing within the PDF folder.", "GBA-MSC008g", "");}
                }
            }
        }
    }

    /**
     * Runs the naming checks for the detected latex, indesign or 3b2 folder unless none was found
     * or the parameters contain GBA-MSC009, parsing only that folder's direct file names. Messages
     * name the folder by archivetype, and a latex archive must also contain a subfolder whose name
     * starts with "style".
     */
    private void checkApplicationFiles(Map<String, String> parameters) throws SAXException 
    {
        if (hasApplicationFolder && !parameters.containsKey("GBA-MSC009")) 
        {
            Boolean valid = true; List<String> applicationPageRanges = new ArrayList<String>(); List<String> errorPageRanges = new ArrayList<String>(); Map<String, String> pitPerPageRange = new HashMap<String, String>();
            try 
            {
                for (String applicationFileName : applicationFileNames) 
                {
                    String rangeKey = ""; String[] nameParts;
                    if (StringUtils.countMatches(applicationFileName, ".") > 1) {nameParts = applicationFileName.substring(0, applicationFileName.lastIndexOf('.')).split("-");} else {nameParts = applicationFileName.split("\\.")[0].split("-");}
                    if (!applicationFileName.contains("fm") && !applicationFileName.contains("bm") && !applicationFileName.contains("IFC") && !applicationFileName.contains("IBC")) 
                    {
                        if (applicationFileName.contains("-")) 
                        {
                            if (applicationFileName.split("-").length == 4 && applicationFileName.startsWith("on")) 
                            {
                                rangeKey = nameParts[0].replaceFirst("onch[0-9]+", "onch") + "-" + nameParts[1] + "-" + nameParts[2] + "-" + nameParts[3];
                            }
                            if (applicationFileName.split("-").length == 5) {rangeKey = applicationFileName.split("-")[2] + applicationFileName.split("-")[3];}
                            if (applicationFileName.split("-").length == 6) 
                            {
                                rangeKey = applicationFileName.split("-")[3] + applicationFileName.split("-")[4]; pitPerPageRange.put(nameParts[3] + "-" + nameParts[4], "-" + nameParts[1]);
                            }
                            if (applicationFileName.split("-").length == 7) 
                            {
                                rangeKey = applicationFileName.split("-")[4] + applicationFileName.split("-")[5]; pitPerPageRange.put(nameParts[4] + "-" + nameParts[5], nameParts[1] + "-" + nameParts[2]);
                            }
                            if (applicationFileName.split("-").length < 4 || applicationFileName.split("-").length > 7 || (applicationFileName.split("-").length > 4 && applicationFileName.startsWith("on"))) 
                            {
                                reporter.reportError("Expected components from the filename (" + applicationFileName + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
                            }
                        }
                    } else if (applicationFileName.contains("-")) 
                    {
                        if (applicationFileName.split("-").length == 7 && !applicationFileName.startsWith("on")) 
                        {
                            rangeKey = applicationFileName.split("-")[4] + applicationFileName.split("-")[5];
                            if (nameParts[4].matches("[eE][sS][0-9]+")) {pitPerPageRange.put(nameParts[4].toLowerCase() + "-" + nameParts[5].toLowerCase(), nameParts[1] + "-" + nameParts[2]);} else {pitPerPageRange.put(nameParts[4] + "-" + nameParts[5], nameParts[1] + "-" + nameParts[2]);}
                        } else 
                        {
                            // Front/back-matter names must have seven parts and not start with
                            // "on", or six parts and start with "on"; anything else is malformed.
                            if (nameParts.length != 6 || !applicationFileName.startsWith("on")) 
                            {
                                reporter.reportError("Expected components from the filename (" + applicationFileName + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", ""); valid = false; continue;
                            }
                            rangeKey = nameParts[0] + "-" + nameParts[1] + "-" + nameParts[3] + "-" + nameParts[4] + "-" + nameParts[5];
                            pitPerPageRange.put(nameParts[3] + "-" + nameParts[4], nameParts[0] + "-" + nameParts[1]);
                        }
                    }
                    if (!StringUtils.isEmpty(rangeKey)) {applicationPageRanges.add(rangeKey.toLowerCase());}
                    try 
                    {
                        if (applicationFileName.contains("-")) 
                        {
                            String[] branch = {"", ""};
                            if (applicationFileName.toLowerCase().startsWith("on")) {}
                            else if ((applicationFileName.toLowerCase().contains("-fm-") || applicationFileName.toLowerCase().contains("-bm-")) && applicationFileName.split("-").length > 6) {branch = new String[] {applicationFileName.split("-")[4], applicationFileName.split("-")[5]};}
                            else if (!(applicationFileName.toLowerCase().contains("-fm-") || applicationFileName.toLowerCase().contains("-bm-") || applicationFileName.toLowerCase().contains("-ifc-") || applicationFileName.toLowerCase().contains("-ibc-"))) 
                            {branch = new String[] {applicationFileName.split("-")[2], applicationFileName.split("-")[3]};}
                            applicationPitByBranch.put(branch[0].toLowerCase(), branch[1].toLowerCase());
                            // Sequence numbers are read from the raw name's first component.
                            if (!applicationFileName.split("-")[0].contains("on") && hasNumericValue(applicationFileName.split("-")[0])) {applicationSequenceNumbers.add(applicationFileName.split("-")[0]);}
                        }
                    } catch (Exception e) {reporter.reportError("Expected components from the filename (" + applicationFileName + ") seems missing. Either sequence number, branch, PIT, similar PIT occurrence count, starting page, ending page or ISBN, in the specified order, might be missing/misplaced. Make sure the filename contains expected components in the specified order.", "", "");}
                    if (applicationFileName.contains("-") && valid && !isbn.equals(applicationFileName.substring(applicationFileName.lastIndexOf("-") + 1).split("\\.")[0])) 
                    {
                        reporter.reportError("ISBN info as part of the document (" + applicationFileName + "), within the (" + inventory.get("archivetype") + ") folder, must be the same as the ISBN in the transmittal.xml file (" + isbn + ").", "GBA-MSC009f", "");
                    }
                }
                // As for word, occurrence numbering is checked even if a name was malformed.
                checkPitOccurrences(applicationFileNames, "application");
            } catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");}
            if (valid) 
            {
                try 
                {
                    for (String docRange : generalEntries) 
                    {
                        String rangeInfo = "", branchInfo = "", PitInfo = "", listedRange = ""; String[] docRangeParts = docRange.split("-");
                        if (!docRange.contains("fm-") && !docRange.contains("bm-") && !docRange.contains("IFC-") && !docRange.contains("IBC-")) 
                        {
                            if (docRange.contains("-") && docRange.split("-").length == 6) 
                            {
                                rangeInfo = docRange.split("-")[3] + docRange.split("-")[4]; listedRange = docRangeParts[3] + "-" + docRangeParts[4]; PitInfo = docRangeParts[1];
                            } else if (docRange.contains("-") && docRange.split("-").length == 5) 
                            {
                                rangeInfo = docRange.split("-")[2] + docRange.split("-")[3]; listedRange = docRangeParts[2] + "-" + docRangeParts[3];
                            } else if (docRange.contains("-") && docRange.split("-").length == 4 && docRange.startsWith("on")) 
                            {
                                rangeInfo = docRange.split("-")[0].replaceFirst("onch[0-9]+", "onch") + "-" + docRange.split("-")[1] + "-" + docRange.split("-")[2] + "-" + docRange.split("-")[3];
                                listedRange = docRangeParts[1] + "-" + docRangeParts[2];
                            }
                        } else if (docRangeParts.length == 7) 
                        {
                            listedRange = docRangeParts[4] + "-" + docRangeParts[5]; branchInfo = docRangeParts[1]; PitInfo = docRangeParts[2];
                            if (docRange.contains("-") && docRange.split("-").length == 7) {rangeInfo = docRange.split("-")[4] + docRange.split("-")[5];}
                        } else if (docRangeParts.length == 6 && docRange.startsWith("on")) 
                        {
                            rangeInfo = docRangeParts[0] + "-" + docRangeParts[1] + "-" + docRangeParts[3] + "-" + docRangeParts[4] + "-" + docRangeParts[5];
                            listedRange = docRangeParts[3] + "-" + docRangeParts[4]; branchInfo = docRangeParts[0]; PitInfo = docRangeParts[1];
                        }
                        // Entries are compared only when archivetype is one of the three
                        // application types; detectArchiveType sets hasApplicationFolder only
                        // together with one of them.
                        if (!inventory.get("archivetype").equals("latex") && !inventory.get("archivetype").equals("indesign") && !inventory.get("archivetype").equals("3b2")) {continue;}
                        if (rangeInfo.toLowerCase().matches("(on[fb]m[-][a-zA-Z]{3}|onch)[-](.*)[-](.*)[-][0-9]+")) 
                        {
                            if (!applicationPageRanges.contains(rangeInfo.toLowerCase())) 
                            {
                                reporter.reportError("Expected an online-only application document with page range (" + listedRange + ") either missing or merged with other documents.", "GBA-MSC009j", "");
                            }
                        } else if (!applicationPageRanges.contains(rangeInfo.toLowerCase())) 
                        {
                            reporter.reportError("Expected application document with page range (" + listedRange + ") either missing or merged with other document.", "GBA-MSC009a", "");
                        }
                        String rawLabel;
                        if (listedRange.matches("[eE][sS][0-9]+\\-[eE][sS][0-9]+")) {rawLabel = listedRange.toLowerCase();} else {rawLabel = listedRange;}
                        if (!StringUtils.isEmpty(rawLabel) && pitPerPageRange.containsKey(rawLabel)) 
                        {
                            String applicationInfo = pitPerPageRange.get(rawLabel);
                            if (!branchInfo.equalsIgnoreCase(applicationInfo.split("-")[0])) 
                            {
                                reporter.reportError("Document with page range (" + listedRange + ") contains incorrect branch info as part of filename, within the (" + inventory.get("archivetype") + ") folder.", "GBA-MSC009c", "");
                            }
                            if (!PitInfo.equalsIgnoreCase(applicationInfo.split("-")[1])) 
                            {
                                reporter.reportError("Document with page range (" + listedRange + ") contains incorrect PIT info as part of filename, within the (" + inventory.get("archivetype") + ") folder.", "GBA-MSC009d", "");
                            }
                        }
                    }
                } catch (Exception e) {reporter.reportError("The base folder is not in the expected format." + e.getMessage(), "", "");}
                if (applicationSequenceNumbers.size() > 0) 
                {
                    Collections.sort(applicationSequenceNumbers, new Comparator<String>() 
                    {@Override public int compare(String s1, String s2) {return compareSequence(s2, s1);}});
                    int arraySize = applicationSequenceNumbers.size(), lastIndex = arraySize - 1; Boolean outOfSequence = false; List<String> sequenceNotFound = new ArrayList<String>();
                    int expected = Integer.parseInt(applicationSequenceNumbers.get(0));
                    if (expected == 0) 
                    {
                        for (int i = 0; i < applicationSequenceNumbers.size(); i++) 
                        {
                            if (StringUtils.isNumeric(applicationSequenceNumbers.get(i))) 
                            {
                                if (expected != Integer.parseInt(applicationSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(applicationSequenceNumbers.get(i));} expected++;
                            }
                        }
                    } else 
                    {
                        for (int i = 0; i < applicationSequenceNumbers.size(); i++) 
                        {
                            if (StringUtils.isNumeric(applicationSequenceNumbers.get(i))) 
                            {
                                if (expected != Integer.parseInt(applicationSequenceNumbers.get(i))) {outOfSequence = true; sequenceNotFound.add(applicationSequenceNumbers.get(i));} expected++;
                            }
                        }
                    }
                    String warningText = "Documents are not sequenced in order within the (" + inventory.get("archivetype") + ") folder. It seems the sequence is missing either before or after the item with sequence number " + sequenceNotFound + ".";
                    if (!outOfSequence && hasNumericValue(applicationSequenceNumbers.get(0)) && hasNumericValue(applicationSequenceNumbers.get(lastIndex))) 
                    {
                        if ((parseDigits(applicationSequenceNumbers.get(0)) == 0 && lastIndex != parseDigits(applicationSequenceNumbers.get(lastIndex))) || (parseDigits(applicationSequenceNumbers.get(0)) == 1 && arraySize != parseDigits(applicationSequenceNumbers.get(lastIndex)))) {reporter.reportError(warningText, "GBA-MSC009b", "");}
                    } else {reporter.reportError(warningText, "GBA-MSC009b", "");}
                }
                Boolean exceptionOccured = false; try 
                {
                    List<Integer> pitRomans = new ArrayList<Integer>(), pitIdentifierNumbers = new ArrayList<Integer>(); List<String> pitNumeric = new ArrayList<String>();
                    for (String pitCode : applicationPitByBranch.values()) {if (!hasNumericValue(pitCode)) {pitRomans.add(ArgumentReader.romanToInt(pitCode)); continue;} if (StringUtils.isNumeric(pitCode)) {pitNumeric.add(pitCode);}}
                    for (String branchCode : applicationPitByBranch.keySet()) {if (StringUtils.isNumeric(branchCode)) {pitIdentifierNumbers.add(parseDigits(branchCode));}}
                    Collections.sort(pitNumeric); maxPitCode = ArgumentReader.intToRoman(Collections.max(pitRomans)).toLowerCase();
                    String pitNumeric1 = pitNumeric.get(pitNumeric.size() - 1);
                    for (Entry<String, String> pitCodeEntry : applicationPitByBranch.entrySet()) 
                    {
                        if (!hasNumericValue(pitCodeEntry.getValue())) 
                        {
                            String strValue = ArgumentReader.intToRoman(pageNumberOf(pitCodeEntry.getValue()) + 1).toLowerCase();
                            if (!pitCodeEntry.getValue().equals(maxPitCode) && !applicationPitByBranch.keySet().contains(strValue)) {exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());}
                            continue;
                        }
                        if (StringUtils.isNumeric(pitCodeEntry.getValue())) 
                        {
                            int increamentedValue = pageNumberOf(pitCodeEntry.getValue()) + 1;
                            if (!pitCodeEntry.getValue().equals(pitNumeric1) && !pitIdentifierNumbers.contains(increamentedValue)) {exceptionOccured = true; errorPageRanges.add(pitCodeEntry.getKey() + "-" + pitCodeEntry.getValue());}
                        }
                    }
                } catch (Exception e) {exceptionOccured = true;}
                if (exceptionOccured) 
                {
                    reporter.reportError("Page number continuity seems missing either before or after the item with page ranges " + errorPageRanges + " within the (" + inventory.get("archivetype") + ") folder.", "GBA-MSC009e", "");
                }
                Boolean hasStyleFolder = false;
                if (inventory.get("archivetype") != null && inventory.get("archivetype").equals("latex")) 
                {
                    // latexFolders holds every subfolder of the latex tree, so a style folder at
                    // any depth satisfies the check.
                    for (File latexFolder : latexFolders) 
                    {
                        if (latexFolder.getName().toLowerCase().startsWith("style")) {hasStyleFolder = true;}
                    }
                    if (!hasStyleFolder) {reporter.reportError("Style folder is missing within the Latex folder.", "GBA-MSC009g", "");}
                }
            }
            if (hasPageCountMismatch) {Collections.sort(mismatchedItems); reporter.reportWarning("Ensure application documents " + mismatchedItems + " and their name are appropriate.", "GBA-MSC009h", "");}
        }
    }

    /**
     * Checks the occurrence component of front/back-matter names. Names are grouped by PIT
     * (component 2 of seven, component 1 of six) and numbered 1, 2, ... in list order, and each
     * name's occurrence, with leading zeros removed, must equal its running number: PRE names with
     * occurrences "01" then "03" report the second. The list follows folder listing order, so the
     * running numbers follow that order.
     */
    private void checkPitOccurrences(List<String> fileNames, String folderType) throws SAXException 
    {
        List<String> frontBackItems = new ArrayList<String>();
        for (String fileName : fileNames) 
        {
            if (!fileName.contains("fm") && !fileName.contains("bm") && !fileName.contains("IFC") && !fileName.contains("IBC")) {continue;}
            frontBackItems.add(fileName);
        }
        if (!frontBackItems.isEmpty()) 
        {
            Map<String, Integer> pitCounts = new HashMap<String, Integer>(); Map<String, Integer> occurrenceByName = new HashMap<String, Integer>();
            for (String fileName : frontBackItems) 
            {
                String pitCode = null; String[] nameParts = fileName.split("-");
                // Names of other lengths get a null PIT and are numbered together, but their
                // occurrence is never checked.
                if (nameParts.length == 7) {pitCode = nameParts[2];} else if (nameParts.length == 6) {pitCode = nameParts[1];}
                Integer previousCount = pitCounts.get(pitCode);
                pitCounts.put(pitCode, previousCount == null ? 1 : previousCount.intValue() + 1);
                occurrenceByName.put(fileName, previousCount == null ? 1 : previousCount.intValue() + 1);
            }
            for (String fileName : frontBackItems) 
            {
                String[] nameParts = fileName.split("-"); String occurrenceText = null; String messageId = null;
                if (nameParts.length == 7) {occurrenceText = nameParts[3];} else if (nameParts.length == 6) {occurrenceText = nameParts[2];}
                if (occurrenceText != null) 
                {
                    // The pattern strips leading zeros but keeps a lone "0".
                    String occurrence = occurrenceText.replaceAll("^0+(?!$)", "");
                    if (!occurrenceByName.get(fileName).toString().equals(occurrence)) 
                    {
                        String pageRange = "";
                        if (nameParts.length == 7) {pageRange = nameParts[4] + "-" + nameParts[5];} else if (nameParts.length == 6) {pageRange = nameParts[3] + "-" + nameParts[4];}
                        // folderType is compared by reference; callers pass string literals, which
                        // Java interns, so the comparisons hold for them.
                        if (folderType != "application" && folderType != "indesign" && folderType != "3b2" && folderType != "latex") 
                        {
                            if (folderType == "pdf") {messageId = "GBA-MSC008j";} else if (folderType == "word") {messageId = "GBA-MSC007h";}
                        } else 
                        {
                            messageId = "GBA-MSC009i";
                            // For the application folder the message names the detected archive
                            // type.
                            if (folderType == "application" && inventory.get("archivetype") != null) {folderType = inventory.get("archivetype").toString();}
                        }
                        reporter.reportError("Document with page range (" + pageRange + ") contains inappropriate PIT occurrence as part of the filename, within the (" + folderType + ") folder.", messageId, "");
                    }
                }
            }
        }
    }

    /**
     * Runs the MIME-type checks for each folder present; the application folder is checked under
     * its detected type name.
     */
    private void checkAssetTypes(Map<String, String> parameters) throws IOException, SAXException 
    {
        if (hasWordFolder) {checkFolderAssets(wordFiles, "word", parameters);}
        if (hasPdfFolder) {checkFolderAssets(pdfFiles, "pdf", parameters);}
        if (hasArtFolder) {checkFolderAssets(artFiles, "art", parameters);}
        if (hasColorArtFolder) {checkFolderAssets(colorArtFiles, "colorart", parameters);}
        if (hasGlobalFolder) {checkFolderAssets(globalFiles, "global", parameters);}
        if (hasCoverFolder) {checkFolderAssets(coverFiles, "cover", parameters);}
        if (hasEquationsFolder) {checkFolderAssets(equationFiles, "equations", parameters);}
        if (hasFontFolder) {checkFolderAssets(fontFiles, "fonts", parameters);}
        if (inventory.get("archivetype") != null && inventory.get("archivetype").equals("indesign")) {checkFolderAssets(indesignFiles, "indesign", parameters);}
        if (inventory.get("archivetype") != null && inventory.get("archivetype").equals("3b2")) {checkFolderAssets(threeB2Files, "3b2", parameters);}
        if (inventory.get("archivetype") != null && inventory.get("archivetype").equals("latex")) {checkFolderAssets(latexFiles, "latex", parameters);}
        if (hasSupplementFolder) {checkFolderAssets(supplementFiles, "supplement", parameters);}
    }

    /**
     * Detects each file's MIME type with Tika and reports files whose type the folder does not
     * allow. Empty files are reported and skipped, and any file detected as PDF, in any folder,
     * also goes through checkPdfFeatures. Last, system clutter files (thumbs.db, names starting
     * "._", .ds_store) are reported with their folder path relative to the package.
     */
    private void checkFolderAssets(List<File> files, String folderType, Map<String, String> parameters) throws IOException, SAXException 
    {
        for (File file : files) 
        {
            // A new Tika per file; an IOException from detection leaves validate.
            Tika tika = new Tika(); String mimeType = tika.detect(file);
            if (file.length() == 0L) 
            {
                reporter.reportError("Please remove empty file \"" + file.getName() + "\".", "GBA-MSC002", ""); continue;
            }
            if (folderType.equals("pdf") && hasPdfFolder && !mimeType.equals("application/pdf")) 
            {
                reporter.reportError("PDF folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006b", "");
            }
            if (mimeType.equals("application/pdf")) {checkPdfFeatures(file);}
            if (folderType.equals("word") && hasWordFolder && !mimeType.equals("application/msword") && !mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") && !mimeType.equals("application/vnd.ms-word.document.macroenabled.12")) 
            {
                reporter.reportError("Word folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006a", "");
            }
            if (folderType.equals("art") && hasArtFolder && !mimeType.equals("image/tiff") && !mimeType.equals("application/postscript") && !mimeType.equals("application/pdf")) 
            {
                reporter.reportError("Art folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006c", "");
            }
            if (folderType.equals("colorart") && hasColorArtFolder && !mimeType.equals("image/tiff") && !mimeType.equals("application/postscript") && !mimeType.equals("application/pdf")) 
            {
                reporter.reportError("Colour art folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006d", "");
            }
            if (folderType.equals("global") && hasGlobalFolder && !mimeType.equals("image/tiff") && !mimeType.equals("application/postscript") && !mimeType.equals("application/pdf") && !mimeType.equals("image/vnd.adobe.photoshop") && !mimeType.equals("image/x-photoshop") && !mimeType.equals("application/photoshop") && !mimeType.equals("application/x-photoshop")) 
            {
                reporter.reportError("Global folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006e", "");
            }
            // Cover files inside specs_style, "Document fonts" or "Links" folders skip both cover
            // checks.
            if (file.getParent() != null && !file.getParent().toLowerCase().endsWith("specs_style") && folderType.equals("cover") && hasCoverFolder && !file.getParent().endsWith("Document fonts") && !file.getParent().endsWith("Links")) 
            {
                // A cover folder whose only file starts with "cover" is reported as an
                // insufficient deliverable; with a single file this runs once.
                if (files.size() == 1 && files.get(0).getName().toLowerCase().startsWith("cover")) 
                {
                    reporter.reportError("Cover folder just with a cover image is not a recommended deliverable.", "GBA-MSC019a", "");
                }
                if (!mimeType.equals("image/tiff") && !mimeType.equals("application/pdf") && !mimeType.equals("application/postscript") && !mimeType.equals("text/plain") && !mimeType.equals("application/indesign") && !mimeType.equals("application/x-indesign") && !mimeType.equals("application/x-adobe-indesign")) 
                {
                    reporter.reportError("Cover folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006f", "");
                }
            }
            // The InDesign, 3B2 and LaTeX checks also accept application/octet-stream, the type
            // Tika returns when it recognises no format.
            if (folderType.equals("indesign") && !mimeType.equals("application/indesign") && !mimeType.equals("application/x-indesign") && !mimeType.equals("application/octet-stream") && !mimeType.equals("application/x-adobe-indesign")) 
            {
                reporter.reportError("Indesign folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006g", "");
            }
            if (folderType.equals("3b2") && !mimeType.equals("application/octet-stream") && !mimeType.equals("text/plain")) 
            {
                reporter.reportError("3B2 folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006h", "");
            }
            // LaTeX accepts TeX and LaTeX types, plain text, XML, gzip, Lua, MATLAB, TeX font
            // metrics and octet-stream.
            if (folderType.equals("latex") && !mimeType.equals("application/tex") && !mimeType.equals("application/latex") && !mimeType.equals("application/x-tex") && !mimeType.equals("application/x-latex") && !mimeType.equals("text/plain") && !mimeType.equals("text/x-matlab") && !mimeType.equals("application/x-tex-tfm") && !mimeType.equals("application/octet-stream") && !mimeType.equals("application/gzip") && !mimeType.equals("text/x-lua") && !mimeType.equals("application/xml")) 
            {
                reporter.reportError("Latex folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006i", "");
            }
            // Supplement files under supplement-<13 digits>/misc-<13 digits> may be of any type;
            // elsewhere only Excel or CSV types pass. Both slash and backslash separators are
            // matched.
            if (folderType.equals("supplement") && !file.getParent().toLowerCase().matches("(.*)(\\\\|\\/)supplement-[0-9]{13}(\\\\|\\/)misc-[0-9]{13}((\\\\|\\/)(.*))*") && !mimeType.equals("application/vnd.ms-excel") && !mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") && !mimeType.equals("text/csv")) 
            {
                reporter.reportError("Supplement folder contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006k", "");
            }
            // Only clutter files go past this line; every other file continues with the next one.
            if (!file.getName().toLowerCase().matches("thumbs.db") && !file.getName().startsWith("._") && !file.getName().toLowerCase().startsWith(".ds_store")) {continue;}
            String originalPath = file.getAbsolutePath();
            // Same path trimming as for __MACOSX folders in checkFolderLabels.
            String updatedPath = originalPath.replace(new File(parameters.get("file")).getAbsolutePath(), "").replace(file.getName(), "");
            reporter.reportError("Folder \"" + updatedPath.substring(1, updatedPath.length() - 1) + "\" contains inappropriate assets (" + file.getName() + ").", "GBA-MSC006j", "");
        }
    }

    /**
     * Reports required folders that are absent: pdf always, word unless latex, fonts for latex and
     * indesign, art when chapter artwork was listed, colour art as a warning when any CMYK image
     * was counted, and an application folder when archivetype stayed "unknown".
     */
    private void checkMissingFolders() throws SAXException 
    {
        String archiveType = "";
        if (inventory.get("archivetype") != null) {archiveType = inventory.get("archivetype").toString();}
        // Each condition is independent, so several folders can be reported at once.
        if (!hasPdfFolder) {reporter.reportError("Expected pdf folder is missing in the archive package.", "GBA-MSC005b", "");}
        if (!"latex".equals(archiveType) && !hasWordFolder) {reporter.reportError("Expected word folder is missing in the archive package.", "GBA-MSC005a", "");}
        if (("latex".equals(archiveType) || "indesign".equals(archiveType)) && !hasFontFolder) {reporter.reportError("Expected font folder is missing in the archive package.", "GBA-MSC005c", "");}
        if (artworkNames.size() > 0 && !hasArtFolder) {reporter.reportError("Expected art folder is missing in the archive package.", "GBA-MSC005d", "");}
        if (cmykPageCount > 0 && !hasColorArtFolder) {reporter.reportWarning("Expected colour artwork folder is missing in the archive package.", "GBA-MSC005e", "");}
        // This error is raised whenever the transmittal lists any icon asset.
        if (!iconAssets.isEmpty() && !hasGlobalFolder) {reporter.reportError("Expected global folder is missing in the archive package.", "GBA-MSC005f", "");}
        if ("unknown".equals(archiveType)) {reporter.reportError("Expected application (indesign or 3b2 or latex) folder is missing in the archive package.", "GBA-MSC005g", "");}
    }

    /**
     * Direct regular files only, without recursion.
     */
    private static List<String> listFileNames(File folder) 
    {
        List<String> names = new ArrayList<String>();
        for (File file : folder.listFiles()) 
        {
            if (file.isFile()) {names.add(file.getName());}
        }
        return names;
    }

    /**
     * Recursively gathers regular files under a folder. As side effects, a subfolder named
     * pitstopreport or pitstopreports sets hasPitstopReports and replaces pitstopReportNames with
     * its direct files, so the last such folder visited wins, and when archivetype is already
     * latex every subfolder is added to latexFolders.
     */
    private List<File> collectFiles(File folder) 
    {
        List<File> files = new ArrayList<File>();
        for (File file : folder.listFiles()) 
        {
            if (file.isDirectory()) 
            {
                files.addAll(collectFiles(file));
                if (file.getName().equalsIgnoreCase("pitstopreport") || file.getName().equalsIgnoreCase("pitstopreports")) 
                {
                    hasPitstopReports = Boolean.TRUE; pitstopReportNames = listFileNames(file);
                }
                if ("latex".equals(inventory.get("archivetype"))) {latexFolders.add(file);}
            } else 
            {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Sets presence flags and file lists from the root folder names by case-insensitive prefix; a
     * later folder with the same prefix replaces the lists. Only word and pdf also record direct
     * file names for the naming checks.
     */
    private void detectFolders() 
    {
        for (File folder : packageRoot.listFiles()) 
        {
            if (folder.getName().toLowerCase().startsWith("word")) {hasWordFolder = Boolean.TRUE; wordFiles = collectFiles(folder); wordFileNames = listFileNames(folder);}
            if (folder.getName().toLowerCase().startsWith("pdf")) {hasPdfFolder = Boolean.TRUE; pdfFiles = collectFiles(folder); pdfFileNames = listFileNames(folder);}
            if (folder.getName().toLowerCase().startsWith("font")) {hasFontFolder = Boolean.TRUE; fontFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("equation")) {hasEquationsFolder = Boolean.TRUE; equationFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("global")) {hasGlobalFolder = Boolean.TRUE; globalFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("art")) {hasArtFolder = Boolean.TRUE; artFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("colour") || folder.getName().toLowerCase().startsWith("color")) {hasColorArtFolder = Boolean.TRUE; colorArtFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("cover")) {hasCoverFolder = Boolean.TRUE; coverFiles = collectFiles(folder);}
            if (folder.getName().toLowerCase().startsWith("supplement")) {hasSupplementFolder = Boolean.TRUE; supplementFiles = collectFiles(folder);}
        }
    }

    /**
     * Entry point; run once per instance. parameters must contain "Isbn", and the checks also read
     * "file", "Archive_type" and the GBA-MSC00x keys. The order below matters: page labels feed
     * the include loop, the loop fills inventoryEntries, generalEntries is derived from it before
     * the checks, and CMYK counting and folder detection come before checkMissingFolders and the
     * MIME checks.
     */
    public final void validate(Map<String, String> parameters) throws ParserConfigurationException, IOException, SAXException 
    {
        // An ISBN written with hyphens becomes digits only; a missing "Isbn" parameter throws
        // here.
        String isbnDigits = parameters.get("Isbn").replaceAll("-", "");
        // Folder naming is checked before anything else reads the tree.
        checkSubfolderNames(packageRoot, parameters);
        // Page labels are read only from the folder named "pdf-" plus the ISBN digits.
        File pdfFolder = new File(packageRoot.getPath().concat(File.separator).concat("pdf-").concat(isbnDigits));
        // Must run before the include loop, which reads pageIndexesByFile, pageLabelRanges,
        // pageShift and hasPageOffset.
        if (pdfFolder.exists()) {collectPageLabels(pdfFolder);}
        detectArchiveType();
        // checkMissingFolders reports the application-folder error for "unknown".
        if (inventory.get("archivetype") == null) {inventory.put("archivetype", "unknown");}
        // Without a transmittal file no entries are generated, and the checks compare against an
        // empty generalEntries.
        if (transmittal.isFile()) 
        {
            Document transmittalDoc = xmlHelper.parse(transmittal);
            // Transmittal items supply pii, branch, PIT and asset paths; the ML include-items
            // supply pages and order.
            NodeList itemNodes = XmlHelper.evaluateNodes("(*:dataset-content/*:journal-item|*:dataset-content/*:book-item)", transmittalDoc.getDocumentElement());
            NodeList projectNodes = XmlHelper.evaluateNodes("(*:dataset-content/*:journal-issue|*:dataset-content/*:book-project)", transmittalDoc.getDocumentElement());
            for (int i = 0; i < projectNodes.getLength(); i++) 
            {
                String coverPath = XmlHelper.evaluateString("*:files-info/*:ml/*:asset/*:pathname", projectNodes.item(i));
                // Keeps the file name after the last slash up to its first dot.
                coverNames.add(coverPath.substring(coverPath.lastIndexOf("/") + 1).split("\\.")[0]);
            }
            String mlPath = XmlHelper.evaluateString("(*:dataset-content/*:book-project/*:files-info/*:ml/*:pathname|*:dataset-content/*:journal-issue/*:files-info/*:ml/*:pathname)", transmittalDoc.getDocumentElement());
            // Asset pathnames of projects and items together fill assetTypeByName and the icon
            // list.
            collectIconAssets(XmlHelper.evaluateNodes("(*:dataset-content/*:book-project/*:files-info/*:ml/*:asset/*:pathname|*:dataset-content/*:journal-issue/*:files-info/*:ml/*:asset/*:pathname|*:dataset-content/*:journal-item/*:files-info/*:ml/*:asset/*:pathname|*:dataset-content/*:book-item/*:files-info/*:ml/*:asset/*:pathname)", transmittalDoc.getDocumentElement()));
            // The ML pathname is relative to the transmittal's folder.
            File mlFile = new File(transmittal.getParent().concat(File.separator).concat(mlPath));
            Document mlDoc = xmlHelper.parse(mlFile);
            // Include-items from front, body, parts, sections, rear and issue bodies; the loop
            // treats the returned order as reading order, and neighbouring items supply the next
            // page numbers.
            NodeList includeItems = XmlHelper.evaluateNodes("*:front/*:include-item|*:body/*:include-item|*:rear/*:rearpart/*:include-item|*:issue-body/*:include-item|*:issue-body/*:issue-sec/*:include-item|*:body/*:part/*:include-item|*:body/*:section/*:include-item|*:body/*:part/*:section/*:include-item", mlDoc.getDocumentElement());
            // Part, section and volume counts fix the digit width of opener numbers, e.g. "po01"
            // while there are fewer than 100 parts.
            int partCount = parseDigits(XmlHelper.evaluateString("count(*:body/*:part|*:body/*:part/*:part)", mlDoc.getDocumentElement()));
            int sectionCount = parseDigits(XmlHelper.evaluateString("count(*:body/*:section)", mlDoc.getDocumentElement()));
            int volumeCount = parseDigits(XmlHelper.evaluateString("count(*:body/*:volume)", mlDoc.getDocumentElement()));
            // includeCount counts include-items per location, filtered on their view attribute; it
            // feeds entryTotal.
            int includeCount = parseDigits(XmlHelper.evaluateString("count(*:front/*:include-item[not(matches(@view,'extended','i'))]|*:body/*:include-item[matches(@view,'^extended$','i')]|*:rear/*:rearpart/*:include-item[not(matches(@view,'extended','i'))]|*:issue-body/*:include-item[not(matches(@view,'extended','i'))]|*:issue-body/*:issue-sec/*:include-item[not(matches(@view,'extended','i'))]|*:body/*:part/*:include-item[not(matches(@view,'extended','i'))]|*:body/*:section/*:include-item[not(matches(@view,'extended','i'))]|*:body/*:part/*:section/*:include-item[not(matches(@view,'extended','i'))])", mlDoc.getDocumentElement()));
            // Body-branch items with PIT "itr" are subtracted from the total.
            int bodyIntroCount = parseDigits(XmlHelper.evaluateString("count(*:dataset-content/*:book-item/*:book-item-properties/*:pit[matches(.,'itr','i') and preceding-sibling::*:branch[matches(.,'body','i')]])", transmittalDoc.getDocumentElement()));
            // The chapter PIT count sets the width of chapter numbers: "ch07" below 100 chapters,
            // "ch007" from 100.
            int chapterCount = XmlHelper.evaluateNodes("*:dataset-content/*:journal-item/*:journal-item-properties/*:pit[matches(.,'(chp|fla)','i')]|*:dataset-content/*:book-item/*:book-item-properties/*:pit[matches(.,'chp','i')]", transmittalDoc.getDocumentElement()).getLength();
            // entryTotal only sets the width of sequence numbers: 45 gives two digits ("07"), 120
            // gives three ("007").
            int entryTotal = includeCount + partCount + sectionCount + volumeCount - bodyIntroCount;
            // pitCodes is recreated here, so occurrence numbers count only within this run.
            pitCodes = new ArrayList<String>();
            int itemTotal = itemNodes.getLength();
            // The half-title sequence is all zeros at the same width.
            String zeroPadding = zeroString(String.valueOf(entryTotal).length());
            // pending contents entry after a front-matter item, shifted sequence numbers, and part opener already written
            boolean contentsPending = false, sequenceShifted = false, openerAdded = false;
            int partNumber = 0, sectionNumber = 0, volumeNumber = 0, unitNumber = 0;
            // previousLastPage stays "0" until the first item with an all-digit first page.
            String previousLastPage = "0";
            // For each include-item, every transmittal item is scanned and only the one with the
            // same pii is processed, so entries follow include-item order.
            for (int includeIndex = 0; includeIndex < includeItems.getLength(); includeIndex++) 
            {
                for (int itemIndex = 0; itemIndex < itemTotal; itemIndex++) 
                {
                    // Reset per item; set when the ML gives no last page.
                    lastPageMissing = Boolean.FALSE;
                    String pii = XmlHelper.evaluateString("*:journal-item-unique-ids/*:pii|*:book-item-unique-ids/*:pii", itemNodes.item(itemIndex));
                    String branch = XmlHelper.evaluateString("*:journal-item-properties/*:branch|*:book-item-properties/*:branch", itemNodes.item(itemIndex));
                    String pit = XmlHelper.evaluateString("*:journal-item-properties/*:pit|*:book-item-properties/*:pit", itemNodes.item(itemIndex));
                    Node node = includeItems.item(includeIndex);
                    // The pii may be a direct child of the include-item or inside a nested
                    // include-item.
                    if (!pii.equals(XmlHelper.evaluateString("*:pii|*:include-item/*:pii", node))) {continue;}
                    NodeList assetPaths = XmlHelper.evaluateNodes("*:files-info/*:ml/*:asset/*:pathname", itemNodes.item(itemIndex));
                    // Pages come from the ML include-item, not from the transmittal item.
                    String firstPage = XmlHelper.evaluateString("*:pages/*:first-page", node);
                    String lastPage = XmlHelper.evaluateString("*:pages/*:last-page", node);
                    // The XPath accepts any case, but the count below needs lower-case "extended".
                    String view = XmlHelper.evaluateString("@view[matches(.,'^(extended)$','i')]", node);
                    // Each extended-view item lowers the sequence index of this and every later
                    // item by one.
                    if (view != "" && view.equals("extended")) {extendedPageCount++;}
                    boolean firstOnline = firstPage.startsWith("e");
                    boolean lastOnline = lastPage.startsWith("e");
                    // An online item with only a first page becomes a one-page online range.
                    if (!lastOnline && lastPage.isEmpty() && firstOnline) {lastOnline = true; lastPage = firstPage;}
                    // parents.item(0) is the include-item's parent element; its name decides
                    // between part, section and volume handling below.
                    NodeList parents = XmlHelper.evaluateNodes("parent::*", node);
                    // bookLastPage is the book's last page, from the last include-item (the part
                    // before any dot, or its first page); its length sets the padding width of
                    // page numbers, so "350" pads 7 to "007".
                    String bookLastPage = XmlHelper.evaluateString("*:pages/*:last-page", includeItems.item(includeItems.getLength() - 1)).split("\\.")[0];
                    if ("".equals(bookLastPage)) {bookLastPage = XmlHelper.evaluateString("*:pages/*:first-page", includeItems.item(includeItems.getLength() - 1));}
                    // If that is not all digits, earlier items are searched backwards for the last
                    // one whose page, before any dot, is all digits.
                    if (!StringUtils.isNumeric(bookLastPage)) 
                    {
                        for (int previous = includeItems.getLength() - 2; previous >= 0; previous--) 
                        {
                            bookLastPage = XmlHelper.evaluateString("*:pages/*:last-page", includeItems.item(previous));
                            if ("".equals(bookLastPage)) {bookLastPage = XmlHelper.evaluateString("*:pages/*:first-page", includeItems.item(previous));}
                            if (StringUtils.isNumeric(bookLastPage.split("\\.")[0])) {break;}
                        }
                    }
                    // When the PDFs show a page offset and this item plus pageShift runs past
                    // bookLastPage, the book end moves: first page 340, shift 12 and end 350 give
                    // 351.
                    if (hasPageOffset && StringUtils.isNumeric(firstPage) && Integer.parseInt(firstPage) + pageShift > Integer.parseInt(bookLastPage)) 
                    {
                        bookLastPage = String.valueOf(Integer.parseInt(firstPage) + pageShift - 1);
                    }
                    // nextStart and nextEnd hold the uncovered range after this item; the original
                    // values keep dotted labels from before padding.
                    String nextStart = "0", nextEnd = "0", nextFirstPage = "0", originalFirstPage = "0", originalLastPage = "0";
                    // For an item with an all-digit first page this is its own last page before
                    // any dot; items with other first pages leave the value of the most recent
                    // such item.
                    if (StringUtils.isNumeric(firstPage)) {previousLastPage = lastPage.split("\\.")[0];}
                    // The last include-item keeps "0" as next first page.
                    if (includeIndex < includeItems.getLength() - 1) {nextFirstPage = XmlHelper.evaluateString("*:pages/*:first-page", includeItems.item(includeIndex + 1));}
                    // includeIndex 4 with one inserted entry and no extended items gives 6, padded
                    // to "06".
                    int sequenceIndex = includeIndex + 1 + sequenceShift - extendedPageCount;
                    String sequence = padSequence(entryTotal, sequenceIndex);
                    // The following sequence number is reserved for an entry inserted after this
                    // one.
                    String nextSequence = padSequence(entryTotal, sequenceIndex + 1);
                    // From here a missing last page is treated as equal to the first page.
                    if ("".equals(lastPage)) {lastPage = firstPage; lastPageMissing = Boolean.TRUE;}
                    // A first page with an online suffix but a print last page keeps only the part
                    // before the dot.
                    if (firstPage.contains(".e") && !lastPage.contains(".e")) {firstPage = firstPage.split("\\.")[0];}
                    // Gap handling applies only when this last page and the next first page are of
                    // the same kind, both Roman or both with digits; otherwise the else branch
                    // only collects blank-page labels.
                    if (hasNumericValue(lastPage).equals(hasNumericValue(nextFirstPage))) 
                    {
                        int pageGap = 0;
                        // Roman gap: last page "iv" and next first page "viii" give 4, so pages v
                        // to vii belong to no item yet.
                        if (!hasNumericValue(lastPage) && (pageGap = ArgumentReader.romanToInt(nextFirstPage) - ArgumentReader.romanToInt(lastPage)) > 1) 
                        {
                            // If the page before the next item is a blank front-matter page, this
                            // item extends to it.
                            if (frontMatterLabels.contains(ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase())) 
                            {
                                lastPage = ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase();
                            }
                            // Turns blank positions into labels: for numbered files the start page
                            // in the name plus position minus one, so start "101" and position 30
                            // give "130" in reservedNumbers; for front-matter files the Roman
                            // start plus position minus one, so "v" and position 6 give "x" in
                            // frontMatterLabels.
                            for (Entry<String, List<Integer>> fileEntry : pageIndexesByFile.entrySet()) 
                            {
                                String fileKey = fileEntry.getKey();
                                if (!fileKey.toLowerCase().contains("frontmatter") && !fileKey.toLowerCase().contains("fm")) 
                                {
                                    if (!fileKey.toLowerCase().contains("backmatter") && !fileKey.toLowerCase().contains("bm")) 
                                    {
                                        // Other files take their start page from component 2, and
                                        // only when it is all digits.
                                        if (fileKey.split("-").length >= 5 && hasNumericValue(fileKey.split("-")[2]) && !fileKey.split("-")[2].startsWith("e") && !fileKey.split("-")[2].contains("e") && StringUtils.isNumeric(fileKey.split("-")[2])) 
                                        {
                                            int startPage = Integer.parseInt(fileKey.split("-")[2]);
                                            for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                        }
                                        continue;
                                    }
                                    if (fileKey.split("-").length >= 5 && hasNumericValue(fileKey.split("-")[2])) 
                                    {
                                        if (!fileKey.split("-")[2].startsWith("e") && !fileKey.split("-")[2].contains("e") && StringUtils.isNumeric(fileKey.split("-")[2])) 
                                        {
                                            int startPage = Integer.parseInt(fileKey.split("-")[2]);
                                            for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                        }
                                        continue;
                                    }
                                    // Seven-part back-matter names take their start page from
                                    // component 4.
                                    if (fileKey.split("-").length >= 7 && hasNumericValue(fileKey.split("-")[4]) && !fileKey.split("-")[4].startsWith("e") && !fileKey.split("-")[4].contains("e") && StringUtils.isNumeric(fileKey.split("-")[4])) 
                                    {
                                        int startPage = Integer.parseInt(fileKey.split("-")[4]);
                                        for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                    }
                                    continue;
                                }
                                // Front-matter names: five parts start at component 2, seven parts
                                // at component 4.
                                if (fileKey.split("-").length == 5) 
                                {
                                    int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[2]);
                                    for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                                    continue;
                                }
                                if (fileKey.split("-").length == 7) 
                                {
                                    int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[4]);
                                    for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                                }
                            }
                            // Computes the uncovered range between this item and the next. For
                            // first page "v" without a last page and next first page "ix", "vi"
                            // follows: if "vi" is blank front matter it joins this item and the
                            // gap is "vii" to "viii", otherwise the gap is "vi" to "viii". A
                            // non-empty gap raises sequenceShift and marks a contents entry as
                            // pending.
                            if (lastPageMissing) 
                            {
                                String followingLabel = ArgumentReader.intToRoman(ArgumentReader.romanToInt(firstPage) + 1).toLowerCase();
                                if (frontMatterLabels.contains(followingLabel)) 
                                {
                                    lastPage = followingLabel; nextStart = ArgumentReader.intToRoman(ArgumentReader.romanToInt(followingLabel) + 1).toLowerCase();
                                } else 
                                {
                                    lastPage = firstPage; nextStart = followingLabel;
                                }
                                nextEnd = ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase();
                                if (ArgumentReader.romanToInt(nextStart) <= ArgumentReader.romanToInt(nextEnd)) {sequenceShift++; contentsPending = true;}
                            } else 
                            {
                                // Same computation, starting from the known last page.
                                String followingLabel = ArgumentReader.intToRoman(ArgumentReader.romanToInt(lastPage) + 1).toLowerCase();
                                if (frontMatterLabels.contains(followingLabel)) 
                                {
                                    lastPage = followingLabel; nextStart = ArgumentReader.intToRoman(ArgumentReader.romanToInt(followingLabel) + 1).toLowerCase();
                                } else 
                                {
                                    nextStart = followingLabel;
                                }
                                nextEnd = ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase();
                                if (ArgumentReader.romanToInt(nextStart) <= ArgumentReader.romanToInt(nextEnd)) {sequenceShift++; contentsPending = true;}
                            }
                        }
                        // Arabic gap for print items: find the next item whose first page is all
                        // digits and measure from this item's last page.
                        if (!firstOnline && !firstPage.contains(".") && hasNumericValue(lastPage)) 
                        {
                            if (!StringUtils.isNumeric(nextFirstPage)) 
                            {
                                // The loop has an empty body: the assignment in its condition
                                // advances nextFirstPage until an all-digit first page is found,
                                // and without one it keeps the last value read.
                                for (int following = includeIndex + 2; following < includeItems.getLength() && !StringUtils.isNumeric(nextFirstPage = XmlHelper.evaluateString("*:pages/*:first-page", includeItems.item(following))); following++) {}
                            }
                            if (!"".equals(nextFirstPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(lastPage.split("\\.")[0]);}
                            // A gap of more than one page collects the blank pages of every PDF
                            // whose name has a start page at component 4 (seven parts) or
                            // component 2.
                            if (pageGap > 1) 
                            {
                                for (Entry<String, List<Integer>> fileEntry : pageIndexesByFile.entrySet()) 
                                {
                                    String fileKey = fileEntry.getKey();
                                    if (fileKey.split("-").length >= 7 && hasNumericValue(fileKey.split("-")[4])) 
                                    {
                                        int startPage = parseDigits(fileKey.split("-")[4]);
                                        for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                        continue;
                                    }
                                    if (fileKey.split("-").length >= 5 && hasNumericValue(fileKey.split("-")[2])) 
                                    {
                                        int startPage = parseDigits(fileKey.split("-")[2]);
                                        for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                    }
                                }
                            }
                        }
                    } else 
                    {
                        // Mixed kinds still collect blank-page labels by the same name rules, so
                        // later items can extend onto blank pages.
                        for (Entry<String, List<Integer>> fileEntry : pageIndexesByFile.entrySet()) 
                        {
                            String fileKey = fileEntry.getKey();
                            if (!fileKey.toLowerCase().contains("frontmatter") && !fileKey.toLowerCase().contains("fm")) 
                            {
                                if (!fileKey.toLowerCase().contains("backmatter") && !fileKey.toLowerCase().contains("bm")) 
                                {
                                    if (fileKey.split("-").length >= 5 && hasNumericValue(fileKey.split("-")[2]) && !fileKey.split("-")[2].startsWith("e") && !fileKey.split("-")[2].contains("e") && StringUtils.isNumeric(fileKey.split("-")[2])) 
                                    {
                                        int startPage = Integer.parseInt(fileKey.split("-")[2]);
                                        for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                    }
                                    continue;
                                }
                                // Back-matter names whose component 2 has no digits are treated
                                // like front matter and give Roman labels.
                                if (!hasNumericValue(fileKey.split("-")[2])) 
                                {
                                    if (fileKey.split("-").length == 5) 
                                    {
                                        int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[2]);
                                        for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                                        continue;
                                    }
                                    if (fileKey.split("-").length == 7) 
                                    {
                                        int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[4]);
                                        for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                                    }
                                    continue;
                                }
                                if (fileKey.split("-").length >= 5 && hasNumericValue(fileKey.split("-")[2])) 
                                {
                                    if (!fileKey.split("-")[2].startsWith("e") && !fileKey.split("-")[2].contains("e") && StringUtils.isNumeric(fileKey.split("-")[2])) 
                                    {
                                        int startPage = Integer.parseInt(fileKey.split("-")[2]);
                                        for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                    }
                                    continue;
                                }
                                if (fileKey.split("-").length >= 7 && hasNumericValue(fileKey.split("-")[4]) && !fileKey.split("-")[4].startsWith("e") && !fileKey.split("-")[4].contains("e") && StringUtils.isNumeric(fileKey.split("-")[4])) 
                                {
                                    int startPage = Integer.parseInt(fileKey.split("-")[4]);
                                    for (Integer pageIndex : fileEntry.getValue()) {reservedNumbers.add(String.valueOf(startPage + pageIndex.intValue() - 1));}
                                }
                                continue;
                            }
                            if (fileKey.split("-").length == 5) 
                            {
                                int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[2]);
                                for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                                continue;
                            }
                            if (fileKey.split("-").length == 7) 
                            {
                                int romanStart = ArgumentReader.romanToInt(fileKey.split("-")[4]);
                                for (Integer pageIndex : fileEntry.getValue()) {frontMatterLabels.add(ArgumentReader.intToRoman(romanStart + pageIndex.intValue() - 1).toLowerCase());}
                            }
                        }
                    }
                    // The first include-item opens the book.
                    if (includeIndex == 0) 
                    {
                        pitCodes.add(pit);
                        // Two-digit occurrence, so the first "PRE" gives "01".
                        String occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));
                        String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit) + 1));
                        // A Roman first page after i gets a half-title entry for the pages before
                        // it: first page "v" gives "00-fm-htl-01-i-iv-" followed by the ISBN
                        // digits.
                        if (!hasNumericValue(firstPage) && ArgumentReader.romanToInt(firstPage) > 1) 
                        {
                            String halfTitleRange = pageRangeText(firstPage);
                            inventoryEntries.add(joinParts(new String[] {zeroPadding, "fm", "htl", "01", halfTitleRange, isbnDigits}));
                        }
                        // Front-matter entries are only written while no CHP or FLA item has been
                        // seen.
                        if (!"CHP".equals(pit) && !pitCodes.contains("CHP") && !"FLA".equals(pit) && !pitCodes.contains("FLA")) 
                        {
                            String prefix;
                            // An inside-cover page ("es" plus digits) gets the IFC prefix;
                            // otherwise fm, or onfm for online pages.
                            if (firstPage.matches("[eE][sS][0-9]+")) {prefix = "IFC";} else {prefix = onlinePrefixed(firstPage, lastPage, "fm");}
                            if (!contentsPending) 
                            {
                                inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                            } else 
                            {
                                inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                                // The pending gap becomes a contents entry ("con") when it spans
                                // more than one page; a single page keeps this item's PIT.
                                if (compareSequence(nextStart, nextEnd) > 0) {pit = "con";}
                                // The occurrence is counted before the code is added, hence the
                                // +1.
                                String nextOccurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit) + 1));
                                inventoryEntries.add(joinParts(new String[] {nextSequence, "fm", pit.toLowerCase(), nextOccurrence, nextStart, nextEnd, isbnDigits}));
                                pitCodes.add(pit);
                                contentsPending = false;
                            }
                        }
                    } else if (!"CHP".equals(pit) && !"FLA".equals(pit) && !pitCodes.contains("CHP") && contentsPending && !pitCodes.contains("FLA") && ArgumentReader.romanToInt(firstPage) <= ArgumentReader.romanToInt(lastPage) && ArgumentReader.romanToInt(nextStart) <= ArgumentReader.romanToInt(nextEnd) && !"".equals(nextStart) && !"".equals(nextEnd) && !parents.item(0).getNodeName().equals("part") && !parents.item(0).getNodeName().equals("section") && !parents.item(0).getNodeName().equals("volume")) 
                    {
                        // A later front-matter item with a pending gap, not directly under a part,
                        // section or volume and with a non-decreasing range: written with its own
                        // sequence and followed by the gap entry.
                        pitCodes.add(pit);
                        String prefix;
                        if (firstPage.matches("[eE][sS][0-9]+")) {prefix = "IFC";} else {prefix = onlinePrefixed(firstPage, lastPage, "fm");}
                        String occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));
                        inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                        // nextStart keeps the literal "0" only when no gap range was computed for
                        // this item, which this reference comparison detects.
                        if (nextStart != "0") 
                        {
                            // The gap counts as contents when it spans several pages, or when it
                            // is a single page that is not a blank front-matter page.
                            if (compareSequence(nextStart, nextEnd) > 0 || (compareSequence(nextStart, nextEnd) == 0 && !frontMatterLabels.contains(nextStart))) {pit = "con";}
                            String nextOccurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit) + 1));
                            inventoryEntries.add(joinParts(buildEntryParts(nextSequence, "fm", pit.toLowerCase(), nextOccurrence, nextStart, nextEnd, isbnDigits)));
                            pitCodes.add(pit);
                            contentsPending = false;
                        }
                    } else if ((!"CHP".equals(pit) && !pitCodes.contains("CHP") && !"FLA".equals(pit) && !pitCodes.contains("FLA")) || (branch.toLowerCase().matches("front") && "CHP".equals(pit))) 
                    {
                        // Front-matter items without a pending gap, and front-branch chapters.
                        // This first case is front matter with arabic numbers outside any part,
                        // section or volume.
                        if (hasNumericValue(firstPage) && !parents.item(0).getNodeName().equals("part") && !parents.item(0).getNodeName().equals("section") && !parents.item(0).getNodeName().equals("volume")) 
                        {
                            pitCodes.add(pit);
                            String occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));
                            // Inside-cover pages are left as written.
                            if (!firstPage.matches("[eE][sS][0-9]+")) 
                            {
                                if (!firstPage.contains(".") && !firstPage.contains("e")) 
                                {
                                    // Extends the last page up to the page before the next item,
                                    // then pads both: first "1", last "3", next "6" and book end
                                    // "350" give "001" to "005".
                                    if (parseDigits(nextFirstPage) - parseDigits(lastPage) > 1) {lastPage = String.valueOf(parseDigits(nextFirstPage) - 1);}
                                    firstPage = padPage(bookLastPage, parseDigits(firstPage));
                                    lastPage = padPage(bookLastPage, parseDigits(lastPage));
                                } else if (ArgumentReader.romanToInt(nextFirstPage.split("\\.")[0]) - ArgumentReader.romanToInt(lastPage.split("\\.")[0]) > 1) 
                                {
                                    // For dotted or online pages the gap is measured by Roman
                                    // value of the parts before the dot, and the last page becomes
                                    // the next first page's digits minus one.
                                    lastPage = String.valueOf(parseDigits(nextFirstPage) - 1);
                                }
                            }
                            String prefix;
                            if (firstPage.matches("[eE][sS][0-9]+")) {prefix = "IFC";} else {prefix = onlinePrefixed(firstPage, lastPage, "fm");}
                            inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                        } else 
                        {
                            // Roman front matter extends onto one following blank label;
                            // front-branch chapters are counted as "FMCHP", so their occurrences
                            // are numbered apart from body chapters.
                            if (!"".equals(nextFirstPage) && !hasNumericValue(lastPage)) 
                            {
                                int lastRoman = ArgumentReader.romanToInt(lastPage);
                                if (frontMatterLabels.contains(ArgumentReader.intToRoman(lastRoman + 1).toLowerCase())) {lastPage = ArgumentReader.intToRoman(lastRoman + 1).toLowerCase();}
                                String occurrence;
                                if ("CHP".equals(pit)) 
                                {
                                    pitCodes.add("FM" + pit);
                                    occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, "FM" + pit)));
                                } else 
                                {
                                    pitCodes.add(pit);
                                    occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));
                                }
                                String prefix = onlinePrefixed(firstPage, lastPage, "fm");
                                inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                            } else if (!"".equals(nextFirstPage) && ("ITR".equals(pit) || "MIS".equals(pit))) 
                            {
                                // Openers ("ITR" or "MIS") under a part, section or volume: a
                                // one-page gap whose page is blank extends the opener.
                                int pageGap = 0;
                                if (!"".equals(nextFirstPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(lastPage);}
                                if (pageGap == 2 && reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                                String openerStart = padPage(bookLastPage, parseDigits(firstPage));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                if (parents.item(0).getNodeName().equals("part")) 
                                {
                                    NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                                    String openerPrefix = "po"; String openerNumber;
                                    // A part whose preceding label contains "unit" is numbered as
                                    // a unit ("uo"), others as parts ("po"), by separate counters
                                    // padded to partCount's width.
                                    if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                                    else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                                    // Opener names here carry the PIT: sequence, opener prefix and
                                    // number, PIT, padded first and last page, ISBN.
                                    inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, pit.toLowerCase(), openerStart, lastPage, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("section")) 
                                {
                                    sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, pit.toLowerCase(), openerStart, lastPage, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("volume")) 
                                {
                                    volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, pit.toLowerCase(), openerStart, lastPage, isbnDigits}));
                                }
                                // Marks that an opener exists, which stops the first chapter from
                                // generating its own opener.
                                openerAdded = true;
                            }
                            // Roman front matter is followed by arabic pages. If a PDF's labels
                            // start right after this last page, a contents entry is generated from
                            // that label to the highest label in pageLabelRanges, by Roman
                            // value, and extended over one following blank page.
                            if (hasNumericValue(nextFirstPage) && !nextFirstPage.contains("e") && !hasNumericValue(lastPage)) 
                            {
                                // With last page "iv": if a PDF's labels start at "v", a contents
                                // entry runs from "v" to the highest last label, plus one page if
                                // that is followed by a blank label, and takes the next sequence
                                // number.
                                String followingLabel = ArgumentReader.intToRoman(ArgumentReader.romanToInt(lastPage) + 1).toLowerCase();
                                for (Entry<String, String> labelEntry : pageLabelRanges.entrySet()) 
                                {
                                    if (labelEntry.getKey().equals(followingLabel)) 
                                    {
                                        String contentsPit = "con";
                                        String contentsStart = String.valueOf(labelEntry.getKey());
                                        // The maximum runs over every PDF's last label, compared
                                        // by Roman value.
                                        String contentsEnd = Collections.max(pageLabelRanges.values(), Comparator.comparingInt(ArgumentReader::romanToInt));
                                        String contentsOccurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, contentsPit) + 1));
                                        if (frontMatterLabels.contains(ArgumentReader.intToRoman(ArgumentReader.romanToInt(contentsEnd) + 1).toLowerCase())) 
                                        {
                                            contentsEnd = ArgumentReader.intToRoman(ArgumentReader.romanToInt(contentsEnd) + 1).toLowerCase();
                                        }
                                        inventoryEntries.add(joinParts(buildEntryParts(nextSequence, "fm", contentsPit.toLowerCase(), contentsOccurrence, contentsStart, contentsEnd, isbnDigits)));
                                        pitCodes.add(contentsPit);
                                        // The inserted entry moves every later sequence number up
                                        // by one.
                                        sequenceShift++;
                                        contentsPending = true;
                                    }
                                }
                            }
                        }
                    } else if (!"".equals(nextFirstPage) && ("ITR".equals(pit) || "MIS".equals(pit))) 
                    {
                        // Openers after the first chapter. sequenceShifted is set once chapter 1
                        // has generated an opener, so each later entry moves up one.
                        if (sequenceShifted) {sequence = padSequence(entryTotal, sequenceIndex + 1);}
                        int pageGap = 0;
                        if (!"".equals(nextFirstPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(lastPage);}
                        // A gap of exactly two whose middle page is blank extends the opener: last
                        // "10", next "12" and blank "11" give "011".
                        if (pageGap == 2 && reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                        String openerStart = padPage(bookLastPage, parseDigits(firstPage));
                        String openerEnd = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                        if (parents.item(0).getNodeName().equals("part")) 
                        {
                            NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                            String openerPrefix = "po"; String openerNumber;
                            if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                            else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                            inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, pit.toLowerCase(), openerStart, openerEnd, isbnDigits}));
                        } else if (parents.item(0).getNodeName().equals("section")) 
                        {
                            sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                            inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, pit.toLowerCase(), openerStart, openerEnd, isbnDigits}));
                        } else if (parents.item(0).getNodeName().equals("volume")) 
                        {
                            volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                            inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, pit.toLowerCase(), openerStart, openerEnd, isbnDigits}));
                        }
                        openerAdded = true;
                    } else if (!"CHP".equals(pit) && !"FLA".equals(pit) && !branch.toLowerCase().equals("body")) 
                    {
                        // Remaining non-chapter items outside the body branch are back matter,
                        // counted per PIT for their occurrence number.
                        pitCodes.add(pit);
                        if (sequenceShifted) {sequence = padSequence(entryTotal, sequenceIndex + 1);}
                        if (!firstPage.contains(".") && !firstPage.matches("[eE][sS][0-9]+")) 
                        {
                            // Labels mixing letters and digits keep their trailing run of digits,
                            // so "A12" gives "12" and "e5" gives "5"; all-letter labels stay as
                            // they are.
                            if (firstPage.matches(".*[a-zA-Z].*")) 
                            {
                                if (!firstPage.matches("[a-zA-Z]+")) 
                                {
                                    String firstDigits = "", lastDigits = "";
                                    for (int position = 0; position < firstPage.length(); position++) 
                                    {
                                        if (Character.isDigit(firstPage.charAt(position))) {firstDigits = firstDigits + firstPage.charAt(position);} else {firstDigits = "";}
                                    }
                                    for (int position = 0; position < lastPage.length(); position++) 
                                    {
                                        if (Character.isDigit(lastPage.charAt(position))) {lastDigits = lastDigits + lastPage.charAt(position);} else {lastDigits = "";}
                                    }
                                    firstPage = padPage(bookLastPage, parseDigits(firstDigits));
                                    lastPage = padPage(bookLastPage, parseDigits(lastDigits.split("\\.")[0]));
                                }
                            } else 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                            }
                        } else if (firstPage.contains(".") && !firstPage.matches("[eE][sS][0-9]+")) 
                        {
                            // A first page with ".e" keeps both padded numbers with their suffixes
                            // when the last page also has ".e", else pads the parts before the
                            // dot; another dotted first page pads the parts before the dot when
                            // the last page has no dot, otherwise uses the parts after the dot for
                            // both.
                            if (firstPage.contains(".e")) 
                            {
                                if (lastPage.contains(".e")) 
                                {
                                    String paddedFirst = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                    String paddedLast = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                    firstPage = paddedFirst + "." + firstPage.split("\\.")[1];
                                    lastPage = paddedLast + "." + lastPage.split("\\.")[1];
                                } else 
                                {
                                    firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                    lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                }
                            } else if (firstPage.contains(".") && !lastPage.contains(".")) 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage));
                            } else if (lastPage.contains(".")) 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[1]));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[1]));
                            }
                        }
                        // Page extension applies only to undotted pages that are not inside
                        // covers.
                        if (!firstPage.contains(".") && !firstPage.matches("[eE][sS][0-9]+")) 
                        {
                            int pageGap = 0;
                            // The gap is measured only when both values are all digits; otherwise
                            // it stays 0.
                            if (StringUtils.isNumeric(nextFirstPage) && StringUtils.isNumeric(lastPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(lastPage);}
                            if (hasNumericValue(firstPage)) 
                            {
                                // The last page moves onto the next page when that page is a
                                // recorded blank. In the first branch the offset case wins: when
                                // the first page plus pageShift runs past the book end and
                                // bookLastPage is itself a recorded blank, the last page becomes
                                // bookLastPage. The else branch is a blank next page with a
                                // one-page gap or at the book end.
                                if ((pageGap != 2 && !lastPage.equals(bookLastPage)) || !reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) 
                                {
                                    if (Integer.parseInt(firstPage) + pageShift > Integer.parseInt(bookLastPage) && hasPageOffset && reservedNumbers.contains(String.valueOf(parseDigits(bookLastPage)))) 
                                    {
                                        lastPage = bookLastPage;
                                    } else if (reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) 
                                    {
                                        lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);
                                    }
                                } else 
                                {
                                    lastPage = String.valueOf(parseDigits(lastPage) + 1);
                                }
                                lastPage = padPage(bookLastPage, parseDigits(lastPage));
                            } else 
                            {
                                int romanGap;
                                // Roman back matter extends to the page before the next item when
                                // that page is a blank front-matter label.
                                if (!hasNumericValue(nextFirstPage) && (romanGap = ArgumentReader.romanToInt(nextFirstPage) - ArgumentReader.romanToInt(lastPage)) > 1 && frontMatterLabels.contains(ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase())) 
                                {
                                    lastPage = ArgumentReader.intToRoman(ArgumentReader.romanToInt(nextFirstPage) - 1).toLowerCase();
                                }
                            }
                            // Online markers removed during padding are restored, so "e5" ends as
                            // "e005" with a three-digit book end.
                            if (firstOnline) {firstPage = "e" + firstPage;}
                            if (lastOnline) {lastPage = "e" + lastPage;}
                        }
                        // Two-digit occurrence per PIT: the second item with the same PIT gives
                        // "02".
                        String occurrence = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));
                        String prefix;
                        // IBC for inside back covers, else bm, or onbm for online pages.
                        if (firstPage.matches("[eE][sS][0-9]+")) {prefix = "IBC";} else {prefix = onlinePrefixed(firstPage, lastPage, "bm");}
                        inventoryEntries.add(joinParts(buildEntryParts(sequence, prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbnDigits)));
                    } else 
                    {
                        // Chapters: CHP or FLA items, and any item of the body branch.
                        pitCodes.add(pit);
                        padSequence(chapterCount, countOccurrences(pitCodes, pit));
                        String chapterNumber;
                        // CHP and FLA are each counted by their own PIT and padded to
                        // chapterCount's width; other PITs get two-digit numbers and use their PIT
                        // as prefix, e.g. "app01".
                        if (!"CHP".equals(pit) && !"FLA".equals(pit)) {chapterNumber = String.format("%02d", Integer.valueOf(countOccurrences(pitCodes, pit)));}
                        else {chapterNumber = padSequence(chapterCount, countOccurrences(pitCodes, pit));}
                        // CHP and FLA use "ch", or "onch" for online pages.
                        String chapterPrefix = onlinePrefixed(firstPage, lastPage, "CHP".equals(pit) ? "ch" : "FLA".equals(pit) ? "ch" : pit.toLowerCase());
                        // At the book end, a following blank page is absorbed before padding.
                        if (lastPage.equals(bookLastPage) && reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = String.valueOf(parseDigits(lastPage) + 1);}
                        // Chapter pages are padded like back matter; online chapters keep their
                        // pages as written.
                        if (!firstPage.contains(".") && !firstOnline) 
                        {
                            if (firstPage.matches(".*[a-zA-Z].*")) 
                            {
                                if (firstPage.matches("[a-zA-Z]+")) 
                                {
                                    firstPage = padPage(bookLastPage, parseDigits(firstPage));
                                    lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                } else 
                                {
                                    String firstDigits = "", lastDigits = "";
                                    for (int position = 0; position < firstPage.length(); position++) 
                                    {
                                        if (Character.isDigit(firstPage.charAt(position))) {firstDigits = firstDigits + firstPage.charAt(position);} else {firstDigits = "";}
                                    }
                                    for (int position = 0; position < lastPage.length(); position++) 
                                    {
                                        if (Character.isDigit(lastPage.charAt(position))) {lastDigits = lastDigits + lastPage.charAt(position);} else {lastDigits = "";}
                                    }
                                    firstPage = padPage(bookLastPage, parseDigits(firstDigits));
                                    lastPage = padPage(bookLastPage, parseDigits(lastDigits.split("\\.")[0]));
                                }
                            } else 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                            }
                        } else if (firstPage.contains(".") && !firstOnline) 
                        {
                            // The unpadded dotted pages are kept to decide later whether the
                            // chapter is online.
                            originalFirstPage = firstPage;
                            originalLastPage = lastPage;
                            if (firstPage.contains(".e")) 
                            {
                                if (lastPage.contains(".e")) 
                                {
                                    String paddedFirst = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                    String paddedLast = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                    firstPage = paddedFirst + "." + firstPage.split("\\.")[1];
                                    lastPage = paddedLast + "." + lastPage.split("\\.")[1];
                                } else 
                                {
                                    firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                    lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[0]));
                                }
                            } else if (firstPage.contains(".") && !lastPage.contains(".")) 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage));
                            } else if (lastPage.contains(".")) 
                            {
                                firstPage = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[1]));
                                lastPage = padPage(bookLastPage, parseDigits(lastPage.split("\\.")[1]));
                            }
                        }
                        // Each non-icon asset of the chapter is recorded for the art checks: asset
                        // ".../f001.tif" of the third chapter gives "ch-03-f001".
                        for (int assetIndex = 0; assetIndex < assetPaths.getLength(); assetIndex++) 
                        {
                            String assetPath = XmlHelper.evaluateString(".", assetPaths.item(assetIndex));
                            String assetName = assetPath.substring(assetPath.lastIndexOf("/") + 1).split("\\.")[0];
                            if (!assetName.startsWith("icon")) 
                            {
                                artworkNames.add(joinParts(new String[] {"ch", chapterNumber, assetName.substring(assetName.lastIndexOf("/") + 1).split("\\.")[0]}));
                            }
                        }
                        // Single-page items: chapters inside a part, section or volume may need an
                        // opener for the print pages before them, while ITR and MIS are openers
                        // themselves.
                        if (lastPage.equals(firstPage)) 
                        {
                            int pageGap = 0;
                            if (StringUtils.isNumeric(nextFirstPage) && StringUtils.isNumeric(lastPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(lastPage);}
                            // A one-page gap whose middle page is blank joins this item.
                            if (pageGap == 2 && reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                            if (!"ITR".equals(pit) && !"MIS".equals(pit)) 
                            {
                                if (sequenceShifted) 
                                {
                                    sequence = padSequence(entryTotal, sequenceIndex + 1);
                                    nextSequence = padSequence(entryTotal, sequenceIndex + 2);
                                }
                                // For an online chapter inside a part, section or volume, the
                                // print pages between the last print item and the next item form
                                // an opener: last "40", next "45" and book end "350" give an
                                // opener "041" to "044", and the chapter takes the next sequence
                                // number.
                                if (firstOnline && (parents.item(0).getNodeName().equals("part") || parents.item(0).getNodeName().equals("section") || parents.item(0).getNodeName().equals("volume"))) 
                                {
                                    if (!"".equals(nextFirstPage)) 
                                    {
                                        if (StringUtils.isNumeric(nextFirstPage) && !previousLastPage.isEmpty()) 
                                        {
                                            // A blank page right after the last print item belongs
                                            // to that item, not to the opener.
                                            if (reservedNumbers.contains(String.valueOf(parseDigits(previousLastPage) + 1))) {previousLastPage = padPage(bookLastPage, parseDigits(previousLastPage) + 1);}
                                            pageGap = parseDigits(nextFirstPage.split("\\.")[0]) - parseDigits(previousLastPage.split("\\.")[0]);
                                        } else 
                                        {
                                            pageGap = 0;
                                        }
                                    }
                                    // No opener is written for a gap of one page or less.
                                    if (pageGap > 1) 
                                    {
                                        String openerStart = padPage(bookLastPage, parseDigits(previousLastPage) + 1);
                                        String openerEnd = padPage(bookLastPage, parseDigits(nextFirstPage) - 1);
                                        // Extended-view items move both sequence numbers, and
                                        // every later one, up by one.
                                        if (view.equals("extended")) 
                                        {
                                            sequence = padSequence(entryTotal, Integer.parseInt(sequence) + 1);
                                            nextSequence = padSequence(entryTotal, Integer.parseInt(nextSequence) + 1);
                                            sequenceShift++;
                                        }
                                        if (parents.item(0).getNodeName().equals("part")) 
                                        {
                                            NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                                            String openerPrefix = "po"; String openerNumber;
                                            if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                                            else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                                            // These openers carry no PIT component, so their names
                                            // have five parts.
                                            inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        } else if (parents.item(0).getNodeName().equals("section")) 
                                        {
                                            sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                                            inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        } else if (parents.item(0).getNodeName().equals("volume")) 
                                        {
                                            volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                                            inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        }
                                    }
                                    // With an "onch" prefix, buildRangeParts drops the sequence
                                    // number.
                                    inventoryEntries.add(joinParts(buildRangeParts(nextSequence, chapterPrefix + chapterNumber, firstPage, lastPage, isbnDigits)));
                                } else 
                                {
                                    inventoryEntries.add(joinParts(buildRangeParts(sequence, chapterPrefix + chapterNumber, firstPage, lastPage, isbnDigits)));
                                }
                            } else 
                            {
                                // A one-page ITR or MIS becomes an opener entry with its PIT.
                                if (sequenceShifted) {sequence = padSequence(entryTotal, sequenceIndex + 1);}
                                if (parents.item(0).getNodeName().equals("part")) 
                                {
                                    NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                                    String openerPrefix = "po"; String openerNumber;
                                    if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                                    else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                                    inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, pit.toLowerCase(), firstPage, lastPage, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("section")) 
                                {
                                    sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, pit.toLowerCase(), firstPage, lastPage, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("volume")) 
                                {
                                    volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, pit.toLowerCase(), firstPage, lastPage, isbnDigits}));
                                }
                            }
                        } else if (parseDigits(chapterNumber) == 1 && parseDigits(firstPage) != 1 && parseDigits(firstPage) != 0) 
                        {
                            // First chapter not starting on page 1: the pages before it become an
                            // opener unless one was already written.
                            if (!openerAdded) 
                            {
                                // First page "005" gives an opener "001" to "004" with this
                                // sequence and "ch01" from "005" with the next; sequenceShifted
                                // then moves every later entry up one.
                                String chapterStart = firstPage, chapterEnd = lastPage;
                                String openerEnd = padPage(bookLastPage, parseDigits(firstPage) - 1);
                                String openerStart = padPage(bookLastPage, 1);
                                if (parents.item(0).getNodeName().equals("part")) 
                                {
                                    NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                                    String openerPrefix = "po"; String openerNumber;
                                    if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                                    else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                                    inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, openerStart, openerEnd, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("section")) 
                                {
                                    sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                } else if (parents.item(0).getNodeName().equals("volume")) 
                                {
                                    volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                                    inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                }
                                int pageGap = 0;
                                // The gap is measured from the chapter's end to the next item; one
                                // blank page in between is absorbed.
                                if (StringUtils.isNumeric(nextFirstPage) && StringUtils.isNumeric(chapterEnd)) {pageGap = parseDigits(nextFirstPage) - parseDigits(chapterEnd);}
                                if (pageGap == 2 && reservedNumbers.contains(String.valueOf(parseDigits(chapterEnd) + 1))) {chapterEnd = padPage(bookLastPage, parseDigits(chapterEnd) + 1);}
                                inventoryEntries.add(joinParts(buildRangeParts(nextSequence, chapterPrefix + chapterNumber, chapterStart, chapterEnd, isbnDigits)));
                                sequenceShifted = true;
                            } else 
                            {
                                // An opener already exists, so chapter 1 gets only its own range,
                                // padded, absorbing one blank page when the gap to the next item
                                // is exactly two.
                                String chapterStart = padPage(bookLastPage, parseDigits(firstPage));
                                String chapterEnd = padPage(bookLastPage, parseDigits(lastPage));
                                int pageGap = 0;
                                if (!"".equals(nextFirstPage)) {pageGap = parseDigits(nextFirstPage) - parseDigits(chapterEnd);}
                                if (pageGap == 2 && reservedNumbers.contains(String.valueOf(parseDigits(chapterEnd) + 1))) {chapterEnd = padPage(bookLastPage, parseDigits(chapterEnd) + 1);}
                                inventoryEntries.add(joinParts(buildRangeParts(sequence, chapterPrefix + chapterNumber, chapterStart, chapterEnd, isbnDigits)));
                            }
                        } else 
                        {
                            // All other chapters.
                            if (sequenceShifted) 
                            {
                                sequence = padSequence(entryTotal, sequenceIndex + 1);
                                padSequence(entryTotal, sequenceIndex + 2);
                            }
                            int pageGap = 0;
                            // The gap runs from previousLastPage, moved onto a following blank
                            // page if there is one, to the next item's first page; dotted chapters
                            // use the same rule.
                            if (!"".equals(nextFirstPage)) 
                            {
                                if (originalFirstPage.contains(".")) 
                                {
                                    if (StringUtils.isNumeric(nextFirstPage) && !previousLastPage.isEmpty()) 
                                    {
                                        if (reservedNumbers.contains(String.valueOf(parseDigits(previousLastPage) + 1))) {previousLastPage = padPage(bookLastPage, parseDigits(previousLastPage) + 1);}
                                        pageGap = parseDigits(nextFirstPage.split("\\.")[0]) - parseDigits(previousLastPage.split("\\.")[0]);
                                    } else 
                                    {
                                        pageGap = 0;
                                    }
                                } else if (StringUtils.isNumeric(nextFirstPage) && !previousLastPage.isEmpty()) 
                                {
                                    if (reservedNumbers.contains(String.valueOf(parseDigits(previousLastPage) + 1))) {previousLastPage = padPage(bookLastPage, parseDigits(previousLastPage) + 1);}
                                    pageGap = parseDigits(nextFirstPage.split("\\.")[0]) - parseDigits(previousLastPage.split("\\.")[0]);
                                } else 
                                {
                                    pageGap = 0;
                                }
                            }
                            // A gap of two leaves one page, which the chapter absorbs when it is a
                            // recorded blank after previousLastPage or after the chapter's own
                            // last page.
                            if (pageGap == 2) 
                            {
                                if (reservedNumbers.contains(String.valueOf(parseDigits(previousLastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(previousLastPage) + 1);}
                                else if (reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                            }
                            // Larger gaps inside parts and sections: the chapter is written here,
                            // as "onch" when both original dotted pages contain an "e", keeping
                            // the padded number and suffix of the original last page.
                            if (pageGap > 2 && (parents.item(0).getNodeName().equals("section") || parents.item(0).getNodeName().equals("part"))) 
                            {
                                if (reservedNumbers.contains(String.valueOf(parseDigits(previousLastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(previousLastPage) + 1);}
                                else if (reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                                padPage(bookLastPage, parseDigits(String.valueOf(parseDigits(lastPage.split("\\.")[0]) + 1)));
                                padPage(bookLastPage, parseDigits(String.valueOf(parseDigits(nextFirstPage) - 1)));
                                String rangePrefix;
                                if (originalFirstPage.contains("e") && originalLastPage.contains("e")) 
                                {
                                    rangePrefix = "onch";
                                    String paddedLast = padPage(bookLastPage, parseDigits(originalLastPage.split("\\.")[0]));
                                    lastPage = paddedLast + "." + originalLastPage.split("\\.")[1];
                                } else 
                                {
                                    rangePrefix = "ch";
                                }
                                inventoryEntries.add(joinParts(buildRangeParts(sequence, rangePrefix + chapterNumber, firstPage, lastPage, isbnDigits)));
                            } else 
                            {
                                // Inside a part, section or volume, the print pages between the
                                // preceding pages element and this chapter become an opener.
                                if (parents.item(0).getNodeName().equals("part") || parents.item(0).getNodeName().equals("section") || parents.item(0).getNodeName().equals("volume")) 
                                {
                                    // preceding::pages[1] is the nearest pages element before this
                                    // item in the document.
                                    String precedingFirst = XmlHelper.evaluateString("preceding::*:pages[1]/*:first-page", includeItems.item(includeIndex));
                                    String precedingLast = XmlHelper.evaluateString("preceding::*:pages[1]/*:last-page", includeItems.item(includeIndex));
                                    if ("".equals(precedingLast)) {precedingLast = precedingFirst;}
                                    if (!"".equals(precedingLast) && StringUtils.isNumeric(precedingLast.split("\\.")[0]) && StringUtils.isNumeric(firstPage)) 
                                    {
                                        // A blank page right after the preceding item is left out
                                        // of the gap: preceding last "40" with "41" blank and
                                        // first page "045" give a gap of 4 and an opener "042" to
                                        // "044".
                                        if (reservedNumbers.contains(String.valueOf(parseDigits(precedingLast.split("\\.")[0]) + 1))) {pageGap = parseDigits(firstPage) - (parseDigits(precedingLast.split("\\.")[0]) + 1);}
                                        else {pageGap = parseDigits(firstPage) - parseDigits(precedingLast.split("\\.")[0]);}
                                    }
                                    if (pageGap > 1 && StringUtils.isNumeric(precedingLast.split("\\.")[0])) 
                                    {
                                        String openerStart, openerEnd;
                                        if (reservedNumbers.contains(String.valueOf(parseDigits(precedingLast.split("\\.")[0]) + 1))) 
                                        {
                                            openerStart = padPage(bookLastPage, parseDigits(precedingLast.split("\\.")[0]) + 2);
                                            openerEnd = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]) - 1);
                                        } else 
                                        {
                                            openerStart = padPage(bookLastPage, parseDigits(precedingLast.split("\\.")[0]) + 1);
                                            openerEnd = padPage(bookLastPage, parseDigits(firstPage.split("\\.")[0]) - 1);
                                        }
                                        if (parents.item(0).getNodeName().equals("part")) 
                                        {
                                            NodeList labels = XmlHelper.evaluateNodes("preceding-sibling::*:label[1]", node);
                                            String openerPrefix = "po"; String openerNumber;
                                            if (labels.getLength() != 0 && labels.item(0).getTextContent().toLowerCase().contains("unit")) {unitNumber++; openerPrefix = "uo"; openerNumber = padSequence(partCount, unitNumber);}
                                            else {partNumber++; openerNumber = padSequence(partCount, partNumber);}
                                            inventoryEntries.add(joinParts(new String[] {sequence, openerPrefix + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        } else if (parents.item(0).getNodeName().equals("section")) 
                                        {
                                            sectionNumber++; String openerNumber = padSequence(sectionCount, sectionNumber);
                                            inventoryEntries.add(joinParts(new String[] {sequence, "so" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        } else if (parents.item(0).getNodeName().equals("volume")) 
                                        {
                                            volumeNumber++; String openerNumber = padSequence(volumeCount, volumeNumber);
                                            inventoryEntries.add(joinParts(new String[] {sequence, "vo" + openerNumber, openerStart, openerEnd, isbnDigits}));
                                        }
                                        // The chapter takes the next sequence number, and later
                                        // entries move up through sequenceShift.
                                        sequence = padSequence(entryTotal, parseDigits(sequence) + 1);
                                        sequenceShift++;
                                        contentsPending = true;
                                    }
                                }
                                // Absorbs a following blank page, then writes the chapter.
                                if (reservedNumbers.contains(String.valueOf(parseDigits(lastPage) + 1))) {lastPage = padPage(bookLastPage, parseDigits(lastPage) + 1);}
                                inventoryEntries.add(joinParts(buildRangeParts(sequence, chapterPrefix + chapterNumber, firstPage, lastPage, isbnDigits)));
                            }
                        }
                    }
                }
            }
        }
        if (pdfFolder.exists()) 
        {
            // CMYK counting runs after the include loop; its total drives the colour-art check.
            for (File pdf : pdfFolder.listFiles()) {countCmykPages(pdf);}
        }
        // Folder detection must precede the checks below, which read its flags and lists.
        detectFolders();
        inventory.put("archival-inventory-version", "0.0.1");
        // ISO-8601 UTC timestamp from Instant.toString.
        inventory.put("generatedAt", Instant.now().toString());
        inventory.put("vtool-version", ConfigLoader.getProperty("vtool.version"));
        inventory.put("ecm:identifier", "ISBN:" + isbnDigits);
        generalEntries = new ArrayList<String>(inventoryEntries);
        // Lexical sort: zero-padded sequence numbers sort numerically, and online names, which
        // start with letters, sort after every name starting with a digit.
        Collections.sort(generalEntries);
        List<String> globalList = new ArrayList<String>(iconAssets);
        Collections.sort(globalList);
        List<String> artworkList = new ArrayList<String>(artworkNames);
        Collections.sort(artworkList);
        inventory.put("general", generalEntries);
        inventory.put("global", globalList);
        inventory.put("globalcount", iconAssets.size());
        inventory.put("artwork", artworkList);
        inventory.put("artworkcount", artworkNames.size());
        inventory.put("colorartwork", cmykPageCount);
        inventory.put("coverlist", coverNames);
        inventory.put("coverlistsize", coverNames.size());
        if (!colorArtworkInventory.isEmpty()) {inventory.put("colorartworkinventory", colorArtworkInventory);}
        inventory.put("md5Info", FingerprintWriter.digestEntries);
        // Legacy and non-standard archives get the inventory but none of the checks.
        if (!"legacy".equals(parameters.get("Archive_type")) && !"non-standard".equals(parameters.get("Archive_type"))) 
        {
            List<String> exemption = new ArrayList<String>();
            exemption = GbaConfig.getValuesForKey("GBA-MSC005");
            // Packages listed under GBA-MSC005 skip only the missing-folder check.
            if (!exemption.contains(packageKey)) {checkMissingFolders();}
            checkAssetTypes(parameters);
            // checkPdfFiles must run before the word and application checks, which report the
            // mismatches it records.
            checkPdfFiles(parameters);
            checkWordFiles(parameters);
            checkApplicationFiles(parameters);
            checkArtAssets();
            checkGlobalAssets();
        }
    }

    /**
     * Builds the components of a front/back-matter name: sequence, prefix, lower-cased PIT,
     * occurrence, first page, last page, ISBN; "07", "fm", "PRE", "01", "v", "x" join to
     * "07-fm-pre-01-v-x-" followed by the ISBN. The sequence is left out when the prefix contains
     * "on", giving six components for online names.
     */
    private static String[] buildEntryParts(String sequence, String prefix, String pit, String occurrence, String firstPage, String lastPage, String isbn) 
    {
        List<String> parts = new ArrayList<String>();
        parts.addAll(Arrays.asList(new String[] {prefix, pit.toLowerCase(), occurrence, firstPage, lastPage, isbn}));
        if (!prefix.contains("on")) {parts.add(0, sequence);}
        return parts.stream().toArray(String[]::new);
    }

    /**
     * Same for chapter-like names: sequence, prefix with number, first page, last page, ISBN, e.g.
     * "07-ch01-001-020-" followed by the ISBN. The sequence is dropped when the prefix contains
     * "on" anywhere, which covers "onch01" and also a prefix such as "con01".
     */
    private static String[] buildRangeParts(String sequence, String prefix, String firstPage, String lastPage, String isbn) 
    {
        List<String> parts = new ArrayList<String>();
        parts.addAll(Arrays.asList(new String[] {prefix, firstPage, lastPage, isbn}));
        if (!prefix.contains("on")) {parts.add(0, sequence);}
        return parts.stream().toArray(String[]::new);
    }

    /**
     * Parses the digits of a value after removing every other character, so "e012" gives 12, "-5"
     * gives 5 and a dotted "12.e3" gives 123; callers therefore split at the dot first. With no
     * digits it parses the original text, which throws NumberFormatException, the signal
     * hasNumericValue relies on.
     */
    private static int parseDigits(String value) 
    {
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {return Integer.parseInt(value);}
        return Integer.parseInt(digits);
    }

    /**
     * Zero-pads value to the digit count of total, at least two digits: total 45 and value 7 give
     * "07", total 120 gives "007", and total 5 still gives "07".
     */
    private static String padSequence(int total, int value) 
    {
        int length = String.valueOf(total).length();
        int width = length == 1 ? length + 1 : length;
        return String.format("%0" + width + "d", Integer.valueOf(value));
    }

    /**
     * Zero-pads a page number to the length of the reference string, at least two digits:
     * reference "350" and 7 give "007", reference "9" gives "07". Values already wider are not
     * cut.
     */
    private static String padPage(String reference, int value) 
    {
        int length = String.valueOf(reference).length();
        int width = length <= 1 ? 2 : length;
        return String.format("%0" + width + "d", Integer.valueOf(value));
    }

    /**
     * Joins components with hyphens, the separator every name parser in this class splits on.
     */
    private static String joinParts(String[] parts) 
    {
        return StringUtils.join(parts, "-");
    }

    /**
     * Indexes global-folder files by name without extension; files with the same base name in
     * different subfolders overwrite each other.
     */
    private void checkGlobalAssets() throws SAXException 
    {
        Map<String, File> globalByName = new HashMap<String, File>();
        for (File file : globalFiles) {globalByName.put(FilenameUtils.removeExtension(file.getName()), file);}
        checkIconAssets(globalByName);
    }

    /**
     * Reports listed icons missing from the global folder, icons whose name does not end with the
     * ISBN, global files not listed, and global files not named like icons. A non-icon file
     * therefore gets two errors, because iconAssets only holds names starting with "icon".
     */
    private void checkIconAssets(Map<String, File> globalByName) throws SAXException 
    {
        Set<String> names = new HashSet<String>(globalByName.keySet());
        Set<String> unexpected = names.stream().filter(name -> !iconAssets.contains(name)).collect(Collectors.toSet());
        for (String icon : iconAssets) 
        {
            if (!globalByName.containsKey(icon)) 
            {
                reporter.reportError("Icon asset, '" + icon + "' is either missing within the Global folder or not relevant for this book.", "GBA-MSC011a", "");
                continue;
            }
            if (!icon.endsWith(isbn)) 
            {
                File file = globalByName.get(icon);
                reporter.reportError("ISBN info of icon file '" + file.getName() + "', within the Global folder, must be the same as the ISBN in the transmittal file '" + isbn + "' .", "GBA-MSC011b", "");
            }
        }
        for (String name : unexpected) 
        {
            reporter.reportError("Icon asset, '" + name + "' is either missing within the Global folder or not relevant for this book.", "GBA-MSC011a", "");
        }
        for (String name : names) 
        {
            if (!name.startsWith("icon")) 
            {
                reporter.reportError("Art assets, '" + name + "', should be packed within the respective art folder and not global folder.", "GBA-MSC011c", "");
            }
        }
    }

    /**
     * Indexes art files two ways: "<folder>-<name>" for the colour-art match, and
     * "<folder>:<name>" or the bare name, depending on whether chapterKeys are given, for the
     * artwork checks; bare names from different chapter folders overwrite each other.
     */
    private void checkArtAssets() throws SAXException 
    {
        Map<String, File> artByName = new HashMap<String, File>();
        Map<String, File> artByChapter = new HashMap<String, File>();
        for (File file : artFiles) 
        {
            artByChapter.put(file.getParentFile().getName() + "-" + FilenameUtils.removeExtension(file.getName()), file);
            if (chapterKeys != null && !chapterKeys.isEmpty()) 
            {
                artByName.put(file.getParentFile().getName() + ":" + FilenameUtils.removeExtension(file.getName()), file);
                continue;
            }
            artByName.put(FilenameUtils.removeExtension(file.getName()), file);
        }
        checkColorArtworks(artByChapter);
        checkArtworks(artByName);
    }

    /**
     * With chapterKeys, compares them as sets with the art folder: keys on only one side are
     * reported under GBA-MSC010a unless their name part starts with "icon", and art keys whose
     * name starts with "icon" are reported as misplaced. Without chapterKeys, each artworkNames
     * entry is looked up by its name part.
     */
    private void checkArtworks(Map<String, File> artByName) throws SAXException 
    {
        if (chapterKeys != null && !chapterKeys.isEmpty()) 
        {
            Set<String> found = new HashSet<String>(artByName.keySet());
            Set<String> missing = chapterKeys.stream().filter(key -> !found.contains(key)).collect(Collectors.toSet());
            Set<String> unexpected = found.stream().filter(key -> !chapterKeys.contains(key)).collect(Collectors.toSet());
            Set<String> icons = found.stream().filter(key -> key.contains("icon")).collect(Collectors.toSet());
            for (String key : missing) 
            {
                String artName = key.substring(key.indexOf(":") + 1, key.length());
                if (!artName.startsWith("icon")) 
                {
                    reporter.reportError("Expected artworks, '" + artName + "' for chapter '" + key.substring(0, key.indexOf(":")) + "' either missing in the Art folder or not specified in transmittal XML.", "GBA-MSC010a", "");
                }
            }
            for (String key : unexpected) 
            {
                String artName = key.substring(key.indexOf(":") + 1, key.length());
                if (!artName.startsWith("icon")) 
                {
                    reporter.reportError("Expected artworks, '" + artName + "' for chapter '" + key.substring(0, key.indexOf(":")) + "' either missing in the Art folder or not specified in transmittal XML.", "GBA-MSC010a", "");
                }
            }
            for (String key : icons) 
            {
                String artName = key.substring(key.indexOf(":") + 1, key.length());
                if (artName.startsWith("icon")) 
                {
                    reporter.reportError("Icon assets, '" + artName + "', should be packed within global folder and not art folder (" + key.substring(0, key.indexOf(":")) + ").", "GBA-MSC010c", "");
                }
            }
            return;
        }
        for (String artwork : artworkNames) 
        {
            // Split with limit 3, so "ch-03-f001-x" keeps "f001-x" as the name.
            String[] artworkParts = artwork.split("-", 3);
            String artName = artworkParts.length == 3 ? artworkParts[2] : artwork;
            if (artworkParts.length == 3 && artByName.containsKey(artName)) 
            {
                // A found artwork must end with the transmittal ISBN.
                if (!artName.endsWith(isbn)) 
                {
                    File file = artByName.get(artName);
                    reporter.reportError("ISBN info of art file '" + file.getName() + "', within the art folder, must be the same as the ISBN in the transmittal file '" + isbn + "' .", "GBA-MSC010b", "");
                }
                continue;
            }
            String assetType = assetTypeByName.get(artName);
            // A missing artwork is an error only when its transmittal type is exactly "IMAGE-CAP",
            // case included; other types may be absent. The lookup expects a recorded type for
            // every artwork name.
            if (assetType.matches("IMAGE-CAP")) 
            {
                reporter.reportError("Expected artworks, '" + artName + "' for chapter '" + artworkParts[1] + "' either missing in the Art folder or not specified in transmittal XML.", "GBA-MSC010a", "");
            }
        }
    }

    /**
     * Each colour-art file needs an art file with the same parent folder name and base name, in
     * any extension: colour art "ch03/f01.tif" requires an art file "ch03/f01" with any extension.
     */
    private void checkColorArtworks(Map<String, File> artByChapter) throws SAXException 
    {
        for (File file : colorArtFiles) 
        {
            String baseName = FilenameUtils.removeExtension(file.getName());
            if (!artByChapter.containsKey(file.getParentFile().getName() + "-" + baseName)) 
            {
                reporter.reportError("Colour artworks, '" + baseName + "'  in chapter '" + file.getParentFile().getName() + "' is not matching or found within the respective folder in Art folder.", "GBA-MSC012", "");
            }
        }
    }
}
