// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK), which no reachable
// registry serves. Here it is a plain code and message; the stand-in loaders never fail, so only a
// caller playing the host would make one.
package com.google.android.gms.ads;

public class LoadAdError {

	private final int code;
	private final String message;

	public LoadAdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
