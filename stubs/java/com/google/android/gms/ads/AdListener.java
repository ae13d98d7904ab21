// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), which no reachable
// registry serves. Here every method is empty; the stand-in AdView calls onAdLoaded then
// onAdImpression after each loadAd.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError adError) {
	}

	public void onAdImpression() {
	}

	public void onAdOpened() {
	}

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}
}
