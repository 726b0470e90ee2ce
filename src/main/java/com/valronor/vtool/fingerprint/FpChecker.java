package com.valronor.vtool.fingerprint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and verifies the fingerprint file stored for a source file.
 */
public class FpChecker {
    static Logger logger = LoggerFactory.getLogger(FpChecker.class);
    private File sourceFile;
    private File fpFile;
    private File fpDir;
    private boolean fpRead = false;
    private String fpContent = null;
    private boolean skipMkdir = false;
    private String xslVersion;
    private String expectedVersion;
    private String signatureTag = "signature";
  
    
    public FpChecker(File sourceFile, String xslVersion, String expectedVersion){
        this.sourceFile = sourceFile;
        this.xslVersion = xslVersion;
        this.expectedVersion = expectedVersion;
        initFpFile();
    }
    
    public FpChecker(File sourceFile, File fpDir, String xslVersion, String expectedVersion){
        this.sourceFile = sourceFile;
        this.fpDir = fpDir;
        this.xslVersion = xslVersion;
        this.expectedVersion = expectedVersion;
        initFpFile();
    }
    
    public FpChecker(File sourceFile){
        this.sourceFile = sourceFile;
    }  
    
    public FpChecker(File sourceFile, boolean skipMkdirConfig, boolean skipMkdirFallback, String xslVersion, String expectedVersion){
        this.sourceFile = sourceFile;
        this.xslVersion = xslVersion;
        this.expectedVersion = expectedVersion;
        if(skipMkdirConfig){
          this.skipMkdir = skipMkdirConfig;
        }
        else{
          this.skipMkdir = skipMkdirFallback;  
        }
        
        initFpFile();
    }
    
    private void initFpFile(){
        //Convert name.xxx to name_xxx
        String fpFileName = sourceFile.getName().replaceAll("\\.([A-Za-z0-9]{1,})$", "_$1");
        fpFileName += "_xsl" + this.xslVersion.replaceAll("\\.", "") + "_fp.xml";
        
        createFpFile(fpFileName);
    }
  
    /**
     * Determines the fp file inside a directory called "fp", creating that directory unless creation is skipped.
     * @param fpFileName name of the fp file to be created
     * @return the fpFile
     */
    private File createFpFile(String fpFileName){
        File fpDirectory = new File(sourceFile.getParent(), "fp");
        
        //if an fp directory is specified
        if (fpDir != null){
            fpDirectory =  new File(fpDir, "fp");
        }
        
        if (!skipMkdir){
            //create an fp folder within the parent directory of the xml source file 
            //or within the provided fp folder path. 
            fpDirectory.mkdir();
        }
        
        if (fpDirectory.exists() || skipMkdir){
            fpFile = new File(fpDirectory, fpFileName);
        }
        else{
            logger.error("Fp directory cannot be created: " + fpDirectory.getAbsolutePath());
            fpFile = null;
        }
        return fpFile;
    }
    
    
   /**
    * This method is used to read the content of the current fingerprint file
    */
   private void readFpFile() {
       readFpContent(fpFile);
   }
    
    public final String readFpContent(File fpFile) {
        this.fpFile = fpFile;
        fpRead = true;
        
        if (fpFile != null && fpFile.exists()) {
            try (InputStream is = new FileInputStream(fpFile)) {
                 byte[] dataBuffer = new byte[1024];
                int readBytes;
                ByteArrayOutputStream fpBytes = new ByteArrayOutputStream();
                
                do {
                    readBytes = is.read(dataBuffer);
                    if (readBytes > 0) {
                        fpBytes.write(dataBuffer, 0, readBytes);
                    }
                    
                } while (readBytes != -1);
                is.close();
                fpContent = fpBytes.toString("UTF-8");
            } catch (IOException e) {
                logger.error("Not able to read data from fp");
                fpContent = null;
            }
            
            return fpContent;
        }
        //Not an error, when fp doesn't exist
        return "";
    }
    
    /**
     * This method is used to verify fingerprint integrity
     * @return true if fingerprint are valid else false
     */
    public final boolean hasPassed() {
        return verifyStored();
    }
    
