/*
 * Stand-in for Google Play Services' ad request (com.google.android.gms.ads.AdRequest), built
 * for the AdView stand-in beside it; it carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
