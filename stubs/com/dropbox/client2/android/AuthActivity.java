// Stand-in for the Dropbox SDK: sign-in completes at once with a fresh token, kept here until the
// session picks it up (AndroidAuthSession.finishAuthentication).
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
	static String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = UUID.randomUUID().toString();
		finish();
	}
}
