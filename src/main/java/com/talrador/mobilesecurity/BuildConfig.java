package com.talrador.mobilesecurity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aol.aoldatamask";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "datamask";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.5.8";
  public static final boolean LOGGING_ENABLED = false;
}
