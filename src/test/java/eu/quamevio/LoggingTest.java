/*
 * Covers the launcher and sign-in paths. open asserts which activity was started last and builds
 * it from that same intent. signIn goes from Logging to Signin, fills in the form and presses the
 * button. The tests cover a sign-in that carries over to the next launch, a wrong password,
 * skipping as a guest, the sign-up button and a saved session the server rejects. GlobalState,
 * reached through state(), holds the user and session that carry between launches.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import eu.quamevio.common.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoggingTest extends AppTest {

    static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names works without resolving the intent against the manifest.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the started intent hands its extras to the new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static Signin signIn(String email, String password) {
        Logging logging = Robolectric.buildActivity(Logging.class).setup().get();
        logging.findViewById(R.id.signin).performClick();
        Signin signin = open(logging, Signin.class);
        ((EditText) signin.findViewById(R.id.login_email)).setText(email);
        ((EditText) signin.findViewById(R.id.login_password)).setText(password);
        // Returns at once; the reply arrives on another thread, so callers wait on finishing or on
        // an alert.
        signin.findViewById(R.id.signin).performClick();
        return signin;
    }

    static GlobalState state() {
        return (GlobalState) RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInOpensIndexAndTheNextStartGoesStraightThere() throws Exception {
        final Signin signin = signIn("ana@example.com", "parola1");
        waitFor(() -> signin.isFinishing());
        Index index = open(signin, Index.class);
        final PlaceList list = PlaceListTest.shown(index);
        // A non-empty result label shows the list has loaded.
        waitFor(() -> ((TextView) list.findViewById(R.id.result_label)).getText().length() > 0);
        // A sign-in leaves a non-zero user id and a session id in GlobalState.
        assertEquals(1, state().getUserId());
        assertNotNull(state().getSessionId());

        // The next launch finds the saved session, checkSession accepts it and Logging goes on to
        // Index.
        final Logging next = Robolectric.buildActivity(Logging.class).setup().get();
        waitFor(() -> next.isFinishing());
        open(next, Index.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        final Signin signin = signIn("ana@example.com", "gresit");
        assertEquals("Email sau parola gresita.", alert("Login error!").getMessage().toString());
        assertFalse(signin.isFinishing());
        // 0 is the user id of no one signed in.
        assertEquals(0, state().getUserId());
    }

    @Test
    public void skipOpensIndexAsAGuestAndTheNextStartAsksAgain() {
        Logging logging = Robolectric.buildActivity(Logging.class).setup().get();
        logging.findViewById(R.id.signin).performClick();
        Signin signin = open(logging, Signin.class);
        signin.findViewById(R.id.skit_signin).performClick();
        open(signin, Index.class);
        assertEquals(0, state().getUserId());

        Logging next = Robolectric.buildActivity(Logging.class).setup().get();
        // With no saved sign-in, the choices show at once and nothing is started.
        assertNotNull(next.findViewById(R.id.signup));
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void signUpOpensTheSignUpScreen() {
        Logging logging = Robolectric.buildActivity(Logging.class).setup().get();
        logging.findViewById(R.id.signup).performClick();
        open(logging, Signup.class);
    }

    @Test
    public void aSavedSessionTheServerNoLongerKnowsShowsTheChoices() throws Exception {
        // A user and session are saved that the server does not know.
        state().setUserId(7);
        state().setSessionId("expired");
        final Logging logging = Robolectric.buildActivity(Logging.class).setup().get();
        // The signin view appears only after the failed check has run showChoices.
        waitFor(() -> logging.findViewById(R.id.signin) != null);
        assertFalse(logging.isFinishing());
        // The failed check also resets the user id to 0.
        assertEquals(0, state().getUserId());
    }
}
