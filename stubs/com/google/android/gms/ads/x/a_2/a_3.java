// Stand-in for a class of Google Play services' ads SDK, an ad service that is not rebuilt here.
// It has no advertising id to give, so a() answers null.
package com.google.android.gms.ads.x.a_2;

public class a_3 {
    public String a() {
        return null;
    }
}
