package com.valronor.vtool.subtitle;

public enum StyleProperty
{
    FONT_WEIGHT, FONT_STYLE, TEXT_DECORATION
}
