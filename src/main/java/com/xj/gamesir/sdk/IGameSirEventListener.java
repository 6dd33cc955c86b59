/*
 * Callback set a game implements to receive axis, button, mouse, connection-state, touch and
 * button-combination events from the gamepad.
 */
package com.xj.gamesir.sdk;

/**
 * 游戏实现的手柄事件回调
 */
public interface IGameSirEventListener {
	void onGamesirAxisEvent(AxisEvent event);

	void onGamesirButtonEvent(ButtonEvent event);

	void onGamesirMouseEvent(MouseEvent event);

	void onGamesirStateEvent(StateEvent event);

	void onGamesirTouch(int x, int y);

	void onGamesirCompositeButtonEvent(CompositeButtonEvent event);
}
