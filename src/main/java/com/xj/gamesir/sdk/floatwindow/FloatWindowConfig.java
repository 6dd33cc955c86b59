/*
 * Holds the SDK's process-wide settings as static fields, plus fixed constants: icon-position
 * codes, preference-style key strings, and a default JSON list of known controllers. The mutable
 * flags (icon position, connect-icon display, package-name support, HID recommendation) are plain
 * unsynchronized statics, so every caller in the process sees the same value. displayConnectIcon
 * is polled once a second by FloatWindowService's timer, so changing it shows or hides the
 * floating icon without any further call.
 */
package com.xj.gamesir.sdk.floatwindow;

public class FloatWindowConfig {
    //------------------------------配置信息---------------------------------------//
    //配置浮标图标的位置   左上角：ICON_LOCATION_TOP_LEFT;中间靠上：ICON_LOCATION_TOP_CENTER;右上角：ICON_LOCATION_TOP_RIGHT;右侧中间：ICON_LOCATION_CENTER_RIGHT;
    // 左侧中间：ICON_LOCATION_CENTER_LEFT; 左下角：ICON_LOCATION_BOTTOM_LEFT;中间靠下：ICON_LOCATION_BOTTOM_CENTER;右下角：ICON_LOCATION_BOTTOM_RIGHT
    public static int ICON_LOCATION = FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT;//默认右侧中间
    //服务器URL
    public static final String SERVER_URL = "https://sdk-log.example/api/event.php";
    //帮助页面URL
    public static final String SERVER_HELP_URL = "http://sdk-help.example/help/sdk/";
    //是否显示 “蓝牙”“手柄”连接状态图标，默认不显示
    public static boolean displayConnectIcon = false;
    //SDK版本
    public static final String SDK_VERSION = "1.9.37";
    //是否开启包名支持，默认开启
    private static boolean packageNameSupport = true;
    //------------------------------------------------------------------------//


    //------------------------------- Gamesir参数 ---------------------------------//
    public static final String GAMESIR_CONFIG = "gamesir_config";
    /**
     * Each key's value is used as literal text and the casing is not uniform: this one is
     * upper-case, the others are lower-case with a "gamesir_" prefix. Any value must be matched
     * exactly.
     */
    public static final String GAMESIR_CHECK_LIMIT = "GAMESIR_CHECK_LIMIT";
    public static final String GAMESIR_ISFIRST = "gamesir_isFirst";
    public static final String GAMESIR_GAMESIRLIST = "gamesir_gamesirlist";
    public static final String GAMESIR_SUPPORTHID = "gamesir_supportHID";
    public static final String GAMESIR_FORBIDDEN = "gamesir_forbidden";
    public static final String GAMESIR_LASTTIME = "gamesir_lastTime";

    /**
     * A JSON array of 12 objects, each with driveName, keyName, vid and pid as strings. Entries
     * are not unique by any single field: driveName repeats with different vid/pid pairs, and the
     * vid "05ac" / pid "046f" pair appears twice under two names. A lookup by one field can
     * therefore match several entries.
     */
    public static final String GAMESIR_GAMESIRLIST_DEFAULT = "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"小鸡手柄-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"}," +
            "{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
            "{\"driveName\":\"Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
            "{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"033c\"}," +
            "{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"022c\"}," +
            "{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"}," +
            "{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"}," +
            "{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055a\"}," +
            "{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055b\"}," +
            "{\"driveName\":\"GameSir-G3\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
            "{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
            "{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]";
    //---------------------------------------------------------------------------------------



    public static final int ICON_LOCATION_TOP_LEFT = 1;
    /**
     * Codes 1 to 8 are declared out of screen order: BOTTOM_LEFT is 6 and BOTTOM_CENTER is 7.
     * Compare against the named constants rather than assuming a numeric layout. ICON_LOCATION
     * defaults to 5 (CENTER_RIGHT).
     */
    public static final int ICON_LOCATION_TOP_CENTER = 2;
    public static final int ICON_LOCATION_TOP_RIGHT = 3;
    public static final int ICON_LOCATION_CENTER_LEFT = 4;
    public static final int ICON_LOCATION_CENTER_RIGHT = 5;
    public static final int ICON_LOCATION_BOTTOM_CENTER = 7;
    public static final int ICON_LOCATION_BOTTOM_LEFT = 6;
    public static final int ICON_LOCATION_BOTTOM_RIGHT = 8;

    /**
     * Defaults to true. There is no locking, so a set on one thread is not guaranteed to be seen
     * promptly by a reader on another.
     */
    public static boolean getPackageNameSupport() {
        return packageNameSupport;
    }

    public static void setPackageNameSupport(boolean supportedPackageName) {
        FloatWindowConfig.packageNameSupport = supportedPackageName;
    }

    /**
     * Within about one second of this call, FloatWindowService's timer acts on it while the app is
     * in the foreground. Setting true creates the small window if none is showing. Setting false
     * removes the small and big windows, but not the key-map window.
     */
    public static void setDisplayConnectIcon(boolean displayConnectIcon) {
        FloatWindowConfig.displayConnectIcon = displayConnectIcon;
    }

    // HID设备是否推荐，默认为false
    private static boolean recommendHID = false;
    /**
     * Defaults to false and is stored process-wide with no synchronization.
     */
    public static void setRecommendHID(boolean recommend) { recommendHID = recommend; }
    public static boolean getRecommendHID() { return  recommendHID; }
}
