package com.renmetor.android.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renmetor.android.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playerOnprem";
  public static final String FLAVOR_type = "player";
  public static final String FLAVOR_host = "onprem";
  public static final int VERSION_CODE = 35010;
  public static final String VERSION_NAME = "11.26.6.2";
  public static final String PRODUCT_TYPE = "PLAYER";
  public static final String SIGNING = "RENMETOR";
}
