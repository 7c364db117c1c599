/*
 * Launcher screen that lists recordings newest first and opens one on tap. onCreate shows the
 * splash, starts the call-watching service when "auto_rec" is on (default true), and wires the
 * list and buttons. Every onResume reloads the list: a worker thread reads the recordings folder
 * and contact names, then the main thread swaps the adapter contents and sends a local
 * "app_update" broadcast.
 */
package com.belvaren.recordercall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvaren.recordercall.services.EventHandleService;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.Utils;

import java.util.ArrayList;

/**
 * Launcher screen: the list of saved recordings, newest first. The splash runs over it while
 * the list loads.
 */
public class MainActivity extends BaseActivity {
	CallListAdapter adapter;
	ListView lvCallList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The splash is started on top of this screen, so the list builds beneath it.
		startActivity(new Intent(this, SplashActivity.class));
		if (Utils.getPref(this, "auto_rec", true)) {
			startService(new Intent(this, EventHandleService.class));
		}
		init();
		initMenu(true);
		initAd(R.id.adLayout);
	}

	private void init() {
		adapter = new CallListAdapter(this);
		lvCallList = (ListView) findViewById(R.id.lvCallList);
		lvCallList.setAdapter(adapter);
		lvCallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), CallDetailActivity.class);
				// The chosen CallRec travels as JSON in "call_details"; CallRec's path adapter
				// keeps its file path intact through the round trip.
				i.putExtra("call_details", new Gson().toJson(adapter.getItem(position)));
				startActivity(i);
			}
		});
		findViewById(R.id.imgReload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadList();
			}
		});
		findViewById(R.id.imgSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up recordings made or deleted while another screen was in front.
		loadList();
	}

	private void loadList() {
		new Thread() {
			public void run() {
				// Reading files and looking up contact names stays off the main thread; only the
				// adapter is changed on the main thread, because views may only be touched there.
				final ArrayList<CallRec> list = Utils.getRecCallList(getActivity(), false, true);
				runOnUiThread(new Runnable() {
					public void run() {
						// Clear followed by addAll replaces the rows, so repeated reloads never
						// duplicate them.
						adapter.clear();
						adapter.addAll(list);
						LocalBroadcastManager.getInstance(getActivity())
								.sendBroadcast(new Intent("app_update"));
					}
				});
			}
		}.start();
	}

	static class CallListAdapter extends ArrayAdapter<CallRec> {
		CallListAdapter(Context context) {
			super(context, R.layout.list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused when Android passes one, so every field is set again
				// below.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
			}
			// Duration is in seconds, so 65 shows as "01:05"; the date pattern gives 12-hour time
			// with AM/PM.
			CallRec rec = getItem(position);
			((TextView) convertView.findViewById(R.id.tvCallName)).setText(rec.title);
			((TextView) convertView.findViewById(R.id.tvCallTime))
					.setText(Utils.format(rec.callDet.callDate, "dd MMM yyyy hh:mm a"));
			((TextView) convertView.findViewById(R.id.tvCallDuration))
					.setText(DateUtils.formatElapsedTime(rec.callDet.callDuration));
			return convertView;
		}
	}
}
