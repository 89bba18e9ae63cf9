package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import net.mskurt.neveremptylistviewlibrary.NeverEmptyListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** My homes, editing a family member, the push message, ResidentSingleton, the family tiles' checks. */
public class AppPartsTest extends PortalTestCase {

    /** The phone book as the device's contacts provider serves it: name and number pairs. */
    static void contacts(String... namesAndNumbers) {
        MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
        for (int i = 0; i < namesAndNumbers.length; i += 2) rows.addRow(new Object[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    private static JSONObject login(String mobile, String password) {
        try {
            return post("handler", "method", "login", "mobile_no", mobile, "password", password);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void myHomesListsTheFamilyUsersHomes() throws Exception {
        signIn("9876500011", "rohan123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.gv_dashboard) != null
                && ((GridView) activity.findViewById(R.id.gv_dashboard)).getChildCount() > 4);
        GridView grid = activity.findViewById(R.id.gv_dashboard);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        waitFor(() -> activity.findViewById(R.id.lv_my_homes) != null
                && ((NeverEmptyListView) activity.findViewById(R.id.lv_my_homes)).getListView().getCount() == 1);
        ListView homes = ((NeverEmptyListView) activity.findViewById(R.id.lv_my_homes)).getListView();
        assertEquals("\nFlat No: A-101\nSociety: Green Park Residency\nPune Maharashtra India\n", homes.getAdapter().getItem(0));
    }

    @Test
    public void editFamilyMemberFromFamilyListSavesDetailsAndAccess() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        activity.findViewById(R.id.familyMembers).performClick();
        waitFor(() -> activity.findViewById(R.id.lv_family) != null
                && ((NeverEmptyListView) activity.findViewById(R.id.lv_family)).getListView().getChildCount() == 2);
        View row = ((NeverEmptyListView) activity.findViewById(R.id.lv_family)).getListView().getChildAt(0);
        assertEquals("Name: Rohan Verma", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.bt_edit_family).performClick();
        waitFor(() -> activity.findViewById(R.id.edit_member_name) != null
                && ((EditText) activity.findViewById(R.id.edit_member_name)).getText().toString().equals("Rohan Verma")
                && ((android.widget.Spinner) activity.findViewById(R.id.edit_relation)).getCount() > 0);
        assertEquals("Tower A", ((TextView) activity.findViewById(R.id.tower_txt_value)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_member_name)).setText("Rohan K Verma");
        ((Switch) activity.findViewById(R.id.switch_ga)).setChecked(true);
        activity.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Family member updated successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject rohan = login("9876500011", "rohan123").getJSONObject("user_info");
        assertEquals("Rohan K Verma", rohan.getString("person_name"));
        assertEquals("1", rohan.getString("guest_approval"));
        assertEquals("1", rohan.getString("invite_guest"));
    }

    // The message is shown when the payload has one; else the screen keeps its own text.
    @Test
    public void pushMessageOpensScreenWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        String[][] cases = {{"{\"message\":\"Your guest is at the gate\"}", "Your guest is at the gate"}, {"{\"title\":\"Gate\"}", "No message"}};
        for (String[] c : cases) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .addCategory(app.getPackageName()).putExtra("Payload", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationShowActivity.class.getName(), started.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(NotificationShowActivity.class, started).setup().get();
            assertEquals(c[1], ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
        }
    }

    @Test
    public void residentSingletonKeepsPreferencesPostsAndReadsContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResidentSingleton singleton = ResidentSingleton.getInstance();
        singleton.saveSharedPreferences(app, "Token", "abc");
        assertEquals("abc", singleton.getSharedPreferences(app, "Token"));
        assertTrue(singleton.removeSharedPreferences(app, "Token"));
        assertEquals("", singleton.getSharedPreferences(app, "Token"));

        contacts("Sunita Das", "98765 00104", "Raju", "9876500202");
        assertEquals(List.of(Map.of("Name", "Sunita Das", "PhoneNumber", "98765 00104"), Map.of("Name", "Raju", "PhoneNumber", "9876500202")),
                singleton.GetContactsIntoArrayList(app));

        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        Fragment home = activity.getFragmentManager().findFragmentById(R.id.frame);
        singleton.webserviceCall(home, Map.of("method", "change_password", "user_id", "101", "old_password", "asha123", "new_password", "asha456"), 1);
        waitFor(() -> login("9876500001", "asha456").optString("status").equals("true"));
    }

    /** Taps a home tile: the tag of the screen it opens (then back), or the toast it shows. */
    private static String tap(Activity activity, int tile) {
        ShadowToast.reset();
        activity.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frame);
        if (shown instanceof UserDashboardFragment) return ShadowToast.getTextOfLatestToast();
        String tag = shown.getTag();
        activity.getFragmentManager().popBackStackImmediate();
        return tag;
    }

    // Rohan's guest_approval is "0", invite_guest and add_guest "1"; then his stored flags turn.
    @Test
    public void familyHomeTilesFollowThePermissionFlags() throws Exception {
        JSONObject rohan = signIn("9876500011", "rohan123");
        UserActivity activity = Robolectric.buildActivity(FamilyUserActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.iv_invite_guest_access).getVisibility());
        assertEquals(List.of("You donot have permission for this!", "RegInviteGuest", "AddGuest"),
                List.of(tap(activity, R.id.pendingApprovals), tap(activity, R.id.invite_guests), tap(activity, R.id.rl_add_guest)));

        rohan.put("guest_approval", "1").put("invite_guest", "0").put("add_guest", "0");
        ResidentSingleton.getInstance().saveSharedPreferences(activity, "UserData", rohan.toString());
        assertEquals("GuestNotifications", tap(activity, R.id.pendingApprovals));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_invite_guest_access).getVisibility());
        assertEquals(List.of("You do not have permission for this!", "You donot have permission for this!"),
                List.of(tap(activity, R.id.invite_guests), tap(activity, R.id.rl_add_guest)));
    }
}
