/*
 * Hosts the photo makeup and cosplay editor. It loads a photo from intent data, a file path or a
 * picker-and-crop flow, hands it to the native side and runs landmark detection in the background.
 * On success it builds the looks bar. Menu tabs show sections, and section buttons call
 * openEditor, which pushes the current photo to the native side and shows one tool bar. The
 * init*Bar tasks fill barItems off the UI thread, buildItemButtons turns them into thumbnails that
 * feed makeupView, closeEditor pulls the result back with Helpers.nativeGetPhoto, and saveOrShare
 * renders and writes a PNG. Selection state rides on view tags, and the static mode and barEnabled
 * are reset in onCreate.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.makeb.app.App;
import com.makeup.sdk.BannerAds;
import com.makeup.sdk.Uzu;
import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.AnimLib.Direction;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.ResMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;
import com.prinotra.android.YouFace.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeupStudio extends Activity {

	/**
	 * One entry of an items bar. It is either a colour swatch, with label "Color", a color and no
	 * thumb, or a resource file with a path, a decoded thumb and a label cut from the file name.
	 * The locked flag is only set for entries of the looks bar.
	 */
	class BarItem
	{
		public int index; // item position in the bar
		public int color; // Color
		public String label; // label name
		/**
		 * The init*Bar tasks and closeEditor recycle this bitmap before clearing barItems, so it
		 * must not be held anywhere once the bar is rebuilt.
		 */
		public Bitmap thumb; // thumbnail image
		public String path; // resource path
		public boolean locked; // is locked
	}

	// ---------------------------------------
	// cosntants
	public static int mode = 1; // 1:Makeup / 2:Cosplay
	public static boolean autoDetect; // draw detected landmarks on the photo

	/**
	 * Cleared once initMainSubBar has auto-loaded the default makeup look. loadNewPhoto also
	 * clears it up front for an EXTERNAL photo. Being static, it stays cleared for later launches
	 * of this activity in the same process.
	 */
	public static boolean makeupLookPending = true; // to load default makeup look
													// on startup
	public static boolean cosplayLookPending = true; // to load default cosplay look
													// on startup
	public static boolean pendingFlag = false;

	/**
	 * Assigned in onCreate and used as the Context for toasts, dialogs and views built in code.
	 * Being static, it refers to the most recently created instance.
	 */
	public static MakeupStudio instance = null;
	/**
	 * Indexed by editor mode number; openEditor sets an entry once that mode's bar has been
	 * opened, which lets the eyebrow case skip reselecting its default tool. The array is static,
	 * so onCreate clears every entry.
	 */
	public static boolean[] barEnabled = new boolean[50];

	private Button keyPointButton, detailsButton;
	/**
	 * Menu sections plus their tabs. activeSection points at whichever section is currently
	 * visible, and the tab click handlers hide it before showing another.
	 */
	private ViewGroup compareBar, topBar, mainBar, makeupBar, beautyBar, cosplayBar, accessoryBar, looksMenuButton;
	private TextView compareLabel, titleText, valueLabel, labelText;

	private ViewGroup editTopBar, bottomSubBar, rightBar;
	private ViewGroup browBottomBar, eyesBottomBar, lipsBottomBar, hairBottomBar, jewelBottomBar, filterBottomBar,
			decorBottomBar, cosplayBottomBar, effectBottomBar;
	private ImageButton applyButton, cancelButton;
	private SeekBar valueSeekBar;
	private SkinSlider slider;
	private Drawable skinSeekDrawable = null;
	private ViewGroup itemsBar, itemsBox;
	public ViewGroup photoLayout, mainLayout, editorLayout, saveLayout;

	/**
	 * Tells the sign-in listener registered in onResume what to do once sign-in finishes: true
	 * shares the app link, false posts savedPath with comment. The share-app dialog sets it to
	 * true; the share panel's post button sets it to false.
	 */
	private boolean shareOnWallPending = true;
	private String comment = "";
	public String statusText = "";
	/**
	 * Set by saveOrShare just before writing. The share panel buttons read it, so they only have a
	 * file to share after a save.
	 */
	public String savedPath = null; // path to save photo
	public String savedFileName = null; // file name to save photo

	/**
	 * Four x,y pairs, clockwise from the top-left corner. On a 1080 by 1920 screen, for example,
	 * they are 0,0 then 1080,0 then 1080,1920 then 0,1920.
	 */
	private float screenCorners[] = new float[8]; // screen corner points
	/**
	 * editorHeight is the screen height less 90 dp converted to pixels, computed once in onCreate.
	 */
	public int screenWidth = 0, editorHeight = 0;
	public boolean landmarksReady = false;
	/**
	 * Holds the 68 landmark points as x,y pairs in indexes 0 to 135, then the detection rectangle
	 * as left, top, right, bottom in 136 to 139, 140 floats in all. NativeFunc.facialDetect fills
	 * it, and captureSnapshot and cropFaceRegion read fixed indexes directly.
	 */
	public float[] faceLandmarks = new float[68 * 2 + 4];

	private MakeupView makeupView = null;
	private ViewGroup youLookSection = null, decoSection = null, activeSection = null;
	/**
	 * Items of the editor's current items bar. Each init*Bar task recycles the old thumbnails and
	 * refills the list in doInBackground, and buildItemButtons reads it afterwards in
	 * onPostExecute.
	 */
	private List<BarItem> barItems = new ArrayList<BarItem>();

	/**
	 * Both colours are applied as LightingColorFilter multipliers on tab icons, and as text
	 * colours for tab labels and item labels.
	 */
	private final int accentColor = Color.rgb(0xF2, 0x3C, 0x79); // selected tab
	private final int inactiveColor = Color.rgb(0x5C, 0x5C, 0x5C); // unselected tab

	private boolean hasUnsavedChanges = false;
	private Bitmap thumbBitmap = null;
	/**
	 * onMakeupChanged and closeEditor(true) set this flag; showDetails clears it after capturing a
	 * new thumbnail.
	 */
	private boolean detailsCached = true; // true: the details thumbnail must be rebuilt
	/**
	 * Lock overlays created by buildYouLookItems for locked looks; unlockFeatures strips their
	 * backgrounds.
	 */
	private List<ImageView> newBadges = new ArrayList<ImageView>();

	/**
	 * These start as bare names; onCreate prefixes the app's files directory so they become
	 * absolute paths.
	 */
	private String cropFilePath = "cropPhoto";
	private String snapFilePath = "snapPhoto";

	/**
	 * Request codes matched in onActivityResult. They must stay distinct from each other and from
	 * the request code that is routed to FbMgr there.
	 */
	public final int requestPick = 5001;
	public final int requestGallery = 5002;
	public final int requestCrop = 5003;
	public final int requestSnap = 5004;
	public final int requestFile = 5005;

	/**
	 * Kept from the requestPick result until requestFile returns, so that the picked image can
	 * still be loaded directly if PhotoCrop does not return RESULT_OK.
	 */
	private Uri pickedUri = null;
	private ProgressDialog progressDialog = null;
	/**
	 * showLoading replaces this dialog and hideLoading dismisses it, so only the latest loading
	 * dialog is tracked.
	 */
	private Dialog loadingDialog = null;

	// ---------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews looks up views with findViewById.
		setContentView(R.layout.makeup_studio);
		BannerAds.loadBanner(this);

		// instance is set before Helpers.init and before any AsyncTask starts, because all of them
		// use it as the Context.
		instance = this;
		Helpers.Instance();
		Helpers.init(instance);
		AppUtil.changeAppBrightness(instance, 0.6f);

		try {
			// Screen corners taken from AppMain's screen size, in the order top-left, top-right,
			// bottom-right, bottom-left.
			screenCorners[0] = 0.0f; screenCorners[1] = 0.0f;
			screenCorners[2] = AppMain.screenWidth; screenCorners[3] = 0.0f;
			screenCorners[4] = AppMain.screenWidth; screenCorners[5] = AppMain.screenHeight;
			screenCorners[6] = 0.0f; screenCorners[7] = AppMain.screenHeight;

			screenWidth = AppMain.screenWidth;
			editorHeight = AppMain.screenHeight - AppUtil.dp2Px(90);
			// The snap and crop files live in the app's private files directory; startCrop and
			// onActivityResult pass these paths along.
			snapFilePath = getFilesDir().getAbsolutePath() + "/" + snapFilePath ;
			cropFilePath = getFilesDir().getAbsolutePath() + "/" + cropFilePath ;

			// barEnabled is static, so a new launch must start with every editor bar treated as
			// never opened.
			for (int i=0; i<barEnabled.length; i++)
				barEnabled[i] = false;

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			
			// A CoMode of "PH_COSPLAY" switches to mode 2. Any other value, including a missing
			// one, keeps mode 1. "EXTERNAL" only affects how intent data is loaded.
			String coMode = (String)bundle.get("CoMode");
			String filePath = (String)bundle.get("PhotoFile");
			mode = 1;
			if (coMode != null && coMode.equals("PH_COSPLAY"))
				mode = 2;
			
			// Intent data takes priority over the PhotoFile extra; with neither present, the image
			// picker starts the requestPick flow instead.
			Uri fileUri = intent.getData();
			if (fileUri != null) {
				if (coMode != null && coMode.equals("EXTERNAL"))
					loadNewPhoto("EXTERNAL", fileUri);
				else 
					loadNewPhoto(null, fileUri);
			}
			else if (filePath != null)
				loadNewPhoto(filePath, null);
			else
				openImagePicker(requestPick);
			
			// loadNewPhoto and openImagePicker only schedule work, and their results arrive on the
			// UI thread after onCreate returns. By then initViews has created makeupView, which
			// their callbacks use.
			initViews();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------

	public void initViews() {
		Uzu.loadAndShow(this, "MakeupStudio");
		
		photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		saveLayout = (ViewGroup) findViewById(R.id.saveLayout);
		editorLayout = (ViewGroup) findViewById(R.id.editorLayout);

		topBar = (ViewGroup) findViewById(R.id.vTopBar);
		compareBar = (ViewGroup) findViewById(R.id.vCompare);
		mainBar = (ViewGroup) findViewById(R.id.vMainBar);
		makeupBar = (ViewGroup) findViewById(R.id.vMakeupBar);
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		cosplayBar = (ViewGroup) findViewById(R.id.vCosplayBar);
		accessoryBar = (ViewGroup) findViewById(R.id.vAcceBar);
		ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
		TextView tvHeader = (TextView) findViewById(R.id.tvHeader);

		// The header icon and title follow the static mode chosen in onCreate.
		if (mode == 2) {
			ivIcon.setImageResource(R.drawable.icon_cosplay);
			tvHeader.setText("YouFace Cosplay");
		}
		else {
			ivIcon.setImageResource(R.drawable.icon_makeup);
			tvHeader.setText("Makeup Photo");
		}
		// initialize make up view
		makeupView = new MakeupView(MakeupStudio.instance);

		// These three star bitmaps are handed to makeupView; onMakeupChanged later plays the
		// animation that uses them.
		Bitmap[] animBitmaps = new Bitmap[3];
		animBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
		animBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
		animBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
		makeupView.setAnimBitmaps(animBitmaps);

		Bitmap moveImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_dragger);
		makeupView.setMoveIcon(moveImage);

		makeupView.setEtMode(0);
		makeupView.setListener(new PhotoEditView.Listener() {
			@Override
			public void onEditBegin() {
			};

			@Override
			public void onEditEnd() {
			};

			// Each makeup change marks the photo unsaved and the details thumbnail stale, so the
			// next showDetails recaptures it; it also reveals the details button.
			@Override
			public void onMakeupChanged() {
				makeupView.playAnimation(20);
				hasUnsavedChanges = true;
				detailsCached = true;
				detailsButton.setVisibility(View.VISIBLE);
				photoLayout.invalidate();
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		photoLayout.addView(makeupView, params);
		// ---------------------------------------------

		ViewGroup backView = (ViewGroup) findViewById(R.id.vBack);
		// The back tab offers to save only when hasUnsavedChanges is set; otherwise it leaves the
		// activity directly.
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (hasUnsavedChanges)
					showSaveChangeDialog();
				else
					finish();
			}
		});

		ImageButton shareButton = (ImageButton) findViewById(R.id.btShare);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Action 1 makes saveOrShare open the share chooser after writing the file.
				saveOrShare(1);
			}
		});

		ImageButton saveButton = (ImageButton) findViewById(R.id.btSave);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Action 0 makes saveOrShare show the saved panel and dialog after writing the
				// file.
				saveOrShare(0);
			}
		});

		compareLabel = (TextView) findViewById(R.id.tvCompare);
		valueLabel = (TextView) findViewById(R.id.tvShowVal);
		final Button compareButton = (Button) findViewById(R.id.btCompare);
		compareButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing shows the native photo copy 0 with makeupView's own drawing suppressed;
				// releasing restores copy 1 and drawing. Returning true keeps the button receiving
				// the events through to ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					compareLabel.setVisibility(View.VISIBLE);
					compareButton.setBackgroundResource(R.drawable.btn_round_on);

					makeupView.setSkipDraw(true);
					refreshNativePhoto(0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					compareLabel.setVisibility(View.GONE);
					compareButton.setBackgroundResource(R.drawable.btn_round_off);

					makeupView.setSkipDraw(false);
					refreshNativePhoto(1);
				}
				return true;
			}
		});

		detailsButton = (Button) findViewById(R.id.btDetails);
		detailsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 opens the makeup details dialog; any other mode opens the cosplay one.
				boolean isMakeup = (mode == 1);
				showDetails(isMakeup);
			}
		});

		// ---------------------------------------------
		// init Main bar
		initLooksBar();
		initBeautyButtons();
		initDecorButtons();
		initSharePanel();
		initEditorControls();

		// Only one of the makeup or cosplay button groups is wired, and only the matching section
		// layout is used for the mode.
		if (mode == 1) {
			initMakeupButtons();
			initEyeEditButtons();
			initBrowEditButtons();
			initLipEditButtons();
		}
		else {
			initCosplayButtons(); 
			initCosplayEditButtons();
		}
		initSkinEditButtons();
		initJewelEditButtons();
		initHairEditButtons();
		initEffectEditButtons();
	}

	// ---------------------------------------------------------

	public void selectBarTab(ViewGroup newTab) {
		try {
			// mainBar's tag holds the selected tab. Each tab's tag is its ImageView, and that
			// view's tag is its TextView; initLooksBar builds this chain. A tab without the chain
			// throws, and the exception is only logged.
			ViewGroup oldTab = (ViewGroup) mainBar.getTag();
			if (oldTab != null) // main sub bar
			{
				oldTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
				ImageView iv = (ImageView) oldTab.getTag();
				iv.setColorFilter(new LightingColorFilter(inactiveColor, 1));
				TextView tv = (TextView) iv.getTag();
				tv.setTextColor(inactiveColor);
			}

			ImageView iv = (ImageView) newTab.getTag();
			iv.setColorFilter(new LightingColorFilter(accentColor, 1));
			TextView tv = (TextView) iv.getTag();
			tv.setTextColor(accentColor);

			// Storing the new tab on mainBar is what lets the next call restore this tab's
			// inactive colours.
			newTab.setBackgroundResource(com.makeup.sdk.R.id.screen); // seleceted tab
			mainBar.setTag(newTab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initLooksBar() {
		// ----- Looks -----
		looksMenuButton = (ViewGroup) findViewById(R.id.vMbLooks);
		looksMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Tapping the tab whose section is already visible returns early, so the fly-in
				// animation is not replayed.
				if (activeSection != null) {
					if (activeSection == youLookSection)
						return;

					activeSection.setVisibility(View.GONE);
					AnimLib.flyOut(activeSection, 500, Direction.BOTTOM);
				}

				// The looks section is built lazily. initMainSubBar(0) selects this tab and shows
				// the section itself once its thumbnails are loaded.
				if (youLookSection == null)
					initMainSubBar(0);
				else {
					selectBarTab(looksMenuButton);

					activeSection = youLookSection;
					youLookSection.setVisibility(View.VISIBLE);
					AnimLib.flyIn(activeSection, 500, Direction.BOTTOM);
				}
			}
		});

		ImageView iv = (ImageView) findViewById(R.id.ivMbLooks);
		iv.setColorFilter(new LightingColorFilter(inactiveColor, 1));
		// Sets up the tab to icon to label tag chain that selectBarTab walks.
		looksMenuButton.setTag(iv);

		TextView tv = (TextView) findViewById(R.id.tvMbLooks);
		iv.setTag(tv);

		// ----- Makeup -----
		final ViewGroup makeupButton = (ViewGroup) findViewById(R.id.vMbMakeup);
		makeupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// The same tab serves both modes: mode 1 toggles makeupBar with fly-out and fly-in
				// animations; mode 2 toggles cosplayBar, hiding the previous section without
				// flying it out.
				if (mode == 1) {
					// for make up section
					if (activeSection != null) {
						if (activeSection == makeupBar)
							return;

						activeSection.setVisibility(View.GONE);
						AnimLib.flyOut(activeSection, 500, Direction.BOTTOM);
					}
					activeSection = makeupBar;
				} else {
					// for cosplay section
					if (activeSection != null) {
						if (activeSection == cosplayBar)
							return;
						activeSection.setVisibility(View.GONE);
					}
					activeSection = cosplayBar;
				}

				selectBarTab(makeupButton);

				activeSection.setVisibility(View.VISIBLE);
				AnimLib.flyIn(activeSection, 500, Direction.BOTTOM);
			}
		});

		iv = (ImageView) findViewById(R.id.ivMbMakeup);
		iv.setColorFilter(new LightingColorFilter(inactiveColor, 1));
		makeupButton.setTag(iv);

		tv = (TextView) findViewById(R.id.tvMbMakeup);
		iv.setTag(tv);
		// The icon and label are swapped to match the mode; the label text comes from
		// AppUtil.getStringRS.
		if (mode == 2) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mbar_cosplay));
			tv.setText(AppUtil.getStringRS(com.makeup.sdk.R.style.Base_Widget_AppCompat_ActionBar_TabView));
		} else {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mbar_makeup));
			tv.setText(AppUtil.getStringRS(com.makeup.sdk.R.style.Base_Widget_AppCompat_ActionButton_Overflow));
		}

		// ----- Beauty -----
		final ViewGroup beautyButton = (ViewGroup) findViewById(R.id.vMbBeauty);
		beautyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (activeSection != null) {
					if (activeSection == beautyBar)
						return;

					activeSection.setVisibility(View.GONE);
					AnimLib.flyOut(activeSection, 500, Direction.BOTTOM);
				}

				selectBarTab(beautyButton);

				activeSection = beautyBar;
				beautyBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(activeSection, 500, Direction.BOTTOM);
			}
		});

		iv = (ImageView) findViewById(R.id.ivMbBeauty);
		iv.setColorFilter(new LightingColorFilter(inactiveColor, 1));
		beautyButton.setTag(iv);

		tv = (TextView) findViewById(R.id.tvMbBeauty);
		iv.setTag(tv);

		// ----- Accessories -----
		final ViewGroup accessoryButton = (ViewGroup) findViewById(R.id.vMbAcce);
		accessoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (activeSection != null) {
					if (activeSection == accessoryBar)
						return;

					activeSection.setVisibility(View.GONE);
					AnimLib.flyOut(activeSection, 500, Direction.BOTTOM);
				}

				selectBarTab(accessoryButton);
				activeSection = accessoryBar;
				accessoryBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(activeSection, 500, Direction.BOTTOM);
			}
		});

		iv = (ImageView) findViewById(R.id.ivMbAcce);
		iv.setColorFilter(new LightingColorFilter(inactiveColor, 1));
		accessoryButton.setTag(iv);

		tv = (TextView) findViewById(R.id.tvMbAcce);
		iv.setTag(tv);
	}

	public void initMakeupButtons() {
		ViewGroup btnBrow = (ViewGroup) findViewById(R.id.vMkBrow);
		btnBrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// A flag of -1 leaves the choice of starting tool to openEditor's default handling
				// for that mode.
				openEditor(1, -1);
			}
		});

		ViewGroup btnEyes = (ViewGroup) findViewById(R.id.vMkEyes);
		btnEyes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(2, -1);
			}
		});

		ViewGroup btnLips = (ViewGroup) findViewById(R.id.vMkLips);
		btnLips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Lips and blusher share editor mode 3; flag 1 opens lipstick, and flag 3 opens
				// the blusher path inside openEditor.
				openEditor(3, 1);
			}
		});

		ViewGroup btnBlusher = (ViewGroup) findViewById(R.id.vMkBlush);
		btnBlusher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(3, 3);
			}
		});

		final ViewGroup btnHair = (ViewGroup) findViewById(R.id.vMkHair);
		btnHair.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// A locked hair feature opens the share-app dialog instead; unlocking it there, or
				// through a successful share result, changes what isFeatureLocked returns.
				if (isFeatureLocked())
					showShareAppDialog();
				else
					openEditor(4, -1);
			}
		});
		// The background reflects the lock state at build time only; unlockFeatures resets it
		// later.
		if (isFeatureLocked())
			btnHair.setBackgroundResource(com.makeup.sdk.R.id.topPanel);
		else
			btnHair.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

		ViewGroup btnJewel = (ViewGroup) findViewById(R.id.vMkJewel);
		btnJewel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(5, -1);
			}
		});
	}

	public void initDecorButtons() {
		// btnIds, btnModes, titles and labels are parallel arrays read by the same index. Every
		// button opens editor mode 5 with jewel tools 2 to 5, so openEditor goes straight to
		// initJewelBar.
		final int[] btnIds = { R.id.vDcHairBand, R.id.vDcNeckle, R.id.vDcEyeglass, R.id.vDcMagaz };

		final int[] btnModes = { 2, 3, 4, 5 };

		final String titles[] = new String[] { "Hairband", "Neckle", "Eye-Glass", "Magazine Covers" };

		final String labels[] = new String[] { "Hairband Decoration", "Neckle Decoration", "Glass Decoration",
				"Magazine Decoration" };

		for (int i = 0; i < btnIds.length; i++) {
			// A final copy of the loop index lets each listener read its own entry from the
			// arrays.
			final int index = i;

			ViewGroup decor = (ViewGroup) findViewById(btnIds[i]);
			decor.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					titleText.setText(titles[index]);
					labelText.setText(labels[index]);
					// Only the magazine-cover button is subject to the feature lock; the other
					// decorations always open.
					if (btnIds[index] == R.id.vDcMagaz) {
				        if (isFeatureLocked()) 
				        	showShareAppDialog();
				        else 
							openEditor(5, btnModes[index]);
					}
					else 
						openEditor(5, btnModes[index]);
				}
			});

			// The magazine button's background is set to show whether it is locked when the
			// buttons are built.
			if (btnIds[i] == R.id.vDcMagaz) {
		        if (isFeatureLocked()) 
					decor.setBackgroundResource(com.makeup.sdk.R.id.topPanel);
		        else 
		        	decor.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
			}
		}
	}

	public void initCosplayButtons() {
		ViewGroup btnEyesMask = (ViewGroup) findViewById(R.id.vCsEyesMask);
		btnEyesMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Flags 1 to 4 reach selectCosplayTool through openEditor, which highlights the
				// matching sub-tool and fills its bar.
				openEditor(10, 1);
			}
		});

		ViewGroup btnLips = (ViewGroup) findViewById(R.id.vCsMouLips);
		btnLips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(10, 2);
			}
		});

		ViewGroup btnPaint = (ViewGroup) findViewById(R.id.vCsPaint);
		btnPaint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(10, 3);
			}
		});

		ViewGroup btnAnimal = (ViewGroup) findViewById(R.id.vCsAnimal);
		btnAnimal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(10, 4);
			}
		});

		ViewGroup btnHair = (ViewGroup) findViewById(R.id.vCsHair);
		btnHair.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(4, -1);
			}
		});
		
		ViewGroup btnJewel = (ViewGroup) findViewById(R.id.vCsJewel);
		btnJewel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				openEditor(5, -1);
			}
		});
	}

	public void initBeautyButtons() {
		// These buttons all open editor mode 15. btnModes feeds initBeautyBar: 1 smooth, 2 whiten,
		// 4 face shape, 5 slim and 6 blemish, which decide how the slider behaves there.
		final int[] btnIds = { R.id.vBbFaceSmooth, R.id.vBbFaceWhiten, R.id.vBbFaceVLine, R.id.vBbSlim, R.id.vBbBlemish };

		final int[] btnModes = { 1, 2, 4, 5, 6 };

		final String titles[] = new String[] { "Beauty Smooth", "Beauty Whitening", "Face shape", "Beauty Slimming",
				"Blemish Removal" };

		final String labels[] = new String[] { "Slide value to smooth", "Slide value to whiten", "Face shape",
				"Touch & drag to slim", "Drag & drop to remove blemish" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			(findViewById(btnIds[i])).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					titleText.setText(titles[index]);
					labelText.setText(labels[index]);
					openEditor(15, btnModes[index]);
				}
			});
		}

		ViewGroup btnFilter = (ViewGroup) findViewById(R.id.vBbSkFilter);
		btnFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				// Editor mode 16 with tool 2 loads the skin filter thumbnails; tool 3, behind the
				// lock, loads the curve filters.
				openEditor(16, 2);
			}
		});

		final ViewGroup btnCurves = (ViewGroup) findViewById(R.id.vBbCvFilter);
		btnCurves.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (isFeatureLocked()) showShareAppDialog();
				else openEditor(16, 3);
			}
		});
		if (isFeatureLocked())
			btnCurves.setBackgroundResource(com.makeup.sdk.R.id.topPanel);
		else
			btnCurves.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
	}

	public void initEyeEditButtons() {
		final int[] btnIds = { R.id.vEtEyeline, R.id.vEtEyedlid, R.id.vEtEyelash, R.id.vEtEyeshadow, R.id.vEtEyeball,
				R.id.vEtEyeBig };

		// The ids are not in tool order, so eyelid maps to tool 3 and eyelash to tool 2. This
		// matches the indexes selectEyeTool uses.
		final int[] btnModes = { 1, 3, 2, 4, 5, 6 };

		final String labels[] = new String[] { "Eyeliner Makeup", "Double Eyelid", "Eyelash Makeup", "Eyes Shadow",
				"Eyeball Makeup", "Eye Enlarge" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;

			ViewGroup btn = (ViewGroup) findViewById(btnIds[i]);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					labelText.setText(labels[index]);
					// These buttons set the label and rebuild the eyes bar directly; they do not
					// move the bottomSubBar selection highlight as the other sub-tool buttons do.
					initEyesBar(2, btnModes[index]);
				}
			});
		}
	}

	public void initBrowEditButtons() {
		final int[] btnIds = { R.id.vEtBrowTexel, R.id.vEtBrowColor, R.id.vEtBrowClean };

		final int[] btnModes = { 1, 2, 3 };

		final String labels[] = new String[] { "Eyebrow", "Eyebrow Color", "Cleaning" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;

			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);
			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					// bottomSubBar's tag holds the highlighted sub-tool button, so the old
					// highlight is cleared before the new one is marked.
					ViewGroup oldTab = (ViewGroup) bottomSubBar.getTag();
					if (oldTab != null)
						oldTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					titleText.setText(labels[index]);
					// Brow tools are 1 for texture thumbnails, 2 for colour swatches and 3 for
					// cleaning, which loads no items.
					initBrowBar(1, btnModes[index]);
				}
			});
		}
	}

	public void initLipEditButtons() {
		final int[] btnIds = { R.id.vEtLipColor, R.id.vEtTeethWhiten };
		final int[] btnModes = { 1, 2 };
		final String labels[] = new String[] { "Lipstick", "Teeth Whiten" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);

			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					titleText.setText(labels[index]);
					// Lip tool 1 builds colour swatches; tool 2, teeth whitening, loads no items,
					// and initLipsBar then hides the key-point button.
					initLipsBar(3, btnModes[index]);
				}
			});
		}
	}

	public void initJewelEditButtons() {
		final int btnIds[] = new int[] { R.id.vEtJewelEar, R.id.vEtJewelHBand, R.id.vEtJewelNeckle };

		final int btnModes[] = new int[] { 1, 2, 3 };

		final String labels[] = new String[] { "Earrings", "Hair-bands", "Necklets" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);

			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					labelText.setText(labels[index]);
					// Jewel tools 1 to 3 choose the earring, hairband or necklet folders in
					// initJewelBar.
					initJewelBar(5, btnModes[index]);
				}
			});
		}
	}

	public void initHairEditButtons() {
		final int[] btnIds = { R.id.vEtHairStyle, R.id.vEtHairColor };
		final int[] btnModes = { 1, 2 };
		final String labels[] = new String[] { "Hair style", "Hair color" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);

			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					ViewGroup oldTab = (ViewGroup) bottomSubBar.getTag();
					if (oldTab != null)
						oldTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					titleText.setText(labels[index]);
					// Hair tool 1 loads style thumbnails and keeps the skin slider; tool 2 loads
					// colour swatches and switches the slider to a hue background.
					initHairBar(4, btnModes[index]);
				}
			});
		}
	}

	public void initCosplayEditButtons() {
		final int btnIds[] = new int[] { R.id.vEtCospEyes, R.id.vEtCospLips, R.id.vEtCospDraw, R.id.vEtCospHallo };

		final int btnModes[] = new int[] { 1, 2, 3, 4 };

		final String labels[] = new String[] { "Eyes mask", "Lipstick", "Tattoo", "Faceart" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);

			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					ViewGroup oldTab = (ViewGroup) bottomSubBar.getTag();
					if (oldTab != null)
						oldTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					labelText.setText(labels[index]);
					// The cosplay sub-tools call initCosplayBar directly with tools 1 to 4, which
					// are the same numbers selectCosplayTool uses.
					initCosplayBar(10, btnModes[index]);
				}
			});
		}
	}

	public void initEffectEditButtons() {
		final int[] btns = { R.id.vEtEffBlur, R.id.vEtEffOil, R.id.vEtEffDisplace };

		final int[] modes = { 1, 2, 3 };

		final String labels[] = new String[] { "Posterize Effect", "Oil-Painting Effect", "Displace Effect" };

		for (int i = 0; i < btns.length; i++) {
			final int index = i;
			final ViewGroup btn = (ViewGroup) findViewById(btns[i]);

			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(btn);
					btn.setBackgroundResource(com.makeup.sdk.R.id.right);

					labelText.setText(labels[index]);
					// Effects load no items, so the tool is selected synchronously. The Point it
					// returns supplies the slider's starting value in x.
					Point pt = makeupView.selectTool(modes[index]);

					bottomSubBar.setVisibility(View.VISIBLE);
					rightBar.setVisibility(View.VISIBLE);

					slider.setNewProgress(pt.x);
				}
			});
		}

	}

	public void initSkinEditButtons() {
		final int btnIds[] = new int[] { R.id.vEtBeRetouch, R.id.vEtBeFSkin, R.id.vEtBeFCurve };

		final int btnModes[] = new int[] { 1, 2, 3 };

		final String labels[] = new String[] { "Skin Retouch", "Skin Filter", "Curve Filter" };

		for (int i = 0; i < btnIds.length; i++) {
			final int index = i;
			final ViewGroup oneButton = (ViewGroup) findViewById(btnIds[i]);

			oneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClickAd();
					// set selected tab
					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();

					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					bottomSubBar.setTag(oneButton);
					oneButton.setBackgroundResource(com.makeup.sdk.R.id.right);

					labelText.setText(labels[index]);
					// Skin tools go to editor mode 16's filter bar: 1 retouch, 2 skin filter
					// thumbnails and 3 curve filter thumbnails.
					initFilterBar(16, btnModes[index]);
				}
			});
		}
	}

	public void initSharePanel() {
		// share photo panel event
		ImageButton btnBack = (ImageButton) findViewById(R.id.btSvBack);
		// The back and done buttons both only hide the share panel; the saved file stays where it
		// is.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				saveLayout.setVisibility(View.GONE);
			}
		});

		ImageButton btnHome = (ImageButton) findViewById(R.id.btSvHome);
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				finish();
			}
		});

		ImageButton btnDone = (ImageButton) findViewById(R.id.btSvDone);
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				saveLayout.setVisibility(View.GONE);
			}
		});

		// The field keeps the last comment, so the box is prefilled with what was posted before.
		final EditText commentEdit = (EditText) findViewById(R.id.etSvComment);
		commentEdit.setText(comment);

		Button btnFacebook = (Button) findViewById(R.id.btSvFacebook);
		btnFacebook.setVisibility(View.VISIBLE);

		btnFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection nothing is posted and the comment is not read.
				if (!SysHelper.hasInternet()) {
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					comment = commentEdit.getText().toString();
					// An empty comment is replaced by a default string taken from
					// AppUtil.getStringRS.
					if (comment.length() <= 0)
						comment = AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title);

					// When not signed in, the flag is set to false before signIn, so the listener
					// from onResume posts this photo and comment once sign-in succeeds.
					if (FbMgr.isSignedIn())
						FbMgr.postPhotoToWall(savedPath, comment);
					else {
						shareOnWallPending = false;
						FbMgr.signIn();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button btnGPlus = (Button) findViewById(R.id.btSvGPlus);
		btnGPlus.setVisibility(View.GONE);

		Button btnInsta = (Button) findViewById(R.id.btSvInsta);
		btnInsta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both share buttons use savedPath, which is only set after saveOrShare has
				// written the file.
				SysHelper.shareToInstagram(instance, savedPath);
			}
		});

		Button btnShare = (Button) findViewById(R.id.btSvShmore);
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, savedPath);
			}
		});
	}

	public void initEditorControls() {
		editTopBar = (ViewGroup) findViewById(R.id.vEtTopBar);
		// After openEditor runs, titleText's tag holds the bottom bar currently shown. The apply
		// and cancel buttons re-show that bar.
		titleText = (TextView) findViewById(R.id.tvEtTitle);

		bottomSubBar = (ViewGroup) findViewById(R.id.vEtBotSb);
		labelText = (TextView) findViewById(R.id.tvEtLabel);

		browBottomBar = (ViewGroup) findViewById(R.id.vEtBotBrow);
		eyesBottomBar = (ViewGroup) findViewById(R.id.vEtBotEyes);
		lipsBottomBar = (ViewGroup) findViewById(R.id.vEtBotLips);
		hairBottomBar = (ViewGroup) findViewById(R.id.vEtBotHair);
		jewelBottomBar = (ViewGroup) findViewById(R.id.vEtBotJewel);
		cosplayBottomBar = (ViewGroup) findViewById(R.id.vEtBotCosplay);
		filterBottomBar = (ViewGroup) findViewById(R.id.vEtBotFilter);
		decorBottomBar = (ViewGroup) findViewById(R.id.vEtBotDecor);
		effectBottomBar = (ViewGroup) findViewById(R.id.vEtBotEffect);

		itemsBar = (ViewGroup) findViewById(R.id.vEtItemsBar);
		itemsBox = (ViewGroup) findViewById(R.id.vEtItemsBox);

		ImageView ivHint = (ImageView) findViewById(R.id.ivEtHint); // hint
		// This call needs makeupView, which initViews creates before calling this method.
		makeupView.setHintView(ivHint);

		// The slider fills rightBar, which openEditor and the init*Bar tasks show and hide.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		skinSeekDrawable = getResources().getDrawable(R.drawable.seekbar_skin);
		slider = new SkinSlider(instance);
		slider.setProgressDrawable(skinSeekDrawable);
		slider.setThumb(getResources().getDrawable(R.drawable.slider_thumb));
		// Progress runs from 0 to 100, and the init*Bar tasks seed it from the x of the Point
		// returned by selectTool.
		slider.setMax(100);
		// While dragging, changeValue gives a live preview and the value label; on release,
		// applyValue commits. Both use channel 1, which tells the slider apart from valueSeekBar's
		// channel 0.
		slider.setListener(new SkinSlider.Listener() {
			@Override
			public void onTrackingStopped(int progress) {
				valueLabel.setVisibility(View.GONE);
				makeupView.applyValue(1, progress);
			}

			@Override
			public void onProgressChanged(int progress) {
				valueLabel.setText("" + progress);
				valueLabel.setVisibility(View.VISIBLE);

				makeupView.changeValue(1, progress);
			}
		});

		rightBar = (ViewGroup) findViewById(R.id.vEtRightBar);
		rightBar.addView(slider, params);

		keyPointButton = (Button) findViewById(R.id.btKeyPoint);
		keyPointButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag toggles between "ON" and "OFF". A null tag, before any bar has set it,
				// counts as off.
				String keyTag = (String) keyPointButton.getTag();
				if (keyTag == null || keyTag.equals("OFF")) {
					keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
					keyPointButton.setTag("ON");

					makeupView.showKeyPoints(true);
				} else {
					keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
					keyPointButton.setTag("OFF");

					makeupView.showKeyPoints(false);
				}
			}
		});

		// Returning true consumes touches on the sub bar, so they are not passed on to the
		// activity's onTouchEvent and makeupView beneath it.
		bottomSubBar.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// click & touch to compare original photo
		ImageButton btnCompare = (ImageButton) findViewById(R.id.btEtCompare);
		btnCompare.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Inside the editor, pressing shows native copy 1 and releasing restores
						// copy 2, with makeupView's own drawing suppressed while the button is
						// held.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							makeupView.setSkipDraw(true);
							refreshNativePhoto(1); // compare
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							makeupView.setSkipDraw(false);
							refreshNativePhoto(2); // recover
						}
						return true;
					}
				});

		valueSeekBar = (SeekBar) findViewById(R.id.sbEtVal);
		valueSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int value = seekBar.getProgress();

				valueLabel.setVisibility(View.GONE);
				makeupView.applyValue(0, value);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic progress changes are ignored, so only user drags preview a value on
				// channel 0.
				if (!fromUser)
					return;

				valueLabel.setText("" + progress);
				valueLabel.setVisibility(View.VISIBLE);

				makeupView.changeValue(0, progress);
			}
		});

		applyButton = (ImageButton) findViewById(R.id.btSubOK);
		applyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					showClickAd();
					// Apply and cancel close only the sub-tool: they hide its controls, bring back
					// the bottom bar stored on titleText, clear the sub-tool highlight, and tell
					// makeupView whether to keep the sub-edit.
					bottomSubBar.setVisibility(View.GONE);
					itemsBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
					keyPointButton.setVisibility(View.GONE);

					ViewGroup tbar = (ViewGroup) titleText.getTag();
					tbar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(tbar, 600, Direction.BOTTOM);

					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					makeupView.finishSubEdit(true);
					Toast.makeText(instance, "Applied", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		cancelButton = (ImageButton) findViewById(R.id.btSubCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					showClickAd();
					bottomSubBar.setVisibility(View.GONE);
					itemsBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
					keyPointButton.setVisibility(View.GONE);

					ViewGroup tbar = (ViewGroup) titleText.getTag();
					tbar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(tbar, 600, Direction.BOTTOM);

					ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
					if (selectedTab != null)
						selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

					makeupView.finishSubEdit(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Editor bottom bar done/cancel buttons
		ImageButton okButton = (ImageButton) findViewById(R.id.btEtDone);
		// Done marks the photo unsaved and ends the whole editor with true, so the native result
		// is kept and the details thumbnail is marked stale.
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAd();
				hasUnsavedChanges = true;
				closeEditor(true);
				Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
			}
		});

		// This local variable shadows the cancelButton field, which still refers to the sub-edit
		// cancel button.
		ImageButton cancelButton = (ImageButton) findViewById(R.id.btEtCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showClickAd();
				closeEditor(false);
			}
		});
	}

	public void openImagePicker(int requestCode) {
		try {
			// From API 19 the storage access framework is asked for any openable image; older
			// devices get the media store picker. Either result comes back to onActivityResult
			// under the given request code.
			if (Build.VERSION.SDK_INT >= 19) {
				Intent mediaIntent = new Intent(Intent .ACTION_OPEN_DOCUMENT);
				mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
				mediaIntent.setType("image/*");
				startActivityForResult(mediaIntent, requestCode);
			} 
			else {
				Intent mediaIntent = new Intent(Intent .ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(mediaIntent, requestCode);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	// ---------------------------------------------------------
	// Copies the native-side photo of the given mode into the view's bitmap
	// on the UI thread and redraws the view.

	public void refreshNativePhoto(final int mode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The parameter shadows the static mode field; here it only selects which native
				// photo copy is copied into photoBitmap. Running on the UI thread keeps the copy
				// and invalidate in order with drawing.
				Helpers.nativeGetPhoto(makeupView.photoBitmap, mode);
				makeupView.invalidate();
			}
		});
	}

	// draws the detected face landmarks onto the view's photo bitmap
	public void drawFaceLandmarks(float[] landmarks) {
		// Draws onto the displayed photo bitmap itself, so the marks stay on it until a later
		// native copy overwrites it.
		try {
			Canvas canvas = new Canvas(makeupView.photoBitmap);
			Paint pen = new Paint();

			pen.setAntiAlias(true);
			pen.setColor(Color.GREEN);
			pen.setStrokeWidth(1.5f);
			pen.setStyle(Paint.Style.STROKE);

			Paint pen2 = new Paint();

			pen2.setAntiAlias(true);
			pen2.setDither(true);
			pen2.setColor(Color.BLUE);
			pen2.setStyle(Paint.Style.STROKE);
			int index = 0;

			// Each of the 68 points gets a green ring, a white centre dot and its index number,
			// with point i read from landmarks[2i] and landmarks[2i+1].
			for (int i = 0; i < 68; i++)
			{
				index = (i * 2);
				float x = landmarks[index];
				float y = landmarks[(index + 1)];

				canvas.drawCircle(x, y, 3.0f, pen);

				pen2.setColor(Color.WHITE);
				canvas.drawPoint(x, y, pen2);

				pen2.setColor(Color.BLUE);
				canvas.drawText("" + i, x + 4, y - 3, pen2);
			}

			pen2.setColor(Color.GRAY);
			// Gray lines join points 36 and 39, from indexes 72 to 79, and points 42 and 45, from
			// indexes 84 to 91. These points lie in the two eye groups traced below.
			canvas.drawLine(landmarks[(72)], landmarks[(73)], landmarks[(78)], landmarks[(79)], pen2);
			canvas.drawLine(landmarks[(84)], landmarks[(85)], landmarks[(90)], landmarks[(91)], pen2);

			// Marks the midpoint of each of those two lines. For example, points at (100,200) and
			// (140,204) give (120,202).
			float x = (landmarks[(72)] + landmarks[(78)]) / 2;
			float y = (landmarks[(73)] + landmarks[(79)]) / 2;
			pen2.setColor(Color.WHITE);
			canvas.drawCircle(x, y, 3.0f, pen);
			canvas.drawPoint(x, y, pen2);

			x = (landmarks[(84)] + landmarks[(90)]) / 2;
			y = (landmarks[(85)] + landmarks[(91)]) / 2;
			pen2.setColor(Color.WHITE);
			canvas.drawCircle(x, y, 3.0f, pen);
			canvas.drawPoint(x, y, pen2);

			// Each pair averages two neighbouring points within the eye groups: 37 and 38, 40 and
			// 41, 43 and 44, 46 and 47. That gives four midpoints stored as x,y pairs.
			float[] chinPts = { (landmarks[(74)] + landmarks[(76)]) / 2, (landmarks[(75)] + landmarks[(77)]) / 2,
					(landmarks[(80)] + landmarks[(82)]) / 2, (landmarks[(81)] + landmarks[(83)]) / 2,
					(landmarks[(86)] + landmarks[(88)]) / 2, (landmarks[(87)] + landmarks[(89)]) / 2,
					(landmarks[(92)] + landmarks[(94)]) / 2, (landmarks[(93)] + landmarks[(95)]) / 2, };

			pen2.setColor(Color.WHITE);
			for (int i = 0; i < chinPts.length / 2; i++) {
				int j = i * 2;

				x = chinPts[j];
				y = chinPts[(j + 1)];
				canvas.drawCircle(x, y, 3.0f, pen);
				canvas.drawPoint(x, y, pen2);
			}

			// draw the eyes
			List<PointF> points = new ArrayList<PointF>();

			// Points 36 to 41 form one closed contour and points 42 to 47 the other, each traced
			// by drawEyePath.
			for (int i = 36; i < 42; i++) {
				index = (i * 2);
				x = landmarks[index];
				y = landmarks[(index + 1)];
				points.add(new PointF(x, y));
			}

			drawEyePath(canvas, points, pen);
			points = new ArrayList<PointF>();

			for (int i = 42; i < 48; i++) {
				index = (i * 2);
				x = landmarks[index];
				y = landmarks[(index + 1)];
				points.add(new PointF(x, y));
			}
			drawEyePath(canvas, points, pen);

			// draw detection rect
			float left = landmarks[(136)];
			float top = landmarks[(137)];
			float right = landmarks[(138)];
			float bottom = landmarks[(139)];

			canvas.drawRect(new RectF(left, top, right, bottom), pen);
			makeupView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Traces a closed curve through eyePoints in order. The list must hold at least one point; an
	 * empty list throws on get(0) and the exception is only logged.
	 */
	public void drawEyePath(Canvas canvas, List<PointF> eyePoints, Paint pen) {
		try {
			Path path = new Path();
			PointF start = eyePoints.get(0);

			path.moveTo(start.x, start.y); // go to start point

			// The loop runs to size inclusive, so the last segment joins the final point back to
			// the first.
			for (int i = 1; i <= eyePoints.size(); i++) {
				PointF dest = null;
				PointF curPoint = eyePoints.get(i - 1);

				if (i == eyePoints.size())
					dest = start;
				else
					dest = eyePoints.get(i);

				// The second control point sits at the segment's x midpoint, at the smaller y when
				// moving right and the larger y when moving left. For example, from (10,20) to
				// (30,15) the control is (20,15).
				float k = 1.0f;

				if (dest.x > curPoint.x)
					k = Math.min(dest.y, curPoint.y);
				else
					k = Math.max(dest.y, curPoint.y);
				path.cubicTo(curPoint.x, curPoint.y, (dest.x + curPoint.x) / 2, k, dest.x, dest.y);
			}
			// The path already ends at start after the wrap-around segment; this line only closes
			// it explicitly.
			path.lineTo(start.x, start.y);

			canvas.drawPath(path, pen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// runs a background task to detect the face landmarks in the photo
	public void runFaceDetection() {
		Log.d("MakeupStudio", "# doFacialDetection...");

		// Runs detection off the UI thread. makeupView skips drawing and a loading dialog stays up
		// until onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {
			String errorMessage = "Error occurred! Please try again.";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				landmarksReady = false;
				makeupView.setSkipDraw(true);
				showLoading("Loading...  ");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The native call fills faceLandmarks in place and returns a count, where a
					// count above zero means success. The landmarks are handed to makeupView from
					// the background thread.
					int count = NativeFunc.facialDetect(faceLandmarks, faceLandmarks.length);

					if (count > 0)
						makeupView.setFaceLandmarks(faceLandmarks);
					else
						errorMessage = AppUtil.getStringRS(com.makeup.sdk.R.style.Base_ThemeOverlay_AppCompat_Dialog);
					return count > 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				// Only a successful detection builds the looks bar; failure opens a dialog that
				// offers to pick another photo or go home.
				if (result) {
					landmarksReady = true;
					makeupView.setSkipDraw(false);

					initMainSubBar(0);

					// With autoDetect set, the detected points are drawn onto the photo for
					// inspection.
					if (autoDetect == true) {
						drawFaceLandmarks(faceLandmarks);
					}
				} else
					showErrorDialog(errorMessage);
			}
		}.execute();
	}

	private void addToGallery(final String filePath, boolean checkExist) {
		try {
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] { filePath }, null, null);

			// saveOrShare passes false, so a save only triggers the media scan; true also inserts
			// the file through MediaStore when BitmapHelper finds no content URI for it.
			if (checkExist && !BitmapHelper.isExistContentUri(MakeupStudio.instance, new File(filePath))) {
				MediaStore.Images.Media.insertImage(MakeupStudio.this.getContentResolver(), filePath, "", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showShareAppDialog() {
		Log.d("MakeupStudio", "## showShareAppDialog ... ");

		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.share_app_dialog);

		ImageView icon = (ImageView) dialog.findViewById(R.id.ivIcon);
		icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon and the rate button both open the app's store listing through
				// SysHelper.openMarketStore.
				SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
			}
		});

		Button btnClose = (Button) dialog.findViewById(R.id.btClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnStar = (Button) dialog.findViewById(R.id.btRate);
		btnStar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Features are unlocked as soon as rate is tapped with a connection, before the
				// store opens.
				unlockFeatures();
				SysHelper.openMarketStore("market://details?id=com.prinotra.android.YouFace");
				dialog.dismiss();
			}
		});

		// AppShare decides whether the rate button is offered at all.
		if (AppShare.isShow5Star())
			btnStar.setVisibility(View.VISIBLE);
		else
			btnStar.setVisibility(View.GONE);

		Button btnFacebook = (Button) dialog.findViewById(R.id.btFacebook);
		btnFacebook.setVisibility(View.VISIBLE);
		btnFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// When not signed in, the flag is set to true before signIn, so the listener from
				// onResume shares the app link once sign-in succeeds.
				if (FbMgr.isSignedIn())
					FbMgr.shareOnWall("Makeup Photo", "https://play.google.com/store/apps/details?id=com.prinotra.android.YouFace");
				else {
					shareOnWallPending = true;
					FbMgr.signIn();
				}
				dialog.dismiss();
			}
		});

		Button btnGPlus = (Button) dialog.findViewById(R.id.btGPlus);
		btnGPlus.setVisibility(View.GONE);

		dialog.show();
	}

	public void captureSnapshot(boolean isCompact) {
		try {
			// The thumbnail is a square 200 dp per side, converted to pixels.
			int s = AppUtil.dp2Px(200);

			// Allocated once and reused, so every caller shares one bitmap that is erased before
			// each capture.
			if (thumbBitmap == null)
				thumbBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(thumbBitmap);
			thumbBitmap.eraseColor(0);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			RectF dst = new RectF(0, 0, s, s);
			// A filled oval, drawn with an opaque default paint, becomes the mask for the SRC_IN
			// draw below.
			canvas.drawOval(dst, paint);

			// The crop is centred on point 27, indexes 54 and 55, with radius 1.1 times the
			// vertical distance down to point 8's y at index 17. For example, ey 300 and y 500
			// give radius 220 and a 440 by 440 source square.
			int ex = (int) (faceLandmarks[54]);
			int ey = (int) (faceLandmarks[55]);
			int radius = (int) ((faceLandmarks[17] - ey) * 1.1f);
			Rect srcRect = new Rect(ex - radius, ey - radius, ex + radius, ey + radius);

			// SRC_IN keeps photo pixels only where the oval is opaque, so the thumbnail comes out
			// round.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// saveOrShare has already rendered the output before calling with true, so only the
			// false path renders here.
			if (!isCompact)
				makeupView.renderOutput();

			canvas.drawBitmap(makeupView.photoBitmap, srcRect, dst, paint);
			// renderOutput leaves the finished look in photoBitmap, so the bitmap is refreshed
			// from native copy 1 afterwards.
			Helpers.nativeGetPhoto(makeupView.photoBitmap, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showDetails(final boolean isMakeup) {
		// When the thumbnail is still current, the dialog opens at once; otherwise a background
		// capture runs first and clears the flag.
		if (!detailsCached) {
			if (isMakeup) 
				showMakeupDetailsDialog();
			else
				showCosplayDetailsDialog();
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading...  ");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				captureSnapshot(false);
				detailsCached = false;
				return true;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();
				if (isMakeup) 
					showMakeupDetailsDialog();
				else
					showCosplayDetailsDialog();
			}
		}.execute();
	}

	public void showMakeupDetailsDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.makeup_details_dialog);
			dialog.setCanceledOnTouchOutside(true);

			ImageView imgThumb = (ImageView) dialog.findViewById(R.id.ivThumb);
			// thumbBitmap is the round face crop made by captureSnapshot; the dialog shows it
			// without copying it.
			imgThumb.setImageBitmap(thumbBitmap);

			ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btClose);
			btnClose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// eyelash
			ImageView ivEyelash = (ImageView) dialog.findViewById(R.id.ivEyelash);
			// Each row shows the current layer bitmap from makeupView's makeup parts. Its button
			// closes the dialog and reopens the editor at the tool that made that layer, using the
			// same mode and flag pairs as the menu buttons.
			ivEyelash.setImageBitmap(makeupView.eyesMakeup.getEyelashBitmap());

			Button btnEyelash = (Button) dialog.findViewById(R.id.btEyelash);
			btnEyelash.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(2, 2);
				}
			});

			// eyeline
			ImageView imgEyeline = (ImageView) dialog.findViewById(R.id.ivEyeline);
			imgEyeline.setImageBitmap(makeupView.eyesMakeup.getEyelineBitmap());

			Button btnEyeline = (Button) dialog.findViewById(R.id.btEyeline);
			btnEyeline.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(2, 1);
				}
			});

			// eyelid
			ImageView imgEyelid = (ImageView) dialog.findViewById(R.id.ivEyelid);
			imgEyelid.setImageBitmap(makeupView.eyesMakeup.getEyelidBitmap());

			Button btnEyelid = (Button) dialog.findViewById(R.id.btEyelid);
			btnEyelid.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(2, 3);
				}
			});

			// eyeshadow
			ImageView ivShadow = (ImageView) dialog.findViewById(R.id.ivEyeshadow);
			ivShadow.setImageBitmap(makeupView.eyesMakeup.getEyeshadowBitmap());

			Button btnShadow = (Button) dialog.findViewById(R.id.btEyeshadow);
			btnShadow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(2, 4);
				}
			});

			// eyeball
			ImageView ivEyeball = (ImageView) dialog.findViewById(R.id.ivEyeball);
			ivEyeball.setImageBitmap(makeupView.eyesMakeup.getEyeballBitmap());

			Button btnEyeball = (Button) dialog.findViewById(R.id.btEyeball);
			btnEyeball.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(2, 5);
				}
			});

			// eyebrow
			ImageView ivEyebrow = (ImageView) dialog.findViewById(R.id.ivEyebrow);
			ivEyebrow.setImageBitmap(makeupView.browMakeup.getEyebrowBitmap());

			Button btnEyebrow = (Button) dialog.findViewById(R.id.btEyebrow);
			btnEyebrow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(1, 1);
				}
			});

			// toplip
			ImageView imgLips = (ImageView) dialog.findViewById(R.id.ivLips);
			// Lips have no layer bitmap here, so the icon is tinted with the current lip colour
			// instead.
			imgLips.setColorFilter(new LightingColorFilter(makeupView.lipsMakeup.getLipColor(), 1));

			Button btnLips = (Button) dialog.findViewById(R.id.btLips);
			btnLips.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(3, 1);
				}
			});

			// blusher
			ImageView imgBlusher = (ImageView) dialog.findViewById(R.id.ivBlusher);
			imgBlusher.setImageBitmap(makeupView.lipsMakeup.getBlusherBitmap());

			Button btnBlusher = (Button) dialog.findViewById(R.id.btBlusher);
			btnBlusher.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(3, 3);
				}
			});

			dialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void showCosplayDetailsDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.cosplay_details_dialog);
			dialog.setCanceledOnTouchOutside(true);

			ImageView imgThumb = (ImageView) dialog.findViewById(R.id.ivThumb);
			imgThumb.setImageBitmap(thumbBitmap);

			ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btClose);
			btnClose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// cosplay eyes
			ImageView ivCosEyes = (ImageView) dialog.findViewById(R.id.ivCosEyes);
			// Same pattern as the makeup dialog: cosplay rows reopen editor mode 10 with flags 1
			// to 4, and the hair row opens mode 4.
			ivCosEyes.setImageBitmap(makeupView.cosplayMakeup.getEyesBitmap());

			Button btnCosEyes = (Button) dialog.findViewById(R.id.btCosEyes);
			btnCosEyes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(10, 1);
				}
			});

			// cosplay lips
			ImageView imgCosLips = (ImageView) dialog.findViewById(R.id.ivCosLips);
			imgCosLips.setImageBitmap(makeupView.cosplayMakeup.getLipsBitmap());

			Button btnLips = (Button) dialog.findViewById(R.id.btCosLips);
			btnLips.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(10, 2);
				}
			});

			// cosplay dawing
			ImageView ivCosDraw = (ImageView) dialog.findViewById(R.id.ivCosDaw);
			ivCosDraw.setImageBitmap(makeupView.cosplayMakeup.getDrawBitmap());

			Button btnCosDraw = (Button) dialog.findViewById(R.id.btCosDaw);
			btnCosDraw.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(10, 3);
				}
			});

			// cosplay hair
			ImageView ivCosHair = (ImageView) dialog.findViewById(R.id.ivCosHair);
			ivCosHair.setImageBitmap(makeupView.hairMakeup.getHairBitmap());

			Button btnCosHair = (Button) dialog.findViewById(R.id.btCosHair);
			btnCosHair.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(4, -1);
				}
			});

			// cosplay hallo
			ImageView ivCosHallo = (ImageView) dialog.findViewById(R.id.ivCosHallo);
			ivCosHallo.setImageBitmap(makeupView.cosplayMakeup.getHalloBitmap());

			Button btnCosHallo = (Button) dialog.findViewById(R.id.btCosHallo);
			btnCosHallo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					openEditor(10, 4);
				}
			});

			dialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void showErrorDialog(String msg) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		// The dialog cannot be cancelled or dismissed by an outside touch, so the user must
		// re-select a photo or go home.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		String title = AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Small);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		ImageView iv = (ImageView) dialog.findViewById(R.id.ivIcon);
		iv.setImageResource(com.makeup.sdk.R.id.multiply);

		TextView tv = (TextView) dialog.findViewById(R.id.tvMessage);
		tv.setText(msg);

		Button btnClose = (Button) dialog.findViewById(R.id.btClose);
		btnClose.setVisibility(View.GONE);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnOK = (Button) dialog.findViewById(R.id.btOK);
		btnOK.setText("Re-Select");
		// Re-Select restarts the requestPick flow, which reloads a photo and reruns detection.
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openImagePicker(requestPick);
			}
		});

		Button btnNo = (Button) dialog.findViewById(R.id.btNo);
		btnNo.setText("Home");
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btCancel);
		btnCancel.setVisibility(View.GONE);

		dialog.show();
	}

	public void showSaveChangeDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		dialog.setCanceledOnTouchOutside(false);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("Save change?");

		ImageView iv = (ImageView) dialog.findViewById(R.id.ivIcon);
		iv.setImageResource(R.drawable.icon_save);

		TextView tv = (TextView) dialog.findViewById(R.id.tvMessage);
		tv.setText(" Do you want to save the changes? ");

		Button btnClose = (Button) dialog.findViewById(R.id.btClose);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Yes runs saveOrShare with action 2, which finishes the activity after a successful save;
		// No finishes without saving.
		Button btnYes = (Button) dialog.findViewById(R.id.btOK);
		btnYes.setText("Yes");
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveOrShare(2);
			}
		});

		Button btnNo = (Button) dialog.findViewById(R.id.btNo);
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void saveOrShare(final int nextAction) {
		Log.d("MakeupStudio", "# procSaveSharePhoto... ");

		// Rendering and writing run in the background behind a loading dialog. When the task
		// fails, the dialog is dismissed and nothing else happens.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The name is made once per activity instance from "YFace_" and a
					// two-digit-year-to-seconds timestamp with a .png suffix. Later saves reuse
					// the same savedPath.
					if (savedFileName == null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'.png'");
						savedFileName = "YFace_" + sdf.format(new Date());
					}

					savedPath = AppMain.appFolder + savedFileName;
					// Renders the finished look into photoBitmap so the PNG contains the makeup.
					makeupView.renderOutput();

					BitmapHelper.saveBitmapPNG(makeupView.photoBitmap, savedPath);
					// The compact capture skips a second render, then the photo bitmap is restored
					// from native copy 1 for on-screen editing.
					captureSnapshot(true);
					Helpers.nativeGetPhoto(makeupView.photoBitmap, 1);

					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				if (result) {
					// Only after a successful write is the file scanned, the unsaved flag cleared,
					// and the follow-up action run: 0 shows the saved panel, 1 opens the share
					// chooser, 2 finishes with a toast.
					addToGallery(savedPath, false);
					hasUnsavedChanges = false;

					makeupView.invalidate();

					if (nextAction == 0) {
						showSavedDialog();
					} else if (nextAction == 1) {
						SysHelper.sharePhotoChooser(instance, savedPath);
					} else if (nextAction == 2) {
						Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}.execute();
	}

	public void showSavedDialog() {
		try {
			// The share panel is made visible behind the dialog, so after Done the user is left on
			// the panel with its share buttons.
			TextView tvFolder = (TextView) findViewById(R.id.tvSvFolder);
			TextView tvFile = (TextView) findViewById(R.id.tvSvFile);

			tvFolder.setText("Saved in: " + AppMain.appFolder);
			tvFile.setText("File: " + savedFileName);

			saveLayout.setVisibility(View.VISIBLE);

			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.app_dialog_ads);

			ImageView ivLogo = (ImageView) dialog.findViewById(R.id.ivLogo);
			ivLogo.setVisibility(View.VISIBLE);
			ivLogo.setImageBitmap(thumbBitmap);

			TextView tv = (TextView) dialog.findViewById(R.id.tvMessage);
			tv.setText("Your photo was saved.");

			Button btnRate = (Button) dialog.findViewById(R.id.btAct1);
			btnRate.setText("Done");
			btnRate.setVisibility(View.VISIBLE);
			btnRate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// AdsMgr fills the dialog's native ad container.
			ViewGroup layoutAds = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
			AdsMgr.showNativeAdMedia(instance, "ca-app-pub-0000000000000000/0000000000", R.layout.ad_native_media, layoutAds);

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadNewPhoto(final String filePath, final Uri fileUri) {
		Log.d("MakeupStudio", "# doLoadNewPhoto  fileURI = " + fileUri);

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// "EXTERNAL" arrives as filePath together with a URI. It only stops the default
				// makeup look from being auto-loaded later.
				if (filePath != null && filePath.equals("EXTERNAL"))
					makeupLookPending = false;
				showLoading("Loading...  ");
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;

				try {
					if (fileUri != null) {
						// Decoding is bounded by 1200 by 1500, the arguments passed to
						// BitmapHelper, to limit memory.
						bitmap = BitmapHelper.decodeBitmapFromURI(fileUri, 1200, 1500);
					} else
						bitmap = BitmapHelper.decodeBitmapFromFile(filePath, 1200, 1500);

					String imagePath = null;
					// Orientation correction needs a file path. For a URI, UriToUrl resolves one;
					// if that gives null, the bitmap stays as decoded.
					if (fileUri != null)
						imagePath = UriToUrl.get(instance, fileUri);
					else
						imagePath = filePath;

					if (imagePath != null)
						bitmap = BitmapHelper.modifyOrientation(bitmap, imagePath);
					if (bitmap != null) {
						// The native side receives the photo before the UI sees it, so the later
						// detection works on the same image.
						Helpers.nativeInitPhoto(bitmap); // pass the photo to the native side
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return bitmap;
			}

			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				hideLoading();

				if (result != null) {
					// Unless AppMain.isGold() holds, the decoded size is shown through
					// Log.showMsg.
					if (!AppMain.isGold())
						Log.showMsg(String.format("Image W=%d, H=%d", result.getWidth(), result.getHeight()));
					
					makeupView.setPhoto(result);
					// A null result means decoding failed or threw; the activity shows an error
					// toast and finishes.
					runFaceDetection(); // Call facial detection after new photo
										// was loaded
				} else {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}.execute();
	}

	public void initBeautyBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarBeauty... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				// Old item views are removed on the UI thread before doInBackground recycles their
				// thumbnails.
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					if (tool == 3) {
						for (int i = 0; i < Helpers.beautyColors.length; i++) {
							BarItem oneItem = new BarItem();
							oneItem.index = i;
							oneItem.label = "Color";
							oneItem.color = Helpers.beautyColors[i];
							oneItem.thumb = null;
							barItems.add(oneItem);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				// selectTool returns the tool's stored state: x seeds the slider. This bar always
				// preselects swatch 0 and ignores y.
				Point pt = makeupView.selectTool(tool);

				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, 0);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				makeupView.showKeyPoints(false);
				keyPointButton.setVisibility(View.GONE);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");

				bottomSubBar.setVisibility(View.VISIBLE);

				ViewGroup selectedTab = (ViewGroup) (ViewGroup) titleText.getTag();
				if (selectedTab != null)
					selectedTab.setVisibility(View.GONE);
				applyButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);

				// Tool 5 (slimming) hides the slider. Tool 6 (blemish) shows it without applying.
				// Every other tool shows it and reapplies a positive stored value at once, for
				// example 40 becomes applyValue(1, 40).
				if (tool == 5) {
					rightBar.setVisibility(View.GONE);
				} else if (tool == 6) {
					rightBar.setVisibility(View.VISIBLE);
					slider.setNewProgress(pt.x);
				} else {
					slider.setNewProgress(pt.x);
					rightBar.setVisibility(View.VISIBLE);
					if (pt.x > 0)
						makeupView.applyValue(1, pt.x);
				}
			}
		}.execute();
	}

	public void initBrowBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarBrow... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					// Sampling defaults to 2. Eyebrow textures use 4, while the first thumbnail in
					// every list is loaded with 1.
					int sampling = 2;
					if (tool == 1) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_eyebrow", resList);
					} else if (tool == 2) {
						// Colour swatches carry no path or thumb; buildItemButtons draws them as
						// tinted circles.
						for (int i = 0; i < Helpers.browColors.length; i++) {
							BarItem oneItem = new BarItem();
							oneItem.index = i;
							oneItem.label = "Color";
							oneItem.color = Helpers.browColors[i];
							oneItem.thumb = null;
							barItems.add(oneItem);
						}
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						oneItem.thumb = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sampling));

						// The label is the file name without its last extension. For example,
						// a/b/brow1.png gives brow1, while a name starting with a dot, with dotPos
						// 0, is kept whole.
						String fileName = path.substring(path.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;
						barItems.add(oneItem);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();
				Point pt = makeupView.selectTool(tool);

				if (barItems.size() > 0) {
					// The y of the Point returned by selectTool is the item to preselect, so
					// reopening a tool highlights the last choice.
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				makeupView.showKeyPoints(false);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);

				// The cleaning tool shows no key-point button.
				if (tool == 3)
					keyPointButton.setVisibility(View.GONE);
			}
		}.execute();
	}

	public void initEyesBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarEyes... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					int sampling = 2;
					// Every eye tool uses sampling 4, and each tool reads its own resource folder.
					// Tool numbers follow selectEyeTool: 1 eyeliner, 2 eyelash, 3 eyelid, 4
					// shadow, 5 eyeball.
					if (tool == 1) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_eyeline", resList);
					} else if (tool == 3) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_eyedlid", resList);
					} else if (tool == 2) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_eyelash", resList);
					} else if (tool == 4) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_shadow", resList);
					} else if (tool == 5) {
						sampling = 4;
						ResMgr.getFolderFiles("eyes_eyeball", resList);
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						oneItem.thumb = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sampling));

						String fileName = path.substring(path.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;
						barItems.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);
				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				// The eyes editor uses only the vertical slider, so valueSeekBar is hidden.
				valueSeekBar.setVisibility(View.GONE);
				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				bottomSubBar.setVisibility(View.VISIBLE);

				((ViewGroup) titleText.getTag()).setVisibility(View.GONE);

				makeupView.showKeyPoints(false);
				keyPointButton.setVisibility(View.VISIBLE);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
			}
		}.execute();
	}

	public void initHairBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarHair... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					// Hair tool 1 lists style files; tool 2 builds one swatch per entry of
					// Helpers.hairColors and leaves resList empty.
					if (tool == 1) {
						ResMgr.getFolderFiles("ic_face_hairs", resList);
					} else if (tool == 2) {
						for (int i = 0; i < Helpers.hairColors.length; i++) {
							BarItem oneItem = new BarItem();
							oneItem.index = i;
							oneItem.label = "Color";
							oneItem.color = Helpers.hairColors[i];
							oneItem.thumb = null;
							barItems.add(oneItem);
						}
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						// Hair style thumbnails are all loaded with sampling 1, with no reduced
						// entries after the first.
						oneItem.thumb = ResMgr.getBitmapPath(path, 1);

						String fileName = path.substring(path.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;
						barItems.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);

				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				// change hue/skin seekbar image
				if (tool == 1) {
					slider.setProgressDrawable(skinSeekDrawable);
					slider.setBackgroundDrawable(null);
				} else {
					slider.setBackgroundResource(R.drawable.hue_color);
					slider.setProgressDrawable(null);
				}

				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				// Hair opens with key points shown and the toggle set to ON.
				makeupView.showKeyPoints(true);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
				keyPointButton.setTag("ON");
				keyPointButton.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	public void initLipsBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarLips... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					if (tool == 1) {
						for (int i = 0; i < Helpers.lipColors.length; i++) {
							BarItem oneItem = new BarItem();
							oneItem.index = i;
							oneItem.label = "Color";
							oneItem.color = Helpers.lipColors[i];
							oneItem.thumb = null;
							barItems.add(oneItem);
						}

					} else if (tool == 3) {
						List<String> resList = new ArrayList<String>();
						ResMgr.getFolderFiles("face_blusher", resList);

						for (int i = 0; i < resList.size(); i++) {
							String path = resList.get(i);
							BarItem oneItem = new BarItem();

							oneItem.index = i;
							oneItem.path = path;
							oneItem.thumb = ResMgr.getBitmapPath(path, (i == 0 ? 1 : 4));

							String fileName = path.substring(path.lastIndexOf('/') + 1);
							int dotPos = fileName.lastIndexOf('.');

							if (dotPos > 0)
								oneItem.label = fileName.substring(0, dotPos);
							else
								oneItem.label = fileName;
							barItems.add(oneItem);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);
				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				makeupView.showKeyPoints(false);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);

				// Tool 2 shows no key-point button.
				if (tool == 2)
					keyPointButton.setVisibility(View.GONE);
			}
		}.execute();
	}

	public void initJewelBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarJewel... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					// Each jewel tool has its own folder and sampling: earrings 2, hairbands 4,
					// necklets 4, glasses 4, and covers 1.
					int sampling = 2;
					if (tool == 1) {
						sampling = 2;
						ResMgr.getFolderFiles("jewel_earring", resList);
					} else if (tool == 2) {
						sampling = 4;
						ResMgr.getFolderFiles("jewel_hairband", resList);
					} else if (tool == 3) {
						sampling = 4;
						ResMgr.getFolderFiles("jewel_necklet", resList);
					} else if (tool == 4) {
						sampling = 4;
						ResMgr.getFolderFiles("jewel_glasses", resList);
					} else if (tool == 5) {
						sampling = 1;
						ResMgr.getFolderFiles("ic_main_covers", resList);
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						oneItem.thumb = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sampling));

						String fileName = path.substring(path.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;

						// magazine covers use the full-size cover image path
						if (tool == 5)
							oneItem.path = "main_covers/" + oneItem.label + ".png";
						// For tool 5 the stored path was redirected from the thumbnail to
						// main_covers/<label>.png, so applyItem gets the full cover image.
						barItems.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);
				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				bottomSubBar.setVisibility(View.VISIBLE);

				// The bottom bar recorded on titleText is hidden, and the apply and cancel buttons
				// are hidden, because decoration items apply directly.
				ViewGroup selectedTab = (ViewGroup) (ViewGroup) titleText.getTag();
				if (selectedTab != null)
					selectedTab.setVisibility(View.GONE);
				applyButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);

				// Covers get neither the slider nor key points; other jewel tools get both, with
				// key points on.
				if (tool != 5) {
					rightBar.setVisibility(View.VISIBLE);
					slider.setNewProgress(pt.x);

					makeupView.showKeyPoints(true);
					keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
					keyPointButton.setTag("ON");
					keyPointButton.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	// -- Filter section
	public void initFilterBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarFilter... ");

		new AsyncTask<Void, Void, Boolean>() {
			// The title is chosen in doInBackground and applied in onPostExecute. Tools other than
			// 2 and 3 keep the default title and load no items.
			String title = "Beauty Filters";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");

				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					int sampling = 2;
					if (tool == 2) {
						title = "Skin Filters";
						sampling = 1;
						ResMgr.getFolderFiles("beauty_texel_ics", resList);
					} else if (tool == 3) {
						title = "Curve Filters";
						sampling = 1;
						ResMgr.getFolderFiles("beauty_curves_ics", resList);
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						// Filter thumbnails all use one sampling value, with no full-size first
						// entry.
						oneItem.thumb = ResMgr.getBitmapPath(path, sampling);

						String fileName = path.substring(path.lastIndexOf('/') + 1);
						// The first three characters of the file name are dropped before the
						// extension. For example, ic_warm.png becomes warm, and a name shorter
						// than three characters throws, so the task keeps the items built so far.
						fileName = fileName.substring(3); // cut "ic_"
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;
						barItems.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);
				if (barItems.size() > 0) {
					// Filters start with nothing highlighted because the index passed is -1.
					buildItemButtons(mode, tool, -1); // not select anything
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				titleText.setText(title);
				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				bottomSubBar.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	public void initCosplayBar(final int mode, final int tool) {
		Log.d("MakeupStudio", "# doInitBarCosp... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					for (int i = 0; i < barItems.size(); i++) {
						BarItem oldItem = barItems.get(i);
						if (oldItem.thumb != null)
							oldItem.thumb.recycle();
						oldItem.thumb = null;
					}
					barItems.clear();

					// add new items
					List<String> resList = new ArrayList<String>();
					int sampling = 2;
					// Cosplay thumbnails use sampling 8 for eyes, drawings and face art, and 4 for
					// lips, with the first entry at 1.
					if (tool == 1) {
						sampling = 8;
						ResMgr.getFolderFiles("cosplay_eyes", resList);
					} else if (tool == 2) {
						sampling = 4;
						ResMgr.getFolderFiles("cosplay_lips", resList);
					} else if (tool == 3) {
						sampling = 8;
						ResMgr.getFolderFiles("cosplay_draw", resList);
					} else if (tool == 4) {
						sampling = 8;
						ResMgr.getFolderFiles("cosplay_hallo", resList);
					}

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						oneItem.thumb = ResMgr.getBitmapPath(path, (i == 0 ? 1 : sampling));

						String fileName = path.substring(path.lastIndexOf('/') + 1);
						// Three leading characters are cut here as well, so the labels match the
						// filter bar's naming.
						fileName = fileName.substring(3); // cut "ic_"
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;
						barItems.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				Point pt = makeupView.selectTool(tool);
				if (barItems.size() > 0) {
					buildItemButtons(mode, tool, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else
					itemsBar.setVisibility(View.GONE);

				bottomSubBar.setVisibility(View.VISIBLE);
				rightBar.setVisibility(View.VISIBLE);
				slider.setNewProgress(pt.x);

				// Cosplay opens with key points shown and the toggle set to ON.
				makeupView.showKeyPoints(true);

				keyPointButton.setVisibility(View.VISIBLE);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
				keyPointButton.setTag("ON");
			}
		}.execute();
	}

	/**
	 * Builds one clickable cell per barItems entry into itemsBox, highlighting the entry at
	 * selectedIndex; -1 or any index outside the list highlights none.
	 */
	public void buildItemButtons(int mode, int tool, int selectedIndex) {
		try {
			List<BarItem> items = barItems;
			final ViewGroup box = itemsBox;

			int itemWidth, imageWidth, padding = AppUtil.dp2Px(5);
			// The boxed style with labels or narrow padding applies to beauty (15), filter (16)
			// and magazine covers (mode 5 with tool 5).
			final boolean itemLayout = (mode == 5 && tool == 5) || mode == 16 || mode == 15;
			boolean showLabel = false;

			// Filter and beauty cells are 60 dp with 40 dp images, 2 dp padding and a label. Cover
			// cells are 56 dp with 50 dp images. All other cells are 52 dp with 48 dp images and
			// the default 5 dp padding.
			if (mode == 16 || mode == 15) {
				itemWidth = AppUtil.dp2Px(60);
				imageWidth = AppUtil.dp2Px(40);
				padding = AppUtil.dp2Px(2);
				showLabel = true;
			}
			else if (mode == 5 && tool == 5) {
				itemWidth = AppUtil.dp2Px(56);
				imageWidth = AppUtil.dp2Px(50);
				padding = AppUtil.dp2Px(2);
			}
			else {
				itemWidth = AppUtil.dp2Px(52);
				imageWidth = AppUtil.dp2Px(48);
			}

			// One LayoutParams is shared by every cell, each with a 5 dp left margin.
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
			itemParams.setMargins(AppUtil.dp2Px(5), 0, 0, 0);

			for (int i = 0; i < items.size(); i++) {
				final BarItem item = items.get(i);

				final LinearLayout itemLayer = new LinearLayout(instance);
				itemLayer.setOrientation(LinearLayout.VERTICAL);
				itemLayer.setGravity(Gravity.CENTER);
				itemLayer.setLayoutParams(itemParams);

				itemLayer.setClickable(true);

				if (itemLayout)
					itemLayer.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
				else
					itemLayer.setBackgroundResource(com.makeup.sdk.R.id.time);

				// A click restores the previous cell's background, records this cell on box's tag,
				// highlights it and hands the item to makeupView.applyItem. Clicking the
				// highlighted cell does nothing.
				itemLayer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAd();
						try {
							ViewGroup selectedTab = (ViewGroup) box.getTag();
							if (selectedTab != null) {
								if (selectedTab == itemLayer)
									return;

								if (itemLayout)
									selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
								else
									selectedTab.setBackgroundResource(com.makeup.sdk.R.id.time);
							}

							box.setTag(itemLayer);

							if (itemLayout)
								itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title_template);
							else
								itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title);

							makeupView.applyItem(item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Preselection marks the cell without calling applyItem, so the stored state is
				// not reapplied.
				if (selectedIndex == i) {
					if (itemLayout)
						itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title_template);
					else
						itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title);

					box.setTag(itemLayer);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
				ImageView imageView = new ImageView(instance);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setPadding(padding, padding, padding, padding);

				// Thumbnails win. Swatches get a circle image multiplied by their colour, with
				// editor mode 4 (hair) using the hair-shaped circle.
				if (item.thumb != null) {
					imageView.setImageBitmap(item.thumb);
				} else if (item.label.equals("Color")) {
					if (mode == 3) {
						imageView.setImageResource(R.drawable.ic_circle_white);
						imageView.setColorFilter(new LightingColorFilter(item.color, 1));
					} else if (mode == 4) {
						imageView.setImageResource(R.drawable.ic_circle_hair);
						imageView.setColorFilter(new LightingColorFilter(item.color, 1));
					} else {
						imageView.setImageResource(R.drawable.ic_circle_white);
						imageView.setColorFilter(new LightingColorFilter(item.color, 1));
					}
				}
				// The cell's tag is its ImageView, for code that wants the icon from the cell.
				itemLayer.setTag(imageView);
				itemLayer.addView(imageView);

				if (showLabel) {
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					TextView tvLabel = new TextView(instance);
					tvLabel.setLayoutParams(params2);
					tvLabel.setMaxLines(1);
					tvLabel.setTextColor(inactiveColor);
					tvLabel.setTextSize(10);
					tvLabel.setText(item.label);

					itemLayer.addView(tvLabel);
				}

				box.addView(itemLayer);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------

	public boolean isFeatureLocked() {
		boolean locked = false; // lock feature for sharing

		// Only modes 1 and 2 are checked, each against its own AppShare key.
		if (mode == 2 && AppShare.isFeaLock(AppShare.SHARE_COSPLAY))
			locked = true;
		else if (mode == 1 && AppShare.isFeaLock(AppShare.FEATURE_MAKEUP))
			locked = true;

		return locked;
	}

	public void unlockFeatures() {
		try {
			// Records the share for the current mode, which makes isFeatureLocked return false
			// from then on.
			if (mode == 2) 
				AppShare.setShared(AppShare.SHARE_COSPLAY);
			else
				AppShare.setShared(AppShare.FEATURE_MAKEUP);

			// update locked icons
			for (int i = 0; i < newBadges.size(); i++) {
				// Strips the lock overlays from the looks bar so the looks appear unlocked without
				// being rebuilt.
				newBadges.get(i).setBackgroundDrawable(null);
			}

			// Resets the three lock-marked buttons to their normal background, whichever mode
			// built them.
			ViewGroup btnCurves = (ViewGroup) findViewById(R.id.vBbCvFilter);
			btnCurves.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

			ViewGroup btnHair = (ViewGroup) findViewById(R.id.vMkHair);
			btnHair.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

			ViewGroup btn = (ViewGroup) findViewById(R.id.vDcMagaz);
			btn.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --------------------------------------------------
	public void cropFaceRegion(Bitmap org) {
		// Replaces the opaque pixels of org with a padded crop of the face, used as the first look
		// thumbnail.
		try {
			Canvas c = new Canvas(org);
			Paint pen = new Paint();

			pen.setFilterBitmap(true);
			pen.setStyle(Paint.Style.FILL);
			// SRC_IN keeps org's alpha, so the crop only shows where the thumbnail was opaque.
			pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			int imgWidth = makeupView.photoBitmap.getWidth();
			int imgHeight = makeupView.photoBitmap.getHeight();

			// The detection rectangle is widened by an eighth of its width on each side, an eighth
			// of its height below and a quarter above. For example, 100,200 to 300,400 becomes
			// 75,150 to 325,425 before clamping.
			int fWidth = (int)(faceLandmarks[138] - faceLandmarks[136]);
			int fHeight = (int)(faceLandmarks[139] - faceLandmarks[137]);

			int pX1 = (int)faceLandmarks[136] - fWidth / 8;
			int pY1 = (int)faceLandmarks[137] - fHeight / 4;
			int pX2 = (int)faceLandmarks[138] + fWidth / 8;
			int pY2 = (int)faceLandmarks[139] + fHeight / 8;

			// Clamping to the photo bounds keeps the source rectangle inside the bitmap; the crop
			// is then stretched to fill org.
			Rect src = new Rect(Math.max(pX1, 0), Math.max(pY1, 0), Math.min(pX2, imgWidth),
					Math.min(pY2, imgHeight));
			Rect dst = new Rect(0, 0, org.getWidth(), org.getHeight());
			c.drawBitmap(makeupView.photoBitmap, src, dst, pen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initMainSubBar(final int index) {
		Log.d("MakeupStudio", "# doInitBarSubMain... ");

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Index 0 builds the looks bar and selects its tab; index 2 builds the decoration
				// cover bar. Any other index loads no items.
				if (index == 0) { // YourLook
					selectBarTab(looksMenuButton);
					mainBar.invalidate();
				}

				showLoading("Loading");
			}

			// This list belongs to the task and is not barItems, so looks survive the editor's bar
			// rebuilds and closeEditor.
			List<BarItem> items = new ArrayList<BarItem>();

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = true;

				try {
					List<String> resList = new ArrayList<String>();

					if (index == 0) // youlook face looks
					{
						if (mode == 1)
							ResMgr.getFolderFiles("ic_youlook_makeup", resList);
						else
							ResMgr.getFolderFiles("ic_youlook_cosplay", resList);
					}
					else if (index == 2) // magazine covers
						ResMgr.getFolderFiles("ic_main_covers", resList);

					// The label starts this many characters after the last slash: 4 for looks,
					// skipping the slash and three more, and 1 for covers. For example,
					// x/ic_Lifetime.png gives Lifetime.
					int startPos = (index == 2 ? 1 : 4);

					for (int i = 0; i < resList.size(); i++) {
						String path = resList.get(i);
						BarItem oneItem = new BarItem();

						oneItem.index = i;
						oneItem.path = path;
						oneItem.thumb = ResMgr.getBitmapPath(path, 1);

						// Item 0 of the looks bar is overwritten with the face crop from the
						// current photo.
						if (index == 0 && i == 0) // photo youlook
							cropFaceRegion(oneItem.thumb);

						String fileName = path.substring(path.lastIndexOf('/') + startPos);
						int dotPos = fileName.lastIndexOf('.');

						if (dotPos > 0)
							oneItem.label = fileName.substring(0, dotPos);
						else
							oneItem.label = fileName;

						oneItem.locked = false;
						// From the eighth look on, items are marked locked while the mode's
						// feature lock is on.
						if (index == 0 && i >= 7) {
							if (isFeatureLocked())
								oneItem.locked = true;
						}
						items.add(oneItem);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hideLoading();

				boolean auto = false; // to load default looks on startup
				if (mode == 1)
					auto = makeupLookPending;
				else
					auto = cosplayLookPending;

				// With a pending default look, item 1 is highlighted and loaded; otherwise item 0
				// is highlighted and nothing is loaded.
				int autoIndex = auto ? 1 : 0;
				buildYouLookItems(index, items, autoIndex);

				if (index == 0) // face looks
				{
					youLookSection = (ViewGroup) findViewById(R.id.vYouLookBar);

					// The default look loads once per mode, and its pending flag is cleared so
					// later rebuilds do not reapply it.
					if (auto) {
						detailsButton.setVisibility(View.GONE);
						if (mode == 1)
							makeupView.loadMakeupLook(autoIndex, "youlook_makeup/Lifetime.yol");
						else
							makeupView.loadCosplayLook(autoIndex, "youlook_cosplay/Carnival.yol");

						if (mode == 1)
							makeupLookPending = false;
						else
							cosplayLookPending = false;
					}
					activeSection = youLookSection;
				} else {
					if (decoSection == null)
						decoSection = (ViewGroup) findViewById(R.id.vDecoBar);
					activeSection = decoSection;
				}

				// Whichever section was built becomes activeSection and is shown; the tab handlers
				// hide it later.
				activeSection.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	public void buildYouLookItems(final int index, List<BarItem> items, int autoIndex) {
		try {
			int itemWidth, imgWidth, padding = AppUtil.dp2Px(2);
			final ViewGroup box;
			boolean showLabel = false;

			// Looks use 62 dp cells with 46 dp images and labels in vYouLookBox; covers use 50 dp
			// cells with 45 dp images in vDecoBox.
			if (index == 0) {
				itemWidth = AppUtil.dp2Px(62);
				imgWidth = AppUtil.dp2Px(46);
				box = (ViewGroup) findViewById(R.id.vYouLookBox);
				showLabel = true;
			} else {
				itemWidth = AppUtil.dp2Px(50);
				imgWidth = AppUtil.dp2Px(45);
				box = (ViewGroup) findViewById(R.id.vDecoBox);
			}

			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
			itemParams.setMargins(AppUtil.dp2Px(5), 0, 0, 0);

			for (int i = 0; i < items.size(); i++) {
				final BarItem item = items.get(i);

				final LinearLayout itemLayer = new LinearLayout(instance);
				itemLayer.setOrientation(LinearLayout.VERTICAL);
				itemLayer.setGravity(Gravity.CENTER);
				itemLayer.setLayoutParams(itemParams);
				itemLayer.setClickable(true);
				itemLayer.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
				// Same selection scheme as buildItemButtons, with box's tag holding the
				// highlighted cell; the click goes to applyBarItem with this bar's index.
				itemLayer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAd();
						try {
							ViewGroup selectedTab = (ViewGroup) box.getTag();
							if (selectedTab != null) {
								if (selectedTab == itemLayer)
									return;
								selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);
							}

							box.setTag(itemLayer);
							itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title_template);

							applyBarItem(index, item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Preselection only highlights; the caller loads the matching look itself.
				if (autoIndex == i) {
					box.setTag(itemLayer);
					itemLayer.setBackgroundResource(com.makeup.sdk.R.id.title_template);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
				ImageView imageView = new ImageView(instance);
				imageView.setLayoutParams(params);

				if (index >= 0) { // YourLook icons
					imageView.setScaleType(ScaleType.FIT_CENTER);
					imageView.setPadding(0, padding, 0, padding);
					imageView.setImageBitmap(item.thumb);
				}
				itemLayer.addView(imageView);

				if (showLabel) {
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					TextView tvLabel = new TextView(instance);
					tvLabel.setLayoutParams(params2);
					tvLabel.setMaxLines(1);
					tvLabel.setTextColor(Color.parseColor("#464646"));
					tvLabel.setTextSize(10);
					tvLabel.setText(item.label);

					itemLayer.addView(tvLabel);
				}

				// A locked cell is wrapped in a RelativeLayout with an overlay badge on top. The
				// badge is recorded in newBadges so unlockFeatures can clear it.
				if (item.locked) {
					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					RelativeLayout rl = new RelativeLayout(instance);
					rl.setLayoutParams(itemParams);

					ImageView ivCheck = new ImageView(instance);
					ivCheck.setBackgroundResource(com.makeup.sdk.R.id.parentPanel);
					newBadges.add(ivCheck);

					rl.addView(itemLayer, params3);
					rl.addView(ivCheck, params3);

					box.addView(rl);
				} else
					box.addView(itemLayer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyBarItem(int index, BarItem item) {
		try {
			if (index == 0) { // YouLook bar
				detailsButton.setVisibility(View.GONE);

				// A locked look is still highlighted by the click handler, but nothing is applied;
				// the share-app dialog opens instead.
				if (item.locked && isFeatureLocked()) {
					showShareAppDialog();
					return;
				}

				// Item 0 is the face-crop entry and resets the look. Other items load
				// youlook_makeup/<label>.yol or youlook_cosplay/<label>.yol by mode.
				if (item.index == 0) {
					makeupView.resetLook();
					makeupView.invalidate();
				} else {
					if (mode == 1) {
						String path = "youlook_makeup/" + item.label + ".yol";
						makeupView.loadMakeupLook(item.index, path);
					} else {
						String path = "youlook_cosplay/" + item.label + ".yol";
						makeupView.loadCosplayLook(item.index, path);
					}
				}
			} else if (index == 2) { // magazine cover bar
				Bitmap cover = null;

				// Cover 0 clears the frame; any other cover loads main_covers/<label>.png at full
				// sampling.
				if (item.index == 0)
					cover = null;
				else
					cover = ResMgr.getBitmapPath("main_covers/" + item.label + ".png", 1);
				makeupView.setFrameCover(cover);
				makeupView.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------
	public void selectEyeTool(int index) {
		try {
			// Mirrors the eye sub-tool buttons for a flag passed to openEditor. It highlights the
			// matching button and records it on bottomSubBar; openEditor has already cleared the
			// previous highlight.
			if (index == 2) {
				final ViewGroup btnEyelash = (ViewGroup) findViewById(R.id.vEtEyelash);
				btnEyelash.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnEyelash);
				labelText.setText("Eyelash Makeup");
				initEyesBar(2, 2);
			} else if (index == 1) {
				final ViewGroup btnEyeline = (ViewGroup) findViewById(R.id.vEtEyeline);
				btnEyeline.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnEyeline);
				labelText.setText("Eyeline Makeup");
				initEyesBar(2, 1);
			} else if (index == 3) {
				final ViewGroup btnDouble = (ViewGroup) findViewById(R.id.vEtEyedlid);
				btnDouble.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnDouble);
				labelText.setText("Double Eyelid");
				initEyesBar(2, 3);
			} else if (index == 4) {
				final ViewGroup btnShadow = (ViewGroup) findViewById(R.id.vEtEyeshadow);
				btnShadow.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnShadow);
				labelText.setText("Eye Shadow");
				initEyesBar(2, 4);
			} else if (index == 5) {
				final ViewGroup btnEyeball = (ViewGroup) findViewById(R.id.vEtEyeball);
				btnEyeball.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnEyeball);
				labelText.setText("Eyeball Makeup");
				initEyesBar(2, 5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectLipTool(int index) {
		try {
			if (index == 1) {
				ViewGroup btnLipColor = (ViewGroup) findViewById(R.id.vEtLipColor);
				btnLipColor.setBackgroundResource(com.makeup.sdk.R.id.right);
				bottomSubBar.setTag(btnLipColor);
				titleText.setText("Lipstick");
				initLipsBar(3, 1);
			} else if (index == 3) {
				initLipsBar(3, 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectCosplayTool(int index) {
		try {
			if (index == 1) { // EYES
				ViewGroup btnEyes = (ViewGroup) findViewById(R.id.vEtCospEyes);
				btnEyes.setBackgroundResource(com.makeup.sdk.R.id.right);

				bottomSubBar.setTag(btnEyes);
				labelText.setText("Eyes Cosplay");
				initCosplayBar(10, index);
			} else if (index == 2) { // LIPS
				ViewGroup btnLips = (ViewGroup) findViewById(R.id.vEtCospLips);
				btnLips.setBackgroundResource(com.makeup.sdk.R.id.right);

				bottomSubBar.setTag(btnLips);
				labelText.setText("Lips Cosplay");
				initCosplayBar(10, index);
			} else if (index == 3) { // DRAW
				ViewGroup btnDraw = (ViewGroup) findViewById(R.id.vEtCospDraw);
				btnDraw.setBackgroundResource(com.makeup.sdk.R.id.right);

				bottomSubBar.setTag(btnDraw);
				labelText.setText("Tattoo Cosplay");
				initCosplayBar(10, index);
			} else if (index == 4) { // HALLO
				// Face art fills its bar without highlighting a sub-tool button.
				labelText.setText("Faceart Cosplay");
				initCosplayBar(10, index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the static mode field, so every mode in this method means the editor
	 * mode (1 brow, 2 eyes, 3 lips, 4 hair, 5 jewel, 10 cosplay, 11 effect, 15 beauty, 16 filter).
	 * barEnabled is indexed by it too.
	 */
	public void openEditor(final int mode, final int flag) {
		try {
			mainLayout.setVisibility(View.GONE);
			editorLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(editorLayout, 1200);

			// Every editor bottom bar and sub control is reset first, so each case only has to
			// show its own parts.
			browBottomBar.setVisibility(View.GONE);
			eyesBottomBar.setVisibility(View.GONE);
			lipsBottomBar.setVisibility(View.GONE);
			hairBottomBar.setVisibility(View.GONE);
			jewelBottomBar.setVisibility(View.GONE);
			cosplayBottomBar.setVisibility(View.GONE);
			filterBottomBar.setVisibility(View.GONE);
			decorBottomBar.setVisibility(View.GONE);
			effectBottomBar.setVisibility(View.GONE);

			rightBar.setVisibility(View.GONE);
			// initHairBar may have switched the slider to a hue background, so the skin drawable
			// is restored here.
			slider.setProgressDrawable(skinSeekDrawable);
			slider.setBackgroundDrawable(null);
			bottomSubBar.setVisibility(View.GONE);
			valueSeekBar.setVisibility(View.GONE);
			labelText.setVisibility(View.VISIBLE);

			itemsBar.setVisibility(View.GONE);
			keyPointButton.setVisibility(View.GONE);
			keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
			keyPointButton.setTag("OFF");
			keyPointButton.setText("Fine tune");
			applyButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			ViewGroup selectedTab = (ViewGroup) bottomSubBar.getTag();
			if (selectedTab != null)
				selectedTab.setBackgroundResource(com.makeup.sdk.R.id.textSpacerNoTitle);

			// notify open event
			Helpers.nativeSetPhoto(makeupView.photoBitmap, 1); // pass current photo to native side
			makeupView.startEditor(mode);

			NativeFunc.onStartEditor(mode); // open editor on native side

			switch (mode) {
			case 1: // eyebrow
				titleText.setText("Eyebrow");
				browBottomBar.setVisibility(View.VISIBLE);
				titleText.setTag(browBottomBar);
				AnimLib.flyIn(browBottomBar, 600, Direction.BOTTOM);

				// The eyebrow texture tool is preselected on the first open since launch, or when
				// flag 1 asks for it. Later opens keep whatever was showing.
				if (!barEnabled[mode] || flag == 1) {
					final ViewGroup btnTexel = (ViewGroup) findViewById(R.id.vEtBrowTexel);

					btnTexel.setBackgroundResource(com.makeup.sdk.R.id.right);
					bottomSubBar.setTag(btnTexel);
					labelText.setText("Eyebrow Makeup");

					initBrowBar(1, 1);
				}
				barEnabled[mode] = true;
				break;

			case 2: // eyes
				titleText.setText("Eyes Makeup");
				eyesBottomBar.setVisibility(View.VISIBLE);
				titleText.setTag(eyesBottomBar);
				AnimLib.flyIn(eyesBottomBar, 600, Direction.BOTTOM);

				// A specific eye flag jumps to that tool and skips marking the mode as opened.
				// Without a flag, no sub-tool is preselected.
				if (flag != -1) {
					selectEyeTool(flag);
					break;
				}
				barEnabled[mode] = true;

				if (!barEnabled[mode]) {
					final ViewGroup btnEyelash = (ViewGroup) findViewById(R.id.vEtEyelash);
					btnEyelash.setBackgroundResource(com.makeup.sdk.R.id.right);
					bottomSubBar.setTag(btnEyelash);
					labelText.setText("Eyelash Makeup");
					initEyesBar(2, 2);
				}
				barEnabled[mode] = true;
				break;

			case 3: // lips
				titleText.setText("Lips Makeup");

				// Flag 3 (blusher) shows only the sub bar and hides apply and cancel; other flags
				// show the lips bottom bar.
				if (flag != 3) { // mode is not "POWDER BLUSH"
					lipsBottomBar.setVisibility(View.VISIBLE);
					titleText.setTag(lipsBottomBar);

					AnimLib.flyIn(lipsBottomBar, 600, Direction.BOTTOM);
				} else { // mode is "POWDER BLUSHER"
					bottomSubBar.setVisibility(View.VISIBLE);

					titleText.setText("Blusher Makeup");
					labelText.setText("Powder Blush");
					applyButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}

				// Any flag goes through selectLipTool. Without a flag, lipstick is always
				// preselected, because the entry is cleared just before the check.
				if (flag != -1) {
					selectLipTool(flag);
					break;
				}
				barEnabled[mode] = false;

				if (!barEnabled[mode]) {
					final ViewGroup btnLipColor = (ViewGroup) findViewById(R.id.vEtLipColor);
					btnLipColor.setBackgroundResource(com.makeup.sdk.R.id.right);
					bottomSubBar.setTag(btnLipColor);
					titleText.setText("Lipstick");
					initLipsBar(mode, 1);
				}
				barEnabled[mode] = true;
				break;

			case 4: // hair
				titleText.setText("Hair Salon");
				hairBottomBar.setVisibility(View.VISIBLE);
				titleText.setTag(hairBottomBar);
				AnimLib.flyIn(hairBottomBar, 600, Direction.BOTTOM);
				// Hair always starts on the style tool, because the entry is cleared just before
				// the check.
				barEnabled[mode] = false;

				if (!barEnabled[mode]) {
					final ViewGroup btnHair = (ViewGroup) findViewById(R.id.vEtHairStyle);
					btnHair.setBackgroundResource(com.makeup.sdk.R.id.right);
					bottomSubBar.setTag(btnHair);
					initHairBar(mode, 1);
				}
				break;

			case 5: // jewel
				// With a flag, the matching jewel bar loads directly without the jewel bottom bar;
				// the decoration buttons use this path.
				if (flag == -1) {
					titleText.setText("Jewelry Makeup");
					jewelBottomBar.setVisibility(View.VISIBLE);
					titleText.setTag(jewelBottomBar);
					AnimLib.flyIn(jewelBottomBar, 600, Direction.BOTTOM);
				} else
					initJewelBar(mode, flag);
				break;

			case 10: // cosplay
				titleText.setText("Photo Cosplay");
				cosplayBottomBar.setVisibility(View.VISIBLE);
				titleText.setTag(cosplayBottomBar);
				AnimLib.flyIn(cosplayBottomBar, 600, Direction.BOTTOM);

				if (flag != -1) {
					selectCosplayTool(flag);
				}
				break;

			case 11: // cosplay effect
				titleText.setText("Cosplay Effect");
				effectBottomBar.setVisibility(View.VISIBLE);
				titleText.setTag(effectBottomBar);
				AnimLib.flyIn(effectBottomBar, 600, Direction.BOTTOM);
				break;

			case 15: // beauty
				// Beauty shows no bottom bar of its own; the flag from the beauty buttons picks
				// the tool in initBeautyBar.
				barEnabled[mode] = true;
				if (flag != -1)
					initBeautyBar(15, flag);
				break;

			case 16: // filter
				titleText.setText("");

				// Without a flag, the filter tab bar is shown. With one, only the sub bar appears,
				// labelled for filtering, and its items load straight away.
				if (flag == -1) {
					filterBottomBar.setVisibility(View.VISIBLE);
					titleText.setTag(filterBottomBar);
					AnimLib.flyIn(filterBottomBar, 600, Direction.BOTTOM);
				} else {
					bottomSubBar.setVisibility(View.VISIBLE);
					labelText.setText("Filter on photo");
					applyButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}

				if (flag != -1)
					initFilterBar(16, flag);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeEditor(boolean done) {
		try {
			// Control returns to the main layout first, then the editor ends on both the view and
			// the native side with the same done flag.
			editorLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(mainLayout, 1200);

			makeupView.endEditor(done);
			NativeFunc.onEndEditor(done ? 1 : 0); // close editor in native side
			// The photo bitmap is refreshed from native copy 1, so cancelling shows the photo
			// without the editor's changes and done shows it with them.
			Helpers.nativeGetPhoto(makeupView.photoBitmap, 1); // recover photo from
														// native

			if (done)
				detailsCached = true;

			// Item views are removed before their thumbnails are recycled, so no view draws a
			// recycled bitmap.
			itemsBox.removeAllViews();

			for (int i = 0; i < barItems.size(); i++) {
				BarItem oldItem = barItems.get(i);
				if (oldItem.thumb != null)
					oldItem.thumb.recycle();
				oldItem.thumb = null;
			}
			barItems.clear();

			makeupView.invalidate();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showClickAd() {
		// Most buttons call this before acting; AdsMgr decides whether an interstitial is actually
		// shown.
		AdsMgr.showClickAdsInsters(instance);
	}
	
	// ----------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the innermost open layer first, the editor or the save panel. Only then does
		// it offer to save or leave, and it always consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editorLayout.getVisibility() == View.VISIBLE)
				closeEditor(false);
			else if (saveLayout.getVisibility() == View.VISIBLE)
				saveLayout.setVisibility(View.GONE);
			else if (hasUnsavedChanges)
				showSaveChangeDialog();
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumed are forwarded to makeupView as well as the default
		// handling.
		makeupView.handleTouch(event);
		return super.onTouchEvent(event);
	}

	public void releaseBitmap() {
		try {
			// Removing makeupView from its layout comes before recycling its bitmap, so nothing
			// draws the recycled photo.
			photoLayout.removeAllViews();

			if (makeupView.photoBitmap != null) {
				makeupView.photoBitmap.recycle();
				makeupView.photoBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MakeupStudio", "### onStart().....");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy is where the main photo bitmap is freed.
		releaseBitmap(); // release main photo here
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.onResume();
		Log.d("MakeupStudio", "### onResume().....");

		// The listener is registered again on every resume so FbMgr calls back into the current
		// instance.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onSignedIn(String name) {
				Toast.makeText(instance, "Welcome " + name, Toast.LENGTH_SHORT).show();
				// The pending flag set before sign-in decides between sharing the app link and
				// posting the saved photo with its comment.
				if (shareOnWallPending)
					FbMgr.shareOnWall("Makeup Photo", "https://play.google.com/store/apps/details?id=com.prinotra.android.YouFace");
				else
					FbMgr.postPhotoToWall(savedPath, comment);
			}

			@Override
			public void onError(String error) {
				Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(boolean ok, String msg) {
				// A successful share result unlocks features; a failure only shows its message.
				if (!ok) {
					Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, msg + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
					unlockFeatures();
				}
			}
		});

		AdsMgr.showAdsInsters(instance);
	}

	// ---- crop a picked/snapped photo
	public void startCrop(String photoFile, String saveFile) {
		try {
			// call the standard crop action intent (the user device may not
			// support it)
			Intent cropIntent = new Intent("com.android.camera.action.CROP");

			// indicate image type and Uri
			cropIntent.setDataAndType(Uri.fromFile(new File(photoFile)), "image/*");

			// set crop properties
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("scale", true);
			
			Uri outFile = Uri.fromFile(new File(saveFile));
			cropIntent.putExtra("return-data", false);
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outFile);

			// start the activity -we handle returning in onActivityResult
			startActivityForResult(cropIntent, requestCrop);
		}
		// respond to users whose devices do not support the crop action
		catch (ActivityNotFoundException anfe) {
			// Devices with no crop activity get a toast, and no result ever arrives for
			// requestCrop.
			Toast toast = Toast.makeText(instance, "Whoops - your device doesn't support the crop photo!",
					Toast.LENGTH_LONG);
			toast.show();
			anfe.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MakeupStudio", "# onActivityResult");

		// This request code is handed to FbMgr; all others go through the switch below.
		if (requestCode == 64206) {
			FbMgr.onActivityResult(requestCode, resultCode, data);
		} else {
			switch (requestCode) {
			// Pick flow: a picked image goes to PhotoCrop, and its result comes back as
			// requestFile. Cancelling the picker finishes the activity.
			case requestPick: {
				if (resultCode == Activity.RESULT_OK) {
					pickedUri = data.getData();
					startActivityForResult(new Intent(instance, PhotoCrop.class).setData(pickedUri).putExtra("EditTool", "1"), requestFile);
				}
				else 
					finish();
				break;
			}
			// The system crop wrote cropFilePath, which is then loaded as a file.
			case requestCrop: {
				if (resultCode == Activity.RESULT_OK) {
					loadNewPhoto(cropFilePath, null); // load photo file from FileSystem
				}
				break;
			}
			// Snap flow: a taken photo is cropped by startCrop, and cancelling finishes the
			// activity.
			case requestSnap: {
				if (resultCode == Activity.RESULT_OK) {
					startCrop(snapFilePath, cropFilePath); // crop snapped photo in android system activity
				}
				else 
					finish();
				break;
			}
			// PhotoCrop returns the edited file in the FilePath extra. Without RESULT_OK, the
			// originally picked URI is loaded unedited.
			case requestFile: {
				if (resultCode == Activity.RESULT_OK) {
					String filePath = (String)data.getExtras().get("FilePath");
					loadNewPhoto(filePath, null);
				}
				else 
					loadNewPhoto(null, pickedUri);
				break;
			}
			default:
				break;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// -------------------------------------------------------------
	public void showLoading(String msg) {
		try {
			// Any loading dialog still showing is dismissed first, so nested tasks never leave an
			// orphaned dialog on screen.
			if (loadingDialog != null && loadingDialog.isShowing()) 
				loadingDialog.dismiss();

			loadingDialog = new Dialog(instance, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideLoading() {
		// Only the most recent loading dialog is tracked, so one call hides whichever task's
		// dialog is current.
		if (loadingDialog != null) 
			loadingDialog.dismiss();
	}
}
