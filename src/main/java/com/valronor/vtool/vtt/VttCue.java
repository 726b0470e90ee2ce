/*
 * One parsed WebVTT cue; VttParser sets its begin, end and per-line children.
 */
package com.valronor.vtool.vtt;

import com.valronor.vtool.subtitle.TimedBlock;

public final class VttCue extends TimedBlock
{
}
