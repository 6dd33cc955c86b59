/*
 * Turns gamepad broadcasts into listener callbacks. For connection and scan actions, onReceive
 * updates the floating-window state and sends a StateEvent; for input actions, it reads the
 * KEY_CODE, KEY_3D and KEY_TOUCH arrays into an AxisEvent and into per-button down and up edges.
 * Each button edge passes through dispatchButtonEvent, which tracks held keys per pad to report
 * composite buttons, then goes to the listener directly or through the custom key map in
 * keyEventInterceptor; axis data likewise goes direct or through axisEventInterceptor. Four-value
 * touch data outside the original mode goes to handleTouchpadEvent, which turns a touchpad press
 * into a KEY_CODE bit plus right-stick motion and can replay recent samples on release for nail
 * buttons. Touch, nail and virtual-axis-key state are static and shared by all instances, while
 * key edges and held keys belong to each instance.
 */
package com.xj.gamesir.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.G5TouchBtnsManager;
import com.xj.gamesir.sdk.G5TouchBtnsManager.G5BtnID;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.MouseEvent;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.TouchData;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;
import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.TouchMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

public class CodeReceiverHelper extends BroadcastReceiver {

	private static int[] touchCounts = new int[] { 0, 0, 0, 0 };
	/**
	 * One slot per pad, indexed by (gamepad index - 1) % 4; handleButtonStates skips button
	 * processing for a pad's first packet and then sets its slot to 1. Being private and static,
	 * only this class writes it and nothing here sets it back, so new instances and later
	 * connections skip no further packet.
	 */
	private static int[] firstEventFlags = new int[] { 0, 0, 0, 0 };

	/**
	 * Mode 1 makes onReceive return at once for every broadcast; any other value, including the
	 * default 2, processes them.
	 */
	private int receiverMode = 2;
	private SparseArray<SparseArray<String>> allCompositeButton = new SparseArray<>();
	/**
	 * Keyed by gamepad index; each inner array holds the last 0/1 state seen at each KEY_CODE
	 * position, and a missing position reads as 0, so a position never seen pressed produces no UP
	 * edge.
	 */
	private SparseArray<SparseIntArray> keyStates = new SparseArray<>();// 按键状态
	private int[] buttonStates = new int[40];// 按键状态
	private int currentIndex = -1;

	private IGameSirEventListener eventListener;

	/**
	 * The listener receives every event this instance produces; resetPressedKeys leaves an empty
	 * held-key list for pads 1 to 4 before any broadcast can arrive.
	 */
	public CodeReceiverHelper(int mode, IGameSirEventListener listener) {
		receiverMode = mode;
		eventListener = listener;
		for (int i = 0; i < buttonStates.length; i++) {
			buttonStates[i] = 0;
		}
		resetPressedKeys();
	}

	/**
	 * Shared touch-button settings; handleTouchpadEvent and dispatchAxisEvent read its mode, and
	 * setG5TouchBtnsManager replaces it for all instances at once.
	 */
	private static G5TouchBtnsManager touchBtnsManager = G5TouchBtnsManager.getInstance();
	/**
	 * Recent right-stick samples of the active nail button, oldest first, capped at that button's
	 * nail count; emptied when a new touch starts.
	 */
	private static LinkedBlockingQueue<TouchData> touchQueue = new LinkedBlockingQueue<TouchData>();
	/**
	 * Holds the samples kept for replay on release; popping it dispatches them newest first.
	 */
	private static Stack<TouchData> pendingTouches = new Stack<TouchData>();// 由按钮起到终点组成的list

	/**
	 * -1 means no touch button; a nail button stays set after the finger lifts so the same packet
	 * can replay its samples.
	 */
	private static int activeTouchBtn = -1;// 激活的按钮
	/**
	 * Uptime in milliseconds of the newest queued sample; replay ages are measured from it, not
	 * from the moment of release.
	 */
	private static long lastTouchTime;// 最近一次记录触摸点的时间
	/**
	 * True from the packet that starts a touch until a packet whose two coordinates are both 0.
	 */
	private static boolean touchActive = false;

	/**
	 * Replaces the manager for every instance and applies its button data right away, so later
	 * packets use the new layout.
	 */
	public static void setG5TouchBtnsManager(G5TouchBtnsManager instance) {
		touchBtnsManager = instance;
		touchBtnsManager.applyButtonData();
	}

	public SparseArray<SparseArray<String>> getAllCompositeButton() {
		return allCompositeButton;
	}

	private static boolean flagP = false;
	private static boolean flagQ = false;
	private static boolean flagR = false;
	// 用于组合键的HashMap，用于判断哪些按键已经被按下，但却没有释放
	private Map<Integer, List<String>> pressedKeys = new LinkedHashMap<>();
	// 所有的组合键，里面的key为当前第几个手柄，里面的value中有上面的list，也是存取当前手柄的所有组合键的
	public static Map<Integer, Map<Integer, List<String>>> allComButtonMap = new LinkedHashMap<>();
	private static int lastKeyIndex = -1;
	private static int lastTouchIndex = -1;
	private static long touchStartTime = -1;

	public void setAllCompositeButton(SparseArray<SparseArray<String>> allCompositeButton) {
		this.allCompositeButton = allCompositeButton;
	}

	/**
	 * Replaces the static combo table for every instance but clears only this instance's held
	 * keys, so keys pressed before the swap do not count toward a match.
	 */
	public void setAllCompositeButton(Map<Integer, Map<Integer, List<String>>> allComButtonMap) {
		CodeReceiverHelper.allComButtonMap = allComButtonMap;
		resetPressedKeys();
	}

