// Stand-in for the ad service (play-services-ads is not served).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String appId) {}
}
