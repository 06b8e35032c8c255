package com.welritor.hybrid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welritor.hybrid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20300;
  public static final String VERSION_NAME = "2.3.0";
}
