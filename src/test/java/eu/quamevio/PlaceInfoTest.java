/*
 * Checks PlaceInfo and the PlaceMap it opens. open builds one place from JSON and passes it as the
 * place extra. The tests read the details, hours, distance and the static map URL, then tap the
 * map and check the centre, the zoom and the two marker overlays. Each time a location is
 * reported, the distance text and the you marker must follow it.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import eu.quamevio.common.Place;
import eu.quamevio.common.PlaceMarkers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaceInfoTest extends AppTest {

    /** Non-stop, and on Mondays from 22:00 to 03:00. */
    static PlaceInfo open() throws Exception {
        // Schedule values are minutes: 1320 is 22*60, or 22:00, and 1620 is 27*60, shown as 03:00,
        // so hours past 1440 run into the next day.
        Place pub = new Place(new JSONObject("{\"coordlat\":\"45.0\",\"coordlng\":\"26.0\",\"accuracy\":15,\"name\":\"Berăria Veche\","
                + "\"details\":\"Bere la halbă\",\"tag\":\"berărie\",\"s_nonstop\":1,\"s_mon_on\":1320,\"s_mon_off\":1620}"));
        return Robolectric.buildActivity(PlaceInfo.class, new Intent().putExtra("place", pub)).setup().get();
    }

    static String text(PlaceInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    static OverlayItem marker(MapView view, int overlay) {
        // Each PlaceMarkers overlay here holds a single item.
        return ((PlaceMarkers) view.getOverlays().get(overlay)).getItem(0);
    }

    @Test
    public void detailsShowThePlaceItsHoursTheDistanceAndTheMap() throws Exception {
        // 0.001 degrees of latitude south of the place is about 111 m, so the place lies north.
        fix(44.999, 26.0);
        final PlaceInfo info = open();
        assertEquals("Berăria Veche", text(info, R.id.place_name));
        assertEquals("berărie", text(info, R.id.place_tags));
        // The non-stop flag makes the place read as open whatever the hour.
        assertEquals("DESCHIS", text(info, R.id.place_status));
        assertEquals("Bere la halbă", text(info, R.id.place_desc));
        assertEquals("22:00 - 03:00", text(info, R.id.place_schedule_mon));
        // A day without hours shows only the separator.
        assertEquals(" - ", text(info, R.id.place_schedule_tue));
        assertEquals("111 m north (marja de eroare 15m)", text(info, R.id.place_distance));
        waitFor(() -> ((ImageView) info.findViewById(R.id.map_image)).getDrawable() != null);
        // The first URL fetched off the main thread is the static map, which ends with the device
        // position as a blue marker.
        assertTrue(fetched.get(0).getQuery(), fetched.get(0).getQuery().endsWith("&markers=color:blue|44.999,26.0"));

        fix(45.0, 25.97);
        // 0.03 degrees of longitude at 45 degrees is about 2.4 km, shown as 2 km; the place lies
        // east of 25.97.
        waitFor(() -> text(info, R.id.place_distance).equals("2 km east (marja de eroare 15m)"));
    }

    @Test
    public void aTapOnTheMapOpensItOnThePlaceWithAYouMarkerThatFollowsTheFix() throws Exception {
        fix(44.999, 26.0);
        PlaceInfo info = open();
        info.findViewById(R.id.map_image).performClick();
        PlaceMap map = Robolectric.buildActivity(PlaceMap.class, shadowOf(info).getNextStartedActivity()).setup().get();
        final MapView view = (MapView) map.findViewById(R.id.big_mapview);
        // The map opens at zoom 17, centred on the place: 45.0 and 26.0 as E6 values.
        assertEquals(17, view.getZoomLevel());
        assertEquals(45000000, view.getMapCenter().getLatitudeE6());
        assertEquals(26000000, view.getMapCenter().getLongitudeE6());
        assertEquals("Berăria Veche", marker(view, 0).getTitle());
        assertEquals(45000000, marker(view, 0).getPoint().getLatitudeE6());
        // The second overlay is the device's position, named you.
        assertEquals("you", marker(view, 1).getTitle());
        assertEquals(44999000, marker(view, 1).getPoint().getLatitudeE6());

        fix(44.99, 26.01);
        // The you marker moves to the new location.
        waitFor(() -> marker(view, 1).getPoint().getLatitudeE6() == 44990000);
        // The marker is updated in place; no third overlay is added.
        assertEquals(2, view.getOverlays().size());
        assertEquals(26010000, marker(view, 1).getPoint().getLongitudeE6());
    }
}
