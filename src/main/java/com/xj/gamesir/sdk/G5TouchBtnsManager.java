/*
 * Holds the touchpad buttons a game defines and pushes them into Gamesir, which does the hit
 * testing and joystick math. A button must be added with addBtn before setXYR,
 * setRightjoystickratio or setJit, which look it up without a null check. applyButtonData then
 * copies every button into Gamesir, and apply selects the one whose data Gamesir uses. The touch
 * mode is static and shared by all callers, apart from the singleton.
 */
package com.xj.gamesir.sdk;

import android.util.SparseArray;

import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;
import com.xj.gamesir.sdk.model.TouchMode;

/**
 * 游戏添加的触摸板按键（位置、半径、右摇杆比例、防抖范围）及触摸板模式
 */
public class G5TouchBtnsManager {

	/**
	 * 触摸板按键。A、B、X、Y的id即其在KEY_CODE中的位置，E1~E6的id加33为小键盘按键的位置37~42
	 */
	public enum G5BtnID {
		TouchpadTouchA(0),
		TouchpadTouchB(1),
		TouchpadTouchX(2),
		TouchpadTouchY(3),
		TouchpadTouchE1(4),
		TouchpadTouchE2(5),
		TouchpadTouchE3(6),
		TouchpadTouchE4(7),
		TouchpadTouchE5(8),
		TouchpadTouchE6(9);

		private final int id;

		G5BtnID(int id) {
			this.id = id;
		}

		/**
		 * @return id对应的按键，其他id为null
		 */
		public static G5BtnID valueOf(int id) {
			// Linear search over the ten constants; it overloads, and does not replace, the enum's
			// built-in valueOf(String).
			for (G5BtnID btnID : values()) {
				if (btnID.id == id) {
					return btnID;
				}
			}
			return null;
		}
	}

	/**
	 * 一个按键的数据
	 */
	private static class G5Btn {
		int x, y, r;
		int rightjoystickratio;
		int jit;
		boolean needDown;
		boolean isnail;
		int nailtime;
		int nailcount;
	}

	private static G5TouchBtnsManager instance;
	private static TouchMode mode = TouchMode.OriginalMode;
	/**
	 * Keyed by G5BtnID.id; a SparseArray keeps keys sorted, so Gamesir receives buttons in id
	 * order.
	 */
	private SparseArray<G5Btn> btns = new SparseArray<G5Btn>();

	public static synchronized G5TouchBtnsManager getInstance() {
		if (instance == null) {
			instance = new G5TouchBtnsManager();
		}
		return instance;
	}

	public static void setMode(TouchMode touchMode) {
		mode = touchMode;
	}

	public TouchMode getMode() {
		return mode;
	}

	public void addBtn(G5BtnID id) {
		// Replaces any existing entry for this id with a zeroed button.
		btns.put(id.id, new G5Btn());
	}

	public void setXYR(G5BtnID id, int x, int y, int r) {
		G5Btn btn = btns.get(id.id);
		btn.x = x;
		btn.y = y;
		btn.r = r;
	}

	public void setRightjoystickratio(G5BtnID id, int rightjoystickratio) {
		btns.get(id.id).rightjoystickratio = rightjoystickratio;
	}

	public void setJit(G5BtnID id, int jit) {
		btns.get(id.id).jit = jit;
	}

	public void removeAll() {
		btns.clear();
		Gamesir.clearButtons();
	}

	private G5Btn find(G5BtnID id) {
		// A null id yields null, so the query methods below answer false or 0 for it.
		return id == null ? null : btns.get(id.id);
	}

	public boolean isNeedDown(G5BtnID id) {
		G5Btn btn = find(id);
		return btn != null && btn.needDown;
	}

	public boolean isIsnail(G5BtnID id) {
		G5Btn btn = find(id);
		return btn != null && btn.isnail;
	}

	public int getNailtime(G5BtnID id) {
		G5Btn btn = find(id);
		return btn == null ? 0 : btn.nailtime;
	}

	public int getNailcount(G5BtnID id) {
		G5Btn btn = find(id);
		return btn == null ? 0 : btn.nailcount;
	}

	/**
	 * 把已添加按键的圆交给Gamesir
	 */
	public void applyButtonData() {
		// Cleared first so buttons removed here do not linger in Gamesir; this also resets
		// Gamesir's current button to none.
		Gamesir.clearButtons();
		for (int i = 0; i < btns.size(); i++) {
			G5Btn btn = btns.valueAt(i);
			Gamesir.setButton(btns.keyAt(i), btn.x, btn.y, btn.r, btn.rightjoystickratio, btn.jit);
		}
	}

	/**
	 * 让Gamesir以该按键计算摇杆值和防抖范围
	 */
	public void apply(G5BtnID id) {
		if (id == null) {
			return;
		}
		Gamesir.setCurrentButton(id.id);
	}
}
