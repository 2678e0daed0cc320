/*
 * Runs the screen for adding a place: the user picks a category from a two-level list, types name,
 * locality, address and details, and sets opening hours per weekday, while the current position is
 * tracked and shown as a map image with an auto-filled address. Location callbacks write
 * microdegree coordinates into shared fields; a periodic updateLocation task compares them with
 * the last drawn values and, on change, downloads a static map and posts address and image updates
 * through the static mHandler. Opening hours live in timepicker_schedule as minutes, kept in sync
 * with the text fields by MyTextWatcher. Submitting starts a SubmitPlace thread that validates the
 * form, posts it to the server and hands the JSON reply to updateUIAdd on the handler's thread.
 * onResume registers the location listeners and onPause removes them, so the two must stay paired.
 */
package eu.quamevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import eu.quamevio.common.Interval;
import eu.quamevio.common.MyActivity;
import eu.quamevio.common.Place;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Activity holding all form state; the inner classes read and write its fields directly, from the
 * UI thread, the location callbacks, the refresh task and the submit thread.
 */
public class Add extends MyActivity {
  
  /**
   * Id passed to showDialog by the category button and matched in onCreateDialog; both sites must
   * use this constant.
   */
  private static final int CATEGORIES_DIALOG_ID = 1;
  /**
   * Created once when the class is initialised and shared by every instance; background code posts
   * Runnables here so view changes run on the thread whose looper it bound to, which the code
   * relies on being the UI thread.
   */
  static final Handler mHandler = new Handler();

  /**
   * One row per weekday, index 0 = Monday through 6 = Sunday, each holding {opening, closing} in
   * minutes after midnight; the default 0 to 1440 means open all day, and the closing value can
   * exceed 1440 when a place closes after midnight.
   */
  public int[][] timepicker_schedule = { new int[]{ 0, 1440 }, new int[]{ 0, 1440 }, new int[]{ 0, 1440 }, new int[]{ 0, 1440 }, new int[]{ 0, 1440 }, new int[]{ 0, 1440 }, new int[]{ 0, 1440 } };
  /**
   * Becomes true once the user touches any non-Monday time field or toggles a day label; while
   * false, Monday edits are copied to the other six days.
   */
  public boolean timepicker_manual = false;
  /**
   * Coordinates and accuracy last drawn by updateLocation; they start at -1 so the first refresh
   * sees a change even while the current values are still 0.
   */
  public int last_lat = -1;
  public int last_lng = -1;
  public int last_accuracy = -1;
  /**
   * Latest position in microdegrees (degrees times 1e6, truncated), e.g. 44.4268 becomes 44426800;
   * written by localizationInit and GeoUpdateHandler, read by the refresh task and SubmitPlace.
   */
  public int current_lat = 0;
  public int current_lng = 0;
  /**
   * Accuracy in metres, rounded to an int by GeoUpdateHandler.
   */
  public int current_accuracy = 0;

  public Place place;

  // manager loclalizare
  private LocationManager locationManager;
  // listener actualizare localizare

  private GeoUpdateHandler[] locationListeners = new GeoUpdateHandler[3];
  /**
   * Periodic task that redraws map and address; created and started in onCreate, unpaused in
   * onResume.
   */
  private updateLocation mapInterval;
	/**
	 * Spinner shown while a submit is in flight; every exit path of SubmitPlace and updateUIAdd
	 * hides it.
	 */
	private ProgressDialog loading;

  /**
   * Group rows for the category list, one map per entry of crengi, keyed "name".
   */
  private List<Map<String, String>> _parent_categories = new ArrayList<Map<String, String>>();
  /**
   * Child rows parallel to _parent_categories: entry i holds the leaves of group i, each map keyed
   * "name" and "tags".
   */
  private List<List<Map<String, String>>> _categories = new ArrayList<List<Map<String, String>>>();

  /**
   * Raw JSON tag array of the chosen leaf; an empty string means no category has been picked,
   * which SubmitPlace rejects.
   */
  private String selected_tags = "";

  /**
   * Set by onCreateDialog and filled by display_categories, which must run after it is assigned.
   */
  private Dialog categories_dialog = null;

