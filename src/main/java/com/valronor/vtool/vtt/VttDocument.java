/*
 * Cue list that VttParser fills through addItem in file order.
 */
package com.valronor.vtool.vtt;

import com.valronor.vtool.subtitle.TimedContainer;

public final class VttDocument extends TimedContainer
{

    public VttDocument()
    {
        super();
    }

}
