package com.lornerix.interweb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lornerix.interweb.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.1.0-DEBUG";
  public static final int VERSION_CODE = 2;
}