  @Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);

  	// Not cancelable, so the user cannot dismiss it while the submit thread runs; it is only
  	// hidden in code.
  	loading = new ProgressDialog(this);
  	loading.setMessage("Please wait ...");
  	loading.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
  	loading.setCancelable(false);
  	
  	Display display = getWindowManager().getDefaultDisplay(); 
  	// Height is a third of the screen width, the same ratio updateLocation requests for the map,
  	// e.g. 480 px wide gives 160 px.
  	int height = display.getWidth() / 3;
  	ImageView map_image = (ImageView) findViewById(R.id.add_map_image);
  	map_image.setMinimumHeight(height);
  	
  	Button categ_select = (Button) findViewById(R.id.category_select);
  	categ_select.setText("alege o categorie");
  	
  	// showDialog builds the dialog through onCreateDialog on first use.
  	categ_select.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { showDialog(CATEGORIES_DIALOG_ID); } });
    

  	Button add_btn = (Button) findViewById(R.id.add_button);
  	// The spinner is shown before the thread starts so it is visible even if the thread finishes
  	// quickly and posts a hide.
  	add_btn.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {
  		SubmitPlace submit = new SubmitPlace();
  		loading.show();
			submit.start(); 
  	}});

		// attach listeners
  	class disableClickListener implements OnClickListener {
  		private int _day;
  		private int _on;
  		private int _off;
  		
  		/**
  		 * Takes the view ids of the day label and its opening and closing fields.
  		 */
  		public disableClickListener(int day, int on, int off) {
  			_day = day; 
  			_on = on;
  			_off = off;
  		}
  		
			@Override
  		public void onClick(View v) {
				 EditText on = (EditText) findViewById(_on);
				 EditText off = (EditText) findViewById(_off);
				 // Set before the setText calls below: the watchers check this flag when their
				 // posted work runs, so toggling Monday does not spread "-" to the other days.
				 timepicker_manual = true;
				 
				 // An enabled opening field is taken to mean the day is currently open.
				 if (on.isEnabled()) {
					 ((TextView) findViewById(_day)).setTextColor(Color.DKGRAY);
					 on.setText("-"); on.setEnabled(false);
					 off.setText("-"); off.setEnabled(false);
				 } else {
					 ((TextView) findViewById(_day)).setTextColor(Color.LTGRAY);
					 on.setText("00:00"); on.setEnabled(true);
					 off.setText("24:00"); off.setEnabled(true);
				 }
			}
		}
		
		// Each weekday label acts as the open/closed toggle for its two time fields.
		findViewById(R.id.pickTime_mon).setOnClickListener(new disableClickListener(R.id.pickTime_mon, R.id.pickTime_mon_on, R.id.pickTime_mon_off));
		findViewById(R.id.pickTime_tue).setOnClickListener(new disableClickListener(R.id.pickTime_tue, R.id.pickTime_tue_on, R.id.pickTime_tue_off));
		findViewById(R.id.pickTime_wed).setOnClickListener(new disableClickListener(R.id.pickTime_wed, R.id.pickTime_wed_on, R.id.pickTime_wed_off));
		findViewById(R.id.pickTime_thu).setOnClickListener(new disableClickListener(R.id.pickTime_thu, R.id.pickTime_thu_on, R.id.pickTime_thu_off));
		findViewById(R.id.pickTime_fri).setOnClickListener(new disableClickListener(R.id.pickTime_fri, R.id.pickTime_fri_on, R.id.pickTime_fri_off));
		findViewById(R.id.pickTime_sat).setOnClickListener(new disableClickListener(R.id.pickTime_sat, R.id.pickTime_sat_on, R.id.pickTime_sat_off));
		findViewById(R.id.pickTime_sun).setOnClickListener(new disableClickListener(R.id.pickTime_sun, R.id.pickTime_sun_on, R.id.pickTime_sun_off));

		((EditText) findViewById(R.id.pickTime_mon_on)).addTextChangedListener(new MyTextWatcher(0, 0));
		((EditText) findViewById(R.id.pickTime_tue_on)).addTextChangedListener(new MyTextWatcher(1, 0));
		((EditText) findViewById(R.id.pickTime_wed_on)).addTextChangedListener(new MyTextWatcher(2, 0));
		((EditText) findViewById(R.id.pickTime_thu_on)).addTextChangedListener(new MyTextWatcher(3, 0));
		((EditText) findViewById(R.id.pickTime_fri_on)).addTextChangedListener(new MyTextWatcher(4, 0));
		((EditText) findViewById(R.id.pickTime_sat_on)).addTextChangedListener(new MyTextWatcher(5, 0));
		((EditText) findViewById(R.id.pickTime_sun_on)).addTextChangedListener(new MyTextWatcher(6, 0));
		((EditText) findViewById(R.id.pickTime_mon_off)).addTextChangedListener(new MyTextWatcher(0, 1));
		((EditText) findViewById(R.id.pickTime_tue_off)).addTextChangedListener(new MyTextWatcher(1, 1));
		((EditText) findViewById(R.id.pickTime_wed_off)).addTextChangedListener(new MyTextWatcher(2, 1));
		((EditText) findViewById(R.id.pickTime_thu_off)).addTextChangedListener(new MyTextWatcher(3, 1));
		((EditText) findViewById(R.id.pickTime_fri_off)).addTextChangedListener(new MyTextWatcher(4, 1));
		((EditText) findViewById(R.id.pickTime_sat_off)).addTextChangedListener(new MyTextWatcher(5, 1));
		((EditText) findViewById(R.id.pickTime_sun_off)).addTextChangedListener(new MyTextWatcher(6, 1));
		
		// Marks the schedule as manually edited on any touch; returning false lets the field still
		// take focus and the keyboard.
		OnTouchListener deactivate_listener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				timepicker_manual = true; return false;
			} 
		};
		
		// Monday fields get no such listener, so editing Monday keeps copying its times to the
		// other days until another day is touched.
		findViewById(R.id.pickTime_tue_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_wed_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_thu_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_fri_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_sat_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_sun_on).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_tue_off).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_wed_off).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_thu_off).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_fri_off).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_sat_off).setOnTouchListener(deactivate_listener);
		findViewById(R.id.pickTime_sun_off).setOnTouchListener(deactivate_listener);

		// initializez geolocalizarea
  	localizationInit();
		
		mapInterval = new updateLocation();
		// The value 5000 is set on the task's refresh before start.
		mapInterval.refresh.set(5000);
		mapInterval.start();
	}

  /**
   * Listeners are registered here rather than in onCreate so each registration is paired with the
   * removal in onPause.
   */
  public void onResume() {
  	super.onResume();
		mapInterval.unpause();
  	localizationListenersStart();
  }
  
  /**
   * Stops location updates while the screen is not in front; the refresh task keeps the last
   * values.
   */
  public void onPause() {
  	super.onPause();
  	localizationListenersStop();
  }

  public void onDestroy() {
  	mapInterval.ho();
  	super.onDestroy();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
  	// Unknown ids fall through and return null.
  	Dialog dialog = null;
  	
  	switch (id) {
  		case (CATEGORIES_DIALOG_ID):
  			categories_dialog = new Dialog(this);
  			// Builds the list and calls show itself, so the dialog is populated before it is
  			// returned.
  			display_categories();
  			dialog = categories_dialog;
  			break;
  	}
  	
  	return dialog;
  }

  /**
   * Group labels; their order must match the blocks of frunze, because index i pairs them and the
   * child click handler indexes this array with groupPosition.
   */
  public static String[] crengi = {
    "Cultural",
    "Divertisment",
    "Magazin",
    "Mâncare",
    "Servicii",
    "Sport",
    "Turism",
    "Viată de noapte",
  };

  /**
   * Appends eight groups and their leaves to the two category lists without clearing them, so the
   * adapter shows whatever these lists hold after each call.
   */
  public void construct_categories() {
		// One block per group, each leaf being {label, JSON tag array}; a leaf whose array
		// contains a type 1 tag counts as a specific place kind, which lets the name be empty and
		// drops the group suffix from the button label. Most "Alte" leaves have no type 1 tag.
		String [][][] frunze = {
	    // cultural
	    {
	      { "Bibliotecă", "[{\"name\":\"bibliotecă\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]", },
	      { "Cinematograf", "[{\"name\":\"cinematograf\",\"type\":1},{\"name\":\"cinema\",\"type\":2},{\"name\":\"cultural\",\"type\":3},{\"name\":\"divertisment\",\"type\":3}]", },
	      { "Închirieri filme", "[{\"name\":\"închirieri filme\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Librărie", "[{\"name\":\"librărie\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Magazin muzică", "[{\"name\":\"magazin muzică\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Muzeu", "[{\"name\":\"muzeu\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Teatru", "[{\"name\":\"teatru\",\"type\":1},{\"name\":\"cultural\",\"type\":3},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"cultural\",\"type\":2}]" },
	    },
	    
	    // divertisment
	    {
	      { "Biliard", "[{\"name\":\"biliard\",\"type\":1},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Bowling", "[{\"name\":\"bowling\",\"type\":1},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Casino", "[{\"name\":\"casino\",\"type\":1},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Cinematograf", "[{\"name\":\"cinematograf\",\"type\":1},{\"name\":\"cinema\",\"type\":2},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Grădină botanică", "[{\"name\":\"grădină botanică\",\"type\":1},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Grădină zoologică", "[{\"name\":\"grădină zoologică\",\"type\":1},{\"name\":\"zoo\",\"type\":2},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Internet café", "[{\"name\":\"internet cafe\",\"type\":1},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Karting", "[{\"name\":\"karting\",\"type\":1},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Muzeu", "[{\"name\":\"muzeu\",\"type\":1},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Parc de distractii", "[{\"name\":\"parc de distracții\",\"type\":1},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Sală de jocuri", "[{\"name\":\"sală de jocuri\",\"type\":1},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Teatru", "[{\"name\":\"teatru\",\"type\":1},{\"name\":\"divertisment\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"divertisment\",\"type\":2}]" },
	    },
	    
	    // magazin
	    {
	      { "Alimentar", "[{\"name\":\"magazin alimentar\",\"type\":1},{\"name\":\"magazin\",\"type\":3},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Amenajări casă și grădină", "[{\"name\":\"magazin amenajări casă și grădină\",\"type\":1},{\"name\":\"amenajări interioare\",\"type\":2},{\"name\":\"amenajări exterioare\",\"type\":2},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Aprozar", "[{\"name\":\"aprozar\",\"type\":1},{\"name\":\"legume\",\"type\":2},{\"name\":\"fructe\",\"type\":2},{\"name\":\"magazin\",\"type\":3},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Biciclete", "[{\"name\":\"magazin biciclete\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Bijuterii", "[{\"name\":\"magazin bijuterii\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Cadouri", "[{\"name\":\"magazin cadouri\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Dulciuri", "[{\"name\":\"magazin dulciuri\",\"type\":1},{\"name\":\"magazin\",\"type\":3},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Electronice și electrocasnice", "[{\"name\":\"magazin electronice și electrocasnice\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Farmacie", "[{\"name\":\"farmacie\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Hypermarket", "[{\"name\":\"hypermarket\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "IT", "[{\"name\":\"magazin IT\",\"type\":1},{\"name\":\"magazin calculatoare\",\"type\":2},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Îmbrăcăminte", "[{\"name\":\"magazin îmbrăcăminte\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Jocuri", "[{\"name\":\"magazin jocuri\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Librărie", "[{\"name\":\"librărie\",\"type\":1},{\"name\":\"magazin\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Mall", "[{\"name\":\"mall\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Mobilă", "[{\"name\":\"magazin mobilă\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Muzică", "[{\"name\":\"magazin muzică\",\"type\":1},{\"name\":\"magazin\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Papetărie", "[{\"name\":\"papetărie\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Pet shop", "[{\"name\":\"pet shop\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Skate shop", "[{\"name\":\"skate shop\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Supermarket", "[{\"name\":\"supermarket\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Tutungerie", "[{\"name\":\"tutungerie\",\"type\":1},{\"name\":\"țigari\",\"type\":2},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Universal", "[{\"name\":\"magazin universal\",\"type\":1},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"magazin\",\"type\":1}]" },
	    },

	    // mancare
	    {
	      { "Aprozar", "[{\"name\":\"aprozar\",\"type\":1},{\"name\":\"legume\",\"type\":2},{\"name\":\"fructe\",\"type\":2},{\"name\":\"mâncare\",\"type\":null},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Brutărie", "[{\"name\":\"brutărie\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Cafenea", "[{\"name\":\"cafenea\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Cantină", "[{\"name\":\"cantină\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Cofetărie", "[{\"name\":\"cofetărie\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Covrigărie", "[{\"name\":\"covrigărie\",\"type\":1},{\"name\":\"covrigi\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Dulciuri", "[{\"name\":\"magazin dulciuri\",\"type\":1},{\"name\":\"mâncare\",\"type\":3},{\"name\":\"magazin\",\"type\":3}]" },
	      { "Fast food", "[{\"name\":\"fast food\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Gogoșerie", "[{\"name\":\"gogoșerie\",\"type\":1},{\"name\":\"gogoși\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Patiserie", "[{\"name\":\"patiserie\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Pizzerie", "[{\"name\":\"pizzerie\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant", "[{\"name\":\"restaurant\",\"type\":1},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant chinezesc", "[{\"name\":\"restaurant chinezesc\",\"type\":1},{\"name\":\"mâncare chinezească\",\"type\":2},{\"name\":\"chinese\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant italian", "[{\"name\":\"restaurant italian\",\"type\":1},{\"name\":\"mâncare italienească\",\"type\":2},{\"name\":\"italian\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant japonez", "[{\"name\":\"restaurant japonez\",\"type\":1},{\"name\":\"mâncare japoneză\",\"type\":2},{\"name\":\"japanese\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant libanez", "[{\"name\":\"restaurant libanez\",\"type\":1},{\"name\":\"mâncare libaneză\",\"type\":2},{\"name\":\"lebanese\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant românesc", "[{\"name\":\"restaurant românesc\",\"type\":1},{\"name\":\"mâncare românească\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant mexican", "[{\"name\":\"restaurant mexican\",\"type\":1},{\"name\":\"mâncare mexicană\",\"type\":2},{\"name\":\"mexican\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Restaurant vegetarian", "[{\"name\":\"restaurant vegetarian\",\"type\":1},{\"name\":\"mâncare vegetariană\",\"type\":2},{\"name\":\"vegetarian\",\"type\":2},{\"name\":\"mâncare\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"mâncare\",\"type\":2}]" },
	    },

	    // servicii
	    {
	      { "Bancă", "[{\"name\":\"bancă\",\"type\":1},{\"name\":\"bank\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Bancomat", "[{\"name\":\"bancomat\",\"type\":1},{\"name\":\"atm\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Benzinărie", "[{\"name\":\"benzinărie\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Bibliotecă", "[{\"name\":\"bibliotecă\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Casierie", "[{\"name\":\"casierie\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Coafor", "[{\"name\":\"coafor\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Frizerie", "[{\"name\":\"frizerie\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Închirieri filme", "[{\"name\":\"închirieri filme\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"cultural\",\"type\":3}]" },
	      { "Închirieri mașini", "[{\"name\":\"închirieri mașini\",\"type\":1},{\"name\":\"rent a car\",\"type\":2},{\"name\":\"servicii\",\"type\":3},{\"name\":\"turism\",\"type\":3}]" },
	      { "Parcare", "[{\"name\":\"parcare\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"turism\",\"type\":3}]" },
	      { "Piscină", "[{\"name\":\"piscină\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"sport\",\"type\":3}]" },
	      { "Poștă", "[{\"name\":\"poștă\",\"type\":1},{\"name\":\"curier\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Sală de fitness", "[{\"name\":\"sală de fitness\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"sport\",\"type\":3}]" },
	      { "Sală de jocuri", "[{\"name\":\"sală de jocuri\",\"type\":1},{\"name\":\"servicii\",\"type\":3},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Salon de înfrumusetare", "[{\"name\":\"salon de înfrumusețare\",\"type\":1},{\"name\":\"cosmetica\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Salon de masaj", "[{\"name\":\"salon de masaj\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Salon de tatuaje", "[{\"name\":\"salon de tatuaje\",\"type\":1},{\"name\":\"tattoo\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Schimb valutar", "[{\"name\":\"schimb valutar\",\"type\":1},{\"name\":\"casa de schimb valutar\",\"type\":2},{\"name\":\"exchange\",\"type\":2},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Service auto", "[{\"name\":\"service auto\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Solar", "[{\"name\":\"solar\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Spălătorie auto", "[{\"name\":\"spălătorie auto\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Spălătorie covoare", "[{\"name\":\"spălătorie covoare\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Spălătorie haine", "[{\"name\":\"spălătorie haine\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Vulcanizare auto", "[{\"name\":\"vulcanizare auto\",\"type\":1},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"servicii\",\"type\":2}]" },
	    },
	    
	    // sport
	    {
	      { "Complex sportiv", "[{\"name\":\"complex sportiv\",\"type\":1},{\"name\":\"sport\",\"type\":3}]" },
	      { "Piscină", "[{\"name\":\"piscină\",\"type\":1},{\"name\":\"sport\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Sală de fitness", "[{\"name\":\"sală de fitness\",\"type\":1},{\"name\":\"sport\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Teren de baschet", "[{\"name\":\"teren de baschet\",\"type\":1},{\"name\":\"basketball\",\"type\":2},{\"name\":\"sport\",\"type\":3}]" },
	      { "Teren de fotbal", "[{\"name\":\"teren de fotbal\",\"type\":1},{\"name\":\"football\",\"type\":2},{\"name\":\"sport\",\"type\":3}]" },
	      { "Teren de tenis", "[{\"name\":\"teren de tenis\",\"type\":1},{\"name\":\"tennis\",\"type\":2},{\"name\":\"sport\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"sport\",\"type\":3}]" },
	    },
	    
	    // turism
	    {
	      { "Aeroport", "[{\"name\":\"aeroport\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Ambasadă", "[{\"name\":\"ambasadă\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Autogară", "[{\"name\":\"autogară\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Gară", "[{\"name\":\"gară\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Hotel", "[{\"name\":\"hotel\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Închirieri mașini", "[{\"name\":\"închirieri mașini\",\"type\":1},{\"name\":\"rent a car\",\"type\":2},{\"name\":\"turism\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Motel", "[{\"name\":\"motel\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Parcare", "[{\"name\":\"parcare\",\"type\":1},{\"name\":\"turism\",\"type\":3},{\"name\":\"servicii\",\"type\":3}]" },
	      { "Statie metrou", "[{\"name\":\"stație metrou\",\"type\":1},{\"name\":\"turism\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"turism\",\"type\":2}]" },
	    },
	    
	    // viata de noapte
	    {
	      { "Bar", "[{\"name\":\"bar\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Berărie", "[{\"name\":\"berărie\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Casino", "[{\"name\":\"casino\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3},{\"name\":\"divertisment\",\"type\":3}]" },
	      { "Cocktail bar", "[{\"name\":\"cocktail bar\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Club", "[{\"name\":\"club\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Karaoke bar", "[{\"name\":\"karaoke bar\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Pub", "[{\"name\":\"pub\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Sports bar", "[{\"name\":\"sports bar\",\"type\":1},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Strip club", "[{\"name\":\"strip club\",\"type\":1},{\"name\":\"striptease\",\"type\":null},{\"name\":\"striptis\",\"type\":2},{\"name\":\"viață de noapte\",\"type\":3}]" },
	      { "Alte", "[{\"name\":\"viață de noapte\",\"type\":2}]" },
	    },
		};
		
		// crengi and frunze both have eight entries; a mismatch would throw or drop groups.
		for (int i = 0; i < crengi.length; i++) {
  		Map<String, String> curGroupMap = new HashMap<String, String>();
      // Adding the map before filling it is fine since the list holds the same reference.
      _parent_categories.add(curGroupMap);
      curGroupMap.put("name", crengi[i]);
      
	    List<Map<String, String>> children = new ArrayList<Map<String, String>>();
	    for (int j = 0; j < frunze[i].length; j++) {
	      Map<String, String> curChildMap = new HashMap<String, String>();
	      children.add(curChildMap);
	      curChildMap.put("name", frunze[i][j][0]);
	      // Tags are stored as the raw JSON string and sent to the server unparsed.
	      curChildMap.put("tags", frunze[i][j][1]);
	    }
	    _categories.add(children);
		}
  }

	/**
	 * Fills the dialog with an expandable list built from the category data and closes it once a
	 * leaf is chosen.
	 */
	public void display_categories() {
		categories_dialog.setContentView(R.layout.category_list);
		categories_dialog.setTitle("Alege o categorie:");

		construct_categories();

    // The "name" key is shown in text1 for groups and in category_list_name of the row layout for
    // leaves.
    final ExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
      this,
      _parent_categories,
      android.R.layout.simple_expandable_list_item_1,
      new String[] { "name" },
      new int[] { android.R.id.text1 },
      _categories,
      R.layout.row,
      new String[] { "name" },
      new int[] { R.id.category_list_name }
	  );
    ExpandableListView categ_list = (ExpandableListView) categories_dialog.findViewById(R.id.category_exp_list);
    categ_list.setAdapter(mAdapter);
        
    categ_list.setOnChildClickListener(new OnChildClickListener() {
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The adapter returns the same child map stored in _categories, so it carries both "name"
        // and "tags".
        Map<String, String> r = (Map<String, String>) mAdapter.getChild(groupPosition, childPosition);
				TextView categ_select = (TextView) findViewById(R.id.category_select);
      	
      	// set tagurile
				selected_tags = r.get("tags");

				// update names. cumva hardcodat, maybe wtf.            	
				if (selected_tags.contains("\"type\":1")) {
					categ_select.setText(r.get("name"));
				} else {
					categ_select.setText(r.get("name") + " (" + crengi[groupPosition] + ")");
				}
            		
      	// Dismissing after a pick returns the user straight to the form.
      	categories_dialog.dismiss();
        return true;
	    }
	  });

    categories_dialog.show();
  }

	// update map image
	private void updateMap(Bitmap bm) {
		// Must run on the UI thread; updateLocation reaches it only through mHandler.
		ImageView map_image = (ImageView) findViewById(R.id.add_map_image);
		map_image.setImageBitmap(bm);
	}
	
	/**
	 * Text the geocoder last wrote into each field, so later refreshes overwrite only auto-filled
	 * text and never what the user typed.
	 */
	private String last_street_detected = "";
	private String last_locality_detected = "";

	// update map address
  private void updateAddress(double lat, double lng) {
  	Location l = new Location("me");
  	l.setLatitude(lat);
  	l.setLongitude(lng);
  	
   	// Asks for Romanian place names.
   	Geocoder geocoder = new Geocoder(this, new Locale("ro"));
   	try {
     	EditText addressInput = (EditText) findViewById(R.id.add_address);
     	EditText localityInput = (EditText) findViewById(R.id.add_locality);
     	// At most one result; a blocking lookup done on the handler's thread.
     	List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

   		if (addresses.size() > 0) {
   			Address current = addresses.get(0);
		  	String street = current.getThoroughfare();
		  	// Street or locality can be null; with a null locality the concatenation below yields
		  	// the text "null, " followed by the country.
		  	String locality = current.getLocality();
		  	
		  	// append the country to the locality
		  	if (current.getCountryName() != null) {
		  		locality += ", " + current.getCountryName();
		  	}
		  	
		  	// doar daca n-am deja text sau ce-i acolo e ce am detectat noi ultima data. cred ca asa e ok.
		  	if (addressInput.getText().toString().length() == 0 || addressInput.getText().toString().equals(last_street_detected)) {
		  		Log.v("updateaddress", "doing");
		  		addressInput.setText(street);
		  		last_street_detected = street;
		  	} 

		  	// Same rule for locality, tracked separately so one field can be user-edited while the
		  	// other keeps following the position.
		  	if (localityInput.getText().toString().length() == 0 || localityInput.getText().toString().equals(last_locality_detected)) {
		  		Log.v("updatelocality", "doing");
		  		localityInput.setText(locality);
		  		last_locality_detected = locality;
		  	}
   		}
   	} catch (IllegalArgumentException e) {
   	// Lookup failures are logged and both fields keep their current text.
   	Log.v("updateaddress", "cacat: " + e.toString());
   	} catch (IOException e) {
   		Log.v("updateaddress", "alt cacat: " + e.toString());
   	} catch (IndexOutOfBoundsException e) {
    	Log.v("updateaddress", "inca un cacat: " + e.toString());
   	}
  }
  
	
	// update UI with the submit response
	private void updateUIAdd(JSONObject response) {
		try {			
			// Any code other than 200 is treated as an error with a "message" field.
			if (response.getInt("code") == 200) { // success
	   		((EditText) findViewById(R.id.add_name)).setText("");
	   		((EditText) findViewById(R.id.add_desc)).setText("");
	   		
	   		// The reply must contain a "place" object, which is wrapped and handed to PlaceInfo as
	   		// an extra.
	   		Place place = new Place(response.getJSONObject("place"));
	   		Intent intent = new Intent(this, PlaceInfo.class);
	   		intent.putExtra("place", place);

				if (loading.isShowing()) {
					loading.hide();
				}

				// Finishing first removes this form from the back stack, so going back from
				// PlaceInfo skips it.
				finish();
				startActivity(intent);
	   		
				Log.v("add", "success");
			} else {
				if (loading.isShowing()) {
					loading.hide();
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("Submit error!");
				// A reply without "message" throws here and is handled by the catch below.
				dialog.setMessage(response.getString("message"));
				dialog.show();
	   	}
		} catch (Exception e) {
   		Log.v("add", "json error: " + e.getMessage());
   		new toast("json error: " + e.getMessage());
			// Hides the spinner on every failure path, including a null reply.
			if (loading != null && loading.isShowing()) {
				loading.hide();
			}
		}
	}

	// localizare start
  private void localizationInit() {
  	// Prefers the last GPS fix and falls back to the network one; with neither, current_lat and
  	// current_lng stay 0.
  	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

  	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  	if (location == null) {
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
    if (location != null) {
    	// Truncating cast, e.g. 44.42681239 * 1E6 = 44426812.39 becomes 44426812.
    	current_lat = (int) (location.getLatitude() * 1E6);
    	current_lng = (int) (location.getLongitude() * 1E6);
    }
  }

  /**
   * Creates fresh listeners on every resume and registers GPS in slot 0 and network in slot 1;
   * minimum time and distance of 0 deliver every update the provider gives.
   */
  private void localizationListenersStart() {
  	// define listeners and start updates
  	locationListeners[0] = new GeoUpdateHandler();
  	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListeners[0]);
  	locationListeners[1] = new GeoUpdateHandler();
  	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListeners[1]);
  }

  /**
   * Removes the same two objects registered in localizationListenersStart, so it must only run
   * after that method.
   */
  private void localizationListenersStop() {
  	// remove listeners
  	locationManager.removeUpdates(locationListeners[0]);
  	locationManager.removeUpdates(locationListeners[1]);
  }
  
  // geolocation listener handler
  public class GeoUpdateHandler implements LocationListener {
      /**
       * Both providers write the same fields, so the last callback to arrive wins regardless of
       * which is more accurate.
       */
      public void onLocationChanged(Location location) {
          int lat = (int) (location.getLatitude() * 1E6);
          int lng = (int) (location.getLongitude() * 1E6);

          current_lat = lat;
          current_lng = lng;
          // Metres rounded, e.g. 12.6 becomes 13; an accuracy change alone triggers a new map
          // download.
          current_accuracy = Math.round(location.getAccuracy());
      }

      public void onProviderDisabled(String provider) {}
      public void onProviderEnabled(String provider) {}
      public void onStatusChanged(String provider, int status, Bundle extras) {}
  }

  // refresh localization data: map & address  
 	public class updateLocation extends Interval {
 		/**
 		 * Redraws only when position or accuracy differ from what was last drawn; the download
 		 * happens here and only view updates go through mHandler.
 		 */
 		public void do_shit() {
 			if (last_lat != current_lat || last_lng != current_lng || last_accuracy != current_accuracy) {
 				// The last values are updated before downloading, so a failed download is not
 				// retried until the position changes again.
 				last_lat = current_lat; last_lng = current_lng; last_accuracy = current_accuracy;
 				// Back to degrees for the URL, e.g. 44426800 / 1E6 = 44.4268.
 				final double lat = last_lat / 1E6;
 				final double lng = last_lng / 1E6;

 				Display display = getWindowManager().getDefaultDisplay(); 
 			  int width = display.getWidth();
 			  final int height = width / 3;
 				// Requests a roadmap centred on the position at zoom 15 with a red marker there,
 				// sized to the full screen width and a third of it in height to match the
 				// ImageView.
 				String url = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=15&size=" + width + "x" + height + "&maptype=roadmap&sensor=false&markers=color:red|" + lat + "," + lng; 
 		    try {
 		      // Any failure in fetching or decoding is swallowed by the empty catch, so neither
 		      // the map nor the address is updated on that tick.
 		      InputStream is = (InputStream) new URL(url).getContent();
 		      BufferedInputStream bis = new BufferedInputStream(is);
 		      final Bitmap bm = BitmapFactory.decodeStream(bis);

 		 			// post the results to the UI thread
 					mHandler.post(new Runnable() {
 						public void run() {
 							updateAddress(lat, lng);
 				 			updateMap(bm);
 						}
 					});
 		    } catch (Exception e) {}
 			}
  	}
 	}
 	
 	/**
 	 * Keeps one schedule cell in sync with one time field: _dow is the weekday index 0..6 and
 	 * _type is 0 for opening, 1 for closing.
 	 */
 	class MyTextWatcher implements TextWatcher {
 		private int _dow;
 		private int _type;

 	  public MyTextWatcher(int dow, int type) {
 	  	super();
 	  	_dow = dow;
 	  	_type = type;
 	  }

 	  /**
 	   * Parses "hh:mm" into minutes, e.g. "08:30" gives 510 and "24:00" gives 1440; text with no
 	   * colon, or starting with one as in ":30", gives 0, and a number that fails to parse is
 	   * logged and also gives 0.
 	   */
 	  private int timeStringToInt(String t) {
 	  	int i = 0;

 	  	try {
 		  	// Extra parts after a second colon are ignored, so "08:30:15" still gives 510.
 		  	if (t.indexOf(":") > 0) {
 		  		String[] r = t.split(":");
 		  		if (r != null) {
 		  			i = (Integer.parseInt(r[0]) * 60 + Integer.parseInt(r[1]));
 		  		}
 		  	}
 	  	} catch (Exception e) {
 	  		Log.v("t-s2i", "error: " + e.toString());
 	  	}

    	return i;
 	  }

 	  public void afterTextChanged(Editable e) {
 	  	// Copied to a String now because the Editable can keep changing before the posted Runnable
 	  	// runs.
 	  	final String ss = e.toString();

 			mHandler.post(new Runnable() {
 		    public void run() {
 		  		// convert string expecting time format hh:mm
 		  		timepicker_schedule[_dow][_type] = timeStringToInt(ss);
 		  		
 		  		// if offtime is lower than ontime, add 1440 at the end
 		  		if (_type == 1 && timepicker_schedule[_dow][0] > timepicker_schedule[_dow][1]) {
 		  			timepicker_schedule[_dow][1] += 1440;
 		  		}

 		  		// if dow = 0 and user didn't manually set anything, set all to this value
 		  		if (_dow == 0 && !timepicker_manual) {
 		  			if (_type == 0) {
 		  	 			((EditText) findViewById(R.id.pickTime_tue_on)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_wed_on)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_thu_on)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_fri_on)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_sat_on)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_sun_on)).setText(ss);
 		  			} else {
 		  	 			((EditText) findViewById(R.id.pickTime_tue_off)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_wed_off)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_thu_off)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_fri_off)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_sat_off)).setText(ss);
 		  	 			((EditText) findViewById(R.id.pickTime_sun_off)).setText(ss);
 		  			}
 		  		}
 			  }
 		 });
 	  }

 	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
 	  public void onTextChanged(CharSequence s, int start, int before, int count) {}
 	}
 	
 	
 	/**
 	 * Submits the form off the UI thread: checks name, category and locality in that order, and on
 	 * the first failure posts a spinner hide and a message; otherwise it sends the form and posts
 	 * the parsed reply to updateUIAdd.
 	 */
 	public class SubmitPlace extends Thread {
	    public void run() {
	    	JSONObject result = null;
	   		EditText name = (EditText) findViewById(R.id.add_name);
        EditText address = (EditText) findViewById(R.id.add_address);
        EditText locality = (EditText) findViewById(R.id.add_locality);
        EditText details = (EditText) findViewById(R.id.add_desc);
        
        // A name may be empty only when the chosen leaf has a type 1 tag; with no category and no
        // name the name message comes first.
        if (name.length() == 0 && !selected_tags.contains("\"type\":1")) {
    			mHandler.post(new Runnable() {
    				public void run() {
    					if (loading.isShowing()) {
    						loading.hide();
    					}
    				}
    			});
        	mHandler.post(new toast("Numele e obligatoriu!"));
        } else if (selected_tags.length() == 0) {
					mHandler.post(new Runnable() {
						public void run() {
    					if (loading.isShowing()) {
    						loading.hide();
    					}
						}
					});
        	mHandler.post(new toast("Selecteaza o categorie!"));
        } else if (locality.length() == 0) {
					mHandler.post(new Runnable() {
						public void run() {
    					if (loading.isShowing()) {
    						loading.hide();
    					}
						}
					});
        	mHandler.post(new toast("Localitatea e obligatorie!"));
        } else {
		  		DefaultHttpClient httpclient = new DefaultHttpClient(); 
		  		// Base address comes from the url string resource.
		  		HttpPost httppost = new HttpPost(getString(R.string.url) + "/places/add.json");
		      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		      nameValuePairs.add(new BasicNameValuePair("place[name]", name.getText().toString()));
		      nameValuePairs.add(new BasicNameValuePair("place[locality]", locality.getText().toString()));
		      nameValuePairs.add(new BasicNameValuePair("place[address]", address.getText().toString()));
		      nameValuePairs.add(new BasicNameValuePair("place[tags]", selected_tags));
		      nameValuePairs.add(new BasicNameValuePair("place[details]", details.getText().toString()));
		      // Coordinates are the current ones in degrees, e.g. 44426800 is sent as "44.4268",
		      // while accuracy is last_accuracy, the value at the last map refresh.
		      nameValuePairs.add(new BasicNameValuePair("place[coordlat]", Double.toString(current_lat / 1e6)));
		      nameValuePairs.add(new BasicNameValuePair("place[coordlng]", Double.toString(current_lng / 1e6)));
		      nameValuePairs.add(new BasicNameValuePair("place[accuracy]", Integer.toString(last_accuracy)));

					// check for non stop
					if (
						((timepicker_schedule[0][1] - timepicker_schedule[0][0]) >= 1440) &&
						((timepicker_schedule[1][1] - timepicker_schedule[1][0]) >= 1440) &&
						((timepicker_schedule[2][1] - timepicker_schedule[2][0]) >= 1440) &&
						((timepicker_schedule[3][1] - timepicker_schedule[3][0]) >= 1440) &&
						((timepicker_schedule[4][1] - timepicker_schedule[4][0]) >= 1440) &&
						((timepicker_schedule[5][1] - timepicker_schedule[5][0]) >= 1440) &&
						((timepicker_schedule[6][1] - timepicker_schedule[6][0]) >= 1440)
					) {
			      // Sent only when true; otherwise the field is left out of the request entirely.
			      nameValuePairs.add(new BasicNameValuePair("place[s_nonstop]", "1"));
					}

		      // Opening and closing minutes for each day, with closing values above 1440 meaning
		      // after midnight.
		      nameValuePairs.add(new BasicNameValuePair("place[s_mon_on]", Integer.toString(timepicker_schedule[0][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_tue_on]", Integer.toString(timepicker_schedule[1][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_wed_on]", Integer.toString(timepicker_schedule[2][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_thu_on]", Integer.toString(timepicker_schedule[3][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_fri_on]", Integer.toString(timepicker_schedule[4][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_sat_on]", Integer.toString(timepicker_schedule[5][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_sun_on]", Integer.toString(timepicker_schedule[6][0])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_mon_off]", Integer.toString(timepicker_schedule[0][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_tue_off]", Integer.toString(timepicker_schedule[1][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_wed_off]", Integer.toString(timepicker_schedule[2][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_thu_off]", Integer.toString(timepicker_schedule[3][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_fri_off]", Integer.toString(timepicker_schedule[4][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_sat_off]", Integer.toString(timepicker_schedule[5][1])));
		      nameValuePairs.add(new BasicNameValuePair("place[s_sun_off]", Integer.toString(timepicker_schedule[6][1])));

		      try {
		        // UTF-8 form encoding keeps the Romanian diacritics in names and tags intact.
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		        StringBuffer buffer = new StringBuffer();
		        HttpResponse response;

		        try {
		        	response = httpclient.execute(httppost);
		          InputStream data = response.getEntity().getContent();
		          // Reads the body one char at a time with the platform default charset.
		          InputStreamReader r = new InputStreamReader(data);
		          Reader in = new BufferedReader(r);
		          int ch;
		          
		          while ((ch = in.read()) > -1) {
		            buffer.append((char) ch);
		          }

		          in.close();
		          
		          try {
		        	  // A body that is not JSON leaves result null after posting a message.
		        	  result = new JSONObject(buffer.toString());
		          } catch (Exception e) {
		        	  mHandler.post(new toast("json error: " + e.getMessage()));
		          }
		        } catch (Exception e) {
		        	// Any network or read failure also leaves result null.
		        	mHandler.post(new toast("http error: "));
		        }
		      } catch (UnsupportedEncodingException e) {
		      	mHandler.post(new toast("http post error"));
		      }
		
					// to be able to access this from the anonymous class
					final JSONObject result2 = result;
		
		 			// post the response to the UI thread
					mHandler.post(new Runnable() {
						public void run() {
			 		    updateUIAdd(result2);
						}
					});
        }
	    }
 	}
}
