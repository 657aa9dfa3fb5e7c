package com.google.android.gms.a.f;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the analytics screen-view hit builder.
 */
public class a_2 {
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        return hit;
    }
}
