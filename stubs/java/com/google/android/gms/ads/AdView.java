// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK), which no reachable
// registry serves. Here there is no ad network: the view is empty and shows nothing. loadAd posts
// to the main looper a report of the ad as loaded and shown at once (onAdLoaded then
// onAdImpression), sent to the listener set at the time the post runs, so a listener set right
// after loadAd is still called.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = adListener;
				if (listener != null) {
					listener.onAdLoaded();
					listener.onAdImpression();
				}
			}
		});
	}
}
