package eu.quamevio;

import android.os.Bundle;

import eu.quamevio.common.MyActivity;

/**
 * Only shows the about layout; this screen keeps no state.
 */
public class About extends MyActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
