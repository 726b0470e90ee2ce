package com.valronor.vtool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Application : Main Entry Class for the application.
 */
public class Application {
  private static Logger logger = LoggerFactory.getLogger(Application.class);
  
 
  /**
   * Main method of the class.
   *
   * @param args the command line Argument
   * @throws UnsupportedEncodingException the unsupported encoding exception
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws ValidationException Signals that an Validation Exception has occurred.
   */
     public static void main(String[] args) throws UnsupportedEncodingException, IOException, ValidationException {
        Map<String, Object> inputMapData = null;
        ArgumentReader argumentReader = new ArgumentReader();
        // Any parse failure is logged and the parser reset rather than rethrown, so main always
        // goes on to build a Vtool.
        try {
          inputMapData = argumentReader.parse(args);
        } catch (IOException e) {
          logger.error(e.getMessage());
          argumentReader.reset();
        }catch (Exception e) {
          logger.error(e.getMessage());
          argumentReader.reset();
        }
        // If parsing failed, inputMapData is still null here.
        Vtool vtool = new Vtool(inputMapData);
        vtool.process();     
    }

}
