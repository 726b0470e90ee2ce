package com.valronor.vtool.subtitle;

public enum TextDecoration
{
    UNDERLINE
}
