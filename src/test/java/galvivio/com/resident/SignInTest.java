package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import galvivio.com.resident.FamilyMember.FamilyUserDashboard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, the two home shells, the profile picture and sign out. */
public class SignInTest extends PortalTestCase {

    static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is already true, so this runs the main looper for a single 20 ms step and
        // returns; work posted during setup runs before the caller looks at the screen.
        waitFor(() -> true);
        return main;
    }

    static void typeAndLogin(MainActivity main, String mobile, String password) {
        ((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
    }

    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
        // one-slot array instead of reading it a second time after the wait.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static String userData() {
        return ResidentSingleton.getInstance().getSharedPreferences(RuntimeEnvironment.getApplication(), "UserData");
    }

    static Fragment inFrame(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.rl_frame);
    }

    /** The camera's answer, as the host hands it back to the screen that asked. */
    static void takePhoto(MainActivity main) {
        main.findViewById(R.id.btn_photo).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E7D32);
        // The "data" extra carries the bitmap as a camera capture result would; receiveResult
        // delivers it to the activity that started the capture intent.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    @Test
    public void residentSignsInAndSeesHomeWithCounters() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        typeAndLogin(main, "9876500001", "asha123");

        Intent started = nextStarted(main);
        assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", new JSONObject(userData()).getString("user_id"));
        // Back from the home shows sign-in again, without starting the home anew.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        UserActivity home = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        // The expected count comes from the portal itself, so the test follows the seed data
        // rather than a fixed number; the nonzero check makes the wait below prove the view was
        // filled by the answer.
        String family = post("residentAPI", "method", "resident_dashboard", "resident_id", "101", "is_family", "0").getString("family_count");
        assertNotEquals("0", family);
        TextView familyCount = home.findViewById(R.id.text_family);
        waitFor(() -> familyCount.getText().toString().equals(family));
        assertEquals("Home", ((TextView) home.findViewById(R.id.tv_tool_title)).getText().toString());
    }

    @Test
    public void familyMemberLandsOnFamilyHomeOverTheGrid() throws Exception {
        MainActivity main = start();
        typeAndLogin(main, "9876500012", "meera123");

        Intent started = nextStarted(main);
        assertEquals(FamilyUserActivity.class.getName(), started.getComponent().getClassName());
        waitFor(() -> inFrame(main) instanceof FamilyUserDashboard);
        // The family dashboard is added under the tag "UserDashboard", and it must be visible, not
        // merely present, in the frame.
        assertTrue(main.getFragmentManager().findFragmentByTag("UserDashboard").isVisible());

        FamilyUserActivity home = Robolectric.buildActivity(FamilyUserActivity.class, started).setup().get();
        waitFor(() -> true);
        assertEquals("Home", ((TextView) home.findViewById(R.id.tv_tool_title)).getText().toString());
        // On the family home, back finishes the activity instead of returning to a screen under
        // it.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void userWithoutPictureSavesOneAndGoesHome() throws Exception {
        MainActivity main = start();
        typeAndLogin(main, "9876500002", "vikram123");

        // This account has no picture, so sign-in leads to the profile screen and the reminder
        // dialog rather than straight to a home.
        waitFor(() -> inFrame(main) instanceof ProfileFragment);
        assertEquals("Please Upload Your Profile Picture",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Vikram Rao", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());

        takePhoto(main);
        main.findViewById(R.id.btn_save).performClick();

        Intent started = nextStarted(main);
        assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
        String picture = new JSONObject(userData()).getString("picture_path");
        // A fresh login at the portal returns the same path that was stored locally, which shows
        // the save reached the portal and was not only kept on the device.
        assertEquals(picture, post("handler", "method", "login", "mobile_no", "9876500002", "password", "vikram123")
                .getJSONObject("user_info").getString("picture_path"));
        assertFalse(picture.isEmpty());
    }

    @Test
    public void emptyFieldAndWrongPasswordStopAtAMessage() throws Exception {
        MainActivity main = start();
        typeAndLogin(main, "9876500001", "");
        assertEquals("Please enter mobile number and password", ShadowToast.getTextOfLatestToast());
        // With a field empty only the message is shown and no request is marked as loading.
        assertFalse(main.isLoading);

        typeAndLogin(main, "9876500001", "wrong");
        waitFor(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong password nothing is stored, no activity starts and the sign-in fragment
        // stays in the frame.
        assertEquals("", userData());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(inFrame(main) instanceof LoginFragment);
        // Back before any home was added stays on sign-in.
        main.onBackClicked(main.findViewById(R.id.ib_back));
        assertTrue(inFrame(main) instanceof LoginFragment);
    }

    static void signOut(MainActivity main) throws Exception {
        main.findViewById(R.id.ib_logout).performClick();
        waitFor(() -> inFrame(main) instanceof LoginFragment);
        assertEquals("", userData());
        assertTrue(main.findViewById(R.id.et_mobile).isShown());
    }

    @Test
    public void signedInStaysSignedInAndSignOutReturnsToSignIn() throws Exception {
        // signIn stores "UserData" before the activity exists, so MainActivity is created already
        // signed in and goes straight to a home.
        signIn("9876500011", "rohan123");
        MainActivity main = start();
        assertEquals(FamilyUserActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        signOut(main);

        // Also from the picture reminder, which is on no back stack.
        signIn("9876500002", "vikram123");
        MainActivity reminded = start();
        waitFor(() -> inFrame(reminded) instanceof ProfileFragment);
        signOut(reminded);
    }

    @Test
    public void profileFromTheFamilyGridGoesBackAfterSaving() throws Exception {
        signIn("9876500011", "rohan123");
        MainActivity main = start();
        // The home intent started at launch is taken off here, so the check at the end sees only
        // what saving starts.
        shadowOf(main).getNextStartedActivity();

        GridView grid = main.findViewById(R.id.gv_dashboard);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are matched by their label, so the click does not depend on where "My Profile"
            // sits in the grid; no view is passed to the click.
            if (grid.getAdapter().getItem(i).equals("My Profile")) grid.performItemClick(null, i, i);
        }
        waitFor(() -> inFrame(main) instanceof ProfileFragment);

        takePhoto(main);
        main.findViewById(R.id.btn_save).performClick();
        waitFor(() -> inFrame(main) instanceof FamilyUserDashboard);
        // A stored path different from the seeded file name shows the new picture replaced the old
        // one.
        assertNotEquals("rohan.jpg", new JSONObject(userData()).getString("picture_path"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
