// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads SDK), which no
// reachable registry serves. Here there is no ad network: load posts onAdLoaded(new ad) to the
// callback on the main looper, and show displays nothing and reports the reward at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

	private RewardedAd() {
	}

	public static void load(Context context, String adUnitId, AdRequest request,
			final RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new RewardedAd());
			}
		});
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		if (listener != null) {
			listener.onUserEarnedReward(new RewardItem());
		}
	}
}
