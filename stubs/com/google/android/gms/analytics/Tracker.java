package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Plain stand-in for an analytics tracker: it keeps the screen name and sends nothing.
 */
public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** A hit: nothing is sent. */
    public void send(Map<String, String> hit) {
    }
}
