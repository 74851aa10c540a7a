package com.miterio.cgfido_flutter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.miterio.cgfido_flutter";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.6";
    // Fields from the variant
    public static final String CG_FIDO_RP_SDK_VERSION = "0.3.0";
    public static final String CG_FIDO_CLIENT_VERSION = "0.3.0";
    public static final String CG_EXCEPTION_VERSION = "1.2.0";
}
