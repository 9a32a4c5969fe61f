package com.drarilio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.drarilio";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: debug
  public static final String ADAS_VERSION_APP = "24.0.5";
  public static final String ADAS_SDK_VERSION = "004";
  public static final String ADAS_VERSION_BUSINESS = "clientco";
  public static final String ADAS_VERSION_MERCHANTID = "MERCHANT_ID_PLACEHOLDER";
  public static final String ADAS_VERSION_CODE = "imei";
  public static final String ADAS_VERSION_FILE_NAME = "clientco";
  public static final String ADAS_VERSION_PIC = "YV12";
}
