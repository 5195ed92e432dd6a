/*
 * Bit masks that a service's getFlags returns for a window, combined with | and tested with
 * StandOutUtils.isSet. Each is 1 shifted left by 0 to 8, so all nine fit in the low bits of an
 * int.
 */
package com.albevel.ffm;

/**
 * Flags that a window's getFlags returns; each is a distinct bit.
 */
public class StandOutFlags {
    public static final int FLAG_DECORATION_SYSTEM = 1 << 0;
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 1;
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 2;
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 3;
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 4;
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 5;
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 6;
    public static final int FLAG_DROP_DOWN_DEFAULTS_DISABLE = 1 << 7;
    public static final int FLAG_NOTIFICATION_PERSISTENT_NONE = 1 << 8;
}
