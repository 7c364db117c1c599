// Stand-in for the AdMob banner view: it takes its settings and a request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Requests nothing; AdMob's loadAd fetches ads.
	 */
	public void loadAd(AdRequest request) {
	}
}
