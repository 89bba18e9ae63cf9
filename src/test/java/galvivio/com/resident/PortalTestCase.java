package galvivio.com.resident;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Base of the app's tests: one portal stand-in for the whole run (the app's addresses are fixed
 * when ResidentSingleton loads), with its seed state loaded afresh before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

    static PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        if (portal == null) {
            portal = PortalServer.start(0);
            System.setProperty("portal", portal.url());
        }
        portal.reset();
        // Each test is a new app process: no image loader is left over with a delivery that the
        // last test's main looper dropped.
        ReflectionHelpers.setStaticField(CustomVolleyRequest.class, "customVolleyRequest", null);
    }

    /**
     * Runs the main looper, its clock moving on (Volley's image loader hands pictures out after a
     * delay), until the condition holds, as Volley's answers arrive.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Volley's network threads now running, once the app's one request queue is up. */
    static long volleyThreads() {
        CustomVolleyRequest.getInstance(RuntimeEnvironment.getApplication());
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * Opens a screen while the resident endpoint answers nothing (no portal at its address), leaves
     * the screen at once, and lets the failures arrive after it has gone.
     */
    static void leaveWhileRequestsFail(Activity activity, Runnable open) throws InterruptedException {
        ResidentSingleton app = ResidentSingleton.getInstance();
        String residentUrl = app.BASE_URL_RESIDENT;
        app.BASE_URL_RESIDENT = "http://127.0.0.1:1/api/residentAPI";
        try {
            open.run();
            activity.getFragmentManager().executePendingTransactions();
            activity.getFragmentManager().popBackStackImmediate();
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            app.BASE_URL_RESIDENT = residentUrl;
        }
    }

    /** The picture that an image view shows once a layout pass has run over it. */
    static Bitmap photoAfterLayout(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Posts a form to the portal, as the app does, and returns its "results". */
    static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        URLConnection connection = new URL(portal.url() + "/api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("results");
        }
    }

    /** Signs the seeded user in at the portal and stores the answer as "UserData", as sign-in does. */
    static JSONObject signIn(String mobile, String password) throws Exception {
        JSONObject user = post("handler", "method", "login", "mobile_no", mobile, "password", password)
                .getJSONObject("user_info");
        ResidentSingleton.getInstance().saveSharedPreferences(RuntimeEnvironment.getApplication(), "UserData", user.toString());
        return user;
    }
}
