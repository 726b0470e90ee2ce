package com.valronor.vtool.subtitle;

import java.util.ArrayList;
import java.util.List;

public class TextContent implements TimedChild
{
    private final List<TimedChild> children = new ArrayList<TimedChild>();

    public TextContent()
    {
    }

    public void addChild(TimedChild child)
    {
        children.add(child);
    }
}
