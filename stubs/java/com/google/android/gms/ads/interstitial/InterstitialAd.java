// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads SDK),
// which no reachable registry serves. Here there is no ad network: load posts onAdLoaded(new ad)
// to the callback on the main looper, and show displays nothing, logs and returns at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

	private static final String TAG = "InterstitialAd";

	private InterstitialAd() {
	}

	public static void load(Context context, String adUnitId, AdRequest request,
			final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new InterstitialAd());
			}
		});
	}

	public void show(Activity activity) {
		Log.i(TAG, "stand-in: interstitial reported as shown, nothing displayed");
	}
}
