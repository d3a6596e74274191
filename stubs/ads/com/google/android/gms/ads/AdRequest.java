// Stand-in for the ad service's AdRequest, which is not served here: it carries nothing and loads
// no ad.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            // The library's builder collects targeting options; this one has none.
            return new AdRequest();
        }
    }
}
