/*
 * Runs the app's launch screen. On create it goes fullscreen and checks four runtime permissions;
 * if any are missing it shows a button that requests them, otherwise it sets up the SDK directly.
 * Setup happens in InitIgawSDK only once all four are granted; it starts session tracking and push
 * setup and plays the bundled splash video, whose completion starts a timed logo sequence that
 * finally opens AppActivity or InitActivity. Permission results loop back through
 * onRequestPermissionsResult, which re-requests or sends the user to the app settings page, and
 * the static isReturnedFromSettingPanel flag makes onResume re-check on return.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dreamplay.ctk2.google.R;
import com.igaworks.IgawCommon;
import com.igaworks.liveops.IgawLiveOps;

import java.io.IOException;

public class SplashScreen extends Activity 
{
	/**
	 * Each logo runnable replaces these with a fresh animation, so they only ever hold the most
	 * recent fade-out and fade-in.
	 */
	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;
	// Runs the logo timers, so onDestroy can drop the ones still waiting.
	private Handler mHandler = new Handler();
	
	/**
	 * Delay in milliseconds from the ShowLogo call to opening the next screen. With the other two
	 * timers it gives: fade-out at 1000 ms for 1000 ms, swap and fade-in at 2000 ms ending at 3000
	 * ms, and the next screen at 4000 ms.
	 */
	private static int SPLASH_TIME_OUT = 4000;
	/**
	 * Static, so it is shared by every instance of this activity; it is set just before opening
	 * the settings page and cleared by the next onResume.
	 */
	private static boolean isReturnedFromSettingPanel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);			
		setFullScreen();
		IgawCommon.registerReferrer(this);

		// Both branches do the same thing; the API-level check that matters is inside
		// RequestPermissionToInitIGAW.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			ImageView permissionimage = this.findViewById(R.id.permission_image);
			ImageView permissionbutton = this.findViewById(R.id.permission_button);
			// The permission views start hidden; RequestPermissionToInitIGAW makes them visible
			// again only when something is missing.
			permissionimage.setVisibility(View.INVISIBLE);
			permissionbutton.setVisibility(View.INVISIBLE);

			RequestPermissionToInitIGAW();
		}
		else
		{
			ImageView permissionimage = this.findViewById(R.id.permission_image);
			ImageView permissionbutton = this.findViewById(R.id.permission_button);
			permissionimage.setVisibility(View.INVISIBLE);
			permissionbutton.setVisibility(View.INVISIBLE);

			RequestPermissionToInitIGAW();
		}
	}
	
	
	/**
	 * Hides the still image and plays the raw video resource; when playback completes, the image
	 * comes back and ShowLogo starts, so the logo timers only begin after the video ends.
	 */
	private void ShowVideo() 
	{
		ImageView splash = this.findViewById(R.id.splash_image);
		splash.setVisibility(View.INVISIBLE);
			
		String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.splash_video;
		VideoView videoView = this.findViewById(R.id.videoView);						
		videoView.setVideoURI(Uri.parse(uriPath));
		videoView.start();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) 
			{
				ImageView splash = SplashScreen.this.findViewById(R.id.splash_image);
				splash.setVisibility(View.VISIBLE);
				
				VideoView videoView = SplashScreen.this.findViewById(R.id.videoView);
				videoView.setVisibility(View.INVISIBLE);
			
				ShowLogo();
			}
		});
	}
	
	
	
	/**
	 * Posts three delayed runnables on mHandler, all timed from this call, not one after another.
	 */
	private void ShowLogo()
	{				
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{					
				ImageView splashImage = SplashScreen.this.findViewById(R.id.splash_image);				
				mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
				mHideAnimation.setDuration(1000);
				// Fill-after keeps the image at alpha 0 once the fade ends, so it stays hidden
				// until the next runnable swaps the picture.
				mHideAnimation.setFillAfter(true);
				splashImage.startAnimation(mHideAnimation);			
			}
		}, 1000L);
					
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{	
				ImageView splashImage = SplashScreen.this.findViewById(R.id.splash_image);
				// The drawable is swapped while the view is still invisible, then faded in from 0
				// to 1 over 1000 ms.
				splashImage.setImageResource(R.drawable.splash2);
				
				mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
				mShowAnimation.setDuration(1000);
				mShowAnimation.setFillAfter(true);
				splashImage.startAnimation(mShowAnimation);			
			}

		}, 2000L);
		
		
		mHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{		
				// InitActivity is the default; it is also what opens if listing the assets throws.
				Class<?> nextClass = InitActivity.class;
			
				try
				{
					String[] files = getAssets().list("pubsrc");
					
					// bundled scripts present: go straight to the game
					if( files != null && files.length > 0 )
					{
						nextClass = AppActivity.class;
					}						
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				
				Intent i = new Intent(SplashScreen.this, nextClass);
				
				startActivity(i);
				// Finishing removes the splash screen from the back stack, so Back from the next
				// screen does not return here.
				finish();
			}

		}, SPLASH_TIME_OUT);
	}
	
	
	
	/**
	 * Holds the entries of allpermission still denied; RequestPermissionToInitIGAW builds it and
	 * the button's click listener sends it.
	 */
	private String[] permission;	
	/**
	 * The permission loops run i from 0 to 3, so this array must keep exactly these four entries.
	 */
	private String[] allpermission = { Manifest.permission.READ_PHONE_STATE,				
			                   Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			                   Manifest.permission.READ_EXTERNAL_STORAGE, 
			                   Manifest.permission.GET_ACCOUNTS };
	
	
	/**
	 * Recounts missing permissions and sets the SDK up only when none are missing. Otherwise it
	 * shows a non-cancelable dialog whose OK button only dismisses it, then returns without doing
	 * any setup.
	 */
	private void InitIgawSDK()
	{
		int IGAW_MIN_PERMISSION_NUM = 4;
		int denynum = 0;
		
		for( int i = 0; i < IGAW_MIN_PERMISSION_NUM; i++ )
		{
			if( ContextCompat.checkSelfPermission(SplashScreen.this, allpermission[i] ) != PackageManager.PERMISSION_GRANTED )
			{
				denynum++;
			}
		}
		
		if( denynum > 0 )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
			builder.setTitle(R.string.text_tip);
			builder.setMessage(R.string.text_request_msg);
			builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() 
			{   	
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});
			
			builder.setCancelable(false);
			// Showing a dialog for an activity that is already finishing can throw, so it is
			// skipped then.
			if (!isFinishing()) 
			{
				builder.show();
			}
			
			return;
		}
		
		
		ImageView permissionimage = this.findViewById(R.id.permission_image);
		ImageView permissionbutton = this.findViewById(R.id.permission_button);		
		permissionbutton.setVisibility(View.INVISIBLE);
		permissionimage.setVisibility(View.INVISIBLE);
		
		
		IgawCommon.autoSessionTracking(getApplication());

		TelephonyManager telManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);		
		// Reading the device id needs READ_PHONE_STATE, the first entry of allpermission, which is
		// why this runs only after every permission has been granted.
		IgawCommon.setUserId(this, telManager.getDeviceId());		
		
		// The video plays asynchronously, so the LiveOps setup below runs while it is playing.
		ShowVideo();
		
		IgawLiveOps.initialize(this);				

		IgawLiveOps.setNotificationIconStyle(getApplicationContext(), "igaw_push_icon", "icon", 0xffe90f0f);
		IgawLiveOps.setStackingNotificationOption(getApplicationContext(), true, false, "", "", "", "");		
	}	
	
	
	
	
	/**
	 * On M and later, collects the denied permissions into the permission field. Example: if
	 * entries 1 and 3 are denied, binitpermission is {false, true, false, true}, denynum is 2 and
	 * permission becomes {WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS}. Below M, needrequest stays false
	 * and setup starts at once.
	 */
	private void RequestPermissionToInitIGAW() 
	{
		boolean needrequest = false; 
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			int IGAW_MIN_PERMISSION_NUM = 4;	
			
			Boolean[] binitpermission = { false, false, false, false };
			int denynum = 0;
					
	        for( int i = 0; i < IGAW_MIN_PERMISSION_NUM; i++ )
	        {
	            if( ContextCompat.checkSelfPermission( SplashScreen.this, allpermission[i] ) != PackageManager.PERMISSION_GRANTED )
	            {
	            	denynum++;
	            	binitpermission[i] = true;	            	
	            }
	        }
	        
	        
	        if (denynum > 0 )
	        {
	        	// The first pass only counts, so the array can be sized exactly; this second pass
	        	// copies in the original order.
	        	permission = new String[denynum];
	        	int ii = 0;
	        	
	        	for( int i = 0; i < IGAW_MIN_PERMISSION_NUM; i++ )
		        {
		            if( binitpermission[i] )
		            {
		            	permission[ii] = allpermission[i];
		            	ii++;	            	
		            }
		        }
	        	
	         	needrequest = true;	                	
	        }
	        else
	        {
	        	needrequest = false;
	        }
       	
		}
		
		
		if( needrequest )
		{
		 	ImageView permissionimage = this.findViewById(R.id.permission_image);
		 	ImageView permissionbutton = this.findViewById(R.id.permission_button);			          		
		 	
		 	permissionimage.setVisibility(View.VISIBLE);
		 	permissionbutton.setVisibility(View.VISIBLE);		 		
		 	
	        // The request only goes out when the user taps the button; its answer arrives in
	        // onRequestPermissionsResult under request code 100.
	        permissionbutton.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	                ActivityCompat.requestPermissions(SplashScreen.this, permission, ASK_READ_PHONE_STATE_PERMISSION);
	            }
	        });	        
		}
		else
		{
			InitIgawSDK();
		}

	}
	
	
	/**
	 * onRequestPermissionsResult ignores any other request code.
	 */
	private static final int ASK_READ_PHONE_STATE_PERMISSION = 100;	
	

	/**
	 * All granted leads to InitIgawSDK. A denial whose rationale check returns false stops the
	 * loop and opens the settings dialog. Otherwise every denied name is requested again; for
	 * example, grants {denied, denied} with rationale true for both give repermissions of size 2.
	 * An empty result array counts as zero denials, and InitIgawSDK then re-checks on its own.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		
		switch( requestCode ) 
		{
	    	case ASK_READ_PHONE_STATE_PERMISSION:
	    		
	            boolean isShowPermissionNotice = false;
	            // The entries start as null and only denied indexes become true, so the later !=
	            // null test picks out exactly the denied names.
	            Boolean[] bnopermission = new Boolean[permissions.length];

	            int nopermcnt = 0;
	            
	            for(int i=0;i<permissions.length;i++)
	            {
	                if( grantResults[i] != PackageManager.PERMISSION_GRANTED)
	                {
	                	nopermcnt++;
	                	bnopermission[i] = true;
	          
	                	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
	        			{
	                		isShowPermissionNotice = ActivityCompat.shouldShowRequestPermissionRationale(SplashScreen.this, permissions[i]);
	                		if( isShowPermissionNotice == false )
	                		{
	                			// Breaking early leaves nopermcnt partial, but that count is only
	                			// used by the re-request branch, which is not taken when the flag
	                			// is false.
	                			break;
	                		}
	        			}
	                	else
	                	{
	                		isShowPermissionNotice = false;
	                		break;
	                	}
	                }	            
	            }
	            
	            if( nopermcnt == 0 )
	            {
	            	InitIgawSDK();
	            }
	            else
	            {
	            	// a permission denied with "don't ask again": only the settings panel can grant it
	            	if( isShowPermissionNotice == false )
	            	{
	            		showGotoSettingMsg();
	            	}
	            	else
	            	{
	            		String[] repermissions = new String[nopermcnt];		
	            		int idx = 0;
	            		
	            		for(int i=0;i<permissions.length;i++)
	    	            {
	            			if( bnopermission[i] != null )
	            			{
	            				repermissions[idx] = permissions[i];
	            				idx++;
	            			}
	    	            }
	            		
	            		ActivityCompat.requestPermissions(SplashScreen.this, repermissions, ASK_READ_PHONE_STATE_PERMISSION);
	            	}
	            	            
	            }
	
		        break;
		 }
		
	}
	
	
	
	
	/**
	 * Offers a choice between opening this app's settings page and quitting; the dialog cannot be
	 * cancelled, so one of the two must be chosen.
	 */
	protected void showGotoSettingMsg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
		builder.setTitle(R.string.text_tip);
		builder.setMessage(R.string.text_no_permiss_msg);
		builder.setPositiveButton(R.string.text_gotosettingpanel, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int id)
		    {
		      		Intent intent = new Intent();
		      		intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		      		// From Gingerbread on, the standard app-details settings action is used with a
		      		// package: URI; on Froyo and older, the settings app's details screen is named
		      		// explicitly.
		      		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				      	{
				      		intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				      		intent.setData (Uri.fromParts ("package", getPackageName(), null));
				      	}
				      	else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
				      	{
				      		intent.setAction (Intent.ACTION_VIEW);
				      		intent.setClassName ("com.android.settings", "com.android.settings.InstalledAppDetails");
				      		intent.putExtra ("com.android.settings.ApplicationPkgName", getPackageName());
		    		 
		    	}
		      		
		      		// Set before leaving, so the onResume that follows the return knows to
		      		// re-check the permissions.
		      		isReturnedFromSettingPanel = true;
		      		startActivity(intent);		      			
		    	}});
		
		builder.setNegativeButton(R.string.text_exitgame, new DialogInterface.OnClickListener() 
		{   	
		    public void onClick(DialogInterface dialog, int id)
		    {
		    	onDestroy();
		      		
		        finish();
		      		
		      		// Ends the whole process, not just this screen.
		      		System.exit(0);
		    }
		});            			
		
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { } });			
		if (!isFinishing()) 
			builder.show();		
	}
	
	
	
	/**
	 * Starts an SDK session on every resume, paired with endSession in onPause. After a return
	 * from settings, any permission still missing brings the settings dialog back; otherwise setup
	 * runs.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		IgawCommon.startSession(this);

		if(isReturnedFromSettingPanel)
		{
			isReturnedFromSettingPanel = false;			
			int IGAW_MIN_PERMISSION_NUM = 4;
			int denynum = 0;
			
			for( int i = 0; i < IGAW_MIN_PERMISSION_NUM; i++ )
			{
				if( ContextCompat.checkSelfPermission(SplashScreen.this, allpermission[i] ) != PackageManager.PERMISSION_GRANTED )
				{
					denynum++;
				}
			}
			
			if( denynum >  0 )
			{
				showGotoSettingMsg();
			}
			else
			{
				InitIgawSDK();
			}
		}		
	}
	
	
	@Override
	protected void onPause() 
	{		
		super.onPause();
		
		IgawCommon.endSession();		
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A screen left during the logo must not open the next one later.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * Back ends the SDK session first, then falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 if( keyCode == KeyEvent.KEYCODE_BACK )
		 {
			 IgawCommon.endSession();
		 }
		 
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Keeps the screen on and hides the status bar; above JELLY_BEAN_MR2 it also switches to
	 * sticky immersive mode, which hides the navigation bar too.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	private void setFullScreen() 
	{		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{			 			
			 final View decorview = getWindow().getDecorView();			 
			 decorview.setSystemUiVisibility(
					 View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
					 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
					 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
					 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					 | View.SYSTEM_UI_FLAG_FULLSCREEN );			 
			 // re-apply immersive mode whenever the system bars come back
			 decorview.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() 
					{						
						@SuppressLint("NewApi")
						@Override
						public void onSystemUiVisibilityChange(int visibility) 
						{							
							// Uses the same flags as the initial call, so the bars are hidden
							// again after the user swipes them in.
							decorview.setSystemUiVisibility(
									 View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
									 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
									 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
									 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									 | View.SYSTEM_UI_FLAG_FULLSCREEN );
						}
					});			
		}		
	}
	
}
