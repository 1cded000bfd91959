/*
 * Screen that decodes the image file named by the PhotoFile extra into an image view, with a back
 * area that closes it.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.Log;

/**
 * Shows one saved photo. Extras: "Mode", "Position" (a String) and "PhotoFile" (the file path).
 */
public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode and Position are only logged; they do not change what is shown.
		Log.d("ImageViewer", "## onCreate ... " + getIntent().getStringExtra("Mode") + " " + getIntent().getStringExtra("Position"));

		setContentView(R.layout.image_viewer);

		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String photoFile = getIntent().getStringExtra("PhotoFile");
		ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		// The file is decoded at full size. If the path is missing or unreadable, decodeFile gives
		// null and the view shows no image.
		ivPhoto.setImageBitmap(BitmapFactory.decodeFile(photoFile));
	}
}
