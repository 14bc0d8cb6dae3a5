/*
 * Shows a white full-screen layout that forces the window to full brightness while the activity is
 * resumed, and hands brightness back to the system when it pauses, stops or is destroyed. On
 * entry, setBrightness also switches the system brightness mode from automatic to manual. It
 * records that in brightnessMode, so later calls restore automatic mode only if it was on before.
 * Any touch on the layout closes the screen.
 */
package com.evnoza.flashlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BrightScreenActivity extends Activity 
{
	SharedPreferences pref;
	Activity self;
	/**
	 * Holds the system brightness mode saved on entry; it stays -1 unless automatic mode was
	 * switched off here. It is not reset after restoring, so each of onPause, onStop and onDestroy
	 * writes automatic mode again.
	 */
	int brightnessMode = -1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN                                           
    			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                           
        setContentView(R.layout.screen_white);
        
        self = this;
        
        findViewById(R.id.ll_screen_white).setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Closes on the first touch event, normally the finger going down; returning false
				// leaves the event unconsumed.
				self.finish();
				return false;
			}
		});
	}
	
	public void setBrightness(float brightness)
	{
		// Non-negative values such as BRIGHTNESS_OVERRIDE_FULL (1.0) take the entry branch;
		// BRIGHTNESS_OVERRIDE_NONE (-1.0) takes the restore branch.
		if (brightness >= 0) 
		{
	        try 
	        {
	            brightnessMode = Settings.System.getInt(getContentResolver(),
	                    Settings.System.SCREEN_BRIGHTNESS_MODE);
	            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) 
	            {
	                Settings.System.putInt(getContentResolver(),
	                        Settings.System.SCREEN_BRIGHTNESS_MODE,
	                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	            }
	            else
	            	brightnessMode = -1;
	        } 
	        catch (Settings.SettingNotFoundException e) 
	        {
	            e.printStackTrace();
	        }
		}
		else
		{
			if (brightnessMode > -1) 
			{
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
		}

        
        Window myWindow = getWindow();
        WindowManager.LayoutParams params = myWindow.getAttributes();
        // A negative value removes the window's override so the system brightness applies again;
        // 1.0 is full brightness.
        params.screenBrightness = brightness;
        myWindow.setAttributes(params);
	}

	@Override
	public void onResume() 
	{
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		super.onPause();
	}
	@Override
	public void onStop() 
	{
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		super.onStop();
	}
	@Override
	public void onDestroy() 
	{
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		super.onDestroy();
	}
}
