/*
 * Shows places near the device, or places matching a search query, as a list under a static map
 * image, filtered by an open type: 0 anytime, 1 now, 2 non-stop. The nested updatePlaces task
 * compares the current coordinates and type with the last ones it fetched. When they differ it
 * POSTs them to the server's mobile_search.json endpoint and posts updateUI to the main thread,
 * which fills the label, the list adapter and a background-loaded map. Location listeners write
 * current_lat/current_lng, the type buttons and filter dialog write current_type and call refresh,
 * and onResume/onPause start and stop both the listeners and the task.
 */
package eu.quamevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.quamevio.common.GlobalState;
import eu.quamevio.common.Interval;
import eu.quamevio.common.MyActivity;
import eu.quamevio.common.Place;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceList extends MyActivity {
	
	/**
	 * Built as a field initializer, so it is tied to the main thread; every view change from the
	 * update task or the map thread is posted through it.
	 */
	final Handler mHandler = new Handler();
	private ProgressDialog loading;
	
	/**
	 * Index order matches the type codes used by the buttons and the server request: 0 anytime, 1
	 * now, 2 non-stop, so current_type can be the dialog's checked item.
	 */
	final CharSequence[] place_types = { "Oricand", "Acum", "Non-stop" };
	
	
	// localization
	private LocationManager locationManager;
    private GeoUpdateHandler[] locationListeners = new GeoUpdateHandler[3];    
    
    /**
     * Values of the last request made, in microdegrees. -1 forces the first check in do_shit to
     * differ and to show the loading dialog.
     */
    public int last_lat = -1;
    public int last_lng = -1;
    public int last_type = -1;
    
    /**
     * Coordinates in microdegrees: for example 44.4268° becomes 44426800. They are written by
     * localizationInit and the GeoUpdateHandler listeners, and read by do_shit.
     */
    public int current_lat = 0;
    public int current_lng = 0;
    public int current_type = 0;
    
    public String last_keywords = "";
    private String label_base_text;
    
    
    private updatePlaces		updateInterval;
    /**
     * Stays 0 for the nearby list and is set to 1 for search and view launches; only 0 turns on
     * live location listeners.
     */
    private int start_type = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        
        GlobalState gs = (GlobalState) getApplication();
        current_type = gs.getSelectedType();
        
        final Button button_now 		= (Button) findViewById(R.id.btn_searchtype_now);
        final Button button_nonstop 	= (Button) findViewById(R.id.btn_searchtype_nonstop);
        final Button button_anytime 	= (Button) findViewById(R.id.btn_searchtype_anytime);
        
        // Restores the selected button from the type kept in GlobalState, which do_shit saves on
        // each fetch.
        switch (current_type) {
        	case 1:
        		button_now.setSelected(true);
        		break;
        	case 2:
        		button_nonstop.setSelected(true);
        		break;
        	default:
        		button_anytime.setSelected(true);
        }
        
        
        // set click listener for place type selector buttons
        button_now.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View button) {
		    	button_now.setSelected(true);
		    	button_nonstop.setSelected(false);
		    	button_anytime.setSelected(false);
		    	current_type = 1;
		    	refresh();
		    }
		});
        
        button_nonstop.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View button) {
		    	button_now.setSelected(false);
		    	button_nonstop.setSelected(true);
		    	button_anytime.setSelected(false);
		    	current_type = 2;
		    	refresh();
		    }
		});
        
        button_anytime.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View button) {
		    	button_now.setSelected(false);
		    	button_nonstop.setSelected(false);
		    	button_anytime.setSelected(true);
		    	current_type = 0;
		    	refresh();
		    }
		});
        
        // map size
        Display display = getWindowManager().getDefaultDisplay();
        // The minimum height is a third of the screen width, e.g. 160 px on a 480 px wide display,
        // so the map area keeps its space before a bitmap arrives.
        int height = display.getWidth() / 3;
        ImageView map_image = (ImageView) findViewById(R.id.map_image);
        map_image.setMinimumHeight(height);
        
        
        
        
        
        loading = new ProgressDialog(this);
        loading.setMessage("Loading places ...");
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user waits until updateUI hides it after a result or an error.
        loading.setCancelable(false);
        
        localizationInit();
   
        /**
         * Get the intent, verify the action and get the query
         */
        Intent intent = getIntent();
        
        updateInterval = new updatePlaces();
        
        // A search query or a VIEW intent's data string becomes last_keywords, which every later
        // request sends; otherwise keywords stay empty and the label says nearby places.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	
        	start_type = 1;
        	last_keywords = intent.getStringExtra(SearchManager.QUERY);
        	label_base_text = "rezulate cautare dupa cuvintele " + last_keywords;
        	
        	updateInterval.refresh.set(30000);
	      
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	
        	start_type = 1;
        	last_keywords = intent.getDataString();
        	label_base_text = "rezulate cautare dupa cuvintele " + last_keywords;
        	
        	updateInterval.refresh.set(30000);
        	
        } else {
        	label_base_text = "locatii din apropiere";
        	// Nearby lists get a refresh value of 15000, while both search branches use 30000.
        	updateInterval.refresh.set(15000);
        }
        
        // Started only after the refresh value and keywords are set, because do_shit reads
        // last_keywords when it builds a request.
        updateInterval.start();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	localizationListenersStart();
        updateInterval.unpause();
    }
    
    @Override
	public void onPause() {
        super.onPause();
        localizationListenersStop();
        updateInterval.pause();
    }
    
    @Override
    public void onDestroy() {
    	loading.dismiss();
    	updateInterval.ho();
    	super.onDestroy(); 
    }
    
    // The menu filters by open type (dialog 0), searches, and opens Add and About.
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

    @Override
    protected Dialog onCreateDialog(int id) {
         Dialog dialog = null;
        
        switch(id) {
        	case 0:
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Open places:");
                // The checked row is the current type; choosing one stores its index as the new
                // type and forces a fetch through refresh.
                builder.setSingleChoiceItems(place_types, current_type, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	current_type = item;
                        dialog.dismiss();
                        refresh();
                    }
                });
                dialog = builder.create();
        }
        
        return dialog;
    }
    
    /**
     * Goes through updatePlaces.runNow, which clears last_lat first so the next check always
     * fetches and shows the loading dialog.
     */
    protected void refresh() {
    	updateInterval.runNow();
	}
        
    // Localization methods
    private void localizationInit() {
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// GPS is tried first and the network provider second; if neither has a fix, the
    	// coordinates stay 0,0 until a listener reports one.
    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if (location == null) {
    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	}
    	if (location != null) {
    		current_lat = (int) (location.getLatitude() * 1E6);
    		current_lng = (int) (location.getLongitude() * 1E6);
    	}
    }
    
    private void localizationListenersStart() {
    	// Search results keep the starting position, so listeners are registered only for the
    	// nearby list; the same guard in the stop method keeps removeUpdates from being called
    	// with listeners that were never created.
    	if (start_type == 0) {
    		locationListeners[0] = new GeoUpdateHandler();
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListeners[0]);
    		locationListeners[1] = new GeoUpdateHandler();
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListeners[1]);
    	}
    }
    
    private void localizationListenersStop() {
    	if (start_type == 0) {
		    locationManager.removeUpdates(locationListeners[0]);
		    locationManager.removeUpdates(locationListeners[1]);
	    }
    }
    
    /**
     * Runs on the main thread. The label is set first, so it changes even if parsing then fails. A
     * null or malformed response is caught by the outer try and ends as the nothing-found view
     * with the dialog hidden.
     */
    private void updateUI(JSONObject json, Location center, int type) {
        TextView label = (TextView) findViewById(R.id.result_label);
        
        switch (type) {
        	case 1:
                label.setText(label_base_text + " deschise acum");
                break;
        	case 2:
                label.setText(label_base_text + " deschise nonstop");
                break;
        	default:
                label.setText(label_base_text + " deschise oricand");
        }
        
        // Both stay null and 0 if reading the places array fails, which sends control to the
        // nothing-found branch below.
        Place places[] = null;
        Integer total_results = 0;
        
		try{
			JSONArray data 		= json.getJSONArray("places");
	    	total_results 		= data.length();
	    	places 				= new Place[total_results];
	    	
	    	Display display = getWindowManager().getDefaultDisplay();
	    	int width = display.getWidth();
	    	int height = (int) (width / 2.5);

	    	// The map width is the screen width and the height is width / 2.5, e.g. 480x192. It is
	    	// centred on the request position with a custom pin icon.
	    	String static_map_url = "http://maps.google.com/maps/api/staticmap?center=" + center.getLatitude() + "," + center.getLongitude() + "&size=" + width + "x" + height + "&maptype=roadmap&sensor=false";
	    	static_map_url += "&markers=icon:" + URLEncoder.encode(getString(R.string.url) + "/img/small_pin.png");
	    	
	    	for (int i = 0; i < total_results; i++) {
	    	    try {
	    	    	Place place = new Place(data.getJSONObject(i));
	    	    	places[i] = place;
	    	    	// Each parsed place adds a "|lat,lng" marker point; places that fail to parse
	    	    	// get a placeholder list row but no marker.
	    	    	static_map_url += "|" + place.getLatitude() + "," + place.getLongitude();
	    	    }catch(Exception e) {
	    	  		Log.v("get places json error", e.getMessage());
	    	  		places[i] = new Place(0, 0, "invalid result");
	    	    }
	    	}
	    	
	        // The map is downloaded off the main thread. If that fails, the previous map image stays.
	        final String map_url = static_map_url;
	        // A network fetch on a plain thread; the decoded bitmap goes back through mHandler
	        // because views may only be touched on the main thread.
	        new Thread() { public void run() {
	        try {
	        	InputStream is = (InputStream) new URL(map_url).getContent();
				final Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(is));
				is.close();
	        	mHandler.post(new Runnable() {
				    public void run() {
				    	updateMap(bm);
				    }
				});
	        } catch (Exception e) {
	        }
	        }}.start();
        }catch (Exception e) {
        	// Exceptions with no message, such as a NullPointerException from a null response, are
        	// not logged or toasted.
        	if( e.getMessage() != null) {
        		Log.v("get places json error", e.getMessage());
        		mHandler.post(new toast("json error: " + e.getMessage()));
        	}
        }
        
        ListView placeList = (ListView) findViewById(R.id.places);
        
        // An empty array or a failed parse clears the adapter and shows the nothing-found view.
        if (total_results > 0) {
        	findViewById(R.id.noting_found).setVisibility(View.INVISIBLE);
        	placeList.setAdapter(new PlaceListAdapter(this, places, center));
        } else {
        	placeList.setAdapter(null);
        	findViewById(R.id.noting_found).setVisibility(View.VISIBLE);
        }

        if (loading.isShowing()) {
        	loading.hide();
        }
	}
    
    private void updateMap(Bitmap bm) {
		ImageView map_image = (ImageView) findViewById(R.id.map_image);
		map_image.setImageBitmap(bm);
    }
    
    
    /**
     * Only records the newest fix in microdegrees; nothing fetches here, and the update task picks
     * up the change the next time it compares coordinates.
     */
    public class GeoUpdateHandler implements LocationListener {

        public void onLocationChanged(Location location) {
            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);
                
            current_lat = lat;
            current_lng = lng;
        }

        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    }
    
    // adaptoru pentru lista de locatii
    private class PlaceListAdapter extends BaseAdapter {
        private Context mContext;
        private Place mPlaces[];
        private Location mCenter;

        /**
         * Keeps the request centre so each row's distance is measured from where the search was
         * made, not from a later fix.
         */
        public PlaceListAdapter(Context c, Place places[], Location center) {
            mContext = c;
            mPlaces = places;
            mCenter = center;
            
        }

        public int getCount() {
            return mPlaces.length;
        }

        /**
         * Rows are identified by index only; the Place itself is read from mPlaces in getView and
         * in the click handler.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	// A throwaway Location, built so that distanceTo can work out the great-circle
        	// distance in metres.
        	Location l = new Location("place");
        	l.setLatitude(mPlaces[position].getLatitude());
        	l.setLongitude(mPlaces[position].getLongitude());
        	
            // Recycled row views are reused, and their text and click listener are overwritten
            // below for the new position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                convertView = inflater.inflate(R.layout.list_item, null);
            }

            TextView nameView = (TextView)convertView.findViewById(R.id.nameView);
            nameView.setText(Html.fromHtml(mPlaces[position].getTag() + " <b>" + mPlaces[position].getName() + "</b>"));
            
            double dist = mCenter.distanceTo(l);
            
            TextView distanceView = (TextView)convertView.findViewById(R.id.distanceView);
            // Over 1000 m the distance is truncated to whole kilometres: 1500 m shows "1km" and
            // 2999 m shows "2km". Exactly 1000 m still shows "1000m".
            distanceView.setText(dist > 1000 ? Integer.toString((int) (dist / 1000)) + "km" : Integer.toString((int) dist) + "m");
            
            // A new listener is set on each bind, so a recycled row opens the Place of its current
            // position, passed as the "place" extra.
            convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent myIntent = new Intent(PlaceList.this, PlaceInfo.class);
					
					myIntent.putExtra("place", mPlaces[position]);
					
					PlaceList.this.startActivity(myIntent);
				}
            	
            });
            
            return convertView;
        }
    }
    
    
    /**
     * A task built on Interval. runNow forces a fetch, and do_shit fetches only when position or
     * type changed since the last request.
     */
    public class updatePlaces extends Interval {
    	
    	public void runNow(){
    		// -1 differs from any real fetched latitude in practice, so the change test passes and
    		// the loading dialog is shown.
    		last_lat = -1;
    		super.runNow();
    	}
    	
    	public void do_shit() {
	    	GlobalState gs = (GlobalState) getApplication();
	        
	        // With the default 15000 refresh value, an unchanged position and type means no
	        // request at all; only movement or a new filter triggers one.
	        if (last_lat != current_lat || last_lng != current_lng || last_type != current_type) {
	        	
	        	if (last_lat == -1) {
		        	mHandler.post(new Runnable() {
					    public void run() {
					    	loading.show();
					    }
					});
	        	}
	        	
	        	// Recorded before the request, so a failed request is not retried until position
	        	// or type changes or refresh is called.
	        	last_lat = current_lat;
	        	last_lng = current_lng;
	        	last_type = current_type;
	        	
	        	// Persists the filter in the application object so a new PlaceList starts on the
	        	// same type button.
	        	gs.setSelectedType(last_type);
	            
	        	// Blocking network call made inside this method. It may return null, which
	        	// updateUI handles as an empty result.
	        	final JSONObject response = getPlaces(last_lat, last_lng, last_type);
	        	final Location center = new Location("center");
	        	// Converts microdegrees back to degrees, e.g. 44426800 / 1E6 = 44.4268.
	        	center.setLatitude(last_lat / 1E6);
	        	center.setLongitude(last_lng / 1E6);
	        	mHandler.post(new Runnable() {
					public void run() {
						updateUI(response, center, last_type);
					}
				});
	        }
    	}
    	
    	/**
    	 * Returns the parsed response or null. Each failure is reported as a toast posted to the
    	 * main thread instead of being thrown.
    	 */
    	public JSONObject getPlaces(int lat, int lng, int type) {
    		JSONObject result = null; 
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    	    HttpPost httppost = new HttpPost(getString(R.string.url) + "/places/mobile_search.json");
    	    
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    // The server receives degrees, not microdegrees, along with the current keywords and
    	    // the numeric type.
    	    nameValuePairs.add(new BasicNameValuePair("lat", Double.toString(lat / 1E6)));
    	    nameValuePairs.add(new BasicNameValuePair("lng", Double.toString(lng / 1E6)));
    	    nameValuePairs.add(new BasicNameValuePair("keywords", last_keywords));
    	    nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(type)));

    	    try {
    	        // UTF-8, so the diacritics in the keywords reach the server intact.
    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
    	    } catch (UnsupportedEncodingException ex){
        		mHandler.post(new toast("http post error"));
        		return result;
        	}

    	    StringBuffer buffer = new StringBuffer();
    	    
    	    try {
	    	    HttpResponse response = httpclient.execute(httppost);
	    	    InputStream data = response.getEntity().getContent();
	    	    
	    	    Reader r = new InputStreamReader(data);
	    	    BufferedReader in = new BufferedReader(r);
	    	    
	    	    int ch;
	    	    // Reads one char at a time until -1, building the whole body before parsing; the
	    	    // reader uses the platform's default charset.
	    	    while ((ch = in.read()) > -1) {
	    	    	buffer.append((char) ch);
	    	    }
	    	    in.close();
	    	    
    	        try{
    	        	// Only a body that parses as JSON becomes the result; otherwise null is
    	        	// returned after the toast.
    	        	result = new JSONObject(buffer.toString());
    	        }catch (Exception e) {
    	    		mHandler.post(new toast("json error: " + e.getMessage()));
    	        }
    	        
    	    } catch (Exception ex){
    	    	mHandler.post(new toast("http error: " + ex.toString()));
    	    } finally {
    	    	// Runs on success and on failure, releasing the connections of this single-use
    	    	// client.
    	    	httpclient.getConnectionManager().shutdown();
    	    }
				
    	    return result;
    	}
    }
}
