// Stand-in for the AdMob ad size: only the banner size that the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Carries no dimensions.
	 */
	public static final AdSize BANNER = new AdSize();
}
