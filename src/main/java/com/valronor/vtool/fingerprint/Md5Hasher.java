package com.valronor.vtool.fingerprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {
    public Md5Hasher(){}
    
	public String hashFile(File file){
		String result = "";
		
        try { 
        	InputStream inputStream = new FileInputStream(file);
        	
			byte[] buffer = new byte[1024];
			MessageDigest hashSum = MessageDigest.getInstance("MD5");
			
			int read;

	        do {
	            read = inputStream.read(buffer);
	            if (read > 0){
	            	hashSum.update(buffer, 0, read);
				} 
	        } while (read != -1);
	        inputStream.close();

            byte[] hashBytes = hashSum.digest(); 
                 
            for (int i=0;i < hashBytes.length;i++){ 
                result += Integer.toString( ( hashBytes[i] & 0xff ) + 0x100, 16 ).substring( 1 ); 
            } 
        } catch ( NoSuchAlgorithmException e ) {
			FpChecker.logger.error("Invalid Algorithm for Fp");
        } catch (FileNotFoundException e) {
        	FpChecker.logger.error("Fp file is not there");
		} catch (IOException e) {
			FpChecker.logger.error("Not able to read datas in fp");
		}
		
		return result;
	}
	
    public String hashBytes(byte[] data){
    	String result = "";
    	try {
	    	byte[] byteData = data;
	        MessageDigest hashSum = MessageDigest.getInstance("MD5"); 
	        hashSum.update( byteData, 0, byteData.length );
	        byte[] hashBytes = hashSum.digest(); 
	             
	        for (int i=0;i < hashBytes.length;i++){ 
	        	result += Integer.toString( ( hashBytes[i] & 0xff ) + 0x100, 16 ).substring( 1 ); 
	        } 
        } catch( NoSuchAlgorithmException e ) {
			FpChecker.logger.error("Invalid Algorithm for Fp");
        } 
        return result;
    }
    
    // Signature element with its salt, each character stored shifted up by one
    String scrambledPrefix() {
        String scrambleSignature = "";
        char[] prefix = {
                '=', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?',
                'Q', 'M', 'B', 'D', 'F', 'I', 'P', 'M', 'E', 'F', 'S',
                '=', '0', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?'
        };
        
        for (int i = 0; i < prefix.length; i++) {
            scrambleSignature += (char) (prefix[i] - 1);
        }
        return scrambleSignature;
    }
    
}
