/*
 * Screen that loads a bundled HTML page into a WebView, chosen by the WebUrl extra, with a back
 * area that closes it.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.Log;

/**
 * Shows one of the pages the app ships in assets/pages; the "WebUrl" extra holds the page key
 * ("LegalNotices", "PrivacyPolicy").
 */
public class InAppBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("InAppBrowser", "## onCreate ...");

		setContentView(R.layout.in_app_browser);

		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String page = getIntent().getStringExtra("WebUrl");
		WebView wvPage = (WebView) findViewById(R.id.wvPage);
		wvPage.loadUrl("file:///android_asset/pages/" + page + ".html");
	}
}
