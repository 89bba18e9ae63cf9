/*
 * Robolectric tests for the home screens' tiles: the family dashboard grid built from stored
 * permission flags, the call-to-guard dialog and its dial intent, the out-request list with its
 * swipe-menu accept, and the passcode dialog. Each test signs in, builds MainActivity or
 * UserActivity, waits for asynchronous loads, then reads views, shadows or the next started
 * intent. pictureWidth tells a loaded bitmap from the placeholder it replaces by width alone. The
 * QR test decodes the shown image back to text with ZXing, so it checks the pixels rather than the
 * request.
 */
package galvivio.com.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home tiles: family grid, call to guard, out requests, passcode QR. */
public class HomeTilesTest extends PortalTestCase {

    // Rohan's flags: helpers, invite and add guest on, guest approval off.
    @Test
    public void familyGridShowsTilesByFlagsAndOpensScreen() throws Exception {
        // The returned user record is kept so a flag can be taken out of it and stored again
        // later.
        JSONObject rohan = signIn("9876500011", "rohan123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.gv_dashboard) != null);
        GridView grid = activity.findViewById(R.id.gv_dashboard);
        List<String> tiles = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each tile through the adapter, not from grid children, so tiles not yet laid
            // out are read too.
            View tile = grid.getAdapter().getView(i, null, grid);
            tiles.add(((TextView) tile.findViewById(R.id.grid_text)).getText().toString());
            // getCreatedFromResId gives the resource id the drawable was inflated from, which lets
            // the icons be compared as ids.
            icons.add(shadowOf(((ImageView) tile.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(List.of("Family Members", "Add Helpers", "Invite Guest", "Add Your Guest",
                "My Homes", "My Profile", "Change Password"), tiles);
        assertEquals(List.of(R.mipmap.family, R.mipmap.helper, R.mipmap.invitation, R.mipmap.add_guest,
                R.mipmap.home, R.mipmap.user, R.mipmap.password), icons);

        // Position 4 is My Homes in the tile list asserted above. The null view is enough for the
        // grid's click listener.
        grid.performItemClick(null, 4, 4);
        // The fragment tag "MyHomes" shows the tile opened the right screen, and the title text
        // below confirms it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("MyHomes") instanceof MyHomesFragment);
        assertEquals("My Homes", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // Stored data without a flag: the grid leaves that tile out.
        rohan.remove("add_helper_to_flat");
        // Stores the edited record under "UserData", the key this test takes the grid's flags to
        // be read from. A fresh activity is then built so the grid is made again.
        ResidentSingleton.getInstance().saveSharedPreferences(activity, "UserData", rohan.toString());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.gv_dashboard) != null);
        // With the helpers tile gone, everything after Family Members moves up one, so position 1
        // now holds Invite Guest. getItemAtPosition returns the tile's label.
        assertEquals("Invite Guest", ((GridView) again.findViewById(R.id.gv_dashboard)).getItemAtPosition(1));
    }

    // Asha's last flat is in Tower B of a society with a DID number.
    @Test
    public void callToGuardListsGuardsAndDialsThroughDid() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        activity.findViewById(R.id.rl_call_to_guard).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.guards_list)).getChildCount() > 0);
        ListView guards = ShadowDialog.getLatestDialog().findViewById(R.id.guards_list);
        assertEquals(1, guards.getCount());
        View row = guards.getChildAt(0);
        assertEquals("Tower B", ((TextView) row.findViewById(R.id.tv_tower_name)).getText().toString());
        assertEquals("Guard: 9800000013", ((TextView) row.findViewById(R.id.tv_guard_mobile)).getText().toString());

        row.findViewById(R.id.btn_call).performClick();
        // ACTION_DIAL only opens the dialer with the number filled in, so the test reads the
        // started intent without any call being placed.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The society's DID number comes first, then a comma, which dialers treat as a pause, then
        // the guard's mobile.
        assertEquals("tel:02040001234,9800000013", dial.getDataString());
    }

    // Vikram's society has no DID number.
    @Test
    public void callToGuardWithoutDidTellsSo() throws Exception {
        signIn("9876500002", "vikram123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        activity.findViewById(R.id.rl_call_to_guard).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no DID, an alert shows instead of the guards list, and it stays open.
        assertEquals("No Did number assigned to this Society", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void outRequestAcceptedBySwipeMenuLeavesTheList() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        activity.findViewById(R.id.outRequests).performClick();
        waitFor(() -> activity.findViewById(R.id.lv_out_requests) != null
                && ((ListView) activity.findViewById(R.id.lv_out_requests)).getChildCount() == 1);
        ListView list = activity.findViewById(R.id.lv_out_requests);
        // The 64 px picture replaces the 48 px launcher icon (the row looked up afresh each time,
        // as the list may lay out a new one).
        waitFor(() -> pictureWidth(list.getChildAt(0).findViewById(R.id.guest_image)) == 64);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.guest_name)).getText().toString().contains("Karan Mehta"));

        // The menu button after the row's own view.
        TextView accept = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("Accept", accept.getText().toString());
        // Accepting is confirmed by an alert that names the guest.
        accept.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Out permission granted to Karan Mehta",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Opened again, the list has no request left.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.outRequests).performClick();
        // An empty result is reported by a toast, and the list stays empty.
        waitFor(() -> "No Permission Requests Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_out_requests)).getCount());

        // Left before its fetch fails: the failure comes to no screen.
        activity.getFragmentManager().popBackStackImmediate();
        leaveWhileRequestsFail(activity, () -> activity.findViewById(R.id.outRequests).performClick());
    }

    @Test
    public void passcodeDialogShowsPasscodeAndQrImage() throws Exception {
        signIn("9876500001", "asha123");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        activity.findViewById(R.id.rl_bottom_qrcode).performClick();
        // The passcode dialog opens at once on the click, so the latest dialog is it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("482913", ((TextView) dialog.findViewById(R.id.show_passcode)).getText().toString());
        NetworkImageView qr = dialog.findViewById(R.id.dialog_imageview);
        // The 150 px QR picture replaces the 48 px loading image, and it reads as the passcode.
        waitFor(() -> pictureWidth(qr) == 150);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Holds one ARGB int per pixel for the 150 by 150 image, with each row 150 ints apart.
        int[] pixels = new int[150 * 150];
        bitmap.getPixels(pixels, 0, 150, 0, 0, 150, 150);
        // RGBLuminanceSource turns the pixels to grey levels, HybridBinarizer makes them black and
        // white, and QRCodeReader reads the code. decode throws if no code is found, so a blank
        // image fails the test.
        assertEquals("482913", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(150, 150, pixels)))).getText());
    }

    /** The width of the picture that an image view shows, -1 if none. */
    static int pictureWidth(ImageView image) {
        // instanceof is false for null and for non-bitmap drawables, so both give -1. For example,
        // a vector placeholder reads as -1 and a 64 px bitmap as 64.
        Drawable drawable = image.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }
}
