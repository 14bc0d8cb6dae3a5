package com.evnoza.flashlight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Exists only to hand a SurfaceView holder to FlashlightService and then close itself. Binding to
 * the service and creating the surface can complete in either order; whichever finishes second
 * does the handoff and calls finish().
 */
public class DummyActivity extends Activity {

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private boolean mSurfaceIsReady = false;
	private static DummyActivity mDummy;

	private FlashlightService mBoundService;
	private boolean mIsBound;

	public DummyActivity() {
		// Keeps the most recently constructed instance, so getDummy() may return one that has
		// already finished.
		mDummy = this;
	}

	public static DummyActivity getDummy() {
		return mDummy;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy);

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		mSurfaceHolder = mSurfaceView.getHolder();

		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceIsReady = true;
				// The surface arrived first: if the service is not bound yet, onServiceConnected
				// does the handoff instead.
				if (mBoundService != null) {
					mBoundService.setSurfaceHolder(holder);
					finish(); // Dummy has done its job... shutdown.
				}
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});

		// Pre-Honeycomb devices need push buffers on a surface used for camera preview; later
		// versions ignore this setting.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	@Override
	protected void onStart() {
		super.onStart();
		doBindService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		doUnbindService();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; the local binder gives direct access to the service.
			mBoundService = ((FlashlightService.LocalBinder) service)
					.getService();
			// The service bound first: if the surface is not ready yet, surfaceCreated does the
			// handoff instead.
			if (mSurfaceIsReady) {
				mBoundService.setSurfaceHolder(mSurfaceHolder);
				finish(); // Dummy has done its job... shutdown.
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
		}
	};

	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, FlashlightService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// The flag stops a second onStop from unbinding a connection that is already released.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

}
