/*
 * Carries one gamepad button change to IGameSirEventListener.onGamesirButtonEvent. It is a plain
 * holder with getters and setters and no checks, so any field a producer leaves unset reads back
 * as 0 or null; keyEvent in particular may be null.
 */
package com.xj.gamesir.sdk;

import android.view.KeyEvent;

/**
 * 按键事件：按键码为GamesirButton的值（映射开启时为映射后的值）
 */
public class ButtonEvent {
	private long eventTime;
	private int gamepadIndex;
	private int action;
	private int keyCode;
	private KeyEvent keyEvent;

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public int getGamepadIndex() {
		return gamepadIndex;
	}

	public void setGamepadIndex(int gamepadIndex) {
		this.gamepadIndex = gamepadIndex;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public KeyEvent getKeyEvent() {
		return keyEvent;
	}

	public void setKeyEvent(KeyEvent keyEvent) {
		this.keyEvent = keyEvent;
	}
}
