package app.fendavel.phone;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.example.translator";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String FLAVOR = "play";

    public static final String GTR_URL = "https://app.translator.example";

    public static final boolean SELF_UPDATE = false;

    public static final int VERSION_CODE = 410;

    public static final String VERSION_NAME = "0.4.10";
}
