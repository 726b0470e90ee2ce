package com.valronor.vtool.y;

import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.template.MustacheRenderer;
import com.valronor.vtool.template.TemplateRenderer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryWriter {
  // logger
  private static Logger logger = LoggerFactory.getLogger(InventoryWriter.class);
  
  // template processing
  private final TemplateSource templateSource;
  private final TemplateRenderer renderer;
  
  // digester
  private ChecksumCalculator digester = null;

  public InventoryWriter() {
    // template processing
    templateSource = new TemplateResourceSource();
    renderer = new MustacheRenderer();

    // build the digester
    try {
      this.digester = new ChecksumCalculator();
    } catch (NoSuchAlgorithmException nsae) {
      // no digester available
    }
  }
  
  /**
   * Rebuilds the salt by shifting each stored character down by one code point.
   */
  private static String unscramble() {
    // placeholder salt, each character stored shifted up by one
    char[] chrs = { 'T', 'B', 'M', 'U' };
    String passphrase = "";
    for (int i = 0; i < chrs.length; i++) {
      passphrase += (char) (chrs[i] - 1);
    }
    return passphrase;
  }
  
  private String renderTemplate(final Map<String, Object> model) { 
    String template = this.templateSource.getTemplate();
    String json = renderer.render(template, model);    
    return json;
  }  
  
  
  // Render the inventory, sign it and write it to the output file.
  public final void writeInventory(final Map<String, Object> model, final File outputFile)
      throws IOException {

    String json = renderTemplate(model);
    
    //
    // Serialize the JSON to normalize whitespace during checksum.
    //
    // Then, generate a checksum and set it to "signature" element of the
    // model
    //
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.enable(SerializationFeature.INDENT_OUTPUT);
      Object jsonObj = null;
      jsonObj = mapper.readValue(json, Object.class);
      json = mapper.writerWithDefaultPrettyPrinter()
          .writeValueAsString(jsonObj);
      // The checksum covers the pretty-printed JSON plus the appended salt, so template whitespace
      // does not change it; the salt never reaches the output.
      String checksum = digester.calculate(json + unscramble());
  
      // This changes the caller's map. Only the second render carries the signature, so the
      // signature field is outside the checksum.
      model.put("signature", checksum);
      json = renderTemplate(model);

      // serialize the JSON (with checksum) again
      Object authenticatedObj = mapper.readValue(json, Object.class);
      json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
          authenticatedObj);
      // enable JSON indenting again
      mapper.enable(SerializationFeature.INDENT_OUTPUT);
    } catch (IOException e) {
      // The file is still written after a parse failure; json then holds the last value assigned,
      // possibly the unsigned raw render.
      logger.warn("Vtool inventory generated with json-parser errors.!");
    }

    FileUtils.writeStringToFile(outputFile, json, "UTF-8");
  }
  
}
