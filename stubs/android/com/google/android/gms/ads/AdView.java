// Stand-in for Google Mobile Ads' AdView (not served by any registry): an empty view that reports every load as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Reports success on the next main-loop turn without loading anything, whereas the real view
     * can fail to load.
     */
    public void loadAd(AdRequest adRequest) {
        handler.post(() -> {
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
