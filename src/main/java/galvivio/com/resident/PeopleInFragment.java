/*
 * Lists the guests who are currently in for the signed-in user. onCreateView sets the toolbar
 * title through the host activity that matches the stored user type, finds the progress view and
 * the list, and then calls getList. getList posts a request to the resident service, copies each
 * returned entry into six parallel lists and hands them to PeopleInAdapter. The UserData JSON
 * string kept in preferences supplies the user type for the title and the user id and type for the
 * request.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.singh.daman.proprogressviews.DotsZoomProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleInFragment extends Fragment {

    ListView people_in_list;
    ArrayList<String> guest_name;
    ArrayList<String> guest_mobile;
    ArrayList<String> guest_vehicle;
    ArrayList<String> guest_permission;
    ArrayList<String> guest_remarks;
    ArrayList<String> guest_image;
    DotsZoomProgress zoomprogress;

    public PeopleInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.people_in_fragment, container, false);

        try {
            // A missing UserData entry reads as an empty string, which JSONObject rejects, so the
            // catch skips the title. Only the types resident and family change the title, and each
            // casts the activity to the class that hosts that type.
            JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
            if (userObject.getString("type").equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("People In");
            } else if (userObject.getString("type").equalsIgnoreCase("family")) {
                ((FamilyUserActivity) getActivity()).setToolTitle("People In");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        zoomprogress = (DotsZoomProgress) view.findViewById(R.id.zoomprogress);
        people_in_list = (ListView) view.findViewById(R.id.people_in_list);

        // Must run after both findViewById calls, since getList shows zoomprogress at once and the
        // response fills people_in_list.
        getList();

        return view;
    }

    public void getList() {

        zoomprogress.setVisibility(View.VISIBLE);
        // Each call starts with fresh lists, so repeating getList never appends rows to an earlier
        // result; the adapter built later keeps these same instances.
        guest_name = new ArrayList<>();
        guest_mobile = new ArrayList<>();
        guest_vehicle = new ArrayList<>();
        guest_permission = new ArrayList<>();
        guest_remarks = new ArrayList<>();
        guest_image = new ArrayList<>();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The answer can arrive after the fragment is detached; with no activity there is
                // nothing to show, so it returns before touching any view.
                if (getActivity() == null) return;
                zoomprogress.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray("in_user_information");
                    // Each entry adds one value to every list in the same order, which keeps index
                    // i aligned across all six. A missing key throws partway through, so
                    // setAdapter is never reached and the catch shows the No Data toast.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        guest_name.add(obj.getString("person_name"));
                        guest_mobile.add(obj.getString("mobile_no"));
                        guest_vehicle.add(obj.getString("vehicle_no"));
                        guest_permission.add(obj.getString("single_multi"));
                        guest_remarks.add(obj.getString("remarks"));
                        guest_image.add(obj.getString("picture_path"));
                    }

                    PeopleInAdapter adapter = new PeopleInAdapter(getActivity(),
                            guest_name, guest_mobile, guest_vehicle,
                            guest_permission, guest_remarks, guest_image);

                    people_in_list.setAdapter(adapter);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress, and the list keeps whatever adapter
                // it had before.
                zoomprogress.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                try {
                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    JSONObject userObject = new JSONObject(userInfo);
                    String residentID = userObject.getString("user_id");

                    // is_family is 1 for family users and 0 for every other type, residents
                    // included.
                    if (userObject.getString("type").equalsIgnoreCase("family")) {
                        params.put("is_family", "1");
                    } else {
                        params.put("is_family", "0");
                    }
                    params.put("method", "in_ppl_view");
                    params.put("resident_id", residentID);

                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached when UserData is missing or lacks user_id or type; Volley then sends the
                // POST with no form body.
                return null;
            }
        };

        // Each attempt gets a 30-second timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);

    }

}
