package com.valronor.vtool.subtitle;

/**
 * A cue time as read from a caption file; hasHours tells hh:mm:ss.ttt from mm:ss.ttt.
 */
public final class Timestamp
{
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final int milliseconds;
    private final boolean withHours;

    public Timestamp(int hours, int minutes, int seconds, int milliseconds, boolean withHours)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.milliseconds = milliseconds;
        this.withHours = withHours;
    }

    public long getMillis()
    {
        return ((hours * 60L + minutes) * 60L + seconds) * 1000L + milliseconds;
    }

    public boolean hasHours()
    {
        return withHours;
    }

    @Override
    public String toString()
    {
        if (withHours)
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
        return String.format("%02d:%02d.%03d", minutes, seconds, milliseconds);
    }
}
