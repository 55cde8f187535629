package dw.design.ModernArchitectureIdeas;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dw.design.ModernArchitectureIdeas";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 24;

    public static final String VERSION_NAME = "24.0";
}
