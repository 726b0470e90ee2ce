package com.valronor.vtool.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Timed items in document order.
 */
public class TimedContainer
{
    private final List<Timed> items = new ArrayList<Timed>();

    public TimedContainer()
    {
    }

    public void addItem(Timed item)
    {
        items.add(item);
    }

    public List<Timed> getItems()
    {
        return items;
    }
}
