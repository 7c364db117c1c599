/*
 * Robolectric launch check that prints what a user would first see. It finds the launcher activity
 * through the package manager and builds it, then builds the splash from the intent that screen
 * started. It advances the main looper, waits for the list loader's worker thread and runs its
 * posted update before reading rows from the adapter.
 */
package com.belvaren.recordercall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: opens the app as the launcher would, lets the splash close and prints the list.
 * Not part of the test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher match and throws if the manifest declares none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(cls, launch).setup().get();
		// The first activity started by the main screen is expected to be the splash.
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// Runs main-looper tasks posted up to three seconds ahead, so delayed work such as the
		// splash closing can take place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The list loads on a plain thread the looper doesn't control; the pause lets it finish
		// and post its update.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Launched " + info.activityInfo.name + "; splash closed: " + splash.isFinishing());
		ListView lv = (ListView) main.findViewById(R.id.lvCallList);
		System.out.println(main.getTitle() + ": " + lv.getAdapter().getCount() + " recording(s)");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built straight from the adapter, the same way the list view would build
			// them.
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tvCallName)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.tvCallTime)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.tvCallDuration)).getText());
		}
	}
}
