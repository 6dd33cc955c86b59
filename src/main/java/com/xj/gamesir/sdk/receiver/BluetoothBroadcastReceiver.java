/*
 * Turns system Bluetooth broadcasts, two custom SPP actions and USB attach/detach broadcasts into
 * calls on the one OnBluetoothListener given at construction, or into overlay window updates. Each
 * broadcast reads the action, adapter state and device extra up front, then takes the first
 * matching branch of a single if/else chain. Discovery branches check the listener for null, while
 * bond, ACL and SPP branches call it directly. Any exception in the chain is caught and printed,
 * so a single broadcast cannot crash the receiver.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    public OnBluetoothListener onBluetoothListener;

    public BluetoothBroadcastReceiver(OnBluetoothListener onBluetoothListener){
        this.onBluetoothListener = onBluetoothListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Defaults to -1 when the extra is absent, so broadcasts other than state changes
            // never match the STATE_ON or STATE_OFF tests.
            int mBlueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Null for adapter-level actions such as discovery start and finish, which is why the
            // device branches test it before use.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only STATE_ON and, further down, STATE_OFF are matched; intermediate states like
            // turning on fall through every branch.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && mBlueState == BluetoothAdapter.STATE_ON) {
                // nothing to do when the adapter turns on
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchStart();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (device != null) {
                    if (onBluetoothListener != null) {
                        onBluetoothListener.onDeviceFound(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchOver();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Both bond states default to BOND_NONE when missing, so a broadcast without them
                // matches none of the transitions below.
                int bondState = intent .getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int oldBondState = intent .getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_BOND " + oldBondState+ " --> " + bondState);
                // Devices that report no name are ignored for all bond transitions.
                if (device!=null && device.getName()!=null) {
                    // BONDING to BONDED is a success, BONDING to NONE a failure, and BONDED to
                    // NONE an unbond; other transitions, such as NONE to BONDING, are ignored.
                    if (bondState == BluetoothDevice.BOND_BONDED && oldBondState == BluetoothDevice.BOND_BONDING) {
                        onBluetoothListener.onBondedSuccess(device);
                    } else if (bondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDING) {
                        onBluetoothListener.onBondedFaild(device);
                    } else if (bondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDED) {
                        onBluetoothListener.onUnBonded(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // An ACL connect is forwarded only while auto-connect is on, but an ACL disconnect
                // is always forwarded.
                if (InputInterceptor.isAutoConnect && device != null) {
                    onBluetoothListener.onHidConnected(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (device != null) {
                    onBluetoothListener.onHidDisConnected(device);
                }
            } else if ("ACTION_SPP_CONNECTED".equals(action)) {
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_CONNECTED");
                if (device != null) {
                    onBluetoothListener.onSPPConnected(device);
                }
            } else if ("ACTION_SPP_DISCONNECTED".equals(action)) {
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_DISCONNECTED");
                if (device != null) {
                    onBluetoothListener.onSPPDisConnected(device);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && mBlueState == BluetoothAdapter.STATE_OFF) {
                // nothing to do when the adapter turns off
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Refreshes the input device list before the UI so the icon reflects the new
                // device set; the panel text is the stored device name plus a connected suffix.
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " 已连接");
                MyWindowManager.updateConnIcon();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " 断开连接");
                MyWindowManager.updateConnIcon();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
