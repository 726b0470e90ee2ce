package com.valronor.vtool.subtitle.ttml;

import com.valronor.vtool.subtitle.TimedContainer;

/**
 * The timed paragraphs of a TTML body, each a begin/end pair, in document order.
 */
public final class Division extends TimedContainer
{
    public Division()
    {
        super();
    }
}
