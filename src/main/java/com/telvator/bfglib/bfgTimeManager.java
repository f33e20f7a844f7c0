/*
 * Returns the device's wall-clock time in milliseconds, with no adjustment applied.
 */
package com.telvator.bfglib;

/**
 * The library's clock.
 */
public class bfgTimeManager
{
    public static long adjustedNowMs()
    {
        return System.currentTimeMillis();
    }
}
