package com.valronor.vtool.fingerprint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileScanner {

    private static Logger logger = LoggerFactory.getLogger(FileScanner.class);
    private ArrayList<String> filePaths = new ArrayList<String>();
    private ArrayList<File> fpFiles = new ArrayList<File>();
    private ArrayList<String> emptyDirs = new ArrayList<String>();
    private List<String> stripinDirs = new ArrayList<String>();
    private ArrayList<String> fileNames = new ArrayList<String>();
    
    public FileScanner() {
        super();
    }

    /**
     * This method is used to collect all file paths inside a folder.
     * @param  folderPath path of the folder to collect file path
     * @return ArrayList of absolute file path within the folder
     */
    public final ArrayList<String> collectFilePaths(final File folderPath) {
        File[] listOfFiles;

        try {
            listOfFiles = folderPath.listFiles();
            if (listOfFiles == null) {
                return filePaths;
            }
            
            //record the folder if it is empty
            if(listOfFiles.length == 0){
                addEmptyDir(folderPath);
            }
            
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isDirectory()) {
                    if (listOfFiles[i].getName().contains(".stripin") 
                        || "fp".equalsIgnoreCase(listOfFiles[i].getName()) 
                        || "vcclog".equalsIgnoreCase(listOfFiles[i].getName())) {
                        //If directory is empty
                        File[] subFiles = listOfFiles[i].listFiles();
                        if (subFiles == null) {
                            continue;
                        }
                        if(subFiles.length == 0){
                            addEmptyDir(listOfFiles[i]);
                        } else {
                        
                            if (listOfFiles[i].getName().contains(".stripin")) {
                                //Record the .stripin folder when its parent holds no xml file
                                if (!this.hasXmlFile(new File(listOfFiles[i].getParent()))) {
                                    stripinDirs.add(listOfFiles[i].getPath());
                                }
                            }
                        }
                    } else {
                        collectFilePaths(listOfFiles[i]);
                    }
                } else {
                    filePaths.add(listOfFiles[i].getAbsolutePath());
                }
            }
        } catch (SecurityException e) {
            logger.error("Security Violation error");
        }
        return filePaths;
    }

    /**
     * This method is used to collect all file names inside a folder
     * @param  folderPath path of the folder to collect filenames
     * @return An ArrayList of filenames within the folder.
     */
    public final ArrayList<String> collectFileNames(final File folderPath) {
        File[] listOfFiles;

        try {
            listOfFiles = folderPath.listFiles();
            if (listOfFiles == null) {
                return fileNames;
            }

            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isDirectory() && !"fp".equalsIgnoreCase(listOfFiles[i].getName())) {
                	collectFileNames(listOfFiles[i]);
                }
                if (listOfFiles[i].isFile()) {
                    fileNames.add(listOfFiles[i].getName());
                }
            }
        } catch (SecurityException e) {
            logger.error("Security Violation error");
        }
        return fileNames;
    }
    
    /**
     * Adds an empty directory to list.
     * @param emptyDir the empty directory to record
     */
    private void addEmptyDir(File emptyDir){
        emptyDirs.add(emptyDir.getPath());
    }
    
    public final ArrayList<String> getEmptyDirs(){
        return this.emptyDirs;
    }

    /**
     * This method is used to get all fingerprint file within a directory
     * @param fpDir directory to search for fingerprint files
     * @return ArrayList of finger print file
     */
    public final ArrayList<File> collectFiles(final File fpDir) {
        File[] listOfFiles = fpDir.listFiles();
        if (listOfFiles == null) {
            return fpFiles;
        }

        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isDirectory()) {
                collectFiles(listOfFiles[i].getAbsoluteFile());
            }
            if ("fp".equals(listOfFiles[i].getParentFile().getName())) {
                fpFiles.add(listOfFiles[i]);
            }
        }
        return fpFiles;
    }
    
    
    /**
     * This method checks a directory for xml files
     * @param dir directory to check
     * @return true if the directory directly contains an xml file
     */
    private static boolean hasXmlFile(File dir) {
        String[] children = dir.list();

        for (int i = 0; i < children.length; i++) {
            if (children[i].endsWith(".xml")) {
                return true;
            }

        }
        return false;
    }
    
    
    public final List<String> getStripinDirs() {
        return this.stripinDirs;
    }

}
