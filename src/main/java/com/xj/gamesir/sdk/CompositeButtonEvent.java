/*
 * Carries one press or release of a registered button combination to
 * IGameSirEventListener.onGamesirCompositeButtonEvent. Like ButtonEvent it only stores what is
 * set, but it names the combination by compositeName instead of a key code and has no KeyEvent.
 */
package com.xj.gamesir.sdk;

/**
 * 组合按键事件：注册时给的名字，按下或抬起
 */
public class CompositeButtonEvent {
	private long eventTime;
	private int gamepadIndex;
	private int action;
	private String compositeName;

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

	public String getCompositeName() {
		return compositeName;
	}

	public void setCompositeName(String compositeName) {
		this.compositeName = compositeName;
	}
}
