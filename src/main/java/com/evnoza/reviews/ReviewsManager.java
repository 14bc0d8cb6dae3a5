/*
 * Decides when to ask the user to rate the app, keeping a call counter and two flags in the
 * default shared preferences. askForReview fetches a JSON config in the background for this
 * package; onPostExecute applies it on the UI thread and calls checkReview, which bumps the
 * counter and shows a dialog when the count matches the schedule. The dialog's three buttons go to
 * onYes, onNo and onNever, which set mLastResult, persist flags and notify the optional Callback.
 * onYes and onNever write through the pref field, which is only assigned by checkReview and the
 * getter and setter methods, so one of those must run first.
 */
package com.evnoza.reviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evnoza.flashlight.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class ReviewsManager {
    /**
     * Preference keys; the counter grows by one on each checkReview call made while the activity
     * is still alive.
     */
    protected static final String COUNTER_PREF_KEY = "reviews_nag_counter";
    protected static final String REVIEW_SENT_PREF_KEY = "review_sent";
    protected static final String USER_CLICKED_NEVER_PREF_KEY = "never_clicked";
    
    protected static final String CONFIG_URL = "http://api.vendor.example/ratings.php?func=getconfig&context=";

    /**
     * NONE until the first check, NOT_DISPLAYED when the schedule skips, DISPLAYING once a dialog
     * is shown, and one of the last three after a button press.
     */
    public enum RESULT {NONE, NOT_DISPLAYED, DISPLAYING, USER_AGREED, USER_DECLINED, USER_CLICKED_NEVER};
    
    protected SharedPreferences pref;
    protected RESULT mLastResult = RESULT.NONE;
    
    /**
     * Held weakly so this manager does not keep the activity alive; methods that need it skip
     * their work once it has been collected.
     */
    protected WeakReference<Activity> mActivity;
    
    /**
     * Zero selects the built-in AlertDialog; any other value is a layout that must contain views
     * with the ids message, yesButton, noButton and neverButton.
     */
    protected int dialogResID = 0;
    
    protected Callback mCallback;
    
    /**
     * Defaults used until a server config replaces them.
     */
    protected int     mFrequency      = 18; 
    protected int	  mFirstAppearance = 6;
    protected String  mMessageText    = "Will you please give a quick rating and review of this app in the Play store?";
    protected String  mYesText        = "Yes";
    protected String  mNotNowText     = "Not Now";
    protected String  mNeverText      = "No. Never";
    
    /**
     * Set by cancel; it only stops showReviewDlg, so checkReview still counts.
     */
    protected boolean canceled = false;
    
    public interface Callback {
    	void onDialogClosed(RESULT result);
    }
    
    /**
     * No custom layout and no callback.
     */
    public ReviewsManager(Activity activity) {
    	this(activity, 0);
    }
    
    public ReviewsManager(Activity activity, int resID) {
    	mActivity = new WeakReference<Activity>(activity);
    	dialogResID = resID;
    }
    
    public ReviewsManager(Activity activity, Callback callback, int resID) {
    	mActivity = new WeakReference<Activity>(activity);
    	mCallback = callback;
    	dialogResID = resID;
    }
    
    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the dialog is
     * created on the UI thread.
     */
    private class GetReviewData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String data = null;
	    	
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(urls[0]);
	        
	        try {
	            HttpResponse response = httpClient.execute(httpGet);
	            StatusLine statusLine = response.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            if(statusCode == 200){
	                HttpEntity entity = response.getEntity();
	                InputStream content = entity.getContent();
	                ByteArrayOutputStream bo = new ByteArrayOutputStream();
	                byte[] sBuffer = new byte[512];
	                int readBytes = 0;
	                while((readBytes = content.read(sBuffer)) != -1) {
	                    bo.write(sBuffer, 0, readBytes);
	                }
	                data = new String(bo.toByteArray());
		            
	            } else {
	            	throw new IOException("Invalid response from server: " + statusLine.toString());
	            }
	
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	           catch (IOException e) {
	            e.printStackTrace();
	        }
	    	// Null on any non-200 status or I/O error. onPostExecute then skips checkReview, so
	    	// that call is not counted. Shutting the client down closes its connection.
	    	httpClient.getConnectionManager().shutdown();
	    	return data;
		}
		
		@Override
        protected void onProgressUpdate(Void... progress) {
           
        }
		
        @Override
        protected void onPostExecute( String result ) {
           if(result != null) {
        	   try {
        		   JSONArray arr = new JSONArray(result);
        		   // Only a six-element array is applied; any other length keeps the current
        		   // values, yet checkReview still runs.
        		   if (arr.length() == 6) {
        			   int frequency    = arr.getInt(0);
        			   // A zero or negative frequency is ignored, because checkReview divides by
        			   // it with the modulo operator.
        			   if (frequency > 0) {
        				   mFrequency   = frequency;
        			   }
        			   mFirstAppearance = arr.getInt(1);
        			   mMessageText     = arr.getString(2);
        			   mYesText         = arr.getString(3);
        			   mNotNowText      = arr.getString(4);
        			   mNeverText       = arr.getString(5);
        		   }
        	   }
        	   catch(JSONException e) {
        		   // Malformed JSON or a wrong element type ends here without calling checkReview,
        		   // so the counter is not advanced.
        		   return;
        	   }
        	   checkReview();
           }
        }	
    }
    
    /**
     * Always returns true; the decision happens later, after the background fetch.
     */
    public boolean askForReview() {
    	Activity activity = mActivity.get();
    	if (activity != null) {
    		// The package name fills the context query parameter.
    		String strURL = CONFIG_URL + activity.getPackageName();
    		new GetReviewData().execute(strURL);
    	}
    	
    	return true;
    }
    
    public boolean checkReview() {
    	boolean bResult = false;
    	
    	Activity activity = mActivity.get();
    	if (activity != null) {
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
    		
        	final int     counter       = pref.getInt(COUNTER_PREF_KEY, 0);
        	final boolean reviewSent    = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
        	final boolean neverClicked  = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);

    		// The increment is committed before the decision, whether or not the dialog appears.
    		int newCounter = counter + 1;
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt(COUNTER_PREF_KEY, newCounter);
            prefEditor.commit();
            
            // With first appearance 6 and frequency 18, the dialog comes at counts 6, 24, 42 and
            // so on; count 7 gives 1 % 18 = 1 and is skipped. bResult becomes true when
            // showReviewDlg is called, even if that method then shows nothing.
            if(!neverClicked && !reviewSent && newCounter >= mFirstAppearance && ((newCounter - mFirstAppearance)%mFrequency) == 0){
            	showReviewDlg();
            	bResult = true;
            }
            else{
           		mLastResult = RESULT.NOT_DISPLAYED;
           	}    		
    	}
    	

    	return bResult;
    }

    public void showReviewDlg() {
    	Activity activity = mActivity.get();
    	// A dialog on an activity that is finishing has no window to show in.
    	if (activity != null && !activity.isFinishing()) { 
    		if(!canceled) {
    			if (dialogResID == 0) {
    				
	    			// Yes maps to the positive button, Not Now to neutral and Never to negative;
	    			// AlertDialog dismisses itself after any of these clicks.
	    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setMessage(mMessageText)
	    			       .setPositiveButton(mYesText, new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			        	   onYes();
	    			           }
	    			       })
	    			       .setNeutralButton(mNotNowText, new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			        	   onNo();
	    			           }
	    			       })
	    			       .setNegativeButton(mNeverText, new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			        	   onNever();
	    			           }
	    			       });
	    			AlertDialog alert = builder.create();
	    			alert.show();
	    	
    			} else {
    				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflate the layout to use as dialog
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Inflated with no parent, so the dialog window becomes its container through
                    // setContentView.
                    View view = inflater.inflate(dialogResID, null);
                    dialog.setContentView(view);
                    
                    // Lookups go through the dialog, which only finds the views after
                    // setContentView.
                    TextView message = (TextView)dialog.findViewById(R.id.message);
                    message.setText(mMessageText);
                    
                    Button yesButton = (Button)dialog.findViewById(R.id.yesButton);
                    yesButton.setText(mYesText);
                    // Custom buttons do not close the dialog themselves, hence the explicit
                    // dismiss after each handler.
                    yesButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							onYes();
							dialog.dismiss();
						}
					});
                        
                    Button noButton = (Button)dialog.findViewById(R.id.noButton);
                    noButton.setText(mNotNowText);
                    noButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							onNo();
							dialog.dismiss();
						}
					});
                    
                    Button neverButton = (Button)dialog.findViewById(R.id.neverButton);
                    neverButton.setText(mNeverText);
                    neverButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							onNever();
							dialog.dismiss();
						}
					});
                    
                    dialog.show();
    			}    		
    		
    		// Set in both branches, right after show is called.
    		mLastResult = RESULT.DISPLAYING;
        	}
    	}
    }
    
    /**
     * Persisting review_sent makes every later checkReview skip the dialog; the callback fires
     * before the store page is opened.
     */
    public void onYes(){
    	Activity activity = mActivity.get();
    	if(activity != null) {
        	// Update that a review went into the play store to store in shared preferences
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(REVIEW_SENT_PREF_KEY, true);
            prefEditor.commit();
                
            mLastResult = RESULT.USER_AGREED;
            if(mCallback != null) {
            	mCallback.onDialogClosed(mLastResult);            	
            }
            
            // The market scheme asks the installed store app to open this package's page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No store app on the device to open the link.
                e.printStackTrace();
            }
    	}
    }
    
    /**
     * Writes nothing to preferences, so the dialog returns at the next scheduled count.
     */
    public void onNo() {
    	mLastResult = RESULT.USER_DECLINED;
        if(mCallback != null) {
        	mCallback.onDialogClosed(mLastResult);            	
        }
    }
    
    /**
     * The persisted flag blocks all future dialogs until setNeverClickedFlag(false) is called.
     */
    public void onNever(){
    	mLastResult = RESULT.USER_CLICKED_NEVER;
    	// Update that the user clicked NEVER to store in shared preferences
    	SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, true);
        prefEditor.commit();
        if(mCallback != null) {
        	mCallback.onDialogClosed(mLastResult);            	
        }
    }    
    
    /**
     * Returns 0 when the activity is gone or no counter has been stored yet.
     */
    public int getCounterValue(){
    	int res = 0;
    	
    	Activity activity = mActivity.get();
    	if (activity != null) { 
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
            res = pref.getInt(COUNTER_PREF_KEY, 0);
    	}
    	return res;
    }
    
    public boolean getReviewSentFlagValue(){
    	boolean res = false;
    	
    	Activity activity = mActivity.get();
    	if (activity != null) { 
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
            res = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
    	}
    	return res;
    }   
    
    public boolean getNeverClickedFlagValue(){
    	boolean res = false;
    	
    	Activity activity = mActivity.get();
    	if (activity != null) {     	
	    	pref = PreferenceManager.getDefaultSharedPreferences(activity);
	        res = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);
    	}
    	return res;
    }
    
    /**
     * After a reset the next checkReview stores 1, so the schedule starts over from the first
     * appearance.
     */
    public void resetCounter(){
    	Activity activity = mActivity.get();
    	if (activity != null) {
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
    		// Reset the nag counter stored in shared preferences
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt(COUNTER_PREF_KEY, 0);
            prefEditor.commit();
    	}
    }
    
    /**
     * Passing false lets the dialog appear again on the schedule.
     */
    public void setReviewSentFlag(boolean value){

    	Activity activity = mActivity.get();
    	if (activity != null) {
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
    		// Update that a review went into the play store to store in shared preferences
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(REVIEW_SENT_PREF_KEY, value);
            prefEditor.commit();
    	}
    }
    
    public void setNeverClickedFlag(boolean value){
    	Activity activity = mActivity.get();
    	if (activity != null) {
    		pref = PreferenceManager.getDefaultSharedPreferences(activity);
    		// Update the NEVER flag stored in shared preferences
        	SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, value);
            prefEditor.commit();
    	}
    }
    
    /**
     * Reflects only this instance's last state; it is not read from preferences.
     */
    public RESULT getLastResult() {
    	return mLastResult;
    }
    
    /**
     * Cannot be undone on this instance, since nothing sets canceled back to false.
     */
    public void cancel() {
    	canceled = true;
    }
    /******************************************************************************/
    /** static methods **/
    static public void askForReview(Activity activity) {
    	// Uses a new manager with the built-in dialog and no callback, so the caller cannot read
    	// the result.
    	new ReviewsManager(activity).askForReview();
    }
}
