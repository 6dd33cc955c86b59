/*
 * Sits in an activity's key and generic-motion dispatch and decides, from the static interception
 * mode, whether each event is turned into listener callbacks, consumed silently, or left to the
 * system. handleKeyEvent and handleMotionEvent build ButtonEvent, AxisEvent and
 * CompositeButtonEvent objects and send them to the IGameSirEventListener, or through
 * CodeReceiverHelper when custom key mapping is on. The class also acts as the OnBluetoothListener
 * for its BluetoothBroadcastReceiver: discovery, bonding and HID/SPP connection changes update
 * MyWindowManager's status and post StateEvent codes. Composite buttons are held twice, as OR-ed
 * masks in compositeButtonMap for the key path and as ordered lists in the static allComButtonMap
 * given to CodeReceiverHelper. onResume must run before the receivers or the floating-window
 * service work, and OnDestory (or one of its aliases) undoes both; construction may also start a
 * background usage report.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConnectUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.HttpUtil;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.model.TouchMode;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手柄输入事件的拦截与分发，以及蓝牙连接状态的回调处理
 */
public class InputInterceptor implements OnBluetoothListener {

	/**
	 * The two hat flags are bits 1 and 2, so hatFlagBoth is 3 and hatMode starts with both bits
	 * set. The isHatMode* checks mask hatMode with 3 before comparing, and handleMotionEvent uses
	 * them to decide whether D-pad hat values are kept and whether the event is consumed.
	 */
	private int hatFlagOne =1;
	private int hatFlagTwo =2;
	private int hatFlagBoth = hatFlagOne|hatFlagTwo;
	private int hatMode = hatFlagBoth;
	/**
	 * onResume returns at once while this is true and OnDestory clears it, so repeated resumes
	 * register the receivers and bind the service only once per destroy cycle.
	 */
	private boolean resumed;//标记是否已经注册广播并绑定服务
	/**
	 * These strings are sent as the connect-model field by report_usage; onHidConnected passes the
	 * HID value and onSPPConnected the SPP value.
	 */
	public static final String HID_CONNECT_MODEL="hid_model";
	public static final String BLE_CONNECT_MODEL="ble_model";
	public static final String SPP_CONNECT_MODEL="spp_model1";
	// HID设备
	public static boolean gamesirHidConnected = false;
	// SPP设备
	public static boolean gamesirSppConnected = false;
	// BLE设备
	public static boolean gamesirBLEConnected = false;

	/**
	 * Pressed-button bitmask per pad, built by OR-ing GamesirButton values. It is static, so every
	 * instance shares it. Pads 1, 2, 3, 4 use slots 0, 1, 2, 3.
	 */
	private static int[] buttonStates = new int[] { 0, 0, 0, 0 };

	//根据按键得到对应的组合按键映射表，key为GamePadIndex，value为一个map，这个map的key为指定组合按键对应的整型值，value为指定组合按键的名字。
	private SparseArray<SparseArray<String>> compositeButtonMap = new SparseArray<SparseArray<String>>();

	/**
	 * Upper bound of the 1-based pad numbers for which registerCompositeButtons creates an
	 * allComButtonMap entry; with 4, pads 1 to 4 get an empty map the first time any composite
	 * button is registered.
	 */
	public static int maxSupportGamepadNumber = 4;	// 最大支持组合按键的手柄数量

	/**
	 * Static, so shared by every instance. Each inner map is keyed by registration order 0, 1, 2
	 * and holds a list whose first item is the composite name, followed by each button value as
	 * decimal text, e.g. a name then "1" and "2" for buttons whose values are 1 and 2.
	 */
	public static Map<Integer, Map<Integer, List<String>>> allComButtonMap = new LinkedHashMap<Integer, Map<Integer, List<String>>>();
	//所有按键的组合按键映射map，key为手柄的编号，value为该手柄对应的组合按键按键。
	private IGameSirEventListener eventListener;
	/**
	 * Used only in onDeviceFound, to start pairing with a matching device that is not yet bonded.
	 */
	private HidConnectUtil hidConnectUtil;
	/**
	 * When true, handleMotionEvent returns false for left-stick movement, so the event also
	 * reaches the app's own handling after the callback; disableRockerWithDpad sets it false,
	 * which makes such events consumed.
	 */
	public boolean axis_key_event = true;
	/**
	 * CheckIsGamesir's verdicts keyed by input device id: 1 accepted, -1 rejected. An id that was
	 * never stored reads as 0, which triggers a full check.
	 */
	private SparseIntArray deviceCheckResults = new SparseIntArray();
	/**
	 * Filled in the constructor and registered for bluetoothReceiver by registerReceivers; nothing
	 * listens until onResume runs.
	 */
	private IntentFilter systemEventFilter;
	private IntentFilter serviceEventFilter;
	private CodeReceiverHelper codeReceiverHelper;//按键事件的处理类
	private BluetoothBroadcastReceiver bluetoothReceiver;	// 蓝牙相关系统消息的广播接收器

	/**
	 * Preferences, receiver registration and service binding all use this context, so OnDestory
	 * must unregister and unbind on the same one.
	 */
	protected Context mContext;
	/**
	 * Static copies written by the constructor, so the most recently built instance decides their
	 * values.
	 */
	public static String packageName = "";	// 包名
	public static String versionName = "";  // 版本号名
	public static String appName = "";  //应用名
	public static boolean isDebug = false;  //开启标签
	public static boolean enableKeyCustMap=false;//开启手柄内部的键盘映射
	/**
	 * Starts at 2; loadSupportMode replaces it with the cached value (also 2 when nothing is
	 * cached), and a successful reply in reportSdkInit overwrites it from the background thread.
	 * Any value other than 0, 1 or 2 makes every dispatch method consume the event.
	 */
	protected static int packageNameSupprotMode = 2;//拦截模式，0为无拦截模式，1为全拦截模式，2为仅处理gamesir手柄、拦截其余手柄的模式

	/**
	 * Both start true and are reset in the constructor; in debug mode each dispatch method prints
	 * the mode and call stack once, then clears its flag.
	 */
	private boolean keyDebugLogged = true;//打印dispatchKeyEvent调用
	private boolean motionDebugLogged = true;//打印dispatchGenericMotion调用

	/**
	 * Static, so once any instance has run initSupportMode the dispatch methods stop calling it;
	 * it becomes true only after loadSupportMode has returned.
	 */
	private static boolean modeInitialized = false;	// 标记packageNameSupprotMode是否已经初始化

	/**
	 * 10 * 1000 gives 10000 milliseconds, ten seconds.
	 */
	public static int scanTime=10 * 1000;//搜索设备的时间(毫秒)
	public static boolean isAutoConnect=true;//是否自动连接标志位
	private FloatWindowService floatWindowService;
	/**
	 * Tells stopFolatWindow whether unbindService is due; it is set from bindService's result and
	 * cleared on unbind or when the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds only 1 or 2, because setSdkType maps any other value to 1.
	 */
	private static int sdkType = 1;
	/**
	 * 输出调用的错误信息
	 * @param isDebug
	 */
	public static void SetDebug(boolean isDebug){

		// Keeps LogUtil's flag in step with this class's, which gates the constructor's call-stack
		// print and the once-per-instance dispatch logging.
		InputInterceptor.isDebug = isDebug;
		LogUtil.isDebug = isDebug;

	}

	private int toScaledInt(float raw, int channel) {
		if (channel < 2) {
			return (int)((raw + 1) * 256);
		} else {
			return (int)(raw * 512);
		}
	}



