package data;

public class RouteData {

    // Cache folder under the SD path; paths are appended to it, so it ends with "/".
    public static final String APP_CACHE_PATCH = "/Android/data/com.xunle.kwzft/cache/";

    // versionCode of AndroidManifest.xml
    public static final int APP_VERSION = 1;

    // Name of the saved-account file
    public static final String SAVE_HOLD_ACCOUNT = "kwzft_hold_account.txt";
}
