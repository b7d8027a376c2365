// Stand-in for Google Mobile Ads' InterstitialAd (not served by any registry): loads at once, show() displays nothing and reports closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Displays nothing and only posts onAdClosed, unlike the real ad, which first shows full
     * screen.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
