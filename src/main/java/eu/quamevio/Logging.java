/*
 * Decides at launch whether to skip straight to Index. GlobalState is initialised first. If it
 * reports a saved sign-in, checkSession runs on a worker thread, and its answer is posted back
 * through mHandler to the main thread. There the code either starts Index and finishes, or falls
 * back to showChoices. Without a saved sign-in, showChoices runs at once.
 */
package eu.quamevio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import eu.quamevio.common.GlobalState;
import eu.quamevio.common.MyActivity;

/**
 * The launcher. A saved sign-in that the server still knows goes straight to Index; otherwise
 * this screen offers sign-in and sign-up.
 */
public class Logging extends MyActivity {

	/**
	 * Built while the activity is constructed on the main thread, so its runnables run on the main
	 * looper; the worker thread must not touch views itself.
	 */
	final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final GlobalState gs = (GlobalState) getApplication();
		gs.init();

		if (gs.loggedin()) {
			// checkSession blocks on the network, so it runs off the main thread.
			new Thread() {
				public void run() {
					final boolean live = gs.checkSession();
					mHandler.post(new Runnable() {
						public void run() {
							if (live) {
								startActivity(new Intent(Logging.this, Index.class));
								// Finishing takes the launcher off the back stack, so Back from
								// Index does not return to it.
								finish();
							} else {
								showChoices();
							}
						}
					});
				}
			}.start();
		} else {
			showChoices();
		}
	}

	private void showChoices() {
		// The layout is set only here, so while a session check is pending the activity has no
		// content view; LoggingTest waits for the signin view to appear for this reason.
		setContentView(R.layout.logging);
		findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Logging.this, Signin.class));
			}
		});
		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Logging.this, Signup.class));
			}
		});
	}
}
