/*
 * Plain holder for a mouse report: wheel movement and x/y values, each 0 until set, with no
 * checks.
 */
package com.xj.gamesir.sdk;

/**
 * 鼠标事件：滚轮和位移
 */
public class MouseEvent {
	private int wheel;
	private int x;
	private int y;

	public int getWheel() {
		return wheel;
	}

	public void setWheel(int wheel) {
		this.wheel = wheel;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
