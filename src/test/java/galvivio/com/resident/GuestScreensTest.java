/*
 * Robolectric tests drive the resident and guest screens by clicking their views, then check the
 * portal's records by posting to its API. Each test signs in, builds a UserActivity, clicks
 * through to a screen and waits for the asynchronous result before asserting on a list, dialog or
 * toast. The helpers chain together: home gives a running activity, pendingList opens the
 * approvals list and waits for a row count, and tapRowAndChoose answers the row's dialog through
 * press. visit and savedGuest read server state back afterwards. Contacts serves a phone book of
 * two fixed rows so the picker's choices can be made by position.
 */
package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Pending approvals, add your guest, the contact picker and ask for permission. */
public class GuestScreensTest extends PortalTestCase {

    /** The device's phone book, as the host gives it. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and sort, so every query gets the same two rows
         * in the same order. Tests can therefore pick a contact by index 0 or 1.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns carry the Phone contract's names, so code that reads the display name
            // and number by those keys finds them.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Karan Mehta", "98765 00101"});
            cursor.addRow(new Object[]{"Neha Joshi", "98765 09999"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The write methods change nothing and report nothing affected, because the tests only
         * read the phone book.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Signs in before building the activity, so the stored session exists when setup drives it
     * through create, start and resume.
     */
    static UserActivity home(String mobile, String password) throws Exception {
        signIn(mobile, password);
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    /**
     * Opens the approvals tile and waits for an exact row count, not merely a non-empty list. A
     * list still showing old rows therefore does not satisfy the wait.
     */
    static ListView pendingList(UserActivity activity, int rows) throws Exception {
        activity.findViewById(R.id.pendingApprovals).performClick();
        // The checks run in order so each guards the next: the view may not exist yet, and
        // getCount is read only once an adapter is set.
        waitFor(() -> activity.findViewById(R.id.lv_arrivals) != null
                && ((ListView) activity.findViewById(R.id.lv_arrivals)).getAdapter() != null
                && ((ListView) activity.findViewById(R.id.lv_arrivals)).getCount() == rows);
        return activity.findViewById(R.id.lv_arrivals);
    }

    /**
     * Returns the first row whose visit_id matches, or null when the server no longer lists the
     * visit; the decline test relies on that null.
     */
    static JSONObject visit(String residentId, String visitId) throws Exception {
        // If the response lacks the guest_notification key, getJSONArray throws a JSONException
        // rather than yielding an empty array.
        JSONArray rows = post("residentAPI", "method", "guest_notification", "resident_id", residentId).getJSONArray("guest_notification");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("visit_id").equals(visitId)) return rows.getJSONObject(i);
        return null;
    }

    /** A dialog's button answers through the main looper. */
    static void press(AlertDialog dialog, int button) {
        // Clicking only posts the button's work; the idle below runs it, so the caller sees the
        // dialog's effect before its next step.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRowAndChoose(ListView list, int position, int button) {
        // Passes the position as the id too. The latest alert dialog is taken to be the one this
        // row's click just opened.
        list.performItemClick(list.getChildAt(position), position, position);
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    static boolean savedGuest(String residentId, String mobile) throws Exception {
        // Matches on mobile_no exactly, so a number stored with spaces would not be found.
        JSONArray rows = post("residentAPI", "method", "view_Resident_Guest", "resident_id", residentId).getJSONArray("resident_guest");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("mobile_no").equals(mobile)) return true;
        return false;
    }

