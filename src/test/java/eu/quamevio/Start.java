/*
 * Builds Logging through Robolectric's full setup and waits until it is finishing or shows its
 * sign-in view. It then walks the window's view tree depth-first and prints each visible TextView.
 */
package eu.quamevio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does, against the server stand-in, and prints what the screen
 * shows. Run by the README's start command; not one of the tests.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        final Logging logging = Robolectric.buildActivity(Logging.class).setup().get();
        waitFor(() -> logging.isFinishing() || logging.findViewById(R.id.signin) != null);
        print(logging.getWindow().getDecorView());
    }

    static void print(View view) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // still prints. Buttons and edit fields count, being TextViews.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
