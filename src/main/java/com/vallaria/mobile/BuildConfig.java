package com.vallaria.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallaria.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vallaria";
  public static final int VERSION_CODE = 198;
  public static final String VERSION_NAME = "2610291220";
}
