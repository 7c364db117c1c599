// Stand-in for the Dropbox SDK: a session is linked while it holds an OAuth2 token.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
	private String token;

	/**
	 * The key pair is ignored here, whereas the Dropbox SDK keeps it for its requests.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
		token = oauth2AccessToken;
	}

	public boolean isLinked() {
		return token != null;
	}

	public void startOAuth2Authentication(Context context) {
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (AuthActivity.result == null) throw new IllegalStateException("No authentication in progress");
		token = AuthActivity.result;
		AuthActivity.result = null;
	}

	public String getOAuth2AccessToken() {
		return token;
	}

	public void unlink() {
		token = null;
	}
}
