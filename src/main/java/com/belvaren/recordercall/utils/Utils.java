/*
 * Shared helpers over the default shared preferences, the contacts provider and the recordings
 * folder. Settings getters wrap getPref with their defaults; the black list is a JSON string array
 * under "black_list" that every change reads, edits and writes back. Recordings are found by
 * parsing the file names that getRecFile builds, and that parsed list drives the main screen,
 * trimming and notifications.
 */
package com.belvaren.recordercall.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvaren.recordercall.R;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Utils {

	public static boolean getPref(Context context, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
	}

	public static void setPref(Context context, String key, boolean value) {
		// commit writes synchronously, so a read that follows sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getPref(Context context, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
	}

	public static void setPref(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static String getAudioSource(Context context) {
		return getPref(context, "audio_source", "Mic");
	}

	public static String getDefaultMode(Context context) {
		return getPref(context, "def_mode", "Record All");
	}

	public static String getFileType(Context context) {
		return getPref(context, "file_type", "amr");
	}

	public static String getInboxSize(Context context) {
		// Stored as text and parsed to a number by maintainInboxSize.
		return getPref(context, "inbox_size", "20");
	}

	public static boolean getWiFiState(Context context) {
		return getPref(context, "wifi_only", false);
	}

	public static boolean getAutoSyncState(Context context) {
		return getPref(context, "auto_sync", false);
	}

	/**
	 * Returns the display name of the first contact matching the number, or null when none matches
	 * or the lookup throws.
	 */
	public static String getContactName(Context context, String number) {
		String name = null;
		try {
			Cursor cur = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cur.moveToFirst()) {
				name = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
			cur.close();
		} catch (Exception e) {
			Debug.e("Utils", "getContactName: " + e);
		}
		return name;
	}

	public static ArrayList<BlackList> getBlackList(Context context) {
		ArrayList<BlackList> blackLists = new ArrayList<BlackList>();
		for (String number : blackListNumbers(context)) {
			blackLists.add(new BlackList(context, number));
		}
		return blackLists;
	}

	public static ArrayList<String> blackListNumbers(Context context) {
		// Wrapping in a new ArrayList gives a list that add and remove can change; Arrays.asList
		// alone has a fixed size.
		return new ArrayList<String>(Arrays.asList(
				new Gson().fromJson(getPref(context, "black_list", "[]"), String[].class)));
	}

	public static void addToBlackList(Context context, BlackList blackList) {
		ArrayList<String> numbers = blackListNumbers(context);
		// Duplicates are not checked, so the same number can be stored twice.
		numbers.add(blackList.number);
		setPref(context, "black_list", new Gson().toJson(numbers));
	}

	public static void removeFromBlackList(Context context, BlackList blackList) {
		ArrayList<String> numbers = blackListNumbers(context);
		// Removes the first entry equal to the number, so one duplicate would remain.
		numbers.remove(blackList.number);
		setPref(context, "black_list", new Gson().toJson(numbers));
	}

	public static File getRecDir(Context context) {
		// Created on every call, so callers can write into it without checking.
		File dir = new File(context.getExternalFilesDir(null), "recordings");
		dir.mkdirs();
		return dir;
	}

	public static File getRecFile(Context context, CallDet callDet, String ext) {
		// Gives "<date>_<seconds>_<number>.<ext>", for example "1000_65_5550001.amr"; getCallRec
		// parses it back.
		return new File(getRecDir(context), callDet.callDate + "_" + callDet.callDuration + "_"
				+ callDet.callNumber + "." + ext);
	}

	/**
	 * Reads "<callDate ms>_<callDuration s>_<number>.<ext>"; any other name gives null.
	 */
	public static CallRec getCallRec(Context context, File file, boolean withName) {
		String name = file.getName();
		// Splitting at most three ways keeps any underscores in the number inside parts[2]:
		// "1000_65_5550001.amr" gives "1000", "65" and "5550001"; a name without a dot cuts to ""
		// and is rejected.
		String[] parts = name.substring(0, Math.max(name.lastIndexOf('.'), 0)).split("_", 3);
		if (parts.length < 3) {
			return null;
		}
		CallRec callRec = new CallRec();
		try {
			callRec.callDet = new CallDet(parts[2], Long.parseLong(parts[0]), Long.parseLong(parts[1]));
		} catch (NumberFormatException e) {
			return null;
		}
		callRec.file = file;
		// Contact lookup is skipped when withName is false, so the title is then always the
		// number.
		callRec.title = withName ? getContactName(context, parts[2]) : null;
		if (callRec.title == null) {
			callRec.title = parts[2];
		}
		return callRec;
	}

	public static ArrayList<CallRec> getRecCallList(Context context, final boolean oldestFirst, boolean withNames) {
		ArrayList<CallRec> callRecs = new ArrayList<CallRec>();
		// listFiles gives null when the folder can't be read; that case yields an empty list.
		File[] files = getRecDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				CallRec callRec = getCallRec(context, file, withNames);
				if (callRec != null) {
					callRecs.add(callRec);
				}
			}
		}
		Collections.sort(callRecs, new Comparator<CallRec>() {
			@Override
			public int compare(CallRec a, CallRec b) {
				int order = Long.compare(a.callDet.callDate, b.callDet.callDate);
				// Negating the comparison flips the order to newest first.
				return oldestFirst ? order : -order;
			}
		});
		return callRecs;
	}

	public static void maintainInboxSize(Context context) {
		// Oldest first, and without contact lookups since only the files matter here.
		ArrayList<CallRec> callRecs = getRecCallList(context, true, false);
		// With 23 recordings and an inbox size of 20, extra is 3 and the three oldest files are
		// deleted; zero or negative deletes nothing.
		int extra = callRecs.size() - Integer.parseInt(getInboxSize(context));
		for (int i = 0; i < extra; i++) {
			callRecs.get(i).file.delete();
		}
	}

	public static String format(long millis, String pattern) {
		// A new formatter per call, so the method can run from any thread.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Each button's tag holds the Dialog, so the listeners can dismiss it.
	 */
	public static Dialog showDialog(Context context, String title, String message, String positive,
			String negative, View.OnClickListener onPositive, View.OnClickListener onNegative,
			boolean cancelable) {
		// The layout supplies title, message and two text buttons; the window background is made
		// transparent so the layout's own background shows.
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// cancelable decides whether the back key can close the dialog.
		dialog.setCancelable(cancelable);
		((TextView) dialog.findViewById(R.id.dialogtitle)).setText(title);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		TextView btnPositive = (TextView) dialog.findViewById(R.id.dialog_positive);
		btnPositive.setText(positive);
		btnPositive.setTag(dialog);
		btnPositive.setOnClickListener(onPositive);
		TextView btnNegative = (TextView) dialog.findViewById(R.id.dialog_negative);
		btnNegative.setText(negative);
		btnNegative.setTag(dialog);
		btnNegative.setOnClickListener(onNegative);
		dialog.show();
		return dialog;
	}

	/**
	 * Scans all running services for one whose class name equals className exactly.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
