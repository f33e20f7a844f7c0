package com.telvator.bfglib.bfgutils;

/**
 * A model parsed from JSON that can tell whether it holds everything it needs.
 */
public interface JsonValidator
{
    boolean jsonIsValid();
}
