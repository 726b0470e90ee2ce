package com.valronor.vtool;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class VtoolLibrary : Entry Point for the vtool jar.
 */
public class VtoolLibrary {
  private static Logger LOGGER = LoggerFactory.getLogger(VtoolLibrary.class);
  
  private int totalErrorCount = 0;
  
  private int totalWarningCount = 0;

  public int getTotalErrorCount() {
    return totalErrorCount;
  }

  public void setTotalErrorCount(int totalErrorCount) {
    this.totalErrorCount = totalErrorCount;
  }

  public int getTotalWarningCount() {
    return totalWarningCount;
  }

  public void setTotalWarningCount(int totalWarningCount) {
    this.totalWarningCount = totalWarningCount;
  }

  /**
   * Runs the validation for the given command line arguments and keeps its counts.
   *
   * @param args the command line Argument
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public VtoolLibrary(String[] args) throws IOException {
    Map<String, Object> inputMapData = null;
    // Built outside the try, so an IOException from the parser's constructor escapes, and so does
    // a failure once the arguments are parsed, as an IOException. An argument error prints the
    // usage, as the command line does.
    ArgumentReader argumentReader = new ArgumentReader();
    Vtool vtool = null;
    try {
      inputMapData = argumentReader.parse(args);
      vtool = new Vtool(inputMapData);
      vtool.process();
    } catch(IOException ex) {
      LOGGER.error(ex.getMessage());
      if (inputMapData != null) {
        throw ex;
      }
      argumentReader.reset();
    } catch(Exception ex) {
      LOGGER.error(ex.getMessage());
      if (inputMapData != null) {
        throw new IOException(ex);
      }
      argumentReader.reset();
    }
    if (vtool != null) {
      setTotalErrorCount(vtool.getTotalErrorCount());
      setTotalWarningCount(vtool.getTotalWarningCount());
    }
  }

}
