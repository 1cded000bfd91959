/*
 * Runs the app's home screen: it sets up the helper libraries, ads and image loading, copies the
 * facial model files, wires the home tiles to the editing screens and handles launch bookkeeping.
 * onCreate measures the display into static fields, calls each helper's init with the activity,
 * and then either runs initApp at once or waits for the storage permission result (request 2001)
 * to run it. The static mainInstance holds the current activity and is passed as the Context to
 * almost every helper, dialog and background callback, so it is set before any helper init.
 * onResume uses launchCount to tell the first resume from later ones, and a double back press
 * calls exitApp, which schedules a reminder alarm and kills the process.
 */
package com.prinotra.android.YouFace;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeb.sdk.App;
import com.makeup.sdk.NativeAds;
import com.makeup.sdk.Support;
import com.makeup.sdk.Uzu;
import com.makeupcam.sdk.adscenter.HomeAds;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.sdk.cf.Flurry;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.LibNet;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.NewsItem;
import com.prinotra.android.YouFace.libapi.NewsMgr;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.libapi.ResMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * Home activity; most of its state is static and shared with other screens through mainInstance,
 * screenWidth and screenHeight.
 */
public class AppMain extends Activity {

	// #1. Main data/////////
	public static int screenWidth;
	/**
	 * Display size in pixels, filled in onCreate and zero before that; the help tips and promo
	 * dialogs size themselves from these two values.
	 */
	public static int screenHeight;
	/**
	 * Evaluated once when the class loads; the trailing slash lets file names be appended
	 * directly, and initApp creates the folder if it is missing.
	 */
	public static String appFolder = Environment.getExternalStorageDirectory() + "/YouFace/";
	/**
	 * Shared display options built in initApp; null until initApp has run.
	 */
	public static DisplayImageOptions imageOptions;

	/**
	 * When false, Log.init gets true, a beta message is shown, the reminder alarm fires after 30
	 * seconds instead of two days, and showPopup skips its installed-app check.
	 */
	public static  boolean goldVersion = true;
	public List<NewsItem> popups = null;

	//Temp data///////////
	private Bitmap cachedBitmap = null;
	private Bitmap tempBitmap = null;

	/**
	 * The single badge image; showRedSign moves it beside a target view and stores that view as
	 * its tag, and hideRedSign compares against that tag.
	 */
	private ImageView redSignView = null;
	private ImageView newsPromoView;
	/**
	 * Loaded in initApp and null before it; showLoveAppDialog starts it on the dialog's star
	 * image.
	 */
	private Animation twinkleAnimation = null;

	/**
	 * Set in onCreate to the latest created instance, so dialogs, listeners and background threads
	 * can reach the activity without holding their own reference.
	 */
	public static AppMain mainInstance = null;

	static {
		// Runs once when the class is first initialized, before any instance code; if the library
		// cannot be found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("YouFace");
	}

	/**
	 * Counts onResume passes that got through the whole try block; 0 marks the first resume of
	 * this instance and selects the first-launch path.
	 */
	public int launchCount = 0;
	/**
	 * Set by handleFirstLaunch after long offline use; showUpdateDialog then swaps the message and
	 * hides the Update button.
	 */
	public boolean forceUpdate = false;
	/**
	 * 0 means no earlier back press; onKeyDown compares against it for the two-second exit window.
	 */
	private long lastBackPressTime = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * The one loading dialog; showLoading replaces it and hideLoading dismisses it.
	 */
	private Dialog loadingDialog = null;
	////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK hooks run around setContentView, and the native-ad, support and home-ad calls
		// come after it, so the app_main views already exist when they run.
		Uzu.init(this);
		Flurry.getShowBanner(this);
		setContentView(R.layout.app_main);
		NativeAds.showNative(this);
		Support.clickSupport(this);
		HomeAds.init(this);
		Log.d("AppMain", "## onCreate... " + goldVersion);
		// Assigned before Log.init and every helper init below, because each of them receives
		// AppMain.mainInstance; moving this later would hand them null or a previous instance.
		AppMain.mainInstance = this;
		Log.init(!goldVersion, AppMain.mainInstance);

