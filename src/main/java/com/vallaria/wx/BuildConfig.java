package com.vallaria.wx;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.ku52.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "samplechannel";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.14.4";
}
