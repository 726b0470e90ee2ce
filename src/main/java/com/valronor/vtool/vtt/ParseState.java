package com.valronor.vtool.vtt;

/**
 * Line states for VttParser.parse: the signature line, the header, a timing line, the first and
 * further cue text lines, and the blank lines after a cue.
 */
final class ParseState {
    
    public static final int START = 1;
    public static final int HEADER = 2;
    public static final int TIMING = 3;
    public static final int CUE_TEXT_START = 4;
    public static final int CUE_TEXT = 5;
    public static final int AFTER_CUE = 6;
    
}
