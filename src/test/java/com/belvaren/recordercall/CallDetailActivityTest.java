/*
 * Exercises CallDetailActivity for a single recording whose name is parsed as date, duration in
 * seconds and number: 1700000000000 ms, 180 s, 5551234. open() turns that file into a CallRec and
 * hands it to the activity as JSON in the "call_details" extra. The playback test clicks play,
 * pause, stop and seek while advancing the main looper's clock, so the shadow player's position
 * moves. It checks that the seek bar, the timer text and the player's state follow. Each stop or
 * completion is expected to release the current player and leave a fresh one in mp.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Call detail and playback. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailActivityTest {

	/**
	 * With playable set, the shadow player is given 180000 ms of media with no preparation delay,
	 * matching the 180 s in the file name. Without it the player has no info for the file, and the
	 * second test expects the activity to hide the controls and never assign mp.
	 */
	CallDetailActivity open(boolean playable) throws Exception {
		File f = MainActivityTest.record("1700000000000_180_5551234.wav");
		if (playable) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(f)),
					new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		CallRec rec = Utils.getCallRec(RuntimeEnvironment.getApplication(), f, true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CallDetailActivity.class);
		i.putExtra("call_details", new Gson().toJson(rec));
		return Robolectric.buildActivity(CallDetailActivity.class, i).setup().get();
	}

	String text(CallDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void playPauseSeekAndStopDriveThePlayer() throws Exception {
		CallDetailActivity a = open(true);
		assertEquals("5551234", text(a, R.id.tvCallDetName));
		assertEquals("5551234", text(a, R.id.tvCallDetNumber));
		// The 180 seconds from the file name are shown as mm:ss.
		assertEquals("03:00", text(a, R.id.tvCallDetDuration));
		assertEquals(Utils.format(1700000000000L, "dd MMM yyyy hh:mm:ss a"), text(a, R.id.tvCallDetTime));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgController).getVisibility());
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekBar1);
		// The seek bar counts whole seconds, so its maximum is the 180 s duration rather than
		// 180000 ms.
		assertEquals(180, seekBar.getMax());

		a.findViewById(R.id.imgPlay).performClick();
		assertTrue(a.mp.isPlaying());
		// Advancing the looper clock by 5 s moves the playing shadow player, and the activity's
		// progress updates, forward by 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		a.findViewById(R.id.imgPause).performClick();
		assertFalse(a.mp.isPlaying());
		assertEquals(5, seekBar.getProgress());

		seekBar.setProgress(60);
		// Calling the listener's stop-tracking callback is what makes the activity seek;
		// setProgress alone is expected not to move the player. Progress 60 becomes position 60000
		// ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60000, a.mp.getCurrentPosition());

		a.findViewById(R.id.imgPlay).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Playing resumes from the 60 s seek and runs 2 s: 60 + 2 = 62, shown as "01:02" of
		// "03:00".
		assertEquals(62, seekBar.getProgress());
		assertEquals("01:02/03:00", text(a, R.id.tvCallDetTimer));
		// Kept so the old player can be checked after stop, since stop puts a different player in
		// mp.
		MediaPlayer played = a.mp;
		a.findViewById(R.id.imgStop).performClick();
		assertEquals(0, seekBar.getProgress());
		assertFalse(a.mp.isPlaying());
		assertEquals(0, a.mp.getCurrentPosition());
		// The stopped player is released, reaching END, while mp holds a new idle one at position
		// 0.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

		played = a.mp;
		a.findViewById(R.id.imgPlay).performClick();
		// Running 181 s, one past the 180 s length, lets playback complete, which releases that
		// player too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
		assertFalse(a.mp.isPlaying());

		a.findViewById(R.id.imgBackDetail).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void unplayableFileLeavesControlsHidden() throws Exception {
		CallDetailActivity a = open(false);
		assertEquals(View.GONE, a.findViewById(R.id.imgController).getVisibility());
		// assertNull is not used here; the check is that no player was ever stored.
		assertEquals(null, a.mp);
	}
}
