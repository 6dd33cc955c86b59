/*
 * Three modes that carry no value; only name and ordinal tell them apart.
 */
package com.xj.gamesir.sdk.model;

/**
 * 触摸板模式：原始模式（只上报触摸点），ABXY模式（按到的按键，右摇杆为0），摇杆模式（按到的按键并以触摸驱动右摇杆）
 */
public enum TouchMode {
	OriginalMode,
	ABXYMode,
	JoystickMode
}
