package com.valronor.vtool.subtitle;

public enum FontStyle
{
    ITALIC
}
