package com.valronor.vtool.subtitle;

import java.util.ArrayList;
import java.util.List;

public class TimedBlock implements Timed
{
    private Timestamp begin;
    private Timestamp end;
    private List<TimedChild> children = new ArrayList<TimedChild>();

    public TimedBlock()
    {
    }

    public Timestamp getBegin()
    {
        return begin;
    }

    public void setBegin(Timestamp begin)
    {
        this.begin = begin;
    }

    public Timestamp getEnd()
    {
        return end;
    }

    public void setEnd(Timestamp end)
    {
        this.end = end;
    }

    public void setChildren(List<TimedChild> children)
    {
        this.children = children;
    }
}
