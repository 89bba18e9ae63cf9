/*
 * Shows one list of people linked to the signed-in user, either family members or helpers
 * depending on isFamily, fetched from the portal with one form-encoded POST. onCreateView sets the
 * host's title, wires the search box and the add button, then calls getList. The response builds a
 * FamilyHelperAdapter, and the search watcher reaches that same adapter through the adapter field.
 * The watcher only filters once adapter is set, so text typed while the request is in flight is
 * applied again when the adapter arrives. The user's id and account type come from the stored
 * UserData JSON.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import galvivio.com.resident.Customadapters.FamilyHelperAdapter;

import java.util.HashMap;
import java.util.Map;

import net.mskurt.neveremptylistviewlibrary.NeverEmptyListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the family members (isFamily true) or the helpers (false) of the user's flats, with a
 * search box on the adapter's filter. The family list also has an add button.
 */
public class AddFamilyMemberList extends Fragment {

    /**
     * Decides every family/helper difference below: title, add button, request method, response
     * array key and empty-list text. It defaults to true, so the no-argument constructor gives the
     * family list.
     */
    Boolean isFamily = true;
    NeverEmptyListView lv_family;
    EditText et_search;
    Button btn_add;
    /**
     * Null until the first list response arrives, which is why the search watcher checks it before
     * filtering.
     */
    FamilyHelperAdapter adapter;

    public AddFamilyMemberList() {
    }

    public AddFamilyMemberList(Boolean isFamily) {
        this.isFamily = isFamily;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family_member_list, container, false);

        // Shown in UserActivity (resident home) or in MainActivity (family grid).
        String title = isFamily ? "Family Members" : "Helpers";
        if (getActivity() instanceof UserActivity) {
            ((UserActivity) getActivity()).setToolTitle(title);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopBarTitle(title);
        }

        lv_family = (NeverEmptyListView) view.findViewById(R.id.lv_family);
        et_search = (EditText) view.findViewById(R.id.et_search);
        btn_add = (Button) view.findViewById(R.id.btn_add_member);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Matches part of a name or of a mobile number.
                if (adapter != null) {
                    adapter.getFilter().filter(editable.toString());
                }
            }
        });

        // Only the family list can add people. For helpers the button is set to GONE, not merely
        // hidden, so it takes no space in the layout.
        if (isFamily) {
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens in this screen's own container, so it works in both hosts.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(getId(), new AddFamilyMemberFragment(), "AddFamilyMember");
                    // With the back stack entry, Back returns to this list. Its view is built
                    // again, so onCreateView calls getList and the list is fetched anew.
                    ft.addToBackStack("AddFamilyMember");
                    ft.commit();
                }
            });
        } else {
            btn_add.setVisibility(View.GONE);
        }

        getList();
        return view;
    }

    /**
     * Reads user_id and type from the stored UserData JSON and queues one POST; the view is filled
     * later, in onResponse. If UserData is unreadable or lacks a key, the exception is caught
     * below and only printed, so no request is sent and the list stays empty.
     */
    public void getList() {
        try {
            JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
            // final so the anonymous getParams below can read it when Volley builds the request
            // body.
            final String userID = userObject.getString("user_id");

            // Residents ask the resident endpoint, family members the family one.
            String baseURL = userObject.getString("type").equalsIgnoreCase("family")
                    ? ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER
                    : ResidentSingleton.getInstance().BASE_URL_RESIDENT;

            StringRequest request = new StringRequest(Request.Method.POST, baseURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            try {
                                JSONObject resultJSON = new JSONObject(response).getJSONObject("results");
                                // The method sent in getParams and the array key read here both
                                // follow isFamily, e.g. family_list for both when isFamily is
                                // true. A missing key throws JSONException, which is only printed,
                                // and the list keeps whatever it showed before.
                                JSONArray list = resultJSON.getJSONArray(isFamily ? "family_list" : "helper_list");

                                // This text is shown when the adapter has no rows, e.g. when the
                                // portal returns an empty family_list.
                                lv_family.setHolderText(isFamily ? "No Family Members Added Yet!" : "No Helpers Added Yet!");
                                adapter = new FamilyHelperAdapter(list, isFamily, getActivity());
                                lv_family.setAdapter(adapter);
                                // Keeps a search typed before the list arrived.
                                adapter.getFilter().filter(et_search.getText().toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", isFamily ? "family_list" : "helper_list");
                    params.put("user_id", userID);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            // Each try waits up to 30 s, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // CustomVolleyRequest creates the queue on its first call and hands the same queue to
            // every screen.
            RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            rQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
