package com.quamevio.bastion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quamevio.bastion";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10203;
    public static final String VERSION_NAME = "1.2.3";
}
