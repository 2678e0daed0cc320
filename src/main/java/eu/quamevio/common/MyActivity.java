/*
 * Gives every screen an inner Runnable that shows a long Toast tied to the enclosing activity, so
 * worker threads can hand a message to a main-thread Handler.
 */
package eu.quamevio.common;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of the app's screens, with a toast that background threads can post.
 */
public class MyActivity extends Activity {

    /**
     * Shows msg as a long Toast when run; post it to a Handler from a background thread.
     */
    public class toast implements Runnable {
    	private String msg;
    	
    	public toast(String msg) { 
    		this.msg = msg;
    	}
    	
    	public void run() {
    		Toast.makeText(MyActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
