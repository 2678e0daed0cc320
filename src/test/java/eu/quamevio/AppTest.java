/*
 * Base of every test class. It runs under Robolectric and starts Backend once per class. Before
 * each test it swaps the JVM's ProxySelector for a recorder that files each requested URI under
 * fetched or fetchedOnTheMainThread, depending on the thread. After each test it puts the original
 * selector back. It also grants the manifest permissions and turns off one SDK sandbox feature
 * flag. The helpers poll the main looper until a condition holds, add places straight over HTTP,
 * find alerts by title and report GPS locations.
 */
package eu.quamevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Runs the app under Robolectric against the server stand-in, with the manifest's permissions
 * granted as an install does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Runs once for each subclass, before any of its tests.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * What the JVM's proxy selector was asked for, off the main thread and on it: the static maps,
     * and the sockets that reach the server stand-in.
     */
    static final List<URI> fetched = new CopyOnWriteArrayList<URI>(), fetchedOnTheMainThread = new CopyOnWriteArrayList<URI>();
    /**
     * Captured when the test instance is built, which is before recordFetches installs the
     * recorder, so it holds the JVM's own selector that the recorder delegates to and that is
     * restored afterwards.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @Before
    public void recordFetches() {
        // The lists are static and shared, so each test starts from empty ones.
        fetched.clear();
        fetchedOnTheMainThread.clear();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                (Looper.getMainLooper().isCurrentThread() ? fetchedOnTheMainThread : fetched).add(uri);
                // Delegating keeps connections going exactly as they would without the recorder.
                return system.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
    }

    @After
    public void stopRecordingFetches() {
        // Restores the selector so the recorder never outlives its test.
        ProxySelector.setDefault(system);
    }

    @Before
    public void prepareHost() {
        // Robolectric grants nothing by default, so the location and network permissions are
        // granted as an install would grant them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric's package manager can't name the SDK sandbox, which launching an activity
        // asks for only to tell sandbox activities apart (Index launches PlaceList); none is one.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // The framework reads the static FEATURE_FLAGS field, so replacing it makes the flag read
        // false.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** Runs what the app's threads post to the main thread until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. Each round drains the main looper, checks the condition and
        // sleeps 20 ms so the app's threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Checked after the condition, so a condition that holds right at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Adds a place through the server stand-in, with one type-1 tag and no hours unless the extra
     * form fields give some.
     */
    static void addPlace(String name, String tag, double latitude, double longitude, String extra) throws Exception {
        // The tags value is a JSON array sent as one form value; for the tag bar it is
        // [{"name":"bar","type":1}]. extra is appended as given, so it must start with &.
        String form = "place[name]=" + URLEncoder.encode(name, "UTF-8") + "&place[locality]=Bucuresti&place[tags]="
                + URLEncoder.encode("[{\"name\":\"" + tag + "\",\"type\":1}]", "UTF-8") + "&place[coordlat]=" + latitude
                + "&place[coordlng]=" + longitude + "&place[accuracy]=15" + extra;
        HttpURLConnection post = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.url) + "/places/add.json").openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the reply sends the request; the JSON code field must be 200, which is checked
        // on top of the HTTP status.
        assertEquals(200, new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
    }

    /** Waits for an alert with this title, and returns it. */
    static ShadowAlertDialog alert(final String title) throws Exception {
        // Both existence and title are checked, because an earlier alert may still be the latest
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A GPS fix, as the device reports one. */
    static void fix(double latitude, double longitude) {
        fix(RuntimeEnvironment.getApplication(), latitude, longitude);
    }

    /** A GPS fix on this context's location manager; Robolectric gives each activity its own. */
    static void fix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // The current time marks the location as new rather than stale.
        location.setTime(System.currentTimeMillis());
        // Each context can have its own LocationManager, so the location reaches only listeners
        // registered on this context's manager.
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
    }
}
