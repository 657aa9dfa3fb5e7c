package com.a.a;

/**
 * Stand-in for the image loader's cache helper: empties the loader's memory cache.
 */
public class x {
    public static void a(t loader) {
        loader.cache.evictAll();
    }
}