	/**
	 * Maps a KEY_CODE position to the key code reported for it. Devices whose name contains x1,
	 * compared case-insensitively, use the first table and all others the second; in both, a
	 * position not listed, such as 19, 20, or 0 in the second table, yields 64.
	 */
	public int getCodeByIndex(int index) {

		// 名称含x1的设备使用单独的映射表
		if (BluetoothBLeService.getGamesirName().toLowerCase().contains("x1")) {
			switch (index) {
			case 0:
				return 61;
			case 1:
				return 57;
			case 2:
				return 113;
			case 3:
				return 1001;
			case 4:
				return 8;
			case 5:
				return 9;
			case 6:
				return 10;
			case 7:
				return 11;
			case 8:
				return 16;
			case 9:
				return 32;
			case 10:
				return 51;
			case 11:
				return 47;
			case 12:
				return 29;
			case 13:
				return 32;
			case 14:
				return 1002;
			case 15:
				return 62;
			case 16:
				return 65536;
			case 17:
				return 268435456;
			case 18:
				return 536870912;
			case 21:
				return 59;
			case 22:
				return 70;
			case 23:
				return 41;
			case 24:
				return 45;
			case 25:
				return 35;
			case 26:
				return 33;
			case 27:
				return 12;
			case 28:
				return 52;
			case 29:
				return 46;
			case 30:
				return 31;
			case 31:
				return 54;
			case 32:
				return 30;
			case 33:
				return 200;
			case 34:
				return 201;
			case 35:
				return 34;
			case 36:
				return 203;
			case 37:
				return 145;
			case 38:
				return 146;
			case 39:
				return 147;
			case 40:
				return 148;
			case 41:
				return 149;
			case 42:
				return 150;
			case 101:
				return 111;
			case 102:
				return 131;
			case 103:
				return 132;
			case 104:
				return 133;
			case 105:
				return 134;
			case 106:
				return 135;
			case 107:
				return 136;
			case 108:
				return 137;
			case 109:
				return 138;
			case 110:
				return 139;
			case 111:
				return 140;
			case 112:
				return 141;
			case 113:
				return 142;
			case 114:
				return 370;
			case 115:
				return 116;
			case 116:
				return 121;
			case 117:
				return 68;
			case 118:
				return 69;
			case 119:
				return 67;
			case 120:
				return 124;
			case 121:
				return 374;
			case 122:
				return 92;
			case 123:
				return 143;
			case 124:
				return 154;
			case 125:
				return 155;
			case 126:
				return 156;
			case 127:
				return 157;
			case 128:
				return 48;
			case 129:
				return 53;
			case 130:
				return 49;
			case 131:
				return 37;
			case 132:
				return 43;
			case 133:
				return 44;
			case 134:
				return 71;
			case 135:
				return 72;
			case 136:
				return 112;
			case 137:
				return 123;
			case 138:
				return 93;
			case 139:
				return 115;
			case 140:
				return 36;
			case 141:
				return 38;
			case 142:
				return 39;
			case 143:
				return 40;
			case 144:
				return 73;
			case 145:
				return 74;
			case 146:
				return 75;
			case 147:
				return 66;
			case 148:
				return 50;
			case 149:
				return 30;
			case 150:
				return 42;
			case 151:
				return 55;
			case 152:
				return 56;
			case 153:
				return 76;
			case 154:
				return 382;
			case 155:
				return 381;
			case 156:
				return 380;
			case 157:
				return 379;
			case 158:
				return 158;
			case 159:
				return 401;
			case 160:
				return 122;
			case 161:
				return 13;
			case 162:
				return 14;
			case 163:
				return 15;
			case 164:
				return 16;
			case 165:
				return 7;
			case 166:
				return 1003;
			default:
				return 64;
			}
		}
		// Positions 1 to 16 here give single-bit values, for example 10 gives 1 and 14 gives
		// 16384, and flagToButtonIndex turns each of them back into its position.
		switch (index) {
		case 1:
			return 128;
		case 2:
			return 256;
		case 3:
			return 512;
		case 4:
			return 1024;
		case 5:
			return 2048;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 8:
			return 16;
		case 9:
			return 32;
		case 10:
			return 1;
		case 11:
			return 2;
		case 12:
			return 4;
		case 13:
			return 8;
		case 14:
			return 16384;
		case 15:
			return 32768;
		case 16:
			return 65536;
		case 17:
			return 268435456;
		case 18:
			return 536870912;
		case 21:
			return 188;
		case 22:
			return 189;
		case 23:
			return 190;
		case 24:
			return 191;
		case 25:
			return 192;
		case 26:
			return 193;
		case 27:
			return 194;
		case 28:
			return 195;
		case 29:
			return 196;
		case 30:
			return 197;
		case 31:
			return 198;
		case 32:
			return 199;
		case 33:
			return 200;
		case 34:
			return 201;
		case 35:
			return 202;
		case 36:
			return 203;
		case 37:
			return 145;
		case 38:
			return 146;
		case 39:
			return 147;
		case 40:
			return 148;
		case 41:
			return 149;
		case 42:
			return 150;
		default:
			return 64;
		}
	}

	/**
	 * Inverse of the non-x1 table in getCodeByIndex for positions 1 to 16: 1024 gives 4 and 16384
	 * gives 14. A value that is not one of those sixteen flags, including a combination of bits
	 * such as 3, gives 0.
	 */
	private int flagToButtonIndex(int flag) {
		switch (flag) {
		case 1:
			return 10;
		case 2:
			return 11;
		case 4:
			return 12;
		case 8:
			return 13;
		case 16:
			return 8;
		case 32:
			return 9;
		case 128:
			return 1;
		case 256:
			return 2;
		case 512:
			return 3;
		case 1024:
			return 4;
		case 2048:
			return 5;
		case 4096:
			return 6;
		case 8192:
			return 7;
		case 16384:
			return 14;
		case 32768:
			return 15;
		case 65536:
			return 16;
		}
		return 0;
	}

