package uni.UNI90EBE91;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uni.UNI90EBE91";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2010;
    public static final String VERSION_NAME = "2.0.10";
    public static final String OAK = "YOUR_APP_KEY";
    public static final String UTSVersion = "39304542453931";
}
