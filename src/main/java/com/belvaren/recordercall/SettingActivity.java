/*
 * Settings screen that shows recording, notification and Dropbox sync options and saves each
 * change straight to preferences through Utils.setPref. init binds every view, fills it from the
 * stored values, then calls initDropbox, whose session link state sets the login row's labels.
 * Picker rows open showSpinner, a list dialog that writes the chosen string both to the row and to
 * a preference key, while checkbox rows save on every state change. Linking Dropbox takes two
 * steps: login starts OAuth, and onResume finishes it when the user comes back to this screen.
 */
package com.belvaren.recordercall;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.android.AndroidAuthSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvaren.recordercall.services.DropboxUploadService;
import com.belvaren.recordercall.services.EventHandleService;
import com.belvaren.recordercall.utils.CallRec;
import com.belvaren.recordercall.utils.DropboxUtil;
import com.belvaren.recordercall.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
	/**
	 * Rows that act as pickers: each shows the stored value as text and opens showSpinner on
	 * click, and showSpinner tells them apart by object identity.
	 */
	TextView spiAudioSource, spiDefaultMode, spiFileType, spiInboxSize;
	/**
	 * Each checkbox mirrors a boolean preference and rewrites it whenever its checked state
	 * changes.
	 */
	CheckBox chkAutoRecording, chkShowNotify, chkWifiOnly, chkAutoSync;
	/**
	 * Created in initDropbox during onCreate, so it is already set when onResume reads its
	 * session.
	 */
	DropboxUtil dropboxUtil;
	TextView tvSettDropLoginKey, tvSettDropLoginDesc;
	ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view in it and
		// findViewById would otherwise return null.
		setContentView(R.layout.settings);
		init();
		initMenu(false);
		initAd(R.id.adLayout);
	}

	@SuppressLint("DefaultLocale")
	private void init() {
		ivBack = (ImageView) findViewById(R.id.imgBackSettings);
	
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitleText);
		tvTitle.setText(R.string.action_settings);
		tvSettDropLoginKey = (TextView) findViewById(R.id.tvSettDropLoginKey);
		tvSettDropLoginDesc = (TextView) findViewById(R.id.tvSettDropLoginDesc);
		spiAudioSource = (TextView) findViewById(R.id.spiAudioSource);
		// The row shows the stored value as is; a pick in showSpinner stores the label itself, for
		// example "Voice Call".
		spiAudioSource.setText(Utils.getAudioSource(getActivity()));
		spiAudioSource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinner(new String[] { "Mic", "Voice Call", "Voice UpLink",
						"Voice DownLink" }, spiAudioSource);
			}
		});
		spiDefaultMode = (TextView) findViewById(R.id.spiDefaultMode);
		spiDefaultMode.setText(Utils.getDefaultMode(getActivity()));
		spiDefaultMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinner(new String[] { "Record All", "Ignore All",
						"Ignore Contacts" }, spiDefaultMode);
			}
		});
		spiFileType = (TextView) findViewById(R.id.spiFileType);
		// The options are upper-case labels, so after a pick the stored value is, for example,
		// "WAV" and is shown unchanged.
		spiFileType.setText(Utils.getFileType(getActivity()).toUpperCase());
		spiFileType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinner(new String[] { "AMR", "3GP", "WAV" }, spiFileType);
			}
		});
		spiInboxSize = (TextView) findViewById(R.id.spiInboxSize);
		spiInboxSize.setText(Utils.getInboxSize(getActivity()));
		spiInboxSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sizes are kept as strings, so picking 20 stores the text "20" under
				// "inbox_size".
				showSpinner(new String[] { "5", "10", "20", "40", "100", "200" },
						spiInboxSize);
			}
		});
		LinearLayout llContactToIgnore = (LinearLayout) findViewById(R.id.llContactToIgnore);
		llContactToIgnore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), BlackListActivity.class);
				startActivity(i);
			}
		});
		chkAutoRecording = (CheckBox) findViewById(R.id.chkAutoRecording);
		// When "auto_rec" has never been saved, the box starts checked.
		chkAutoRecording.setChecked(Utils.getPref(getActivity(), "auto_rec",
				true));
		chkAutoRecording
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.setPref(getActivity(), "auto_rec", isChecked);
						// Turning auto recording off stops EventHandleService at once; turning it
						// on only saves the flag here.
						if (isChecked == false) {
							Intent i = new Intent(getActivity(),
									EventHandleService.class);
							stopService(i);
						}
					}
				});
		chkShowNotify = (CheckBox) findViewById(R.id.chkShowNotidy);
		chkShowNotify
				.setChecked(Utils.getPref(getActivity(), "show_notify", true));
		chkShowNotify
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.setPref(getActivity(), "show_notify", isChecked);
					}
				});
		chkWifiOnly = (CheckBox) findViewById(R.id.chkWifiOnly);
		// The initial state comes from Utils.getWiFiState, while the listener below writes the
		// "wifi_only" key.
		chkWifiOnly.setChecked(Utils.getWiFiState(getActivity()));
		chkWifiOnly
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.setPref(getActivity(), "wifi_only", isChecked);
					}
				});
		
		chkAutoSync = (CheckBox) findViewById(R.id.chkAutoSync);
		chkAutoSync.setChecked(Utils.getAutoSyncState(getActivity()));
		chkAutoSync
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.setPref(getActivity(), "auto_sync", isChecked);
					}
				});
		
		// Runs after the login text views are bound, because initDropbox calls setLoggedIn, which
		// writes to them.
		initDropbox();
	}
	
	public void onClickRecordCall(View v) {
		// setChecked fires the listener set in init when the state flips, so the preference is
		// already saved (and, for auto recording, the service stopped) before this setPref writes
		// the same value again.
		chkAutoRecording.setChecked(!(chkAutoRecording.isChecked()));
		Utils.setPref(getActivity(), "auto_rec",chkAutoRecording.isChecked());
	}
	
	public void onClickAutoSync(View v) {
		// Same toggle pattern as onClickRecordCall, for the "auto_sync" key.
		chkAutoSync.setChecked(!(chkAutoSync.isChecked()));
		Utils.setPref(getActivity(), "auto_sync",chkAutoSync.isChecked());
	}
	
	public void onClickNotify(View v) {
		// Same toggle pattern, for the "show_notify" key.
		chkShowNotify.setChecked(!(chkShowNotify.isChecked()));
		Utils.setPref(getActivity(), "show_notify",chkShowNotify.isChecked());
	}
	
	public void onClickWiFiOnly(View v) {
		// Same toggle pattern, for the "wifi_only" key.
		chkWifiOnly.setChecked(!(chkWifiOnly.isChecked()));
		Utils.setPref(getActivity(), "wifi_only",chkWifiOnly.isChecked());
	}
	
	public void onClickDropboxLogin(View v) {
		// Nothing but a toast happens unless checkAppKeySetup passes; an unlinked session starts
		// OAuth, a linked one asks before unlinking.
		if (checkAppKeySetup()) {
			if (!dropboxUtil.mApi.getSession().isLinked()) {
				login();
			} else {
				Utils.showDialog(getActivity(), "Are you sure?",
						"Dropbox account will be unlinked. Do you want to continue?",
						"Yes", "No", new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both handlers take their Dialog from the clicked view's tag, so
								// the buttons passed by Utils.showDialog must carry it; otherwise
								// the cast fails.
								Dialog dialog = (Dialog) v.getTag();
								dialog.dismiss();
								// Unlinks first, then switches the row back to the login labels.
								dropboxUtil.logOut();
								setLoggedIn(false);
							}

						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								Dialog dialog = (Dialog) v.getTag();
								dialog.dismiss();
							}
						}, false);
			}
		}
	}
	
	public void onClickDropboxSync(View v) {
		// Syncing needs a linked session; otherwise the user only gets a toast.
		if (dropboxUtil.mApi.getSession().isLinked()) {
			// A press while DropboxUploadService is already running is ignored, so no second queue
			// is sent.
			if (!Utils.isServiceRunning(getActivity(),
					DropboxUploadService.class.getName())) {
				// Each recording from getRecCallList (both flags false) adds its File to the
				// queue; with no recordings the JSON is "[]" and the service still starts.
				ArrayList<CallRec> callRecs = Utils.getRecCallList(
						getActivity(), false, false);
				ArrayList<File> callRecsFiles = new ArrayList<File>();
				for (int i = 0; i < callRecs.size(); i++) {
					callRecsFiles.add(callRecs.get(i).file);
				}
				Intent intent = new Intent(getActivity(),
						DropboxUploadService.class);
				// The TypeToken keeps the generic type, so the receiver can parse the JSON back
				// into an ArrayList of File with the same token.
				intent.putExtra(
						"queue_item",
						new Gson().toJson(callRecsFiles,
								new TypeToken<ArrayList<File>>() {
								}.getType()));
				startService(intent);
			}
		} else {
			Toast.makeText(getActivity(),
					"You need to login first", Toast.LENGTH_LONG).show();
		}
	}
	
	private void login() {
		// Leaves this screen for Dropbox authentication; the result is read only in onResume when
		// the user returns.
		dropboxUtil.mApi.getSession().startOAuth2Authentication(getActivity());
	}
	
	private void initDropbox() {
		dropboxUtil = new DropboxUtil(getActivity());
		dropboxUtil.init();
		// The labels match the stored link state at start-up.
		setLoggedIn(dropboxUtil.mApi.getSession().isLinked());

	}
	
	@Override
	public void onResume() {
		super.onResume();

		AndroidAuthSession session = dropboxUtil.mApi.getSession();

		// True only after a successful OAuth round trip. finishAuthentication must run before
		// storeAuth so there is a token to save, and saving it lets later initDropbox calls find
		// the session linked.
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				dropboxUtil.getDropboxCredential().storeAuth(session);
				setLoggedIn(true);
			} catch (IllegalStateException e) {
				showToast("Couldn't authenticate with Dropbox:"
						+ e.getLocalizedMessage());
			}
		}
	}
	
	private void setLoggedIn(boolean loggedIn) {
		if (!loggedIn) {
			tvSettDropLoginKey.setText("Login");
			tvSettDropLoginDesc.setText("Login to Dropbox");
		} else {
			tvSettDropLoginKey.setText("Logout");
			tvSettDropLoginDesc.setText("Logout from Dropbox");
		}
	}
	
	/**
	 * Returns true only when neither constant string starts with "CHANGE" and at least one
	 * activity resolves the db- scheme test URI; every other path shows a toast and returns false.
	 */
	private boolean checkAppKeySetup() {

		// Check to make sure that we have a valid app key
		boolean result = false;
		if ("YOUR_DROPBOX_APP_KEY".startsWith("CHANGE") || "YOUR_DROPBOX_APP_SECRET".startsWith("CHANGE")) {
			showToast("You must apply for an app key and secret from developers.dropbox.com, and add them here before trying it.");

		} else {

			// Check if the app has set up its manifest properly.
			Intent testIntent = new Intent(Intent.ACTION_VIEW);
			String scheme = "db-YOUR_DROPBOX_APP_KEY";
			String uri = scheme + "://" + 1 + "/test";
			testIntent.setData(Uri.parse(uri));
			PackageManager pm = getPackageManager();
			// Zero matches means no activity in the manifest handles the authentication callback
			// scheme.
			if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
				showToast("URL scheme in your app's "
						+ "manifest is not set up correctly. You should have a "
						+ "com.dropbox.client2.android.AuthActivity with the "
						+ "scheme: " + scheme);
			} else {
				result = true;
			}

		}
		return result;
	}
	
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * data and tv are final because the item click listener reads them after this method returns.
	 */
	private void showSpinner(final String[] data, final TextView tv) {
		final Dialog dialog = new Dialog(this);
		final Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.spinner);
		// A transparent window background leaves only the spinner layout's own shape visible.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, data);
		TextView tvTitle = (TextView) window.findViewById(R.id.title);
		// Titles are chosen by reference comparison; a TextView other than the four fields keeps
		// the layout's default title and stores no preference on a pick.
		if (tv == spiAudioSource) {
			tvTitle.setText("Audio Source");
		}
		if (tv == spiDefaultMode) {
			tvTitle.setText("Default Mode");
		}
		if (tv == spiFileType) {
			tvTitle.setText("File Type");
		}
		if (tv == spiInboxSize) {
			tvTitle.setText("Inbox Size");
		}
		ListView lv = (ListView) window.findViewById(R.id.lvEasyRecharge);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapaterview, View view,
					final int position, long id) {
				// Example: tapping position 2 in the file type list closes the dialog, shows "WAV"
				// in the row and saves "WAV" under "file_type".
				dialog.dismiss();
				tv.setText(data[position]);
				if (tv == spiAudioSource) {
					Utils.setPref(getActivity(), "audio_source",
							data[position]);
				}
				if (tv == spiDefaultMode) {
					Utils.setPref(getActivity(), "def_mode", data[position]);
				}
				if (tv == spiFileType) {
					Utils.setPref(getActivity(), "file_type", data[position]);
				}
				
				if (tv == spiInboxSize) {
					Utils.setPref(getActivity(), "inbox_size", data[position]);
				}
				
			}
		});
		dialog.show();
	}
	
}
