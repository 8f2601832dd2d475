// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it reaches no ad service and draws
// nothing. A requested ad is loaded once the main thread is free, as a served ad arrives a little
// later; show() closes a loaded ad at once and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAd {
    private final Handler mainThread;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        mainThread = new Handler(context.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        // No ad service is reached, so the unit id picks nothing.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mainThread.post(() -> loaded = true);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            adListener.onAdClosed();
        }
    }
}
