/*
 * Groups four named pixel sizes as compile-time int constants.
 */
package com.minenia.utlib.android;

public final class ScreenDimensions {
    public static final int PIXELS_854 = 854;
    public static final int PIXELS_480 = 480;
    public static final int PIXELS_320 = 320;
    public static final int PIXELS_240 = 240;
}
