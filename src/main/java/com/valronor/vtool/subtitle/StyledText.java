package com.valronor.vtool.subtitle;

public class StyledText extends Text
{
    private final StyleSet styles;

    public StyledText(String text, StyleSet styles)
    {
        super(text);
        this.styles = styles;
    }
}
