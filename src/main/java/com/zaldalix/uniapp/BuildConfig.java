package com.zaldalix.uniapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zaldalix.uniapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "31454341393143";
    public static final int VERSION_CODE = 300;
    public static final String VERSION_NAME = "300";
}
