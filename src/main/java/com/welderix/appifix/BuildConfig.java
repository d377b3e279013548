package com.welderix.appifix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "welderix.com.appifix";

  public static final String BUILD_TYPE = "release";
  public static final String API_URL =
      "http://localhost:18765";
public static final int VERSION_CODE = 32;

public static final String VERSION_NAME = "1.2.11";
}
