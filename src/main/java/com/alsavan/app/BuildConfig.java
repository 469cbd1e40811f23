package com.alsavan.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.8.0";
    public static final int VERSION_CODE = 39;
    public static final String APPLICATION_ID = "com.alsavan.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
