// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK), which no reachable
// registry serves. The app only receives it in its failure callbacks, and the stand-in loaders
// never fail, so it carries nothing.
package com.google.android.gms.ads;

public class LoadAdError {
}
