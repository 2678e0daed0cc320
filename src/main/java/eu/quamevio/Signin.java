/*
 * Lets a user sign in or skip signing in. Clicking the sign-in button, or pressing Enter in either
 * field, shows a modal spinner and starts a DoLogin thread. That thread posts the email, password
 * and current session id as a form to the server's user/login.json and parses the reply as JSON.
 * The result goes back through mHandler to updateUI on the main thread. On code 200, updateUI
 * stores the user and session ids in GlobalState and opens Index; otherwise it shows the server's
 * message. Skipping sets the user id to 0 and opens Index.
 */
package eu.quamevio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.quamevio.common.GlobalState;
import eu.quamevio.common.MyActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Signin extends MyActivity {
	
	private ProgressDialog loading;
	/**
	 * Created on the main thread during field initialization, so runnables posted to it from
	 * DoLogin run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.signin);
    	
    	loading = new ProgressDialog(this);
    	loading.setMessage("Signing in ...");
    	loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// Not cancelable, so the spinner stays until updateUI dismisses or hides it.
    	loading.setCancelable(false);
    	
    	Button signin = (Button) findViewById(R.id.signin);
        signin.setOnClickListener(new View.OnClickListener() {

   			public void onClick(View view) {
   				// Each press creates a fresh thread, since a Thread can be started only once.
   				DoLogin login = new DoLogin();
   				loading.show();
   			    login.start();
   			}
   		});
        
        EditText txt = (EditText) findViewById(R.id.login_email);
    	txt.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a login, and returning true consumes it; other
                // keys return false so the field still handles them.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	DoLogin login = new DoLogin();
    				loading.show();
    			    login.start();
    				
                    return true;
                }
                return false;
            }
        });
    	
    	txt = (EditText) findViewById(R.id.login_password);
    	txt.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	DoLogin login = new DoLogin();
    				loading.show();
    			    login.start();
                	
                    return true;
                }
                return false;
            }
        });
    	Button skip_signin = (Button) findViewById(R.id.skit_signin);
    	skip_signin.setOnClickListener(new View.OnClickListener() {
    	
    	// Continue to Index without signing in
   			public void onClick(View view) {
   				((GlobalState) getApplication()).setUserId(0);
   				Intent intent = new Intent(Signin.this, Index.class);
   				Signin.this.startActivity(intent);
   			   	
   			   	// Finishing removes Signin from the back stack, so Back from Index does not return
   			   	// here.
   			   	Signin.this.finish();
   			}
   		});
    }
    
    private void updateUI(final JSONObject response) {
    	try {
    		// If the request or parsing failed, the response is null and getInt throws; the catch
    		// below then reports it.
    		int code = response.getInt("code");
    		if (code == 200) {
		    	GlobalState gs = (GlobalState) getApplication();
		    	gs.setUserId(response.getInt("user_id"));
		    	gs.setSessionId(response.getString("session_id"));
		    	
    			Intent intent = new Intent(this, Index.class);
    			startActivity(intent);
    			// Dismissed, not hidden, so the spinner's window goes with the finished activity.
    			loading.dismiss();
    			finish();
    		} else {
    			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    			dialog.setTitle("Login error!");
    			dialog.setMessage(response.getString("message"));
    			dialog.show();
    		}
    	} catch (Exception e) {
			new toast("json error: "+e.getMessage());
		}
    	
    	// Reached on every path. After success the spinner is already dismissed, so this only
    	// hides it after an error reply or an exception.
    	if (loading.isShowing()) {
    		loading.hide();
    	}
	}
    
    public class DoLogin extends Thread {
    	//running in background
    	@Override
		public void run() {
    		JSONObject result = null;
    		EditText email = (EditText) findViewById(R.id.login_email);
    		EditText password = (EditText) findViewById(R.id.login_password);
    		GlobalState gs = (GlobalState) getApplication();
    		
    		DefaultHttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(getString(R.string.url)+"/user/login.json");
		   
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("email", email.getText().toString()));
		    nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
		    // The stored session id is sent as a form field alongside the credentials.
		    nameValuePairs.add(new BasicNameValuePair("PHPSESSID", gs.getSessionId()));
		   
		    try {
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		       
		        StringBuffer buffer = new StringBuffer();
				try {
					HttpResponse response = httpclient.execute(httppost);
					InputStream data = response.getEntity().getContent();
					
					InputStreamReader r = new InputStreamReader(data);
					Reader in = new BufferedReader(r);
			        int ch;
			        // Reads the whole body one character at a time, using the platform default
			        // charset.
			        while ((ch = in.read()) > -1) {
			             buffer.append((char) ch);
			        }
			        in.close();
			        
			        try {
			    		result = new JSONObject(buffer.toString());
			    	} catch (Exception e) {
			    		mHandler.post(new toast("json error: "+e.getMessage()));
			    	}
			        
				} catch (Exception e) {
					mHandler.post(new toast("http error: "));
				} finally {
					// Runs even on failure, so the client's connections are released whether or
					// not the request succeeded.
					httpclient.getConnectionManager().shutdown();
				}
		    }
		    catch (UnsupportedEncodingException e) {
		    	mHandler.post(new toast("http post error"));
		    }
		    
		    // Copied to a final local so the anonymous Runnable can capture it. It stays null when
		    // any step failed, and updateUI still runs.
		    final JSONObject resultCopy = result;
		    
		    //report back to main thread
		    mHandler.post(new Runnable() {
		       public void run() {
		    	   updateUI(resultCopy);
		       }
	        });
		}
    }
}
