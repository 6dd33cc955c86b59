/*
 * Keeps one lazily created object that finds and connects gamepads over BLE, HID and SPP through
 * the default Bluetooth adapter. A BLE scan from scanGamePad clears foundDevices, seeds it with
 * already connected BLE and HID pads, merges each matching scan hit, and hands the list to the
 * scan listener after every change. A BLE connect stores the target in deviceAddress and binds
 * BluetoothBLeService when it is not yet bound; onServiceConnected then connects to that address.
 * HID work goes through HidConnectUtil, and SPP work goes through GamesirService or a
 * GamesirBTConnector kept in btConnector. Vibration and LED commands reach a pad only after the
 * BLE service is bound.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.IScanDeviceListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙工具类
 *
 */
public class BluetoothInstance {
    /**
     * Results of startDiscoveryOrRestart, returned unchanged by startDiscovery and forceDiscovery.
     */
    public static final int DISCOVERY_ADAPTER_NULL = 0;
    public static final int DISCOVERY_ALREADY_ONGOING = 1;
    public static final int DISCOVERY_STARTED = 2;
    public static final int DISCOVERY_RESTARTED = 3;

    private static final long TIMEOUT_MS = 10 * 1000;

    /**
     * Read once when the class loads; ensureAdapter asks again if this gave null, but most methods
     * use the field without that retry.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private static BluetoothInstance instance;

    /**
     * Read only by the constructor, so it takes effect only if set before the first getInstance
     * call.
     */
    public static boolean forceOpenBluetooth = false;

    // 多个连接
    private HashMap<String, String> connectedDevices = new HashMap<>();
    private FoundDevice foundDevice;
    private IGameSirEventListener eventListener;
    /**
     * Set only when a BLE connect goes through an already bound service; a connect that has to
     * bind first leaves it unchanged.
     */
    private BluetoothDevice device;
    private Context context;
    private IScanDeviceListener scanListener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothAdapter.LeScanCallback autoScanCallback;
    /**
     * Address that the BLE service is told to connect to. It is written before bindService so that
     * onServiceConnected can read it once binding completes.
     */
    private String deviceAddress;
    /**
     * True while a scan started here runs; written by the caller's thread and by the Timer threads
     * that end scans.
     */
    private boolean scanning;
    private boolean serviceBound = false;

    /**
     * Private so that getInstance is the only way to create the object; Bluetooth is switched on
     * here only when forceOpenBluetooth is already set.
     */
    private BluetoothInstance() {
        if (BluetoothInstance.forceOpenBluetooth) {
            ensureBluetoothOn();
        }
    }

    /**
     * With restart true, a running discovery is cancelled and started again; with false it is left
     * alone. The boolean returned by startDiscovery is not checked, so DISCOVERY_STARTED means
     * only that a start was requested.
     */
    private int startDiscoveryOrRestart(boolean restart) {
        if (adapter == null) {
            return DISCOVERY_ADAPTER_NULL;
        }
        if (adapter.isDiscovering()) {
            if (!restart) {
                return DISCOVERY_ALREADY_ONGOING;
            } else {
                adapter.cancelDiscovery();
                adapter.startDiscovery();
                return DISCOVERY_RESTARTED;
            }
        } else {
            adapter.startDiscovery();
            return DISCOVERY_STARTED;
        }
    }

    /**
     * Limits value to 0..255 so it fits one byte of the packed vibration value: -5 gives 0, 300
     * gives 255, 128 stays 128.
     */
    private int clampToByte(int value) {
        int clamped = 0;
        if (value < 0) {
            value = 0;
        }

        if (value > 255) {
            clamped = 255;
        } else {
            clamped = value;
        }

        return clamped;
    }

    /**
     * List handed to the scan listener. scanGamePad clears it at the start of each scan, and
     * addFoundDevice keeps one entry per address.
     */
    private ArrayList<FoundDevice> foundDevices = new ArrayList<>();

