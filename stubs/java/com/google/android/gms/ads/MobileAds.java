// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK), which no reachable
// registry serves. Here there is no ad network: initialize does nothing but call the listener at
// once with an empty InitializationStatus.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		if (listener != null) {
			listener.onInitializationComplete(new InitializationStatus() {
			});
		}
	}
}
