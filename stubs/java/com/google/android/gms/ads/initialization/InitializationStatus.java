// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
// SDK), which no reachable registry serves. Here it carries nothing: it only types the argument
// that MobileAds.initialize hands to its listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
