/*
 * Confirmation dialog shown as a full activity. The positive button sends DropboxUploadService a
 * start command with a "cancel" extra and closes; the negative button only closes.
 */
package com.belvaren.recordercall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belvaren.recordercall.services.DropboxUploadService;

public class UploadCancelActivity extends Activity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.custom_alert_dialog);
			// A transparent background leaves only the custom dialog layout visible over the
			// previous screen.
			getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			TextView tvTitle = (TextView) findViewById(R.id.dialogtitle);
			tvTitle.setText("Are you sure?");
			TextView tvMessage = (TextView) findViewById(R.id.message);
			tvMessage
					.setText("Download will be cancelled. Are you sure want to cancel?");
			Button btnYes = (Button) findViewById(R.id.dialog_positive);
			btnYes.setText("Ok");
			btnYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							DropboxUploadService.class);
					// The request reaches the service through startService with the extra
					// "cancel". No result comes back here, and the activity finishes at once.
					intent.putExtra("cancel", "cancel");
					startService(intent);
					finish();
				}
			});
			Button btnNo = (Button) findViewById(R.id.dialog_negative);
			btnNo.setText("Cancel");
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes without contacting the service, so the upload continues.
					finish();
				}
			});
		}

	}
