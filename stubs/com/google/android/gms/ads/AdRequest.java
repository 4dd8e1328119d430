// Stand-in for play-services-ads' AdRequest (not in this build).
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
