package com.zenrelix.remote;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenrelix.remote";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 47914;
    public static final String VERSION_NAME = "0.47.14";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
