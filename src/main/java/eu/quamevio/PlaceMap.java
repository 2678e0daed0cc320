/*
 * Shows one place on a Google map together with a blue marker for the device's own position. The
 * place's lat, lng and name come from the launching intent's extras. onResume zooms and centres on
 * the place, reads the last known fix and registers GPS and network listeners, and onPause removes
 * them. Each listener redraws the "you" overlay only when its reported coordinates change.
 */
package eu.quamevio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import eu.quamevio.common.Place;
import eu.quamevio.common.PlaceMarkers;

import java.util.List;

public class PlaceMap extends MapActivity {
	private LocationManager locationManager;
	private GeoUpdateHandler[] locationListeners = new GeoUpdateHandler[3];
	
	public Place place;
	
	private MapView mapView;
	private MapController mapController;
	private PlaceMarkers youMarkers;
	private PlaceMarkers placeMarkers;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placemap);
		
		Bundle myBundle = this.getIntent().getExtras();
		// Needs "lat" and "lng" extras as microdegree ints and a "name" string; a missing bundle
		// fails here.
		place = new Place(
				myBundle.getInt("lat"),
				myBundle.getInt("lng"),
				myBundle.getString("name")
		);
		
		mapInit();
		putOnMap(place);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Re-centres on the place at zoom level 17 each time the activity resumes, undoing any
	    // panning done before a pause.
	    mapFocus();
	    localizationInit();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	    localizationStop();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void mapInit() {
		mapView = (MapView) findViewById(R.id.big_mapview);
    	mapView.setBuiltInZoomControls(true);
    	mapController = mapView.getController();
	}
	
	private void mapFocus() {
		mapController.setZoom(17);
		mapController.setCenter(place.getLocation());
	}
	
	
	private void localizationInit() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if (location == null) {
    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	}
    	if (location != null) {
    		updateYou(location);
    	}
    	
    	// New listeners are made on each resume and replace the previous ones, which onPause has
    	// already removed.
    	locationListeners[0] = new GeoUpdateHandler();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListeners[0]);
		locationListeners[1] = new GeoUpdateHandler();
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListeners[1]);
	}
    
    private void localizationStop() {
	     locationManager.removeUpdates(locationListeners[0]);
	     locationManager.removeUpdates(locationListeners[1]);
    }
    
    
    private void putOnMap(Place place) {
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		// Removing the old overlay before adding a new one keeps a single marker for the place.
		mapOverlays.remove(placeMarkers);

		Drawable drawable = this.getResources().getDrawable(R.drawable.marker_big);
		placeMarkers = new PlaceMarkers(drawable, PlaceMap.this);
		OverlayItem overlayitem = new OverlayItem(place.getLocation(), place.getName(), place.getDetails());
		placeMarkers.addOverlay(overlayitem);
		mapOverlays.add(placeMarkers);
		
		mapView.postInvalidate();
	}
    
    /**
     * Replaces the blue "you" overlay with one at the new position, converted to microdegrees for
     * GeoPoint, e.g. 44.4268 becomes 44426800.
     */
    public void updateYou(Location location) {
    	List<Overlay> mapOverlays = mapView.getOverlays();
		
		mapOverlays.remove(youMarkers);

		Drawable drawable = this.getResources().getDrawable(R.drawable.marker_big_blue);
		youMarkers = new PlaceMarkers(drawable, PlaceMap.this);
		
        int lat = (int) (location.getLatitude() * 1E6);
        int lng = (int) (location.getLongitude() * 1E6);
        GeoPoint point = new GeoPoint(lat, lng);
        
		OverlayItem overlayitem = new OverlayItem(point, "you", "just you");
		youMarkers.addOverlay(overlayitem);
		mapOverlays.add(youMarkers);
		
		mapView.postInvalidate();
    }
    
    /**
     * A Runnable that shows a long toast, so a message can be passed to a Handler and shown on its
     * thread.
     */
    public class toast implements Runnable {
    	private String msg;
    	
    	public toast(String msg) { 
    		this.msg = msg;
    	}
    	
    	public void run() {
    		Toast.makeText(PlaceMap.this, msg, Toast.LENGTH_LONG).show();
      		
        }
    }
    
    public class GeoUpdateHandler implements LocationListener {
    	
    	/**
    	 * Each listener keeps its own last point, so GPS and network updates are filtered
    	 * separately.
    	 */
    	int last_lat = 0;
   		int last_lng = 0;

        public void onLocationChanged(Location location) {
            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);
                
            // Skips the redraw when a provider repeats the same microdegree position.
            if (last_lat != lat || last_lng != lng) {
            	last_lat = lat;
            	last_lng = lng;
            	
            	updateYou(location);
            }
        }

        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    }
    
}
