/*
 * Codes for whether the current cue-text character is plain text, opens a tag or closes one.
 */
package com.valronor.vtool.vtt;

final class TagState {
    
    public static final int TEXT = 1;
    public static final int OPEN_TAG = 2;
    public static final int CLOSE_TAG = 3;
    
    private static final int[] allStates = {TEXT, OPEN_TAG, CLOSE_TAG};
    
}
