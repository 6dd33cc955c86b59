/*
 * Wraps each FloatWindowConfig.ICON_LOCATION_* int in a typed constant for the eight edge and
 * corner positions; there is no middle-center entry. value() returns the stored int unchanged, and
 * there is no lookup from an int back to a constant.
 */
package com.xj.gamesir.sdk.floatwindow;

/**
 * 悬浮图标的位置，值为FloatWindowConfig.ICON_LOCATION_*
 */
public enum IconLocation {
    TOP_LEFT(FloatWindowConfig.ICON_LOCATION_TOP_LEFT),
    TOP_CENTER(FloatWindowConfig.ICON_LOCATION_TOP_CENTER),
    TOP_RIGHT(FloatWindowConfig.ICON_LOCATION_TOP_RIGHT),
    CENTER_LEFT(FloatWindowConfig.ICON_LOCATION_CENTER_LEFT),
    CENTER_RIGHT(FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT),
    BOTTOM_LEFT(FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT),
    BOTTOM_CENTER(FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER),
    BOTTOM_RIGHT(FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT);

    private final int value;

    IconLocation(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
