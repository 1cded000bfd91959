/*
 * Runs a live camera preview drawn through OpenGL, with beauty smoothing, colour lookup filters
 * and a whitening step, and saves photos with the same effects applied. onCreate reads the saved
 * settings, builds the renderer and GL view, and calls initViews to wire the controls. Each change
 * of beauty level or filter goes through updateButtonIcons, which asks buildFilter for a new chain
 * and gives it to the renderer. A capture comes from the shutter button, the timer countdown or a
 * volume key and goes through takePhoto. The JPEG data then reaches savePhotoAsync, which renders
 * it off-screen with a newly built chain on a worker thread.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.texelgl.CameraHelper;
import com.texelgl.CameraRender;
import com.texelgl.GroupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.TexelFilter;
import com.texelgl.WhitenFilter;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.prinotra.android.YouFace.libapi.ResMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeautyCamera extends Activity {

	/**
	 * Set in onCreate to the running activity and used as the Context for helpers, toasts,
	 * dynamically built views and ads.
	 */
	public static BeautyCamera instance;
	private ViewGroup cameraLayout;
	private CameraHelper cameraHelper;
	private CameraRender cameraRender;
	private GLSurfaceView glView;
	
	private ViewGroup filterBar;
	private ViewGroup beautyBar;
	private ImageView beautyButton;
	private ImageView beautySign;
	private ImageView filterButton;
	/**
	 * Index into both filterNames and filterBitmaps; 0 means no lookup filter, since buildFilter
	 * and updateButtonIcons only act when it is above 0. Persisted under "Camera_Beauty_Filter".
	 */
	private int filterIndex = 0;
	
	/**
	 * Level 0 to 4, matching the index into the arrays in initBeautyBar; 0 turns the beauty filter
	 * off.
	 */
	private int beautyLevel = 0;
	
	/**
	 * Seek bar progress handed to the shared WhitenFilter; restored from preferences with a
	 * default of 50.
	 */
	private int whitenValue = 0;
	
	private ImageView stickerButton;
	private GridView gridView = null;
	private int selectedSticker = 0;
	private List<String> stickerNames = new ArrayList<String>();
	private StickerAdapter stickerAdapter = null;
	private TextView messageText;
	private List<Button> buttonList = new ArrayList<Button>();
	
	/**
	 * Countdown length in seconds; the timer button only ever sets 0, 3 or 6, and 0 means capture
	 * at once.
	 */
	private int timerValue = 0;
	private TimerView timerView;
	private ImageButton toolButton;
	
	private SeekBar whitenBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beauty_camera);
		
		// Assigned before any other step, because the brightness call, CameraHelper and later
		// views all take instance as their Context.
		instance = this;

		AppUtil.changeAppBrightness(instance, 0.6f);
		
        // Any failure while reading settings or setting up GL is printed, and initViews still runs
        // afterwards.
        try {
        	// App Settings
        	beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
        	// Defaults when nothing is saved: beauty level 2, no filter, whitening 50 and timer
        	// off.
        	filterIndex = PrefSave.getInt( "Camera_Beauty_Filter", 0);
        	whitenValue = PrefSave.getInt("Camera_Whiten_Value", 50);
        	timerValue = PrefSave.getInt("Camera_Timer_Value", 0);
        	
    		// The renderer must exist before CameraHelper, which is constructed with it.
    		cameraRender = new CameraRender();
    		cameraRender.setFrameListener(new CameraRender.FrameListener(){
				@Override
				public void onReady() {

				}
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
				}
    		});
    		
    		cameraHelper = new CameraHelper(instance, cameraRender);

    		glView = new GLSurfaceView(this);
    		
	    	// Asks for an OpenGL ES 2.0 context with 8-bit RGBA, a 16-bit depth buffer and no
	    	// stencil, and sets the surface format to match.
	    	glView.setEGLContextClientVersion(2);
	    	glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	        glView.getHolder().setFormat(PixelFormat.RGBA_8888);
	        glView.setRenderer(cameraRender);
	        // In continuous mode the view redraws every frame by itself, so filter changes show up
	        // without further render requests.
	        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	        glView.requestRender();

	        // Press and hold on the preview shows the unfiltered frame. Returning true on
	        // ACTION_DOWN is what makes the view receive the later UP or CANCEL event that turns
	        // the original view off again.
	        glView.setOnTouchListener(new View.OnTouchListener(){
	        	@Override
	        	public boolean onTouch(View arg0, MotionEvent event) {
	        		switch(event.getAction()){
	        			case MotionEvent.ACTION_DOWN:
	        				messageText.setText("Original");
	        				cameraRender.setShowOriginal(true);
	        				return true;
	        			case MotionEvent.ACTION_MOVE: 
	        				return true;
	        			case MotionEvent.ACTION_UP:
	        			case MotionEvent.ACTION_CANCEL:
	        				cameraRender.setShowOriginal(false);
	        				return true;
	        		}
	        		return true;
	        	}
	        });
	        
			// -1 is MATCH_PARENT, so the GL view fills cameraLayout.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1,-1);
			cameraLayout = (ViewGroup)findViewById(R.id.cameraLayout);
			cameraLayout.addView(glView, lp);
			
        }catch(Exception e){
        	e.printStackTrace();
        }

		initViews();
	}

	/**
	 * Looks up the views, installs every click and touch handler, and restores the saved states of
	 * the whitening bar, timer, beauty level and filter. It relies on onCreate having set the
	 * fields it reads.
	 */
	public void initViews() {
		beautyBar = (ViewGroup)findViewById(R.id.vBeautyBar);
		beautyButton = (ImageView)findViewById(R.id.vBeauty);
		beautySign = (ImageView)findViewById(R.id.ivBeSign);
		
		filterBar = (ViewGroup)findViewById(R.id.vFilterBar);
		filterButton = (ImageView)findViewById(R.id.vFilter);

		stickerBar = (ViewGroup)findViewById(R.id.vStickerBar);
		stickerButton = (ImageView)findViewById(R.id.vSticker);

		messageText = (TextView)findViewById(R.id.tvMessage);
		
		timerView = (TimerView)findViewById(R.id.timerView);
		// timerListener is a field initialiser, so it already exists when this runs during
		// onCreate.
		timerView.setTimerListener(timerListener);
		
		ImageButton switchButton = (ImageButton)findViewById(R.id.btSwitch);
		switchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAd();
				cameraHelper.switchCamera();
			}
		});
		
		ImageButton btHome = (ImageButton)findViewById(R.id.btHomepage);
		btHome.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				exitPage();
			}
		});
		
		whitenBar = (SeekBar)findViewById(R.id.sbWhiten);
		// Preferences are written once, when the drag ends, while the filter value follows every
		// step of the drag.
		whitenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int value = seekBar.getProgress();
				PrefSave.setInt("Camera_Whiten_Value", value);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// Skips programmatic changes such as the setProgress call below, so restoring the
				// saved value neither writes it back nor touches the filter.
				if(!fromUser)
					return;
				whitenValue = value;
				// The listener is attached before whitenFilter is created, so the null check
				// covers that window.
				if(whitenFilter!=null)
					whitenFilter.setValue(whitenValue);
			}
		});
		whitenBar.setProgress(whitenValue);
		// One WhitenFilter instance is reused in every chain buildFilter returns, so setValue on
		// it changes the live preview without a rebuild.
		whitenFilter = new WhitenFilter(whitenValue);
		
		// The button's tag and icon hold the timer state, cycling OFF, 3S, 6S and back to OFF;
		// timerValue and the saved preference follow the tag.
		final ImageButton timerButton = (ImageButton)findViewById(R.id.btTimer);
		timerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					String sTag = (String)timerButton.getTag();
					if(sTag.equals("OFF")){
						timerButton.setImageResource(R.drawable.ic_camtimer_3s);
						timerButton.setTag("3S");
						timerValue = 3;
					} else if(sTag.equals("3S")){
						timerButton.setImageResource(R.drawable.ic_camtimer_6s);
						timerButton.setTag("6S");
						timerValue = 6;
					} else if(sTag.equals("6S")){
						timerButton.setImageResource(R.drawable.ic_camtimer_off);
						timerButton.setTag("OFF");
						// Turning the timer off stops a countdown that may still be running, so it
						// cannot end in a capture.
						if(timerValue>0){
							timerView.stopCountdown();
						}
						timerValue = 0;
					}
					PrefSave.setInt("Camera_Timer_Value", timerValue);
					if(timerValue==0){
						messageText.setText("Timer: OFF");
					} else {
						messageText.setText("Timer: "+timerValue+"s");
					}
					AnimLib.fadeOut(messageText, 2000);
				}catch(Exception e){
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		// Restores the icon and tag from the saved value, so the next tap continues the cycle from
		// there.
		if(timerValue==0){
			timerButton.setImageResource(R.drawable.ic_camtimer_off);
			timerButton.setTag("OFF");
		} else if(timerValue==3){
			timerButton.setImageResource(R.drawable.ic_camtimer_3s);
			timerButton.setTag("3S");
		} else if(timerValue==6){
			timerButton.setImageResource(R.drawable.ic_camtimer_6s);
			timerButton.setTag("6S");
		}
		
		ImageButton helpButton = (ImageButton)findViewById(R.id.btCamInfo);
		helpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showClickAd();
				showHelpDialog();
			}
		});

		ImageButton btCompare = (ImageButton)findViewById(R.id.btCompare);
		// Same hold-to-compare behaviour as the preview touch handler, but the "Original" message
		// fades after one second.
		btCompare.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						messageText.setText("Original");
						AnimLib.fadeOut(messageText, 1000);
						cameraRender.setShowOriginal(true);
						return true;
					case MotionEvent.ACTION_MOVE: 
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						cameraRender.setShowOriginal(false);
						return true;
				}
				return true;
			}
		});

		// The sticker, beauty and filter bars are shown one at a time: opening one hides whichever
		// other bar is visible. Because of the else-if, only the first visible bar found is
		// hidden, which depends on that one-at-a-time rule holding.
		stickerButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) { 
				showClickAd();

				if(filterBar.getVisibility()==View.VISIBLE){
					filterBar.setVisibility(View.GONE);
					filterButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				} else if(beautyBar.getVisibility()==View.VISIBLE){
					beautyBar.setVisibility(View.GONE);
					beautyButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				}

				if (stickerBar.getVisibility() == View.GONE) {
					stickerBar.setVisibility(View.VISIBLE);
					stickerButton.setBackgroundResource( R.drawable.icon_selected);
					AnimLib.flyIn(stickerBar, 500, AnimLib.Direction.BOTTOM);
				} else { 
					stickerBar.setVisibility(View.GONE);
					stickerButton.setBackgroundResource( com.makeup.sdk.R.id.text2);
				} 
			} 
    	});
		
		beautyButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) { 
				showClickAd();

				// Hide other button bars
				if(filterBar.getVisibility()==View.VISIBLE){
					filterBar.setVisibility(View.GONE);
					filterButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				} else if(stickerBar.getVisibility()==View.VISIBLE){
					stickerBar.setVisibility( View.GONE);
					stickerButton.setBackgroundResource( com.makeup.sdk.R.id.text2);
				}

				if (beautyBar.getVisibility() == View.GONE) {
					beautyBar.setVisibility(View.VISIBLE);
					beautyButton.setBackgroundResource( R.drawable.icon_selected);
					AnimLib.flyIn(beautyBar, 500, AnimLib.Direction.BOTTOM);
				} else { 
					beautyBar.setVisibility(View.GONE);
					beautyButton.setBackgroundResource( com.makeup.sdk.R.id.text2);
				} 
			} 
    	});

		filterButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) { 
				showClickAd();

				// Hide other button bars
				if(beautyBar.getVisibility()==View.VISIBLE){
					beautyBar.setVisibility(View.GONE);
					beautyButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				} else if(stickerBar.getVisibility()==View.VISIBLE){
					stickerBar.setVisibility( View.GONE);
					stickerButton.setBackgroundResource( com.makeup.sdk.R.id.text2);
				}
				
				if (filterBar.getVisibility() == View.GONE) {
					filterBar.setVisibility( View.VISIBLE);
					AnimLib.flyIn(filterBar, 500, AnimLib.Direction.BOTTOM);
					filterButton.setBackgroundResource( R.drawable.icon_selected);
				} else { 
					filterBar.setVisibility( View.GONE);
					filterButton.setBackgroundResource( com.makeup.sdk.R.id.text2);
				} 
			} 
    	});
		
		ImageButton captureButton = (ImageButton)findViewById(R.id.btCapture);
		captureButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the filter or beauty bar is closed before capture; the sticker bar keeps
				// its state.
				if (filterBar.getVisibility() == View.VISIBLE) {
					filterBar.setVisibility(View.GONE);
					filterButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				} else if(beautyBar.getVisibility()==View.VISIBLE){
					beautyBar.setVisibility(View.GONE);
					beautyButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				}
				 
				// With a timer set, the capture happens later in timerListener.onFinish.
				if(timerValue>0){
					timerView.startCountdown(timerValue);
				} else {
					takePhoto();
				}
			}
		});
		
		// The beauty bar is set up at once; the filter bar loads its assets in the background and
		// finishes later.
		this.initBeautyBar();
		this.initFilterBar();
	}
	
	public void takePhoto(){
		try{
			// The quoted '.jpg' is a literal, so the name is "Photo_" plus twelve timestamp digits
			// plus ".jpg". Two shots in the same second map to the same path.
			String timestamp = new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());
			final String filePath = AppMain.appFolder+"Photo_"+timestamp;
			// Of the three callbacks (shutter, raw and JPEG), only the JPEG one uses its data,
			// passing it to savePhotoAsync with the path fixed at the moment of the press.
			this.cameraHelper
					.getCamera()
					.takePicture(new Camera.ShutterCallback() {
						@Override
						public void onShutter() { }
					}, new Camera.PictureCallback() {
						public void onPictureTaken(byte[] arg0, Camera arg1) {
						}
					}, new Camera.PictureCallback() {
						public void onPictureTaken(byte[] data, Camera camera) {
							savePhotoAsync(filePath, data, camera);
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize Beauty Bar
	 */
	public void initBeautyBar(){
		// The id array and the icon array are parallel, and each position is also the beauty level
		// it stands for.
		final int beautyLevelIds[] = {R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4};
		final int beautyLevelIcons[] = {R.drawable.ic_beauty_num0, R.drawable.ic_beauty_num1,
										R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4};
		
		// The bar's tag records which level view is highlighted, so the previous highlight can be
		// removed on the next tap.
		beautyBar.setTag(null);
		for(int i = 0;i < beautyLevelIds.length;i ++){
			final int level = i;
			final View levelView = findViewById(beautyLevelIds[level]);
			levelView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showClickAd();

					View tag = (View)beautyBar.getTag();
					// Tapping the level that is already selected does nothing more, so preferences
					// and the filter chain stay as they are; the ad call above has already run.
					if(tag==levelView)
						return;
					if(tag!=null){
						tag.setBackgroundDrawable(null);
					}
					beautyBar.setTag(levelView);
					levelView.setBackgroundResource(R.drawable.ic_num_bg);
					if(level==0){
						messageText.setText("None");
						beautySign.setImageDrawable(null);
						beautySign.setBackgroundDrawable(null);
					} else {
						messageText.setText("Beauty "+level);
						beautySign.setImageResource(beautyLevelIcons[level]);
						beautySign.setBackgroundResource(R.drawable.ic_num_bg);
					}
					AnimLib.fadeOut(messageText, 2000);
					beautyLevel = level;
					PrefSave.setInt("Camera_Beauty_Level", beautyLevel);
					updateButtonIcons();
				}
			});
			
			// Restores the saved level's highlight and badge without a message or a filter update.
			// The chain is applied once the filter list has loaded and onLoaded calls
			// updateButtonIcons.
			if(beautyLevel==i){
				beautyBar.setTag(levelView);
				levelView.setBackgroundResource(R.drawable.ic_num_bg);
				if(level==0){
					beautySign.setImageDrawable(null);
					beautySign.setBackgroundDrawable(null);
				} else {
					beautySign.setImageResource(beautyLevelIcons[level]);
					beautySign.setBackgroundResource(R.drawable.ic_num_bg);
				}
			} 
		}
	}

	/**
	 * Initialize Filter Bar
	 */
	public void initFilterBar(){
		// Loads the filter thumbnails and names off the UI thread, then builds the filter box and
		// applies the current settings on the UI thread.
		Log.d("BeautyCamera", "# doInitFilterBar... ");
		
		(new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg) {
				return loadFilters((Void[]) arg);
			}

			@Override
			protected void onPostExecute(Object result) {
				onLoaded((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected Boolean loadFilters(Void... params) {
				try{
					List<String> items = new ArrayList<String>();
					// Lists the asset files under "beauty_texel_ics"; each one gives a thumbnail
					// and a display name.
					ResMgr.getFolderFiles("beauty_texel_ics", items);
					for(int i = 0;i < items.size();i ++){
						String assetsPath = items.get(i);
						Bitmap bitmap = ResMgr.getBitmapPath(assetsPath, 1);
						filterBitmaps.add(bitmap);
						// Name derivation: "beauty_texel_ics/01-Warm.png" becomes "01-Warm.png",
						// then "01-Warm", and since its third character is '-' it becomes "Warm".
						// buildFilter later turns that into "beauty_texel/Warm.png".
						String name = assetsPath.substring(assetsPath.lastIndexOf('/')+1);
						int dot = name.lastIndexOf('.');
						if(dot>0){
							name = name.substring(0,dot);
						}
						if(name.charAt(2)=='-'){
							name = name.substring(3);
						}
						// The thumbnail and the name are appended in the same pass, so position i
						// in both lists stands for the same filter.
						filterNames.add(name);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// Returns true even after an exception, so onLoaded always builds the box from
				// whatever entries were added.
				return true;
			}

			// Runs on the UI thread after loading. It is the first point at which buildFilter can
			// read filterNames and so give the preview the full saved chain.
			protected void onLoaded(Boolean result) {
				super.onPostExecute(result);
				populateFilterBox();
				if(filterIndex>0){
					messageText.setText(filterNames.get(filterIndex));
					AnimLib.fadeOut(messageText, 2000);
				}
				updateButtonIcons();
			}
		}).execute(new Void[0]);
	}
	
	/**
	 * Parallel lists filled by the background task and read on the UI thread only after
	 * onPostExecute; recycleFilters empties both.
	 */
	private List<Bitmap> filterBitmaps = new ArrayList<Bitmap>();
	private List<String> filterNames = new ArrayList<String>();
	/**
	 * Populate the filter box
	 */
	public void populateFilterBox(){  
	    ViewGroup vFilterBox = (ViewGroup) findViewById(R.id.vFilterBox); 
	    try{  
	        // All sizes are in dp: each item is 65 by 65 with 2 dp vertical padding, and its
	        // thumbnail is 45 by 45 with 2 dp padding.
	        int boxSize = AppUtil.dp2Px(45); 
	        int padding = AppUtil.dp2Px(2);
	        
		    int boxWidth = AppUtil.dp2Px(65);
		    int boxHeight = AppUtil.dp2Px(65);
		    // A single LayoutParams object is shared by every item.
		    LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(boxWidth,boxHeight);
		     
			 // Builds one vertical item per loaded filter, holding a thumbnail above its name, and
			 // appends it to the filter box in list order.
			 for (int i = 0; i < filterNames.size(); i++) { 
			    final LinearLayout filterItem = new LinearLayout(BeautyCamera.instance);
			    filterItem.setOrientation(LinearLayout.VERTICAL);
			    filterItem.setGravity(Gravity.CENTER);
			    filterItem.setLayoutParams(itemLayout);
			    filterItem.setPadding(0, padding, 0, padding);
			    filterItem.setClickable(true);
			    final int index = i; 
			    filterItem.setOnClickListener(new View.OnClickListener() { 
			           @Override 
			           public void onClick(View v) { 
			        	   showClickAd();
			        	   
			        	   try{
			        		   // The filter bar's tag holds the selected item view, the same
			        		   // scheme initBeautyBar uses with its level views.
			        		   ViewGroup tag = (ViewGroup)filterBar.getTag();
			        		   if(tag != null){
			        			   if(tag==filterItem)
			        				   return;
			        			   tag.setBackgroundDrawable(null);
			        		   }
	            	            	
			        		   filterBar.setTag(filterItem); 
			        		   filterItem.setBackgroundResource(R.drawable.icon_selected); 
			        		   messageText.setText(filterNames.get(index));
			        		   AnimLib.fadeOut(messageText, 2000);
	            	                    
			        		   // saving the filter
			        		   filterIndex = index;
			        		   // The choice is saved before the chain is rebuilt, so it survives
			        		   // even if rebuilding fails inside updateButtonIcons.
			        		   PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
		        		   
			        		   updateButtonIcons();
			        	   }catch(Exception e){
			        		   e.printStackTrace();
			        	   }
			           } 
			    }); 
	            
			    // Highlights the saved filter without showing a message; onLoaded shows that
			    // message itself.
			    if (filterIndex == i) {
			    	filterBar.setTag(filterItem); 
			    	filterItem.setBackgroundResource(R.drawable.icon_selected); 
			    }
			    
			    LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(boxSize, boxSize) ;
			    ImageView filterThumb = new ImageView(BeautyCamera.instance);
			    filterThumb.setLayoutParams(iconLayout);
			    filterThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			    int iconPadding = AppUtil.dp2Px(2);
			    filterThumb.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			    // Reads the bitmap at the same index as the name, relying on the two lists being
			    // filled together.
			    filterThumb.setImageBitmap(filterBitmaps.get(i));
			    filterItem.addView(filterThumb);
			         
			    LinearLayout.LayoutParams textLayer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			    TextView textView = new TextView(BeautyCamera.instance); 
			    textView.setLayoutParams(textLayer); 
			    textView.setMaxLines(1); 
			    textView.setTextColor(0xffffffff); 
			    textView.setTextSize(11); 
			    textView.setText(filterNames.get(i));
			    filterItem.addView(textView); 
		
			    vFilterBox.addView(filterItem); 
			 } 
		}catch(Exception e){
	    	e.printStackTrace();
	    }
	}    
	
	/**
	 * Frees every thumbnail bitmap and empties both lists. It is called from exitPage just before
	 * finish, so the item views showing these bitmaps are about to be torn down.
	 */
	public void recycleFilters(){
		try{
			for(int i = 0;i < filterBitmaps.size();i ++){
				filterBitmaps.get(i).recycle();
			}
			filterBitmaps.clear();
			filterNames.clear();
		}catch(Exception e){e.printStackTrace();}
	}
	
	private ViewGroup stickerBar;
	
	/**
	 * Called from most control taps; the ad logic lives entirely in AdsMgr.
	 */
	public void showClickAd(){
		AdsMgr.showClickAdsInsters(instance);
	}
	
	public void exitPage(){
		try{
			recycleFilters();
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try{
			int action = event.getAction();
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN)
						takePhoto();
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN)
						takePhoto();
					return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera while the activity is in the background; onResume starts it again.
		cameraHelper.stopCamera();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cameraHelper.startCamera();
		// An interstitial ad is requested on every resume, including the first one after onCreate.
		AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The renderer is released first; the camera was already stopped in onPause, and this call
		// stops it again.
		cameraRender.release();
		cameraHelper.stopCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the first visible bar, checking filter, sticker and beauty in that order,
		// and leaves the page only when no bar is open.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(filterBar.getVisibility()==View.VISIBLE){
				filterBar.setVisibility(View.GONE);
				filterButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				
			} else if(stickerBar.getVisibility()==View.VISIBLE){
				stickerBar.setVisibility(View.GONE);
				stickerButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				
			} else if(beautyBar.getVisibility()==View.VISIBLE){
				beautyBar.setVisibility(View.GONE);
				beautyButton.setBackgroundResource(com.makeup.sdk.R.id.text2);
				
			} else {
				exitPage();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Rebuilds the filter chain, installs it on the preview, and shows coloured or gray icons
	 * depending on whether beauty and filter are active.
	 */
	private void updateButtonIcons(){
		try{
			TexelFilter lastFilter = buildFilter();
			cameraRender.setFilter(lastFilter);
			if(beautyLevel>0){
				beautyButton.setImageResource(R.drawable.ic_cam_beauty);
			} else {
				beautyButton.setImageResource(R.drawable.ic_cam_beauty_gray);
			}
			if(filterIndex>0){
				filterButton.setImageResource(R.drawable.ic_cam_filter);
			} else {
				filterButton.setImageResource(R.drawable.ic_cam_filter_gray);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cases: both active gives a group of beauty filter then lookup; only one active gives that
	 * filter alone; neither gives nothing. The result is always wrapped with whitenFilter last.
	 * For example, level 2 with filter 0 gives group(beauty(2), whiten). filterNames is read
	 * before the checks, even for index 0, so before the list has loaded the read throws and null
	 * is returned.
	 */
	private TexelFilter buildFilter(){
		TexelFilter result = null;
		try{
			String sFilter = filterNames.get(filterIndex);
			if(filterIndex>0 && beautyLevel>0){
				GroupFilter groupFilter = new GroupFilter();
				groupFilter.addFilter(TexelHelper.getBeautyFilter(beautyLevel));
				// Lookup tables come from "beauty_texel" while thumbnails come from
				// "beauty_texel_ics", matched by base name, and they are blended at 0.5.
				String lookupImg = String.format("%s/%s.png", "beauty_texel",sFilter);
				groupFilter.addFilter(TexelHelper.getLookupFilter(lookupImg, 0.5f));
				result = groupFilter;
			} else if(beautyLevel>0){
				result = TexelHelper.getBeautyFilter(beautyLevel);
			} else if(filterIndex>0){
				String lookupImg = String.format("%s/%s.png", "beauty_texel",sFilter);
				result = TexelHelper.getLookupFilter(lookupImg, 0.5f);
			}
			// Whitening is applied even with beauty and filter both off, so every non-null result
			// is a group ending in the shared whitenFilter.
			GroupFilter whitenGroup = new GroupFilter();
			if(result!=null)
				whitenGroup.addFilter(result);
			whitenGroup.addFilter(whitenFilter);
			result = whitenGroup;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	private ProgressDialog progressDialog = null;
	/**
	 * Runs on the worker thread from savePhotoAsync. It decodes the JPEG within a 1600 by 1600
	 * bound, renders it off-screen with a newly built chain, and writes the result to filePath. It
	 * returns false if any step throws; its caller ignores the result.
	 */
	public boolean saveBitmap(String filePath, byte[] data, Camera camera){
		try{
			int viewAngle = cameraHelper.getRotation();
			boolean mirror = cameraHelper.isMirrored();
			
			Bitmap srcBitmap = BitmapHelper.decodeBitmapFromData(data, 1600, 1600);
			
			int outWidth, outHeight;
			// A quarter turn swaps the sides: a decoded 1600x1200 image at rotation 90 gives a
			// 1200x1600 output surface.
			if(Math.abs(viewAngle)==90 || Math.abs(viewAngle)==270){
				outWidth = srcBitmap.getHeight();
				outHeight = srcBitmap.getWidth();
			} else {
				outWidth = srcBitmap.getWidth();
				outHeight = srcBitmap.getHeight();
			}
	    	PixelSurface ps = new PixelSurface();
	    	ps.init(outWidth, outHeight);
	    	// The source bitmap is recycled right after it is handed to the surface, so the later
	    	// steps must not use it.
	    	ps.setBitmap(srcBitmap, viewAngle, mirror, false);
	    	srcBitmap.recycle();
	    	srcBitmap = null;
		    
			TexelFilter getFilter = buildFilter();
			if(getFilter!=null){
				// A group chain is prepared before use here, because it is rendered off-screen
				// rather than by the live renderer.
				if(getFilter instanceof GroupFilter){
					GroupFilter gf = (GroupFilter)getFilter;
					gf.prepare();
				}
				ps.setFilter(getFilter);
			}
	    	ps.render();
		    
		    Bitmap outBitmap = ps.getBitmap();
	    	// The surface is released before saving; only the bitmap it returned is used
	    	// afterwards.
	    	ps.release();
	    	
			// Save FBO to bitmap
			BitmapHelper.saveBitmapJPG(outBitmap, filePath);
			outBitmap.recycle();
	    	
			AppUtil.refreshGallery(filePath);
			// Asks the runtime to collect the large bitmaps just freed; the call is only a hint.
			System.gc();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shows a toast, saves on a new thread, and restarts the preview right away with an argument
	 * of 1000. The Android camera stops its preview after takePicture, so this restart is needed
	 * to keep it running. Nothing reports when the save finishes.
	 */
	public void savePhotoAsync(final String filePath,final byte[] data, final Camera camera){
		Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();
		new Thread(){
			@Override
			public void run() {
				saveBitmap(filePath, data, camera);
			}
		}.start();
		cameraHelper.restartPreview(1000);
	}

	public void showHelpDialog(){
	    // Anchors the help dialog at the top right, 5 dp from the side and 50 dp down. The window
	    // attributes object is changed in place before show.
	    Dialog dlg = new Dialog(this, R.style.dialog_style);
	    dlg.setContentView(R.layout.camera_help_dialog);
	    dlg.setCanceledOnTouchOutside(true);
	    WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
	    lp.gravity = Gravity.TOP | Gravity.RIGHT;
	    lp.x = AppUtil.dp2Px(5);
	    lp.y = AppUtil.dp2Px(50);
	    dlg.show();
	}
	
	private Dialog dialog = null;

	private WhitenFilter whitenFilter = null;
	
	/**
	 * Created when the activity object is constructed, so it is ready before initViews registers
	 * it. Only onFinish acts: it shows "Captured" and takes the photo.
	 */
	private final TimerView.TimerListener timerListener = new TimerView.TimerListener(){
		@Override
		public void onTick(int remainTime) {
		}
		@Override
		public void onFinish() {
			messageText.setText("Captured");
			AnimLib.fadeOut(messageText, 2000);
			takePhoto();
		}
	};
}
