package com.solletra.solletra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.solletra.solletra";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "6.2";
    // Fields from default config.
    public static final String BUILDMACHINEIP = "";
    public static final String BUILDMACHINEIP6 = "";
}