    /**
     * This method is used to check the command line against input.
     * @param commandLine A long String almost containing -log, -xDec, -intoDitaDir, and source xml file
     * @return true if command line is valid else false
     */
    public final boolean isUnchanged(String commandLine) {
        //If command doesn't match, bypass the fp check
        String commandInFp;
        String commandInput = commandLine;
        boolean commandFlag = false;

        if (this.fpRead == false){
            readFpFile();
        }
        
        if (fpContent != null) {
            commandInFp = "";
            
            Pattern commandPattern = Pattern.compile("<commandline>(.*?)</commandline>");
            Matcher commandMatcher = commandPattern.matcher(this.fpContent);
            
            if (commandMatcher.find()) {
                commandInFp = StringEscapeUtils.unescapeXml(commandMatcher.group(1));
            }
            
            //Remove ignored parameters
            commandInFp = commandInFp.replaceAll("-log \"[^\"]+\"( |$)", "");
            commandInFp = commandInFp.replaceAll("-file \"[^\"]+\"( |$)", "");
            commandInFp = commandInFp.replaceAll("-version( |$)", "");
            commandInFp = commandInFp.replaceAll("-specver( |$)", "");
            commandInFp = commandInFp.replaceAll("-help( |$)", "");
            commandInFp = commandInFp.replaceAll("-time( |$)", "");
            commandInFp = commandInFp.replaceAll("-forcecheck( |$)", "");

            commandInput = commandInput.replaceAll("-log \"[^\"]+\"( |$)", "");
            commandInput = commandInput.replaceAll("-file \"[^\"]+\"( |$)", "");
            commandInput = commandInput.replaceAll("-version( |$)", "");
            commandInput = commandInput.replaceAll("-specver( |$)", "");
            commandInput = commandInput.replaceAll("-help( |$)", "");
            commandInput = commandInput.replaceAll("-time( |$)", "");
            
            //Sort Arrays to enable the array-comparison
            String[] command1 = commandInFp.split(" ");
            Arrays.sort(command1);
            
            String[] command2 = commandInput.split(" ");
            Arrays.sort(command2);
            
            commandFlag = Arrays.equals(command1, command2);
        }
        
        //If command parameter match against fp
        if ((commandFlag == true) && this.verifyStored() == true) {
            //Check if the precondition match against fp
            String version = this.expectedVersion;
            String versionInFp;
            
            if (this.fpRead == false){
                readFpFile();
            }
            
            if (fpContent != null) {
                versionInFp = "";
                Pattern versionPattern = Pattern.compile("<version>(.*?)</version>");
                Matcher versionMatcher = versionPattern.matcher(this.fpContent);
                
                if (versionMatcher.find()) {
                    versionInFp = versionMatcher.group(1);
                }
            } else {
                versionInFp = "";
            }
            
            //If the version matches against fp
            if (version.equals(versionInFp) == true) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * This method is used to verify integrity of the current fingerprint content
     * @return true if the fingerprint content is valid else false
     */
    private boolean verifyStored() {
        return verifyContent(fpContent);
    }
    
    public final boolean verifyContent(String content) {
        this.fpContent = content;
        // fp will be verified with following structure supposing xml
        // <?xml version="1.0"?>
        //    <fingerprint>   
        //        <signature></signature> <----- fp.signature
        //        <version></version>
        //        <checksum></checksum> <---------- fp.checksum 
        //        <commandline></commandline>
        //    </fingerprint>
        
        if (!this.fpRead){
            this.readFpFile();
        }
        
        if (this.fpContent == null) {
            // Missing fp, return false
            return false;
        }
                
        String currentSignature = "";
        String newSignature = "";
        String fpChecksum = "";
        
        Matcher checksumMatcher ;
        Matcher signatureMatcher ;
        
        // Replace registered signature with scrambled signature from Hasher
        Md5Hasher fpHasher = new Md5Hasher();
        Pattern signaturePattern = Pattern.compile("<" + signatureTag + ">(.*?)</" + signatureTag + ">");
        signatureMatcher = signaturePattern.matcher(this.fpContent);
        String checkedContent = this.fpContent;
        
        if (signatureMatcher.find()) {
            // get original signature from content and store it
            currentSignature = signatureMatcher.group(1);
            // replace return a match against signaturePattern by the returning String of the 
            // writer's signature placeholder
            checkedContent = signatureMatcher.replaceFirst(new FingerprintHasher(null).signaturePlaceholder());
        }
        // generate the newSignature with the new fp content with the scrambled signature
        try {
            newSignature = fpHasher.hashBytes(checkedContent.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error("Encoding type is not supported");
        }
        
        if (currentSignature.equals(newSignature) == false) {
            // Signature check failed
            return false;
        }
        
        // Get registered fingerprint fpChecksum
        Pattern checksumPattern = Pattern.compile("<checksum>(.*?)</checksum>");
        checksumMatcher = checksumPattern.matcher(this.fpContent);
        
        if (checksumMatcher.find()) {
            fpChecksum = checksumMatcher.group(1);
        }
        
        // Compare registered checksum with the checksum of the source file
        if (fpChecksum.equals(fpHasher.hashFile(this.sourceFile)) == false) {
            // Checksum check failed
            return false;
        }
        
        // return from here should certify that the content match against fp is validated
        return true;
    }
    
    public final File getFpFile(){
        return fpFile;
    }
    
}
