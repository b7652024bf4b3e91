package com.almevio.sva201;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pixord.sva201";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "P02";
  public static final int VERSION_CODE = 1115;
  public static final String VERSION_NAME = "@string/version";
}
