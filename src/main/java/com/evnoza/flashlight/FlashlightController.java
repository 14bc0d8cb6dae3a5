package com.evnoza.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.evnoza.privacypolicy.PrivacyPolicy;
import com.evnoza.reviews.ReviewsManager;

public class FlashlightController extends Activity implements View.OnClickListener {
    private ImageView btnScreen, btnFlash, btnStrobe;
    private boolean glowOn;
    private FlashlightService mBoundService;
    private boolean mIsBound;
    private int brightnessMode;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((FlashlightService.LocalBinder)service).getService();
            // The UI is visible again, so the foreground notification shown in onStop is dropped.
            // The buttons are then synced to the service, which may have kept the light or strobe
            // running while the activity was gone.
            mBoundService.hideNotification();

            if(mBoundService.isLightOn()) {
                btnFlash.setImageResource(R.drawable.btn_power_on);
            } else {
                btnFlash.setImageResource(R.drawable.btn_power_off);
            }

            if(mBoundService.isStrobeOn()) {
                btnStrobe.setImageResource(R.drawable.btn_strobe_on);
                findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.seekBar_bg).setVisibility(View.VISIBLE);

                SeekBar strobe = (SeekBar) findViewById(R.id.seekBar1);
                // Inverse of the rate formula in onCreate: rate 410 gives 101 - 41 = 60. Rates set
                // from the seek bar are always multiples of 10, so the position round-trips
                // exactly.
                strobe.setProgress(101 - mBoundService.getStrobeRate()/10);        //calculates the position based on strobe rate
            } else {
                btnStrobe.setImageResource(R.drawable.btn_strobe_off);
                findViewById(R.id.seekBar1).setVisibility(View.GONE);
                findViewById(R.id.seekBar_bg).setVisibility(View.GONE);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_activity);

        FlurryAgent.onPageView();

        AdHelper.getBannerAd(this, (AdView) findViewById(R.id.adView));

        btnFlash = (ImageView) findViewById(R.id.btn_power);
        btnScreen = (ImageView) findViewById(R.id.btn_glow);
        btnStrobe = (ImageView) findViewById(R.id.btn_strobe);

        //Set onClickListeners
        findViewById(R.id.glowScreen).setOnClickListener(this);
        findViewById(R.id.btn_power).setOnClickListener(this);
        findViewById(R.id.btn_glow).setOnClickListener(this);
        findViewById(R.id.btn_strobe).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);

        SeekBar strobe = (SeekBar) findViewById(R.id.seekBar1);
        // Position 60 maps to (101 - 60) * 10 = 410 ms, the same as StrobeRunner's initial delay.
        strobe.setProgress(60);

        // progress change listener for strobe rate
        strobe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}
			
            public void onStartTrackingTouch(SeekBar seekBar) {}
			
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; the programmatic setProgress in
                // onServiceConnected must not write a rate back. Progress 0 gives 1010 ms per
                // phase and 100 gives 10 ms.
                if(fromUser) {
                    //calculate strobe rate
                    mBoundService.setStrobeRate((101-progress)*10);
                }
            }
        });

        // if the device doesn't support strobe mode, remove the icon
        if(!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            btnStrobe.setVisibility(View.GONE);
        }

        ReviewsManager manager = new ReviewsManager(this);
        manager.askForReview();

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        doBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);

        // The activity finishes below, so a glow still on hands the brightness mode back now.
        if(glowOn) {
            toggleScreen();
        }

        /*
         * if the light is on, show a notification so the user can switch off
         * the flashlight regardless of whether the flashlight UI is open
         */
        boolean lightOn = mBoundService != null && mBoundService.isLightOn();

        // The service was started with startService, so unbinding alone does not end it. When the
        // light is off, stopSelf ends it and onDestroy releases the camera. A service that has not
        // connected yet is only unbound.
        if(!lightOn) {
            // if the light is off, stop the service
            doUnbindService();
            if(mBoundService != null) {
                mBoundService.stopSelf();
            }
        } else {
            // otherwise just show the notification
            mBoundService.showNotification();
            doUnbindService();
        }

        // The activity always finishes when stopped, so the next launch goes through onCreate and
        // onStart again and rebinds.
        if(!isFinishing()) {
            finish();
        }
    }

    void doBindService() {
        // start the service so it isn't killed when we unbind
        startService(new Intent(this, FlashlightService.class));
        bindService(new Intent(this, FlashlightService.class), mConnection, Context.BIND_AUTO_CREATE);
        // This is set whether or not bindService succeeded. It only keeps doUnbindService from
        // unbinding twice.
        mIsBound = true;
    }

    void doUnbindService() {
        if(mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_power:
            toggleFlash();
            break;
        case R.id.btn_strobe:
            toggleStrobe();
            break;
        case R.id.btn_glow:
            toggleScreen();
            break;
        
        case R.id.privacy:
        	// The policy is fetched on a background thread. The dialog is built in onPostExecute,
        	// which runs on the UI thread, unless the user has left the screen by then.
        	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            	@Override
            	protected String doInBackground(Void... args) {
        			PrivacyPolicy privpol = new PrivacyPolicy(FlashlightController.this);
        			return privpol.getPrivacyPolicy();
            	}
        		protected void onPostExecute(String result) {
        			if(isFinishing()) {
        				return;
        			}
        			new AlertDialog.Builder(FlashlightController.this)
                    .setTitle("Privacy Policy")
                    .setMessage(result)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) { 
                            }
                    })
                    .create().show();
        		}
        	};
        	task.execute();
        	break;
        case R.id.glowScreen:
            toggleScreen();
            break;
        default:
            break;
        }
    }

    private void toggleFlash() {
        if(mBoundService.isLightOn()) {
            btnFlash.setImageResource(R.drawable.btn_power_off);
            mBoundService.setLightOn(false);

            // strobe needs to be shut off as well
            if(mBoundService.isStrobeOn()) {
                findViewById(R.id.seekBar1).setVisibility(View.GONE);
                findViewById(R.id.seekBar_bg).setVisibility(View.GONE);

                btnStrobe.setImageResource(R.drawable.btn_strobe_off);
                mBoundService.setStrobeOn(false); 
            }
        } else {
            btnFlash.setImageResource(R.drawable.btn_power_on);
            // setLightOn(true) returns false when the camera cannot be opened or has no torch
            // mode. The icon is reverted and the screen glow is used as the light instead.
            if(!mBoundService.setLightOn(true))
            {
                // "Turn off" the camera - it may appear to work when it really won't!
                btnFlash.setImageResource(R.drawable.btn_power_off);
                mBoundService.setLightOn(false);
                toggleScreen();
            }
        }
    }

    private void toggleScreen() {

        // The glow state is tracked here in the activity, not in the service, so it resets with
        // each new activity.
        glowOn = !glowOn;
        btnScreen.setImageResource(glowOn ? R.drawable.btn_glow_on : R.drawable.btn_glow_off);

        if(glowOn) {
            // Full brightness and full screen while glowing; BRIGHTNESS_OVERRIDE_NONE hands
            // brightness back to the system.
            setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.glowScreen).setVisibility(View.VISIBLE);
        } else {
            setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.glowScreen).setVisibility(View.GONE);
        }
    }

    private void toggleStrobe() {
        if(mBoundService.isStrobeOn()) {
            findViewById(R.id.seekBar1).setVisibility(View.GONE);
            findViewById(R.id.seekBar_bg).setVisibility(View.GONE);

            btnStrobe.setImageResource(R.drawable.btn_strobe_off);
            // The strobe stop is requested before the light is turned off and the camera released.
            mBoundService.setStrobeOn(false);  

            btnFlash.setImageResource(R.drawable.btn_power_off);
            mBoundService.setLightOn(false);
        } else {
            btnFlash.setImageResource(R.drawable.btn_power_on);
            // The light goes on first so the camera is open before the strobe thread reads it. If
            // the camera cannot be opened, the icon is reverted and the strobe is not started.
            if(!mBoundService.setLightOn(true)) {
                btnFlash.setImageResource(R.drawable.btn_power_off);
                return;
            }

            btnStrobe.setImageResource(R.drawable.btn_strobe_on);
            mBoundService.setStrobeOn(true); 

            findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBar_bg).setVisibility(View.VISIBLE);
        }
    }

    public void setBrightness(float value) {
        // A non-negative value is an explicit brightness. Automatic mode would override it, so it
        // is switched to manual and remembered.
        if (value >= 0) {
            try {
                brightnessMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
                if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } else {
                    // -1 marks that the mode was already manual, so restoring leaves it alone.
                    brightnessMode = -1;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else if (brightnessMode > -1) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        Window mywindow = getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        // -1 is the window's "no override" value, which makes the system brightness apply again.
        lp.screenBrightness = value;
        mywindow.setAttributes(lp);   
    }
}
