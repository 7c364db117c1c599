/*
 * Builds a Dropbox API client whose session starts from the token stored under "dropbox_token",
 * and unlinks it on logout. init must run before mApi is used, since the field stays null until
 * then; without a stored token the session starts unlinked.
 */
package com.belvaren.recordercall.utils;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

public class DropboxUtil {
	public DropboxAPI<AndroidAuthSession> mApi;
	private final Context context;

	public DropboxUtil(Context context) {
		this.context = context;
	}

	public void init() {
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		mApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(appKeys,
				Utils.getPref(context, "dropbox_token", null)));
	}

	public void logOut() {
		mApi.getSession().unlink();
		// The unlinked session has no token, so this clears the stored one.
		getDropboxCredential().storeAuth(mApi.getSession());
	}

	public DropboxCredential getDropboxCredential() {
		return new DropboxCredential(context);
	}
}
