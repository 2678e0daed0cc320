/*
 * Shows one place passed in the launching intent: its name, tags, open status, details and weekly
 * schedule, plus the user's distance and rough direction to it and a static map image. On create
 * it takes the last known fix, from GPS or else from the network, to fill in the distance. On
 * resume it starts a background thread that fetches the map and registers listeners on both
 * providers, which are removed again on pause. The listeners and the map thread share last_lat and
 * last_lng, and the thread hands its bitmap back to the UI thread through mHandler. Tapping the
 * map opens PlaceMap with the place's name and coordinates.
 */
package eu.quamevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.quamevio.common.MyActivity;
import eu.quamevio.common.Place;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class PlaceInfo extends MyActivity {
    private LocationManager locationManager;
    public Place place;

    final Handler mHandler = new Handler();
    /**
     * The user's last fix in microdegrees (degrees times 1E6, truncated to int); while both are 0
     * the map thread draws no user marker.
     */
    public int last_lat = 0, last_lng = 0;

    // create an array of listeners.  one for each provider we want to use.  in this case there are 2.
    private GeoUpdateHandler[] locationListeners = new GeoUpdateHandler[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.placeinfo);

        // The reads below assume the extra is present; without it place is null and the first
        // getter call throws.
        place = getIntent().getParcelableExtra("place");

        TextView name = (TextView) findViewById(R.id.place_name);
        name.setText(place.getName());

        TextView tags = (TextView) findViewById(R.id.place_tags);
        tags.setText(place.getTag());

        TextView status = (TextView) findViewById(R.id.place_status);
        status.setText(place.isOpen() ? "DESCHIS" : "ÎNCHIS");

        TextView desc = (TextView) findViewById(R.id.place_desc);
        desc.setText(place.getDetails());

        ((TextView) findViewById(R.id.place_schedule_mon)).setText(place.getSchedule(0, 0) + " - " + place.getSchedule(0, 1));
        ((TextView) findViewById(R.id.place_schedule_tue)).setText(place.getSchedule(1, 0) + " - " + place.getSchedule(1, 1));
        ((TextView) findViewById(R.id.place_schedule_wed)).setText(place.getSchedule(2, 0) + " - " + place.getSchedule(2, 1));
        ((TextView) findViewById(R.id.place_schedule_thu)).setText(place.getSchedule(3, 0) + " - " + place.getSchedule(3, 1));
        ((TextView) findViewById(R.id.place_schedule_fri)).setText(place.getSchedule(4, 0) + " - " + place.getSchedule(4, 1));
        ((TextView) findViewById(R.id.place_schedule_sat)).setText(place.getSchedule(5, 0) + " - " + place.getSchedule(5, 1));
        ((TextView) findViewById(R.id.place_schedule_sun)).setText(place.getSchedule(6, 0) + " - " + place.getSchedule(6, 1));

        // This sets locationManager, which onResume needs; onCreate always runs before onResume,
        // so the manager exists before listeners are registered.
        localizationInit();
        mapInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        (new mapUpdate()).start();
        // Every resume fetches the map again, using whatever last_lat and last_lng hold at that
        // moment, and registers a fresh pair of listeners.
        localizationListenersStart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the same two listener instances that onResume registered, so no updates arrive
        // while the screen is hidden.
        localizationListenersStop();
    }

    private void mapInit() {
        ImageView map_image = (ImageView) findViewById(R.id.map_image);
        map_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PlaceInfo.this, PlaceMap.class);
                myIntent.putExtra("name", place.getName());

                // These are passed as microdegree ints, not as degrees.
                myIntent.putExtra("lat", place.getLatitudeE6());
                myIntent.putExtra("lng", place.getLongitudeE6());

                PlaceInfo.this.startActivity(myIntent);
            }
        });
    }

    private void updateUI(Bitmap bm) {
        ImageView map_image = (ImageView) findViewById(R.id.map_image);
        map_image.setImageBitmap(bm);
    }

    private void localizationInit() {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // With no fix from either provider, the distance text keeps its layout value and last_lat
        // and last_lng stay 0.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (location != null) {
            last_lat = (int) (location.getLatitude() * 1E6);
            last_lng = (int) (location.getLongitude() * 1E6);

            updateDistance(location);
        }
    }
    private void localizationListenersStart() {
        locationListeners[0] = new GeoUpdateHandler();
        // A minimum time and distance of 0 asks for every update; onLocationChanged drops the ones
        // that do not change the microdegree position.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListeners[0]);

        locationListeners[1] = new GeoUpdateHandler();
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListeners[1]);
    }
    private void localizationListenersStop() {
        locationManager.removeUpdates(locationListeners[0]);
        locationManager.removeUpdates(locationListeners[1]);
    }

    private void updateDistance(Location location) {
        Location placeLocation = new Location("point B");

        placeLocation.setLatitude(place.getLatitude());
        placeLocation.setLongitude(place.getLongitude());

        String output;

        // Above 1000 m the value is truncated to whole km, so 2500 m shows "2 km", while exactly
        // 1000 m still shows "1000 m".
        if (location.distanceTo(placeLocation) > 1000) {
            output = Integer.toString((int) (location.distanceTo(placeLocation) / 1000)) + " km";
        } else {
            output = Integer.toString((int) location.distanceTo(placeLocation)) + " m";
        }
        // The place is passed first and the user second, so the word names the side on which the
        // place lies as seen from the user.
        output += " " + getDirection(place.getLatitudeE6(), place.getLongitudeE6(), (int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));

        // The error margin, in metres, is appended only when the place reports a positive
        // accuracy.
        if (place.getAccuracy() > 0) {
            output += " (marja de eroare " + place.getAccuracy() + "m)";
        }

        TextView distView = (TextView) findViewById(R.id.place_distance);
        distView.setText(output);
    }
    private String getDirection(int lat1, int lng1, int lat2, int lng2) {
        // For example, a lat offset of 300 and a lng offset of -500 give a larger lng offset,
        // which is negative, so the result is "west"; equal offsets go to north or south.
        int lat = lat1 - lat2;
        int lng = lng1 - lng2;

        // names the direction of the first point seen from the second, along the larger offset
        if (Math.abs(lat) >= Math.abs(lng)) {
            return lat > 0 ? "north" : "south";
        } else {
            return lng > 0 ? "east" : "west";
        }
    }

    public class mapUpdate extends Thread {
        @Override
        public void run() {

            // find out how wide the display is
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            // The map is as wide as the display and a third as tall, so a 480-pixel display
            // requests 480x160.
            int height = width / 3;

            String place_location = place.getLatitude() + "," + place.getLongitude();
            // The place gets a custom pin icon with a red colour, and the blue user marker is
            // added only when a fix is known, converting microdegrees back to degrees.
            String url = "http://maps.google.com/maps/api/staticmap?center=" + place_location + "&zoom=16&size=" + width + "x" + height + "&maptype=roadmap&sensor=false" +
                    "&markers=icon:" + URLEncoder.encode(getString(R.string.url) + "/img/big_pin.png") + "|color:red|" + place_location +
                    ((last_lat != 0 || last_lng != 0) ? "&markers=color:blue|" + last_lat / 1E6 + "," + last_lng / 1E6 : "");

            try {
                InputStream is = (InputStream) new URL(url).getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                final Bitmap bm = BitmapFactory.decodeStream(bis);
                bis.close();

                // The bitmap is set on the UI thread, because views may only be touched there.
                mHandler.post(new Runnable() {
                    public void run() {
                        updateUI(bm);
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    public class GeoUpdateHandler implements LocationListener {

        public void onLocationChanged(Location location) {
            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);

            // Either provider's listener writes the shared position, and the distance text is
            // recomputed only when that position actually changes.
            if (last_lat != lat || last_lng != lng) {
                last_lat = lat;
                last_lng = lng;

                updateDistance(location);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
