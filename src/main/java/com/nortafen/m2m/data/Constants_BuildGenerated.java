package com.nortafen.m2m.data;

/**
 * Values fixed when the SDK is built.
 */
public class Constants_BuildGenerated {
    public static final String M2M_RELS = "253";
    public static final int M2M_BUILD = 236;
}
