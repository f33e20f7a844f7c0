package com.telvator.bfglib;

/**
 * The shared bfgManager, with the state the library's own classes read.
 */
public class bfgManagerInternal extends bfgManager
{
    public String playSessionId;
}
