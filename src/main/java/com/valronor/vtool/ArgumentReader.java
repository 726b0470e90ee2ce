/*
 * Turns command-line arguments into the option map a run works from. CommandLineParser builds an
 * options XML document and reads it into a map, validateOptions checks that map here, and
 * ApolloValidator then validates the request and applies its checks, whose result is returned.
 * GbaConfig is loaded only when that result holds "gba", and reset clears the parser after a
 * failure. The remaining static helpers crop images, pick an XmlValidationFilter constructor,
 * compare lists, cast untyped values, run regex searches and convert Roman numerals.
 */
package com.valronor.vtool;

import com.valronor.vtool.apollo.ApolloValidator;
import com.valronor.vtool.cli.CommandLineParser;
import com.valronor.vtool.gba.GbaConfig;
import com.valronor.vtool.resources.XmlHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ArgumentReader {

	/** The command line parser used by this reader. */
	private final CommandLineParser parser;

	/**
	 * Instantiates a new argument reader.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public ArgumentReader() throws IOException {

		// The IOException this constructor declares can only come from creating the parser.
		parser = new CommandLineParser();
	}

	/**
	 * Parses the command line arguments.
	 *
	 * @param arguments the arguments
	 * @return the map
	 * @throws Exception 
	 */
	public final Map<String, Object> parse(final String[] arguments) throws Exception {

		return parseArgs(arguments);
	}

	/**
	 * Parses the argument data.
	 *
	 * @param arguments the arguments
	 * @return the map
	 * @throws Exception 
	 */
	private Map<String, Object> parseArgs(final String[] arguments) throws Exception {

		// Build the options XML from the arguments.
		Document inputOptionsXml = parser.buildInputXml(arguments);

		// A null document means the arguments could not be turned into options, which ends in the
		// exception below.
		if (inputOptionsXml != null) {

			// The steps run in a fixed order: parse, local checks, validateRequest, then
			// applyChecks, so a local failure stops the run before any Apollo check.
			Map<String, Object> inputOptionsInfo = parser.parseArguments(inputOptionsXml);

			// Validate the options.
			validateOptions(inputOptionsInfo);

			// Create the apollo validation object and invoke validateRequest method
			ApolloValidator apolloValidator = new ApolloValidator();
			apolloValidator.validateRequest(inputOptionsInfo);
			 
			// The caller receives the map that applyChecks returns, not inputOptionsInfo, and the
			// "gba" test looks at that returned map.
			Map<String, Object> printingIsbnCheckList = apolloValidator.applyChecks(inputOptionsInfo);
			
			// Load the GBA configuration when the option is present.
			if(printingIsbnCheckList.containsKey("gba")) {
				
				GbaConfig.load();
			}
			
			
			return printingIsbnCheckList;
		}

		else {

			throw new Exception ("Invalid command line options.");
		}
	}

	/**
	 * Validate input command line arguments options.
	 *
	 * @param inputOptions the input options
	 * @throws Exception 
	 */
	private static void validateOptions(
		final Map<String, Object> inputOptions) throws Exception {

		if (inputOptions == null) {

			throw new RuntimeException("Input arguments cannot be null or empty");
		}
		// check if help options is selected
		if (inputOptions.containsKey("help")) {
			// Asking for help also stops the run, with the missing-file message.
			throw new RuntimeException("There is no input file");
		}
		// Whole-token match over the argument text, so any argument equal to one of these
		// options stops the run with the same message as a missing file.
		String comdLineOptions = inputOptions.get("commandline_args").toString();
		// For argument text such as "[-file, a.xml, -version]", "-version" matches because a space
		// comes before it and "]" after it, while "-versions" or "x-help" do not.
		if(compileMatcher("(^|[\\s,\\[])-(help|specver|version)(?=$|[\\s,\\]])", comdLineOptions).find()) {
			throw new RuntimeException("There is no input file");
		}
		// A missing or empty file raises a checked Exception, while the other failures here are
		// runtime exceptions; both reach the caller of parse.
		if (inputOptions.get("file") == null || inputOptions.get("file").toString().isEmpty()) {
			throw new Exception("There is no input file");
		}
		String inputXmlFile = inputOptions.get("file").toString();
		if (inputOptions.get("log") != null) {
			// The file Vtool writes the log to (".xml" added as there), compared with the input, both resolved.
			String logFile = inputOptions.get("log").toString().replaceFirst("\\.xml$", "") + ".xml";
			// For example, with log "out" and file "./out.xml", both resolve to the same out.xml,
			// so the run is stopped; getCanonicalFile can itself throw IOException.
			if (new File(inputXmlFile).getCanonicalFile().equals(new File(logFile).getCanonicalFile())) {
				throw new RuntimeException("Log file should be different from XML file");
			}
		}

	}
	
	/**
	 * To reset the Vtool Parser
	 */
	public final void reset() {
		
		parser.reset(null);
	}

	/**
	 * Keeps the top-left part of the image up to the right-most and bottom-most non-white pixels,
	 * so only white margins on the right and bottom are removed.
	 */
	public static BufferedImage cropImage(BufferedImage image) {
		int cropedImageXMax = 0, cropedImageYMax = 0;

		BufferedImage sourceImage = image;
		int height = image.getHeight();
		int width = sourceImage.getWidth();

		for (int i = 0; i < height; i++) {
			// Scanning each row from the right and breaking at the first non-white pixel gives
			// that row's right-most content column.
			for (int j = width - 1; j >= 0; j--) {
				int k = sourceImage.getRGB(j, i);
				// The whole ARGB value is compared with opaque white, so a white pixel with any
				// transparency counts as content.
				if (k != Color.WHITE.getRGB()) {
					if (j > cropedImageXMax) {
						cropedImageXMax = j;
					}
					break;
				}
			}
		}

		BufferedImage sourceImage2 = image;
		width = image.getWidth();
		height = sourceImage2.getHeight();

		// The same scan runs over columns from the bottom to find the lowest content row.
		for (int i = 0; i < width; i++) {
			for (int j = height - 1; j >= 0; j--) {
				int k = sourceImage2.getRGB(i, j);
				if (k != Color.WHITE.getRGB()) {
					if (j > cropedImageYMax) {
						cropedImageYMax = j;
					}
					break;
				}
			}
		}
		// A maximum of 0 in either direction gives null, which covers an all-white image and one
		// whose content lies only in column 0 or row 0.
		if (cropedImageXMax != 0 && cropedImageYMax != 0) {
			// Size is the largest indexes found plus one, e.g. a last non-white pixel at column 120 and
			// row 80 gives a 121 x 81 image. TYPE_INT_RGB drops any alpha.
			BufferedImage croppedImage = new BufferedImage(cropedImageXMax + 1, cropedImageYMax + 1, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = croppedImage.createGraphics();
			// Drawing the full image at the origin into the smaller target clips it to the
			// target's bounds.
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			return croppedImage;
		} else {
			return null;
		}
	}
	
	public static XmlValidationFilter createDocumentTask(File sourceFile,Node contentNode,Map<String, Object> metadata,Map<String, String> hashMap,ArrayList referenceList,String specVersion,String checkXpath,boolean reportOnly,XmlHelper xmlHelper,File configFile) {
		// A "pharma" entry selects the constructor that takes metadata instead of contentNode.
		if(hashMap.containsKey("pharma")) {
			return new XmlValidationFilter(sourceFile,metadata,hashMap,referenceList,specVersion,checkXpath,reportOnly,xmlHelper,configFile);
		}
		return new XmlValidationFilter(sourceFile,contentNode,hashMap,referenceList,specVersion,checkXpath,reportOnly,xmlHelper,configFile);
		
	}
	
	public static Boolean containsAny(List<String> list, List<String> items) {
	      // Returns true at the first item found in list; an empty items list gives false.
	      for (String s:items) {
	          if (list.contains(s)){
	              return true;
	          }
	      }
	      return false;
	  }
	 
	 public static Boolean sameElements(List<String> list, List<String> items) {
	      if (list.size() != items.size()){
	          return false;
	      }
	      // Both caller lists are sorted in place, so they must be modifiable and their order
	      // changes; position-by-position comparison then counts duplicates, so [a, a, b] against
	      // [a, b, b] is false.
	      Collections.sort(list);
	      Collections.sort(items);
	      for (int i = 0; i < list.size(); i++){
	          if (!String.valueOf(list.get(i)).equals(String.valueOf(items.get(i))))
	              return false;
	      }
	      return true;
	  }
	 
	  public static Boolean anyEndsWith(String val,List<String> items) {
	      for (String item:items){
	          // Null items are skipped rather than failing.
	          if (item != null && item.endsWith(val)){
	              return true;
	          }
	      }
	      return false;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public static <V> Map<String, V> asStringMap(Object obj) {
	    // Only the Map type is checked, not the key or value types, so a wrong entry type surfaces
	    // later as a ClassCastException where it is used; null or a non-Map gives null.
	    if(obj instanceof Map) {
	      return (Map<String,V>) obj;
	    }
	    return null;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public static Map<String, Object> asObjectMap(Object obj) {
	    if(obj instanceof Map) {
	      return (Map<String,Object>) obj;
	    }
	    return null;
	  }
	  
      @SuppressWarnings("unchecked")
      public static List<String> asStringList(Object obj) {
        if(obj instanceof List) {
          return (List<String>) obj;
        }
        return null;
      }
      
      public static Matcher compileMatcher(String str, String data) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(str);
        return pattern.matcher(data);
      }
      
      public static String findFirst(String str, String data) {
        Matcher matcher = compileMatcher(str, data);
        // The loop returns on its first match, so this yields the first match or "" when there is
        // none.
        while (matcher.find()){
          return matcher.group();
        }
        return "";
      }
      
      /**
       * Reads the numeral from right to left, subtracting a symbol smaller than the one to its
       * right; "MCMIV" goes V 5, I 4, M 1004, C 904, M 1904.
       */
      public static int romanToInt(String s) {
          int i;
          int num = 0;
          int previousNum = 0;
          int addNum = 0;
          // Characters are uppercased before filtering, and digits survive it but fall through the
          // switch, leaving num and previousNum unchanged; "xiv." becomes "XIV" and gives 14.
          s = s.toUpperCase().replaceAll("[^0-9ixvlcdmIXVLCDM]", "");
          for (i = s.length() - 1; i >= 0; i--) {
              char c = s.charAt(i);
              switch (c) {
                  case 'M':
                      addNum = 1000;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'D':
                      addNum = 500;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'C':
                      addNum = 100;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'L':
                      addNum = 50;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'X':
                      addNum = 10;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'V':
                      addNum = 5;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
                  case 'I':
                      addNum = 1;
                      num = addRomanDigit(addNum, previousNum, num);
                      previousNum = addNum;
                      break;
              }
          }
          return num;
      }
      
      private static int addRomanDigit(int addNum, int previousNum, int num){
          // previousNum is the symbol to the right, so a larger right neighbour means this symbol
          // subtracts.
          if (previousNum > addNum){
              return num - addNum;
          }else {
              return num + addNum;
          }
      }
      
      /**
       * Looks up each decimal digit in its own table; m has four entries, so only 0 to 3999 work,
       * 0 gives "", and larger or negative values throw ArrayIndexOutOfBoundsException.
       */
      public static String intToRoman(int num) {
          String roman = "";
          String m[] = {"", "M", "MM", "MMM"};
          String c[] = {"", "C", "CC", "CCC", "CD", "D", "DC", "DCC", "DCCC", "CM"};
          String x[] = {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
          String i[] = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
          // For 1994 this picks M, CM, XC and IV, giving "MCMXCIV".
          String thousands = m[num / 1000];
          String hundereds = c[(num % 1000) / 100];
          String tens = x[(num % 100) / 10];
          String ones = i[num % 10];
          return roman = thousands + hundereds + tens + ones;
      }

}
