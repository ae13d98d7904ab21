// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK), which no reachable
// registry serves. Here it is only a token for AdView.setAdSize; the stand-in AdView draws nothing.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
