/*
 * Lazily creates and hands out one shared result reporter, built on the first getInstance call,
 * which carries a public, mutable label.
 */
package com.valronor.vtool.checks2;

import com.valronor.vtool.result.ResultReporter;

import java.io.IOException;

public final class PdfCheckHelper extends ResultReporter {
    public String label;

    // Singleton
    private static PdfCheckHelper instance;

    public static PdfCheckHelper getInstance() throws IOException {
        if (instance == null)
            instance = new PdfCheckHelper();
        return instance;
    }
}
