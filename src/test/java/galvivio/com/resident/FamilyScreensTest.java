/*
 * Drives the family-member and helper lists, the add-member form and the change-password screen
 * under Robolectric against the portal of PortalTestCase. Helpers call signIn, start UserActivity
 * or MainActivity, open a home tile and poll with waitFor until the screen shows the portal's
 * answer; rows reads the list back as "name|edit shown" strings. Each test then checks both what
 * the screen shows and, through post, what the portal holds afterwards.
 */
package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.mskurt.neveremptylistviewlibrary.NeverEmptyListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Family and helper lists, adding a family member, changing the password. */
public class FamilyScreensTest extends PortalTestCase {

    // Each row as the list draws it: "name|edit button shown".
    static List<String> rows(Activity activity) {
        // The NeverEmptyListView wraps a plain ListView; rows are built from its adapter with
        // getView, so rows filtered out are not counted.
        ListView list = ((NeverEmptyListView) activity.findViewById(R.id.lv_family)).getListView();
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives an empty result, which lets rowsOnceShown keep waiting.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Runs of whitespace collapse to one space, so a label split over lines still compares
            // as "Name: first last".
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString().replaceAll("\\s+", " ")
                    + "|" + (row.findViewById(R.id.bt_edit_family).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    static List<String> rowsOnceShown(Activity activity, int count) throws Exception {
        // Waits until the list exists and holds exactly count rows, then reads them once more for
        // the caller.
        waitFor(() -> activity.findViewById(R.id.lv_family) != null && rows(activity).size() == count);
        return rows(activity);
    }

    // Asha, resident of flats 111 and 121, opens her family list from the home.
    static UserActivity familyList() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Clicks the family members tile on the resident home.
        activity.findViewById(R.id.familyMembers).performClick();
        return activity;
    }

    static UserActivity openAddMember() throws Exception {
        UserActivity activity = familyList();
        // Waits for the two existing rows first, so the add button is pressed on a loaded list.
        rowsOnceShown(activity, 2);
        activity.findViewById(R.id.btn_add_member).performClick();
        // The flats spinner is filled from the portal; a count of two means both flats of the
        // signed-in resident arrived.
        waitFor(() -> activity.findViewById(R.id.sp_flats) != null
                && ((Spinner) activity.findViewById(R.id.sp_flats)).getCount() == 2);
        return activity;
    }

    static void search(Activity activity, String mobile) throws Exception {
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(mobile);
        // Typing a number triggers the lookup; the details block becoming visible marks its
        // answer.
        waitFor(() -> activity.findViewById(R.id.rel_details).getVisibility() == View.VISIBLE);
    }

    static void select(Activity activity, int spinner, String label) {
        Spinner sp = activity.findViewById(spinner);
        // The label must be an entry of the spinner's adapter for getPosition to find it.
        sp.setSelection(((ArrayAdapter<String>) sp.getAdapter()).getPosition(label));
    }

    static void submit(Activity activity, String answer) throws Exception {
        activity.findViewById(R.id.btn_submit).performClick();
        // Waits for the latest toast to equal the expected answer; String.valueOf turns a missing
        // toast into "null", which never matches.
        waitFor(() -> answer.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void familyListFindsByNamePartAndMobileDigits() throws Exception {
        UserActivity activity = familyList();
        assertEquals(List.of("Name: Rohan Verma|true", "Name: Meera Verma|true"), rowsOnceShown(activity, 2));

        // The filtering step runs off the UI thread (here at once): it leaves the rows that the list reads alone.
        Filter filter = ((Filterable) ((NeverEmptyListView) activity.findViewById(R.id.lv_family)).getListView().getAdapter()).getFilter();
        // performFiltering is called directly on the test thread; both rows must still show, since
        // only publishing the results may change what the list reads.
        ReflectionHelpers.callInstanceMethod(Filter.class, filter, "performFiltering", ClassParameter.from(CharSequence.class, "eer"));
        assertEquals(List.of("Name: Rohan Verma|true", "Name: Meera Verma|true"), rows(activity));

        EditText search = activity.findViewById(R.id.et_search);
        // A name part matches: "eer" keeps one row.
        search.setText("eer");
        assertEquals(List.of("Name: Meera Verma|true"), rowsOnceShown(activity, 1));
        // Digits inside a mobile number match as well, not only from its start.
        search.setText("500011");
        assertEquals(List.of("Name: Rohan Verma|true"), rowsOnceShown(activity, 1));
        // An empty search brings back both rows.
        search.setText("");
        rowsOnceShown(activity, 2);
    }

    @Test
    public void addNewMemberWithRelationFlatDobAndPhoto() throws Exception {
        UserActivity activity = openAddMember();
        // A number the portal doesn't know opens empty details for a new member.
        search(activity, "9876500301");
        ((EditText) activity.findViewById(R.id.et_name)).setText("Tara Verma");
        select(activity, R.id.sp_relation, "Daughter");
        select(activity, R.id.sp_flats, "Green Park Residency - Tower B - B-201");

        activity.findViewById(R.id.btn_dob).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month: 2010, 4, 9 is day 9 of month 5, shown ending
        // "9-5-2010" and stored below as "2010-5-9", unpadded.
        dob.updateDate(2010, 4, 9);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) activity.findViewById(R.id.btn_dob)).getText().toString().endsWith("9-5-2010"));

        // The host hands the camera's thumbnail back, as the camera app would.
        activity.findViewById(R.id.ib_family).performClick();
        // The click must start the camera for a result; the intent is taken from the activity's
        // shadow.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The bitmap is returned as the "data" extra with RESULT_OK.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The same Bitmap instance must reach the image button after layout, not a copy.
        assertSame(photo, photoAfterLayout(activity, R.id.ib_family));

        submit(activity, "Family member added successfully");
        // After the dialog's positive button the new member must appear as the third row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Name: Tara Verma|true", rowsOnceShown(activity, 3).get(2));

        // The portal's family_list for user 101 must hold the new member third with the chosen
        // relation.
        JSONObject tara = post("residentAPI", "method", "family_list", "user_id", "101").getJSONArray("family_list").getJSONObject(2);
        assertEquals("Daughter", tara.getString("relation"));
        // Her flat record must hold the chosen flat, the unpadded date and a picture path starting
        // "family_".
        JSONObject flat = post("residentAPI", "method", "family_single_member_view", "family_member_id", tara.getString("user_id"))
                .getJSONArray("location_info").getJSONObject(0);
        assertEquals("B-201", flat.getString("flat_no"));
        assertEquals("2010-5-9", flat.getString("DOB"));
        assertTrue(flat.getString("picture_path").startsWith("family_"));
    }

