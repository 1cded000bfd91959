/*
 * Screen showing the version text from SysHelper, with a back area that closes it.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.SysHelper;

/**
 * Shows the app's name and version.
 */
public class AppAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Mode extra is only logged; the screen looks the same whatever it holds.
		Log.d("AppAbout", "## onCreate ... " + getIntent().getStringExtra("Mode"));

		setContentView(R.layout.app_about);

		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		// The text comes straight from SysHelper.appVersion, so whatever that field holds at this
		// point is what shows.
		tvMessage.setText("Version " + SysHelper.appVersion);
	}
}