    /** The invite form once open: single entry, a date and a time picked, then Invite. */
    static void inviteForTomorrowAtTen(UserActivity activity) throws Exception {
        // The flats spinner's adapter arriving shows the form has loaded, so the clicks below land
        // on a ready form.
        waitFor(() -> activity.findViewById(R.id.sp_flats) != null
                && ((Spinner) activity.findViewById(R.id.sp_flats)).getAdapter() != null);
        activity.findViewById(R.id.rl_single).performClick();
        activity.findViewById(R.id.btn_date_from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.add rolls the month and year, so on the last day of a month tomorrow becomes
        // the 1st of the next.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, which is the same indexing DatePickerDialog.updateDate
        // expects, so no adjustment is needed.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour clock, so 10 and 0 mean ten in the morning.
        time.updateTime(10, 0);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // Invite is only clicked here; each caller waits for its own success dialog or toast.
        activity.findViewById(R.id.btn_invite).performClick();
    }

    // Vikram asks to visit Asha; the request waits in Asha's pending approvals.
    @Test
    public void askForPermissionReachesTheResidentsPendingApprovals() throws Exception {
        // Signs in as the guest, not the resident, because the request starts on the guest's side.
        UserActivity guest = home("9876500002", "vikram123");
        guest.findViewById(R.id.send_request).performClick();
        waitFor(() -> guest.findViewById(R.id.et_mobile) != null);
        ((EditText) guest.findViewById(R.id.et_mobile)).setText("9876500001");
        guest.findViewById(R.id.btn_date).performClick();
        // Accepts the picker's default day without changing it.
        press((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ((EditText) guest.findViewById(R.id.et_remarks)).setText("Tea");
        guest.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Request Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));

        // Two requests were already pending, as the approval and decline tests see, so the new one
        // makes three and sits last at index 2.
        ListView list = pendingList(home("9876500001", "asha123"), 3);
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.guest_name)).getText().toString().contains("Vikram Rao"));
    }

    @Test
    public void askForPermissionWithoutNumberSendsNothing() throws Exception {
        UserActivity guest = home("9876500002", "vikram123");
        guest.findViewById(R.id.send_request).performClick();
        waitFor(() -> guest.findViewById(R.id.btn_send) != null);
        // Send is pressed with the mobile field left empty.
        guest.findViewById(R.id.btn_send).performClick();
        // The sleep and the trivial wait give any request time to run, so a wrongly sent request
        // could still show its own toast.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("Enter Resident Mobile Number", ShadowToast.getTextOfLatestToast());
        // A count of one proves the validation toast was the only toast, so no send result
        // followed it.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // Priya's pending visit (1) approved as a single entry on the dates it asked for.
    @Test
    public void approvingMovesTheRequestToArrivals() throws Exception {
        UserActivity activity = home("9876500001", "asha123");
        // Row 0 is the visit with id 1; its positive button opens the approval form instead of
        // approving straight away.
        tapRowAndChoose(pendingList(activity, 2), 0, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.sp_flats) != null
                && ((Spinner) activity.findViewById(R.id.sp_flats)).getAdapter() != null);
        // No dates are picked here, so the approval keeps the dates the request asked for.
        activity.findViewById(R.id.rl_single).performClick();
        activity.findViewById(R.id.btn_invite).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Guest Approved Successfully".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
        // The server's permission_status for the visit turns to "a" once approved.
        assertEquals("a", visit("101", "1").getString("permission_status"));
        // The list under lv_arrivals drops to the one request left after this one is approved.
        waitFor(() -> ((ListView) activity.findViewById(R.id.lv_arrivals)).getCount() == 1);
    }

    @Test
    public void decliningTakesTheRequestOffTheList() throws Exception {
        ListView list = pendingList(home("9876500001", "asha123"), 2);
        // Row 1 is the visit with id 2; the negative button declines it.
        tapRowAndChoose(list, 1, DialogInterface.BUTTON_NEGATIVE);
        // The list shrinks on the screen at once, before the server has confirmed anything.
        assertEquals(1, list.getCount());
        // Polls up to 100 times at 20 ms, roughly two seconds, until the server stops listing the
        // visit.
        for (int i = 0; i < 100 && visit("101", "2") != null; i++) Thread.sleep(20);
        assertNull(visit("101", "2"));
    }

    // Anil is registered but not yet one of Asha's saved guests.
    @Test
    public void addingAKnownGuestInvitesAndSavesHim() throws Exception {
        UserActivity activity = home("9876500001", "asha123");
        activity.findViewById(R.id.rl_add_guest).performClick();
        waitFor(() -> activity.findViewById(R.id.et_phone) != null);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("9876500103");
        activity.findViewById(R.id.btn_add_guest).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_guestName) != null
                && ((TextView) activity.findViewById(R.id.tv_guestName)).getText().toString().contains("Anil Kumar"));
        inviteForTomorrowAtTen(activity);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Guest Invited Successfully".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
        // Inviting also stores the guest among the resident's saved guests.
        assertTrue(savedGuest("101", "9876500103"));

        // Leaving the form while its requests fail (no portal there) crashes nothing.
        leaveWhileRequestsFail(activity, () -> activity.getFragmentManager().beginTransaction()
                .replace(R.id.frame, new RegisteredInviteFragment("9876500999", "Nina", activity)).addToBackStack(null).commit());
    }

    // A new number, picked from the phone book, with the name typed.
    @Test
    public void addingAnUnknownGuestFromThePhoneBookCreatesHer() throws Exception {
        // Registers Contacts under the contacts authority, so resolver queries for phone numbers
        // reach its two rows.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        UserActivity activity = home("9876500001", "asha123");
        activity.findViewById(R.id.rl_add_guest).performClick();
        waitFor(() -> activity.findViewById(R.id.ib_contacts) != null);
        ((EditText) activity.findViewById(R.id.et_guest_name)).setText("Neha Joshi");
        activity.findViewById(R.id.ib_contacts).performClick();
        waitFor(() -> activity.findViewById(R.id.lv_contacts) != null);
        ListView contacts = activity.findViewById(R.id.lv_contacts);
        // Picks the second row. The chosen number below has its space removed.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        // The picker's list leaving the view tree shows the pick closed it.
        waitFor(() -> activity.findViewById(R.id.lv_contacts) == null);
        assertEquals("9876509999", ((EditText) activity.findViewById(R.id.et_phone)).getText().toString());
        activity.findViewById(R.id.btn_add_guest).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_guestName) != null
                && ((TextView) activity.findViewById(R.id.tv_guestName)).getText().toString().contains("Neha Joshi"));
        inviteForTomorrowAtTen(activity);
        // This path reports through a toast whose text begins with SUCCESS, unlike the alert
        // dialog used for a known guest.
        waitFor(() -> "SUCCESSGuest Invited Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(savedGuest("101", "9876509999"));
    }

    // The single invite form adds the picker over R.id.frame.
    @Test
    public void pickingAContactFillsTheInviteFormsPhone() throws Exception {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        UserActivity activity = home("9876500001", "asha123");
        // Opens the single invite form directly rather than going through add guest.
        activity.findViewById(R.id.invite_guests).performClick();
        waitFor(() -> activity.findViewById(R.id.ib_contacts) != null);
        activity.findViewById(R.id.ib_contacts).performClick();
        waitFor(() -> activity.findViewById(R.id.lv_contacts) != null);
        ListView contacts = activity.findViewById(R.id.lv_contacts);
        // Both provider rows are listed, in the provider's order.
        assertEquals(2, contacts.getCount());
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        waitFor(() -> activity.findViewById(R.id.lv_contacts) == null);
        // The first row's number arrives in the phone field without its space.
        assertEquals("9876500101", ((EditText) activity.findViewById(R.id.et_phone)).getText().toString());
    }
}
