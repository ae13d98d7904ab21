package com.zenvitix.chess;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zenvitix.chess";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.073";
  public static final int VERSION_CODE = 73;
}
