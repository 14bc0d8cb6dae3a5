/*
 * Home-screen widget whose button broadcasts ACTION_TURN_ON back to this provider. onReceive turns
 * that broadcast, or ACTION_TURN_OFF, into a startService call that carries the same action to
 * FlashlightService, which does the switching. Other broadcasts fall through to the base class,
 * which dispatches widget updates to onUpdate.
 */
package com.evnoza.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FlashlightAppWidgetProvider extends AppWidgetProvider {
	
    DateFormat df = new SimpleDateFormat("hh:mm:ss");
    public static final String CLICK_ACTION = "com.evnoza.flashlight.CLICK_ACTION";
    public static final String ACTION_TURN_ON = "com.evnoza.flashlight.action.TURN_ON";
    public static final String ACTION_TURN_OFF = "com.evnoza.flashlight.action.TURN_OFF";
    
    static Context mContext;
    
    static boolean lightOn = false;
    static boolean beenHere = false;
    
    static Camera mCamera;
    static SurfaceHolder mHolder;
   
    @Override
    public void onReceive(Context context, Intent intent)  {
        
    	// The latest receiver context is stored in a static field on every broadcast.
    	mContext = context;
        
        AppWidgetManager.getInstance(context);

        if (intent.getAction().equals(ACTION_TURN_ON)) {
        
        	context.startService(new Intent(context,
					FlashlightService.class).setAction(ACTION_TURN_ON));
        	
        	
        } else if (intent.getAction().equals(ACTION_TURN_OFF)) {
        	
        	context.startService(new Intent(context,
					FlashlightService.class).setAction(ACTION_TURN_OFF));
        
        	
        } else {
            // Lets AppWidgetProvider route update broadcasts to onUpdate.
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {

            int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, FlashlightAppWidgetProvider.class);
            intent.setAction(ACTION_TURN_ON);
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent,
            // each sending the same ON action.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 /*no requestCode*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1);
            views.setOnClickPendingIntent(R.id.button, pendingIntent);
            // Replaces the widget's whole view hierarchy with this layout and its click handler.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
        
    }

 
}
