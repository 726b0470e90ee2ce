/*
 * Holds the text runs of one cue line, as built by VttParser.
 */
package com.valronor.vtool.vtt;

import com.valronor.vtool.subtitle.TextContent;

public final class CueText extends TextContent
{

    public CueText()
    {
    }
}
