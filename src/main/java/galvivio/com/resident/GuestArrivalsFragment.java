/*
 * Loads the signed-in user's approved guest notifications from the server and shows them in a
 * list. onCreateView sets the toolbar title from the stored user type and the permission flag,
 * binds the progress view and list, then calls getGuestArrivals, which must run after that binding
 * because it uses both views. getGuestArrivals picks the URL and method from the flag and the user
 * type and posts a form request through the shared queue. On reply it keeps only entries whose
 * permission_status is "a", splits them into parallel lists and hands them, with the filtered
 * array, to GuestNotificationAdapter in its arrivals mode.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GuestArrivalsFragment extends Fragment {
    /**
     * The seven lists are parallel: index i in each describes the same approved entry, in the
     * order of guestNotificationsArray.
     */
    ArrayList<String> guest_name;
    ArrayList<String> guest_remarks;
    ArrayList<String> guest_image;
    ArrayList<String> date_from;
    ArrayList<String> date_to;
    ArrayList<String> guest_id;
    ArrayList<String> guest_visit_id;
    /**
     * Holds only entries with permission_status "a"; the adapter reads the same index from it for
     * status and entry mode, so it must stay aligned with the lists.
     */
    JSONArray guestNotificationsArray;
    ListView lv_arrivals;
    DotsZoomProgress zoomprogress;
    /**
     * When true, the fetch uses multiple_guest_notification on the resident URL whatever the user
     * type, and the title becomes "Authentic Guests".
     */
    Boolean is_multiple_guest_permission = false;

    public GuestArrivalsFragment(Boolean permissionGranted) {
        is_multiple_guest_permission = permissionGranted;
    }

    /**
     * The no-argument form leaves the flag false, so the request uses guest_notification or
     * family_arrival_guest by user type.
     */
    public GuestArrivalsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_arrivals, container, false);
        try {
            // User data is stored as a JSON string holding type and user_id; if it is missing or
            // malformed, the catch below leaves the title unchanged but the view is still built
            // and loaded.
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"); //get stored user data
            JSONObject userObject = new JSONObject(userInfo);
            String usertype = userObject.getString("type");
            // The activity cast must match the user type; any other type leaves the title as it
            // is.
            if (usertype.equalsIgnoreCase("resident")) {
                if (is_multiple_guest_permission)
                    ((UserActivity) getActivity()).setToolTitle("Authentic Guests");
                else
                    ((UserActivity) getActivity()).setToolTitle("Arrival Guests");
            } else if (usertype.equalsIgnoreCase("family")) {
                if (is_multiple_guest_permission)
                    ((FamilyUserActivity) getActivity()).setToolTitle("Authentic Guests");
                else
                    ((FamilyUserActivity) getActivity()).setToolTitle("Arrival Guests");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        zoomprogress = (DotsZoomProgress) view.findViewById(R.id.zoomprogress);
        lv_arrivals = (ListView) view.findViewById(R.id.lv_arrivals);
        // Must follow the two findViewById calls, since getGuestArrivals shows the progress view
        // at once and the reply fills the list.
        getGuestArrivals();
        return view;
    }

    public void getGuestArrivals() {
        zoomprogress.setVisibility(View.VISIBLE);
        // Fresh lists on each call, so a reload (such as the detach and attach after a revoke)
        // does not append to the previous rows.
        guest_name = new ArrayList<>();
        guest_remarks = new ArrayList<>();
        guest_image = new ArrayList<>();
        date_from = new ArrayList<>();
        date_to = new ArrayList<>();
        guest_id = new ArrayList<>();
        guest_visit_id = new ArrayList<>();

        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"); //get stored user data
            JSONObject userObject = new JSONObject(userInfo);
            // Final because it is read later inside getParams, when the queue builds the body.
            final String residentID = userObject.getString("user_id");
            String BASE_URL;
            final String methodName;
            String type = userObject.getString("type");

            // The flag wins over user type: a family user with the flag true gets the resident URL
            // and multiple_guest_notification.
            if (is_multiple_guest_permission) {
                BASE_URL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
                methodName = "multiple_guest_notification";
            } else if (type.equalsIgnoreCase("family")) {
                BASE_URL = ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;
                methodName = "family_arrival_guest";
            } else {
                BASE_URL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
                methodName = "guest_notification";
            }
            // The listeners run on the main thread after the response arrives, so they can touch
            // the views directly.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Arrival guest notification: ", response);
                            zoomprogress.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject resultsObject = jsonObject.getJSONObject("results");

                                JSONArray jsonArrayGuest;
                                guestNotificationsArray = new JSONArray();
                                jsonArrayGuest = resultsObject.getJSONArray("guest_notification");

                                for (int i = 0; i < jsonArrayGuest.length(); i++) {
                                    JSONObject obj = jsonArrayGuest.getJSONObject(i);
                                    String permissionStatus = obj.getString("permission_status");
                                    // Example: statuses a, p, a give two kept entries, which
                                    // become rows 0 and 1 from the first and third objects.
                                    if (permissionStatus.equalsIgnoreCase("a")) {
                                        guestNotificationsArray.put(obj);
                                    }
                                }
                                // On no matches a toast is shown, but an empty adapter is still
                                // set below, which clears the list.
                                if (guestNotificationsArray.length() == 0)
                                    Toast.makeText(getActivity(), "No Guest Request Found", Toast.LENGTH_SHORT).show();
                                for (int i = 0; i < guestNotificationsArray.length(); i++) {

                                    JSONObject obj = guestNotificationsArray.getJSONObject(i);
                                    // getString throws if any key is missing, which aborts the
                                    // whole parse into the catch, so no adapter is set and old
                                    // rows stay.
                                    guest_name.add(obj.getString("person_name"));
                                    guest_remarks.add(obj.getString("remarks"));
                                    guest_image.add(obj.getString("picture_path"));
                                    date_from.add(obj.getString("date_from"));
                                    date_to.add(obj.getString("date_to"));
                                    guest_id.add(obj.getString("user_id"));
                                    guest_visit_id.add(obj.getString("visit_id"));
                                }

                                // Passes true as isShowingVisits; this constructor also sets
                                // is_guest_arrivals, so approved rows get the revoke button.
                                GuestNotificationAdapter guestNotificationAdapter = new GuestNotificationAdapter(getActivity(), guest_name, guest_remarks, guest_image, date_from, date_to, true, guestNotificationsArray, guest_id, guest_visit_id, zoomprogress);
                                lv_arrivals.setAdapter(guestNotificationAdapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    zoomprogress.setVisibility(View.GONE);
                    // getActivity is null once the fragment is detached before the reply arrives,
                    // so the toast is skipped then.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The form body carries only the chosen method and the user's id as
                    // resident_id.
                    params.put("method", methodName);
                    params.put("resident_id", residentID);

                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // 100000 ms initial timeout with Volley's default retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