    // Linking answers in UserActivity, which once cast the host to MainActivity.
    @Test
    public void knownNumbersAreLinkedOrGivenAnotherFlat() throws Exception {
        UserActivity activity = openAddMember();
        search(activity, "9876500101");
        select(activity, R.id.sp_relation, "Other");
        submit(activity, "Family member added successfully");
        // The first number is already known; after it is added, the dialog's negative button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        search(activity, "9876500011");
        // For this number the relation spinner is hidden and only a flat is chosen; the portal
        // answers with an assignment, not an addition.
        assertEquals(View.GONE, activity.findViewById(R.id.sp_relation).getVisibility());
        select(activity, R.id.sp_flats, "Green Park Residency - Tower B - B-201");
        submit(activity, "Flat assigned successfully");

        assertEquals("Karan Mehta", post("residentAPI", "method", "family_list", "user_id", "101")
                .getJSONArray("family_list").getJSONObject(2).getString("person_name"));
        // Member 201 must then have two flat records.
        assertEquals(2, post("residentAPI", "method", "family_single_member_view", "family_member_id", "201")
                .getJSONArray("location_info").length());

        // A new number after a found one shows again the fields that the found one hid.
        search(activity, "9876500302");
        // Checks all three fields the found number hid.
        for (int id : new int[]{R.id.rg_gender, R.id.btn_dob, R.id.sp_relation})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    // Rohan, a family member, on the family grid in MainActivity.
    static MainActivity familyGridTile(String label) throws Exception {
        signIn("9876500011", "rohan123");
        // Started after signIn, so the sign-in screen routes this family member on to the grid.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTile(activity, label);
        return activity;
    }

    static void openTile(MainActivity activity, String label) throws Exception {
        waitFor(() -> activity.findViewById(R.id.gv_dashboard) != null);
        GridView grid = activity.findViewById(R.id.gv_dashboard);
        // Clicks every grid item whose label equals the text, then idles the main looper so the
        // fragment transaction runs.
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void familyMemberSeesListWithoutEditAndHelpers() throws Exception {
        MainActivity activity = familyGridTile("Family Members");
        // A family member sees only the other member, with no edit button.
        assertEquals(List.of("Name: Meera Verma|false"), rowsOnceShown(activity, 1));

        // Back returns to the grid before the next tile is opened.
        activity.onBackPressed();
        openTile(activity, "Add Helpers");
        assertEquals(List.of("Lakshmi|false", "Raju|false"), rowsOnceShown(activity, 2));
        ListView list = ((NeverEmptyListView) activity.findViewById(R.id.lv_family)).getListView();
        // Row numbers are one-based: the second row reads "2.".
        assertEquals("2.", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_number)).getText().toString());
        // A family member can't add helpers, so the add button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_add_member).getVisibility());
    }

    @Test
    public void changePasswordChecksFieldsAndOldPassword() throws Exception {
        MainActivity activity = familyGridTile("Change Password");
        EditText oldPassword = activity.findViewById(R.id.et_old_password);
        EditText newPassword = activity.findViewById(R.id.et_new_password);
        EditText confirm = activity.findViewById(R.id.et_confirm_password);
        View change = activity.findViewById(R.id.btn_change_password);

        newPassword.setText("rohan456");
        change.performClick();
        // Read at once without waitFor: empty fields are refused on the device before any request.
        assertEquals("Please fill all the fields", ShadowToast.getTextOfLatestToast());
        oldPassword.setText("rohan123");
        confirm.setText("rohan789");
        change.performClick();
        // A mismatch of new and confirm is also refused on the device.
        assertEquals("New and confirm password do not match", ShadowToast.getTextOfLatestToast());

        oldPassword.setText("wrong");
        confirm.setText("rohan456");
        change.performClick();
        // A wrong old password is refused by the portal, and a login with the old password must
        // still succeed.
        waitFor(() -> "Old Password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("true", post("handler", "method", "login", "mobile_no", "9876500011", "password", "rohan123").getString("status"));

        oldPassword.setText("rohan123");
        change.performClick();
        waitFor(() -> "Password Changed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After the change only the new password is checked for a successful login.
        assertEquals("true", post("handler", "method", "login", "mobile_no", "9876500011", "password", "rohan456").getString("status"));
    }
}
