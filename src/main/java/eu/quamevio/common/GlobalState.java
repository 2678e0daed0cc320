/*
 * Holds the signed-in user's session id, user id and selected place type for the whole app, backed
 * by private shared preferences. `init` loads the stored values into the fields, and until it runs
 * the getters return the field defaults instead. `checkSession` posts the current session id to
 * the server's `check_session.json` and reads a JSON reply. It stores the returned `user_id` and
 * `session_id` through the setters, so they are persisted, and reports success only for code 200.
 */
package eu.quamevio.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eu.quamevio.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Application-wide login and filter state. Every value is mirrored to the "eu.quamevio" preferences
 * so it survives a restart, and each setter writes the preferences before it updates the field.
 */
public class GlobalState  extends Application {
	
	/**
	 * Null until `init` or `setSessionId` gives it a value; `checkSession` sends it as the
	 * `PHPSESSID` form field.
	 */
	private String 	session_id 	= null;
	private int 	user_id 	= 0;
	/**
	 * The field starts at 0, but `init` falls back to 1 when nothing is stored, so the two
	 * defaults differ.
	 */
	private int		place_type	= 0;
	
	public void init(){
		SharedPreferences settings = getSharedPreferences("eu.quamevio", Context.MODE_PRIVATE);
		user_id = settings.getInt("user_id", 0);
		session_id = settings.getString("session_id", null);
		place_type = settings.getInt("place_type", 1);
		Log.v("gs init", "session_id: " + (session_id != null ? "set" : "null"));
		Log.v("gs init", "user_id: " + user_id);
	}
	
	/* User's session ID */
	
	public String getSessionId() {
		return session_id;
	}

	public void setSessionId(String session_id) {
		Log.v("gs update sesid", "session_id: " + (session_id != null ? "set" : "null"));
		SharedPreferences settings = getSharedPreferences("eu.quamevio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("session_id", session_id);
		// `commit` writes synchronously; its success flag is not checked, so the field below is
		// set either way.
		editor.commit();
		this.session_id = session_id;
	}

	/* User's ID */
	
	public int getUserId() {
		return user_id;
	}
	
	public void setUserId(String user_id){
		// `Integer.parseInt` throws `NumberFormatException` on non-numeric text, so for input such
		// as "abc" nothing is stored; "12" stores 12.
		setUserId(Integer.parseInt(user_id));
	}

	public void setUserId(int user_id) {
		Log.v("gs update user_id", "user_id: " + user_id);
		SharedPreferences settings = getSharedPreferences("eu.quamevio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("user_id", user_id);
		editor.commit();
		
		this.user_id = user_id;
	}
	
	/* What type of place to show/search for */
	
	public int getSelectedType() {
		Log.v("gs get place_type", "place_type: " + place_type);
		return place_type;
	}

	public void setSelectedType(int place_type) {
		Log.v("gs update place_type", "place_type: " + place_type);
		SharedPreferences settings = getSharedPreferences("eu.quamevio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("place_type", place_type);
		editor.commit();
		
		this.place_type = place_type;
	}
	
	public boolean loggedin(){
		// Any positive id counts as logged in; the default 0 and negative values do not.
		return (user_id > 0) ? true : false;
	}
	
	/**
	 * Runs the HTTP request synchronously on the calling thread. Every network, read or JSON
	 * failure ends in the final return false.
	 */
	public boolean checkSession(){
		Log.v("in-gs", "1");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getString(R.string.url)+"/user/check_session.json");

	    // Add the session_id we got earlier
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	nameValuePairs.add(new BasicNameValuePair("PHPSESSID", session_id));
    	Log.v("in-gs", "2");
        // Execute HTTP Post Request

 		try {
 	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		Log.v("in-gs", "3");
 	        StringBuffer buffer = new StringBuffer();
 	        try {
 	        	Log.v("in-gs", "4");
 	        	HttpResponse response;
 				Log.v("in-gs", "4.1");
 				response = httpclient.execute(httppost);
 				Log.v("in-gs", "4.2");
 				InputStreamReader r;
 				HttpEntity entity = response.getEntity();
 				Log.v("in-gs", "4.3");
 				InputStream data = entity.getContent();
 				Log.v("in-gs", "5");
				// No charset is given, so the body is decoded with the platform default, one char
				// at a time.
				r = new InputStreamReader(data);
 	 	        Reader in = new BufferedReader(r);
 	 	        int ch;
 	 	        Log.v("in-gs", "6");
 	 	        while ((ch = in.read()) > -1) {
 	 	            buffer.append((char) ch);
 	 	        }
 	 	        Log.v("in-gs", "7");
 	 	        in.close();

		        try{
		 	        JSONObject result = new JSONObject(buffer.toString());
		 	       Log.v("in-gs", "7");
		 	       int code = result.getInt("code");
		 	       // Both ids are stored before `code` is checked, so a non-200 reply that carries
		 	       // them still overwrites the saved values. If `session_id` is missing, `user_id`
		 	       // has already been saved when `getString` throws.
		 	       setUserId(result.getInt("user_id"));
		 	       setSessionId(result.getString("session_id"));
		 	       Log.v("in-gs", "7");
		 	       Log.v("in-gs", "code: " + code);
		 	       return code==200 ? true : false;
	 	        } catch (Exception e){
	 		        Log.v("json error", e.getMessage());
	 	        }
 			} catch (Exception e1) {
 		        Log.v("http error", "[..]");
 			} finally {
 				// Runs on every path out of the inner try, including the return above, releasing
 				// the client's connections.
 				httpclient.getConnectionManager().shutdown();
 			}
		} catch (UnsupportedEncodingException e) {
	        Log.v("http error", "[..]");
		}
 		Log.v("in-gs", "100");
		return false;
	}
}