	/**
	 * Callbacks for bindFloatWindowService. The cast to FloatWindowService.MyBinder relies on the
	 * service running in this process and returning its own binder class.
	 */
	private ServiceConnection floatServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FloatWindowService.MyBinder myBinder = (FloatWindowService.MyBinder) service;
			// From here on, openConnectDialog, closeConnectDialog and the key-map window methods
			// forward to the service instead of doing nothing.
			floatWindowService = myBinder.getService();
			// stopFolatWindow unbinds only when this flag is set.
			serviceBound = true;			// 记录已绑定成功
			LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the flag cleared, a later stopFolatWindow no longer calls unbindService for
			// this connection.
			serviceBound = false;			// 记录服务已断开
			LogUtil.e(GamesirUtil.LOGTAG, "FloatWindowService onServiceDisconnected");
		}
	};

	/**
	 * 初始化拦截模式、蓝牙工具以及广播过滤器
	 */
	public InputInterceptor(Context context,IGameSirEventListener eventListener) {
		mContext = context;
		// If the package cannot be found, the exception is only printed and versionName keeps
		// whatever value it held before.
		packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appName = getAppLabel();
		this.eventListener = eventListener;
		// The mode is loaded before CodeReceiverHelper is built, so the helper receives the cached
		// mode rather than the default 2. The int is passed by value, so a later network reply
		// changes packageNameSupprotMode but not the copy the helper already holds.
		initSupportMode();
		// Loads the saved key maps and the saved enable switch; enableKeyCustMap then decides
		// whether the handlers call the listener directly or go through CodeReceiverHelper's
		// interceptors.
		CustomKeyMapView.getKeyMaps(context);
		enableKeyCustMap=CustomKeyMapView.getCustMapEnabled(context);
		BluetoothInstance.getInstance();
		hidConnectUtil = new HidConnectUtil(mContext.getApplicationContext());
		// The receiver is given this instance as its OnBluetoothListener, so the onDeviceFound,
		// onHid*, onBonded*, onSearch* and onSPP* methods below are what it can call back.
		bluetoothReceiver = new BluetoothBroadcastReceiver(this);//蓝牙部分的处理
		//接收来自服务广播发送过来的按键
		codeReceiverHelper = new CodeReceiverHelper(packageNameSupprotMode,this.eventListener);

		// 注册系统相关广播消息
		systemEventFilter = new IntentFilter();
		// The filter mixes system USB and Bluetooth actions with plain action strings such as
		// ACTION_SPP_CONNECTED, which only senders using these exact strings can match.
		systemEventFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);// 当本地usb设备插入
		systemEventFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);// 当本地usb设备移除
		systemEventFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//链接断开
		systemEventFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//链接建立
		systemEventFilter.addAction(BluetoothDevice.ACTION_FOUND);
		systemEventFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		systemEventFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		systemEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		systemEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		systemEventFilter.addAction("ACTION_SPP_CONNECTED");
		systemEventFilter.addAction("ACTION_SPP_DISCONNECTED");
		systemEventFilter.addAction("miui.intent.action.APP_PERM_EDITOR");

		// Actions for codeReceiverHelper: key codes forwarded from the service plus BLE connection
		// and scan-state notices.
		serviceEventFilter = new IntentFilter();
		serviceEventFilter.addAction("KEY_CODE_FROM_SERVICE_SDK");
		serviceEventFilter.addAction("ACTION_BLE_CONNECTED");
		serviceEventFilter.addAction("ACTION_BLE_DISCONNECTED");
		serviceEventFilter.addAction("ACTION_BLE_SCAN_START");
		serviceEventFilter.addAction("ACTION_BLE_SCAN_STOP");

		// 检测sdk接入是否正确
		GamesirUtil.checkIntegrationSDK(mContext);

		// Reset here so that each new instance logs its first key and first motion dispatch when
		// debug is on.
		keyDebugLogged = true;
		motionDebugLogged = true;
		Log.i(GamesirUtil.LOGTAG, "Version is " + FloatWindowConfig.SDK_VERSION);
		// isDebug is static and read here, so SetDebug(true) must run before construction for this
		// call-stack print to happen.
		if(isDebug){
			GamesirUtil.printCallStack();
		}
	}

	/**
	 * 截取设备名中的型号部分
	 * @param deviceName 设备名
	 * @return 截取后的设备名
	 */
	static String cutDeviceName(String deviceName) {
		// Only names containing "gamesir" in any case are cut; every other name, including an
		// empty one, is returned unchanged. A null name throws NullPointerException at
		// toLowerCase.
		if (deviceName.toLowerCase().contains("gamesir")) {
			String trimmedName = deviceName.trim();
			Matcher matcher;
			// The pattern finds the first whitespace run followed by a token, i.e. the second
			// word: "xiaoji gamesir-ab" yields " gamesir-ab", trimmed to "gamesir-ab".
			if (trimmedName.toLowerCase().contains("xiaoji")) {
				// 取前缀之后的第一段
				matcher = Pattern.compile("\\s+[^\\s]+").matcher(trimmedName);
				if (matcher.find()) {
					return matcher.group(0).trim();
				}
			} else {
				// 取第一段
				matcher = Pattern.compile("[^\\s]+\\s+").matcher(trimmedName);
				if (matcher.find()) {
					return matcher.group(0).trim();
				}
			}
			// Reached when neither pattern matches, e.g. the single word "gamesir-ab" with no
			// space; the trimmed name is returned.
			deviceName = trimmedName.trim();
		}
		return deviceName;
	}

	/**
	 * 处理轴事件。依据具体的按键的轴值变化规则，设计具体按键的触发事件
	 * @param event 轴事件
	 * @return
	 */
	private boolean handleMotionEvent(MotionEvent event) {
		// The pad number comes from the device id through GamesirIndex, the same mapping the
		// button path uses.
		AxisEvent axisEvent = new AxisEvent();
		axisEvent.setEventTime(event.getEventTime());
		axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
		// Each stick axis has a dead zone: a magnitude of 0.004 or less is sent as 0, so 0.003
		// becomes 0 while 0.005 or -0.005 is kept. The right stick is read from AXIS_Z and
		// AXIS_RZ.
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X))> 0.004f) {
			axisEvent.setLeft3DX(event.getAxisValue(MotionEvent.AXIS_X));
		}else {
			axisEvent.setLeft3DX(0);
		}
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y))> 0.004f) {
			axisEvent.setLeft3DY(event.getAxisValue(MotionEvent.AXIS_Y));
		}else {
			axisEvent.setLeft3DY(0);
		}
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.004f) {
			axisEvent.setRight3DZ(event.getAxisValue(MotionEvent.AXIS_Z));
		}else {
			axisEvent.setRight3DZ(0);
		}
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ))> 0.004f) {
			axisEvent.setRight3DRZ(event.getAxisValue(MotionEvent.AXIS_RZ));
		}else {
			axisEvent.setRight3DRZ(0);
		}

		// Each trigger takes the first non-zero of several axes, covering pads that report
		// triggers on different axes: L2 tries BRAKE then LTRIGGER, R2 tries GAS, THROTTLE, then
		// RTRIGGER. If every one is 0 the trigger is 0.
		float L2 = event.getAxisValue(MotionEvent.AXIS_BRAKE);
		if (L2 == 0) {
			L2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
		}

		float R2 = event.getAxisValue(MotionEvent.AXIS_GAS);
		if (R2 == 0) {
			R2 = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
		}
		if (R2 == 0) {
			R2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
		}

		axisEvent.setL2(L2);
		axisEvent.setR2(R2);
		axisEvent.setMontionEvent(event);

		// 两种摇杆方式判断
		if (event.getAxisValue(MotionEvent.AXIS_HAT_X)==0&&event.getAxisValue(MotionEvent.AXIS_HAT_Y)==0  ) {
			// 左摇杆触发
			if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f) {

				// Every branch below makes the same choice: straight to the listener, or through
				// CodeReceiverHelper.axisEventInterceptor when custom mapping is on. All paths
				// report the event, including resting sticks whose values are all 0.
				if(!enableKeyCustMap) {
					this.eventListener.onGamesirAxisEvent(axisEvent);
				}else{
					CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
				}
				// The return value is the dispatch result: false lets left-stick movement continue
				// to the app as well, true consumes it once disableRockerWithDpad has cleared
				// axis_key_event.
				if(axis_key_event ){
					return false;
				}else{
					return true;
				}

			}else {
				// No hat input and no left-stick movement, e.g. only the right stick or a trigger
				// moved: the event is reported and never consumed.
				if(!enableKeyCustMap) {
					this.eventListener.onGamesirAxisEvent(axisEvent);
				}else{
					CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
				}

				return false;
			}
		} else {
			// 十字键或者键盘方向键触发
			if(isHatModeBoth()){
				axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
				axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
				if(!enableKeyCustMap) {
					this.eventListener.onGamesirAxisEvent(axisEvent);
				}else{
					CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
				}
				return false;
			}else if(isHatModeOne() && !isHatModeBoth()){
				axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
				axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
				if(!enableKeyCustMap){
					this.eventListener.onGamesirAxisEvent(axisEvent);
				}else{
					CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
				}
				return true;
			}else if (isHatModeTwo() && !isHatModeBoth()){
				axisEvent.setHatX(0.0f);
				axisEvent.setHatY(0.0f);
				if(!enableKeyCustMap){
					this.eventListener.onGamesirAxisEvent(axisEvent);
				}else{
					CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
				}
				return false;
			}
			// Reached only when neither flag is set (hatMode & 3 == 0); it then behaves like the
			// both-flags case.
			axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
			axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			if(!enableKeyCustMap){
				this.eventListener.onGamesirAxisEvent(axisEvent);
			}else{
				CodeReceiverHelper.axisEventInterceptor(axisEvent, this.eventListener);
			}
			return false;
		}

	}

	/**
	 * When a combination matches, the listener gets the composite callback first, then the plain
	 * ButtonEvent. Always returns true, so every key that handleKeyEvent maps ends up consumed.
	 */
	private boolean handleButtonEvent(GamesirButton key, KeyEvent event) {
		ButtonEvent buttonEvent = new ButtonEvent();
		buttonEvent.setAction(event.getAction());
		buttonEvent.setKeyCode(key.value());
		buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
		buttonEvent.setKeyEvent(event);

		if (isDebug) {
			LogUtil.d(GamesirUtil.LOGTAG, "handleKeyEventCallback  code:"+buttonEvent.getKeyCode()+", action:"+buttonEvent.getAction());
		}

		// 处理组合按键回调
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			String compositeButtonName = onKeyDown(GamesirIndex.getGamapadIndex(event.getDeviceId()),key);
			if (compositeButtonName != null) {
				CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(compositeButtonName);
				compositeButtonEvent.setEventTime(event.getEventTime());
				compositeButtonEvent.setAction(KeyEvent.ACTION_DOWN);
				compositeButtonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		} else {
			// onKeyUp looks up the state from before this release, so the combination's up event
			// fires when its first member is let go, not its last.
			String compositeButtonName = onKeyUp(GamesirIndex.getGamapadIndex(event.getDeviceId()),key);
			if (compositeButtonName != null) {
				CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(compositeButtonName);
				compositeButtonEvent.setEventTime(event.getEventTime());
				compositeButtonEvent.setAction(KeyEvent.ACTION_UP);
				compositeButtonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		}
		if(!enableKeyCustMap) {
			this.eventListener.onGamesirButtonEvent(buttonEvent);
		}else{
			CodeReceiverHelper.keyEventInterceptor(buttonEvent,true,this.eventListener);
		}
		return true;
	}

	/**
	 * 依据缓存或远程配置初始化拦截模式
	 */
	private void initSupportMode() {
		packageNameSupprotMode = loadSupportMode();
		modeInitialized = true;
	}

	/**
	 * 获取当前应用的名字
	 * @return
	 */
	private String getAppLabel() {
		// Every exception in this block, including one from a null ApplicationInfo, is caught, and
		// the label then becomes "".
		try {
			PackageManager pm = mContext.getApplicationContext().getPackageManager();

			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			return (String) pm.getApplicationLabel(ai);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * 依据缓存数据加载支持模式
	 * @return 支持模式
	 */
	private int loadSupportMode() {
		SharedPreferences mySharedPreferences = mContext.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG,
				Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		// The value returned is always the cached one (2 when absent). A network refresh started
		// below runs on its own thread and updates packageNameSupprotMode and the cache only
		// later.
		int forbidden = mySharedPreferences.getInt(FloatWindowConfig.GAMESIR_FORBIDDEN, 2);

		boolean isFirst = mySharedPreferences.getBoolean(FloatWindowConfig.GAMESIR_ISFIRST, true);
		long lastTime = mySharedPreferences.getLong(FloatWindowConfig.GAMESIR_LASTTIME, 0L);
		// A request is made on first use or when the last good reply is more than one hour old
		// (1000 * 60 * 60 = 3,600,000 ms): 3,500,000 ms since lastTime reads locally, 3,700,000 ms
		// starts a request. isFirst stays true until a good reply, so every construction retries
		// until then.
		if (isFirst) {
			LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > isFirst");
			reportSdkInit(mySharedPreferences);
		} else {
			// 超过一小时发起请求(1000 * 60 * 60)
			if(System.currentTimeMillis() - lastTime <= 1000 * 60 * 60) {
				LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > from local");
				if (mySharedPreferences.getBoolean(FloatWindowConfig.GAMESIR_SUPPORTHID, false)) {
					FloatWindowConfig.setRecommendHID(true);
				}
			} else {
				LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > (1000 * 60 * 60 )");
				reportSdkInit(mySharedPreferences);
			}
		}
		return forbidden;
	}

	/**
	 * 上报当前sdk接入的app信息
	 * @param mySharedPreferences
	 */
	private void reportSdkInit(final SharedPreferences mySharedPreferences) {
		// A stored limit above 0 stops every later request. In this class that value is written
		// only from a successful reply, which this early return prevents, so once set it stays in
		// force.
		int reconnect_limit = mySharedPreferences.getInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, 0);

		if(reconnect_limit>0){
			//不进行上传，用户被限制了
			LogUtil.d(GamesirUtil.LOGTAG, "reconnect_limit is  " + reconnect_limit + " and not request");
			return;
		}
		try {

			// Fields are joined as name=value pairs with &; the whole body is then XOR-ed with the
			// key and Base64 encoded into the single ALOG_DATA field.
			String postData = "platform=SDKStatistics&event=sdkinit"
					+ "&param6=" + Build.BRAND + "-" + Build.MODEL
					+ "&param5=" + IdentityUtil.getIdentity(mContext)
					+ "&param4=" + mContext.getPackageName()
					+ "&param3=" + MyUtil.getVerName(mContext)
					+ "-" + MyUtil.getVersionCode(mContext)
					+ "&param7=androidSDK"
					+ "&param8=" + FloatWindowConfig.SDK_VERSION;
			postData = "ALOG_DATA=" + xorEncodeBase64(postData, "REPLACE_WITH_REPORT_KEY");
			Log.d("sdk", "report usage， postData:" + postData);
			final String finalPostData = postData;
			// The POST runs on a new thread with both HttpUtil limits set to 10, so the
			// constructor does not wait for the network.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String response = HttpUtil.Post("https://telemetry.example/api/event.php", finalPostData, 10, 10);
					try {
						// 输出返回的相应数据集,利用sharedPreferences来保存缓存数据
						JSONObject responseObj = new JSONObject(response);
						int status = responseObj.getInt("status");
						// Only status 1 changes state. forbidden and connect are read before any
						// commit, but if gamesirList or limit_reconnect is absent a JSONException
						// is thrown after forbidden, isFirst and lastTime have already been
						// committed.
						if (1 == status) {
							int forbidden = responseObj.getInt("forbidden");

							JSONArray connectArray = responseObj.getJSONArray("connect");
							for(int i=0;i< connectArray.length();i++) {
								// A "hid" entry turns the HID recommendation on and caches it;
								// this class only ever writes true for that key, so a reply
								// without "hid" does not turn it off.
								if("hid".equals(connectArray.getString(i))){
									FloatWindowConfig.setRecommendHID(true);//开启hid模式
									mySharedPreferences.edit().putBoolean(FloatWindowConfig.GAMESIR_SUPPORTHID, true).commit();
									break;
								}
							}
							mySharedPreferences.edit().putInt(FloatWindowConfig.GAMESIR_FORBIDDEN, forbidden).commit();
							// Written from the background thread; dispatch methods read this
							// static field for each event, so later events use the new mode.
							packageNameSupprotMode = forbidden;
							mySharedPreferences.edit().putBoolean(FloatWindowConfig.GAMESIR_ISFIRST, false).commit();
							mySharedPreferences.edit().putLong(FloatWindowConfig.GAMESIR_LASTTIME, System.currentTimeMillis()).commit();

							// Stored as JSON text; CheckIsGamesir reads it back in place of the
							// built-in default list.
							JSONArray gamesirJSONArray = responseObj.getJSONArray("gamesirList");
							mySharedPreferences.edit().putString(FloatWindowConfig.GAMESIR_GAMESIRLIST, gamesirJSONArray.toString()).commit();

							int reconnect_limit = responseObj.getInt("limit_reconnect");
							mySharedPreferences.edit().putInt(FloatWindowConfig.GAMESIR_CHECK_LIMIT, reconnect_limit).commit();
						}
						LogUtil.d(GamesirUtil.LOGTAG, "response = " + response);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.d(GamesirUtil.LOGTAG, e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			// 忽略异常，不予处理
		}
	}

	/**
	 * Only the Android gamepad key codes listed below map to a button. Any other key returns
	 * false, which the mode 0 and mode 2 dispatch paths pass on as not consumed.
	 */
	private boolean handleKeyEvent(KeyEvent event)
	{

		GamesirButton keyCode = null;

		switch(event.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				keyCode = GamesirButton.BUTTON_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keyCode = GamesirButton.BUTTON_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				keyCode = GamesirButton.BUTTON_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keyCode = GamesirButton.BUTTON_DOWN;
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				keyCode = GamesirButton.BUTTON_A;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				keyCode = GamesirButton.BUTTON_B;
				break;
			case KeyEvent.KEYCODE_BUTTON_C:
				keyCode = GamesirButton.BUTTON_C;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				keyCode = GamesirButton.BUTTON_X;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				keyCode = GamesirButton.BUTTON_Y;
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				keyCode = GamesirButton.BUTTON_Z;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				keyCode = GamesirButton.BUTTON_L1;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				keyCode = GamesirButton.BUTTON_R1;
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				keyCode = GamesirButton.BUTTON_L2;
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				keyCode = GamesirButton.BUTTON_R2;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				keyCode = GamesirButton.BUTTON_THUMBL;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				keyCode = GamesirButton.BUTTON_THUMBR;
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				keyCode = GamesirButton.BUTTON_START;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				keyCode = GamesirButton.BUTTON_SELECT;
				break;
			default:
				return false;
		}
		handleButtonEvent(keyCode, event);
		return true;
	}

	/**
	 * 十字键值写入轴事件并拦截的模式是否开启
	 * @return
	 */
	private boolean isHatModeOne(){

		// Masking with 3 first ignores any higher bits: hatMode 3 or 1 gives true, 2 or 0 gives
		// false. isHatModeTwo mirrors this for flag 2.
		if((hatMode&hatFlagBoth)==hatFlagBoth){
			return true;
		}

		if((hatMode&hatFlagBoth)==hatFlagOne){
			return true;
		}

		return false;
	}

	/**
	 * 十字键值清零、事件继续向外传递的模式是否开启
	 * @return
	 */
	private boolean isHatModeTwo(){
		if((hatMode&hatFlagBoth)==hatFlagBoth){
			return true;
		}

		if((hatMode&hatFlagBoth)==hatFlagTwo){
			return true;
		}

		return false;
	}

	/**
	 * 两种十字键处理方式是否同时开启
	 * @return
	 */
	private boolean isHatModeBoth(){
		if((hatMode&hatFlagBoth)==hatFlagBoth){
			return true;
		}
		return false;
	}
	/**
	 * 获取当前这个sdk类型
	 * @return
	 */
	public static int getSdkType() {
		return sdkType;
	}

	/**
	 * Static switch consulted at the top of report_usage.
	 */
	private static boolean reportEnabled = true;
	public static boolean isReportEnabled(){
		return reportEnabled;
	}

	/**
	 * 是否对接入本sdk的游戏进行信息采集
	 * @param enabled
	 */
	public static void setReportEnabled(boolean enabled){
		reportEnabled =enabled;
	}
	/**
	 * 数据上传
	 * @param context
	 * @param deviceName
	 * @param deviceType
	 * @param connectModel
	 */
	public static void report_usage(final Context context, String deviceName, String deviceType,final String connectModel) {


		// Returns before building anything when reporting is off. Otherwise the body carries the
		// same device and app fields as reportSdkInit plus the device name and connect model, and
		// the reply's status is only logged.
		if(!reportEnabled){
			return;
		}
		try {
			String postData = "platform=SDKStatistics&event=sdkGpadActive"
					+ "&param6=" + Build.BRAND + "-" + Build.MODEL
					+ "&param5=" + IdentityUtil.getIdentity(context)
					+ "&param4=" + context.getPackageName()
					+ "&param3=" + MyUtil.getVerName(context)
					+ "-" + MyUtil.getVersionCode(context)
					+ "&param7=androidSDK"
					+ "&param1=" + deviceName
					+ "&param2=" + connectModel
					+ "&param8=" + FloatWindowConfig.SDK_VERSION;
			postData = "ALOG_DATA=" + xorEncodeBase64(postData, "REPLACE_WITH_REPORT_KEY");
			Log.d("sdk", "report usage， postData:" + postData);
			final String finalPostData = postData;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String response = HttpUtil.Post("https://telemetry.example/api/event.php", finalPostData, 10, 10);
					try {
						JSONObject responseObj = new JSONObject(response);
						int status = responseObj.getInt("status");
						LogUtil.d(GamesirUtil.LOGTAG, "report usage = " + status);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.d(GamesirUtil.LOGTAG, e.toString());
					}
				}
			}).start();
		} catch (Exception e) {

			// 忽略异常不处理
		}
	}

	public static void setAutoConnect(boolean isAutoConnect) {

		InputInterceptor.isAutoConnect = isAutoConnect;

	}
	/**
	 * 设置当前SDK类型，仅支持1和2，其余值按1处理
	 * @param sdkType
	 */
	public static void setSdkType(int sdkType) {
		// Example: 0 or 3 store 1, 2 stores 2.
		if (sdkType > 2 || sdkType < 1) {
			InputInterceptor.sdkType = 1;
		} else {
			InputInterceptor.sdkType = sdkType;
		}
	}
	/**
	 * 判断设备是否是支持的gamesir手柄设备
	 * @param keyEvent
	 * @param device  设备信息
	 * @return 当前设备是支持的手柄设备，返回true。否则返回false
	 */
	public boolean CheckIsGamesir(InputEvent keyEvent,InputDeviceInfo device) {

		// The outer catch turns any exception, such as a null name reaching cutDeviceName, into
		// false without caching a verdict.
		try {
			LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent CheckIsGamesir");
			// SparseIntArray.get returns 0 for an id never stored, so 0 means the device has not
			// been checked yet.
			if (deviceCheckResults.get(keyEvent.getDeviceId()) == 0) {
				// 还没判断是否为gamesir设备，所以要进行算法判断一下
				LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 0");
				String name ="";
				// The name comes from the event's InputDevice when Android supplies one, else from
				// the caller's InputDeviceInfo; with neither it stays empty.
				if(keyEvent.getDevice() != null){
					name = keyEvent.getDevice().getName();
				}else if(device != null){
					name = device.name;
				}

				//虚拟设备直接返回false
				if(!TextUtils.isEmpty(name) &&  name.toLowerCase().contains("virtual")){
					return false;
				}

				//其他厂商设备直接返回false
				if(!TextUtils.isEmpty(name) &&  (name.toLowerCase().contains("feizhi")||name.toLowerCase().contains("newgame"))){
					return false;
				}

				// A name containing "gamesir" is accepted at once and cached as 1, before any list
				// or id comparison.
				if(!TextUtils.isEmpty(name) &&  name.toLowerCase().contains("gamesir")){
					deviceCheckResults.put(keyEvent.getDeviceId(), 1);
					return true;
				}
				LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  name = "+name);
				String cutName = cutDeviceName(name);
				LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  cutDeviceName = "+cutName);
				// 开始比较特征码

				int pid =-1;
				int vid =-1;

				// Below API 19 InputDevice has no product or vendor getters, so the ids are looked
				// up in InputInfoUtils' device list by exact trimmed name; with no match both stay
				// -1.
				if(Build.VERSION.SDK_INT<19){
					List<DeviceInfo> deviceInfos = new InputInfoUtils().getInputDeviceList();
					for(DeviceInfo deviceInfo:deviceInfos){
						String listedName = deviceInfo.getName().trim();
						if(name.trim().equals(listedName)){
							pid = deviceInfo.getProduct();
							vid = deviceInfo.getVendor();
							LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir get pid = " + pid);
							break;
						}
					}

				}else{

					// From API 19 the ids come from the event's InputDevice or else the supplied
					// info; if neither exists they stay -1.
					if(keyEvent.getDevice() != null) {
						   pid = keyEvent.getDevice().getProductId();
					       vid = keyEvent.getDevice().getVendorId();
					}else if(device != null){
						 pid = device.productId;
						 vid = device.vendorId;
					}
					LogUtil.d(GamesirUtil.LOGTAG, "pid:"+ pid +" vid:"+vid);
				}

				// 取缓存的手柄列表，没有时使用默认列表
				String gamesirList = mContext.getSharedPreferences(FloatWindowConfig.GAMESIR_CONFIG,
						Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
						.getString(FloatWindowConfig.GAMESIR_GAMESIRLIST,
						FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);
				LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  gamesirList = " + gamesirList);
				try {
					// The list is a JSON array of objects with driveName, pid and vid strings. A
					// parse error, or an entry without one of those keys, caches -1 for the device
					// and returns false.
					JSONArray gamesirArray = new JSONArray(gamesirList);
					// 先按驱动名比较
					for (int i = 0; i < gamesirArray.length(); i++) {
						// The full name, not the cut name, is compared case-insensitively with
						// each driveName.
						if (name.equalsIgnoreCase(gamesirArray.getJSONObject(i).getString("driveName"))) {
							LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same driveName = " + name);
							deviceCheckResults.put(keyEvent.getDeviceId(), 1);
							return true;
						}
					}
					// An id left at -1 formats as "ffffffff" under %04x, so it matches no
					// four-digit entry.
					LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);
					// 再按pid和vid比较
					for (int i = 0; i < gamesirArray.length(); i++) {
						// The stored ids are hex text with leading zeros: "046d" is pid 0x46d. Both
						// pid and vid must equal those of the same entry.
						if (gamesirArray.getJSONObject(i).getString("pid").equalsIgnoreCase(String.format("%04x", pid))
								&& gamesirArray.getJSONObject(i).getString("vid").equalsIgnoreCase(String.format("%04x", vid))) {
							LogUtil.d(GamesirUtil.LOGTAG,
									"CheckIsGamesir same pid = " + gamesirArray.getJSONObject(i).getString("pid"));
							deviceCheckResults.put(keyEvent.getDeviceId(), 1);
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = " + e.toString());
					deviceCheckResults.put(keyEvent.getDeviceId(), -1);
					return false;
				}
				// No name or id match: the device is cached as rejected, so later events from it
				// return false straight from the cache.
				deviceCheckResults.put(keyEvent.getDeviceId(), -1);
				return false;
			}
			// Cached verdicts: 1 returns true; -1, or any other stored value, returns false, and
			// only -1 is logged.
			if (1 == deviceCheckResults.get(keyEvent.getDeviceId())) {
				LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 1 ");
				return true;
			}
			if (-1 == deviceCheckResults.get(keyEvent.getDeviceId())) {
				LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == -1 ");
			}
			return false;
		} catch (Exception e) {
			LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir:" + e.toString());
			return false;
		}
	}

	/**
	 * 数据异或编码后转为base64
	 *
	 * @param value 需要编码的值
	 * @param key   秘钥
	 * @return 编码后的base64格式结果
	 */
	private static String xorEncodeBase64(String value, String key) {
		// The (byte) casts keep only the low 8 bits of each char, so the output has exactly
		// value.length() bytes before Base64.
		byte[] xorEncode = new byte[value.length()];
		int keyLength = key.length();
		int valueLength = value.length();

		int i = 0;
		int j = 0;

		for (; j < valueLength; ++j) {
			// i grows by one per character and is wrapped here, so the key repeats: with a 3-char
			// key, value positions 0 to 5 use key positions 0, 1, 2, 0, 1, 2.
			if (i >= keyLength) {
				i %= keyLength;
			}
			xorEncode[j] = (byte) ((byte) value.charAt(j) ^ (byte) key.charAt(i++));
		}

		// NO_WRAP keeps the Base64 text on one line with no line breaks, so it forms a single
		// field value.
		return Base64.encodeToString(xorEncode, Base64.NO_WRAP);
	}

	// 解析蓝牙遥控的广播；传感器的广播；UI交互的广播;蓝牙相关系统消息
	private void registerReceivers() {

		// An exception is only logged; any receiver after the failing call stays unregistered,
		// while onResume has already set resumed.
		try {
			// API 33 added the flag argument. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
			// from this app and the system, so the plain action strings on both filters must be
			// sent from this app.
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(codeReceiverHelper, serviceEventFilter, Context.RECEIVER_NOT_EXPORTED);
				// The SPP actions are not system broadcasts, so from API 34 a flag is required here too.
				mContext.registerReceiver(bluetoothReceiver, systemEventFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				// Before API 33 registration takes no export flag.
				mContext.registerReceiver(codeReceiverHelper, serviceEventFilter);
				mContext.registerReceiver(bluetoothReceiver, systemEventFilter);
			}
		} catch (Exception e) {
			LogUtil.e(e.getClass().getName(), e.toString());
		}
	}

	private void bindFloatWindowService(Context mContext) {
		LogUtil.d(GamesirUtil.LOGTAG, "FloatWindowService startFolatWindow");
		Intent intent = new Intent(mContext, FloatWindowService.class);
		// BIND_AUTO_CREATE starts the service if needed. floatWindowService stays null until
		// onServiceConnected, so the dialog and key-map methods do nothing before then; the
		// binding itself exists as soon as bindService succeeds, so it is unbound from then on.
		serviceBound = mContext.bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Guarded by serviceBound because unbindService throws IllegalArgumentException for a
	 * connection that is not bound.
	 */
	protected void stopFolatWindow(Context mContext) {

		if(serviceBound) {
			mContext.unbindService(floatServiceConnection);
			serviceBound = false;
		}
	}
	/**
	 * 向手柄发送震动电机的指令
	 * @param lp 左电机
	 * @param rp 右电机
	 * @param duration 电机持续时间
	 */

	public void Vibrate(int lp,int rp, int duration) {
		Log.e("sdk_dev", "Vibrate");
		// Goes straight to the BluetoothInstance singleton; this class checks no connection flag
		// first, and the same holds for ControlLED.
		BluetoothInstance.getInstance().Vibrate(lp, rp, duration);
	}
	/**
	 * 更改灯光控制
	 * @param ledIndex
	 * @param turnOn
	 */
	public void ControlLED(int ledIndex,boolean turnOn) {
		Log.e("sdk_dev", "ControlLED");
		BluetoothInstance.getInstance().ControlLED(ledIndex, turnOn);
	}

	/**
	 * 打开连接手柄的窗口
	 */
	public void openConnectDialog() {
		if(floatWindowService != null){
			floatWindowService.openDialog();
		}
	}

	/**
	 * 关闭连接手柄的窗口
	 */
	public void closeConnectDialog() {
		if(floatWindowService != null){
			floatWindowService.closeDialog();
		}
	}
	/**
	 * 左摇杆事件回调之后拦截，不再向外传递
	 */
	public void disableRockerWithDpad(){
		// Affects only left-stick events without hat input; see the return values in
		// handleMotionEvent.
		this.axis_key_event = false;
	}

	/**
	 * 添加G5按键，并设置位置、半径、右摇杆比例和jit参数
	 * @param id G5按键ID。
	 */
	public void addG5Btn(G5TouchBtnsManager.G5BtnID id, int x, int y, int r, int rightjoystickratio, int jit) {


		G5TouchBtnsManager instance = G5TouchBtnsManager.getInstance();
		instance.addBtn(id);
		instance.setXYR(id, x, y, r);
		instance.setRightjoystickratio(id, rightjoystickratio);
		instance.setJit(id, jit);

	}

	/**
	 * 按序号添加G5按键
	 * @param btnIndex G5按键ID的序号。
	 */
	public void addG5Btn(int btnIndex, int x, int y, int r, int rightjoystickratio, int jit) {


		// btnIndex is the enum ordinal; a value outside 0 to values().length - 1 throws
		// ArrayIndexOutOfBoundsException, and SetTouchMode(int) does the same with TouchMode.
		G5TouchBtnsManager.G5BtnID id  = G5TouchBtnsManager.G5BtnID.values()[btnIndex];
		addG5Btn(id,x,y,r,rightjoystickratio,jit);

	}
	/**
	 * 把G5按键管理器交给按键事件处理类
	 */
	public void init(){
		CodeReceiverHelper.setG5TouchBtnsManager(G5TouchBtnsManager.getInstance());
	}


	/**
	 * 清除G5按键的添加
	 */
	public  void clearAllG5Btn(){
		G5TouchBtnsManager.getInstance().removeAll();
	}
	/**
	 * 设置G5按键模式
	 * @param mode
	 */
	public  void SetTouchMode(TouchMode mode){
		G5TouchBtnsManager.setMode(mode);
	}

	/**
	 * 设置G5按键模式
	 * @param mode
	 */
	public  void SetTouchMode(int mode){
		G5TouchBtnsManager.setMode(TouchMode.values()[mode]);
	}

	/**
	 * 为指定手柄注册组合按键
	 */
	public  boolean registerCompositeButtons(GamePadIndex index, String buttonName, GamesirButton... keyCodes){
		// Makes sure pads 1 to maxSupportGamepadNumber each have a map, so an index outside that
		// range finds none below and nothing is registered.
		for (int i=1; i<=maxSupportGamepadNumber; i++) {
			if(allComButtonMap.get(i) == null ) {
				LinkedHashMap<Integer, List<String>> comButtonMap = new LinkedHashMap<Integer, List<String>>();
				allComButtonMap.put(i, comButtonMap);
			}
		}
		int gamepadIndex = index.value();
		//不存在，直接返回
		if(buttonName == null || allComButtonMap.get(gamepadIndex) == null) {
			return true;
		}
		// List form for CodeReceiverHelper: the name, then each button's value as decimal text in
		// the order given.
		List<String> comList = new ArrayList<String>();
		comList.add(buttonName);
		for (GamesirButton gamesirButton : keyCodes) {
			comList.add(String.valueOf(gamesirButton.value()));
		}
		// The next key is the current size, so entries are numbered 0, 1, 2 in registration order.
		// Registering the same name twice adds a second list, while in compositeButtonMap a new
		// name with the same buttons replaces the earlier name under that mask.
		int mapSize = allComButtonMap.get(gamepadIndex).size();
		allComButtonMap.get(gamepadIndex).put(mapSize, comList);
		putCompositeMask(gamepadIndex, buttonName, keyCodes);

		// allComButtonMap is never reassigned, so the helper receives the same static object on
		// every call.
		codeReceiverHelper.setAllCompositeButton(allComButtonMap);
		return true;
	}

	/**
	 * 为所有手柄注册组合按键
	 * @param buttonName
	 * @param keyCodes
	 * @return
	 */
	public  boolean registerCompositeButtons(String buttonName, GamesirButton... keyCodes){


		// Same steps as the per-pad form, run for each pad 1 to maxSupportGamepadNumber. A null
		// name skips every pad, yet the call still returns true and still hands the map to the
		// helper.
		for (int i=1; i<=maxSupportGamepadNumber; i++) {
			if(allComButtonMap.get(i) == null ) {
				LinkedHashMap<Integer, List<String>> comButtonMap = new LinkedHashMap<Integer, List<String>>();
				allComButtonMap.put(i, comButtonMap);
			}

			//不存在，跳过
			if(buttonName == null || allComButtonMap.get(i) == null) {
				continue;
			}
			List<String> comList = new ArrayList<String>();
			comList.add(buttonName);
			for (GamesirButton gamesirButton : keyCodes) {
				comList.add(String.valueOf(gamesirButton.value()));
			}
			int mapSize = allComButtonMap.get(i).size();
			allComButtonMap.get(i).put(mapSize, comList);
			putCompositeMask(i, buttonName, keyCodes);
		}
		codeReceiverHelper.setAllCompositeButton(allComButtonMap);
		return true;
	}
	/**
	 * 把组合按键按各键值相或的掩码记入compositeButtonMap，供Android按键路径查找
	 */
	private void putCompositeMask(int gamepadIndex, String buttonName, GamesirButton... keyCodes) {
		// The mask ignores order and repeats: buttons with values 1, 2 and 2 give 1 | 2 | 2 = 3,
		// the key onKeyDown must match exactly.
		int keyCode = 0;
		for (GamesirButton gamesirButton : keyCodes) {
			keyCode |= gamesirButton.value();
		}
		if (compositeButtonMap.get(gamepadIndex) == null) {
			compositeButtonMap.put(gamepadIndex, new SparseArray<String>());
		}
		compositeButtonMap.get(gamepadIndex).put(keyCode, buttonName);
	}

	/**
	 * 按compositeButtonMap重建该手柄在allComButtonMap中的组合按键，让SPP/BLE路径与之一致
	 */
	private void syncComButtonMap(int gamepadIndex) {
		// Called only after the pad's mask map has been found, so masks is not null. Entry i gets
		// the name, then each button whose bit is in the mask, in GamesirButton declaration order:
		// mask 3 with buttons of values 1 and 2 gives [name, "1", "2"]. Registration order of the
		// buttons is lost and entries are renumbered from 0.
		SparseArray<String> masks = compositeButtonMap.get(gamepadIndex);
		Map<Integer, List<String>> comButtonMap = new LinkedHashMap<Integer, List<String>>();
		for (int i = 0; i < masks.size(); i++) {
			List<String> comList = new ArrayList<String>();
			comList.add(masks.valueAt(i));
			for (GamesirButton gamesirButton : GamesirButton.values()) {
				if ((masks.keyAt(i) & gamesirButton.value()) != 0) {
					comList.add(String.valueOf(gamesirButton.value()));
				}
			}
			comButtonMap.put(i, comList);
		}
		allComButtonMap.put(gamepadIndex, comButtonMap);
		codeReceiverHelper.setAllCompositeButton(allComButtonMap);
	}

	/**
	 * 删除注册的组合按键
	 */
	public  void unregisterCompositeButtons(GamePadIndex index, String buttonName){
		int gamepadIndex = index.value();
		//不存在，直接返回
		if(buttonName == null || compositeButtonMap.get(gamepadIndex) == null) {
			return;
		}
		// SparseArray.indexOfValue compares with ==, so the name must be the same String object
		// that was registered. It returns a position, not a key, which is why removeAt follows,
		// and only the first match is removed.
		int keyCode = compositeButtonMap.get(gamepadIndex).indexOfValue(buttonName);
		if(keyCode >= 0 ) {
			compositeButtonMap.get(gamepadIndex).removeAt(keyCode);
			// syncComButtonMap then hands over the rebuilt allComButtonMap, which is the last
			// value the helper receives from this call.
			codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
			syncComButtonMap(gamepadIndex);
		}
	}
	/**
	 * 修改已注册组合按键对应的按键组合
	 */
	public  boolean  modifyCompositeButtons(GamePadIndex index, String buttonName, GamesirButton... keyCodes){
		int gamepadIndex = index.value();
		//原组合键名字不存在，直接返回错误
		if(buttonName == null || compositeButtonMap.get(gamepadIndex) == null || compositeButtonMap.get(gamepadIndex).indexOfValue(buttonName) < 0) {
			return false;
		}
		// The combination is the OR of the button values, e.g. values 1 and 2 give 3. This mask is
		// the key that onKeyDown looks up. The old mask is removed so the old combination stops.
		compositeButtonMap.get(gamepadIndex).removeAt(compositeButtonMap.get(gamepadIndex).indexOfValue(buttonName));
		// The new mask is stored under the same name; if another name already used that mask, it
		// is replaced.
		putCompositeMask(gamepadIndex, buttonName, keyCodes);
		codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
		syncComButtonMap(gamepadIndex);
		return true;
	}

	/**
	 * 按键按下
	 *
	 * @param gamepadIndex 手柄足标
	 * @param keyCode 按键码
	 * @return 组合按键名字
	 */
	public  String onKeyDown(int gamepadIndex, GamesirButton keyCode){

		// Pad n uses slot (n - 1) % 4, so pads 1 to 4 map to slots 0 to 3 and pad 5 would share
		// slot 0. The bit is set before the lookup: holding value 1 and then pressing value 2
		// gives state 3, and a combination registered with mask 3 is returned.
		buttonStates[((gamepadIndex-1)%4)] |= keyCode.value();

		// Lookup is by exact equality, so any extra held button prevents a match: pressing a third
		// button moves the state away from 3.
		if(compositeButtonMap.get(gamepadIndex) != null) {
			return compositeButtonMap.get(gamepadIndex).get(buttonStates[((gamepadIndex - 1) % 4)]);
		}
		return null;
	}

	/**
	 * 按键抬起
	 *
	 * @param gamepadIndex 手柄足标
	 * @param keyCode 按键码
	 * @return 组合按键名字
	 */
	public  String onKeyUp(int gamepadIndex, GamesirButton keyCode){

		if(compositeButtonMap.get(gamepadIndex) != null) {
			// The state is copied, the bit cleared, and the copy used for lookup. Example: with
			// state 3 matching "x", releasing value 2 returns "x" and leaves state 1; releasing
			// value 1 then looks up 1.
			int[] temp = buttonStates.clone();
			buttonStates[((gamepadIndex-1)%4)] &= ~keyCode.value();
			return compositeButtonMap.get(gamepadIndex).get(temp[((gamepadIndex-1)%4)]);
		}else {
			// Without masks for this pad the bit is still cleared, so the shared state does not
			// keep stale bits.
			buttonStates[((gamepadIndex-1)%4)] &= ~keyCode.value();
			return null;
		}
	}
	/**
	 * 发现蓝牙设备
	 */
	@Override
	public void onDeviceFound(BluetoothDevice device) {
		LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound "+device.getName()+"  bondState = "+device.getBondState());
		// Only names passing checkHidDeviceName are acted on. An unbonded device is paired through
		// hidConnectUtil, a bonded one goes straight to onBondedSuccess to start connecting, and
		// one still bonding is left alone here.
		if(GamesirUtil.checkHidDeviceName(device.getName())){
			MyWindowManager.updateConnLog("发现设备 "+device.getName());
			switch(device.getBondState()){

				case BluetoothDevice.BOND_NONE:
					LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound --> hidConnectUtil.pair");

					MyWindowManager.updateConnLog(device.getName() + " 正在绑定...");
					hidConnectUtil.pair(device);//调用hid绑定蓝牙设备
					break;
				case BluetoothDevice.BOND_BONDED:
					LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor onDeviceFound --> onBonded(bluetoothdevice)");
					MyWindowManager.updateConnLog(device.getName()+" 绑定成功");
					onBondedSuccess(device);
					break;
				case BluetoothDevice.BOND_BONDING:
					break;
				default:
					break;
			}
		}

	}

	/**
	 * HID模式断开连接
	 */
	@Override
	public void onHidDisConnected(BluetoothDevice device) {
		LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onHidDisConnected STATE_HID_DISCONNECTED " );
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.updateConnLog(device.getName()+" HID模式断开连接");
			// The status label shows the next action: 连接 (connect) after a disconnect, 断开
			// (disconnect) after a connect; the SPP and BLE handlers follow the same pattern.
			MyWindowManager.isHIDConnnected = false;
			MyWindowManager.conn_dev_name = device.getName();
			MyWindowManager.updateHidStatus("连接");
			MyWindowManager.updateConnIcon();
			gamesirHidConnected = false;
			// State codes posted in this class: 1 search started, 7 HID connected, 8 HID
			// disconnected, 9 SPP connected, 10 SPP disconnected, 15 search over. Code 4 in
			// onBondedSuccess only carries the FoundDevice into the connect call.
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(8);
			this.eventListener.onGamesirStateEvent(stateEvent);
		}
	}

	@Override
	public void onHidConnected(BluetoothDevice device) {
		LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor-->onHidConnected STATE_HID_CONNECTED " );
		LogUtil.o("onHidConnected name:" + device.getName() + ",mac:" + device.getAddress()+",others:" + device.getType());
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.isHIDConnnected = true;
			MyWindowManager.conn_dev_name = device.getName();
			MyWindowManager.updateHidStatus("断开");
			MyWindowManager.updateConnLog(device.getName()+" HID模式连接成功");
			MyWindowManager.updateConnIcon();
			gamesirHidConnected = true;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(7);
			this.eventListener.onGamesirStateEvent(stateEvent);
			LogUtil.o("onHidConnected hid connect dev  " + device.getName()+device.getAddress());
			// Each HID connection that passes the name check sends one usage report when reporting
			// is enabled; onSPPConnected does the same with the SPP model string.
			report_usage(mContext, device.getName(), android.os.Build.MODEL,HID_CONNECT_MODEL);
		}
	}

	/*手机系统回调，绑定失败*/
	@Override
	public void onBondedFaild(BluetoothDevice device) {

		LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onBondedFaild  " + device.getName());
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.updateConnLog(device.getName() + " 绑定失败");
		}
	}

	/*手机系统回调，绑定成功*/
	@Override
	public void onBondedSuccess(final BluetoothDevice device) {

		LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor-->onBondedSuccess  " + device.getName());
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(4);
			stateEvent.setFoundDevice(new FoundDevice(device.getName(), device, 0));
			// isConnSPP picks the transport: SPP goes through startServiceConnectToSPP, anything
			// else through connectToHid.
			if(BluetoothInstance.getInstance().isConnSPP()){
				BluetoothInstance.getInstance().startServiceConnectToSPP(mContext, stateEvent.getFoundDevice());
			}else{
				BluetoothInstance.getInstance().connectToHid(mContext,stateEvent.getFoundDevice());
			}
		}

	}

	/*手机系统回调，搜索开始*/

	@Override
	public void onSearchStart() {

		LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onSearchStart" );
		MyWindowManager.updateConnLog("搜索设备开始...");
		StateEvent stateEvent = new StateEvent();
		stateEvent.setState(1);
		stateEvent.setFoundDevice(null);
		this.eventListener.onGamesirStateEvent(stateEvent);
	}
	/*手机系统回调，搜索结束*/

	@Override
	public void onSearchOver() {

		LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onSearchOver " );
		MyWindowManager.updateConnLog("搜索设备结束...");
		StateEvent stateEvent = new StateEvent();
		stateEvent.setState(15);
		stateEvent.setFoundDevice(null);
		this.eventListener.onGamesirStateEvent(stateEvent);

	}

	@Override
	public void onUnBonded(BluetoothDevice device) {

		LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor-->onUnBonded   " + device.getName());
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.updateConnLog(device.getName()+" 解绑成功");
		}
	}
	@Override
	public void onSPPConnected(BluetoothDevice device) {
		LogUtil.d(GamesirUtil.LOGTAG, "6--> InputInterceptor-->onSPPConnected");
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.updateConnLog(device.getName() + " SPP模式连接成功");
			MyWindowManager.isSPPConnnected = true;
			MyWindowManager.conn_dev_name = device.getName();
			MyWindowManager.updateSppStatus("断开");
			MyWindowManager.updateConnIcon();
			gamesirSppConnected = true;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(9);
			this.eventListener.onGamesirStateEvent(stateEvent);
			report_usage(mContext,  device.getName(), Build.MODEL, SPP_CONNECT_MODEL);
		}
	}

	@Override
	public void onSPPDisConnected(BluetoothDevice device) {
		LogUtil.e(GamesirUtil.LOGTAG, "dis--> 7--> InputInterceptor-->onSPPDisConnected");
		if(GamesirUtil.checkHidDeviceName(device.getName())) {
			MyWindowManager.updateConnLog(device.getName()+" SPP模式断开连接");
			MyWindowManager.isSPPConnnected = false;
			MyWindowManager.conn_dev_name = device.getName();
			MyWindowManager.updateSppStatus("连接");
			MyWindowManager.updateConnIcon();
			gamesirSppConnected = false;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(10);
			this.eventListener.onGamesirStateEvent(stateEvent);
		}
	}

	/**
	 * 轴事件分发，返回true表示拦截该事件
	 * @param event
	 * @return
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event){
		// true means consumed. Mode 0: handleMotionEvent decides. Mode 1: all motion consumed with
		// no callback. Mode 2: recognised pads go to handleMotionEvent and all other motion is
		// consumed. Any other mode value: consumed.
		boolean handle = false;
		if (!modeInitialized) {
			initSupportMode();
		}
		if (isDebug) {
			if (motionDebugLogged) {
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
				GamesirUtil.printCallStack();
				motionDebugLogged = false;
			}
		}
		// 鼠标悬停和滚轮事件不处理
		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
				|| event.getAction() == MotionEvent.ACTION_HOVER_MOVE
				|| event.getAction() == MotionEvent.ACTION_HOVER_EXIT
				|| event.getAction() == MotionEvent.ACTION_SCROLL) {
			// Hover and scroll actions, which come from pointer devices, are never consumed,
			// whatever the mode.
			return false;
		}
		if (0 == packageNameSupprotMode) {// 无拦截的模式，传递轴事件消息
			handle = handleMotionEvent(event);
		} else if (1 == packageNameSupprotMode) {// 全拦截模式
			handle = true;
		} else if (2 == packageNameSupprotMode && CheckIsGamesir(event, null)) {
			handle = handleMotionEvent(event);
		} else {
			handle = true;
		}
		return handle;
	}

	/**
	 * 轴事件分发，返回true表示拦截该事件
	 * @param event
	 * @param device 设备信息
	 * @return
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event,InputDeviceInfo device){
		// Same decisions as the one-argument form, except that CheckIsGamesir can use the supplied
		// device info for name and ids when the event has no InputDevice.
		boolean handle = false;
		if (!modeInitialized) {
			initSupportMode();
		}
		if (isDebug) {
			if (motionDebugLogged) {
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
				GamesirUtil.printCallStack();
				motionDebugLogged = false;
			}
		}
		// 鼠标悬停和滚轮事件不处理
		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
				|| event.getAction() == MotionEvent.ACTION_HOVER_MOVE
				|| event.getAction() == MotionEvent.ACTION_HOVER_EXIT
				|| event.getAction() == MotionEvent.ACTION_SCROLL) {
			return false;
		}
		if (0 == packageNameSupprotMode) {// 无拦截的模式，传递轴事件消息
			handle = handleMotionEvent(event);
		} else if (1 == packageNameSupprotMode) {// 全拦截模式
			handle = true;
		} else {
			if (2 == packageNameSupprotMode) {
				if (CheckIsGamesir(event, device)) {
					return handleMotionEvent(event);
				}
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
			}
			handle = true;
		}
		return handle;
	}

	/**
	 * 按键事件分发，返回true表示拦截该事件；返回键、菜单键和音量键在拦截模式下不拦截
	 * @param
	 * @return
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		// Mode 0: only the gamepad keys mapped by handleKeyEvent are consumed, after callbacks.
		// Mode 1: everything except back, menu and volume keys is consumed with no callback. Mode
		// 2: back, menu and volume pass, and other keys go to handleKeyEvent for recognised
		// devices and are consumed otherwise. Any other mode value consumes the key.
		boolean handle = false;
		if (!modeInitialized) {
			initSupportMode();
		}
		if (isDebug) {
			if (keyDebugLogged) {
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
				GamesirUtil.printCallStack();
				keyDebugLogged = false;
			}
		}
		LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode:" + packageNameSupprotMode);
		if (0 == packageNameSupprotMode) {// 无拦截的模式，传递按键事件消息
			handle = handleKeyEvent(event);
		} else if (1 == packageNameSupprotMode) {// 全拦截模式，拦截所有的按键事件消息
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					||event.getKeyCode() == KeyEvent.KEYCODE_MENU
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			} else {
				handle = true;
			}
		} else if (2 == packageNameSupprotMode) {// 只处理gamesir手柄的事件，其他手柄事件拦截
			// This name test runs before CheckIsGamesir, whose own virtual-name rejection would
			// lead to the key being consumed, so keys from virtual devices pass through here
			// instead.
			if(event.getDevice() != null) {
				String name = event.getDevice().getName();
				if (!TextUtils.isEmpty(name) &&  name.toLowerCase().contains("virtual")) {
					LogUtil.d(GamesirUtil.LOGTAG, "Virtual device event");
					return false;
				}
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					||event.getKeyCode() == KeyEvent.KEYCODE_MENU
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			} else {
				if(CheckIsGamesir(event,null)) {
					// 处理按键事件

					LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is gamesir keycode");
					handle = handleKeyEvent(event);
				} else {
					LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
					handle = true;
				}
			}
		} else {
			handle = true;
		}
		return handle;
	}


	/**
	 * 按键事件分发，返回true表示拦截该事件；返回键、菜单键和音量键在拦截模式下不拦截
	 * @param
	 * @return
	 */
	public boolean dispatchKeyEvent(KeyEvent event,InputDeviceInfo device){
		// Mode 2 here goes straight to the back, menu and volume test and then CheckIsGamesir with
		// the supplied info, which is used when the event has no InputDevice.
		boolean handle = false;
		if (!modeInitialized) {
			initSupportMode();
		}
		if (isDebug) {
			if (keyDebugLogged) {
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
				GamesirUtil.printCallStack();
				keyDebugLogged = false;
			}
		}
		if (0 == packageNameSupprotMode) {// 无拦截的模式，传递按键事件消息
			handle = handleKeyEvent(event);
		} else if (1 == packageNameSupprotMode) {// 全拦截模式，拦截所有的按键事件消息
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					||event.getKeyCode() == KeyEvent.KEYCODE_MENU
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			} else {
				handle = true;
			}
		} else if (2 == packageNameSupprotMode) {// 只处理gamesir手柄的事件，其他手柄事件拦截
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					||event.getKeyCode() == KeyEvent.KEYCODE_MENU
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					||event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			} else {
				if(CheckIsGamesir(event,device)) {
					// 处理按键事件
					handle = handleKeyEvent(event);
				} else {
					handle = true;
				}
			}
		} else {
			handle = true;
		}
		return handle;
	}
	/**
	 * 注册广播并绑定悬浮窗服务
	 */
	public void onResume(){
		if(resumed){
			return;
		}

		resumed = true;
		// OnDestory drops both receivers, so a resume after it makes new ones to register.
		if (bluetoothReceiver == null) {
			bluetoothReceiver = new BluetoothBroadcastReceiver(this);
		}
		if (codeReceiverHelper == null) {
			// The recreated helper gets the current packageNameSupprotMode, which may by now hold
			// a value from a network reply.
			codeReceiverHelper = new CodeReceiverHelper(packageNameSupprotMode, this.eventListener);
		}
		registerReceivers();
		bindFloatWindowService(mContext);
		BluetoothInstance.getInstance().setGamesirEventListener(this.eventListener);

	}

	/**
	 * Alias, as are OnDestroy, onDestory and onDestroy below, so either spelling reaches the same
	 * lifecycle code.
	 */
	public void OnResume() {
		onResume();
	}

	/**
	 * 注销广播、解绑服务并断开连接
	 */
	public void OnDestory(){
		// Cleared first, so a later onResume registers again even if a step below throws.
		this.resumed = false;
		LogUtil.i(GamesirUtil.LOGTAG, "clear codeReceiverHelper and bluetoothBroadcastReceiver");
		Log.d("sdk", "sdk InputInterceptor OnDestory()");

		// 去掉相关广播(可能出现异常)
		try {
			// Each receiver is nulled after unregistering so that onResume builds fresh ones; if
			// the first unregister throws, the second receiver is not unregistered.
			if (bluetoothReceiver != null) {
				mContext.unregisterReceiver(bluetoothReceiver);
				bluetoothReceiver = null;
			}
			if (codeReceiverHelper != null) {
				mContext.unregisterReceiver(codeReceiverHelper);
				codeReceiverHelper = null;
			}
		} catch (Exception e) {
			Log.e("sdk", "InputInterceptor OnDestory() unregisterReceiver exception");
		} finally {
			Log.e("sdk", "InputInterceptor OnDestory() unregisterReceiver fail");
		}
		try {
			// Unbinds only if bound; then any BLE link is dropped and MyWindowManager's BLE status
			// reset, and SPP is disconnected whether or not BLE was connected.
			stopFolatWindow(mContext);

			if(MyWindowManager.isBLEConnnected){
				LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor OnDestory and disconnect ble");
				BluetoothInstance.getInstance().disConnectBLE(mContext);
				MyWindowManager.isBLEConnnected = false;
				MyWindowManager.updateBleStatus("连接");
				MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " GCM模式断开连接");
				MyWindowManager.conn_dev_name = "";
				MyWindowManager.updateConnIcon();
				gamesirBLEConnected = false;
			}
			BluetoothInstance.getInstance().disConnectSPP(mContext);
		}catch (Exception e){
			Log.e("sdk", "InputInterceptor OnDestory() exception other");
		}finally{
			Log.e("sdk", "InputInterceptor OnDestory() exception other");
		}

	}

	public void OnDestroy() {
		OnDestory();
	}

	public void onDestory() {
		OnDestory();
	}

	public void onDestroy() {
		OnDestory();
	}

	/**
	 * 开启自定义键盘窗口
	 */
	public void openCustKeyMapView() {
		if(floatWindowService != null){
			floatWindowService.openCustKeyMapView();
		}
	}

	/**
	 * 关闭自定义键盘窗口
	 */
	public void closeCustKeyMapView() {
		if(floatWindowService != null){
			floatWindowService.closeCustKeyMapView();
		}
	}
	/**
	 * 开启或关闭手柄的自定义键盘映射
	 * @param enableCustKeyMap
	 */
	public void enableCustKeyMap(boolean enableCustKeyMap) {
		Log.e("sdk_dev", "InputInterceptor enableCustKeyMap " + enableCustKeyMap);
		// Changes the static switch that handleButtonEvent and handleMotionEvent read, so the next
		// event already takes the new route, and passes the choice to
		// CustomKeyMapView.enableCustMap.
		InputInterceptor.enableKeyCustMap =enableCustKeyMap ;
		CustomKeyMapView.enableCustMap(mContext,enableCustKeyMap);
	}
	public void setIconLocation(int iconLocation){
		FloatWindowConfig.ICON_LOCATION = iconLocation;
	}
	public void setIconLocation(IconLocation iconLocation){
		FloatWindowConfig.ICON_LOCATION = iconLocation.value();
	}

	/**
	 * 保存最大能支持的技能个数
	 * @param maxSkillNum
	 */
	public void setMaxSkillNum(int maxSkillNum) {
		Log.e("sdk_dev", "maxSkillNum :" + maxSkillNum);
		CustomKeyMapView.saveMaxSkillNum(mContext, maxSkillNum);
	}
	/**
	 * 设置按键映射菜单
	 * @param keyType
	 * @param maps 以&分隔的按键码
	 */
	public void setCustKeyMap(int keyType,String maps) {
		Log.e("sdk_dev", "InputInterceptor setCustKeyMap :" + keyType + " -> " + maps);
		// The list for keyType is cleared first, then at most the stored skill limit of codes is
		// added, skipping any code of 0 or less. Example: "3&0&5&7" with a limit of 2 adds 3 and
		// 5. A part that is not a number throws NumberFormatException after the list has already
		// been cleared.
		CustomKeyMapView.getKeyMaps(keyType).clear();
		// Read on every call, so setMaxSkillNum must have stored the limit before this is called.
		int maxSkillNum = CustomKeyMapView.loadMaxSkillNum(mContext);
		String[] keyMap = maps.split("&");
		int addSkillNum = 0;
		for(int i=0;i<keyMap.length;i++) {
			int keyCode = Integer.parseInt(keyMap[i]);
			if(keyCode <= 0 ||addSkillNum >= maxSkillNum ) {
				continue;
			}
			CustomKeyMapView.addKey(mContext,keyType,keyCode);
			addSkillNum++;
		}
	}
	/**
	 * 恢复默认按键映射
	 */
	public void resetCustKeyMap() {
		Log.e("sdk_dev", "InputInterceptor resetCustKeyMap");
		CustomKeyMapView.ResetKeyMap(mContext);
    }

	/**
	 * 设置按键标签
	 * @param keyType
	 * @param tag
	 */
	public void setCustKeyTag(int keyType, String tag) {
		CustomKeyMapView.setKeyTag(mContext, keyType, tag);
	}

	/**
	 * 恢复按键标签
	 */
	public void resetCustKeyTag() {
		CustomKeyMapView.resetKeyTag(mContext);
	}


	/**
	 * 设置手柄的悬浮窗口的显示连接图标
	 */
	public void setDisplayConnectIcon(){
		FloatWindowConfig.setDisplayConnectIcon(true);
	}
	/**
	 * 禁止手柄悬浮窗口的显示连接图标
	 */
	public void setHiddenConnectIcon(){
		FloatWindowConfig.setDisplayConnectIcon(false);
	}

	/**
	 * 外部传入的输入设备信息
	 */
	public class InputDeviceInfo {
		/**
		 * Supplied by the caller for events without an InputDevice: CheckIsGamesir uses name for
		 * the name tests and productId and vendorId for the id test from API 19. As an inner class
		 * it is created through an instance, e.g. interceptor.new InputDeviceInfo().
		 */
		public String name;
		public int productId;
		public int vendorId;
	}
}
