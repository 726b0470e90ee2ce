package com.valronor.vtool.resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helper class to read zip files and validate.
 */
public final class ZipChecker {
	private boolean nonEmpty = false;
	private int entryCount = 0;

	/**
	 * Scan the zip file - will count number of entries etc.
	 * @param file - the zip file to be scanned.
	 */
	public final void scan(final File file) {
		this.entryCount = 0;
		this.nonEmpty = false;
		final Map<String, InputStream> xmlStreamDocs = new HashMap<String, InputStream>();

		try {
			final FileInputStream fis = new FileInputStream(file);
			final ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry ze;
			ze = zis.getNextEntry();
			// determine from ZipInputStream if previously opened file is indeed
			// a zip file
			if (ze == null) {
				nonEmpty = false;
			}

			while(ze != null) {
				this.nonEmpty = true;

				if (ze.getName().endsWith(".kml")) {
					this.entryCount++;
				}

				ze = zis.getNextEntry();
			}
			zis.close();
			fis.close();
		} catch (Exception e) {
			nonEmpty = false; // valid zip file might not contain content
		}
	}

	/**
	 * return true if file is a non-empty zip file
	 * @return boolean - non-empty test result.
	 */
	public final boolean isNonEmpty() {return this.nonEmpty; }
	
	/**
	 * Return the number of matching entries contained in zip file
	 * @return the number of matching entries.
	 */
	public final int getEntryCount() {return this.entryCount; }
}
