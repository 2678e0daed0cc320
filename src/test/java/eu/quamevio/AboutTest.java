package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTest {
    @Test
    public void theMenusAboutShowsTheAboutText() {
        PlaceList list = Robolectric.buildActivity(PlaceList.class).setup().get();
        shadowOf(list).clickMenuItem(R.string.tab_name_about);
        About about = LoggingTest.open(list, About.class);
        TextView text = (TextView) about.findViewById(R.id.textview);
        assertEquals(about.getString(R.string.msg_about), text.getText().toString());
    }
}
