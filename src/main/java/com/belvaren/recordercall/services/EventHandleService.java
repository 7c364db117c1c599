/*
 * Sticky background service that records phone calls. The call-state listener and the
 * outgoing-call receiver store the other party's number; going off-hook starts a recording into a
 * temporary file when none is running and the settings allow it, and going idle finishes it.
 * Finishing renames the file to a name carrying start time, duration and number, trims old
 * recordings, optionally posts a notification and, with auto sync on and Dropbox linked, hands the
 * file to DropboxUploadService.
 */
package com.belvaren.recordercall.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvaren.recordercall.CallDetailActivity;
import com.belvaren.recordercall.R;
import com.belvaren.recordercall.utils.CallDet;
import com.belvaren.recordercall.utils.Debug;
import com.belvaren.recordercall.utils.DropboxUtil;
import com.belvaren.recordercall.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Follows the call state and records each call that the Default Mode and the black list allow.
 * WAV is 16-bit mono PCM at 8000 Hz read with AudioRecord; AMR and 3GP go through MediaRecorder.
 */
public class EventHandleService extends Service {
	/**
	 * Sample rate in Hz for WAV capture, also written into the WAV header.
	 */
	private static final int RATE = 8000;
	private TelephonyManager telephony;
	private String number, ext;
	/**
	 * start is wall-clock time used in the file name; startClock is monotonic and only measures
	 * duration, so a clock change during a call doesn't skew it.
	 */
	private long start, startClock;
	/**
	 * Non-null exactly while a recording is in progress; both startRecording and stopRecording
	 * rely on it.
	 */
	private File tmp;
	private MediaRecorder recorder;
	private AudioRecord audioRecord;
	private Thread worker;
	/**
	 * Volatile so the reader thread sees the stop flag set from the main thread.
	 */
	private volatile boolean reading;

