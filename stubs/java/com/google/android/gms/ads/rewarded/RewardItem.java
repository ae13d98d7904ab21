// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads SDK), which no
// reachable registry serves. Here it is a plain amount and type; the stand-in RewardedAd.show
// always gives amount 1 of type "points".
package com.google.android.gms.ads.rewarded;

public final class RewardItem {

	private final int amount;
	private final String type;

	RewardItem(int amount, String type) {
		this.amount = amount;
		this.type = type;
	}

	public int getAmount() {
		return amount;
	}

	public String getType() {
		return type;
	}
}
