/*
 * Keeps the flash lit as a started, sticky service that outlives the UI; activities bind through
 * LocalBinder and call its methods directly. setLightOn opens or releases the camera, holds a
 * partial wake lock while lit, saves the state under "lightOn" in the default shared preferences,
 * and refreshes the home-screen widget. onStartCommand handles the TURN_ON and TURN_OFF actions
 * and, on a restart with no action, restores the saved state. Strobe mode runs StrobeRunner on its
 * own thread against the shared mCamera field, so the light must already be on before the strobe
 * starts.
 */
package com.evnoza.flashlight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class FlashlightService extends Service {
    /**
     * Returned on every bind; clients in this process cast it to reach this service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Non-null only while the light is on; read by setLightOn, onDestroy, setSurfaceHolder and the
     * strobe thread.
     */
    private Camera mCamera;
    private boolean mLightOn, mStrobeOn;

    /**
     * Milliseconds the flash stays on and then off in each strobe cycle. The controller maps seek
     * bar progress p to (101 - p) * 10, so its starting progress of 60 gives 410, the runner's
     * initial delay.
     */
    private int mStrobeRate;
    private NotificationManager mNM;
    /**
     * Null while the strobe is off; dropped on each stop, so the next start builds a fresh runner
     * with the default delay.
     */
    private StrobeRunner mStrobe;
    /**
     * Partial wake lock that keeps the CPU running while the torch is lit; created on first use.
     */
    private PowerManager.WakeLock lock; 
    private SurfaceHolder mHolder;

    public class LocalBinder extends Binder {
        FlashlightService getService() {
            return FlashlightService.this;
        }
    }

    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    // sticky service; when restarted without an action, restore the saved light state
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service after killing
        // it. If the camera cannot be reopened, a bright screen activity is shown instead.
        if(intent == null || intent.getAction() == null) {
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lightOn", false)) {
                if(!setLightOn(true))
                    showBrightScreen();
            }
        } else {
            String action = intent.getAction();

            if(action != null) {
                // Stops the strobe before the light, then stopSelf ends the service; onDestroy
                // then finds mCamera already null.
                if(action.equals("com.evnoza.flashlight.action.TURN_OFF")) {
                    hideNotification(); 
                    setStrobeOn(false); 
                    setLightOn(false);  
                    stopSelf();
                }

                if(action.equals("com.evnoza.flashlight.action.TURN_ON")) {
                    // Going foreground first keeps the service alive while the light is on with no
                    // UI open.
                    showNotification();
                    if(!setLightOn(true))
                        showBrightScreen();
                }
            }
        }

        // Asks the system to restart the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseLock();

        // Covers a service stopped while still lit: the flash is switched off and the camera
        // freed.
        if(mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(param);
            mCamera.release();
            mCamera = null;
        }

        hideNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void showNotification() {
        CharSequence text = getText(R.string.app_name);
        Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
        // Tapping the notification sends TURN_OFF to this service, which turns everything off and
        // stops it.
        PendingIntent contentIntent = PendingIntent.getService(
                this, 0, new Intent(this, FlashlightService.class)
                .setAction("com.evnoza.flashlight.action.TURN_OFF"), 0);

        notification.setLatestEventInfo(this, getText(R.string.flashlight_on), text, contentIntent);
        // Ongoing, so the user cannot swipe the notification away while the light is on.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The app_name resource id doubles as the notification id; stopForeground(true) in
        // hideNotification removes it.
        startForeground(R.string.app_name, notification);
    }

    public void hideNotification() {
    	stopForeground(true);
    }

    public boolean setLightOn(boolean lightOn) {
        // Returns true without touching the camera when the state already matches, so repeated
        // calls neither reopen nor release it.
        if(mLightOn != lightOn) {
            if(lightOn) {
                try {
                    // Throws a RuntimeException when the camera is busy or missing; the catch
                    // below turns that into false.
                    mCamera = Camera.open();

                    //Check that torch flash mode is supported

                    if (!isTorchSupported())
                    {
                        //Release and return
                        releaseLock();
                        mCamera.release();
                        mCamera = null;
                        // Leaves mLightOn and the saved preference unchanged, so callers can fall
                        // back to the bright screen.
                        return false;
                    }
                    // The wake lock is taken only after torch support is confirmed.
                    acquireLock();
                    Camera.Parameters param = mCamera.getParameters();

                    param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(param);
                    mCamera.startPreview();
                    obtainSurfaceHolder();
                } catch(Exception e) { // any exception
                    // Any failure after opening frees the camera and the lock and reports false,
                    // leaving the state off.
                    releaseLock();
                    if (mCamera != null)
                    {
                        mCamera.release();
                        mCamera = null;            
                    }
                    return false;
                }    
            } else {
                try {
                    releaseLock();
                    // If mCamera is already null here, the exception is caught and the state still
                    // becomes off.
                    Camera.Parameters param = mCamera.getParameters();
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(param);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }catch(Exception e) { // any exception
                    //if exception is occured, try to release one more time
                    if (mCamera != null)
                    {
                        mCamera.release();
                        mCamera = null;            
                    }
                }                
            }

            // Persisted only on a real change; commit writes synchronously, so a restart of the
            // service sees the latest value.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("lightOn", lightOn).commit();           
            mLightOn = lightOn;

            updateAppWidget();
        }            
        return true;
    }

    public boolean isLightOn() {
        return mLightOn;
    }

    public void setStrobeOn(boolean strobeOn) {
        if(mStrobeOn != strobeOn) {
            if(strobeOn) {
                if(mStrobe == null) {
                    mStrobe = new StrobeRunner();
                }
                // A new runner starts at its initial delay, so the reported rate follows it.
                mStrobeRate = mStrobe.delay;
                // Each start runs the runner on a new thread.
                new Thread(mStrobe).start();
            } else {
                if(mStrobe != null) {
                    // Stopping is cooperative: the thread checks requestStop only between cycles,
                    // so it may run up to two more delays. The light itself stays on.
                    mStrobe.requestStop = true;
                    mStrobe = null;
                }
            }
            mStrobeOn = strobeOn;
        }
    }

    public boolean isStrobeOn() {
        return mStrobeOn;
    }

    public void setStrobeRate(int strobeRate) {
        // Ignored while the strobe is off; a later start resets the rate to the new runner's
        // delay.
        if(mStrobeOn) {
            // The strobe thread reads this volatile field before each sleep, so the new rate
            // applies on the next half-cycle.
            mStrobe.delay = strobeRate;
            mStrobeRate = strobeRate;
        }
    }

    public int getStrobeRate() {
        return mStrobeRate;
    }

    public void updateAppWidget() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        Intent intent = new Intent(this, FlashlightAppWidgetProvider.class);

        // The widget button always sends the action opposite to the current state;
        // FLAG_CANCEL_CURRENT replaces the previous pending intent so a stale action is not
        // reused.
        if(mLightOn) {
            intent.setAction("com.evnoza.flashlight.action.TURN_OFF");
        }
        else
        {
            intent.setAction("com.evnoza.flashlight.action.TURN_ON");
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget1);
        views.setOnClickPendingIntent(R.id.button, pendingIntent);
        views.setImageViewResource(R.id.button, mLightOn ? R.drawable.btn_power_on : R.drawable.btn_power_off);

        // Updates every placed instance of the widget provider at once.
        mgr.updateAppWidget(new ComponentName(this, FlashlightAppWidgetProvider.class), views);
    }

    /* just a handy class to toggle the flash */
    public class StrobeRunner implements Runnable {
        /**
         * These fields are volatile because the UI thread writes them while the strobe thread
         * reads them.
         */
        public volatile boolean requestStop = false;
        public volatile boolean isRunning = false;
        /**
         * With 410 ms on and 410 ms off, one cycle takes 820 ms, about 1.2 flashes per second.
         */
        public volatile int delay = 410;
        public volatile int delayoff = 100;
        public volatile String errorMessage = "";

        public void run() {
            // This guard stops the same runner from looping on two threads at once, and a stop
            // requested before the thread got here ends it at once. requestStop is reset on exit
            // so the runner can be run again.
            if(!isRunning && !requestStop) {
                isRunning = true;

                // if camera was successfully obtained
                if(mCamera != null) {
                    // Both parameter sets are built once, so each loop pass only applies them.
                    Camera.Parameters pon = mCamera.getParameters();
                    Camera.Parameters poff = mCamera.getParameters();

                    //use deprecated parameters for android < 2.0
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.CUPCAKE || Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT) {
                        // API levels 3 and 4 predate setFlashMode, so the raw parameter key and
                        // values are set instead.
                        pon.set("flash-mode", "on");
                        poff.set("flash-mode", "off");
                    } else {
                        pon.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        poff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);     
                    }

                    // An interrupted sleep is printed and the loop continues; a camera
                    // RuntimeException ends the loop.
                    while(!requestStop) {
                        try {
                            mCamera.setParameters(pon);
                            Thread.sleep(delay);
                            mCamera.setParameters(poff);
                            Thread.sleep(delay);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        } catch(RuntimeException e) {
                            requestStop = true; //error occurred, stop the strobe thread
                            errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                        }
                    }
                } else {
                    // A Toast needs a looper, so it is shown from the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(FlashlightService.this, "Unable to access camera to turn on flash. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                isRunning = false;
                requestStop = false; 
            }
        }
    }
    
    /**
     * Repeated calls reuse one lock and acquire it only if it is not already held, so one release
     * frees it.
     */
    private void acquireLock()
    {      
            PowerManager manager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            if (lock == null)
            {
                lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camera");
            }
            if(!lock.isHeld())
            {
                lock.acquire();
            }
    }
    
    private void releaseLock()
    {
        // Does nothing when the lock was never created or is not held, so error paths may call it
        // freely.
        if (lock != null && lock.isHeld())
        {
            lock.release();
        }
    }
    
    //Starts an activity that supplies an active preview surface for the flash
    public void obtainSurfaceHolder()
    {
    	Intent intent = new Intent(this, DummyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
    }
    
    public void showBrightScreen()
    {
    	Intent intent = new Intent(this, BrightScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
    }
    
    /**
     * Restarts the preview on the given surface with torch mode reapplied; does nothing while the
     * camera is closed.
     */
    public void setSurfaceHolder (SurfaceHolder holder)
    {
        try 
        {
            if (mCamera != null)
            {
            	mHolder = holder;
                mCamera.stopPreview();
                Camera.Parameters param = mCamera.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(param);                 
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
        	// Camera failures are reported to the user as a toast rather than thrown to the
        	// caller.
        	Toast.makeText(this, "Unable to access camera to turn on flash. Please try again", Toast.LENGTH_SHORT).show();
        }
    }    

    private boolean isTorchSupported()
    {
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // A camera without flash can report a null list; the resulting exception reaches
        // setLightOn's catch, which returns false.
        return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);   
    }
}
