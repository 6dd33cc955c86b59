/*
 * Typed pad slot; value() gives the 1-based number, never 0.
 */
package com.xj.gamesir.sdk.model;

/**
 * 手柄序号1~4
 */
public enum GamePadIndex {
	GAMEPAD1(1),
	GAMEPAD2(2),
	GAMEPAD3(3),
	GAMEPAD4(4);

	private final int value;

	GamePadIndex(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
