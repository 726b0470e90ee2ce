/*
 * Computes MD5 hex digests for the fingerprint, either of one file's bytes, of a byte array, or of
 * a whole directory tree. For a directory, each kept file is hashed and recorded as a
 * "name;digest" entry in the writer's shared static digestEntries list, which is then sorted and
 * passed to ChecksumCalculator. Failures are logged and reported through the owning writer's
 * reporter, and the method returns the digest built so far, usually empty. It also rebuilds two
 * fixed placeholder strings that the writer later swaps for the computed signature.
 */
package com.valronor.vtool.fingerprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.valronor.vtool.resources.ChecksumCalculator;

final class FingerprintHasher {
	
	/**
	 * Owning writer; it supplies the shared entry list, the logger and the reporter.
	 */
	private FingerprintWriter fingerprintWriter;
	
	FingerprintHasher(FingerprintWriter fingerprintWriter) {
		this.fingerprintWriter=fingerprintWriter;
	}
	
	/**
	 * Walks a directory recursively and hashes each kept file, appending an entry as it goes.
	 * Anything named fp is skipped at every level, including a top-level src named fp. A name like
	 * 1234567890123.xml, with exactly 13 digits before the first dot, is left out, while label.xml
	 * is kept. The returned list is not used by hashFile.
	 */
	private List<File> collectFiles(File src) {
		List<File> files = new ArrayList<File>();
		if (!src.getName().equals("fp")) {
			for (File f : src.listFiles()) {
				// Do not consider the fp directory
				if (f.isDirectory() && !f.getName().equals("fp") ) {
					files.addAll(collectFiles(f));
				} 
				// ignored fp folder and [0-9]{13}.xml, it is to avoid label.xml file in the fingerprint
				else if (!f.getName().equals("fp") && !(f.getName().endsWith(".xml")&&f.getName().split("\\.")[0].matches("[0-9]{13}"))){
						files.add(f);
						String chcksumVal = hashFile(f);
						// Entries carry only the file name, not its path, so equal names in
						// different folders give separate entries.
						fingerprintWriter.digestEntries.add(f.getName().concat(";").concat(chcksumVal));
					}
			}
		}
		return files;
	}

	final String hashFile(File file) {
		String md5 = "";
		try {
			if (!file.isDirectory()) {

				InputStream stream = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int bytesRead;

				MessageDigest md;
				try {
					md = MessageDigest.getInstance("MD5");
					// Reads in 1024-byte chunks until read returns -1, feeding the digest only the
					// bytes actually read.
					do {
						bytesRead = stream.read(buffer);
						if (bytesRead > 0) {
							md.update(buffer, 0, bytesRead);
						}
					} while (bytesRead != -1);
				} finally {
					// Closed in finally so the stream is released even when a read fails.
					stream.close();
				}

				byte[] digest = md.digest();
				for (int j = 0; j < digest.length; j++) {
					// Adding 0x100 forces three hex digits so that substring(1) keeps a
					// zero-padded pair: byte 0x0a gives 266, "10a", then "0a", and byte -1 gives
					// 511, "1ff", then "ff".
					md5 += Integer.toString((digest[j] & 0xff) + 0x100, 16).substring(1);
				}
			} else {
				// Entries already in the shared list before this call stay there and become part
				// of this directory's digest as well.
				collectFiles(file);
				// calculate the directory checksum from the sorted file entries
				ChecksumCalculator calculator = new ChecksumCalculator();
				// Sorting makes the result independent of listFiles order; the list's toString
				// form, such as "[a.txt;..., b.txt;...]", is the text that gets hashed.
				Collections.sort(fingerprintWriter.digestEntries);
				md5 = calculator.calculate(String.valueOf(fingerprintWriter.digestEntries));
			}
		} catch (NoSuchAlgorithmException e) {
			FingerprintWriter.logger.error("Invalid Algorithm for Fp");
			fingerprintWriter.reporter.addErrorMessage("Invalid Algorithm for Fp");
		} catch (FileNotFoundException e) {
			FingerprintWriter.logger.error("Fp file is not there");
			fingerprintWriter.reporter.addErrorMessage("Fp file is not there");
		} catch (IOException e) {
			FingerprintWriter.logger.error("Fp file is not there");
			fingerprintWriter.reporter.addErrorMessage("Not able to read datas in fp");
		} catch (Exception e) {
			FingerprintWriter.logger.error("Security violation error for Fp");
			fingerprintWriter.reporter.addErrorMessage(e.getMessage());
		}
		return md5;
	}

	/**
	 * Uses the same hex encoding as hashFile on an in-memory array; on failure the error is
	 * reported and an empty string is returned.
	 */
	String computeMD5(byte[] bytes) {

		String md5 = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes, 0, bytes.length);
			byte[] digest = md.digest();
			for (int j = 0; j < digest.length; j++) {
				md5 += Integer.toString((digest[j] & 0xff) + 0x100, 16).substring(1);
			}
		} catch (NoSuchAlgorithmException e) {
			FingerprintWriter.logger.error("Invalid Algorithm for Fp");
			fingerprintWriter.reporter.addErrorMessage(e.getMessage());
		} catch (Exception e) {
			FingerprintWriter.logger.error("Security violation error for Fp");
			fingerprintWriter.reporter.addErrorMessage(e.getMessage());
		}
		return md5;
	}

	/**
	 * Signature placeholder used when the spec version is valid; each stored character is shifted down by one.
	 */
	String signaturePlaceholder() {
		String placeholder = "";
		char[] encoded = new char[]{'=', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?', '8', '1', ':', '1', '5',
				'8', '4', 'b', 'b', 'd', '4', '1', '2', '3', '5', '5', '7', 'c', 'g', '9', '8', 'c', '9', '3', '5', 'c',
				'1', 'e', '8', 'b', 'f', 'g', '=', '0', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?'};
		// The loop bound equals the array length, so every stored character is used; the result
		// must equal what endDocument appends, because the signature replacement searches for it
		// verbatim.
		for (int i = 0; i < 55; i++) {
			char c = encoded[i];
			placeholder = placeholder + (char) (c - 1);
		}
		return placeholder;
	}

	/**
	 * Signature placeholder used when the spec version is not valid; each stored character is shifted down by one.
	 */
	String invalidSpecSignaturePlaceholder() {
		String placeholder = "";
		char[] encoded = new char[]{'=', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?', '3', '/', '2', '/', '1',
				'.', '1', '2', '1', '4', '1', '9', '=', '0', 't', 'j', 'h', 'o', 'b', 'u', 'v', 's', 'f', '?'};
		// As above, the bound equals the 35 stored characters, and the text must match exactly for
		// the later replacement to find it.
		for (int i = 0; i < 35; i++) {
			char c = encoded[i];
			placeholder = placeholder + (char) (c - 1);
		}
		return placeholder;
	}
	
}
