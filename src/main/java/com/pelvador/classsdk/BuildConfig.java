package com.pelvador.classsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvador.classsdk";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final String VERSION_NAME = "3.7.0";
}
