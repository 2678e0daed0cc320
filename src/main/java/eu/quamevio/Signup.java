/*
 * Only sets the signup layout on creation; no input is handled here.
 */
package eu.quamevio;

import android.os.Bundle;

import eu.quamevio.common.MyActivity;

public class Signup extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.signup);
    }
    
  
}
