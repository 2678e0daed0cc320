/*
 * Drives the Add screen through shared helpers. openFromTheMenu goes from Index's menu to Add.
 * type sets a field and drains the main looper. pick chooses a category in the dialog, and submit
 * or refused press the add button and wait for the outcome. The tests cover a place that goes on
 * to PlaceInfo and the nearby list, reverse-geocoded address filling, validation messages without
 * the spinner, and the non-stop flag and time parsing. Other test classes reuse these static
 * helpers.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import eu.quamevio.common.Place;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows every Geocoder with DeviceGeocoder, so DeviceGeocoder.answer decides what Add's reverse
 * lookup returns.
 */
@Config(shadows = DeviceGeocoder.class)
public class AddTest extends AppTest {

    static Add openFromTheMenu() {
        Index index = PlaceListTest.index();
        assertTrue(PlaceListTest.menu(index).performIdentifierAction(R.string.tab_name_add, 0));
        return LoggingTest.open(index, Add.class);
    }

    static void type(Add add, int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
        // Runs anything the edit posted to the main thread before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(Add add, int group, int child) {
        add.findViewById(R.id.category_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView categories = (ExpandableListView) dialog.findViewById(R.id.category_exp_list);
        categories.expandGroup(group);
        // Flat positions count only visible rows, so the group must be expanded first or the child
        // has no position.
        categories.performItemClick(null, categories.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    static String category(Add add) {
        return ((Button) add.findViewById(R.id.category_select)).getText().toString();
    }

    static boolean spinning(Add add) {
        // Reads Add's private ProgressDialog field loading by reflection.
        return ((ProgressDialog) ReflectionHelpers.getField(add, "loading")).isShowing();
    }

    /** Submits, and returns the place that PlaceInfo opens on. */
    static Place submit(final Add add) throws Exception {
        add.findViewById(R.id.add_button).performClick();
        // The submission completes off the main thread; waitFor drains posted work until Add
        // finishes.
        waitFor(() -> add.isFinishing());
        // The spinner must be dismissed on success as well as on refusal.
        assertFalse(spinning(add));
        Intent info = shadowOf(add).getNextStartedActivity();
        assertEquals(PlaceInfo.class.getName(), info.getComponent().getClassName());
        return info.getParcelableExtra("place");
    }

    static void refused(final Add add, final String message) throws Exception {
        add.findViewById(R.id.add_button).performClick();
        // A refusal shows a Toast and leaves Add open, so the wait is on the Toast text rather
        // than on finishing.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinning(add));
    }

    @Test
    public void anAddedPlaceOpensInPlaceInfoAndTurnsUpNearby() throws Exception {
        fix(43.0, 27.0);
        Add add = openFromTheMenu();
        type(add, R.id.add_name, "La Beirut");
        // Group 3, child 15 is the entry whose label is asserted next; the indexes follow the
        // order of the category list.
        pick(add, 3, 15);
        assertEquals("Restaurant libanez", category(add));
        type(add, R.id.pickTime_mon_on, "10:00");
        // The closing time is earlier than the opening time, so the hours run past midnight;
        // isOpen at 01:00 below relies on this.
        type(add, R.id.pickTime_mon_off, "02:00");
        add.findViewById(R.id.pickTime_sun).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(add, R.id.add_locality, "Constanta");
        Place place = submit(add);
        assertEquals("La Beirut", place.getName());
        assertEquals("restaurant libanez", place.getTag());
        assertEquals("10:00", place.getSchedule(3, 0));
        assertEquals("02:00", place.getSchedule(3, 1));
        assertEquals("", place.getSchedule(6, 0));
        assertTrue(place.isOpen(new GregorianCalendar(2026, 11, 15, 1, 0).getTime()));
        // E6 values are degrees times one million, so 43.0 from the location given before opening
        // Add becomes 43000000.
        assertEquals(43000000, place.getLatitudeE6());

        // A new PlaceList using the same app-wide location lists the new place first under the
        // anytime type.
        PlaceList list = PlaceListTest.start(new Intent());
        PlaceListTest.showsType(list, "deschise oricand");
        assertEquals("restaurant libanez La Beirut", PlaceListTest.text(PlaceListTest.row(list, 0), R.id.nameView));
    }

    @Test
    public void aFixShowsTheMapAndFillsTheAddressButNotWhatTheUserTyped() throws Exception {
        // The answer must be set before the location is reported, since the report triggers the
        // lookup.
        DeviceGeocoder.answer("Strada Lipscani", "Bucuresti", "Romania");
        fix(44.43, 26.1);
        // Built directly rather than from Index; the location already reported fills the map image
        // and the address.
        final Add add = Robolectric.buildActivity(Add.class).setup().get();
        waitFor(() -> ((ImageView) add.findViewById(R.id.add_map_image)).getDrawable() != null);
        assertEquals("Strada Lipscani", ((EditText) add.findViewById(R.id.add_address)).getText().toString());
        assertEquals("Bucuresti, Romania", ((EditText) add.findViewById(R.id.add_locality)).getText().toString());

        // The user's own address text must survive the next lookup.
        type(add, R.id.add_address, "Strada Mea 1");
        DeviceGeocoder.answer("Bulevardul Unirii", "Iasi", "Romania");
        fix(47.16, 27.58);
        // Waiting until the locality changes proves the second lookup ran before the address is
        // checked.
        waitFor(() -> ((EditText) add.findViewById(R.id.add_locality)).getText().toString().equals("Iasi, Romania"));
        assertEquals("Strada Mea 1", ((EditText) add.findViewById(R.id.add_address)).getText().toString());
    }

    @Test
    public void missingFieldsAndAServerRefusalAreReportedWithoutTheSpinner() throws Exception {
        final Add add = openFromTheMenu();
        // Each press names the first missing field, in order: name, then category, then locality.
        refused(add, "Numele e obligatoriu!");
        type(add, R.id.add_name, "Sala Mare");
        refused(add, "Selecteaza o categorie!");
        pick(add, 5, 6);
        assertEquals("Alte (Sport)", category(add));
        refused(add, "Localitatea e obligatorie!");

        // A locality of only spaces gets past the earlier check. It is then reported through an
        // alert titled Submit error! instead of a Toast, and Add stays open.
        type(add, R.id.add_locality, "   ");
        add.findViewById(R.id.add_button).performClick();
        assertEquals("Localitatea e obligatorie!", alert("Submit error!").getMessage().toString());
        assertFalse(spinning(add));
        assertFalse(add.isFinishing());
    }

    @Test
    public void theNonStopFlagGoesOnlyWithFullDaysAndATimeThatIsNotHhMmReadsAsZero() throws Exception {
        Add add = Robolectric.buildActivity(Add.class).setup().get();
        type(add, R.id.add_name, "Benzinaria");
        pick(add, 4, 2);
        type(add, R.id.add_locality, "Ploiesti");
        // With no day switch touched, the submitted place carries the non-stop flag.
        assertTrue((Boolean) ReflectionHelpers.getField(submit(add), "_is_nonstop"));

        add = Robolectric.buildActivity(Add.class).setup().get();
        type(add, R.id.add_name, "Benzinaria Mica");
        pick(add, 4, 2);
        type(add, R.id.add_locality, "Ploiesti");
        // Toggling the Wednesday switch is enough to clear the flag.
        add.findViewById(R.id.pickTime_wed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) ReflectionHelpers.getField(submit(add), "_is_nonstop"));

        type(add, R.id.pickTime_mon_on, "09:30");
        // Times are minutes since midnight: 09:30 gives 9*60+30 = 570. Row 0 holds the Monday
        // fields and column 0 the opening time.
        assertEquals(570, add.timepicker_schedule[0][0]);
        // A bare hour, or letters in place of digits, is not HH:MM and reads as 0.
        type(add, R.id.pickTime_mon_on, "9");
        assertEquals(0, add.timepicker_schedule[0][0]);
        type(add, R.id.pickTime_mon_on, "ab:cd");
        assertEquals(0, add.timepicker_schedule[0][0]);
    }
}
