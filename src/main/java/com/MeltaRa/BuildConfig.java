package com.MeltaRa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.scanbuy.flashcode";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FlashcodeOrange";
  public static final int VERSION_CODE = 812;
  public static final String VERSION_NAME = "8.1.2";
}
