/*
 * Shows the picture files from the app folder as a thumbnail grid and lets the user view, share or
 * delete each one. onCreate sizes the thumbnails, wires the grid listeners, then starts a
 * background load that swaps the static photos list and attaches a fresh PhotoAdapter once it
 * finishes. The adapter, click handlers and delete flow all index into that same static list by
 * grid position, so any removal must also notify the adapter. Menus and dialogs reach the activity
 * through the static instance field, set during onCreate.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeb.core.App;
import com.makeup.sdk.BannerAds;
import com.makeup.sdk.Uzu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.PhotoItem;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity {
	// UI Vars
	private Dialog dialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set in onCreate and used as the Context by listeners, dialogs and FbMgr; it stays pointing
	 * at the most recently created screen.
	 */
	public static GalleryPhotos instance;
	
	public GridView gridView;
	public PhotoAdapter adapter = null;
	/**
	 * Static and replaced wholesale by the background loader; the adapter reads it on every call,
	 * so getCount and getView always follow the current list.
	 */
	public static List<PhotoItem> photos = new ArrayList<PhotoItem>();
	
	/**
	 * Derived in onCreate and applied to every grid cell in getView.
	 */
	public int thumbWidth, thumbHeight;
	
	public static String TAG = "GalleryPhotos";
	public void onCreate(Bundle b) {
		Uzu.loadAndShow(this,"GalleryPhotos");

		super.onCreate(b);
		setContentView(R.layout.gallery_photos);
		BannerAds.loadBanner(this);
		
		instance = this;
		
		// Three columns share the width left after 60dp of margins; for example, if screenWidth is
		// 1080 and dp2Px(60) returns 180, each thumbnail is (1080-180)/3 = 300 wide and 300*4/3 =
		// 400 tall.
		thumbWidth = (AppMain.screenWidth - AppUtil.dp2Px(60))/3;
		thumbHeight = thumbWidth * 4 / 3;
		
		FbMgr.setContext(instance);
		
  	  	initLayout();
  	  	
  	  	// Runs after initLayout because the loader's completion step attaches its adapter to
  	  	// gridView.
  	  	loadGalleryPhotos2();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Init Layout
	private void initLayout() {
		Log.d(TAG, "## initLayout... ");
		
		// Back button
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Close button
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position outside the list makes the lookup throw, and the tap is then dropped
				// silently.
				try {
					String path = photos.get(position).getPath();
					openViewer(position, path);
				} catch (Exception e) {
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showShareMenu(view, position);
				// Returning true consumes the long press, so no ordinary item click fires as well.
				return true;
			}
		});
	}
	
	public void openViewer(int position, String path) {
		try {
			Intent intent = new Intent(instance, ImageViewer.class);
			intent.putExtra("Mode", _ModeGallery);
			// The position travels as a String extra, so the receiver must read it with
			// getStringExtra.
			intent.putExtra("Position", String.valueOf(position));
			intent.putExtra("PhotoFile", path);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "### onStart().....");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		App.onPause();
		Log.d(TAG, "### onPause().....");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A photo load still running finds the dialog gone and leaves it be.
		hideProgress();
	}
	@Override
	protected void onResume() {
		super.onResume();
		App.onResume();
		Log.d(TAG, "### onResume().....");
		ViewGroup adsLayout = (ViewGroup)findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		// Both ad calls run on every resume, not only on first creation.
		AdsMgr.showAdsInsters(instance);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Back Key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back closes the screen outright; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	public static final String _ModeGallery = "Gallery";
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	public void loadGalleryPhotos2() {
		Log.d(TAG, "## loadGalleryPhotos().....");
		
		// The task runs in three steps: onPreExecute shows the spinner on the UI thread, the file
		// scan runs off it, and onPostExecute builds the adapter back on the UI thread.
		AsyncTask loader = new AsyncTask() {
			protected Object doInBackground(Object[] params) {
				return loadInBackground((String[]) params);
			}

			protected void onPostExecute(Object result) {
				applyResult((Bitmap) result);
			}

			protected void onPreExecute() {
				showProgress("Loading...   ");
			}

			protected Bitmap loadInBackground(String... arg0) {
				System.gc();
				
				// Replacing the static list here, off the UI thread, is safe only because the new
				// adapter is attached afterwards in applyResult.
				photos = AppUtil.getPicFiles(AppMain.appFolder);
				
				// The result carries no bitmap; finishing the task is itself the signal that
				// applyResult acts on.
				return null;
			}

			protected void applyResult(Bitmap bmp) {
				hideProgress();

				// A new adapter is created for each load rather than notifying the old one.
				adapter = new PhotoAdapter(instance);
				gridView.setAdapter(adapter);
			}
		};
		loader.execute(new String[] {""});
	}
	
	public void refreshMediaStore(String photoPath) {
		try {
			// From API 14 the file is rescanned, and the content URI the scanner reports is
			// deleted through the resolver; older releases get an ACTION_MEDIA_MOUNTED broadcast
			// for the path instead.
			if (Build.VERSION.SDK_INT >= 14) {
				MediaScannerConnection.scanFile(instance, new String[] {photoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						if(uri != null) {
							instance.getContentResolver().delete(uri, null, null);
						}
					}
				});
			} else 
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + photoPath)));
		} catch (Exception e) {
		}
	}
	
	public void showDeleteDialog2(final int position) {
		Log.d(TAG, "## showDeleteDialog().....");
		
		final Dialog dialog = new Dialog(instance, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		
		TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Delete photo?");
		
		TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
		tvMessage.setText("Are you sure to delete this photo ?");
		tvMessage.setGravity(Gravity.LEFT);
		
		Button btClose = (Button)dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btOK = (Button)dialog.findViewById(R.id.btOK);
		btOK.setVisibility(View.VISIBLE);
		btOK.setText("Yes");
		btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// The path is read again at confirm time from the position captured when the
					// menu opened.
					String path = photos.get(position).getPath();
					File f = new File(path);
					// A failed delete counts as an error only if the file still exists; a file
					// already gone is treated as deleted.
					if (!f.delete() && f.exists()) throw new IOException("Not deleted: " + path);
					// The item leaves the list before notifyDataSetChanged so the adapter's count
					// matches what the grid redraws.
					photos.remove(position);
					adapter.notifyDataSetChanged();
					refreshMediaStore(path);
					
					Toast.makeText(instance, "Deleted", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					// Every failure, including an index that no longer exists, ends here with a
					// generic toast and leaves the list unchanged.
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button btNo = (Button)dialog.findViewById(R.id.btNo);
		// The shared dialog layout has both No and Cancel buttons; this screen shows only Cancel.
		btNo.setVisibility(View.GONE);
		Button btCancel = (Button)dialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.VISIBLE);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	protected void showShareMenu(View anchor, final int position) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.menu_share_photo);
		dialog.setCanceledOnTouchOutside(true);
		
		// Captured once, so the view, Instagram, Facebook and More actions use the path as it was
		// when the menu opened.
		final String path = photos.get(position).getPath();
		
		dialog.findViewById(R.id.vDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog is a separate Dialog, so closing this menu afterwards
				// does not close it.
				showDeleteDialog2(position);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.vView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openViewer(position, path);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.vInsta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SysHelper.shareToInstagram(instance, path);
			}
		});
		dialog.findViewById(R.id.vGPlus).setVisibility(View.GONE);
		View vFb = dialog.findViewById(R.id.vFacebook);
		vFb.setVisibility(View.VISIBLE);
		vFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				try {
					// Posting happens only with an active Facebook sign-in; otherwise the user is
					// told to log in.
					if (FbMgr.isSignedIn()) FbMgr.postPhotoToWall(path, "Makeup Photo");
					else Toast.makeText(instance, "Please login Facebook!", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		dialog.findViewById(R.id.vMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, path);
				dialog.dismiss();
			}
		});
		
		Button btClose = (Button)dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Window window = dialog.getWindow();
		
		// Place the menu at the touched item
		WindowManager.LayoutParams wlp = window.getAttributes();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// With LEFT|TOP gravity, x and y become offsets from the screen's top-left corner, so the
		// menu opens at the pressed cell's on-screen coordinates.
		wlp.gravity = Gravity.LEFT | Gravity.TOP;     
		wlp.x = location[0];     
		wlp.y = location[1];
		
		dialog.show();
	}
	
	public void showProgress(String msg) {
		// An existing dialog is reused only while it is still showing; otherwise a new one is
		// built, so a repeat call just changes the message.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	public void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
		// Cleared even when already null, so the next showProgress always builds a fresh dialog.
		progressDialog = null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	public class PhotoAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Toggles the overlay box on every cell; it starts hidden.
		 */
		public boolean showBox = false;

		public PhotoAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Thumbnails are cached in memory only, never on disk, and RGB_565 stores two bytes
			// per pixel instead of four for ARGB_8888.
			displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}

		public int getCount() {
			// Reads the static list directly, so it must change only on the UI thread together
			// with notifyDataSetChanged.
			return photos.size();
		}

		public Object getItem(int position) {
			return getPath(position);
		}

		public String getPath(int position) {
			return photos.get(position).getPath();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View vg = null;
			ViewHolder holder;

			// New cells are inflated at the fixed thumbnail size and keep their child views in a
			// ViewHolder tag; recycled cells reuse that holder and skip the findViewById lookups.
			if (convertView == null) {
				vg = inflater.inflate(R.layout.gallery_item_shadow, null);
				vg.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbHeight));

				holder = new ViewHolder();
				holder.photoView = (ImageView) vg.findViewById(R.id.ivPhoto);
				holder.boxView = (ImageView) vg.findViewById(R.id.ivBox);
				holder.progressBar = (ProgressBar) vg.findViewById(R.id.prgBar);
				vg.setTag(holder);
			} else {
				vg = convertView;
				holder = (ViewHolder) vg.getTag();
			}

			// Tagged with the current position so the recycled image view records which item it
			// now shows.
			holder.photoView.setTag(position);

			// Check if the photo is picked
			if (showBox) holder.boxView.setVisibility(View.VISIBLE);
			else holder.boxView.setVisibility(View.GONE);

			final String path = photos.get(position).getPath();
			
			// The listener uses this final copy so the callbacks update the holder bound when the
			// load was requested.
			final ViewHolder captured = holder;
			ImageLoader.getInstance().displayImage("file://" + path, holder.photoView, displayOptions,  new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String uri, View view) {
					super.onLoadingStarted(uri, view);
					
					captured.progressBar.setVisibility(View.VISIBLE);
					// Clearing the image hides the photo a recycled cell showed before, while the
					// spinner covers the wait.
					captured.photoView.setImageDrawable(null);
				}

				@Override
				public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
					captured.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String uri, View view, FailReason failReason) {
					// A failed load only hides the spinner, so the cell stays empty.
					captured.progressBar.setVisibility(View.GONE);
				}
			});
			
			return vg;
		}

		private LayoutInflater inflater;
		private DisplayImageOptions displayOptions;
	}

	/**
	 * Caches one grid cell's child views so getView can rebind a recycled cell without searching
	 * its layout again.
	 */
	public class ViewHolder {
		ImageView photoView;
		ImageView boxView;
		ProgressBar progressBar;
	}
}
