// Stand-in for the ad service's MobileAds, which is not served here: it contacts no ad server.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Empty here; the library's initialize starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
