// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads SDK), which no
// reachable registry serves. The app reads nothing from it: RewardedAd.show hands one to the
// listener as the reward.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {

	RewardItem() {
	}
}