	private final PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Kept for the off-hook branch and stopRecording, which use the stored number
				// rather than the event's.
				number = incomingNumber;
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK && tmp == null && shouldRecord()) {
				startRecording();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				stopRecording();
				// Cleared only after stopRecording has used it for the file name and notification,
				// so the next call starts without a stale number.
				number = null;
			}
		}
	};

	private final BroadcastReceiver outgoing = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Outgoing calls never ring, so the dialed number arrives here instead.
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		registerReceiver(outgoing, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts the service, and with it the listeners, after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Finishes a call in progress so its file is kept before listening stops.
		stopRecording();
		telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(outgoing);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Checks run in order: "Ignore All" rejects everything, then any black-listed number matching
	 * by PhoneNumberUtils.compare, then "Ignore Contacts" rejects numbers with a contact name; any
	 * other mode records.
	 */
	private boolean shouldRecord() {
		String mode = Utils.getDefaultMode(this);
		if (mode.equals("Ignore All")) {
			return false;
		}
		for (String blocked : Utils.blackListNumbers(this)) {
			if (PhoneNumberUtils.compare(blocked, number)) {
				return false;
			}
		}
		return !(mode.equals("Ignore Contacts") && Utils.getContactName(this, number) != null);
	}

	/**
	 * Maps the stored setting text to a MediaRecorder source; any other text, including the
	 * default "Mic", falls back to the microphone.
	 */
	private int audioSource() {
		switch (Utils.getAudioSource(this)) {
		case "Voice Call":
			return MediaRecorder.AudioSource.VOICE_CALL;
		case "Voice UpLink":
			return MediaRecorder.AudioSource.VOICE_UPLINK;
		case "Voice DownLink":
			return MediaRecorder.AudioSource.VOICE_DOWNLINK;
		default:
			return MediaRecorder.AudioSource.MIC;
		}
	}

	private void startRecording() {
		start = System.currentTimeMillis();
		startClock = SystemClock.elapsedRealtime();
		// The same name is reused for every call; it has no underscores, so getCallRec rejects it
		// and the list never shows it.
		tmp = new File(Utils.getRecDir(this), "recording.part");
		String type = Utils.getFileType(this);
		try {
			if (type.equalsIgnoreCase("WAV")) {
				ext = "wav";
				// At least 4096 bytes even when the device minimum is lower; at 16-bit mono 8000
				// Hz that holds 0.256 s of audio.
				int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), 4096);
				audioRecord = new AudioRecord(audioSource(), RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size);
				final FileOutputStream out = new FileOutputStream(tmp);
				// A header with data size 0 reserves the first 44 bytes; stopRecording rewrites it
				// with the real size.
				out.write(wavHeader(0));
				audioRecord.startRecording();
				reading = true;
				final byte[] buf = new byte[size];
				worker = new Thread() {
					@Override
					public void run() {
						try {
							while (reading) {
								int n = audioRecord.read(buf, 0, buf.length);
								if (n > 0) {
									// Only positive counts are written; negative error codes are
									// skipped and the loop keeps reading until the flag drops.
									out.write(buf, 0, n);
								}
							}
							// The stream is closed on the reader thread after the flag drops, so
							// stopRecording must join before touching the file.
							out.close();
						} catch (Exception e) {
							Debug.e("EventHandleService", "" + e);
						}
					}
				};
				worker.start();
			} else {
				// Anything other than WAV or 3GP records AMR, including the default "amr".
				ext = type.equalsIgnoreCase("3GP") ? "3gp" : "amr";
				recorder = new MediaRecorder();
				recorder.setAudioSource(audioSource());
				recorder.setOutputFormat(ext.equals("3gp") ? MediaRecorder.OutputFormat.THREE_GPP
						: MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(tmp.getPath());
				recorder.prepare();
				recorder.start();
			}
		} catch (Exception e) {
			Debug.e("EventHandleService", "" + e);
			// Clearing tmp marks that no recording runs, so the later idle event does nothing.
			tmp = null;
			recorder = null;
			audioRecord = null;
		}
	}

	private void stopRecording() {
		if (tmp == null) {
			return;
		}
		try {
			if (audioRecord != null) {
				reading = false;
				// Waits until the reader has written its last buffer and closed the file before
				// the header is patched.
				worker.join();
				audioRecord.stop();
				audioRecord.release();
				RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
				// The header is rewritten at offset 0 with the payload size: a 16,044-byte file
				// gives 16,000 data bytes.
				raf.write(wavHeader((int) raf.length() - 44));
				raf.close();
			}
			if (recorder != null) {
				recorder.stop();
				recorder.release();
			}
		} catch (Exception e) {
			Debug.e("EventHandleService", "" + e);
		}
		audioRecord = null;
		recorder = null;
		File file = Utils.getRecFile(this, new CallDet(number, start,
				(SystemClock.elapsedRealtime() - startClock) / 1000), ext);
		// Renaming gives the file the name format that getCallRec parses, so it joins the list.
		tmp.renameTo(file);
		tmp = null;
		// Runs after the rename so the new recording is counted among those kept or trimmed.
		Utils.maintainInboxSize(this);
		if (Utils.getPref(this, "show_notify", true)) {
			notifyRecorded(file);
		}
		if (Utils.getAutoSyncState(this)) {
			DropboxUtil dropboxUtil = new DropboxUtil(this);
			dropboxUtil.init();
			if (dropboxUtil.mApi.getSession().isLinked()) {
				ArrayList<File> queue = new ArrayList<File>();
				queue.add(file);
				// The upload service takes a JSON list of files, here holding just this one.
				startService(new Intent(this, DropboxUploadService.class).putExtra("queue_item",
						new Gson().toJson(queue, new TypeToken<ArrayList<File>>() {
						}.getType())));
			}
		}
	}

	private void notifyRecorded(File file) {
		// The name's hash serves as both notification id and request code, so each recording gets
		// its own notification and its own "call_details" extra.
		int id = file.getName().hashCode();
		Intent intent = new Intent(this, CallDetailActivity.class).putExtra("call_details",
				new Gson().toJson(Utils.getCallRec(this, file, true)));
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Call recorded")
				.setContentText(number).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT)).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
	}

	/**
	 * Builds the 44-byte little-endian PCM WAV header for 16-bit mono at RATE: byte rate 16000,
	 * block align 2, RIFF size 36 plus the data size.
	 */
	private static byte[] wavHeader(int dataSize) {
		return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
				.putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(dataSize).array();
	}
}
