package eu.quamevio;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class Index extends ActivityGroup {
    ProgressDialog loading;

    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs PlaceList inside this activity group and uses its whole window as this activity's
        // content.
        View view = getLocalActivityManager().startActivity(
            "PlaceList",
            new Intent(this, PlaceList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ).getDecorView();

        setContentView(view);
    }

    // The menu and its picks are those of the activity shown, PlaceList.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return getLocalActivityManager().getCurrentActivity().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);
    }
}
