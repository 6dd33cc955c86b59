/*
 * Keeps process-wide static state for three overlay windows drawn over other apps: a small
 * floating icon, a big status panel and a full-screen key-map layer. Each is added once through
 * one cached WindowManager and taken down by the matching remove method. Each view field doubles
 * as the "shown" flag. Create methods do nothing while it is non-null, remove methods null it
 * after removal, and the update methods touch the panel's text views or the icon only while those
 * views exist. Public static flags record which controller links are up, and isHandleConnected ORs
 * them.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

/**
 * 悬浮窗管理
 *
 */
public class MyWindowManager {

    public static boolean isHIDSupport = true;

    /**
     * Link flags written from outside this class; within it they are read only by
     * isHandleConnected, which reports a controller as connected when any one of them is true.
     */
    public static boolean isHIDConnnected = false;
    public static boolean isSPPConnnected = false;
    public static boolean isUSBConnnected = false;
    public static boolean isBLEConnnected = false;

    /**
     * Device name prefixed to the USB attach/detach text that the Bluetooth receiver pushes into
     * the big panel.
     */
    public static String conn_dev_name = "";

    private static FloatWindowSmallView smallWindowView;

    private static FloatWindowBigView bigWindowView;

    private static CustomKeyMapView keyMapView;

    /**
     * Unlike the big and key-map params, this object survives removeSmallWindow and is built only
     * on the first createSmallWindow, so later re-creations reuse its x/y values instead of
     * reading ICON_LOCATION again.
     */
    private static LayoutParams smallWindowParams;

    private static LayoutParams bigWindowParams;

    private static LayoutParams keyMapWindowParams;

    /**
     * Cached by getWindowManager from whichever Context is passed first; every later add and
     * remove goes through this same instance.
     */
    private static WindowManager windowManager;

    private static ActivityManager activityManager;



