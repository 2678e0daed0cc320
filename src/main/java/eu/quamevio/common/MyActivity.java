package eu.quamevio.common;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import eu.quamevio.About;
import eu.quamevio.Add;
import eu.quamevio.R;

/**
 * Base of the app's screens, with the menu that filters by open type (dialog 0), searches, and
 * opens Add and About.
 */
public class MyActivity extends Activity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.menu_filter, 0, R.string.menu_filter);
        menu.add(0, R.string.menu_search, 0, R.string.menu_search);
        menu.add(0, R.string.tab_name_add, 0, R.string.tab_name_add);
        menu.add(0, R.string.tab_name_about, 0, R.string.tab_name_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.menu_filter:
                showDialog(0);
                return true;
            case R.string.menu_search:
                return onSearchRequested();
            case R.string.tab_name_add:
                startActivity(new Intent(this, Add.class));
                return true;
            case R.string.tab_name_about:
                startActivity(new Intent(this, About.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
