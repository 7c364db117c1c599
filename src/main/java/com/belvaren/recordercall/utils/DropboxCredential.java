/*
 * Saves a Dropbox session's OAuth2 token into the default preferences under "dropbox_token", where
 * DropboxUtil.init reads it back.
 */
package com.belvaren.recordercall.utils;

import android.content.Context;

import com.dropbox.client2.android.AndroidAuthSession;

public class DropboxCredential {
	private final Context context;

	public DropboxCredential(Context context) {
		this.context = context;
	}

	/** Keeps the session's OAuth2 token for later launches; a null token removes it. */
	public void storeAuth(AndroidAuthSession session) {
		Utils.setPref(context, "dropbox_token", session.getOAuth2AccessToken());
	}
}