    /**
     * Lazily fetches and caches the activity service the same way getWindowManager caches the
     * window service.
     */
    private static ActivityManager getActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    /**
     * 创建一个大悬浮框
     * @param context
     */
    public static void createBigWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow "+context);
        try {
            WindowManager windowManager = getWindowManager(context);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            if (bigWindowView == null) {
                bigWindowView = new FloatWindowBigView(context);
                bigWindowParams = new LayoutParams();
                // Centres the panel: on a 1920x1080 screen with a 600x400 view, x = 960 - 300 =
                // 660 and y = 540 - 200 = 340, measured from the top-left because of the gravity
                // set below.
                bigWindowParams.x = screenWidth / 2 - FloatWindowBigView.viewWidth / 2;
                bigWindowParams.y = screenHeight / 2 - FloatWindowBigView.viewHeight / 2;
                // Overlay windows need TYPE_PHONE before Android 8.0; from 8.0 on, apps must use
                // TYPE_APPLICATION_OVERLAY for windows over other apps.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    bigWindowParams.type = LayoutParams.TYPE_PHONE;
                } else {
                    bigWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                bigWindowParams.format = PixelFormat.RGBA_8888;
                // Not focusable, so key input stays with the app underneath; not touch-modal, so
                // touches outside the panel reach the windows behind it.
                bigWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                        |LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // LEFT|TOP makes x and y plain offsets from the screen's top-left corner rather
                // than from the centre.
                bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigWindowParams.width = FloatWindowBigView.viewWidth;
                bigWindowParams.height = FloatWindowBigView.viewHeight;
                windowManager.addView(bigWindowView, bigWindowParams);
            }
        } catch (Exception e) {
            LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow error  " + e.toString());
            e.printStackTrace();
            // The view was not added, e.g. without the overlay permission: a later call tries again.
            bigWindowView = null;
        }
    }


    /**
     * 创建一个自定义键盘鼠标按键
     * @param context
     */
    public static void createKeyMapWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "createKeyMapWindow "+context);
        try {
            WindowManager windowManager = getWindowManager(context);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            if (keyMapView == null) {
                keyMapView = new CustomKeyMapView(context);
                keyMapWindowParams = new LayoutParams();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    keyMapWindowParams.type = LayoutParams.TYPE_PHONE;
                } else {
                    keyMapWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                keyMapWindowParams.format = PixelFormat.RGBA_8888;
                // LAYOUT_IN_SCREEN lays the window out against the whole screen, and
                // WATCH_OUTSIDE_TOUCH lets the view get ACTION_OUTSIDE events for touches beyond
                // its bounds.
                keyMapWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                keyMapWindowParams.gravity = Gravity.CENTER;
                // The key map window covers the whole screen.
                keyMapWindowParams.width = LayoutParams.MATCH_PARENT;
                keyMapWindowParams.height = LayoutParams.MATCH_PARENT;
                // Asks the system to keep the screen in landscape while this window is shown.
                keyMapWindowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                windowManager.addView(keyMapView, keyMapWindowParams);
            }
        } catch (Exception e) {
            LogUtil.d(GamesirUtil.LOGTAG, "createKeyMapWindow error  " + e.toString());
            e.printStackTrace();
            // The view was not added, e.g. without the overlay permission: a later call tries again.
            keyMapView = null;
        }
    }


    /**
     * 创建一个小悬浮框
     * @param context
     */
    public static void createSmallWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "createSmallWindow");
        try {
            WindowManager windowManager = getWindowManager(context);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            if (smallWindowView == null) {
                smallWindowView = new FloatWindowSmallView(context);
                // A re-created icon gets the params from the previous creation, so it reappears
                // where it was rather than at the configured location.
                if (smallWindowParams == null) {
                    smallWindowParams = new LayoutParams();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        smallWindowParams.type = LayoutParams.TYPE_PHONE;
                    } else {
                        smallWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }
                    smallWindowParams.format = PixelFormat.RGBA_8888;
                    smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                            |LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                    smallWindowParams.width = FloatWindowSmallView.viewWidth;
                    smallWindowParams.height = FloatWindowSmallView.viewHeight;
                    // Must run after smallWindowParams is assigned, because setWindowParamsXY
                    // writes straight into that field.
                    setWindowParamsXY(FloatWindowConfig.ICON_LOCATION, screenWidth, screenHeight);
                }
                // The view and the WindowManager are handed the same params object, so both refer
                // to one instance.
                smallWindowView.setParams(smallWindowParams);
                windowManager.addView(smallWindowView, smallWindowParams);
            }
        } catch (Exception e) {
            LogUtil.d(GamesirUtil.LOGTAG, "createSmallWindow error  " + e.toString());
            e.printStackTrace();
            // The view was not added, e.g. without the overlay permission: a later call tries again.
            smallWindowView = null;
        }
    }


    public static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public static boolean isHandleConnected() {
        LogUtil.d(GamesirUtil.LOGTAG, "--isHandleConnected--ble = "+isBLEConnnected+" hid = "+isHIDConnnected+" spp = "+isSPPConnnected+" usb = "+isUSBConnnected);
        if(isBLEConnnected || isHIDConnnected || isSPPConnnected || isUSBConnnected) return true;
        return false;
    }

    /**
     * Only the icon and the big panel count; a showing key-map layer alone gives false.
     */
    public static boolean isWindowShowing() {
        return smallWindowView != null || bigWindowView != null;
    }


    /**
     * 移除大悬浮框
     * @param context
     */
    public static void removeBigWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "removeBigWindow");
        // A second remove call is a no-op, and nulling the field afterwards lets the next create
        // add the view again.
        if (bigWindowView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindowView);
            bigWindowView = null;
        }
    }

    /**
     * 移除自定义键鼠按键
     * @param context
     */
    public static void removeKeyMapWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "removeKeyMapWindow");
        if (keyMapView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(keyMapView);
            keyMapView = null;
        }
    }

    /**
     * 移除小悬浮框
     * @param context
     */
    public static void removeSmallWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "removeSmallWindow");
        // Nulls the view but keeps smallWindowParams, so the next createSmallWindow restores the
        // last position.
        if (smallWindowView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindowView);
            smallWindowView = null;
        }
    }


    // Places the small window by location code; unknown codes put it at the right edge, vertically centred
    public static void setWindowParamsXY(int location, int screenWidth, int screenHeight) {
        switch (location) {
            case FloatWindowConfig.ICON_LOCATION_TOP_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = 0;
                break;
            // Example: with a 1080-wide screen, TOP_CENTER gives x = 540, putting the icon's left
            // edge at mid-screen.
            case FloatWindowConfig.ICON_LOCATION_TOP_CENTER:
                smallWindowParams.x = screenWidth/2;
                smallWindowParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_TOP_RIGHT:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_CENTER_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = screenHeight/2;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT:
                smallWindowParams.x = 0;
                smallWindowParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER:
                smallWindowParams.x = screenWidth/2;
                smallWindowParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight;
                break;
            default:
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight/2;
                break;
        }
    }


    /**
     * 更新HID设备连接状态
     * @param msg
     */
    public static void updateHidStatus(String msg) {
        // 如果窗口没显示，则不需要更新状态，直接退出
        if (bigWindowView != null) {
            // Looks the text view up by a fixed numeric id. Each update method writes to its own
            // id, and does nothing while the panel is not shown.
            TextView txt = bigWindowView.findViewById(10001);
            txt.setText(msg);
        }

    }

    /**
     * 更新SPP设备连接状态
     * @param msg
     */
    public static void updateSppStatus(String msg) {
        // 如果窗口没显示，则不需要更新状态，直接退出
        if (bigWindowView != null) {
            TextView txt = bigWindowView.findViewById(10002);
            txt.setText(msg);
        }
    }

    /**
     * 更新BLE设备连接状态
     * @param msg
     */
    public static void updateBleStatus(String msg) {
        // 如果窗口没显示，则不需要更新状态，直接退出
        if (bigWindowView != null) {
            TextView txt = bigWindowView.findViewById(10004);
            txt.setText(msg);
        }

    }

    /**
     * 更新连接提示
     * @param msg
     */
    public static void updateConnLog(String msg) {
        // 如果窗口没显示，则不需要显示连接的提示信息，直接退出
        if (bigWindowView != null) {
            TextView txt = bigWindowView.findViewById(10003);
            txt.setText(msg);
        }
    }


    /**
     *
     * 更新小悬浮图标
     */
    public static void updateConnIcon() {
        // Redraws the icon bitmap only when the icon window exists.
        if (smallWindowView != null) {
            smallWindowView.setIconBitmap();
        }

    }

}
