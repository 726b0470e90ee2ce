package com.valronor.vtool.subtitle;

public class Text implements TimedChild
{
    private final String text;

    public Text(String text)
    {
        this.text = text;
    }
}
