package com.ebay.kijiji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gumtree.sg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "singapore";
  public static final int VERSION_CODE = 264;
  public static final String VERSION_NAME = "5.11";
}
