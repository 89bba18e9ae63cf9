/*
 * Robolectric tests cover the single and group invite forms, my homes, editing a family member,
 * the push message screen, ResidentSingleton's preferences, contacts and web calls, and the family
 * tiles' permission checks. The shared activity field is set by home or assigned directly, and the
 * helpers v, text, list and tap all read views from it, so each test must set it before using
 * them. Dialog helpers press the positive button and then idle the main looper, so the dialog's
 * result lands before the next step. Server state is checked afterwards by posting to the portal,
 * and volleyThreads is compared before and after work to count request threads.
 */
package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import net.mskurt.neveremptylistviewlibrary.NeverEmptyListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Inviting one guest, the group invite's second step, my homes, editing a family member, the push
 * message, ResidentSingleton; the invite forms' checks and the family tiles' permission checks.
 */
public class OtherJobsTest extends PortalTestCase {

    /**
     * The activity the view helpers search; tests replace it whenever they build a new screen.
     */
    Activity activity;

    private <T extends View> T v(int id) {
        // The return type comes from the call site's inference, so asking for the wrong view type
        // throws ClassCastException there.
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private ListView list(int id) {
        // NeverEmptyListView wraps a real ListView, and the inner list is what holds the rows.
        NeverEmptyListView view = v(id);
        // Before the screen exists, a fresh empty ListView is returned, so polling conditions read
        // a count of 0 instead of failing on null.
        return view == null ? new ListView(activity) : view.getListView();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the dialog's listener has acted before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the day or time that a picker offers. */
    private void pick(int id) {
        v(id).performClick();
        // Date and time pickers both extend AlertDialog, so one cast serves both. Pressing OK
        // keeps the value the picker opened with.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null until an alert has shown. String.valueOf turns a null message into the text
        // "null", so a wait comparing against a message keeps polling.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private Activity home(Class<? extends Activity> host, String mobile, String password) throws Exception {
        signIn(mobile, password);
        // Sets the shared field as well as returning the activity, so the view helpers work
        // straight after.
        return activity = Robolectric.buildActivity(host).setup().get();
    }

    private void openInvite() throws InterruptedException {
        v(R.id.invite_guests).performClick();
        // The form is ready only once the flats spinner holds two entries; touching it earlier
        // would miss its fields.
        waitFor(() -> v(R.id.sp_flats) != null && ((Spinner) v(R.id.sp_flats)).getCount() == 2);
    }

    private static String savedGuests() throws Exception {
        // Returned as raw JSON text so tests can look for names with contains.
        return post("residentAPI", "method", "view_Resident_Guest", "resident_id", "101").getJSONArray("resident_guest").toString();
    }

    @Test
    public void singleInviteInvitesFoundGuestAndNewGuest() throws Exception {
        home(UserActivity.class, "9876500001", "asha123");
        // The thread count before any invite work, compared once the two invites are done.
        long threads = volleyThreads();
        openInvite();
        ((EditText) v(R.id.et_phone)).setText("9876500104");
        waitFor(() -> text(R.id.tv_guestName).equals("Sunita Das"));
        v(R.id.rl_single).performClick();
        pick(R.id.btn_date_from);
        pick(R.id.btn_time);
        // The time picker offers the hour of day now.
        String time = text(R.id.btn_time);
        // Takes the hours and the AM/PM part of the button text and drops the minutes. For
        // example, "10:00 AM" gives "10" plus " AM", which is "10 AM" and matches the "hh a"
        // format of the current time.
        assertEquals(new SimpleDateFormat("hh a").format(new Date()), time.substring(0, 2) + time.substring(5));
        v(R.id.btn_invite).performClick();
        waitFor(() -> "Guest Invited Successfully".equals(alertMessage()));

        // A new guest: unknown number, typed name, a photo from the camera.
        openInvite();
        ((EditText) v(R.id.et_phone)).setText("9876500999");
        waitFor(() -> text(R.id.tv_guestPhone).equals("9876500999"));
        v(R.id.iv_user).performClick();
        // Tapping the photo starts a camera capture for a result, which the shadow records instead
        // of launching.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Returns a bitmap under the "data" extra, the key a camera capture uses for its
        // thumbnail.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The very same bitmap object must be shown, not a copy or a scaled version.
        assertSame(photo, photoAfterLayout(activity, R.id.iv_user));
        ((EditText) v(R.id.tv_guestName)).setText("Nina Joshi");
        v(R.id.rl_single).performClick();
        pick(R.id.btn_date_from);
        pick(R.id.btn_time);
        v(R.id.btn_invite).performClick();
        waitFor(() -> "SUCCESSGuest Invited Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Both the known guest and the new one end up in the resident's saved guests.
        assertTrue(savedGuests().contains("Sunita Das") && savedGuests().contains("Nina Joshi"));
        // The lookups and invites went to the app's one queue: no new Volley threads.
        assertEquals(threads, volleyThreads());

        // Leaving the form while its flats request fails (no portal there) crashes nothing.
        leaveWhileRequestsFail(activity, () -> v(R.id.invite_guests).performClick());

        // A family member's form, re-created as on rotation, keeps the family flags.
        signIn("9876500011", "rohan123");
        // Signs in as a family member and hosts the form in FamilyUserActivity.
        var shell = Robolectric.buildActivity(FamilyUserActivity.class).setup();
        shell.get().getFragmentManager().beginTransaction().replace(R.id.frame, new SingleInviteFragment(true, false)).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the fragment found in R.id.frame afterwards
        // is the restored one, not the instance committed above.
        SingleInviteFragment form = (SingleInviteFragment) shell.recreate().get().getFragmentManager().findFragmentById(R.id.frame);
        assertTrue(form.isFamily && !form.isResident);
    }

    // Each form names the first thing missing: entry type, from date, to date (multiple entry),
    // time, then on the single form a new guest's name.
    @Test
    public void inviteFormsTellTheFirstMissingFieldInOrder() throws Exception {
        home(UserActivity.class, "9876500001", "asha123");
        openInvite();
        List<String> said = new ArrayList<>();
        // A null entry means the already open single form is tested as it is. The second entry
        // swaps in a registered-guest form whose name is already given.
        for (Fragment form : new Fragment[]{null, new RegisteredInviteFragment("9876500999", "Nina Joshi", activity)}) {
            if (form != null) {
                activity.getFragmentManager().beginTransaction().replace(R.id.frame, form).commit();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Indexed by step: steps 0 and 1 pick nothing, step 2 the from date, step 3 the to
            // date, step 4 the time.
            int[] picks = {0, 0, R.id.btn_date_from, R.id.btn_date_to, R.id.btn_time};
            // The single form runs five steps and the registered form four. Its name is set, so it
            // has no name step to reach.
            for (int step = 0; step < (form == null ? 5 : 4); step++) {
                // Choosing multiple entry at step 1 is what makes the to date required.
                if (step == 1) v(R.id.rl_multiple).performClick();
                if (picks[step] != 0) pick(picks[step]);
                v(R.id.btn_invite).performClick();
                // Each press's toast is recorded after that step's pick, so the list shows what
                // each form still lacks.
                said.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(List.of("Select Entry Type", "Select From Date", "Select To Date", "Select Time", "Enter Guest Name",
                "Select Entry Type", "Select From Date", "Select To Date", "Select Time"), said);
    }

    /** Taps saved guests by their places in the spinner's dialog, then OK. */
    private void pickSaved(int... items) {
        // The spinner opens a multi-choice dialog whose items are the saved guests.
        v(R.id.searchMultiSpinnerUnlimited).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem toggles an item, so a position picked again is unticked.
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        ok(dialog);
    }

    private void type(String name, String phone) {
        // Add opens a dialog for one typed guest, and OK adds that guest to the selected list.
        v(R.id.btn_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_phone_number)).setText(phone);
        ok(dialog);
    }

    // Handed the first step's event in the resident's home. No guest is refused; saved guests
    // alone go; a new pick replaces the last one.
    @Test
    public void groupInviteSendsPickedSavedAndTypedGuests() throws Exception {
        // org.json accepts the single quotes and bare words. The flat and sms values are JSON held
        // as strings, not nested objects.
        JSONObject event = new JSONObject(("{event_flat:'{\"option_value\":\"111\"}', event_sms:'{\"template_id\":\"1\","
                + "\"user_modified_template\":\"Join us\"}', event_entry_type:s, event_access_time:'06:00 PM', event_time:'07:00 PM',"
                + "event_venue:'Club House', event_date:D, event_name:'Diwali Party', event_for:Friends, event_access_date:D}")
                .replace("D", LocalDate.now().toString()));
        // The event record is handed straight to the second step, so no first step has to run.
        MultipleInviteSecondFragment second = new MultipleInviteSecondFragment(event);
        home(UserActivity.class, "9876500001", "asha123").getFragmentManager().beginTransaction()
                .replace(R.id.frame, second).addToBackStack(null).commit();
        // Waits until the saved guests have loaded into the fragment's field, so the spinner has
        // items.
        waitFor(() -> second.jsonArrayGuests != null);
        v(R.id.btn_submit).performClick();
        // Submitting with nothing chosen is refused with a toast and no request.
        assertEquals("Please select Guests", ShadowToast.getTextOfLatestToast());
        pickSaved(0);
        v(R.id.btn_submit).performClick();
        // The first invite sends just the one saved guest picked.
        waitFor(() -> "Group invite sent to 1 guests".equals(alertMessage()));
        pickSaved(0, 1); // Karan off, Priya on
        type("Ann Lee", "98765 00777");
        type("Ben", "9876500888");
        ListView typed = v(R.id.lv_selectedGuests);
        // Waits until both typed guests are laid out as rows, so the second row can be tapped.
        waitFor(() -> typed.getChildCount() == 2);
        ((ViewGroup) typed.getChildAt(1)).getChildAt(1).performClick(); // Remove Ben
        assertEquals(1, typed.getCount());
        v(R.id.btn_submit).performClick();
        // One saved guest plus one typed guest makes two: Ben was removed, and Karan is unticked.
        waitFor(() -> "Group invite sent to 2 guests".equals(alertMessage()));
        // The typed guest is saved with the name's space removed, so the check looks for "AnnLee".
        assertTrue(savedGuests().contains("AnnLee"));
    }

    @Test
    public void myHomesListsTheFamilyUsersHomes() throws Exception {
        home(MainActivity.class, "9876500011", "rohan123");
        // Waits for more than four laid-out tiles, so the child at position 4 exists.
        waitFor(() -> v(R.id.gv_dashboard) != null && ((GridView) v(R.id.gv_dashboard)).getChildCount() > 4);
        GridView grid = v(R.id.gv_dashboard);
        // Position 4 opens My Homes for this family user.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        waitFor(() -> list(R.id.lv_my_homes).getCount() == 1);
        // Each home is a single string: a newline, then flat, society and location lines, each
        // ending in a newline.
        assertEquals("\nFlat No: A-101\nSociety: Green Park Residency\nPune Maharashtra India\n",
                list(R.id.lv_my_homes).getAdapter().getItem(0));

        // Signed out while the homes load: the answer reaches a screen that has left, and the sign-in screen is not left blurred.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        grid = v(R.id.gv_dashboard);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        // Runs the pending transaction so My Homes is showing, with its load under way, before
        // logout is pressed.
        activity.getFragmentManager().executePendingTransactions();
        v(R.id.ib_logout).performClick();
        activity.getFragmentManager().executePendingTransactions();
        waitFor(() -> v(R.id.blurLayout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, v(R.id.rl_frame).getVisibility());
    }

    @Test
    public void editFamilyMemberFromFamilyListSavesDetailsAndAccess() throws Exception {
        home(UserActivity.class, "9876500001", "asha123");
        v(R.id.familyMembers).performClick();
        waitFor(() -> list(R.id.lv_family).getChildCount() == 2);
        // Row 0 of the family list is edited.
        list(R.id.lv_family).getChildAt(0).findViewById(R.id.bt_edit_family).performClick(); // Rohan
        // The relation spinner must have entries and the name must be filled, which shows the
        // member's data has arrived.
        waitFor(() -> v(R.id.edit_relation) != null && ((Spinner) v(R.id.edit_relation)).getCount() > 0
                && text(R.id.edit_member_name).equals("Rohan Verma"));
        ((EditText) v(R.id.edit_member_name)).setText("Rohan K Verma");
        ((Switch) v(R.id.switch_ga)).setChecked(true);
        v(R.id.save_button).performClick();
        waitFor(() -> "Family member updated successfully".equals(alertMessage()));
        // Signing in as the member returns his record as the server now holds it.
        JSONObject rohan = signIn("9876500011", "rohan123");
        assertEquals("Rohan K Verma", rohan.getString("person_name"));
        assertEquals("1", rohan.getString("guest_approval"));
        // invite_guest stays "1", so the save did not clear access that the form left alone.
        assertEquals("1", rohan.getString("invite_guest"));
        // The form showed his relation, so the save kept it.
        assertEquals("Son", post("residentAPI", "method", "family_list", "user_id", "101")
                .getJSONArray("family_list").getJSONObject(0).getString("relation"));
    }

    // The message is shown when the payload has one; else, or with no payload, the screen keeps
    // its own text.
    @Test
    public void pushMessageOpensScreenWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // Each case pairs a payload with the text expected on screen; null means the broadcast
        // carries no Payload extra.
        String[][] cases = {{"{\"message\":\"Your guest is at the gate\"}", "Your guest is at the gate"}, {"{\"title\":\"Gate\"}", "No message"}, {null, "No message"}};
        for (String[] c : cases) {
            // The intent uses the push RECEIVE action, with the app's package and the package name
            // as category, so it reaches the app's own receiver.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
            app.sendBroadcast(c[0] == null ? push : push.putExtra("Payload", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // Each broadcast must start NotificationShowActivity. The screen is then built from
            // that very intent so its extras reach it.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationShowActivity.class.getName(), started.getComponent().getClassName());
            activity = Robolectric.buildActivity(NotificationShowActivity.class, started).setup().get();
            assertEquals(c[1], text(R.id.tv_message));
        }
        // Opened without any extras.
        activity = Robolectric.buildActivity(NotificationShowActivity.class).setup().get();
        assertEquals("No message", text(R.id.tv_message));
    }

    private static boolean signsIn(String mobile, String password) {
        try {
            // Signing in succeeds when the status field is the string "true".
            return post("handler", "method", "login", "mobile_no", mobile, "password", password).getString("status").equals("true");
        } catch (Exception e) {
            // Turns any request or parse failure into an unchecked AssertionError, so callers need
            // no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void residentSingletonKeepsPreferencesPostsAndReadsContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResidentSingleton singleton = ResidentSingleton.getInstance();
        singleton.saveSharedPreferences(app, "Token", "abc");
        assertEquals("abc", singleton.getSharedPreferences(app, "Token"));
        // Removal reports true, and reading the key afterwards gives an empty string, not null.
        assertTrue(singleton.removeSharedPreferences(app, "Token"));
        assertEquals("", singleton.getSharedPreferences(app, "Token"));

        // The phone book as the device's contacts provider serves it.
        MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
        rows.addRow(new Object[]{"Sunita Das", "98765 00104"});
        rows.addRow(new Object[]{"Raju", "9876500202"});
        // Registers the provider directly under the contacts authority for this resolver, with no
        // manifest entry.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
            public boolean onCreate() { return true; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Each contact becomes a map keyed Name and PhoneNumber, with the number kept as stored,
        // space included.
        assertEquals(List.of(Map.of("Name", "Sunita Das", "PhoneNumber", "98765 00104"), Map.of("Name", "Raju", "PhoneNumber", "9876500202")),
                singleton.GetContactsIntoArrayList(app));

        home(UserActivity.class, "9876500001", "asha123");
        Fragment dashboard = activity.getFragmentManager().findFragmentById(R.id.frame);
        long threads = volleyThreads();
        // Sends a change_password request with the dashboard fragment as its target and request
        // code 1.
        singleton.webserviceCall(dashboard, Map.of("method", "change_password", "user_id", "101", "old_password", "asha123", "new_password", "asha456"), 1);
        // Success shows only as the new password working, so the check polls sign-in until it
        // does.
        waitFor(() -> signsIn("9876500001", "asha456"));
        assertEquals(threads, volleyThreads());
    }

    /** Taps a home tile: the tag of the screen it opens (then back), or the toast it shows. */
    private String tap(int tile) {
        // Clears earlier toasts so a refused tap never reports a stale message.
        ShadowToast.reset();
        v(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frame);
        // If the dashboard is still showing, the tile was refused, and the latest toast says why.
        if (shown instanceof UserDashboardFragment) return ShadowToast.getTextOfLatestToast();
        String tag = shown.getTag();
        // Pops back so the next tap starts from the dashboard again.
        activity.getFragmentManager().popBackStackImmediate();
        return tag;
    }

    // Rohan's guest_approval is "0", invite_guest and add_guest "1"; then his stored flags turn.
    @Test
    public void familyHomeTilesFollowThePermissionFlags() throws Exception {
        JSONObject rohan = signIn("9876500011", "rohan123");
        activity = Robolectric.buildActivity(FamilyUserActivity.class).setup().get();
        // With guest_approval "0", the invite-access marker is hidden.
        assertEquals(View.GONE, v(R.id.iv_invite_guest_access).getVisibility());
        assertEquals(List.of("You donot have permission for this!", "RegInviteGuest", "AddGuest"),
                List.of(tap(R.id.pendingApprovals), tap(R.id.invite_guests), tap(R.id.rl_add_guest)));

        // Flips the three flags and stores the record. The same activity then reads the new flags
        // on its next taps, without being rebuilt.
        rohan.put("guest_approval", "1").put("invite_guest", "0").put("add_guest", "0");
        ResidentSingleton.getInstance().saveSharedPreferences(activity, "UserData", rohan.toString());
        assertEquals("GuestNotifications", tap(R.id.pendingApprovals));
        assertEquals(View.VISIBLE, v(R.id.iv_invite_guest_access).getVisibility());
        // The two refusals assert different texts, one with "do not" and one with "donot", each as
        // its tile shows it.
        assertEquals(List.of("You do not have permission for this!", "You donot have permission for this!"),
                List.of(tap(R.id.invite_guests), tap(R.id.rl_add_guest)));
    }
}
