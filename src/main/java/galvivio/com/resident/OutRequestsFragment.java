/*
 * Lists guests' out-permission requests and lets the resident approve one by swiping it.
 * onCreateView sets the toolbar title on the host, which must be a UserActivity or
 * FamilyUserActivity according to the stored user type, then calls getOutRequests. That method
 * posts view_guest_out_permission_request, fills three parallel lists, keeps the raw array in
 * requestData and builds an OutRequestsAdapter with one "Accept" swipe item. Accepting passes the
 * matching JSON object to giveOutPermission, which posts approve_guest_out_permission and shows
 * the server's message in a dialog. zoomprogress is shown while each request runs and hidden in
 * both of its listeners.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.singh.daman.proprogressviews.DotsZoomProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutRequestsFragment extends Fragment {

    SwipeMenuListView lv_out_requests;
    DotsZoomProgress zoomprogress;
    /**
     * These lists are handed by reference to the adapter, which reads names and images from them
     * by row position.
     */
    ArrayList<String>guest_name = new ArrayList<>();
    ArrayList<String>guest_remarks = new ArrayList<>();
    ArrayList<String>guest_image = new ArrayList<>();
    /**
     * Set by the list response and read later by the swipe listener, so a row position indexes the
     * same entry the adapter showed.
     */
    JSONArray requestData;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.out_permission_fragment, container, false);

        lv_out_requests = (SwipeMenuListView) rootView.findViewById(R.id.lv_out_requests);
        zoomprogress = (DotsZoomProgress)rootView.findViewById(R.id.zoomprogress);
        try
        {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            JSONObject userObject = new JSONObject(userInfo);

            // A type other than "resident" or "family" leaves the title unchanged; a missing key
            // or a wrong host class is caught below.
            if(userObject.getString("type").equalsIgnoreCase("resident"))
                ((UserActivity)getActivity()).setToolTitle("Out Requests");
            else if(userObject.getString("type").equalsIgnoreCase("family"))
                ((FamilyUserActivity)getActivity()).setToolTitle("Out Requests");
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Runs even if setting the title failed.
        getOutRequests();
        return rootView;
    }

    public void getOutRequests()
    {
        // Cleared at the start so a repeated call does not append to the previous results.
        guest_name.clear();
        guest_remarks.clear();
        guest_image.clear();

        String baseURl = ResidentSingleton.getInstance().BASE_URL_RESIDENT;

        // Must be shown only after onCreateView has found zoomprogress, which is why this runs
        // from there.
        zoomprogress.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseURl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.i("Out Requests: ", response);
                        zoomprogress.setVisibility(View.GONE);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                            requestData = jsonObject.getJSONArray("request_data");

                            // The toast is only a notice; the code below still sets an empty
                            // adapter.
                            if(requestData.length() == 0)
                            {
                                Toast.makeText(getActivity(), "No Permission Requests Found", Toast.LENGTH_LONG).show();
                            }

                            // A request missing any of the three keys throws, leaving the lists
                            // partly filled and no new adapter set.
                            for(int i = 0; i< requestData.length(); i++)
                            {
                                JSONObject tempObject = requestData.getJSONObject(i);
                                guest_name.add(tempObject.getString("guest_name"));
                                guest_remarks.add(tempObject.getString("remarks"));
                                guest_image.add(tempObject.getString("picture_path"));
                            }

                            // Takes both the lists and requestData, putting the adapter in
                            // out-request mode.
                            OutRequestsAdapter adapter = new OutRequestsAdapter(getActivity(),guest_name,guest_remarks,guest_image, requestData);
                            SwipeMenuCreator creator = new SwipeMenuCreator() {

                                @Override
                                public void create(SwipeMenu menu) {
                                    SwipeMenuItem acceptItem = new SwipeMenuItem(
                                            getActivity());
                                    acceptItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                                            0xCE)));
                                    // Converts 90 dp to pixels for the screen: at density 2.0 the
                                    // item is 180 px wide.
                                    acceptItem.setWidth(dp2px(90));
                                    acceptItem.setTitle("Accept");
                                    acceptItem.setTitleSize(18);
                                    acceptItem.setTitleColor(Color.WHITE);
                                    menu.addMenuItem(acceptItem);
                                }
                            };

                            lv_out_requests.setMenuCreator(creator);
                            lv_out_requests.setAdapter(adapter);

                            lv_out_requests.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                                    // Index 0 is the only item the creator adds, "Accept".
                                    switch (index) {
                                        case 0:
                                            // accept the out request
                                            try
                                            {
                                                // The row position indexes requestData directly,
                                                // because the adapter rows follow its order.
                                                JSONObject tempObject = requestData.getJSONObject(position);
                                                giveOutPermission(tempObject);
                                                Log.i("RequestData", requestData.getJSONObject(position).toString());
                                            }

                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                            break;
                                    }
                                    // false : close the menu; true : not close the menu
                                    return false;
                                }
                            });


                        }
                        catch (JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        zoomprogress.setVisibility(View.GONE);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when it builds the body; without a readable "user_id" it
                // returns null instead of a map.
                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                try
                {
                    String residentID = new JSONObject(userInfo).getString("user_id");
                        params.put("method", "view_guest_out_permission_request");
                        params.put("resident_id", residentID);
                    return params;
                }

                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // 100000 ms first timeout, 200000 ms on Volley's single default retry.
        int socketTimeout = 100000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Scales a dp value by the display density, e.g. 90 dp at density 1.5 gives 135 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * request is one entry of requestData; its only_in_id, visit_id and guest_id are read when
     * Volley builds the body.
     */
    public void giveOutPermission(final JSONObject request)
    {
        String baseURl = ResidentSingleton.getInstance().BASE_URL_RESIDENT;

        zoomprogress.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseURl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        zoomprogress.setVisibility(View.GONE);
                        try
                        {
                            Log.i("Out Requests Result: ", response);
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                            // A missing "message" skips the dialog; the exception is only logged
                            // by the outer catch.
                            final String message = jsonObject.getString("message");

                            try
                            {
                                // Built on getActivity(); if the fragment has left its activity by
                                // now, the failure is caught and logged.
                                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
                                alertDialog.setTitle("Success");
                                alertDialog.setMessage(message);
                                // A null listener means the button only dismisses the dialog.
                                alertDialog.setPositiveButton("Ok", null);
                                alertDialog.show();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        zoomprogress.setVisibility(View.GONE);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                try
                {
                    String residentID = new JSONObject(userInfo).getString("user_id");
                    params.put("method", "approve_guest_out_permission");
                    params.put("only_in_id", request.getString("only_in_id"));
                    params.put("visit_id", request.getString("visit_id"));
                    params.put("guest_id", request.getString("guest_id"));
                    params.put("resident_id", residentID);
                    // req_id is always sent as an empty string.
                    params.put("req_id", "");
                    return params;
                }

                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // Shorter than the list request: 40000 ms first try, 80000 ms on the single default retry.
        int socketTimeout = 40000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
}
