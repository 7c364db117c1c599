/*
 * Starts EventHandleService and drives it with call-state changes through the shadow
 * TelephonyManager. An answered or outgoing call is recorded, and hanging up stores a recording
 * named by date, duration and number. The tests set preferences after the service has started, so
 * the service must read them for each call. WAV goes through AudioRecord, whose shadow source
 * feeds data on the recording thread; AMR and 3GP go through MediaRecorder. After a WAV call the
 * test checks the file's header and size, then the notification that opens CallDetailActivity and
 * the Dropbox upload queued for it.
 */
package com.belvaren.recordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belvaren.recordercall.services.DropboxUploadService;
import com.belvaren.recordercall.services.EventHandleService;
import com.belvaren.recordercall.utils.BlackList;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventHandleServiceTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager phone = shadowOf(
			(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
	/**
	 * Built and started when the test instance is created, so the service is listening before each
	 * test changes the call state.
	 */
	private final ServiceController<EventHandleService> controller = Robolectric
			.buildService(EventHandleService.class).create().startCommand(0, 1);

	/**
	 * Ringing with a number and then going off-hook is an answered incoming call.
	 */
	private void answer(String number) {
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
	}

	/**
	 * Advancing the looper clock before going idle sets the stored duration: hangUp(65) gives
	 * callDuration 65.
	 */
	private ArrayList<CallRec> hangUp(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Runs the main-thread work of saving the recording before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Utils.getRecCallList(ctx, false, true);
	}

	/** The shadow recorder writes no file, so a few bytes stand for the recorded audio. */
	private ShadowMediaRecorder recorder() throws Exception {
		// Reads the service's private "recorder" field, which exists only while a MediaRecorder
		// call is in progress, so this is called after going off-hook.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(
				controller.get(), "recorder"));
		Files.write(Paths.get(recorder.getOutputPath()), new byte[10]);
		return recorder;
	}

	@Test
	public void wavCallIsRecordedNotifiedAndQueued() throws Exception {
		Utils.setPref(ctx, "file_type", "WAV");
		Utils.setPref(ctx, "audio_source", "Voice DownLink");
		Utils.setPref(ctx, "auto_sync", true);
		Utils.setPref(ctx, "dropbox_token", "token");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20); // 20 ms of 8 kHz 16-bit mono
				} catch (InterruptedException e) {
				}
				// A read never returns more than the caller's buffer size.
				return Math.min(size, 320);
			}
		});
		answer("5551234");
		AudioRecord audioRecord = ReflectionHelpers.getField(controller.get(), "audioRecord");
		assertEquals(MediaRecorder.AudioSource.VOICE_DOWNLINK, audioRecord.getAudioSource());
		// Real time lets the recording thread read about five 320-byte chunks, so the file holds
		// audio after its 44-byte header.
		Thread.sleep(100);
		ArrayList<CallRec> recs = hangUp(65);

		assertEquals(1, recs.size());
		assertEquals("5551234", recs.get(0).callDet.callNumber);
		assertEquals(65, recs.get(0).callDet.callDuration);
		assertTrue(recs.get(0).file.getName().endsWith(".wav"));
		byte[] wav = Files.readAllBytes(recs.get(0).file.toPath());
		assertTrue(wav.length > 44);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVE", new String(wav, 8, 4));
		// Offset 40 holds the data chunk size, little-endian. It must equal the file length minus
		// the 44-byte header, so the header is filled in after recording ends.
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));

		Notification n = shadowOf((NotificationManager) ctx.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CallDetailActivity.class.getName(), open.getComponent().getClassName());
		CallRec rec = new Gson().fromJson(open.getStringExtra("call_details"), CallRec.class);
		// The notification's "call_details" extra points at the same stored file.
		assertEquals(recs.get(0).file, rec.file);
		Intent upload = shadowOf(ctx).getNextStartedService();
		assertEquals(DropboxUploadService.class.getName(), upload.getComponent().getClassName());
		// auto_sync plus a token makes the hang-up queue the new file for upload.
		assertTrue(upload.getStringExtra("queue_item").contains(recs.get(0).file.getName()));
	}

	@Test
	public void outgoingAmrAnd3gpCallsGoThroughMediaRecorder() throws Exception {
		// No "file_type" preference is set, so the default AMR format is expected.
		Utils.setPref(ctx, "audio_source", "Voice Call");
		// The outgoing-call broadcast supplies the number; no ringing state comes first.
		ctx.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "5550000"));
		// Delivers the broadcast before the call goes off-hook.
		shadowOf(Looper.getMainLooper()).idle();
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowMediaRecorder recorder = recorder();
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		ArrayList<CallRec> recs = hangUp(3);
		assertEquals("5550000", recs.get(0).callDet.callNumber);
		assertTrue(recs.get(0).file.getName().endsWith(".amr"));

		Utils.setPref(ctx, "file_type", "3GP");
		Utils.setPref(ctx, "audio_source", "Voice UpLink");
		answer("5551234");
		recorder = recorder();
		assertEquals(MediaRecorder.AudioSource.VOICE_UPLINK, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		// Destroying the service during the 3GP call releases the recorder and still saves the
		// recording under the answered number.
		controller.destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(Utils.getRecCallList(ctx, false, true).get(0).file.getName().endsWith("_5551234.3gp"));
	}

	@Test
	public void ignoredCallsAreNotRecorded() {
		Utils.setPref(ctx, "file_type", "WAV");
		Utils.setPref(ctx, "def_mode", "Ignore All");
		answer("5551234");
		assertTrue(hangUp(5).isEmpty());

		Utils.setPref(ctx, "def_mode", "Record All");
		// The entry is written with a dash yet blocks "5551234", so numbers are matched with the
		// dash removed.
		Utils.addToBlackList(ctx, new BlackList(ctx, "555-1234"));
		answer("5551234");
		assertTrue(hangUp(5).isEmpty());

		Utils.setPref(ctx, "def_mode", "Ignore Contacts");
		// Ann's number is now a known contact, which "Ignore Contacts" skips.
		FakeContacts.register().add("Ann", "5559876");
		answer("5559876");
		assertTrue(hangUp(5).isEmpty());
	}
}
