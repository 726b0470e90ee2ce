package com.valronor.vtool.subtitle;

public interface Timed
{
    Timestamp getBegin();

    Timestamp getEnd();
}
