package com.albevel.ffm;

/**
 * Small helpers of the window framework.
 */
public class StandOutUtils {
    public static boolean isSet(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
