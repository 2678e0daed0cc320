package eu.quamevio;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsTheAboutText() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView text = (TextView) about.findViewById(R.id.textview);
        assertEquals(about.getString(R.string.msg_about), text.getText().toString());
    }
}
