/*
 * Covers app launch and the recordings list. Launching MainActivity starts SplashActivity, and the
 * EventHandleService unless auto recording is off. The splash trims the recordings to the
 * "inbox_size" limit and closes itself after a delay. The list test writes recordings whose names
 * encode date, duration and number. It then checks newest-first order and that reload picks up new
 * files. It also checks that a tapped item opens CallDetailActivity with that recording as JSON
 * and that the icon and menu open the settings. record() and loadedList() are shared with the
 * other test classes.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.recordercall.services.EventHandleService;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Launch with the splash, and the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The application context, shared with the activities and services under test.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes the file under its own name as content. Callers rely on both: the name is parsed, so
	 * "1700000000000_65_5551111.wav" is dated 1700000000000 ms, lasts 65 s and has number 5551111,
	 * and the Dropbox test compares the uploaded bytes with the name.
	 */
	static File record(String name) throws Exception {
		File f = new File(Utils.getRecDir(RuntimeEnvironment.getApplication()), name);
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	/** Idles the main looper until the list thread has filled the adapter. */
	static ListView loadedList(MainActivity main, int count) throws Exception {
		ListView lv = (ListView) main.findViewById(R.id.lvCallList);
		// Waits up to 500 × 10 ms, about 5 s; the assert below fails if the count is never
		// reached.
		for (int i = 0; i < 500 && lv.getAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, lv.getAdapter().getCount());
		return lv;
	}

	@Test
	public void launchStartsSplashAndRecorderAndSplashTrimsThenCloses() throws Exception {
		Utils.setPref(app, "inbox_size", "5");
		// Seven recordings dated 1000 to 7000 ms, each 10 s long, against an inbox limit of 5.
		for (int i = 1; i <= 7; i++) {
			record(i + "000_10_555000" + i + ".wav");
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		assertEquals(EventHandleService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// The trim has already happened once the splash is set up: 7 − 5 = 2, so the recordings
		// dated 1000 and 2000 are removed.
		assertEquals(5, Utils.getRecCallList(app, true, false).size());
		// In this list's order the first entry is the oldest one kept, dated 3000.
		assertEquals(3000L, Utils.getRecCallList(app, true, false).get(0).callDet.callDate);
		main.findViewById(R.id.imgReload).performClick();
		TextView progress = (TextView) splash.findViewById(R.id.tvProgress);
		// The progress text is updated through main-thread work, so the looper is idled between
		// checks.
		for (int i = 0; i < 500 && !"Almost done..".equals(progress.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Almost done..", progress.getText().toString());

		splash.onBackPressed();
		// Back is ignored while the splash is showing.
		assertFalse(splash.isFinishing());
		// Three seconds of looper time is enough for the splash to close itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void launchWithAutoRecordingOffStartsNoService() {
		Utils.setPref(app, "auto_rec", false);
		Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void listShowsNewestFirstReloadsAndOpensDetailAndSettings() throws Exception {
		record("1700000000000_65_5551111.wav");
		File newest = record("1700000900000_5_5552222.wav");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView lv = loadedList(main, 2);
		TextView name = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvCallName);
		// 1700000900000 is later than 1700000000000, so 5552222 comes first.
		assertEquals("5552222", name.getText().toString());
		TextView duration = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvCallDuration);
		// 65 s is shown as "01:05".
		assertEquals("01:05", duration.getText().toString());

		record("1700000950000_7_5553333.wav");
		main.findViewById(R.id.imgReload).performClick();
		lv = loadedList(main, 3);

		// Discards the splash launch recorded at startup, so the next started activity is the
		// detail screen.
		shadowOf(main).getNextStartedActivity();
		// After the reload the order is 1700000950000, 1700000900000, 1700000000000, so position 1
		// is the file held in newest.
		lv.performItemClick(null, 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CallDetailActivity.class.getName(), detail.getComponent().getClassName());
		CallRec rec = new Gson().fromJson(detail.getStringExtra("call_details"), CallRec.class);
		assertEquals(newest, rec.file);
		assertEquals("5552222", rec.callDet.callNumber);

		main.findViewById(R.id.imgSetting).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
