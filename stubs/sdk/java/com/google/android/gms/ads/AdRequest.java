package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for a Mobile Ads request (not served here): there is no ad server to send it to. */
public class AdRequest {
    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
