/*
 * Keeps one interstitial ad in a static field shared by the whole app; it is created when the
 * process starts and rebuilt and reloaded on each orientation change. showAd shows the ad if it
 * has loaded; otherwise it shows a toast and tells Advertisement_opt to move on at once. Closing a
 * shown ad loads the next one before calling adClosed(true).
 */
package com.app.sheet_music;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MyApplication extends Application {

    private static InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both branches do the same thing: a new ad object followed by a load request.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            init();
            requestNewInterstitial();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            init();
            requestNewInterstitial();
        }
    }
    public static void showAd(Context context) { //The context is only used for the Toast
        if(adReady())
            mInterstitialAd.show();
        else{
            Toast.makeText(context, "Ad did not load", Toast.LENGTH_SHORT).show();
            Advertisement_opt.adClosed(false);
        }
    }

    /**
     * False before init has run or while the ad is still loading.
     */
    public static boolean adReady(){
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    private void init() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_publish));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad first so one may be ready by the next offer.
                requestNewInterstitial();
                Advertisement_opt.adClosed(true);
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
