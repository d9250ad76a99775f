package com.npaw.nowtilus;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.nowtilus";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "media3";

  public static final String VERSION_NAME = "7.3.6";
}
