/*
 * Builds the resident home screen: a set of tiles that each open another screen into the
 * activity's R.id.frame container, plus four counters and two pop-up dialogs. Every screen
 * decision reads the logged-in user's JSON record stored under "UserData"; family users must hold
 * a "1" in the matching permission key (guest_approval, invite_guest, add_guest) before their tile
 * opens, while other types pass straight through. The counters are filled by one POST to the
 * resident endpoint once the view is built. The call-guard tile chains two requests: getDid
 * fetches the society's number into the shared field did, and only a non-empty result leads to
 * getGuardsNumbers, which shows the guard list dialog.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import galvivio.com.resident.galvivio.com.guest.GuestAskForPermissionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDashboardFragment extends Fragment {
    /**
     * Dashboard tiles; each one found in onCreateView gets its own click listener there.
     */
    RelativeLayout pending_approvals,outRequests,rl_invite_guests, rl_add_guest, rl_group_invite,rl_call_to_guard,people_in,visitsToday,familyMembers,send_request,rl_bottom_qrcode;
    ImageView iv_invite_guest_access;
    /**
     * Set from the get_didnumber response in getDid before getGuardsNumbers runs, then handed to
     * the guard list adapter; stays "" until the first successful response.
     */
    String did = "";
    /**
     * Filled only by the getDashboardCounter response, so they must be bound before that request
     * is queued.
     */
    TextView pending_approvals_count, out_requests_count, people_in_count, family_member_count;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.resident_dashboard, container, false);

        // The toolbar title is set through the host activity whose class matches the user type;
        // any other type leaves the title unchanged, and a parse error or failed cast is caught so
        // the rest of the view still builds.
        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            JSONObject jobj = new JSONObject(userInfo);
            String type = jobj.getString("type");
            if (type.equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("Home");
            } else if (type.equalsIgnoreCase("family")) {
                ((FamilyUserActivity) getActivity()).setToolTitle("Home");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bound ahead of the getDashboardCounter call at the end of this method, whose response
        // writes into these views.
        pending_approvals_count = (TextView) view.findViewById(R.id.text_pending);
        out_requests_count = (TextView) view.findViewById(R.id.text_outRequest);
        family_member_count = (TextView) view.findViewById(R.id.text_family);
        people_in_count = (TextView) view.findViewById(R.id.text_people);



        people_in=(RelativeLayout) view.findViewById(R.id.peopleIn);

        // Like the other navigation tiles below, this replaces the frame content and adds the
        // transaction to the back stack under its tag, so Back returns to this dashboard.
        people_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment peopleInFragment=new PeopleInFragment();
                ft.replace(R.id.frame,peopleInFragment,"PeopleIn");
                ft.addToBackStack("PeopleIn");
                ft.commit();
            }
        });

        pending_approvals = (RelativeLayout) view.findViewById(R.id.pendingApprovals);

        pending_approvals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen arguments depend on user type: family gets (true,false,false), every
                // other type (false,true,false).
                Fragment guestNotificationFragment = null;
                try {
                    JSONObject jo = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
                    if(jo.getString("type").equalsIgnoreCase("family")){
                        guestNotificationFragment=new GuestNotificationFragment(true,false,false);
                        // A family user without guest_approval equal to "1" (optString gives ""
                        // when the key is absent) sees a toast and stays here; the fragment built
                        // just above is then dropped.
                        if(!jo.optString("guest_approval").equalsIgnoreCase("1")){
                            Toast.makeText(getActivity(), "You donot have permission for this!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }else{
                        guestNotificationFragment=new GuestNotificationFragment(false,true,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame, guestNotificationFragment, "GuestNotifications");
                ft.addToBackStack("GuestNotifications");
                ft.commit();
            }
        });

        send_request=(RelativeLayout) view.findViewById(R.id.send_request);

        send_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment guestAskForPermissionFragment = new GuestAskForPermissionFragment(true,false,false);
                ft.replace(R.id.frame, guestAskForPermissionFragment, "AskForPermission");
                ft.addToBackStack("AskForPermission");
                ft.commit();
            }
        });

        rl_bottom_qrcode = (RelativeLayout) view.findViewById(R.id.rl_bottom_qrcode);

        try {
            // The user record is parsed once here and captured by the listener, so the QR dialog
            // shows the passcode as it was when this view was created; if parsing fails, the QR
            // tile gets no click listener at all.
            final JSONObject single_userObject= new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData"));

            rl_bottom_qrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    // Inflated fresh on each click, so every dialog has its own image and text
                    // views.
                    final View alertView = factory.inflate(R.layout.qrcode_alert, null);

                    NetworkImageView iv_qrcode = (NetworkImageView) alertView.findViewById(R.id.dialog_imageview);
                    TextView show_passcode = (TextView) alertView.findViewById(R.id.show_passcode);

                    try {
                        // The passcode goes into the data parameter of the QR image service,
                        // requested at 150 by 150 pixels.
                        String url=ResidentSingleton.getInstance().QR_URL+"?size=150x150&data="+single_userObject.getString("passcode");
                        // The shared image loader shows R.mipmap.loading while the QR image loads
                        // and the system alert icon if it fails; setImageUrl then binds the same
                        // URL to the NetworkImageView.
                        ImageLoader imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
                        imageLoader.get(url, ImageLoader.getImageListener(iv_qrcode,
                                R.mipmap.loading, android.R.drawable.ic_dialog_alert));
                        iv_qrcode.setImageUrl(url, imageLoader);

                        // The passcode is also shown as text, so it stays readable when the image
                        // cannot load.
                        show_passcode.setText(single_userObject.getString("passcode"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    alertadd.setView(alertView);
                    // The listener does nothing; AlertDialog closes itself when one of its buttons
                    // is pressed.
                    alertadd.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    });

                    alertadd.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        rl_invite_guests = (RelativeLayout) view.findViewById(R.id.invite_guests);
        iv_invite_guest_access = (ImageView) view.findViewById(R.id.iv_invite_guest_access);

        // Family users lacking invite_guest = "1" see the lock-style icon on the invite tile; for
        // other user types its visibility is left as the layout sets it.
        try {
            JSONObject jobj = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
            if(jobj.getString("type").equalsIgnoreCase("family")){
                if(!jobj.optString("invite_guest").equalsIgnoreCase("1")){
                    iv_invite_guest_access.setVisibility(View.VISIBLE);
                }else{
                    iv_invite_guest_access.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        rl_invite_guests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The permission is read again at click time from the stored record rather
                    // than from the check made when the view was built.
                    JSONObject jobj = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
                    if (jobj.getString("type").equalsIgnoreCase("family")) {
                        if (!jobj.optString("invite_guest").equalsIgnoreCase("1")) {
                            Toast.makeText(getActivity(), "You do not have permission for this!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = new SingleInviteFragment();
                ft.replace(R.id.frame, newFragment, "RegInviteGuest");
                ft.addToBackStack("RegInviteGuest");
                ft.commit();

            }
        });

        rl_add_guest = (RelativeLayout) view.findViewById(R.id.rl_add_guest);
        rl_add_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same gate as the invite tile, but keyed on add_guest; residents always reach
                    // AddGuestFragment.
                    JSONObject jobj = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
                    if (jobj.getString("type").equalsIgnoreCase("family")) {
                        if (!jobj.optString("add_guest").equalsIgnoreCase("1")) {
                            Toast.makeText(getActivity(), "You donot have permission for this!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = new AddGuestFragment();
                ft.replace(R.id.frame, newFragment, "AddGuest");
                ft.addToBackStack("AddGuest");
                ft.commit();
            }
        });

        rl_group_invite = (RelativeLayout) view.findViewById(R.id.rl_group_invite);

        rl_group_invite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Toast.makeText(getActivity(),"Coming Soon...",Toast.LENGTH_LONG).show();

            }
        });


        rl_call_to_guard = (RelativeLayout) view.findViewById(R.id.rl_call_to_guard);

        rl_call_to_guard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Starts the two-step chain: getDid fetches the society number, and the guard list
               // dialog appears only when it is non-empty.
               getDid();
            }
        });


        visitsToday=(RelativeLayout) view.findViewById(R.id.visitsToday);

        visitsToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment visitTypeFragment=new VisitTypeFragment();
                ft.replace(R.id.frame,visitTypeFragment,"visitType");
                ft.addToBackStack("visitType");
                ft.commit();
            }
        });

        familyMembers=(RelativeLayout) view.findViewById(R.id.familyMembers);

        familyMembers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Opened with true; the argument is passed through unchanged to
                // AddFamilyMemberList.
                Fragment familyMemberFragment=new AddFamilyMemberList(true);
                ft.replace(R.id.frame,familyMemberFragment,"family");
                ft.addToBackStack("family");
                ft.commit();
            }
        });

        outRequests= (RelativeLayout) view.findViewById(R.id.outRequests);

        outRequests.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = new OutRequestsFragment();
                ft.replace(R.id.frame,newFragment,"outRequests");
                ft.addToBackStack("outRequests");
                ft.commit();
            }
        });

        // Queued last, after every counter TextView is bound, since the response callback writes
        // to them.
        getDashboardCounter();

        return view;
    }

    /**
     * Shows the guard dialog at once with an empty list; the adapter is attached only when the
     * get_guard_numbers response arrives, so the list fills in afterwards.
     */
    public void getGuardsNumbers(){

        Dialog dl = new Dialog(getActivity());
        dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dl.setContentView(R.layout.call_to_guard);
        dl.setCancelable(true);

        // Three parallel lists: index i in each holds the society name, tower name and mobile
        // number of the same guard entry.
        final ArrayList<String> society_name_list = new ArrayList<String>();
        final ArrayList<String> tower_name_list=new ArrayList<>();
        final ArrayList<String> mob_no_list=new ArrayList<>();

        final ListView guards_list = (ListView) dl.findViewById(R.id.guards_list);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Guards: ",response);
                        try{
                            Log.i("Last did is: ",did);

                            JSONObject jo = new JSONObject(response);

                            // The status string is compared to "True" ignoring case; if it is
                            // anything else the lists stay empty, but an adapter is still set,
                            // giving an empty list.
                            if (jo.getJSONObject("results").getString("status").equalsIgnoreCase("True")){

                                JSONArray jarray = jo.getJSONObject("results").getJSONArray("guard_number_info");

                                for (int i = 0; i < jarray.length(); i++) {
                                    // getString throws when any of the three keys is missing,
                                    // which stops the loop; entries added before that point are
                                    // also left without an adapter.
                                    JSONObject jobject = jarray.getJSONObject(i);

                                    society_name_list.add(jobject.getString("society_name"));
                                    tower_name_list.add(jobject.getString("tower_name"));
                                    mob_no_list.add(jobject.getString("guard_mobile"));
                                }

                            }

                            // The adapter receives did as it stands now, which getDid set just
                            // before calling this method.
                            CallGuardListAdapter adapter= new CallGuardListAdapter(getActivity(),society_name_list,tower_name_list,mob_no_list,did);
                            guards_list.setAdapter(adapter);

                        } catch( JSONException e ){
                            // handle your parsing exception in here
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
                String tower_id = "";
                String society_id = "";
                JSONArray jr;
                JSONObject jo;

                JSONObject jobj;
                try {
                    jobj = new JSONObject(userInfo);
                    jr = jobj.getJSONArray("residents_flats");

                    // Each pass overwrites the ids, so the last flat in residents_flats wins; with
                    // two flats, the second flat's tower and society are sent, and with none both
                    // stay "".
                    for (int i = 0; i < jr.length(); i++) {
                        jo = jr.getJSONObject(i);
                        tower_id = jo.getString("tower_id");
                        society_id = jo.getString("society_id");
                    }

                    params.put("method", "get_guard_numbers");
                    params.put("society_id",society_id);
                    params.put("tower_id",tower_id);
                    return params;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        // Initial timeout of 40 000 ms with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);

        dl.show();

    }

    /**
     * Fetches the four dashboard counts for this user in one POST with method resident_dashboard.
     */
    public void getDashboardCounter() {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("Counter: ",response);

                            JSONObject jo = new JSONObject(response);
                            // Only a status of "true" (any case) updates the counters; otherwise
                            // they keep their layout text. A missing count key throws and skips
                            // the counters after it.
                            if (jo.getJSONObject("results").getString("status").equalsIgnoreCase("true")) {

                                pending_approvals_count.setText(jo.getJSONObject("results").getString("guest_notification_count"));
                                family_member_count.setText(jo.getJSONObject("results").getString("family_count"));
                                out_requests_count.setText(jo.getJSONObject("results").getString("out_permission_request_count"));
                                people_in_count.setText(jo.getJSONObject("results").getString("in_ppl_count"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            //adding parameters to send
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
                Log.i("User Data: ",userInfo);
                JSONObject jobj;
                try {
                    jobj = new JSONObject(userInfo);

                    String residentID = jobj.getString("user_id");
                    String userType = jobj.getString("type");

                    params.put("method", "resident_dashboard");

                    // Family users are flagged with "1", every other type with "0"; resident_id is
                    // the stored user_id in both cases.
                    if (userType.equalsIgnoreCase("family")) {
                        params.put("is_family", "1");
                    } else {
                        params.put("is_family", "0");
                    }
                    params.put("resident_id", residentID);

                    return params;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        // This request waits longest of the three, with an initial timeout of 100 000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //adding our stringrequest to queue
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        // Each call goes to the app's one request queue.
        requestQueue.add(stringRequest);
    }

    /**
     * Requests the society's number with method get_didnumber and, on success, either tells the
     * user none is assigned or moves on to getGuardsNumbers.
     */
    public void getDid() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                // Stored in the field before branching, so getGuardsNumbers and
                                // its adapter see the new value.
                                did = obj.getJSONObject("results").getString("did_number");

                                // An empty number ends the chain with an information alert; no
                                // guard request is sent.
                                if (did.equalsIgnoreCase("")) {
                                    AlertDialog.Builder builder;
                                    // On Lollipop and later the dialog uses the Material alert
                                    // theme; older versions fall back to the default builder
                                    // theme.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(getActivity());
                                    }
                                    builder.setTitle("Information")
                                            .setMessage("No Did number assigned to this Society")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    getGuardsNumbers();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the other two requests here, this one reports network errors to the
                    // user with Volley's error text, while the screen is still shown.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {

                //adding parameters to send
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");

                    String society_id = "";

                    JSONArray jr;
                    JSONObject jo;

                    JSONObject jobj;
                    try {
                        jobj = new JSONObject(userInfo);
                        jr = jobj.getJSONArray("residents_flats");

                        // As in getGuardsNumbers, the last flat's society_id is the one sent.
                        for (int i = 0; i < jr.length(); i++) {
                            jo = jr.getJSONObject(i);
                            society_id = jo.getString("society_id");
                        }

                        params.put("method", "get_didnumber");
                        params.put("society_id", society_id);
                        return params;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Declares the body as form-urlencoded in the request's parameter encoding,
                // matching how Volley encodes the map from getParams.
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            // Initial timeout of 30 000 ms, again with Volley's default retries and backoff.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
