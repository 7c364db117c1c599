/*
 * Uploads recordings to Dropbox on a single worker thread. Each start either empties the queue on
 * "cancel", refuses when Wi-Fi Only is on and the active network isn't Wi-Fi, or, when the session
 * is linked, appends the JSON list of files from "queue_item" and starts the worker if none runs.
 * The queue, worker and lastStartId are shared between onStartCommand and the worker and are only
 * touched while holding the queue lock.
 */
package com.belvaren.recordercall.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.belvaren.recordercall.R;
import com.belvaren.recordercall.UploadCancelActivity;
import com.belvaren.recordercall.utils.Debug;
import com.belvaren.recordercall.utils.DropboxUtil;
import com.belvaren.recordercall.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Uploads the files of each "queue_item" intent on a worker thread, one at a time, under their
 * own names. A "cancel" intent empties the queue, so the worker stops after the current file.
 */
public class DropboxUploadService extends Service {
	private static final int NOTIFY_ID = 2;
	/**
	 * Also serves as the lock guarding worker, lastStartId and uploaded.
	 */
	private final ArrayList<File> queue = new ArrayList<File>();
	private DropboxUtil dropboxUtil;
	private Thread worker;
	/**
	 * uploaded counts files taken in the current run and is reset when the run ends, so numbering
	 * restarts at 1.
	 */
	private int lastStartId, uploaded;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dropboxUtil = new DropboxUtil(this);
		dropboxUtil.init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (queue) {
			// Recorded so the worker can stop the service with the newest start id.
			lastStartId = startId;
			if (intent.hasExtra("cancel")) {
				queue.clear();
			} else if (Utils.getWiFiState(this) && !isOnWiFi()) {
				Toast.makeText(this, "Wi-Fi Only is on: nothing uploaded without Wi-Fi",
						Toast.LENGTH_LONG).show();
			} else if (dropboxUtil.mApi.getSession().isLinked()) {
				queue.addAll(new Gson().<ArrayList<File>>fromJson(intent.getStringExtra("queue_item"),
						new TypeToken<ArrayList<File>>() {
						}.getType()));
				if (worker == null) {
					worker = new Thread(this::upload);
					worker.start();
				}
			}
			// When no run is active this start left nothing to do, so the service stops at once;
			// an active worker stops it when the queue drains.
			if (worker == null) {
				stopSelf(startId);
			}
		}
		// If the process is killed, the service is not restarted, so files still queued in memory
		// are lost.
		return START_NOT_STICKY;
	}

	private boolean isOnWiFi() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network counts as not on Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void upload() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Tapping the progress notification opens UploadCancelActivity.
		PendingIntent cancel = PendingIntent.getActivity(this, 0, new Intent(this,
				UploadCancelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		while (true) {
			File file;
			String text;
			synchronized (queue) {
				if (queue.isEmpty()) {
					// Under the lock, so a later start either joins this run or starts a new one.
					nm.cancel(NOTIFY_ID);
					worker = null;
					uploaded = 0;
					stopSelf(lastStartId);
					return;
				}
				file = queue.remove(0);
				// The total is files taken so far plus those still waiting: with three queued, the
				// first pass shows "Uploading 1/3"; files added mid-run raise the total.
				text = "Uploading " + (++uploaded) + "/" + (uploaded + queue.size());
			}
			nm.notify(NOTIFY_ID, new Notification.Builder(this)
					.setSmallIcon(R.drawable.dropbox_upload)
					.setContentTitle(getString(R.string.app_name)).setContentText(text)
					.setOngoing(true).setContentIntent(cancel).build());
			try (FileInputStream in = new FileInputStream(file)) {
				// Each file lands at the Dropbox root under its own name, replacing any file
				// already there.
				dropboxUtil.mApi.putFileOverwrite("/" + file.getName(), in, file.length());
			} catch (Exception e) {
				// A failed file is logged and skipped; the loop moves on to the next one.
				Debug.e("DropboxUploadService", "Upload of " + file + " failed: " + e);
			}
		}
	}
}
