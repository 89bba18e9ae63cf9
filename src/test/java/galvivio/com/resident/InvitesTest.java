package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Inviting one guest, the group invite's second step, and the invite forms' checks. */
public class InvitesTest extends PortalTestCase {

    UserActivity activity;

    private View view(int id) {
        return activity.getFragmentManager().findFragmentById(R.id.frame).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a date or time picker and takes the day or time it offers. */
    private void pick(int id) {
        view(id).performClick();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private UserActivity home() throws Exception {
        signIn("9876500001", "asha123");
        return activity = Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    private void openInvite() throws InterruptedException {
        activity.findViewById(R.id.invite_guests).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.frame) instanceof SingleInviteFragment
                && ((android.widget.Spinner) view(R.id.sp_flats)).getCount() == 2);
    }

    private static List<String> savedGuests() throws Exception {
        JSONArray rows = post("residentAPI", "method", "view_Resident_Guest", "resident_id", "101").getJSONArray("resident_guest");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) names.add(rows.getJSONObject(i).getString("person_name"));
        return names;
    }

    @Test
    public void singleInviteInvitesFoundGuestAndNewGuest() throws Exception {
        home();
        openInvite();
        // Found guest: ten digits typed are looked up.
        ((EditText) view(R.id.et_phone)).setText("9876500104");
        waitFor(() -> text(R.id.tv_guestName).equals("Sunita Das"));
        view(R.id.rl_single).performClick();
        pick(R.id.btn_date_from);
        pick(R.id.btn_time);
        // The time picker offers the time of day now.
        String time = text(R.id.btn_time);
        assertEquals(new SimpleDateFormat("hh a").format(new Date()), time.substring(0, 2) + time.substring(5));
        view(R.id.btn_invite).performClick();
        waitFor(() -> "Guest Invited Successfully".equals(alertMessage()));

        // New guest: an unknown number, a name and a photo from the camera.
        openInvite();
        ((EditText) view(R.id.et_phone)).setText("9876500999");
        waitFor(() -> text(R.id.tv_guestPhone).equals("9876500999"));
        view(R.id.iv_user).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) ((android.widget.ImageView) view(R.id.iv_user)).getDrawable()).getBitmap());
        ((EditText) view(R.id.tv_guestName)).setText("Nina Joshi");
        view(R.id.rl_single).performClick();
        pick(R.id.btn_date_from);
        pick(R.id.btn_time);
        view(R.id.btn_invite).performClick();
        waitFor(() -> "SUCCESSGuest Invited Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Karan Mehta", "Priya Shah", "Sunita Das", "Nina Joshi"), savedGuests());
    }

    // Both forms tell the first missing field: entry type, from date, to date (multiple entry),
    // time, then (new guest on the single form) the name; nothing is sent before.
    @Test
    public void inviteFormsTellTheFirstMissingFieldInOrder() throws Exception {
        home();
        openInvite();
        List<String> said = new ArrayList<>();
        for (Fragment form : new Fragment[]{null, new RegisteredInviteFragment("9876500999", "Nina Joshi", activity)}) {
            if (form != null) {
                activity.getFragmentManager().beginTransaction().replace(R.id.frame, form).commit();
                shadowOf(Looper.getMainLooper()).idle();
            }
            int[] picks = {0, 0, R.id.btn_date_from, R.id.btn_date_to, R.id.btn_time};
            for (int step = 0; step < (form == null ? 5 : 4); step++) {
                if (step == 1) view(R.id.rl_multiple).performClick();
                if (picks[step] != 0) pick(picks[step]);
                view(R.id.btn_invite).performClick();
                said.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(List.of("Select Entry Type", "Select From Date", "Select To Date", "Select Time", "Enter Guest Name",
                "Select Entry Type", "Select From Date", "Select To Date", "Select Time"), said);
    }

    private MultipleInviteSecondFragment groupInvite() throws Exception {
        String day = LocalDate.now().toString();
        JSONObject event = new JSONObject().put("event_flat", new JSONObject().put("option_value", "111").toString())
                .put("event_sms", new JSONObject().put("template_id", "1").put("user_modified_template", "Join us").toString())
                .put("event_entry_type", "s").put("event_access_time", "06:00 PM").put("event_time", "07:00 PM")
                .put("event_venue", "Club House").put("event_date", day).put("event_name", "Diwali Party")
                .put("event_for", "Friends").put("event_access_date", day);
        MultipleInviteSecondFragment second = new MultipleInviteSecondFragment(event);
        home().getFragmentManager().beginTransaction().replace(R.id.frame, second).addToBackStack(null).commit();
        waitFor(() -> second.jsonArrayGuests != null);
        return second;
    }

    /** Picks saved guests by their places in the spinner's dialog, then OK. */
    private void pickSaved(int... items) {
        view(R.id.searchMultiSpinnerUnlimited).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        ok(dialog);
    }

    private void type(String name, String phone) {
        view(R.id.btn_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_phone_number)).setText(phone);
        ok(dialog);
    }

    @Test
    public void groupInviteSendsPickedSavedAndTypedGuests() throws Exception {
        groupInvite();
        pickSaved(0);
        pickSaved(0, 1); // Karan off again, Priya on
        type("Ann Lee", "98765 00777");
        type("Ben", "9876500888");
        ListView typed = (ListView) view(R.id.lv_selectedGuests);
        waitFor(() -> typed.getChildCount() == 2);
        ((ViewGroup) typed.getChildAt(1)).getChildAt(1).performClick(); // Remove Ben
        assertEquals(1, typed.getCount());
        view(R.id.btn_submit).performClick();
        waitFor(() -> "Group invite sent to 2 guests".equals(alertMessage()));
        assertEquals(List.of("Karan Mehta", "Priya Shah", "AnnLee"), savedGuests());
    }

    @Test
    public void groupInviteNeedsAGuestAndGoesWithSavedOnesAlone() throws Exception {
        groupInvite();
        view(R.id.btn_submit).performClick();
        assertEquals("Please select Guests", ShadowToast.getTextOfLatestToast());
        pickSaved(1);
        view(R.id.btn_submit).performClick();
        waitFor(() -> "Group invite sent to 1 guests".equals(alertMessage()));
    }
}
