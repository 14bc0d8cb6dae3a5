/*
 * Fetches a privacy policy text with one blocking HTTP GET, reads the whole response body into
 * memory, parses it as a JSON object and returns its "privacyPolicyText" field. On a non-200
 * status, an I/O or argument error, or a body that is not JSON or lacks that field, the error is
 * logged and the caller gets a fixed error message instead of an exception.
 */
package com.evnoza.privacypolicy;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that retrieves the privacy policy from the server via an HTTP request
 * It is then returned as a String
 *
 */
public class PrivacyPolicy {

	private Context mContext;
	
	
	public PrivacyPolicy(Context context){
		mContext = context;
	}
	
	// Get privacy policy
    public String getPrivacyPolicy(){
    	
    	// Default result, replaced only after the body parses and the field is found.
    	String strPolicy = "Error - Could not retrieve privacy policy at this time";
    	
    	DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet("http://api.vendor.example/global.php?func=getPrivacyPolicy");

        try {
            // Runs synchronously and returns only once the status line and headers have arrived.
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] sBuffer = new byte[512];
                int readBytes = 0;
                // Copies the body in 512-byte chunks until read returns -1 at end of stream; a
                // 1300-byte body takes chunks of 512, 512 and 276.
                while((readBytes = content.read(sBuffer)) != -1) {
                    bo.write(sBuffer, 0, readBytes);
                }
                String data = new String(bo.toByteArray());
                try {
                    JSONObject jObj = new JSONObject(data); 
                    // getString throws JSONException when the key is absent, which leaves
                    // strPolicy at its default.
                    strPolicy = jObj.getString("privacyPolicyText");
                    
                } catch (JSONException e) {
                    Log.i("PP ERROR1", e.getMessage());
                }                                 
            
            } else {
            	// Sends non-200 statuses through the same IOException handler as network failures,
            	// so every such case ends with the default text.
            	throw new IOException("Invalid response from server: " + statusLine.toString());
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("PP ERROR2", e.getMessage());
        }
           catch (IOException e) {
            Log.e("PP ERROR3", e.getMessage());
        }
    	
    	// Shutting the client down closes its connection and the response stream.
    	httpClient.getConnectionManager().shutdown();
    	return strPolicy;
    }
}
