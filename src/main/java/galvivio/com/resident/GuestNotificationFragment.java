/*
 * Shows the guest visits still waiting for the user's decision. getGuestNotifications posts to the
 * family-member or resident endpoint, keeps only entries with permission_status p, and fills five
 * parallel lists (name, remarks, picture, dates) plus a JSONArray of the full entries. A row tap
 * opens a dialog. approve hands entry i to a RegisteredInviteFragment in this container, and
 * decline sends the refusal through GuestNotificationAdapter and removes index i from all six
 * lists. The loader and both actions share these fields and the adapter, so positions must stay
 * aligned across them.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * Pending approvals: the guests waiting for the user's permission. A tap on a row offers Approve,
 * which opens the invite form in notification mode, and Decline.
 */
public class GuestNotificationFragment extends Fragment {
    /**
     * Parallel lists: index i in each of them, and in guestNotificationsArray, is the same guest,
     * so any removal must be made at the same index in all of them.
     */
    ArrayList<String> guest_name, guest_remarks, guest_image, date_from, date_to;
    JSONArray guestNotificationsArray;
    GuestNotificationAdapter guestNotificationAdapter;
    ListView lv_notifications;
    DotsZoomProgress zoomprogress;
    /**
     * isResident is only passed on to the invite form; the request here depends on isFamily alone.
     */
    Boolean isFamily = false, isResident = true;

    public GuestNotificationFragment() {
    }

    /**
     * isFamily and isResident pick the family-member or the resident method, here and in the
     * invite form that Approve opens.
     */
    public GuestNotificationFragment(Boolean isFamily, Boolean isResident, Boolean isGuest) {
        // The third flag, isGuest, is not stored.
        this.isFamily = isFamily;
        this.isResident = isResident;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_arrivals, container, false);
        if (getActivity() instanceof UserActivity) {
            ((UserActivity) getActivity()).setToolTitle("Pending Approvals");
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopBarTitle("Pending Approvals");
        }
        zoomprogress = (DotsZoomProgress) view.findViewById(R.id.zoomprogress);
        lv_notifications = (ListView) view.findViewById(R.id.lv_arrivals);
        lv_notifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is captured at the tap and used as it is by both Approve and Decline.
                new AlertDialog.Builder(getActivity())
                        .setTitle(guest_name.get(position))
                        .setMessage("Approve or decline this guest?")
                        .setPositiveButton("Approve", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                approve(position);
                            }
                        })
                        .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                decline(position);
                            }
                        })
                        .setNeutralButton("Cancel", null)
                        .show();
            }
        });
        // Runs on every view creation, so coming back from the invite form reloads the list.
        getGuestNotifications();
        return view;
    }

    /**
     * Opens the invite form for this request in this screen's own container; once it is
     * accepted the form pops itself and this list loads again.
     */
    public void approve(int position) {
        try {
            // The whole pending entry goes to the form, not only the fields shown in the row.
            RegisteredInviteFragment newFragment = new RegisteredInviteFragment(guestNotificationsArray.getJSONObject(position), false, getActivity(), isFamily, isResident);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(getId(), newFragment, "RegInviteNotification");
            ft.addToBackStack("RegInviteNotification");
            ft.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the decline through the adapter and takes the row off the list at once, so a slower
     * answer cannot bring it back.
     */
    public void decline(int position) {
        try {
            JSONObject obj = guestNotificationsArray.getJSONObject(position);
            // The entry's user_id and visit_id are what the decline call is given.
            guestNotificationAdapter.declineResponse(obj.getString("user_id"), obj.getString("visit_id"));
            // Removing at the same index from every list keeps row i matched to entry i;
            // notifyDataSetChanged then redraws the list.
            guestNotificationsArray.remove(position);
            guest_name.remove(position);
            guest_remarks.remove(position);
            guest_image.remove(position);
            date_from.remove(position);
            date_to.remove(position);
            guestNotificationAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getGuestNotifications() {
        // The spinner stays up until either the response listener or the error listener hides it.
        zoomprogress.setVisibility(View.VISIBLE);
        // Fresh lists on every call, so a reload does not add to the rows of an earlier load.
        guest_name = new ArrayList<>();
        guest_remarks = new ArrayList<>();
        guest_image = new ArrayList<>();
        date_from = new ArrayList<>();
        date_to = new ArrayList<>();

        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"); //get stored user data
            final String residentID = new JSONObject(userInfo).getString("user_id");
            String BASE_URL;
            final String methodName;
            // isFamily picks both the endpoint and the method: family_arrival_guest on the
            // family-member endpoint, guest_notification on the resident one. Both answers are
            // read from results.guest_notification.
            if (isFamily) {
                BASE_URL = ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;
                methodName = "family_arrival_guest";
            } else {
                BASE_URL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
                methodName = "guest_notification";
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            zoomprogress.setVisibility(View.GONE);
                            try {
                                JSONArray jsonArrayGuest = new JSONObject(response).getJSONObject("results").getJSONArray("guest_notification");
                                // Only the pending ("p") requests are kept; row i of the list is
                                // entry i of this array.
                                guestNotificationsArray = new JSONArray();
                                for (int i = 0; i < jsonArrayGuest.length(); i++) {
                                    JSONObject obj = jsonArrayGuest.getJSONObject(i);
                                    // Case-insensitive match. E.g. statuses p, a, p give two rows,
                                    // at positions 0 and 1, taken from entries 0 and 2.
                                    if (obj.getString("permission_status").equalsIgnoreCase("p")) {
                                        guestNotificationsArray.put(obj);
                                        guest_name.add(obj.getString("person_name"));
                                        guest_remarks.add(obj.getString("remarks"));
                                        guest_image.add(obj.getString("picture_path"));
                                        date_from.add(obj.getString("date_from"));
                                        date_to.add(obj.getString("date_to"));
                                    }
                                }
                                // Even with no pending entries, an empty adapter is still set
                                // below, so rows from an earlier load disappear.
                                if (guestNotificationsArray.length() == 0)
                                    Toast.makeText(getActivity(), "No Guest Request Found", Toast.LENGTH_SHORT).show();
                                // The adapter is given the same list and array references that
                                // approve and decline later index into.
                                guestNotificationAdapter = new GuestNotificationAdapter(getActivity(), guest_name, guest_remarks, guest_image, date_from, date_to, false, guestNotificationsArray);
                                lv_notifications.setAdapter(guestNotificationAdapter);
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
                    // The error can arrive after the fragment is detached, when getActivity()
                    // returns null. The toast is then skipped, but the spinner is still hidden.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("method", methodName);
                    // The user's id is sent as resident_id for both methods, including for a
                    // family member.
                    params.put("resident_id", residentID);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // Each try waits up to 100 s, longer than the 30 or 40 s used on the other screens.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Unreadable UserData ends here: no request is queued, and the spinner shown at the
            // start is not hidden on this path.
            e.printStackTrace();
        }
    }
}
