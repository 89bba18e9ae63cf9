/*
 * Signs a seeded resident or family member in, opens screens by tapping through the home, and
 * compares list rows with what the portal's seed state should give. Helpers build the home
 * activity and click a chain of views, count list rows and read one text from each row through its
 * adapter. Several tests also count Volley's network threads before and after, showing the app
 * keeps one request queue. The visited-guests test rebuilds the expected rows from LOGS for each
 * time frame and entry type chosen.
 */
package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

/** People in, the visits menu, arrival and authentic guests with revoke, people visited. */
public class VisitsTest extends PortalTestCase {

    // Flat 111's seeded visit logs, newest first: days from today, time, entry type.
    static final Object[][] LOGS = {{0, "09:05:00", "m"}, {-1, "17:40:00", "s"}, {-3, "12:15:00", "i"},
            {-10, "08:30:00", "s"}, {-20, "19:00:00", "m"}, {-45, "11:45:00", "s"}};

    @Test
    public void peopleInListsTheGuestsInside() throws Exception {
        signIn("9876500001", "asha123");
        // Counting first creates the app's queue, so any extra dispatcher started by the screen
        // shows up as a difference.
        long threads = volleyThreads();
        UserActivity activity = open(UserActivity.class, R.id.peopleIn);
        waitFor(() -> count(activity, R.id.people_in_list) > 0);
        assertEquals(threads, volleyThreads());
        assertEquals(List.of("Karan Mehta", "Sunita Das"), texts(activity, R.id.people_in_list, R.id.guest_name));
        assertEquals(List.of("Multiple", "Single"), texts(activity, R.id.people_in_list, R.id.guest_permission));
    }

    // Asha's pending guests (Priya, Anil) are left out.
    @Test
    public void arrivalGuestsEnlargeAndRevoke() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = open(UserActivity.class, R.id.visitsToday, R.id.guest_arrivals);
        // Both the adapter count and laid-out children are needed, since the row view is taken
        // from the list below.
        waitFor(() -> count(activity, R.id.lv_arrivals) > 0 && ((ListView) activity.findViewById(R.id.lv_arrivals)).getChildCount() > 0);
        // Binding rows starts no request threads of its own.
        long threads = volleyThreads();
        ((ListView) activity.findViewById(R.id.lv_arrivals)).getAdapter().getView(0, null, null);
        assertEquals(threads, volleyThreads());
        assertEquals(List.of("Karan Mehta", "Sunita Das"), texts(activity, R.id.lv_arrivals, R.id.guest_name));
        View row = ((ListView) activity.findViewById(R.id.lv_arrivals)).getChildAt(0);

