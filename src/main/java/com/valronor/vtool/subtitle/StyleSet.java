package com.valronor.vtool.subtitle;

import java.util.EnumMap;
import java.util.Map;

public final class StyleSet
{
    private final Map<StyleProperty, Object> styles = new EnumMap<StyleProperty, Object>(StyleProperty.class);

    public StyleSet()
    {
    }

    public void putStyle(StyleProperty property, Object value)
    {
        styles.put(property, value);
    }

    public boolean hasStyles()
    {
        return !styles.isEmpty();
    }
}
