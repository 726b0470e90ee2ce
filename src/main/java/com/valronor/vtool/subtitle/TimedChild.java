package com.valronor.vtool.subtitle;

/**
 * Anything that can be held in a timed block: a line of text or a run of it.
 */
public interface TimedChild
{
}
