/*
 * Holds whether a consent policy is optional, and pairs a policy id with its configuration.
 */
package com.telvator.bfglib.bfgGdpr;

/**
 * A consent policy's configuration.
 */
public class bfgGdprConfig
{
    public boolean optional;

    public static class bfgGdprPolicyConfig
    {
        public String id;
        public bfgGdprConfig config;
    }
}
