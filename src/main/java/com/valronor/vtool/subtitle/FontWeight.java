package com.valronor.vtool.subtitle;

public enum FontWeight
{
    BOLD
}
