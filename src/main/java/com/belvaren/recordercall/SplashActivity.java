/*
 * Splash screen that trims stored recordings to the inbox size and then closes itself after a
 * fixed delay. init schedules startApp on the handler, and its run only calls finish; init also
 * registers one local broadcast receiver for the "progress" and "app_update" actions, which onStop
 * unregisters. An "app_update" broadcast changes the progress text while the screen is shown.
 */
package com.belvaren.recordercall;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belvaren.recordercall.utils.Utils;

public class SplashActivity extends BaseActivity {
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main looper.
	 */
	Handler handler = new Handler();
	Runnable startApp = new Runnable() {
		@Override
		public void run() {
			// Only closes the splash; no other activity is started here.
			finish();
		}
	};

	TextView tvProgress;
	APPLoadReciever myAppLoadReciever;
	Animator shimmerAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		init();
	}

	private void init() {
		
		// Runs on the main thread before the timer is scheduled, so a long trim delays the timer's
		// start.
		Utils.maintainInboxSize(getActivity());
		
		// Closes the screen 3000 ms after init. The callback is never removed, so it still fires
		// after onStop.
		startApplication(3000);
		// Looked up before the receiver is registered, because onReceive writes to it.
		tvProgress = (TextView) findViewById(R.id.tvProgress);

		// One receiver instance for both actions, so onStop can unregister it
		myAppLoadReciever = new APPLoadReciever();
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(myAppLoadReciever,
						new IntentFilter("progress"));

		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(myAppLoadReciever,
						new IntentFilter("app_update"));
		animateDisc();
	}

	public void animateDisc() {
		try {
			Animation discAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.rotate);
			discAnim.setDuration(6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopDisc() {
	}

	@Override
	protected void onStop() {
		try {
			// One unregister call removes the receiver for both filters.
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(myAppLoadReciever);
			stopDisc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	class APPLoadReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("app_update")) {
				tvProgress.setText("Almost done..");
			}
			if (intent.getAction().equalsIgnoreCase("progress")) {

			}
		}

	}
	
	private void startApplication(long sleepTime) {
		handler.postDelayed(startApp, sleepTime);
	}
	
	/**
	 * Back presses are swallowed; the screen leaves only through the timer.
	 */
	@Override
	  public void onBackPressed() {
	 }

}
