// Stand-in for com.google.android.gms.ads.AdLoadCallback (Google Mobile Ads SDK), which no
// reachable registry serves. Here it is the common base of the rewarded and interstitial load
// callbacks, with empty methods.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

	public void onAdLoaded(T ad) {
	}

	public void onAdFailedToLoad(LoadAdError adError) {
	}
}
