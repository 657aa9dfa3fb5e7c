package com.minenia.reducepicture;

/**
 * Fixed names and values shared by the app's screens and its service.
 */
public final class ReduceConstants {

    /** Preference key of the last chosen resize preset. */
    public static final String keyMode = "RESIZE_MODE";

    /** Style used when the theme preference names no existing style. */
    public static final String themeName = "ReduceDefaultTheme";

    /** Folder under Pictures that holds the reduced copies. */
    public static final String reduceAuthority = "Reduced";

    /** Sub-folder of reduceAuthority for sources outside external storage. */
    public static final String extraKey = "Extra";

    /** 0: premium users see no ads. */
    public static final int modeNone = 0;

    public static final String adUnitInterstitial = "ca-app-pub-0000000000000000/0000000000";

    // Info backgrounds, matching the bg_size_* badges: larger than 854 px, medium, small, larger
    // than the screen, size unknown. White text stays readable on each.
    public static final int colorGreen = 0xCC2E7D32;
    public static final int colorBlue = 0xCC1565C0;
    public static final int colorPurple = 0xCC6A1B9A;
    public static final int colorOrange = 0xCCE65100;
    public static final int colorDark = 0xCC424242;
}
