/*
 * Settings screen built from the app_options layout. initLayout wires each row to its action and
 * hides the Google and Instagram account rows. Facebook sign-in state is kept in FbMgr. The screen
 * shows it through the account label, the Login/Logout text and the share button's visibility, and
 * these are set once in initLayout, again on logout in the click handler, and after sign-in
 * through refreshFacebookState. onActivityResult and the auth listener call refreshFacebookState.
 * onResume gives FbMgr this activity and a fresh listener each time and loads the ads.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.SysHelper;

public class AppOptions  extends Activity
{

	/**
	 * Set in onCreate and used as the Context inside the anonymous listeners for Toasts and
	 * Intents, and passed to FbMgr and AdsMgr in onResume.
	 */
	public static AppOptions instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Log.d("AppOptions","## onCreate ...");
        
        setContentView(R.layout.app_options);
	    
	    instance = this;
        initLayout();
 	}
	
    public void initLayout() 
    {
		Log.d("AppOptions","## initLayout ... ");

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
        
        
        ViewGroup vFbFans = (ViewGroup) findViewById(R.id.vFbFans);
	    vFbFans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.showFacebookLike();
			 }
		});
	    
	    ViewGroup vGFans = (ViewGroup) findViewById(R.id.vGFans);
	    vGFans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.showGPlusLike();
			 }
		});
	    
	    ViewGroup vGPlus = (ViewGroup) findViewById(R.id.vGPlus);
        final TextView tvGPlus = (TextView) findViewById(R.id.tvGPlus);
        final Button btGPlus = (Button) findViewById(R.id.btGPlus);
        final Button btGShare = (Button) findViewById(R.id.btGShare);

        // hide Google account
        vGPlus.setVisibility(View.GONE);
        tvGPlus.setVisibility(View.GONE);
        btGPlus.setVisibility(View.GONE);
        btGShare.setVisibility(View.GONE);
      
        ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
        final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
        final Button btFacebook = (Button) findViewById(R.id.btFacebook);
        final Button btFbShare = (Button) findViewById(R.id.btFbShare);
        
        vFacebook.setVisibility(View.VISIBLE);
        
        // This sets the initial Facebook state only once. Later changes come from the click
        // handler below or from refreshFacebookState.
        if (FbMgr.isSignedIn())
		{
			tvFacebook.setText(FbMgr.getUserName());
			btFacebook.setText("Logout");
			btFbShare.setVisibility(View.VISIBLE);
		}
		else
		{
			tvFacebook.setText("Facebook");
			btFacebook.setText("Login");
			btFbShare.setVisibility(View.GONE);
		}

        btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The internet check runs before both logout and login, so even signing out needs
				// a connection.
				if (!AppUtil.hasInternet())
				{
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (FbMgr.isSignedIn())
				{
					// Logout updates the labels right away. Login does not, because its result
					// comes back later through onActivityResult or the onSignedIn callback.
					FbMgr.signOut();
					tvFacebook.setText("Facebook");
					btFacebook.setText("Login");
					btFbShare.setVisibility(View.GONE);
					
				}
				else
				{
					// Starts the sign-in flow. The result reaches this screen through
					// onActivityResult and the listener set in onResume.
					FbMgr.startAuthor();
				}
			 }
		});
        
        btFbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!AppUtil.hasInternet())
				{
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Posts a fixed title together with the app's store page link.
				FbMgr.shareOnWall("Makeup Photo", "https://play.google.com/store/apps/details?id=com.example.android.YouFace");
			 }
		});
        
        
        ViewGroup vInsta = (ViewGroup) findViewById(R.id.vInsta);
        final TextView tvInsta = (TextView) findViewById(R.id.tvInsta);
        final Button btInsta = (Button) findViewById(R.id.btInsta);

        // hide Instagram account
        vInsta.setVisibility(View.GONE);
        tvInsta.setVisibility(View.GONE);
        btInsta.setVisibility(View.GONE);
       
       
	    ViewGroup vAbout = (ViewGroup) findViewById(R.id.vAbout);
	    vAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAbout();
			 }
		});

	   
	    ViewGroup vHelp = (ViewGroup) findViewById(R.id.vHelp);
	    vHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.openBrowser("https://support.example/category/youface/");
			 }
		});
	    
	    ViewGroup vRateUs = (ViewGroup) findViewById(R.id.vRateUs);
	    vRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.openMarketStore("market://details?id=com.example.android.YouFace");
			 }
		});
	    
	    ViewGroup vMoreApps = (ViewGroup) findViewById(R.id.vMoreApps);
	    vMoreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(instance, AppMore.class));
			 }
		});
	    
	    
	    ViewGroup vContact = (ViewGroup) findViewById(R.id.vContact);
	    vContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The try block covers building the chooser and starting it, so a failure is only
				// printed and the screen stays open.
				try
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, "Makeup Photo support");
					intent.putExtra(Intent.EXTRA_TEXT, "...");
    	           
					// The chooser lets the user pick the sending app for the plain-text
					// ACTION_SEND with its preset recipient, subject and body.
					instance.startActivity(Intent.createChooser(intent, "Send Message"));
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			 }
		});
	    
	    ViewGroup vLegal = (ViewGroup) findViewById(R.id.vLegal);
	    vLegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(instance,InAppBrowser.class);
				// Under the WebUrl key this passes a page name, not a URL.
				i.putExtra("WebUrl", "LegalNotices");
				startActivity(i);
			 }
		});

	    ViewGroup vPrivacy = (ViewGroup) findViewById(R.id.vPrivacy);
	    vPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(instance,InAppBrowser.class);
				i.putExtra("WebUrl", "PrivacyPolicy");
				startActivity(i);
				
				// When AppMain.isGold() is false, opening the privacy page also shows a message
				// and calls AppShare.resetShared().
				if (!AppMain.isGold())
				{
					Log.showMsg("Shared reset!");
					AppShare.resetShared();
				}
			 }
		});
	  
	    
	    ViewGroup vReset = (ViewGroup) findViewById(R.id.vReset);
	    vReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Toast.makeText(instance, "Done", Toast.LENGTH_LONG).show();
			 }
		});
    }
    
    public void openAbout()
	{
	    Intent i = new Intent(instance, AppAbout.class);		
	    // AppAbout receives the Mode extra set to "Start".
	    i.putExtra("Mode", "Start");
		startActivity(i);
	}
    
	@Override
	protected void onStart() {
	    super.onStart();

	    Log.d("AppOptions","### onStart().....");
	}
	
    @Override 
	protected void onPause ()   
	{		  
		  super.onPause();
		  Log.d("AppOptions","### onPause().....");
    }
    
    @Override 
	protected void onResume ()   
	{		  
		  super.onResume();
		  Log.d("AppOptions","### onResume().....");
		  
		  // facebook 
	      FbMgr.setContext(instance);
	      FbMgr.setAuthListener(new FbMgr.AuthListener() {
			
			@Override
			public void onSignedIn(String name) 
			{
				Toast.makeText(instance, "Welcome "+name, Toast.LENGTH_SHORT).show();
				// After sign-in, the labels and share button are updated through the same path
				// that onActivityResult uses.
				refreshFacebookState();
			}
			
			@Override
			public void onResult(boolean success, String message) {
				
				Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError(String error) {
				
				// The error text passed in is not shown. The user always sees the same fixed
				// message.
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}
		});
	      
	      
	      ViewGroup adFrame = (ViewGroup) this.findViewById(R.id.adsNativeLayout);
	      AdsMgr.showNativeAdMedia(instance, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", R.layout.ad_native_media, adFrame);
	      
	      AdsMgr.showResAdsInsters(instance);
    }

    // on Facebook result 
	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{
		Log.d("AppOptions","# onActivityResult");
 		
	     // Facebook login request code
	     if (requestCode == 64206) 
	     {
	    	 FbMgr.onActivityResult(requestCode, resultCode, data);
	    	 // Refreshing after forwarding lets the labels show the sign-in as soon as FbMgr
	    	 // records it.
	    	 refreshFacebookState();
	     }
	}
	
	public void refreshFacebookState()
	{
		try
		{
			// Only the signed-in state is applied here. The signed-out labels are set by
			// initLayout and by the logout branch of the click handler.
			if (FbMgr.isSignedIn())
			{
				final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
		        final Button btFacebook = (Button) findViewById(R.id.btFacebook);
		        final Button btFbShare = (Button) findViewById(R.id.btFbShare);
		        
				tvFacebook.setText(FbMgr.getUserName());
				btFacebook.setText("Logout");
				btFbShare.setVisibility(View.VISIBLE);
			}
		} 
		catch (Exception e) 
		{
			// A failure while refreshing is only printed, and the previous labels stay as they
			// were.
			e.printStackTrace();
		}
	}

}
