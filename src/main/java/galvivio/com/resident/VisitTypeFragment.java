/*
 * Shows the visits menu, with three text entries that each replace the R.id.frame content and add
 * to the back stack. Guest arrivals and the authentic entry both open GuestArrivalsFragment under
 * the same "guestArrivals" tag, the latter built with true; visited guests opens
 * PeopleVisitedFragment.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class VisitTypeFragment extends Fragment {
    TextView guest_arrivals,guest_visited,guest_authentic;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.visit_type_fragment, container, false);


        // The title is set through the host activity matching the stored user type; other types,
        // parse errors and failed casts leave it unchanged.
        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            JSONObject jobj = new JSONObject(userInfo);
            String type = jobj.getString("type");

            if (type.equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("Visits");
            } else if (type.equalsIgnoreCase("family")) {
                ((FamilyUserActivity) getActivity()).setToolTitle("Visits");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        guest_arrivals =(TextView) view.findViewById(R.id.guest_arrivals);
        guest_visited =(TextView) view.findViewById(R.id.guest_visited);
        guest_authentic=(TextView) view.findViewById(R.id.guest_authentic);


        guest_visited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment guestvisit=new PeopleVisitedFragment();
                ft.replace(R.id.frame,guestvisit,"guestVisited");
                ft.addToBackStack("guestVisited");
                ft.commit();
            }
        });

        guest_arrivals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment guestArrivals=new GuestArrivalsFragment();
                ft.replace(R.id.frame,guestArrivals,"guestArrivals");
                ft.addToBackStack("guestArrivals");
                ft.commit();
            }
        });

        guest_authentic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Same screen and back-stack tag as the arrivals entry, differing only in the true
                // argument passed to GuestArrivalsFragment.
                Fragment guestArrivals=new GuestArrivalsFragment(true);
                ft.replace(R.id.frame,guestArrivals,"guestArrivals");
                ft.addToBackStack("guestArrivals");
                ft.commit();
            }
        });

        return view;
    }
}
