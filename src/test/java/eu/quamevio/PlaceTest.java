/*
 * Tests Place, built from one JSON record in the backend's field names, on hours that run past
 * midnight, on how getSchedule writes minutes as clock times, and on a Parcel round trip. Each
 * test makes its place through pub and its moments through at.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import eu.quamevio.common.Place;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    /** On Mondays from 22:00 to 03:00 and on Tuesdays from 09:30 to 24:00; no hours on the other days. */
    static Place pub(String more) throws Exception {
        // Hours are minutes after midnight: 1320 is 22*60, and 1620 is 24*60 + 180, which closes 3
        // hours into Tuesday. The argument more must start with a comma, since it is spliced in
        // just before the closing brace.
        return new Place(new JSONObject("{\"coordlat\":\"44.4268\",\"coordlng\":\"26.1025\",\"accuracy\":8,\"name\":\"Pub\","
                + "\"tag\":\"pub\",\"s_mon_on\":1320,\"s_mon_off\":1620,\"s_tue_on\":570,\"s_tue_off\":1440" + more + "}"));
    }

    /** 14 December 2026 is a Monday. */
    static Date at(int day, int hour, int minute) {
        // Calendar months count from 0, so 11 is December, and the time is read in the default
        // time zone.
        return new GregorianCalendar(2026, 11, day, hour, minute).getTime();
    }

    @Test
    public void isOpenFollowsTheHoursAcrossMidnight() throws Exception {
        Place pub = pub("");
        assertFalse(pub.isOpen(at(14, 21, 59)));
        assertTrue(pub.isOpen(at(14, 22, 0)));
        // Tuesday 02:59 is 179 minutes, still below Monday's spill of 1620 - 1440 = 180, so it is
        // open. 03:00 is the first closed minute.
        assertTrue(pub.isOpen(at(15, 2, 59)));
        assertFalse(pub.isOpen(at(15, 3, 0)));
        assertFalse(pub.isOpen(at(15, 9, 29)));
        assertTrue(pub.isOpen(at(15, 23, 59)));
        // Tuesday closes at exactly 1440, which does not spill into Wednesday, so 00:30 is closed.
        assertFalse(pub.isOpen(at(16, 0, 30)));
        assertFalse(pub.isOpen(at(17, 12, 0)));
        // Thursday has no hours, yet s_nonstop alone makes it open.
        assertTrue(pub(",\"s_nonstop\":1").isOpen(at(17, 12, 0)));
    }

    @Test
    public void getScheduleWritesHoursAndMinutes() throws Exception {
        Place pub = pub("");
        assertEquals("22:00", pub.getSchedule(0, 0));
        // A close past 1440 wraps onto the next day's clock, so 1620 reads 03:00, while 1440
        // itself stays 24:00.
        assertEquals("03:00", pub.getSchedule(0, 1));
        assertEquals("09:30", pub.getSchedule(1, 0));
        assertEquals("24:00", pub.getSchedule(1, 1));
        // A day without hours gives an empty string, and so does index 7, one past Sunday.
        assertEquals("", pub.getSchedule(2, 0));
        assertEquals("", pub.getSchedule(7, 0));
    }

    @Test
    public void aPlaceComesBackWholeThroughAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        pub(",\"details\":\"Bere\",\"s_nonstop\":1").writeToParcel(parcel, 0);
        // Reading starts where writing stopped, so the position must go back to 0 first.
        parcel.setDataPosition(0);
        Place back = Place.CREATOR.createFromParcel(parcel);
        // Coordinates come back in micro-degrees: 44.4268 * 1e6 = 44426800.
        assertEquals(44426800, back.getLatitudeE6());
        assertEquals(26102500, back.getLongitudeE6());
        assertEquals(8, back.getAccuracy());
        assertEquals("Pub", back.getName());
        assertEquals("Bere", back.getDetails());
        assertEquals("pub", back.getTag());
        assertEquals("03:00", back.getSchedule(0, 1));
        assertEquals("09:30", back.getSchedule(1, 0));
        assertTrue(back.isOpen(at(17, 12, 0)));
    }
}
