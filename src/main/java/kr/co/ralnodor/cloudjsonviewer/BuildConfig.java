package kr.co.ralnodor.cloudjsonviewer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.ralnodor.cloudjsonviewer";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.0.336";
    public static final int VERSION_CODE = 0+336;
}