        // Karan's own picture (seeded 64 px) fills the dialog.
        row.findViewById(R.id.guest_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NetworkImageView picture = dialog.findViewById(R.id.dialog_imageview);
        // The wait ends only when the bitmap is the seeded width, so a placeholder picture does
        // not count.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        dialog.dismiss();

        assertEquals(View.VISIBLE, row.findViewById(R.id.revoke_button).getVisibility());
        row.findViewById(R.id.revoke_button).performClick();
        // Confirming the revoke dialog sends the request; the wait needs both the toast and the
        // row gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Permission Revoked Successfully".equals(ShadowToast.getTextOfLatestToast())
                && count(activity, R.id.lv_arrivals) == 1);
        assertEquals(List.of("Sunita Das"), texts(activity, R.id.lv_arrivals, R.id.guest_name));
        // The portal's own list is checked too, so the revoke is not only removed from the screen.
        JSONArray left = post("residentAPI", "method", "guest_notification", "resident_id", "101").getJSONArray("guest_notification");
        for (int i = 0; i < left.length(); i++)
            assertFalse("3".equals(left.getJSONObject(i).getString("visit_id")));
    }

    // Rohan's flat has Karan (multiple entry) and, approved here, Anil (single entry): a family
    // member's arrivals have both, the authentic ones (the flag comes before the type) Karan only.
    @Test
    public void arrivalsCallByFlagBeforeUserType() throws Exception {
        String today = LocalDate.now().toString();
        // Approving the pending single-entry guest at the portal first gives the family member's
        // flat one guest of each entry type.
        post("residentAPI", "method", "change_permissions", "resident_id", "101", "visit_id", "2", "guest_status", "a",
                "entry_type", "s", "from_date", today, "to_date", today, "flatsids", "", "time", "10:00");
        signIn("9876500011", "rohan123");
        FamilyUserActivity activity = open(FamilyUserActivity.class, R.id.visitsToday, R.id.guest_arrivals);
        waitFor(() -> count(activity, R.id.lv_arrivals) > 0);
        assertEquals(List.of("Anil Kumar", "Karan Mehta"), texts(activity, R.id.lv_arrivals, R.id.guest_name));

        // Popping the arrivals list returns to the visits menu so the authentic button can be
        // tapped.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.guest_authentic).performClick();
        waitFor(() -> count(activity, R.id.lv_arrivals) > 0);
        assertEquals(List.of("Karan Mehta"), texts(activity, R.id.lv_arrivals, R.id.guest_name));
    }

    // Each choice sends its range (shown on the buttons) and entry type; the rows are the flat's
    // logs in them.
    @Test
    public void visitedGuestsByTimeFrameAndPermissionType() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = open(UserActivity.class, R.id.visitsToday, R.id.guest_visited);
        waitFor(() -> count(activity, R.id.lv_visited) > 0);

        Spinner frame = activity.findViewById(R.id.sp_time_frame);
        Spinner type = activity.findViewById(R.id.sp_permission);
        LocalDate today = LocalDate.now();
        // Moves within the ISO week, Monday to Sunday, so a Thursday gives the Monday three days
        // earlier and the range ends six days after it.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        LocalDate first = today.withDayOfMonth(1);
        LocalDate last = today.with(TemporalAdjusters.lastDayOfMonth());
        expectVisited(activity, () -> frame.setSelection(0), today, today, "");
        expectVisited(activity, () -> frame.setSelection(1), monday, monday.plusDays(6), "");
        expectVisited(activity, () -> frame.setSelection(2), first, last, "");
        String[] types = {"", "s", "m", "i"};
        long threads = volleyThreads();
        // Index 0 is the empty "all types" choice already covered by the frame checks, so only the
        // three entry types are chosen, each with the month frame still selected.
        for (int i = 1; i < types.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int position = i;
            expectVisited(activity, () -> type.setSelection(position), first, last, types[i]);
        }
        assertEquals(threads, volleyThreads());
    }

    static void expectVisited(Activity activity, Runnable choice, LocalDate from, LocalDate to, String type) throws Exception {
        List<String> logs = new ArrayList<>();
        for (Object[] log : LOGS) {
            // Example: with a week frame and today a Wednesday, the log at -1 (Tuesday) is kept
            // and the one at -3 (Sunday) falls before Monday and is dropped.
            LocalDate day = LocalDate.now().plusDays((Integer) log[0]);
            if (!day.isBefore(from) && !day.isAfter(to) && (type.isEmpty() || type.equals(log[2])))
                logs.add(day + " " + log[1]);
        }
        // The expected rows are computed before the choice, and the wait compares until they
        // match.
        choice.run();
        // An earlier choice's answer may still land first: wait for this one's rows.
        waitFor(() -> logs.equals(texts(activity, R.id.lv_visited, R.id.guest_visit_date)));
        // The two date buttons show the range sent, each label and date on two lines.
        assertEquals("Date From\n" + from + " Date To\n" + to, ((TextView) activity.findViewById(R.id.btn_date_from)).getText()
                + " " + ((TextView) activity.findViewById(R.id.btn_date_to)).getText());
    }

    /** Starts the home of the signed-in user and taps the views given, one screen after another. */
    static <T extends Activity> T open(Class<T> host, int... taps) throws InterruptedException {
        T activity = Robolectric.buildActivity(host).setup().get();
        for (int id : taps) {
            // Each tap may replace the screen, so the next view is waited for before it is
            // clicked.
            waitFor(() -> activity.findViewById(id) != null);
            activity.findViewById(id).performClick();
        }
        return activity;
    }

    static int count(Activity activity, int list) {
        ListView view = activity.findViewById(list);
        // A list not on screen yet counts as zero rows, so waits can poll before it exists.
        return view == null ? 0 : view.getCount();
    }

    /** One text of each row as its adapter binds it, without its label ("Name : "). */
    static List<String> texts(Activity activity, int list, int text) {
        ListView view = activity.findViewById(list);
        List<String> texts = new ArrayList<>();
        // No adapter gives an empty list instead of failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++)
            texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(text)).getText().toString()
                    .replaceFirst("^[^:]*: *", ""));
        return texts;
    }
}