    /**
     * Names that end in "t1d" connect by their own address; other names containing g2, g3, g4 or
     * t1 (any case) connect by the changed address. "Pad-G3" takes the changed address, "Pad-T1D"
     * does not. A null name fails at toLowerCase.
     */
    private void connectGamepad(BluetoothDevice bluetoothDevice) {
        String deviceName = bluetoothDevice.getName();
        boolean needConnectByChange86 = false;
        if (!deviceName.toLowerCase().endsWith("t1d") && (deviceName.toLowerCase().contains("g2") || deviceName.toLowerCase().contains("g3") || deviceName.toLowerCase().contains("g4") || deviceName.toLowerCase().contains("t1"))) {
            needConnectByChange86 = true;
        }
        connectBleDevice(bluetoothDevice, needConnectByChange86);
    }

    /**
     * Replaces the first two characters with "86" and keeps the rest: "AB:CD:EF:01:02:03" becomes
     * "86:CD:EF:01:02:03". The address must have at least two characters.
     */
    public String change86(String address) {
        return "86" + address.substring(2, address.length());
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Every connect path
     * binds the service first while it is null.
     */
    private BluetoothBLeService mBluetoothLeService;

    /**
     * One connection object is shared by every bindService call in this class.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- onServiceConnected");
            LogUtil.o("onServiceConnected");
            // The cast works only with the local binder that BluetoothBLeService returns in this
            // process.
            mBluetoothLeService = ((BluetoothBLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; connect is still called below.
            if (!mBluetoothLeService.initialize()) {
                LogUtil.o("mBluetoothLeService.initialize()  fail..");
            }
            LogUtil.o("onServiceConnected  2");
            // Uses whatever deviceAddress holds when binding finishes, which is the last address
            // set by connectBleDevice, connectToBle or the scanLeDevice callback.
            mBluetoothLeService.connect(deviceAddress);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
            serviceBound = false;
        }
    };


    /**
     * Matches entries by address, ignoring case. An existing entry gets the new RSSI, and the new
     * status bits are ORed into its status. Callers pass 0 for a scan hit, 1 for an HID connected
     * pad and 2 for the BLE connected pad, so a pad reported by both ends up with status 3.
     */
    private void addFoundDevice(BluetoothDevice bluetoothDevice, int deviceRssi, int connectStatus) {
        boolean isExist = false;
        for (int i = 0; i < foundDevices.size(); i++) {
            FoundDevice fd = foundDevices.get(i);
            if (fd.getBluetoothDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
                isExist = true;
                fd.setDeviceRssi(deviceRssi);
                fd.setConnectStatus((fd.getConnectStatus() | connectStatus));
                break;
            }
        }
        if (!isExist) {
            foundDevices.add(new FoundDevice(bluetoothDevice, deviceRssi, connectStatus));
        }
    }

    /**
     * If the service is unbound, this binds it and leaves the connect to onServiceConnected;
     * otherwise it connects at once and records the device.
     */
    private void connectBleDevice(BluetoothDevice bluetoothDevice, boolean reverse86) {
        deviceAddress = reverse86 ? change86(bluetoothDevice.getAddress()) : bluetoothDevice.getAddress();

        LogUtil.o("get  mDeviceAddress = " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());

        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(context, BluetoothBLeService.class);
            context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            device = bluetoothDevice;
            if (deviceAddress != null) {
                LogUtil.d(GamesirUtil.LOGTAG, "call connect " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                LogUtil.o("call connect " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                mBluetoothLeService.connect(deviceAddress);
            }
        }
    }

    /**
     * Seeds the freshly cleared list so that connected pads come before scan hits, which puts one
     * at index 0 for autoConnectToBLE. Only the BLE device whose address equals bleConnectMac
     * exactly (case sensitive) is added, with status 2.
     */
    private void addConnectedDevicesFirst() {
        if (mBluetoothLeService != null) {
            List<BluetoothDevice> connectedBleDeviceList = mBluetoothLeService.getConnectedBleDeviceList();
            if (connectedBleDeviceList == null) {
                LogUtil.o("addConnectedDevFirst:  connectedBleDeviceList ==null ");
            } else {
                LogUtil.o("addConnectedDevFirst size:" + connectedBleDeviceList.size());
                for (BluetoothDevice device : connectedBleDeviceList) {
                    LogUtil.o("addConnectedDevFirst: " + device.getName() + ", mac:" + device.getAddress());

                    if (device.getAddress().equals(bleConnectMac)) {
                        // Added without merging; the notifyScanCallback call below then meets the
                        // same address in addFoundDevice and ORs 2 into this entry, so no
                        // duplicate appears.
                        foundDevices.add(new FoundDevice(device, 0, 2));
                    }
                }
                notifyScanCallback();
            }
        }

        // The HID list arrives through this listener, possibly after some scan hits have been
        // merged. Its pads are merged with status 1 and the listener is told again.
        new HidConnectUtil(context).getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list) {
                if (list != null && list.size() >= 1) {
                    for (BluetoothDevice mBluetoothDevice : list) {
                        LogUtil.o("addConnectedDevFirst hid connect device :" + mBluetoothDevice.getAddress() + mBluetoothDevice.getName());
                        addFoundDevice(mBluetoothDevice, 0, 1);

                    }
                    notifyScanCallback();
                }
            }
        });
    }

    /**
     * Re-merges the bleConnectMac device on every call, so it keeps status bit 2. The listener
     * receives the foundDevices list object itself.
     */
    private void notifyScanCallback() {
        if (mBluetoothLeService != null) {
            List<BluetoothDevice> connectedBleDeviceList = mBluetoothLeService.getConnectedBleDeviceList();
            for (int i = 0; i < connectedBleDeviceList.size(); i++) {
                if (connectedBleDeviceList.get(i).getAddress().equals(bleConnectMac)) {
                    addFoundDevice(connectedBleDeviceList.get(i), 0, 2);
                }
            }
        }
        if (scanListener != null) {
            scanListener.scanCallback(foundDevices);
        }
    }

    public void Alert(int type) {
        // Reaches only a pad on the bound BLE service; mBluetoothLeService is set only in
        // onServiceConnected.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.Alert(type);
        }
    }

    /**
     * Packs left, right and time into bits 16-23, 8-15 and 0-7. For left 300, right 100 and time
     * 20: 255<<16 | 100<<8 | 20 = 16711680 + 25600 + 20 = 16737300, which is then sent through
     * Alert.
     */
    public void Vibrate(int left, int right, int time) {
        Log.e("hys", "Vibrate l:" + left + ",r" + right + ",time:" + time);
        int value = clampToByte(left) << 16 | clampToByte(right) << 8 | clampToByte(time);
        Log.e("hys ", "value " + value);
        Alert(value);
    }

    /**
     * Only index 1 is acted on; true writes CMD_LED_NO and false writes CMD_LED_OFF. Any other
     * index does nothing.
     */
    public void ControlLED(int index, boolean isOpen) {
        Log.e("hys", "ControlLED type:" + index + ", on :" + isOpen);
        if (index == 1) {
            if (isOpen) {
                writeLEDNO();
            } else {
                writeLEDOFF();
            }
        }
    }


    /**
     * 自动连接BLE蓝牙
     *
     * @param context
     */
    public void autoConnectToBLE(final Context context) {
        // The listener takes the first entry of the first non-empty list it is given and connects
        // to it. It then stops the scan with scanGamePad(..., false), which also sets scanListener
        // to null, so later scan updates no longer reach this listener.
        this.context = context;
        scanGamePad(context, new IScanDeviceListener() {
            @Override
            public void scanCallback(ArrayList<FoundDevice> devices) {
                if (devices != null && devices.size() > 0) {
                    FoundDevice foundDevice = devices.get(0);
                    connectToBle(BluetoothInstance.this.context, foundDevice);
                    scanGamePad(BluetoothInstance.this.context, null, false);
                }
            }
        }, true);
    }

    /**
     * 自动连接HID设备
     *
     * @param context
     */
    public void autoConnectToHID(final Context context) {
        // Clears the SPP flag, asks HidConnectUtil to connect every paired device whose name
        // passes checkHidDeviceName, and then starts a forced discovery whether or not any pad
        // matched.
        setConnSPP(false);
        LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices  --- START");
        Set<BluetoothDevice> pairedDevices = this.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());
            // Loop through paired devices and then try to connect to them
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if (GamesirUtil.checkHidDeviceName(name)) {
                    FoundDevice foundDevice = new FoundDevice(device.getName(), device, 0);
                    LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices-->connectToHID");
                    connectToHid(context, foundDevice);
                }
            }
        } else {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
        }
        this.forceDiscovery();
    }

    /**
     * 自动连接SPP蓝牙
     *
     * @param context
     */
    public void autoConnectToSPP(final Context context) {
        // Starts GamesirService for each paired device that passes the same name check and is not
        // in connectedDevices. A forced discovery runs only when no such device was started.
        boolean findApplicableDevice = false;
        this.setConnSPP(true);
        LogUtil.d(GamesirUtil.LOGTAG, "1--> connectToSPPFromPairedDevices");
        Set<BluetoothDevice> pairedDevices = this.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());
            // Loop through paired devices and then try to connect to them
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if (GamesirUtil.checkHidDeviceName(name)) {
                    FoundDevice foundDevice = new FoundDevice(device.getName(), device, 0);
                    // Depends on connectedDevices, which only putDeviceToConnectedDevice fills.
                    if (!this.isConnected(device.getAddress())) {
                        LogUtil.d(GamesirUtil.LOGTAG, "2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
                        startServiceConnectToSPP(context, foundDevice);
                        findApplicableDevice = true;
                    } else {
                        LogUtil.e(GamesirUtil.LOGTAG, device.getAddress() + "  has connected");
                    }
                }
            }

            if (findApplicableDevice) {
                return;
            }
        } else {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
        }
        this.forceDiscovery();
    }


    /**
     * Reports state 13 and stops when the system lacks BLE. An exception from that check is only
     * logged, and the connect goes ahead.
     */
    public void connectToBle(Context context, FoundDevice foundDevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToBle() id = " + Thread.currentThread().getId());
        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e("sdk", "该设备不支持GCM, no support");
                StateEvent stateEvent = new StateEvent();
                stateEvent.setState(13);
                if (eventListener != null) {
                    eventListener.onGamesirStateEvent(stateEvent);
                }
                return;
            }
        } catch (Exception e) {
            LogUtil.e(GamesirUtil.LOGTAG, "connectToBle  --- START exception " + e.getMessage());
        }
        this.context = context;

        // RSSI 0 is what addConnectedDevicesFirst and the HID list store, so connected or listed
        // pads go through connectGamepad and its address rule; scan hits connect with getDeviceMac
        // as is.
        if (foundDevice.getDeviceRssi() == 0) {
            connectGamepad(foundDevice.getBluetoothDevice());
            return;
        }
        deviceAddress = foundDevice.getDeviceMac();
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(this.context, BluetoothBLeService.class);
            this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (deviceAddress != null) {
                LogUtil.d(GamesirUtil.LOGTAG, "call connect " + foundDevice.getDeviceName() + " " + foundDevice.getDeviceMac());

                mBluetoothLeService.connect(deviceAddress);
            }
        }
    }

    /**
     * Builds a new HidConnectUtil on the application context for each call, so no HID state is
     * kept between calls.
     */
    public void connectToHid(Context context, FoundDevice foundDevice) {
        HidConnectUtil hidConnectUtil = new HidConnectUtil(context.getApplicationContext());
        hidConnectUtil.connect(foundDevice.getBluetoothDevice());
    }

    /**
     * The UUID is the standard Serial Port Profile UUID. The connector is stored before it runs so
     * that forceDiscovery can call stopRetryConnect on it.
     */
    public void connectToSpp(Context context, FoundDevice foundDevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToSpp() id = " + Thread.currentThread().getId());
        GamesirBTConnector connector = new GamesirBTConnector(foundDevice, "00001101-0000-1000-8000-00805f9b34fb", context);
        BluetoothInstance.getInstance().setBTConnector(connector);
        connector.execute();
    }

    /**
     * Updates the shared context even though disconnecting needs only the bound service.
     */
    public void disConnectBLE(final Context context) {
        this.context = context;
        LogUtil.d(GamesirUtil.LOGTAG, "----disBleConnect  ");
        // Nothing to disconnect before the BLE service is bound.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * Asks HidConnectUtil for the HID connected devices and calls unpairDevice on each one whose
     * name passes checkHidDeviceName; other HID devices are left as they are.
     */
    public void disConnectHID(final Context context) {
        final HidConnectUtil hidUtil = new HidConnectUtil(context.getApplicationContext());
        hidUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list) {
                for (BluetoothDevice mBluetoothDevice : list) {
                    if (GamesirUtil.checkHidDeviceName(mBluetoothDevice.getName())) {
                        hidUtil.unpairDevice(mBluetoothDevice);
                    }
                }
            }
        });
    }

    /**
     * Stopping GamesirService leaves connectedDevices unchanged; entries leave it only through
     * removeDeviceFromConnectedDevice.
     */
    public void disConnectSPP(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 1 --> disConnectSPP");
        Intent serviceIntent = new Intent(context, GamesirService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Stops the stored SPP connector's retries before restarting discovery, then returns one of
     * the DISCOVERY_ codes.
     */
    public int forceDiscovery() {
        GamesirBTConnector connector = getBTConnector();
        if (connector != null) {
            connector.stopRetryConnect();
        }

        return startDiscoveryOrRestart(true);
    }

    public GamesirBTConnector getBTConnector() {
        return btConnector;
    }

    public FoundDevice getFoundDevice() {
        return this.foundDevice;
    }

    /**
     * Returns false without an adapter. enable only starts turning the adapter on, so true here
     * does not mean it is already on.
     */
    public boolean initBluetooth() {
        if (!ensureAdapter()) {
            return false;
        }
        if (!adapter.isEnabled()) {
            return adapter.enable();
        }
        return true;
    }

    /**
     * Only the presence of a key counts (values are always "1"), and keys match exactly, including
     * case.
     */
    public boolean isConnected(String macAddress) {
        return this.connectedDevices.get(macAddress) != null;
    }

    public boolean isConnSPP() {
        return connSPP;
    }

    /**
     * Besides answering, this sends state 14 to the event listener whenever the adapter is missing
     * or off; scanGamePad relies on it as its guard.
     */
    public boolean isOn() {
        boolean result = adapter != null && adapter.isEnabled();

        if (!result) {
            StateEvent event = new StateEvent();
            event.setState(14);

            if (eventListener != null)
                eventListener.onGamesirStateEvent(event);
        }

        return result;
    }

    /**
     * A second put for the same address changes nothing.
     */
    public void putDeviceToConnectedDevice(String macAddress) {
        LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress);
        if (this.connectedDevices.get(macAddress) == null) {
            this.connectedDevices.put(macAddress, "1");
            LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress + " ok");
        }
    }

    /**
     * The pad index for deviceId is removed even when the address was not in the map.
     */
    public void removeDeviceFromConnectedDevice(String macAddress, int deviceId) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + deviceId);
        if (this.connectedDevices.get(macAddress) != null) {
            LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + deviceId + " OK");
            this.connectedDevices.remove(macAddress);
        }
        GamesirIndex.removeGamapadIndex(deviceId);
    }

    /**
     * Same as the three-argument form with scanning turned on.
     */
    public void scanGamePad(Context context, IScanDeviceListener scanDeviceListener) {
        scanGamePad(context, scanDeviceListener, true);
    }

    /**
     * With scanGamePad true this replaces any running scan with a new one; with false it only
     * stops the current scan. Context and listener are stored before the Bluetooth check, so a
     * call made while Bluetooth is off still replaces the listener.
     */
    public void scanGamePad(final Context context, IScanDeviceListener scanDeviceListener, boolean scanGamePad) {
        this.context = context;
        scanListener = scanDeviceListener;

        boolean isTurnOn = isOn();
        if (!isTurnOn) return;


        if (Build.VERSION.SDK_INT >= 23) {
            LogUtil.e(GamesirUtil.LOGTAG, "sdk > 23");
        }

        // LeScanCallback and startLeScan need API level 18, so older systems only get the feature
        // check further down.
        if (Build.VERSION.SDK_INT >= 18) {

            //先停止掉上次的Le扫描
            if (scanGamePad) {
                // The previous callback is stopped before it is replaced; once leScanCallback
                // points to the new object, the old scan could no longer be stopped from here.
                if (scanning && leScanCallback != null) {
                    scanning = false;

                    adapter.stopLeScan(leScanCallback);

                    try {
                        scanning = false;
                        LogUtil.d(GamesirUtil.LOGTAG, "connectToBLE --- stopLeScan");
                        adapter.stopLeScan(leScanCallback);
                    } catch (Exception e) {
                        LogUtil.e(GamesirUtil.LOGTAG, "connectToBLE  --- stopLeScan, " + e.toString());
                    }
                }

                // Skips hits with an empty address or name and any name without the fixed
                // substring checked below (ignoring case), so "Pad X" is dropped. Each remaining
                // hit is merged with status 0, and the listener is told.
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        LogUtil.o("onLeScan2:"+device.getAddress()+",name:"+device.getName());
                        LogUtil.d(GamesirUtil.LOGTAG, "scanLeDevice2 find device " + device.getName() + " " + device.getAddress() + ", rssi:" + rssi);
                        if (TextUtils.isEmpty(device.getAddress()) || TextUtils.isEmpty(device.getName()))
                            return;

                        if ((device != null) && (device.getName() != null) && (!device.getName().toLowerCase().contains("gamesir"))) {
                            return;
                        }

                        if (device.getAddress() == null) return;

                        addFoundDevice(device, rssi, 0);
                        notifyScanCallback();
                    }
                };

                // Clearing comes before seeding, so pads from the last scan vanish and connected
                // ones lead the new list.
                clearFoundDevices();
                addConnectedDevicesFirst();
                // java.util.Timer runs this on its own thread after InputInterceptor.scanTime
                // milliseconds. It then ends the scan and broadcasts ACTION_BLE_SCAN_STOP, unless
                // a newer scan has replaced this one and ends at its own time.
                final BluetoothAdapter.LeScanCallback scanCallback = leScanCallback;
                // Each scan gets its own Timer thread; scanTime is read when the task is
                // scheduled.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (scanCallback != leScanCallback) {
                            return;
                        }
                        try {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "Scan finish --- stopLeScan");

                            adapter.stopLeScan(leScanCallback);
                            Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                            context.sendBroadcast(intent);

                        } catch (Exception e) {
                            LogUtil.e(GamesirUtil.LOGTAG, "Scan finish  --- stopLeScan, " + e.toString());
                        }
                    }
                }, InputInterceptor.scanTime);

                // The flag is set before startLeScan, and the result of startLeScan is not
                // checked.
                scanning = true;

                adapter.startLeScan(leScanCallback);
                // ACTION_BLE_SCAN_START and the matching ACTION_BLE_SCAN_STOP go out as plain
                // broadcasts to any receiver in the system.
                context.sendBroadcast(new Intent("ACTION_BLE_SCAN_START"));
            } else {
                // Stops only when a scan is marked running; leScanCallback is kept, so a later
                // timer for it can still fire and send ACTION_BLE_SCAN_STOP.
                if (scanning) {
                    scanning = false;
                    adapter.stopLeScan(leScanCallback);

                    try {
                        scanning = false;
                        LogUtil.d(GamesirUtil.LOGTAG, "connectToBLE --- stopLeScan");
                        adapter.stopLeScan(leScanCallback);
                    } catch (Exception e) {
                        LogUtil.e(GamesirUtil.LOGTAG, "connectToBLE  --- stopLeScan, " + e.toString());
                    }
                }
            }
        } else {
            // No scan happens below API 18; the only action is reporting state 13 when BLE is
            // absent.
            Log.e("hys", "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "<= 18");

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e("sdk", "该设备不支持GCM, no support");
                StateEvent stateEvent = new StateEvent();
                stateEvent.setState(13);
                eventListener.onGamesirStateEvent(stateEvent);

            }
        }

    }

    /**
     * A separate scan that connects to the first matching pad. Binding uses the context field, so
     * an earlier call must have set it; the parameter is used only for broadcasts and the Handler.
     */
    public void scanLeDevice(final Context context, final boolean enable) {
        LogUtil.o("scanLeDevice: 0");
        if (Build.VERSION.SDK_INT >= 23) {
            LogUtil.o("scanLeDevice: 1");
            LogUtil.e(GamesirUtil.LOGTAG, "sdk > 23");
        }

        if (Build.VERSION.SDK_INT >= 18) {
            final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    LogUtil.o("onLeScan: " + device.getName() + ",mac  " + getAdapterAddress());
                    LogUtil.d(GamesirUtil.LOGTAG, "find device " + device.getName() + " " + device.getAddress());
                    if (TextUtils.isEmpty(device.getAddress()) || TextUtils.isEmpty(device.getName()))
                        return;

                    if ((device != null) && (device.getName() != null) && (!device.getName().toLowerCase().contains("gamesir"))) {
                        return;
                    }

                    // The scan ends on the first match, so only that pad is connected and bound
                    // to.
                    adapter.stopLeScan(this);

                    deviceAddress = device.getAddress();
                    LogUtil.o("get  mDeviceAddress = " + device.getName() + " " + device.getAddress());
                    if (mBluetoothLeService == null) {
                        Intent gattServiceIntent = new Intent(BluetoothInstance.this.context, BluetoothBLeService.class);
                        BluetoothInstance.this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        BluetoothInstance.this.device = device;
                        if (deviceAddress != null) {
                            LogUtil.d(GamesirUtil.LOGTAG, "call connect " + device.getName() + " " + device.getAddress());
                            LogUtil.o("call connect " + device.getName() + " " + device.getAddress());
                            mBluetoothLeService.connect(deviceAddress);
                        }
                    }
                }
            };


            // The timer ends this scan after scanTime even if no pad was found, and sends the stop
            // broadcast either way.
            if (enable) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE --- stopLeScan");

                            adapter.stopLeScan(callback);
                            Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                            context.sendBroadcast(intent);

                        } catch (Exception e) {
                            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- stopLeScan, " + e.toString());
                        }
                    }
                }, InputInterceptor.scanTime);

                scanning = true;
                // Kept, so that a later call with enable false stops this scan.
                autoScanCallback = callback;
                LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- startLeScan");
                adapter.startLeScan(callback);
                context.sendBroadcast(new Intent("ACTION_BLE_SCAN_START"));
            } else {
                scanning = false;
                // Stops the scan stored in autoScanCallback from the last enable call.
                adapter.stopLeScan(autoScanCallback);

                // A zero delay still moves notifyScanCallback onto the main thread, so the
                // listener runs there; exceptions from it are dropped.
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            notifyScanCallback();
                        } catch (Exception e) {
                        }

                    }
                }, 0);
            }

        }
    }

    public void setBTConnector(GamesirBTConnector connector) {
        btConnector = connector;
    }

    /**
     * Address of the BLE pad that addConnectedDevicesFirst and notifyScanCallback mark as
     * connected (status 2); compared case sensitively.
     */
    private String bleConnectMac;

    /**
     * Needs the context field from an earlier scan or connect call, because the Handler is built
     * from its main looper; the list is then refreshed on the main thread.
     */
    public void setBleConnectMac(String bleConnectMac) {
        this.bleConnectMac = bleConnectMac;
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    notifyScanCallback();
                } catch (Exception e) {
                }

            }
        }, 0);
    }

    public void setConnSPP(boolean connSPP) {
        this.connSPP = connSPP;
    }

    public void setFoundDevice(FoundDevice foundDevice) {
        this.foundDevice = foundDevice;
    }

    public void setGamesirEventListener(IGameSirEventListener listener) {
        eventListener = listener;
    }

    /**
     * Unlike forceDiscovery, this leaves a running discovery and any SPP retries untouched.
     */
    public int startDiscovery() {

        return startDiscoveryOrRestart(false);
    }

    /**
     * GamesirService receives the device under the extra key "SPP_DEVICE".
     */
    public void startServiceConnectToSPP(final Context context, FoundDevice device) {
        Intent serviceIntent = new Intent(context, GamesirService.class);
        serviceIntent.putExtra("SPP_DEVICE", device);
        context.startService(serviceIntent);
    }

    public boolean stopDiscovery() {
        ensureAdapter();
        return adapter.cancelDiscovery();
    }

    /**
     * Cancels any discovery, then disables the adapter.
     */
    public boolean turnOffBluetooth() {
        return disableBluetooth(false);
    }

    /**
     * Goes through the graceful branch of disableBluetooth, which may switch the adapter on
     * instead of off.
     */
    public boolean turnOffBluetoothGracefully() {
        return disableBluetooth(true);
    }

    /**
     * Does nothing until the BLE service is bound.
     */
    public void writeLEDNO() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeData(Constants.CMD_LED_NO);
        }
    }

    public void writeLEDOFF() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeData(Constants.CMD_LED_OFF);
        }
    }

    private String getAdapterAddress() {
        return adapter.getAddress();
    }

    private String getAdapterName() {
        return adapter.getName();
    }

    private void setAdapterName(String name) {
        adapter.setName(name);
    }

    private BluetoothDevice getRemoteDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    private boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * Reads two hex digits every three characters, skipping the separator, and stops after six
     * bytes. "01:23:45:67:89:AB" gives 0x01, 0x23, 0x45, 0x67, 0x89 and 0xAB, the last stored as
     * -85. Each group must have two digits, or substring or parseInt throws.
     */
    private byte[] macToBytes(String address) {
        byte[] output = new byte[6];
        int n = address.length();
        int parserIndex, outputIndex;
        for (parserIndex = 0, outputIndex = 0; parserIndex < n && outputIndex < output.length; parserIndex += 3, outputIndex++) {
            String byteString = address.substring(parserIndex, parserIndex + 1) + address.substring(parserIndex + 1, parserIndex + 2);
            byte macByte = (byte) (Integer.parseInt(byteString, 16) & 0xff);
            output[outputIndex] = macByte;
        }

        return output;
    }

    /**
     * Retries getDefaultAdapter only while the static field is still null.
     */
    private boolean ensureAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter != null;
    }

    /**
     * isOn reports state 14 before the adapter is enabled.
     */
    private boolean ensureBluetoothOn() {
        if (!isOn()) {
            return initBluetooth();
        }
        return true;
    }

    /**
     * A missing adapter counts as success. In graceful mode, with openBeforeDisable set and the
     * adapter off, it enables the adapter and returns false without disabling.
     */
    private boolean disableBluetooth(boolean graceful) {
        if (adapter == null) {
            return true;
        }
        if (graceful) {
            if (openBeforeDisable && !adapter.isEnabled()) {
                adapter.enable();
                return false;
            }
        } else {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }

        return adapter.disable();
    }

    private Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    /**
     * Creates the object on first use, and the constructor may switch Bluetooth on.
     */
    public static BluetoothInstance getInstance() {
        if (instance == null) {
            instance = new BluetoothInstance();
        }
        return instance;
    }

    private BluetoothDevice getDevice() {
        return device;
    }

    private void clearFoundDevices() {
        foundDevices.clear();
    }

    /**
     * Set to false by autoConnectToHID and true by autoConnectToSPP, and read through isConnSPP.
     */
    private boolean connSPP;
    /**
     * Last connector stored by connectToSpp; forceDiscovery stops its retries.
     */
    private GamesirBTConnector btConnector;
    private boolean openBeforeDisable;
}
