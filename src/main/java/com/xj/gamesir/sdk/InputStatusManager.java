/*
 * Keeps the latest gamepad input in static per-device maps and answers polling calls about it.
 * CreateInputInterceptor fills each list with five maps and builds an InputInterceptor wired to
 * the nested listener. That listener's callbacks write axis values, button actions, mouse and
 * touch values into the maps, and the Get methods read them back, giving 0 or false for keys not
 * yet written. CheckIsGamesir decides whether a device counts as a GameSir pad, first by name and
 * then by a JSON list kept in shared preferences. Lifecycle calls and connection flags are
 * forwarded to, or read from, InputInterceptor.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InputStatusManager {

    /**
     * Each list holds one map per gamepad. The gamepad index from an event, or the deviceId
     * argument, is used directly as the list index (1 to 4; index 0 is unused). CreateInputInterceptor
     * must run first, because the lists are empty until then.
     */
    private static List<Map<Integer, Integer>> buttonStates = new ArrayList<>();
    private static List<Map<String, Float>> axisStates = new ArrayList<>();
    private static InputInterceptor interceptor;
    private static int[] touchPosition = new int[]{0, 0};

    /**
     * Stops at the first of three checks that succeeds. First, the name contains "gamesir" in any
     * case. Second, the full name equals some entry's "driveName", ignoring case. Third, the pid
     * and vid taken from the device library for the cut name equal one entry's "pid" and "vid". A
     * JSON parse or lookup error returns false.
     */
    public static boolean CheckIsGamesir(Context context, String deviceName) {
        boolean result = false;
        // Example: "GameSir-G5" lowercases to "gamesir-g5" and returns here, before any library or
        // preference lookup.
        if (!TextUtils.isEmpty(deviceName) && deviceName.toLowerCase().contains("gamesir")) {
            // only return device name contains gamesir
            LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name  contains  gamesir return true" );
            return true ;
        }else  {
            result = false ;
        }
        try {
            String cutName = InputInterceptor.cutDeviceName(deviceName);
            LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name!=gamesir cutDeviceName = " + cutName);

            int pid = 0 ;
            int vid = 0 ;
            // use sdk device library
            List<DeviceInfo> deviceInfos = new InputInfoUtils().getInputDeviceList() ;
            // The first library device whose trimmed name equals the trimmed cut name supplies pid
            // and vid; if none matches, both stay 0.
            for ( DeviceInfo dinfo : deviceInfos ) {
                // check name
                if ( cutName.trim().equals(dinfo.getName().trim()) ) {
                    pid = dinfo.getProduct() ;
                    vid = dinfo.getVendor() ;
                    LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir name!=gamesir get pid = " + Integer.toHexString(pid));
                    break ;
                }
            }

            // define get gamesir list from sharepreferences
            int mode = Context.MODE_MULTI_PROCESS ;
            // Multi-process mode is requested only above API 8; at API 8 or below, plain private
            // mode is used.
            if ( Build.VERSION.SDK_INT <= 8 ) {
                mode = Context.MODE_PRIVATE ;
            }
            SharedPreferences mGamesirConfig = context.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG, mode);
            // get gamesirlist
            String gamesirList = mGamesirConfig.getString(FloatWindowConfig.GAMESIR_GAMESIRLIST, FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);

            LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir  get gamesirList from sharedPreferences = "+ gamesirList );
            // If the preference is missing, the default text is parsed instead; text that is not a
            // JSON array throws here and the method returns false.
            JSONArray jsonArray = new JSONArray(gamesirList);
            // use driveName compare (the full device name, not the cut one)
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject and getString throw JSONException for a non-object entry or a
                // missing key, which ends the whole check with false at the catch below.
                if (deviceName.equalsIgnoreCase(jsonArray.getJSONObject(i).getString("driveName"))) {
                    LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir found the same driveName = "+ deviceName );
                    result = true;
                    break;
                }
            }

            // check return
            if ( result ) {
                return  result ;
            }

            // else check it's pid to found if contains in
            for (int i = 0; i < jsonArray.length(); i++) {
                // Example: pid 0x1a formats as "001a"; the comparison ignores case, so a stored
                // "001A" matches too.
                String pidstrings = jsonArray.getJSONObject(i).getString("pid");
                // The stored ids are hex text with leading zeros: "00d3" is pid 0xd3. A pid of 0
                // (not found in the library) matches no entry.
                String fpidHex = String.format("%04x", pid) ;
                // match it from this  pid that get from jsonArray

                if ( pidstrings.equalsIgnoreCase(fpidHex) ) {
                    String vidstrings = jsonArray.getJSONObject(i).getString("vid");
                    // The vid must equal that of the same entry whose pid matched.
                    if (vidstrings.equalsIgnoreCase(String.format("%04x", vid)) ) {
                        LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir found the same pid = "+ pidstrings );
                        result = true;
                        break;
                    }

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = " + e.toString()) ;
            return false;
        }
        if ( !result ) {
            // not find, check name,pid,vid return false
            LogUtil.d(GamesirUtil.LOGTAG, "----CheckIsGamesir not found the driveName or pid "+ deviceName );
        }

        return result;
    }

    /**
     * Repeat calls return the existing interceptor without adding maps. So the state lists always
     * hold exactly five maps, at indices 0 to 4.
     */
    public static InputInterceptor CreateInputInterceptor(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "----CreateInputInterceptor");
        if (interceptor != null) {
            return interceptor;
        }
        for (int i = 0; i <= 4; i++) {
            buttonStates.add(new HashMap<>());
        }
        for (int i = 0; i <= 4; i++) {
            axisStates.add(new HashMap<>());
        }
        // The listener writes straight into the static lists, so they are filled before the
        // interceptor is created and can deliver events.
        interceptor = new InputInterceptor(context, new GamesirEventListener());

        return interceptor;
    }

    /**
     * Packs the three connection flags into bits: HID is 1, SPP is 2 and BLE is 4. Example: HID
     * and BLE connected gives 5; none connected gives 0.
     */
    public static int GameSirConnected() {
        return (InputInterceptor.gamesirHidConnected ? 0x00000001 : 0) | (InputInterceptor.gamesirSppConnected ? 0x00000002 : 0) | (InputInterceptor.gamesirBLEConnected ? 0x00000004 : 0);
    }

    /**
     * Reads gamepad 1.
     */
    public static float GetAxis(String axisName) {
        return GetAxis(axisName, 1);
    }

    /**
     * A name never written for this device returns 0. Names are those the listener stores, such as
     * "AXIS_X" or its twin "L3D_X". A deviceId outside 0 to 4 makes List.get throw
     * IndexOutOfBoundsException.
     */
    public static float GetAxis(String axisName, int deviceId) {
        Float status = axisStates.get(deviceId).get(axisName);
        if (status == null) {
            return 0;
        }
        return status.floatValue();
    }

    public static boolean GetButton(int key) {
        return GetButton(key, 1);
    }

    /**
     * True only when the last action stored for this key code is 0; a key with no event yet gives
     * false.
     */
    public static boolean GetButton(int key, int deviceId) {
        Integer status = buttonStates.get(deviceId).get(key);
        if (status == null) {
            return false;
        }
        return status == 0;
    }

    /**
     * Hands out the shared array itself, so its two values change in place with each touch
     * callback.
     */
    public static int[] GetTouch(int status) {
        return touchPosition;
    }

    /**
     * Both spellings forward to the interceptor, so they need CreateInputInterceptor to have run
     * first.
     */
    public static void OnDestory() {
        interceptor.OnDestory();
    }

    public static void OnDestroy() {
        interceptor.OnDestory();
    }

    /**
     * Resumes the interceptor; like the destroy calls, this needs the interceptor to exist.
     */
    public static void OnStart() {
        LogUtil.d(GamesirUtil.LOGTAG, "----OnStart");
        interceptor.onResume();
    }

    public static void SetDebug(boolean debug) {
        InputInterceptor.SetDebug(debug);
    }

    /**
     * Reports the mode only once an interceptor has been created; before that it returns 0.
     */
    public static int getPackageNameSupportMode() {
        if(interceptor != null) {
            return InputInterceptor.packageNameSupprotMode;
        }
        return 0;
    }

    /**
     * Receives the interceptor's callbacks and turns each one into map writes, so the Get methods
     * see the newest values.
     */
    static class GamesirEventListener implements IGameSirEventListener {

        @Override
        public void onGamesirAxisEvent(AxisEvent event) {
            // Each axis event replaces all eight values in its gamepad's map; an index outside 0
            // to 4 makes List.get throw.
            axisStates.get(event.getGamepadIndex()).put("HAT_AXIS_X", event.getHatX());
            axisStates.get(event.getGamepadIndex()).put("HAT_AXIS_Y", event.getHatY());
            axisStates.get(event.getGamepadIndex()).put("AXIS_X", event.getLeft3DX());
            axisStates.get(event.getGamepadIndex()).put("AXIS_Y", event.getLeft3DY());
            axisStates.get(event.getGamepadIndex()).put("AXIS_Z", event.getRight3DZ());
            axisStates.get(event.getGamepadIndex()).put("AXIS_RZ", event.getRight3DRZ());
            axisStates.get(event.getGamepadIndex()).put("AXIS_L2", event.getL2());
            axisStates.get(event.getGamepadIndex()).put("AXIS_R2", event.getR2());

            // 同样的值以另一组键名再存一份
            axisStates.get(event.getGamepadIndex()).put("HAT_X", event.getHatX());
            axisStates.get(event.getGamepadIndex()).put("HAT_Y", event.getHatY());
            axisStates.get(event.getGamepadIndex()).put("L3D_X", event.getLeft3DX());
            axisStates.get(event.getGamepadIndex()).put("L3D_Y", event.getLeft3DY());
            axisStates.get(event.getGamepadIndex()).put("R3D_Z", event.getRight3DZ());
            axisStates.get(event.getGamepadIndex()).put("R3D_RZ", event.getRight3DRZ());
            axisStates.get(event.getGamepadIndex()).put("TRIGGERL", event.getL2());
            axisStates.get(event.getGamepadIndex()).put("TRIGGERR", event.getR2());
        }

        @Override
        public void onGamesirButtonEvent(ButtonEvent event) {
            LogUtil.d(GamesirUtil.LOGTAG, "----buttonEvent：" + event.getKeyCode() + ", " + event.getAction());
            // The map keeps only the latest action per key code; GetButton compares it with 0.
            buttonStates.get(event.getGamepadIndex()).put(event.getKeyCode(), event.getAction());
        }

        @Override
        public void onGamesirMouseEvent(MouseEvent event) {
            // Mouse values always go to gamepad 1's map, whichever device sent them.
            axisStates.get(1).put("MOUSE_X", (float) event.getX());
            axisStates.get(1).put("MOUSE_Y", (float) event.getY());
            axisStates.get(1).put("WHEEL_W", (float) event.getWheel());
        }

        @Override
        public void onGamesirStateEvent(StateEvent event) {
            LogUtil.d("statelog", "onGamesirStateEvent: inputStateusmanager:" + event.getState());
            // States 7 to 12 are only logged, any other state does nothing, and no branch changes
            // the maps.
            switch (event.getState()) {
                case 7: {
                    LogUtil.d(GamesirUtil.LOGTAG, "HID 成功连接");
                    break;
                }
                case 8: {
                    LogUtil.d(GamesirUtil.LOGTAG, "HID 断开连接");
                    break;
                }
                case 9: {
                    LogUtil.d(GamesirUtil.LOGTAG, "SPP 成功连接");
                    break;
                }
                case 10: {
                    LogUtil.d(GamesirUtil.LOGTAG, "SPP 断开连接");
                    break;
                }
                case 11: {
                    LogUtil.d(GamesirUtil.LOGTAG, "GCM 成功连接");
                    break;
                }
                case 12: {
                    LogUtil.d(GamesirUtil.LOGTAG, "GCM 断开连接");
                    break;
                }
            }

        }

        @Override
        public void onGamesirTouch(int x, int y) {
            // Touch is stored twice: in the array that GetTouch returns, and as TOUCH_X and
            // TOUCH_Y floats in gamepad 1's axis map.
            touchPosition[0] = x;
            touchPosition[1] = y;

            axisStates.get(1).put("TOUCH_X", (float) x);
            axisStates.get(1).put("TOUCH_Y", (float) y);
        }

        /**
         * Composite button events are received but not stored.
         */
        @Override
        public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
        }

    }
}
