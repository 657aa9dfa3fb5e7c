package com.google.android.gms.ads;

/**
 * Plain stand-in for the ads service's request.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
