/*
 * Mutable point with its timestamp; fields are public and written directly.
 */
package com.xj.gamesir.sdk;

/**
 * 触摸板换算后的一个右摇杆点及其记录时间
 */
public class TouchData {
	public float x;
	public float y;
	public long time;

	public TouchData(float x, float y, long time) {
		this.x = x;
		this.y = y;
		this.time = time;
	}
}
