/*
 * Splash screen that registers third-party SDKs and stretches the splash image and its layout to
 * the default display's size. After 1.5 seconds on a worker thread it closes itself and opens
 * FlashlightController, unless it is already finishing. onStart and onStop open and close an
 * analytics session for each visible period.
 */
package com.evnoza.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aarki.AarkiContact;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

public class FlashLightActivity extends Activity
{
	ImageView iv_splash;
	LinearLayout linearLayout_splash;
	DisplayMetrics dispMatric;
	WindowManager wm;
	Display display;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        AarkiContact.registerApp(this, "YOUR_AARKI_SECURITY_KEY", "YOUR_AARKI_CLIENT_KEY");
        setContentView(R.layout.main);
		// Order matters: the views must be found and display must be set by screenHightWidth
		// before the sizing methods read them, or they throw NullPointerException.
		initComponent();
		screenHightWidth();
		setTitleImageWidth();
		setSplashTime();
		setLLscreenWidth();
    }
    @Override
    public void onStart() 
    {
    	super.onStart();
    	//Flurry Android
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    public void onStop() 
    {
    	super.onStop();
    	//Flurry End the session
		FlurryAgent.onEndSession(this);
    }
	private void initComponent() 
	{
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
	   linearLayout_splash = (LinearLayout) findViewById(R.id.linearLayout_splash);
	}

	private void setLLscreenWidth() 
	{
	
		linearLayout_splash.setMinimumHeight(display.getHeight());
		linearLayout_splash.setMinimumWidth(display.getWidth());
	}

	private void screenHightWidth() 
	{
		
		 dispMatric = new DisplayMetrics();		
		 wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		 wm.getDefaultDisplay().getMetrics(dispMatric);
		 // display supplies the pixel height and width read by both sizing methods.
		 display = wm.getDefaultDisplay();
	}

	private void setTitleImageWidth() 
	{
	
		// Giving the minimum and maximum the same value bounds the image to exactly the display
		// size, for example 480 by 800 on a 480x800 screen.
		iv_splash.setMaxHeight(display.getHeight());
		iv_splash.setMinimumHeight(display.getHeight());
		iv_splash.setMaxWidth(display.getWidth());
		iv_splash.setMinimumWidth(display.getWidth());
	}
	private void setSplashTime()
	{
	  Thread thread =new Thread(new Runnable()
      {
	
		public void run() 
		{
			try
			{
				Thread.sleep(1500);
			} 
			catch (InterruptedException e) 
			{
				// An interrupted sleep is only logged; the switch below still happens, just
				// earlier.
				e.printStackTrace();
			}
			
			// Back during the splash has finished it already, and then the controller is not opened.
			if (isFinishing())
			{
				return;
			}
			// Runs on the worker thread; finishing before starting the controller keeps the splash
			// off the back stack.
			finish();
			Intent intent =new Intent(getApplicationContext(),FlashlightController.class);
			startActivity(intent);
			
		}
			
      	 }); 
	     thread.start();
	}

}
