/*
 * Checks that the About entry in Index's options menu opens About with the msg_about text, and
 * that About's own menu offers no filter item.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.widget.TextView;

import org.junit.Test;

public class AboutTest extends AppTest {
    @Test
    public void theMainScreensAboutShowsTheAboutTextWithoutTheFilter() {
        Index index = PlaceListTest.index();
        // Menu items use the string resource ids of their titles as item ids.
        assertTrue(PlaceListTest.menu(index).performIdentifierAction(R.string.tab_name_about, 0));
        About about = LoggingTest.open(index, About.class);
        TextView text = (TextView) about.findViewById(R.id.textview);
        assertEquals(about.getString(R.string.msg_about), text.getText().toString());
        assertNull(PlaceListTest.menu(about).findItem(R.string.menu_filter));
    }
}
