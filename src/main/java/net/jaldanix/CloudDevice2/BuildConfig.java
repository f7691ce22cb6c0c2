package net.jaldanix.CloudDevice2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.jaldanix.CloudDevice2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.1";
  public static final int VERSION_CODE = 51;
}
