package com.ralvivex.user.rust.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralvivex.user.rust.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.1";
    public static final String USER_API_BASE_URL = "https://api.example";
    public static final String HOT_UPDATE_API_BASE_URL = "${hotUpdateApiBaseUrl}";
    public static final String HOT_UPDATE_APP_NAME = "user-app";
}
