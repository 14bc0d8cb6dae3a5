// Stand-in for the Google Mobile Ads request, which can't be had here: a banner request that
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    @Override
    public String toString() {
        return "AdRequest(banner)";
    }
}
