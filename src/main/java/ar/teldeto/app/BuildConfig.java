package ar.teldeto.app;

/**
 * Automatically generated file. DO NOT MODIFY BY HAND.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.teldeto.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE = "https://shop.example";
  public static final String GIT_SHA = "427efca62490";
}
