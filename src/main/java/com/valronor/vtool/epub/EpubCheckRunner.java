package com.valronor.vtool.epub;

import com.adobe.epubcheck.tool.EpubChecker;

/**
 * Runs epubcheck's command line in process. The EPUB's own findings go to the log file named in
 * the arguments; a failure of the checker itself is kept in errorMessage.
 */
public class EpubCheckRunner extends EpubChecker {

	public String errorMessage;

	@Override
	public int run(String[] args) {
		try {
			return super.run(args);
		} catch (RuntimeException e) {
			errorMessage = "EPUB check failed: " + e;
			return 1;
		}
	}
}
