/*
 * Covers PlaceList and the search suggestions. The helpers read the result label, rows and
 * selected buttons, and reach the options menu through the window's panel state. Places are added
 * over HTTP, a location is reported, and the list is waited on until its label ends with the
 * expected type. Further tests switch types, stop the update thread, filter from Index's menu,
 * search and open a row. Others feed malformed places and check that missing optional fields read
 * as empty.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.quamevio.common.Place;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each test works around a fix of its own, so that the places other tests add lie farther. */
public class PlaceListTest extends AppTest {

    static String label(PlaceList list) {
        return ((TextView) list.findViewById(R.id.result_label)).getText().toString();
    }

    static int rows(PlaceList list) {
        ListView places = (ListView) list.findViewById(R.id.places);
        // A list with no adapter yet counts as zero rows.
        return places.getAdapter() == null ? 0 : places.getAdapter().getCount();
    }

    static View row(PlaceList list, int position) {
        ListView places = (ListView) list.findViewById(R.id.places);
        // Builds the row fresh from the adapter, so rows beyond the screen can be read too.
        return places.getAdapter().getView(position, null, places);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean selected(PlaceList list, int id) {
        return list.findViewById(id).isSelected();
    }

    static void showsType(final PlaceList list, final String suffix) throws Exception {
        // The label ends with the open-type words once a fetch for that type has been shown.
        waitFor(() -> label(list).endsWith(suffix));
    }

    /** Index as the app opens it. */
    static Index index() {
        return Robolectric.buildActivity(Index.class).setup().get();
    }

    static PlaceList shown(Index index) {
        // PlaceList runs inside Index's LocalActivityManager under the id PlaceList.
        return (PlaceList) index.getLocalActivityManager().getActivity("PlaceList");
    }

    /** The options menu that the activity's window built, as its bar offers it. */
    static Menu menu(Activity activity) {
        // Draining first lets the posted menu creation run.
        shadowOf(Looper.getMainLooper()).idle();
        // Asks the window for the options panel state without creating one, then reads its menu
        // field.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    static PlaceList start(Intent intent) {
        return Robolectric.buildActivity(PlaceList.class, intent).setup().get();
    }

    @Test
    public void nearbyListsTheNearestFirstAndEachTypeFetchesAgain() throws Exception {
        // 0.001 degrees north of the location is about 111 m and 0.01 degrees is about 1.1 km,
        // which are the distances asserted below.
        addPlace("Ceainaria Veche", "ceainarie", 46.001, 24.0, "");
        addPlace("Brutaria Noua", "brutarie", 46.01, 24.0, "&place[s_nonstop]=1");
        fix(46.0, 24.0);
        final PlaceList list = start(new Intent());
        waitFor(() -> ((ImageView) list.findViewById(R.id.map_image)).getDrawable() != null);
        // The static map must not be fetched on the main thread.
        for (URI uri : fetchedOnTheMainThread) assertNotEquals("maps.google.com", uri.getHost());
        assertEquals("locatii din apropiere deschise oricand", label(list));
        assertEquals("ceainarie Ceainaria Veche", text(row(list, 0), R.id.nameView));
        assertEquals("111m", text(row(list, 0), R.id.distanceView));
        assertEquals("brutarie Brutaria Noua", text(row(list, 1), R.id.nameView));
        assertEquals("1km", text(row(list, 1), R.id.distanceView));
        assertTrue(selected(list, R.id.btn_searchtype_anytime));

        // Each type button starts a new fetch; only the non-stop place counts as open now, since
        // the other has no hours.
        list.findViewById(R.id.btn_searchtype_now).performClick();
        showsType(list, "deschise acum");
        assertEquals("brutarie Brutaria Noua", text(row(list, 0), R.id.nameView));
        assertTrue(selected(list, R.id.btn_searchtype_now));
        assertFalse(selected(list, R.id.btn_searchtype_anytime));

        list.findViewById(R.id.btn_searchtype_anytime).performClick();
        showsType(list, "deschise oricand");
        assertEquals("ceainarie Ceainaria Veche", text(row(list, 0), R.id.nameView));

        list.findViewById(R.id.btn_searchtype_nonstop).performClick();
        showsType(list, "deschise nonstop");
        assertEquals("brutarie Brutaria Noua", text(row(list, 0), R.id.nameView));

        // The chosen type outlives the activity, so a new list starts on non-stop.
        PlaceList next = start(new Intent());
        assertTrue(selected(next, R.id.btn_searchtype_nonstop));
        showsType(next, "deschise nonstop");
    }

    @Test
    public void closingTheListEndsItsUpdates() throws Exception {
        fix(52.0, 18.0);
        ActivityController<PlaceList> controller = Robolectric.buildActivity(PlaceList.class, new Intent()).setup();
        showsType(controller.get(), "deschise oricand");
        // Reads the list's private thread field updateInterval.
        Thread updates = ReflectionHelpers.getField(controller.get(), "updateInterval");
        controller.pause().stop().destroy();
        // Waits up to 20 seconds; destroying the activity must end the thread.
        updates.join(20000);
        assertFalse(updates.isAlive());
    }

    @Test
    public void theMainScreensMenuFiltersTheListItShowsAndSearches() throws Exception {
        addPlace("Farmacia Lunga", "farmacie", 47.002, 23.0, "");
        addPlace("Farmacia de Noapte", "farmacie", 47.003, 23.0, "&place[s_nonstop]=1");
        Index index = index();
        final PlaceList list = shown(index);
        // The location goes to the embedded list's own context, since that is where its
        // LocationManager listens.
        fix(list, 47.0, 23.0);
        showsType(list, "deschise oricand");
        assertEquals("farmacie Farmacia Lunga", text(row(list, 0), R.id.nameView));

        Menu menu = menu(index);
        // Four items in this order: filter, search, add, about.
        assertEquals(4, menu.size());
        assertEquals("Filtru Cauta Adauga Despre", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle()
                + " " + menu.getItem(2).getTitle() + " " + menu.getItem(3).getTitle());
        assertTrue(menu.performIdentifierAction(R.string.menu_search, 0));
        assertTrue(menu.performIdentifierAction(R.string.menu_filter, 0));
        // Item 2 of the Open places dialog is the non-stop type.
        alert("Open places:").clickOnItem(2);
        showsType(list, "deschise nonstop");
        assertEquals("farmacie Farmacia de Noapte", text(row(list, 0), R.id.nameView));
    }

    @Test
    public void searchAndAPickedSuggestionListOnlyTheMatchingPlaces() throws Exception {
        addPlace("Pizzeria Da Ana", "pizzerie", 48.001, 22.0, "");
        addPlace("Cofetaria Dulce", "cofetarie", 48.0005, 22.0, "");
        fix(48.0, 22.0);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "da ana");
        PlaceList list = start(search);
        showsType(list, "deschise oricand");
        // The label repeats the query words as they were typed.
        assertEquals("rezulate cautare dupa cuvintele da ana deschise oricand", label(list));
        assertEquals(1, rows(list));
        assertEquals("pizzerie Pizzeria Da Ana", text(row(list, 0), R.id.nameView));

        // A picked suggestion arrives as ACTION_VIEW with the place name as data, and is searched
        // for like a query.
        list = start(new Intent(Intent.ACTION_VIEW, Uri.parse("Cofetaria Dulce")));
        showsType(list, "deschise oricand");
        assertEquals("rezulate cautare dupa cuvintele Cofetaria Dulce deschise oricand", label(list));
        assertEquals(1, rows(list));
        assertEquals("cofetarie Cofetaria Dulce", text(row(list, 0), R.id.nameView));

        // Letters with diacritics must match in the query as in the name.
        addPlace("Plăcintăria Bunicii", "plăcintărie", 48.002, 22.0, "");
        list = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "plăcintăria"));
        showsType(list, "deschise oricand");
        assertEquals(1, rows(list));
        assertEquals("plăcintărie Plăcintăria Bunicii", text(row(list, 0), R.id.nameView));

        final PlaceList none = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "niciunul"));
        // With no results, the noting_found view becomes visible.
        waitFor(() -> none.findViewById(R.id.noting_found).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(none));
    }

    @Test
    public void suggestionsAreTheServersMatchesAndASelectionIsRefused() throws Exception {
        addPlace("Libraria Centrala", "librarie", 49.0, 21.0, "");
        // The query text is the last path segment of the suggestion URI.
        Uri uri = Uri.parse("content://dictionary/search_suggest_query/libraria cent");
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Libraria Centrala", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent data is the place name, which the ACTION_VIEW search above relies on.
        assertEquals("Libraria Centrala", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        assertEquals(1, cursor.getCount());
        addPlace("Cărturești", "librărie", 49.001, 21.0, "");
        cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://dictionary/search_suggest_query/cărtur"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Cărturești", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        try {
            // Any selection is refused with IllegalArgumentException.
            RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, "name = ?", null, null);
            throw new AssertionError("a selection was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aTapOnARowOpensThePlace() throws Exception {
        addPlace("Muzeul Satului", "muzeu", 50.001, 20.0, "");
        fix(50.0, 20.0);
        PlaceList list = start(new Intent());
        showsType(list, "deschise oricand");
        row(list, 0).performClick();
        Intent info = shadowOf(list).getNextStartedActivity();
        assertEquals(PlaceInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("Muzeul Satului", ((Place) info.getParcelableExtra("place")).getName());
    }

    @Test
    public void aBadPlaceShowsAnInvalidRowAndKeepsTheOthers() throws Exception {
        PlaceList list = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "niciunul"));
        // The first place's coordlat is x, which cannot be read as a number.
        JSONObject json = new JSONObject("{\"places\":[{\"coordlat\":\"x\",\"coordlng\":\"1\",\"accuracy\":0,\"name\":\"Rau\"},"
                + "{\"coordlat\":\"51.0\",\"coordlng\":\"19.0\",\"accuracy\":0,\"name\":\"Bun\",\"tag\":\"bar\"}]}");
        Location center = new Location("center");
        // updateUI is called directly by reflection with a reply shaped like the server's.
        ReflectionHelpers.callInstanceMethod(list, "updateUI", ClassParameter.from(JSONObject.class, json),
                ClassParameter.from(Location.class, center), ClassParameter.from(int.class, 0));
        assertEquals(2, rows(list));
        // The unreadable place becomes an invalid result row, and the other place is still listed.
        assertEquals("invalid result", text(row(list, 0), R.id.nameView));
        assertEquals("bar Bun", text(row(list, 1), R.id.nameView));
    }

    @Test
    public void aPlaceWithoutItsOptionalFieldsReadsAsEmpty() throws Exception {
        // A null details value and a missing tag both read as an empty string.
        Place place = new Place(new JSONObject("{\"coordlat\":\"44.5\",\"coordlng\":\"26.25\",\"accuracy\":12,\"name\":\"Parc\",\"details\":null}"));
        // 44.5 degrees times one million gives 44500000.
        assertEquals(44500000, place.getLatitudeE6());
        assertEquals(26250000, place.getLongitudeE6());
        assertEquals("", place.getDetails());
        assertEquals("", place.getTag());
        assertEquals("", place.getSchedule(0, 0));
        // With no hours and no non-stop flag, the place is never open.
        assertFalse(place.isOpen());
    }
}
