package com.telvator.bfglib.bfgreporting;

/**
 * Base of the event-specific data an MTS event carries in bfgMTSWrapperParams.data.
 */
public class bfgStandardParams
{
}
