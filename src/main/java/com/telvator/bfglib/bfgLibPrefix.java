package com.telvator.bfglib;

public class bfgLibPrefix
{
    /**
     * The library's version, one byte each for major, minor, patch and build (6.3.1.0).
     */
    public static final int BFGLIB_VERSION_CURRENT = 0x06030100;
}
