/*
 * Builds the dashboard grid for a family user and opens a screen for each tile. It reads the
 * stored UserData JSON, always adds the Family Members, My Homes, My Profile and Change Password
 * tiles, and adds up to four more when their permission flag is "1". The label and icon lists are
 * copied into arrays for CustomGrid inside a FitGridView. A tap looks up the tile's label by
 * position and replaces R.id.rl_frame with the matching fragment, adding a back-stack entry.
 */
package galvivio.com.resident.FamilyMember;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.ceryle.fitgridview.FitGridView;

import galvivio.com.resident.AddFamilyMemberList;
import galvivio.com.resident.AddGuestFragment;
import galvivio.com.resident.ChangePasswordFragment;
import galvivio.com.resident.CustomGrid;
import galvivio.com.resident.GuestNotificationFragment;
import galvivio.com.resident.MyHomesFragment;
import galvivio.com.resident.ProfileFragment;
import galvivio.com.resident.R;
import galvivio.com.resident.ResidentSingleton;
import galvivio.com.resident.SingleInviteFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyUserDashboard extends Fragment {
    FitGridView gv_dashboard;
    /**
     * Filled from tileLabelList and imageId from tileImageList, by the same index, and handed to
     * CustomGrid.
     */
    String[] tileLabels;
    int[] imageId;
    /**
     * The label and icon lists run in parallel, entry by entry. The click listener reads
     * tileLabelList by position, so its order must match the arrays shown in the grid.
     */
    ArrayList<String> tileLabelList=new ArrayList<>();
    ArrayList<Integer> tileImageList=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_family_user_dashboard, container, false);
        // A permission key missing from the stored data reads as "" (optString), so its tile is
        // left out and the arrays are still built.
        String userData =ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
        // Rebuilt on each onCreateView, because a fragment returning from the back stack gets its
        // view created again and would otherwise add every tile twice.
        tileLabelList=new ArrayList<>();
        tileImageList=new ArrayList<>();

        try {
            // If userData does not parse, the catch skips building the arrays. They then keep
            // their earlier values, which are null on first creation, and are passed to CustomGrid
            // like that.
            JSONObject userJsonObject=new JSONObject(userData);

            String inviteGuest=userJsonObject.optString("invite_guest");
            String guestApproval=userJsonObject.optString("guest_approval");
            // The value is discarded, so approval_call adds no tile.
            userJsonObject.optString("approval_call");
            String addGuest=userJsonObject.optString("add_guest");
            String addHelperFlat = userJsonObject.optString("add_helper_to_flat");


            // Family Members always comes first. With no flag set the grid has 4 tiles, and with
            // all four set it has 8.
            tileLabelList.add("Family Members");
            tileImageList.add(R.mipmap.family);

            // Only the exact text "1" counts. "0", "true" or a missing key leave the tile out.
            if(addHelperFlat.equalsIgnoreCase("1")){

                tileLabelList.add("Add Helpers");
                tileImageList.add(R.mipmap.helper);
            }

            if(guestApproval.equalsIgnoreCase("1")) {
                tileLabelList.add("Guest Notifications");
                tileImageList.add(R.mipmap.notification);
            }
            if(inviteGuest.equalsIgnoreCase("1")) {
                tileLabelList.add("Invite Guest");
                tileImageList.add(R.mipmap.invitation);
            }
            if(addGuest.equalsIgnoreCase("1")) {
                tileLabelList.add("Add Your Guest");
                tileImageList.add(R.mipmap.add_guest);
            }

            // These three tiles always close the grid, after any optional ones.
            tileLabelList.add("My Homes");
            tileImageList.add(R.mipmap.home);

            tileLabelList.add("My Profile");
            tileImageList.add(R.mipmap.user);

            tileLabelList.add("Change Password");

            tileImageList.add(R.mipmap.password);

            tileLabels=new String[tileLabelList.size()];
            imageId=new int[tileLabelList.size()];

            // For example, if only add_guest is "1", the labels are Family Members, Add Your
            // Guest, My Homes, My Profile and Change Password, and index 1 maps to
            // R.mipmap.add_guest.
            for(int i=0;i<tileLabelList.size();i++){
                tileLabels[i]=tileLabelList.get(i);
                imageId[i]=tileImageList.get(i);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }



        gv_dashboard=(FitGridView) view.findViewById(R.id.gv_dashboard);

        CustomGrid adapter = new CustomGrid(getActivity(), tileLabels,  imageId);

        gv_dashboard.setAdapter(adapter);

        gv_dashboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragmentTransaction ft;

                // Dispatches on the label text, so each case must match the string added above
                // exactly. A label with no case does nothing when tapped.
                switch (tileLabelList.get(position))
                {

                    case "Family Members":

                        ft= getFragmentManager().beginTransaction();

                        // Family Members and Add Helpers open the same AddFamilyMemberList,
                        // differing only by the boolean passed. Both use the tag
                        // "FamilyMemberList".
                        AddFamilyMemberList newFragment = new AddFamilyMemberList(true);
                        ft.replace(R.id.rl_frame,newFragment, "FamilyMemberList");
                        ft.addToBackStack("FamilyMemberList");
                        ft.commit();
                        break;

                    case "Add Helpers":

                        ft= getFragmentManager().beginTransaction();

                        AddFamilyMemberList newFragmentHelper = new AddFamilyMemberList(false);
                        ft.replace(R.id.rl_frame,newFragmentHelper, "FamilyMemberList");
                        ft.addToBackStack("FamilyMemberList");
                        ft.commit();
                        break;

                    case "Guest Notifications":
                        ft = getFragmentManager().beginTransaction();

                        // Each destination gets its own tag and back-stack name, so Back returns
                        // to this dashboard.
                        GuestNotificationFragment newfragment = new GuestNotificationFragment(true, false, false);
                        ft.replace(R.id.rl_frame,newfragment, "GuestNotifications");
                        ft.addToBackStack("GuestNotifications");
                        ft.commit();
                        break;

                    case "Invite Guest":
                        ft = getFragmentManager().beginTransaction();

                        SingleInviteFragment frg = new SingleInviteFragment(true, false);

                        ft.replace(R.id.rl_frame,frg, "RegInviteGuest");
                        ft.addToBackStack("RegInviteGuest");
                        ft.commit();
                        break;

                    case "Add Your Guest":
                        ft = getFragmentManager().beginTransaction();

                        AddGuestFragment fragment = new AddGuestFragment(true, false);

                        ft.replace(R.id.rl_frame,fragment, "AddGuest");
                        ft.addToBackStack("AddGuest");
                        ft.commit();
                        break;

                    case "My Homes":
                        ft  = getFragmentManager().beginTransaction();

                        MyHomesFragment flatFrg = new MyHomesFragment(true, false);

                        ft.replace(R.id.rl_frame,flatFrg, "MyHomes");
                        ft.addToBackStack("MyHomes");
                        ft.commit();
                        break;

                    case "My Profile":
                        ft = getFragmentManager().beginTransaction();

                        // Unlike the other screens here, ProfileFragment receives false, true.
                        ProfileFragment frgOwner = new ProfileFragment(false, true);
                        ft.replace(R.id.rl_frame,frgOwner, "ProfileFragment");
                        ft.addToBackStack("ProfileFragment");
                        ft.commit();
                        break;

                    case "Change Password":

                        ft  = getFragmentManager().beginTransaction();

                        ChangePasswordFragment frgPass = new ChangePasswordFragment(true, false);

                        ft.replace(R.id.rl_frame,frgPass, "ChangePass");
                        ft.addToBackStack("ChangePass");
                        ft.commit();
                        break;


                }
            }
        });

        // Returned with the adapter and click listener already attached.
        return view;
    }

}
