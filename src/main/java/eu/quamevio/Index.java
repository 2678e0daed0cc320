package eu.quamevio;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class Index extends ActivityGroup {
    ProgressDialog loading;

    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs PlaceList inside this tab host and uses its whole window as this activity's
        // content.
        View view = getLocalActivityManager().startActivity(
            "PlaceList",
            new Intent(this, PlaceList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ).getDecorView();

        setContentView(view);
    }
}
