// Stand-in for the Dropbox SDK: the app key and secret of a session.
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key, secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
