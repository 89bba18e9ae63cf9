/*
 * Shows the signed-in user's homes as a plain text list inside a MainActivity. onCreateView
 * restores the resident/family flags from the arguments, sets the top bar, finds the list view and
 * then calls getHomes. getHomes shows the blur overlay and posts a form request through the shared
 * Volley queue. The success listener turns each entry of results.userdata.myhomes into one
 * multi-line string and hands the list to an ArrayAdapter. Both listeners hide the blur first and
 * then stop if the fragment has no activity.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.mskurt.neveremptylistviewlibrary.NeverEmptyListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHomesFragment extends Fragment {

    NeverEmptyListView neverEmptyListView;
    /**
     * Raw list of the formatted home strings, replaced with a new list on every successful
     * response rather than cleared.
     */
    ArrayList homesList;
    /**
     * Only isResidentHome is read here. It picks the resident URL and the "resident_homes" method;
     * when false, it picks the family member URL and "family_member_homes". The flags constructor
     * also keeps both in the arguments, so a re-created fragment reads them back in onCreateView.
     */
    Boolean isResidentHome = true;
    Boolean isFamilyMemberHome = false;

    /**
     * Sets no arguments, so onCreateView keeps these resident defaults and the resident URL is
     * used.
     */
    public MyHomesFragment() {
        isResidentHome = true;
        isFamilyMemberHome = false;
    }

    /**
     * The family flag comes first: new MyHomesFragment(true, false) stores isResidentHome false
     * and so loads family member homes.
     */
    public MyHomesFragment(Boolean isFamilyMember, Boolean isResident)
    {
        isResidentHome = isResident;
        isFamilyMemberHome = isFamilyMember;
        Bundle args = new Bundle();
        args.putBoolean("isResidentHome", isResident);
        args.putBoolean("isFamilyMemberHome", isFamilyMember);
        setArguments(args);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_my_homes, container, false);
        // Bundle.getBoolean returns false for a missing key, so an arguments bundle without
        // "isResidentHome" selects the family member path.
        if (getArguments() != null) {
            isResidentHome = getArguments().getBoolean("isResidentHome");
            isFamilyMemberHome = getArguments().getBoolean("isFamilyMemberHome");
        }

        ((MainActivity)getActivity()).setTopBarTitle("My Homes");
        ((MainActivity)getActivity()).showBackButton();
        neverEmptyListView = (NeverEmptyListView) rootView.findViewById(R.id.lv_my_homes);
        // Called after neverEmptyListView is found, because the response listener writes to it.
        getHomes();
        return rootView;
    }

    public void getHomes()
    {
        // The answer hides the blur on this activity even when the screen has left it by then.
        final MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.showHideBlurLayout(true);
        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            // residentID is read once here and then captured by getParams. If "user_id" is
            // missing, a JSONException is thrown, no request is queued and the catch hides the
            // blur.
            final String residentID = new JSONObject(userInfo).getString("user_id");

            String baseURL;

            // Chosen when getHomes runs; getParams reads the same field again later to pick the
            // matching method name.
            if(isResidentHome)
                baseURL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
            else
                baseURL = ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;

            // Form POST; the body comes from getParams and the content type from
            // getBodyContentType below.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, baseURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d("RESULT", response);
                            mainActivity.showHideBlurLayout(false);
                            // The screen has left its activity (signed out, re-created) before the answer.
                            if (getActivity() == null) return;
                            try {
                                // Expects {"results":{"userdata":{"myhomes":[...]}}}; any missing
                                // level throws JSONException and the list is left as it was.
                                JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                                JSONArray homes_array = jsonObject.getJSONObject("userdata").getJSONArray("myhomes");

                                // The holder text is what the list shows when its adapter is
                                // empty, as it will be after the loop adds nothing.
                                if(homes_array.length() == 0)
                                {
                                    neverEmptyListView.setHolderText("No Homes Registered Yet!");
                                }

                                homesList = new ArrayList();

                                for(int i = 0; i< homes_array.length(); i++) {

                                    JSONObject tempObject = homes_array.getJSONObject(i);

                                    // For flat_no "A-12", society_name "Green Park", city "Pune",
                                    // state "MH", country "India" this gives "\nFlat No:
                                    // A-12\nSociety: Green Park\nPune MH India\n"; a home lacking
                                    // any of these keys aborts the whole list.
                                    String home = "\nFlat No: " + tempObject.getString("flat_no") + "\n" +
                                            "Society: " + tempObject.getString("society_name") + "\n" +
                                            tempObject.getString("city_name") + " " + tempObject.getString("state_name") + " " + tempObject.getString("country_name") + "\n";

                                    homesList.add(home);
                                }

                                ArrayAdapter arrayAdapter =
                                        new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, homesList);

                                // A new adapter is set on every response, so a repeated getHomes
                                // replaces the rows instead of appending.
                                neverEmptyListView.setAdapter(arrayAdapter);

                            } catch (JSONException e) {
                                // A malformed answer is only logged; the blur is already hidden
                                // above.
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            mainActivity.showHideBlurLayout(false);
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try
                    {
                        if(isResidentHome)
                            params.put("method", "resident_homes");
                        else
                            params.put("method", "family_member_homes");
                        params.put("resident_id", residentID);

                        return params;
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
                    // Matches the declared content type to the form encoding Volley applies to
                    // getParams.
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // Initial timeout in milliseconds; with Volley's default of one retry and a backoff
            // multiplier of 1, the retry waits 200000 ms.
            int socketTimeout = 100000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            // The queue comes from CustomVolleyRequest for this activity, so the request outlives
            // this method call.
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        }
        catch (JSONException ex)
        {
            // Also reached when the stored "UserData" text is not valid JSON.
            ex.printStackTrace();
            mainActivity.showHideBlurLayout(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mainActivity.showHideBlurLayout(false);
        }

    }
}
