// Stand-in for the advertising id client of Google Play services, an ad service that is not rebuilt here.
// It has no advertising id to give, so Info.getId() answers null.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {
    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