		// Resets per-instance state so the next onResume takes the first-launch path.
		forceUpdate = false;
		popups = null;
		launchCount = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics fills the object with the current display size in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Each helper is fetched with getInstance and then given the activity through its static
		// init, always in that order.
		PrefSave.getInstance();
		PrefSave.init(AppMain.mainInstance);
		AppUtil.getInstance();
		AppUtil.init(AppMain.mainInstance);
		LibNet.init("youface");
		AdsMgr.getInstance();
		AdsMgr.init(AppMain.mainInstance);
		AdsMgr.initGsAds("ADMOB_APP_ID",
				"ADMOB_AD_UNIT_ID_1",
				"ADMOB_AD_UNIT_ID_2"
		);

		// From API 23 on, storage access is granted at runtime: if it is missing, the request goes
		// out with code 2001 and initApp runs later from onRequestPermissionsResult only on a
		// grant. Below API 23 the permission comes with the install, so initApp runs directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
			} else {
				initApp();
			}
		} else {
			initApp();
		}

	}

	public static boolean isGold() {
		return goldVersion;
	}

	/**
	 * Sets up everything that touches storage, so it runs only once the storage permission is
	 * held.
	 */
	public void initApp() {

		// init image-loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(AppMain.mainInstance)
				.memoryCacheExtraOptions(170, 170)
				.diskCacheExtraOptions(256, 256, null)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// The loader must be initialized before any display call; the shared options cache in
		// memory and on disk and decode to RGB_565, which takes 2 bytes per pixel instead of 4.
		ImageLoader.getInstance().init(config);
		AppMain.imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		////////////////////

		SysHelper.init(AppMain.mainInstance, "com.prinotra.android.YouFace");
		// SysHelper.init has to run before this and before NewsMgr.init below, which builds its
		// path from SysHelper.saveFolder.
		SysHelper.createSaveFolder(new String[] {"files", "downloads", "items"});
		BitmapHelper.getInstance();
		BitmapHelper.init(AppMain.mainInstance);
		////////////////////

		// #1. Init the app
		ResMgr.loadHeader(AppMain.mainInstance, com.makeup.sdk.R.string.abc_action_bar_home_description);
		////////////////////

		// #2. Init facebook
		FbMgr.getInstance();
		// Sign-in support is told whether this is the gold build.
		FbMgr.init(AppMain.mainInstance, goldVersion);
		////////////////////

		// #3. Create App folders if needed
		File folderFile = new File(AppMain.appFolder);
		// mkdirs also creates missing parent folders; its boolean result is ignored.
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}
		////////////////////

		// #1. User Interface
		initViews();
		// Removes any reminder alarm left pending by exitApp on the previous exit, so it does not
		// fire while the app is open.
		cancelPushAlarm();

		twinkleAnimation = AnimationUtils.loadAnimation(AppMain.mainInstance, R.anim.twinkle);
		AppShare.getInstance();
		AppShare.init();
		NewsMgr.getInstance();
		// News data lives in the "files" subfolder created by createSaveFolder above.
		NewsMgr.init(SysHelper.saveFolder + "files/");
		////////////////////

		// #2. Import the model data files from asset folder
		String facialDataFolder = getFilesDir().getAbsolutePath();
		prepareFacialData(facialDataFolder, true);

		if (!AppMain.isGold()) {
			Log.showMsg("This is beta version! " + facialDataFolder);
		}

		// Runs last, so the home screen is fully set up before an incoming image is forwarded to
		// MakeupStudio.
		handleIntent();
	}

	/**
	 * Acts only when the intent carries both an action and a MIME type. For example, a plain
	 * launcher start has an action but no type, so nothing happens. An image type with VIEW or
	 * EDIT is forwarded, other image actions are ignored, and any non-image type shows a toast and
	 * finishes the activity.
	 */
	public void handleIntent() {
		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			String mimeType = intent.getType();

			if (action != null && mimeType != null) {
				String msg = "action = " + action + " . mimeType = " + mimeType;

				if (mimeType.startsWith("image/")) {
					if (action.equals(Intent.ACTION_VIEW)) {
						openExternalImage(intent);

					} else if (action.equals(Intent.ACTION_EDIT)) {
						openExternalImage(intent);
					}

				} else {
					Toast.makeText(AppMain.mainInstance, "Action is not supported!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(AppMain.mainInstance, "Error occurred!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the image URI to MakeupStudio through setData with CoMode "EXTERNAL"; a null URI does
	 * nothing, and on an exception this activity finishes after a toast.
	 */
	public void openExternalImage(Intent intent){
		try {
			Uri data = intent.getData();
			if (data != null) {
				Intent newIntent = new Intent(AppMain.mainInstance, MakeupStudio.class);
				newIntent.putExtra("CoMode", "EXTERNAL");
				newIntent.setData(data);
				startActivity(newIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(AppMain.mainInstance, "Error occurred!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Looks up the home views and binds each tile to the screen or dialog it opens; the fonts are
	 * loaded inside their own try, so a missing font asset only leaves the default typeface.
	 */
	public void initViews(){
		redSignView = (ImageView)findViewById(R.id.ivRedSign);

		try {
			TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
			Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/Jester.otf");
			tvHeader.setTypeface(mFont);

			TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
			tvFooter.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf"));
		}catch (Exception ex){
			ex.printStackTrace();
		}
		///

		newsPromoView = (ImageView)findViewById(R.id.ivNewsPromo);

		// The avatar and the More button both open the rate-the-app dialog.
		ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
		ivAvatar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLoveAppDialog();
			}
		});

		ImageButton btMore =  (ImageButton)findViewById(R.id.btMore);
		btMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLoveAppDialog();
			}
		});
		///

		ImageView ivPhotoCosplay = (ImageView)findViewById(R.id.ivPhotoCosplay);
		// The CoMode extra tells MakeupStudio which mode to open: "PH_COSPLAY" here and
		// "PH_MAKEUP" for the makeup tile below.
		ivPhotoCosplay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AppMain.mainInstance, MakeupStudio.class);
				intent.putExtra("CoMode", "PH_COSPLAY");
				startActivity(intent);
			}
		});

		ImageView ivPhotoMakeup = (ImageView)findViewById(R.id.ivPhotoMakeup);
		ivPhotoMakeup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AppMain.mainInstance, MakeupStudio.class);
				intent.putExtra("CoMode", "PH_MAKEUP");
				startActivity(intent);
			}
		});
		///

		ImageView ivGallery = (ImageView)findViewById(R.id.ivGallery);
		// The gallery is opened with Mode "Start".
		ivGallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AppMain.mainInstance, GalleryPhotos.class);
				intent.putExtra("Mode", "Start");
				startActivity(intent);
			}
		});

		ImageView ivSelfieMakeup = (ImageView)findViewById(R.id.ivSelfieMakeup);
		ivSelfieMakeup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openBeautyCamera();
			}
		});

		// Posted 1000 ms later on the main thread so the tiles have been laid out, since
		// showRedSign returns early on zero width. The prefix of AppUtil.getRedSign picks the
		// target: "IAP" gives btMore, "Makeup" the makeup tile and "Cosplay" the cosplay tile.
		// "Random" draws 0 to 2 and maps to the same order, so a draw of 1 marks the makeup tile.
		// Any other prefix leaves id at -1 and shows no badge.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try{
					String redSign = AppUtil.getRedSign();

					int id = -1;
					if(redSign.startsWith("Random")) {
						Random rd = new Random();
						id = rd.nextInt(3);
					}

					if(redSign.startsWith("IAP") || id == 0){
						showRedSign(btMore);
					}
					else if(redSign.startsWith("Makeup") || id == 1){
						showRedSign(ivPhotoMakeup);
					}
					else if(redSign.startsWith("Cosplay") || id == 2){
						showRedSign(ivPhotoCosplay);
					}

				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}, 1000);

	}

	/**
	 * Runs on the UI thread. On API 23 and later, a missing camera permission sends request 2002
	 * and returns, and onRequestPermissionsResult then starts BeautyCamera if it is granted.
	 */
	public void openBeautyCamera(){
		AppMain.mainInstance.runOnUiThread(new Runnable() {
			public void run() {
				// Camera Permission
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
						return;
					}
				}

				Intent intent = new Intent(AppMain.mainInstance, BeautyCamera.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * onPreExecute shows the loading dialog on the UI thread. prepareFiles runs on a worker
	 * thread: it copies frontalface.xml, unzips venus_reg.clm into Venus/ when the xml is missing
	 * or bForced is set, and then hands the folder to NativeFunc. onFilesPrepared hides the
	 * loading dialog and deletes Venus/ on the UI thread. Any exception makes the result false.
	 */
	public void prepareFacialData(final String facialDataFolder, final boolean bForced){
		Log.d("AppMain", "## prepareFacialData... " + facialDataFolder);

		new AsyncTask() {
			// Built once per task from facialDataFolder, and used both for the unzip and for the
			// deletion afterwards.
			final String venusPath = facialDataFolder + "/Venus/";
			@Override
			protected Object doInBackground(Object[] objects) {
				// With the raw AsyncTask type, the array passed to execute arrives here unchanged;
				// execute gets a Void[], so the cast holds, and any other array type would throw
				// ClassCastException.
				return prepareFiles((Void[]) objects);
			}
			@Override
			protected void onPostExecute(Object aBoolean) {
				onFilesPrepared((Boolean) aBoolean);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading...");
			}
			protected Boolean prepareFiles(Void... params) {
				try{
					File xml = null;

					File sampleDir = new File(venusPath);
					if (!sampleDir.exists()) sampleDir.mkdirs();

					// #1. Save frontalface.xml
					xml = new File(facialDataFolder + "/frontalface.xml");
					if(!xml.exists() || bForced) {
						Log.d("AppMain", "- Preparing facial files: " + xml.getAbsolutePath());
						ResMgr.writeToFile("facial_model/" + "frontalface.xml", xml.getAbsolutePath());
						///
						ResMgr.unZipFiles("facial_model/" + "venus_reg.clm", venusPath);
					}

					// Runs even when no files were copied, so the native side always gets the
					// folder path.
					NativeFunc.setCacheFolder(facialDataFolder);

				}catch (Exception ex){
					ex.printStackTrace();
					return false;
				}
				return true;
			}
			protected void onFilesPrepared(Boolean bOk) {
				super.onPostExecute(bOk);
				hideLoading();
				Log.d("AppMain", "# Preparing all facial files DONE!");
				// Runs after setCacheFolder, on both success and failure.
				AppUtil.deletePath(venusPath);
			}
			}.execute(new Void[0]);

	}

	//External functions////
	public void showRedSign(View toView){
		try{
			// A zero width means the target has not been laid out yet, so no position can be
			// computed.
			if(toView.getWidth() <= 0) return;

			int iconSize = AppUtil.dp2Px(15);
			int[] locations = new int[2];
			toView.getLocationOnScreen(locations);

			// Puts the badge's top-right corner at the target's top-right corner, raised by a
			// quarter of its size. For example, a target at (100, 400) with width 200 and a 45 px
			// icon gives margins left 255 and top 389, since 45/4 is 11 in integer math.
			int signX = locations[0] + toView.getWidth();
			int signY = locations[1];

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.setMargins(signX - iconSize, signY - iconSize/4, 0, 0);
			redSignView.setLayoutParams(lp);
			redSignView.setVisibility(View.VISIBLE);
			// The tag records which view is marked, so hideRedSign can tell whether a request
			// concerns this badge.
			redSignView.setTag(toView);

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * A null argument hides the badge unconditionally; otherwise it is hidden only if it currently
	 * marks that view.
	 */
	public void hideRedSign(View toView){
		try{

			if(toView != null) {
				if(toView == redSignView.getTag()) {
					redSignView.setVisibility(View.GONE);
				}
			} else {
				redSignView.setVisibility(View.GONE);
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * NewsMgr chooses the next popup, with checkDate passed through. Gold builds skip it when the
	 * promoted package is already installed. The image is decoded at full size (factor 1), and the
	 * dialog opens only if decoding returned a bitmap.
	 */
	private void showPopup(boolean checkDate){
		try{
			NewsItem aLink = NewsMgr.getNextPopups(checkDate);

			if(aLink != null){
				Log.showMsg("Show PopUp: " + aLink.name + ". Rate: " + aLink.rate);

				if(AppMain.isGold()) {
					if (SysHelper.isAppInstalled(aLink.packageName)) {
						Log.d("AppMain", "App installed! Skipped...");
						return;
					}
				}

				Bitmap bmPopup = BitmapHelper.decodeBitmapFromFile(aLink.imagePath, 1);
				if(bmPopup != null) {
					showPromoDialog(bmPopup, aLink.packageName);
				}
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		Log.d("AppMain", "### onStart().....");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// App.onPause runs after super.onPause, while App.onResume below runs before
		// super.onResume.
		App.onPause();
		Log.d("AppMain", "### onPause().....");
	}

	@Override
	protected void onResume() {
		App.onResume();
		super.onResume();

		Log.d("AppMain", "### onResume().....");

		try {

			// First resume: launch bookkeeping, then, if online, a dated popup and a news config
			// fetch. Later resumes only show a popup without the date check.
			if (launchCount == 0) {
				//First launch
				handleFirstLaunch();
				//Show news popup
				if (AppUtil.hasInternet()) {
					showPopup(true);
					NewsMgr.doGetNewsConfig(0);
				}

			} else {
				if(AppUtil.hasInternet()) {
					showPopup(false);
				}
			}

			/////////////////////////////
			// Ads & interstitials
			/////////////////////////////
			ViewGroup nativeAdsLayout = (ViewGroup)findViewById(R.id.adsNativeLayout);
			// Ads are refreshed on every resume, whether or not initApp has run yet.
			AdsMgr.showNativeAdMedia(mainInstance, "ADMOB_NATIVE_AD_UNIT_ID", R.layout.ad_native_media, nativeAdsLayout);

			ViewGroup adsLayout = (ViewGroup)findViewById(R.id.adsLayout);
			AdsMgr.showAdsBanner(AppMain.mainInstance, adsLayout);
			//Interstitial-Ads
			AdsMgr.showResAdsInsters(AppMain.mainInstance);

			// Reached only when nothing above threw; after an exception launchCount stays as it
			// was, so a count of 0 repeats the first-launch path on the next resume.
			launchCount++;

		} catch (Exception ex){
			ex.printStackTrace();
		}

		// The sign-in listener is set again on each resume. After a sign-in it posts the text
		// "Makeup Photo" together with the store link held in dialogTitle.
		FbMgr.setContext(AppMain.mainInstance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {

			@Override
			public void onSignedIn(String username) {
				Toast.makeText(AppMain.mainInstance, "Welcome " + username, Toast.LENGTH_SHORT).show();

				String dialogMsg = "Makeup Photo";
				String dialogTitle = "https://play.google.com/store/apps/details?id=com.prinotra.android.YouFace";
				FbMgr.shareOnWall(dialogMsg, dialogTitle);
			}

			@Override
			public void onError(String error) {
				Toast.makeText(AppMain.mainInstance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(boolean bResult, String strMessage) {
				Toast.makeText(AppMain.mainInstance, strMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2001:
				try {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(AppMain.mainInstance, "Permission granted!", Toast.LENGTH_LONG).show();
						// initApp runs only on a grant; a refusal closes the screen, because
						// storage is needed for setup.
						initApp();

					} else {
						Toast.makeText(AppMain.mainInstance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
						finish();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 2002:
				try {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// A camera grant continues straight into BeautyCamera; a refusal only
						// shows a toast.
						Toast.makeText(AppMain.mainInstance, "Permission granted!", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(AppMain.mainInstance, BeautyCamera.class);
						startActivity(intent);

					} else {
						Toast.makeText(AppMain.mainInstance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("AppMain", "# onActivityResult");
		// Only results with this request code go to FbMgr; all others are ignored, and super is
		// not called.
		if (requestCode == 64206) {
			FbMgr.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The first press shows a toast and records the time; a second press within 2000 ms exits.
		// For example, presses at 10000 and 11500 differ by 1500, so the app exits; a second press
		// at 12500 only toasts again and restarts the window. Returning true consumes the key, so
		// back never finishes the activity by default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final long nowPressedTime = System.currentTimeMillis();

			if (lastBackPressTime > 0 && (nowPressedTime-lastBackPressTime < 2000)) {
				exitApp();

			} else {
				Toast.makeText(AppMain.mainInstance, "Press again to exit", Toast.LENGTH_SHORT).show();
			}

			lastBackPressTime = nowPressedTime;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static so any screen can show it with its own context. Its size is the screen minus 10 dp on
	 * each side and 50 dp top and bottom; at density 3 on a 1080x1920 screen that is 1020x1620.
	 */
	public static void showHelpTipsDialog(final Context mContext) {
		Log.d("AppMain", "## showTipsDialog ... ");

		final Dialog dialog = new Dialog(mContext, R.style.dialog_style);
		dialog.setContentView(R.layout.help_tips_dialog);

		Button btnTopX = (Button)dialog.findViewById(R.id.btTopX);
		btnTopX.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		int margin1 = AppUtil.dp2Px(10);
		int margin2 = AppUtil.dp2Px(50);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = screenWidth - margin1 * 2;
		lp.height = screenHeight - margin2 * 2;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	/**
	 * Keeps three stored counters: App_Offline_Count counts consecutive offline first launches and
	 * is reset when online, App_ShowForce_Count grows once per offline launch from the 20th on,
	 * and App_Launch_Total counts all launches.
	 */
	public void handleFirstLaunch() {

		Log.d("AppMain", "## doActionFirstLaunch... ");
		try {
			cancelPushAlarm();

			int offlineCount = PrefSave.getInt("App_Offline_Count", 0);
			int counter = PrefSave.getInt("App_ShowForce_Count", 0);
			// Stored as an int and widened to long here, then narrowed back when saved.
			long totalLaunch = PrefSave.getInt("App_Launch_Total", 0);
			long now = System.currentTimeMillis();
			// When no install time is stored the default is now, which also lets the equality test
			// below detect the first run.
			long installTime = PrefSave.getLong("App_Install_Time", now);
			long daysInstall = (now - installTime) / 1000 / 86400;

			if (!AppUtil.hasInternet()) {
				offlineCount++;

			} else {
				if (totalLaunch <= 0) {
					// The second argument is true only when no launch has been counted yet.
					LibNet.logLaunchApp(offlineCount, true);

				} else {
					LibNet.logLaunchApp(offlineCount, false);
				}
				offlineCount = 0;
				counter = 0;
			}

			totalLaunch++;
			PrefSave.setInt("App_Launch_Total", (int) totalLaunch);
			PrefSave.setInt("App_Offline_Count", offlineCount);

			// Trace: on the 20th consecutive offline launch offlineCount is 20 and counter becomes
			// 1; by the 24th, counter reaches 5 and forceUpdate is set. From the 20th offline
			// launch on, the update dialog appears every time, in its forced form from the 24th
			// on.
			if (offlineCount >= 20 && !AppUtil.hasInternet()) {
				counter += 1;
			}
			PrefSave.setInt("App_ShowForce_Count", counter);

			// True only when the key was absent, so the install time is saved once and then kept.
			if (installTime == now) {
				PrefSave.setLong("App_Install_Time", now);
			}

			if (offlineCount >= 20) {
				if (counter >= 5) {
					forceUpdate = true;
				}
				showUpdateDialog();

			} else {
				if (AppUtil.hasInternet()) {
					// Online only: every 15th launch opens the rate dialog, otherwise every 7th
					// checks for a new version. Launch 105 is a multiple of both, so it shows only
					// the rate dialog.
					if (totalLaunch % 15 == 0) {
						showLoveAppDialog();

					} else if (totalLaunch % 7 == 0) {
						checkNewVersion();
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a PendingIntent with the same request code 12345 and the same target as
	 * schedulePushAlarm, so cancel matches the pending alarm; extras play no part in that match.
	 */
	public void cancelPushAlarm() {
		try {
			Intent intent2 = new Intent(AppMain.mainInstance, PushReceiver.class);
			PendingIntent sender2 = PendingIntent.getBroadcast(AppMain.mainInstance, 12345, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am2 = (AlarmManager) AppMain.mainInstance.getSystemService(AppMain.mainInstance.ALARM_SERVICE);
			am2.cancel(sender2);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void schedulePushAlarm() {
		// The delay is in seconds: 172800 is two days, and it is multiplied by 1000 when the alarm
		// is set.
		long delay = 60 * 60 * 24 * 2;
		if(!AppMain.isGold()){
			delay = 30;  // test
		}

		try {
			String[] notifications = {
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Title),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Title_Inverse),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Tooltip),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Menu),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title),
					AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse)
			};

			Random rd = new Random();
			// Picks one of the eight messages at random; nextInt's bound keeps the index inside
			// the array.
			int nIndex = rd.nextInt(notifications.length);
			String msg = notifications[nIndex];

			Intent intent3 = new Intent(AppMain.mainInstance, PushReceiver.class);
			intent3.putExtra("alarm_message", msg);
			PendingIntent sender3 = PendingIntent.getBroadcast(AppMain.mainInstance, 12345, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am3 = (AlarmManager) getSystemService(ALARM_SERVICE);

			// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
			// device; for gold builds the alarm fires 172,800,000 ms from now.
			am3.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * delay), sender3);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The alarm is set first, so it is already registered with the system before killProcess ends
	 * the process; native cleanup and finish also run before the kill.
	 */
	public void exitApp() {
		try {
			schedulePushAlarm();
			NativeFunc.exit();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reuses the shared app_dialog layout: both the close and OK buttons just dismiss it, and the
	 * No and Cancel buttons are hidden.
	 */
	public static void showAlertDialog(final Context mContext, String title, String message) {
		final Dialog dialog = new Dialog(mContext, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);

		TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		Button btnRate = (Button)dialog.findViewById(R.id.btClose);
		btnRate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btOK = (Button)dialog.findViewById(R.id.btOK);
		btOK.setText("Close");
		btOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btNo = (Button)dialog.findViewById(R.id.btNo);
		btNo.setVisibility(View.GONE);
		Button btnCancelAD = (Button)dialog.findViewById(R.id.btCancel);
		btnCancelAD.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Must run on the UI thread because it builds a dialog; OK opens the app's store page after
	 * dismissing.
	 */
	public void showLoveAppDialog() {
		final Dialog dialog = new Dialog(AppMain.mainInstance, R.style.dialog_style);
		dialog.setContentView(R.layout.loveapp_dialog);

		ImageView ivStarLove = (ImageView)dialog.findViewById(R.id.ivStarLove);
		ivStarLove.startAnimation(twinkleAnimation);

		Button btNo = (Button)dialog.findViewById(R.id.btNo);
		btNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btOK = (Button)dialog.findViewById(R.id.btOK);
		btOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
			}
		});

		dialog.show();
	}

	/**
	 * Not cancelable, so back cannot close it. In the normal form, Update dismisses it and shows a
	 * toast that depends on connectivity. In the forced form, OK is hidden and Quit, which
	 * finishes the activity, is the only way out.
	 */
	public void showUpdateDialog() {
		String message = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?";
		if (forceUpdate) {
			message = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";
		}
		final Dialog dialog = new Dialog(AppMain.mainInstance, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		dialog.setCancelable(false);

		TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(" Checking for Update");

		TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		Button btnRate = (Button)dialog.findViewById(R.id.btClose);
		btnRate.setVisibility(View.GONE);

		if (!forceUpdate) {
			Button btOK = (Button)dialog.findViewById(R.id.btOK);
			btOK.setText("Update");
			btOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					if (!AppUtil.hasInternet()) {
						Toast.makeText(AppMain.mainInstance, "Not Internet connection", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AppMain.mainInstance, "Updated Successfully!", Toast.LENGTH_LONG).show();
					}
				}
			});

		} else {
			// In the forced case the OK button is hidden, whatever the local variable is called.
			Button btnNo = (Button)dialog.findViewById(R.id.btOK);
			btnNo.setVisibility(View.GONE);
		}

		Button btnNo = (Button)dialog.findViewById(R.id.btNo);
		btnNo.setText("Quit");
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnCancelAD = (Button)dialog.findViewById(R.id.btCancel);
		btnCancelAD.setVisibility(View.GONE);
		dialog.show();
	}

	public void showNewVersionDialog(String message, final String linkStore, String forced) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);

		TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("New version");

		TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		Button btnRate = (Button) dialog.findViewById(R.id.btClose);
		btnRate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btOK = (Button)dialog.findViewById(R.id.btOK);
		btOK.setText("Update");
		btOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (linkStore.startsWith("http://")) {
					SysHelper.openBrowser(linkStore);

				} else if (linkStore.startsWith("market://")) {
					SysHelper.openMarketStore(linkStore);

				} else {
					SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
				}
				dialog.dismiss();
			}
		});

		Button btnNo = (Button)dialog.findViewById(R.id.btNo);
		Button btnCancelAD = (Button) dialog.findViewById(R.id.btCancel);
		btnCancelAD.setVisibility(View.GONE);

		if (forced.equals("1")) {
			btnRate.setVisibility(View.GONE);

			btnNo.setText("Quit");
			btnNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		} else {
			btnNo.setText("Later");
			btnNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		dialog.show();
	}

	/**
	 * The version check runs on a plain worker thread. A null result or fewer than three entries
	 * shows nothing; otherwise entries 0, 1 and 2 become the message, the link and the forced
	 * flag, and the dialog is posted to the UI thread.
	 */
	public void checkNewVersion() {
		Log.d("AppMain", "## doCheckNewVersion... ");

		new Thread() {
			public void run() {
				final List<String> info = LibNet.doCheckNewVersion();

				if (info == null || info.size() < 3) return;

				AppMain.mainInstance.runOnUiThread(new Runnable() {
					public void run() {
						AppMain.mainInstance.showNewVersionDialog(info.get(0), info.get(1), info.get(2));
					}
				});
			}
		}.start();
	}

	//X-Promo
	public void showPromoDialog(final Bitmap bmPromo, final String packageName) {
		Log.d("AppMain", "## showXPromoApp ... ");

		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);

			LayoutInflater inflater = (LayoutInflater)AppMain.mainInstance.getSystemService(AppMain.mainInstance.LAYOUT_INFLATER_SERVICE);
			ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.xpromo_dialog, null);

			// Fits the promo image into the screen minus margins, keeping its aspect ratio. With
			// 960x1620 available, a 600x800 image scales by 2.025 to width 1215, which is too
			// wide, so it is scaled by 1.6 instead to 960x1280. A 400x800 image gives 810, which
			// fits, so it is shown at 810x1620.
			int maxWidth = AppMain.screenWidth - AppUtil.dp2Px(40);
			int maxHeight = AppMain.screenHeight - AppUtil.dp2Px(100);

			int resWidth = maxWidth;
			int resHeight = maxHeight;

			// Fit the promo image into the available area, keeping its aspect ratio
			float r = (float) maxHeight / bmPromo.getHeight();
			int newWidth = (int)(bmPromo.getWidth() * r);

			if (newWidth > maxWidth) {
				r = (float) maxWidth / bmPromo.getWidth();
				resHeight = (int) (bmPromo.getHeight() * r);

			} else {
				resWidth = newWidth;
			}

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(resWidth, resHeight);
			dialog.addContentView(dialogLayout, params);

			Button btnRate = (Button)dialog.findViewById(R.id.btClose);
			btnRate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The bitmap is recycled before dismissing; it cannot be drawn again
					// afterwards, so each dialog needs a freshly decoded bitmap.
					bmPromo.recycle();
					dialog.dismiss();
				}
			});

			ImageView ivPromo = (ImageView)dialog.findViewById(R.id.ivPromo);
			ivPromo.setImageBitmap(bmPromo);

			ivPromo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bmPromo.recycle();
					dialog.dismiss();

					// Tapping the image opens the store page for the promoted package.
					String url = "market://details?id=" + packageName;
					SysHelper.openMarketStore(url);
				}
			});
			dialog.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showLoading(String message) {
		try {
			// A dialog that is still showing is dismissed before the reference is replaced, so it
			// is not left on screen with nothing pointing to it.
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			loadingDialog = new Dialog(mainInstance, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);

			// Not cancelable, so only hideLoading can close it.
			loadingDialog.setCancelable(false);
			loadingDialog.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void hideLoading() {
		// Does nothing if no loading dialog was ever created; the reference is kept after
		// dismissing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
