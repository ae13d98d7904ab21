// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), which no reachable
// registry serves. Here a request carries nothing; it is only passed to the stand-in loaders.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