	// 清空记录的按下的键值
	private void resetPressedKeys() {
		if (pressedKeys != null) {
			pressedKeys.clear();
		}
		// Recreate an empty list for each pad 1 to 4, because onKeyDown and onKeyUp call get(idx)
		// without a null check.
		for (int i = 1; i <= 4; i++) {
			if (pressedKeys.get(i) == null) {
				pressedKeys.put(i, new ArrayList<>());
			}
		}

	}

	/**
	 * Fills the shared ButtonEvent with the action and code, updates the pad's held-key list, and
	 * reports a composite press or release when the list matches a combo. The composite event
	 * always reaches the listener before the plain button event, and it is sent even when the
	 * custom key map is on.
	 */
	private void dispatchButtonEvent(int action, int keycode, ButtonEvent btnEvent) {
		KeyEvent ke = new KeyEvent(action, keycode);
		btnEvent.setKeyEvent(ke);
		btnEvent.setAction(action);
		btnEvent.setKeyCode(keycode);
		if (action == KeyEvent.ACTION_DOWN) {
			String compositeName = onKeyDown(btnEvent.getGamepadIndex(), keycode);
			if (compositeName != null) {
				CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(compositeName);
				compositeButtonEvent.setEventTime(System.currentTimeMillis());
				compositeButtonEvent.setAction(KeyEvent.ACTION_DOWN);
				compositeButtonEvent.setGamepadIndex(btnEvent.getGamepadIndex());
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		} else {
			String compositeName = onKeyUp(btnEvent.getGamepadIndex(), keycode);
			if (compositeName != null) {
				CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(compositeName);
				compositeButtonEvent.setEventTime(System.currentTimeMillis());
				compositeButtonEvent.setAction(KeyEvent.ACTION_UP);
				compositeButtonEvent.setGamepadIndex(btnEvent.getGamepadIndex());
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		}

		// With the custom key map on, the event is delivered only under its mapped codes, and not
		// at all when its code has no mapping; passing useOld true also lets mapped trigger, hat
		// and stick codes become an AxisEvent.
		if (!InputInterceptor.enableKeyCustMap) {
			eventListener.onGamesirButtonEvent(btnEvent);
		} else {
			// intercept here
			keyEventInterceptor(btnEvent, true, eventListener);
		}
	}

	/**
	 * In ABXY mode the right stick is forced to 0 before delivery, so touch motion written into it
	 * by handleTouchpadEvent does not reach the listener in that mode.
	 */
	private void dispatchAxisEvent(AxisEvent axisEvent) {
		if (touchBtnsManager.getMode() == TouchMode.ABXYMode) {
			axisEvent.setRight3DZ(0);
			axisEvent.setRight3DRZ(0);
		}
		eventListener.onGamesirAxisEvent(axisEvent);
	}

	/**
	 * Compares each KEY_CODE position with its last state for this pad and dispatches only
	 * changes: 1 after not-1 is DOWN, and any other value after not-0 is UP. For example, if
	 * position 10 was 0 and now reads 1, a DOWN with code getCodeByIndex(10) is sent and 1 is
	 * stored; one btnEvent object carries every edge of the packet.
	 */
	private void handleButtonStates(int[] key_code, ButtonEvent btnEvent, int[] buttonArray) {
		// Create the pad's state array the first time the pad is seen, so the lookups below never
		// return null.
		if (null == keyStates.get(btnEvent.getGamepadIndex())) {
			SparseIntArray array = new SparseIntArray();
			keyStates.put(btnEvent.getGamepadIndex(), array);
		}

		// 舍弃手柄的第一个返回值
		if (firstEventFlags[(btnEvent.getGamepadIndex() - 1) % 4] == 0) {
			firstEventFlags[(btnEvent.getGamepadIndex() - 1) % 4] = 1;
			return;
		}
		LogUtil.o("keycode length:" + key_code.length);
		for (int i = 0; i < key_code.length; i++) {
			if (key_code[i] == 1) {
				if (keyStates.get(btnEvent.getGamepadIndex()).get(i) != 1) {
					dispatchButtonEvent(KeyEvent.ACTION_DOWN, getCodeByIndex(i), btnEvent);
					keyStates.get(btnEvent.getGamepadIndex()).put(i, 1);
				}
			} else {
				if (keyStates.get(btnEvent.getGamepadIndex()).get(i) != 0) {
					dispatchButtonEvent(KeyEvent.ACTION_UP, getCodeByIndex(i), btnEvent);
					keyStates.get(btnEvent.getGamepadIndex()).put(i, 0);
				}
			}
		}

	}

	/**
	 * Touchpad A, B, X and Y keep their own id as the KEY_CODE position; E1 to E6 are moved 33
	 * places up, so E1 (id 4) becomes index 37. Every other id is returned unchanged.
	 */
	private static int normalizeButtonIndex(int originalBtn) {
		int result = originalBtn;
		G5BtnID btnID = G5BtnID.valueOf(originalBtn);
		switch (btnID) {
		case TouchpadTouchA:
		case TouchpadTouchB:
		case TouchpadTouchX:
		case TouchpadTouchY:
			break;
		case TouchpadTouchE1:
		case TouchpadTouchE2:
		case TouchpadTouchE3:
		case TouchpadTouchE4:
		case TouchpadTouchE5:
		case TouchpadTouchE6:
			// E1 to E6 fall through to default, which only breaks, so the added 33 is kept.
			result += 33;
		default:
			break;
		}
		return result;
	}

	// 把0~512的原始摇杆值换算到-1~1，并处理两端和中间的死区
	private float convertAxisValue(int raw) {
		// Centre 256 maps to 0, and the ends 0 and 512 map to -1 and 1. Raw 5 gives about -0.980,
		// which is below -0.98 and snaps to -1; raw 260 gives 0.0156, which falls inside the
		// middle band and becomes 0.
		float value = (raw - 256.0F) / 256.0F;
		if (value < -0.98) {
			value = -1.0F;
		}
		if (value > 0.98) {
			value = 1.0F;
		}
		return value > -0.02 && value < 0.02 ? 0.0F : value;
	}

	/**
	 * 处理触摸事件
	 */
	private void handleTouchpadEvent(int key_touch[], int key_code[], int index, AxisEvent axisEvent) {
		// Only four-value touch data, where positions 1 and 2 are the coordinates and position 3
		// is a press flag, goes through the button logic; any other length only has its right
		// stick zeroed when both coordinates are 0, and is then dispatched.
		if (key_touch.length == 4) {
			// A touch starts only while none is active and only on a point whose two coordinates
			// are both nonzero; a button that needs a press also requires key_touch[3] to be 1.
			// Starting records the button and its first point, applies the manager's setting for
			// that button, and empties any leftover nail samples.
			if (!touchActive) {
				int touchpadTouchPoint = Gamesir.touchpadTouchPoint(key_touch[1], key_touch[2]);
				boolean needDown=touchBtnsManager.isNeedDown(G5BtnID.valueOf(touchpadTouchPoint));
				if (key_touch[1] != 0 && key_touch[2] != 0 && (!needDown || (needDown && key_touch[3] == 1))) {
					activeTouchBtn = touchpadTouchPoint;
					touchActive = true;
					Gamesir.setNowPressedButtonIndex(touchpadTouchPoint + 1);
					Gamesir.setFirstPoint(key_touch[1], key_touch[2]);
					touchBtnsManager.apply(G5BtnID.valueOf(activeTouchBtn));
					touchQueue.clear();
					pendingTouches.clear();
				}
			}
			// Both coordinates 0 means the finger lifted: ignore and pressed status are reset and
			// the touch ends, but a nail button stays active so the replay branch below runs on
			// this same packet.
			if (key_touch[1] == 0 && key_touch[2] == 0) {
				Gamesir.resetIgnoredStatus();
				Gamesir.resetNowPressedStatus();
				if (!touchBtnsManager.isIsnail(G5BtnID.valueOf(activeTouchBtn))) {
					activeTouchBtn = -1;
				}
				touchActive = false;
				touchStartTime = -1;
			}
			
			// With no active button, any nonzero point is still passed to translatePoint with -1.
			// The right stick is sent as 0, and buttons are updated from key_code as received
			// before returning.
			if (activeTouchBtn == -1) {
				if (key_touch[1] != 0 || key_touch[2] != 0) {
					Gamesir.translatePoint(key_touch[1], key_touch[2], -1);
				}
				axisEvent.setRight3DZ(0);
				axisEvent.setRight3DRZ(0);
				LogUtil.o("mSppLister axisEvent1:" + axisEvent.getRight3DZ() + ", " + axisEvent.getRight3DRZ());
				dispatchAxisEvent(axisEvent);
				
				ButtonEvent buttonEvent = new ButtonEvent();
				buttonEvent.setEventTime(System.currentTimeMillis());
				buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));
				handleButtonStates(key_code, buttonEvent, null);
				return;
			}

			// Replay for a nail button on release keeps queued samples whose time is less than
			// nailtime before lastTouchTime. With nailtime 100, lastTouchTime 1000 and samples at
			// 880, 950 and 990, the ages are 120, 50 and 10, so the last two are kept and sent as
			// right-stick values, 990 first and then 950.
			if (touchBtnsManager.isIsnail(G5BtnID.valueOf(activeTouchBtn)) && !touchActive) {// 可以摸钉子
				int nailtime = touchBtnsManager.getNailtime(G5BtnID.valueOf(activeTouchBtn));
				while (!touchQueue.isEmpty()) {
					try {
						TouchData touchData = touchQueue.take();
						long startTime = touchData.time;
						long spendTime = lastTouchTime - startTime;
						if (spendTime < nailtime) {
							pendingTouches.push(touchData);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				while (!pendingTouches.isEmpty()) {
					TouchData touchData = pendingTouches.pop();
					axisEvent.setRight3DZ(touchData.x);
					axisEvent.setRight3DRZ(touchData.y);
					dispatchAxisEvent(axisEvent);
					LogUtil.o("mSppLister axisEvent0:" + axisEvent.getRight3DZ() + ", " + axisEvent.getRight3DRZ());
				}
				// Clear the button's KEY_CODE position so handleButtonStates below reports its
				// release.
				int btnIndex = normalizeButtonIndex(activeTouchBtn);
				if (btnIndex >= 0 && btnIndex < key_code.length) {
					key_code[btnIndex] = 0;
				}
				activeTouchBtn = -1;

				touchActive = false;
			} else {
				// While touched, the button's KEY_CODE position reads 1, otherwise 0; this writes
				// into key_code in place, so the touch is handled like any pressed key from here
				// on.
				int btnValue = 0;
				if (key_touch[1] != 0 || key_touch[2] != 0) {
					btnValue = 1;
				}
				int idx = normalizeButtonIndex(activeTouchBtn);
				if (idx >= 0 && idx < key_code.length) {
					key_code[idx] = btnValue;
				}
			}

			ButtonEvent buttonEvent = new ButtonEvent();
			buttonEvent.setEventTime(System.currentTimeMillis());
			buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));
			handleButtonStates(key_code, buttonEvent, null);
			// Motion counts only when Gamesir.isMoveOutIgnoredArea accepts the point; otherwise
			// the right stick is sent as 0.
			if (touchActive && Gamesir.isMoveOutIgnoredArea(key_touch[1], key_touch[2])) {
				if (activeTouchBtn != -1) {
					float points[] = Gamesir.translatePoint(key_touch[1], key_touch[2], activeTouchBtn);
					if (touchBtnsManager.isIsnail(G5BtnID.valueOf(activeTouchBtn))) {
						int nailcount = touchBtnsManager.getNailcount(G5BtnID.valueOf(activeTouchBtn));
						// Keep at most nailcount samples by dropping the oldest first. With a
						// count of 3 and three samples queued, the next move removes the oldest
						// before adding, leaving three.
						if (touchQueue.size() >= nailcount) {
							try {
								touchQueue.take();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						lastTouchTime = SystemClock.uptimeMillis();
						touchQueue.add(new TouchData(points[0], points[1], lastTouchTime));
					}
					axisEvent.setRight3DZ(points[0]);
					axisEvent.setRight3DRZ(points[1]);
				}
			} else {
				axisEvent.setRight3DZ(0);
				axisEvent.setRight3DRZ(0);
			}

		}

		// Whenever both coordinates are 0, the dispatched event reports a centred right stick.
		if (key_touch[1] == 0 && key_touch[2] == 0) {
			axisEvent.setRight3DZ(0);
			axisEvent.setRight3DRZ(0);
		}
		dispatchAxisEvent(axisEvent);
		LogUtil.o("mSppLister axisEvent2:" + axisEvent.getRight3DZ() + ", " + axisEvent.getRight3DRZ());
	}

	/**
	 * Element 0 of a combo is its name, and the rest are key codes as strings. A match needs the
	 * held list to have exactly as many entries as the combo has codes and to contain each of
	 * them, in any order: combo [name, 96, 97] matches held [97, 96] but not [96, 97, 98].
	 */
	private boolean isSameKeyCombo(List<String> comboBtn, List<String> keyCodeList) {
		if (comboBtn.size() - 1 != keyCodeList.size()) {
			return false;
		}
		for (int i = 1; i < comboBtn.size(); i++) {
			if (!keyCodeList.contains(comboBtn.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns stick positions into virtual key codes, sends their press and release edges through
	 * the key map, then rebuilds the AxisEvent from the mapping before delivering it. The listener
	 * always gets exactly one AxisEvent, and every axis not set by a mapping is 0.
	 */
	public static void axisEventInterceptor(AxisEvent axisEvent, IGameSirEventListener listener) {
		// 转换成按键事件传递
		float left3DX = axisEvent.getLeft3DX();
		float left3DY = axisEvent.getLeft3DY();
		float right3DZ = axisEvent.getRight3DZ();
		float right3DRZ = axisEvent.getRight3DRZ();
		Map<Integer, Float> axisMapKey = new HashMap<Integer, Float>();
		boolean simplify = CustomKeyMapView.simplify2;
		if (simplify) {
			// 131072: 左摇杆整体, 262144: 右摇杆整体
			if (Math.abs(left3DX) > 0.1 || Math.abs(left3DY) > 0.1) {
				axisMapKey.put(131072, 1F);
			} else {
				axisMapKey.put(131072, 0F);
			}
			if (Math.abs(right3DZ) > 0.1 || Math.abs(right3DRZ) > 0.1) {
				axisMapKey.put(262144, 1F);
			} else {
				axisMapKey.put(262144, 0F);
			}
		} else {
			// Otherwise each stick direction gets its own code, which carries the deflection as a
			// positive value: Left3DX = -0.6 puts 0.6 under 1048576 and 0 under 4194304.
			// Deflections within 0.1 of centre give 0.
			if (axisEvent.getLeft3DY() > 0.1) {
				axisMapKey.put(8388608, axisEvent.getLeft3DY());
			} else {
				axisMapKey.put(8388608, 0F);
			}

			if (axisEvent.getLeft3DX() < -0.1) {
				axisMapKey.put(1048576, -axisEvent.getLeft3DX());
			} else {
				axisMapKey.put(1048576, 0F);
			}

			if (axisEvent.getLeft3DY() < -0.1) {
				axisMapKey.put(2097152, -axisEvent.getLeft3DY());
			} else {
				axisMapKey.put(2097152, 0F);
			}

			if (axisEvent.getLeft3DX() > 0.1) {
				axisMapKey.put(4194304, axisEvent.getLeft3DX());
			} else {
				axisMapKey.put(4194304, 0F);
			}

			if (axisEvent.getRight3DZ() > 0.1) {
				axisMapKey.put(67108864, axisEvent.getRight3DZ());
			} else {
				axisMapKey.put(67108864, 0F);
			}

			if (axisEvent.getRight3DZ() < -0.1) {
				axisMapKey.put(16777216, -axisEvent.getRight3DZ());
			} else {
				axisMapKey.put(16777216, 0F);
			}

			if (axisEvent.getRight3DRZ() > 0.1) {
				axisMapKey.put(134217728, axisEvent.getRight3DRZ());
			} else {
				axisMapKey.put(134217728, 0F);
			}

			if (axisEvent.getRight3DRZ() < -0.1) {
				axisMapKey.put(33554432, -axisEvent.getRight3DRZ());
			} else {
				axisMapKey.put(33554432, 0F);
			}
		}

		// Edges for each virtual code are tracked in keyStateMap: DOWN when the value rises above
		// 0.1 from released, UP only when it returns to 0, and nothing while the state holds.
		// useOld is false, so these edges do not produce a second AxisEvent.
		if (!CustomKeyMapView.simplify) {
			ButtonEvent buttonEvent = new ButtonEvent();
			buttonEvent.setEventTime(System.currentTimeMillis());
			buttonEvent.setGamepadIndex(axisEvent.getGamepadIndex());
			for (Map.Entry<Integer, Float> et : axisMapKey.entrySet()) {
				int keyRaw = et.getKey();
				Float value = et.getValue();
				if (!keyStateMap.containsKey(keyRaw)) {
					keyStateMap.put(keyRaw, 0);
				}
				buttonEvent.setKeyCode(keyRaw);

				if (keyStateMap.get(keyRaw) != 0) {
					if (value == 0.0F) {
						buttonEvent.setAction(KeyEvent.ACTION_UP);
						keyStateMap.put(keyRaw, 0);
					} else {
						continue;
					}
				} else {
					if (value > 0.1F) {
						buttonEvent.setAction(KeyEvent.ACTION_DOWN);
						keyStateMap.put(keyRaw, 1);
					} else {
						continue;
					}
				}
				keyEventInterceptor(buttonEvent, false, listener);
			}
		}

		// The MotionEvent is built from the left-stick values before they are cleared below.
		MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
				MotionEvent.ACTION_MOVE, axisEvent.getLeft3DX(), axisEvent.getLeft3DY(), 0);
		axisEvent.setMontionEvent(motionEvent);

		// Start from all zeros so only the mapped targets below carry a value.
		axisEvent.setL2(0F);
		axisEvent.setR2(0F);
		axisEvent.setHatY(0F);
		axisEvent.setHatX(0F);
		axisEvent.setLeft3DX(0F);
		axisEvent.setLeft3DY(0F);
		axisEvent.setRight3DZ(0F);
		axisEvent.setRight3DRZ(0F);

		// For each virtual code of at least 0.1, its mapped target codes decide which output axes
		// receive the value, with the sign set by direction. HashMap iteration order is not
		// defined, so when two codes write the same axis either value may remain.
		for (Map.Entry<Integer, Float> et : axisMapKey.entrySet()) {
			int keyCode = et.getKey();
			Float value = et.getValue();
			if (value < 0.1f) {
				continue;
			}
			List<Integer> keyList = CustomKeyMapView.getKeyMaps(keyCode);
			if (keyList == null) {
				continue;
			}
			if (keyList.contains(4096) || keyList.contains(8192)
					|| keyList.contains(4) || keyList.contains(8) || keyList.contains(1)
					|| keyList.contains(2) || ((keyList.contains(131072)) || keyList.contains(262144)
							|| keyList.contains(1048576) || keyList.contains(2097152) || keyList.contains(4194304)
							|| keyList.contains(8388608) || keyList.contains(16777216) || keyList.contains(33554432)
							|| keyList.contains(67108864) || keyList.contains(134217728))) {
				if (!CustomKeyMapView.simplify) {
					if (keyList.contains(4096)) {
						axisEvent.setL2(value);
					}
					if (keyList.contains(8192)) {
						axisEvent.setR2(value);
					}
					if (keyList.contains(4)) {
						axisEvent.setHatX(-value);
					}
					if (keyList.contains(8)) {
						axisEvent.setHatX(value);
					}
					if (keyList.contains(1)) {
						axisEvent.setHatY(-value);
					}
					if (keyList.contains(2)) {
						axisEvent.setHatY(value);
					}
				}
				// In whole-stick mode a stick is copied with its own signs onto whichever stick
				// its code maps to, so mapping 131072 to 262144 moves the left stick's values onto
				// the right stick.
				if (CustomKeyMapView.simplify2) {
					if (keyCode == 131072) {
						if (keyList.contains(131072)) {
							axisEvent.setLeft3DX(left3DX);
							axisEvent.setLeft3DY(left3DY);
						}
						if (keyList.contains(262144)) {
							axisEvent.setRight3DZ(left3DX);
							axisEvent.setRight3DRZ(left3DY);
						}
					} else if (keyCode == 262144) {
						if (keyList.contains(131072)) {
							axisEvent.setLeft3DX(right3DZ);
							axisEvent.setLeft3DY(right3DRZ);
						}
						if (keyList.contains(262144)) {
							axisEvent.setRight3DZ(right3DZ);
							axisEvent.setRight3DRZ(right3DRZ);
						}
					}

				} else {
					if (keyList.contains(1048576)) {
						axisEvent.setLeft3DX(-value);
					}
					if (keyList.contains(2097152)) {
						axisEvent.setLeft3DY(-value);
					}
					if (keyList.contains(4194304)) {
						axisEvent.setLeft3DX(value);
					}
					if (keyList.contains(8388608)) {
						axisEvent.setLeft3DY(value);
					}
					if (keyList.contains(16777216)) {
						axisEvent.setRight3DZ(-value);
					}
					if (keyList.contains(33554432)) {
						axisEvent.setRight3DRZ(-value);
					}
					if (keyList.contains(67108864)) {
						axisEvent.setRight3DZ(value);
					}
					if (keyList.contains(134217728)) {
						axisEvent.setRight3DRZ(value);
					}
				}
			}

		}
		listener.onGamesirAxisEvent(axisEvent);
	}

	/**
	 * Last 0/1 state of each virtual axis code. It is static and keyed only by code, so all pads
	 * and instances share one set of edges.
	 */
	private static Map<Integer, Integer> keyStateMap = new HashMap<Integer, Integer>();

	// 按映射派发按键事件
	public static void keyEventInterceptor(ButtonEvent buttonEvent, boolean useOld, IGameSirEventListener listener) {
		// With no mapping the event is dropped. Otherwise the same ButtonEvent is delivered once
		// per mapped code, with its key code overwritten each time, so afterwards it holds the
		// last mapped code.
		List<Integer> keyList = CustomKeyMapView.getKeyMaps(buttonEvent.getKeyCode());
		if (keyList == null) {
			return;
		}
		for (int key : keyList) {
			buttonEvent.setKeyCode(key);
			listener.onGamesirButtonEvent(buttonEvent);
		}
		// Only physical buttons, passed with useOld true, go on to build axes; the call from
		// axisEventInterceptor stops here.
		if (!useOld) {
			return;
		}
		// A mapped trigger, hat or stick code becomes a new AxisEvent at full deflection on DOWN
		// and 0 otherwise. When opposite directions are both mapped the later check wins, so 4 and
		// 8 together give HatX 1 on DOWN. Stick targets apply only when simplify is off.
		if (keyList.contains(4096) || keyList.contains(8192) || keyList.contains(4)
				|| keyList.contains(8) || keyList.contains(1) || keyList.contains(2)
				|| keyList.contains(1048576) || keyList.contains(2097152) || keyList.contains(4194304)
				|| keyList.contains(8388608) || keyList.contains(16777216) || keyList.contains(33554432)
				|| keyList.contains(67108864) || keyList.contains(134217728)) {
			AxisEvent axisEvent = new AxisEvent();
			axisEvent.setEventTime(System.currentTimeMillis());
			axisEvent.setGamepadIndex(buttonEvent.getGamepadIndex());

			if (keyList.contains(4096)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setL2(1F);
				} else {
					axisEvent.setL2(0F);
				}
			}
			if (keyList.contains(8192)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setR2(1F);
				} else {
					axisEvent.setR2(0F);
				}
			}
			if (keyList.contains(4)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setHatX(-1F);
				} else {
					axisEvent.setHatX(0F);
				}
			}
			if (keyList.contains(8)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setHatX(1F);
				} else {
					axisEvent.setHatX(0F);
				}
			}
			if (keyList.contains(1)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setHatY(-1F);
				} else {
					axisEvent.setHatY(0F);
				}
			}
			if (keyList.contains(2)) {
				if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
					axisEvent.setHatY(1F);
				} else {
					axisEvent.setHatY(0F);
				}
			}
			if (!CustomKeyMapView.simplify) {
				if (keyList.contains(1048576)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setLeft3DX(-1F);
					} else {
						axisEvent.setLeft3DX(0F);
					}
				}
				if (keyList.contains(2097152)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setLeft3DY(-1F);
					} else {
						axisEvent.setLeft3DY(0F);
					}
				}
				if (keyList.contains(4194304)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setLeft3DX(1F);
					} else {
						axisEvent.setLeft3DX(0F);
					}
				}
				if (keyList.contains(8388608)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setLeft3DY(1F);
					} else {
						axisEvent.setLeft3DY(0F);
					}
				}
				if (keyList.contains(16777216)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setRight3DZ(-1F);
					} else {
						axisEvent.setRight3DZ(0F);
					}
				}
				if (keyList.contains(33554432)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setRight3DRZ(-1F);
					} else {
						axisEvent.setRight3DRZ(0F);
					}
				}
				if (keyList.contains(67108864)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setRight3DZ(1F);
					} else {
						axisEvent.setRight3DZ(0F);
					}
				}
				if (keyList.contains(134217728)) {
					if (buttonEvent.getAction() == KeyEvent.ACTION_DOWN) {
						axisEvent.setRight3DRZ(1F);
					} else {
						axisEvent.setRight3DRZ(0F);
					}
				}
			}
			MotionEvent motionEventNew = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
					MotionEvent.ACTION_MOVE, axisEvent.getLeft3DX(), axisEvent.getLeft3DY(), 0);
			axisEvent.setMontionEvent(motionEventNew);

			listener.onGamesirAxisEvent(axisEvent);
		}
	}

	/*
	 * 匹配组合按键 返回匹配上的组合按键的名字
	 */
	private String matchCompositeButton(int gamepadIndex) {
		LogUtil.o("isComBtn idx:" + gamepadIndex);
		Map<Integer, List<String>> map = allComButtonMap.get(gamepadIndex);
		if (map == null)
			return null;
		// Combos are read by position 0 to size-1, so each pad's inner map must use consecutive
		// keys starting at 0; the first combo matching the held keys wins.
		for (int i = 0; i < map.size(); i++) {
			List<String> comboBtn = map.get(i);
			// 判断这个组合按键是否符合激活的按钮
			List<String> keyCodeList = pressedKeys.get(gamepadIndex);
			if (isSameKeyCombo(comboBtn, keyCodeList)) {
				return comboBtn.get(0);
			}
		}
		return null;
	}

	public String onKeyDown(int index, int keyCode) {
		// Each pad 1..4 has its own list. Keys are stored as decimal strings so they compare
		// against the combo lists.
		int idx = (index - 1) % 4 + 1;
		// The key is added before matching, so a combo is reported by the press that completes it;
		// (index - 1) % 4 + 1 folds 5 to 1 and keeps 4 as 4.
		pressedKeys.get(idx).add("" + keyCode);
		return matchCompositeButton(idx);
	}

	public String onKeyUp(int index, int keyCode) {
		// Matching happens before removal, so releasing any key of a fully held combo reports that
		// combo once: with A and B held, releasing B returns its name, and releasing A afterwards
		// returns null.
		int idx = (index - 1) % 4 + 1;
		if (allComButtonMap.get(idx) != null) {
			String compositeName = matchCompositeButton(idx);
			pressedKeys.get(idx).remove("" + keyCode);
			return compositeName;
		}
		// Without combos for this pad the key is only removed; remove drops one occurrence and
		// does nothing if the key is absent.
		pressedKeys.get(idx).remove("" + keyCode);
		return null;
	}

	/**
	 * Connection and scan broadcasts update MyWindowManager and report a StateEvent: 11 for
	 * connected, 12 for disconnected, 1 for scan start and 2 for scan stop. Any other action is
	 * treated as input data.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (1 == receiverMode) {
			return;
		}
		if ("ACTION_BLE_CONNECTED".equals(intent.getAction())) {
			MyWindowManager.isBLEConnnected = true;

			MyWindowManager.conn_dev_name = intent.getStringExtra("BLE_DEVICE_NAME");

			MyWindowManager.updateBleStatus("断开");

			MyWindowManager.updateConnLog("" + MyWindowManager.conn_dev_name + " GCM模式连接成功");

			MyWindowManager.updateConnIcon();

			InputInterceptor.gamesirBLEConnected = true;
			InputInterceptor.report_usage(context, MyWindowManager.conn_dev_name, Build.MODEL, "ble_model");

			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(11);

			eventListener.onGamesirStateEvent(stateEvent);
			// Connecting and disconnecting both clear held keys, so keys held across the change do
			// not count toward a combo.
			resetPressedKeys();
			return;

		} else if ("ACTION_BLE_DISCONNECTED".equals(intent.getAction())) {

			MyWindowManager.isBLEConnnected = false;

			MyWindowManager.conn_dev_name = intent.getStringExtra("BLE_DEVICE_NAME");

			MyWindowManager.updateBleStatus("连接");

			MyWindowManager.updateConnLog("" + MyWindowManager.conn_dev_name + " GCM模式断开连接");

			MyWindowManager.updateConnIcon();

			InputInterceptor.gamesirBLEConnected = false;

			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(12);
			eventListener.onGamesirStateEvent(stateEvent);
			resetPressedKeys();
			return;

		} else if ("ACTION_BLE_SCAN_START".equals(intent.getAction())) {

			MyWindowManager.updateConnLog("正在搜索GCM设备...");

			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(1);

			eventListener.onGamesirStateEvent(stateEvent);
			return;

		} else if ("ACTION_BLE_SCAN_STOP".equals(intent.getAction())) {

			// A scan that ends while connected reports nothing.
			if (MyWindowManager.isBLEConnnected)
				return;

			MyWindowManager.updateConnLog("搜索GCM设备结束");

			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(2);

			eventListener.onGamesirStateEvent(stateEvent);
			return;

		} else {

			int[] key_code = intent.getIntArrayExtra("KEY_CODE");
			float[] key_3D = intent.getFloatArrayExtra("KEY_3D");
			int[] key_touch = intent.getIntArrayExtra("KEY_TOUCH");

			// Input packets need KEY_CODE and at least eight KEY_3D values, read in order as left
			// X, left Y, right Z, right RZ, L2, R2, hat X and hat Y.
			if (key_code == null || key_3D == null || key_3D.length < 8) {
				return;
			}

			if (InputInterceptor.isDebug) {
				String strCode = "";
				String str3D = "";
				for (int i = 0; i < key_code.length; i++) {
					strCode = strCode + key_code[i];
				}
				for (int i = 0; i < key_3D.length; i++) {
					str3D = str3D + key_3D[i];
				}
			}

			// KEY_INDEX defaults to 10000 when absent. The pad number comes from GamesirIndex, and
			// handleButtonStates and onKeyDown key their per-pad state on it.
			int index = intent.getIntExtra("KEY_INDEX", 10000);
			AxisEvent axisEvent = new AxisEvent();
			axisEvent.setEventTime(System.currentTimeMillis());
			axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));
			axisEvent.setLeft3DX(key_3D[0]);
			axisEvent.setLeft3DY(key_3D[1]);
			axisEvent.setRight3DZ(key_3D[2]);
			axisEvent.setRight3DRZ(key_3D[3]);
			axisEvent.setL2(key_3D[4]);
			axisEvent.setR2(key_3D[5]);
			axisEvent.setHatX(key_3D[6]);
			axisEvent.setHatY(key_3D[7]);
			MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
					MotionEvent.ACTION_MOVE, axisEvent.getLeft3DX(), axisEvent.getLeft3DY(), 0);
			axisEvent.setMontionEvent(motionEvent);

			// Three touch values are mouse data: the wheel, x and y go to the listener and buttons
			// are updated, but no AxisEvent is sent for this packet.
			if (key_touch != null) {

				if (key_touch.length == 3) {
					LogUtil.i("Key_Touch", " " + key_touch[0] + " " + key_touch[1] + " " + key_touch[2]);

					MouseEvent mouseEvent = new MouseEvent();
					mouseEvent.setWheel(key_touch[0]);
					mouseEvent.setX(key_touch[1]);
					mouseEvent.setY(key_touch[2]);

					eventListener.onGamesirMouseEvent(mouseEvent);

					ButtonEvent buttonEvent = new ButtonEvent();
					buttonEvent.setEventTime(System.currentTimeMillis());
					buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));

					handleButtonStates(key_code, buttonEvent, null);
					return;
				} else {
					// Four values are touchpad data. Original mode passes sticks and buttons on
					// just like a packet without touch data, while other modes go through
					// handleTouchpadEvent; either way the raw coordinates are then reported with
					// onGamesirTouch.
					if (key_touch.length == 4) {
						if (touchBtnsManager.getMode() == TouchMode.OriginalMode) {
							if (!InputInterceptor.enableKeyCustMap) {
								eventListener.onGamesirAxisEvent(axisEvent);
							} else {
								// intercept here
								axisEventInterceptor(axisEvent, eventListener);
							}
							ButtonEvent buttonEvent = new ButtonEvent();
							buttonEvent.setEventTime(System.currentTimeMillis());
							buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));
							handleButtonStates(key_code, buttonEvent, null);
						} else {
							handleTouchpadEvent(key_touch, key_code, index, axisEvent);
						}

						LogUtil.o("key_Toutch len:" + key_touch.length);
						eventListener.onGamesirTouch(key_touch[1], key_touch[2]);
						return;
					}
					// Any other touch length sends nothing for this packet.
					return;
				}
			}
			// Without touch data the axes go first and the buttons after, each directly or through
			// the key map.
			if (!InputInterceptor.enableKeyCustMap) {
				eventListener.onGamesirAxisEvent(axisEvent);
			} else {
				// intercept here
				axisEventInterceptor(axisEvent, eventListener);
			}
			ButtonEvent buttonEvent = new ButtonEvent();
			buttonEvent.setEventTime(System.currentTimeMillis());
			buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(index));

			handleButtonStates(key_code, buttonEvent, null);

		}
	}

}
