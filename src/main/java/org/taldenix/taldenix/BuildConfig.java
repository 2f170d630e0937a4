package org.taldenix.taldenix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.briletia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2247;
  public static final String VERSION_NAME = "2.2";
}
