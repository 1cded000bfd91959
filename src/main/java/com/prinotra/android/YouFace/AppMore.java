/*
 * Shows a list of apps to promote, with one row per app, and loads ads each time the screen comes
 * to the front. onCreate inflates the layout, stores the activity in the static instance field and
 * calls initLayout. initLayout makes the back area and the close button finish the screen, then
 * fills the appsFeed container through loadFeeds. loadFeeds takes one item from NewsMgr or, when
 * there is none, builds two fixed entries, and buildAppItem turns each item into a row. onResume's
 * ad calls use instance, so they depend on onCreate having set it first.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.FeedItem;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.NewsMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;

public class AppMore  extends Activity
{	
	/**
	 * Set in onCreate and passed to AdsMgr as the Activity in onResume. It keeps pointing at the
	 * last created screen even after that screen finishes, until another one is created.
	 */
	public static AppMore instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Log.d("AppMore","## onCreate ...");
        
        setContentView(R.layout.app_more_apps);
 	    
 	    // This has to happen before onResume runs, because the ad calls there read instance rather
 	    // than this.
 	    instance = this;
        initLayout();
 	}
 	
	
    public void initLayout() 
    {
		Log.d("AppMore","## initLayout ... ");
		
		ViewGroup vBack = (ViewGroup)findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			 }
		});
		
        
        Button btClose = (Button)findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			 }
		});

        
        // Runs after setContentView, so the appsFeed container can be found by findViewById.
        loadFeeds();
    }
       
    // shows the next feed item, or two built-in app entries when there is none
    private void loadFeeds()
    {
    	try
		{
    		// Only one feed item is asked for per screen. A null result chooses the fallback
    		// branch with the two built-in entries.
    		FeedItem ad = NewsMgr.getNextFeeds();
    		
    		LinearLayout ll = (LinearLayout)findViewById(R.id.appsFeed);
    		
    		// Index 0 puts the row at the top, ahead of any children the layout already defines in
    		// appsFeed.
    		if (ad!=null)
    			ll.addView(buildAppItem(0,ad),0);
    		else
    		{
    			FeedItem ad1 = new FeedItem();
    			ad1.title = "BestieCam - Selfie Beauty";
    			ad1.category = "PHOTO";
    			ad1.packageName = "com.example.android.BestieCam";
    			ad1.version = "1.6.0";
    			ad1.marketUrl = "market://details?id=com.example.android.BestieCam";
    			// buildAppItem uses iconRes only when the item has no icon bitmap and iconRes is
    			// not -1.
    			ad1.iconRes = com.makeup.sdk.R.id.notification_main_column_container;	// bestiecam
    			
          		ll.addView(buildAppItem(0,ad1),0);
                
          		FeedItem ad2 = new FeedItem();
    			ad2.title = "PhotoWonder - Collage Maker";
    			ad2.category = "PHOTO";
    			ad2.packageName = "com.example.android.YubiCollage";
    			ad2.version = "2.9.2";
    			ad2.marketUrl = "market://details?id=com.example.android.YubiCollage";
    			ad2.iconRes = R.drawable.phwonder_icon;
    			
          		// Index 1 puts the second row straight after the first, so both stay in order
          		// above the layout's own children.
          		ll.addView(buildAppItem(1,ad2),1);
    		}
    		
          
		} 
		catch (Exception e) 
		{
			// Failures are only printed, so the screen stays open with whatever rows were added
			// before the exception.
			e.printStackTrace();
		}	
    }
    
    @Override 
	protected void onPause ()   
	{		  
		  super.onPause();
		  Log.d("AppMore","### onPause().....");
    }
    
    @Override 
	protected void onResume ()   
	{		  
		  super.onResume();
		  Log.d("AppMore","### onResume().....");
	
		  // adsNativeLayout is the frame that receives the native ad inflated from
		  // ad_native_media.
		  ViewGroup adFrame = (ViewGroup) this.findViewById(R.id.adsNativeLayout);
	      AdsMgr.showNativeAdMedia(instance, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", R.layout.ad_native_media, adFrame);
	      
	      // Called on every resume, including the return from the store or from an app opened by a
	      // row button.
	      AdsMgr.showResAdsInsters(instance);
    }
    
   
    // builds one row: icon, title, optional NEW badge and an Install/Update/Open button
    private LinearLayout buildAppItem(int idx,final FeedItem app)
    {
    	try 
    	{
    		// The row lays out, from left to right: icon, title, an optional NEW badge, then the
    		// action button.
    		LinearLayout ll = new LinearLayout(this);
        	ll.setOrientation(LinearLayout.HORIZONTAL);
        	
        	LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	lp.setMargins(5, 3, 5, 3);
        	ll.setGravity(Gravity.CENTER);
        	ll.setLayoutParams(lp);
            ll.setBackgroundResource(R.drawable.container_border);
            int pad = AppUtil.dp2Px(5);
            // Right padding is 0 because the button's right margin of dp2Px(5) already gives the
            // spacing on that side.
            ll.setPadding(pad, pad, 0, pad);
                  
            // image
            int iconSize = AppUtil.dp2Px(40);
            Bitmap bmp = app.icon;
               
            ImageView iv = new ImageView(this);
            lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            lp.setMargins(3, 3, 3, 3);
            iv.setLayoutParams(lp);
            iv.setScaleType(ScaleType.FIT_XY);
           
            // The icon is chosen in this order: the item's bitmap, then iconRes unless it is -1,
            // then a default image.
            if (bmp!=null)
            	iv.setImageBitmap(bmp);
            else if (app.iconRes!=-1)            	
            	iv.setImageResource(app.iconRes);
            else
            	iv.setImageResource(com.makeup.sdk.R.id.list_item);
            
            ll.addView(iv);
            
            // title
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
            lp.setMargins(3, 3, 3, 3);
            
            TextView tv = new TextView(this);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.BLUE);
            tv.setText(app.title);
            
            ll.addView(tv);
            
            // NEW icon
            if (app.category.startsWith("NEW")) 
            {
            	ImageView iv1 = new ImageView(this);
                // The badge size is 50 by 50 raw pixels, not converted with dp2Px like the other
                // sizes.
                lp = new LinearLayout.LayoutParams(50, 50);
                lp.setMargins(3, 3, 3, 3);
                iv1.setLayoutParams(lp);
                iv1.setScaleType(ScaleType.FIT_XY);
                iv1.setImageResource(com.makeup.sdk.R.id.never);
            
                ll.addView(iv1);
            }
            
            // button
            lp = new LinearLayout.LayoutParams(AppUtil.dp2Px(80), AppUtil.dp2Px(35));
            lp.setMargins(3, 3, AppUtil.dp2Px(5), 3);
            
            Button bt = new Button(this);
            bt.setLayoutParams(lp);
            bt.setTextColor(Color.WHITE);
            bt.setBackgroundResource(R.drawable.btn_menu_state);
            
            // The button label depends on install state. If the app is not installed, the button
            // reads Install and opens the market URL. If it is installed and is this app, it
            // compares the item's version with SysHelper.appVersion: an equal version shows a
            // disabled Opened, and any other version shows Update. Any other installed app gets
            // Open. For example, an item for this app with version "1.6.0" while appVersion is
            // "1.7.0" shows Update.
            if (!SysHelper.isAppInstalled(app.packageName))
            {
            	bt.setText("Install");
            	bt.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				SysHelper.openMarketStore(app.marketUrl);
        			 }
        		});
            }
            else if (app.packageName.equals("com.example.android.YouFace"))
            {
            	if (app.version.equals(SysHelper.appVersion))
            	{
            		bt.setText("Opened");
            		bt.setEnabled(false);
            	}
            	else
            	{
                	bt.setText("Update");
                	bt.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				SysHelper.openMarketStore(app.marketUrl);
            			 }
            		});
            	}
        		
            }
            else
            {
            	bt.setText("Open");
            	bt.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// The package is looked up at click time. If it has no launch intent, for
        				// example because it was removed after the row was built, the click does
        				// nothing.
        				Intent intent = getPackageManager().getLaunchIntentForPackage(app.packageName);
        				if (intent != null) startActivity(intent);
        			 }
        		});
            }
            
            ll.addView(bt);
            
            return ll;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		// The caller gets null instead of a row when building fails.
    		return null;
    	}
    }

}
