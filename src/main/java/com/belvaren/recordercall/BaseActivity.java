/*
 * Shared base for the app's screens: it keeps at most one progress dialog on screen, shows toasts,
 * opens settings from the options menu and adds a banner ad to a layout. Subclasses call initMenu
 * to decide whether that menu appears at all.
 */
package com.belvaren.recordercall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Common screen helpers: progress dialog, toasts, the options menu and the ad banner.
 */
public class BaseActivity extends Activity {
	ProgressDialog progressDialog;
	boolean menuShown;

	public Activity getActivity() {
		return this;
	}

	public void showProgress(String msg) {
		// Closing any current dialog first keeps only one on screen, so the old one is not left
		// showing when the field is replaced.
		dismissDialog();
		progressDialog = ProgressDialog.show(this, null, msg, true, false);
	}

	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showToast(String msg, int duration) {
		Toast.makeText(this, msg, duration).show();
	}

	public void initMenu(boolean show) {
		menuShown = show;
		// Forces onCreateOptionsMenu to run again with the new flag.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menuShown) {
			getMenuInflater().inflate(R.menu.main, menu);
		}
		// Returning false keeps the menu hidden; nothing was inflated in that case.
		return menuShown;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initAd(int containerId) {
		// The view named by containerId must be a LinearLayout, or the cast below throws
		// ClassCastException.
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		((LinearLayout) findViewById(containerId)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
