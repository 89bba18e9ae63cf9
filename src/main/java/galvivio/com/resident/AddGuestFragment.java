/*
 * Lets the user start a guest invite from a mobile number, which is typed or filled in from
 * ContactFragment. searchGuest posts invite_guest_search and checks the shape of user_info in the
 * answer. It then opens a RegisteredInviteFragment built either from the returned user or from the
 * typed number and name. Both ContactFragment and the invite form are placed in this fragment's
 * own container and put on the back stack, so Back returns here. Only the number is required
 * before the search; the name is checked only when the number is unknown.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add your guest: the guest's name and mobile number, typed or picked from the phone book. The
 * number is looked up, then the invite form opens for the found guest, or for a new guest with
 * the typed name and number.
 */
public class AddGuestFragment extends Fragment {
    EditText et_guest_name, et_phone;
    ImageButton ib_contacts;
    Button btn_add_guest;

    public AddGuestFragment() {
    }

    /** The family grid's form: the invite form that it opens takes no flags, so none are kept. */
    public AddGuestFragment(Boolean isFamily, Boolean isResident) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_guest, container, false);
        if (getActivity() instanceof UserActivity) {
            ((UserActivity) getActivity()).setToolTitle("Add Guest");
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopBarTitle("Add Guest");
        }
        et_guest_name = (EditText) view.findViewById(R.id.et_guest_name);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        ib_contacts = (ImageButton) view.findViewById(R.id.ib_contacts);
        btn_add_guest = (Button) view.findViewById(R.id.btn_add_guest);

        // The phone book goes over this screen and on the back stack; a pick fills et_phone.
        ib_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // add, not replace, keeps this form and its view alive underneath. The et_phone
                // reference handed to ContactFragment therefore still belongs to the visible field
                // when the pick is written into it.
                ft.add(getId(), new ContactFragment(et_phone), "contactList");
                ft.addToBackStack("contactList");
                ft.commit();
            }
        });

        btn_add_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a number made only of spaces counts as empty; no format or
                // length check is made here.
                if (et_phone.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Enter Correct Phone Number", Toast.LENGTH_LONG).show();
                } else {
                    // Both values are trimmed before the search, so the name test in the response
                    // runs against the trimmed text.
                    searchGuest(et_phone.getText().toString().trim(), et_guest_name.getText().toString().trim());
                }
            }
        });
        return view;
    }

    /**
     * Looks the number up: user_info comes back as an object for a registered user and as an
     * array for an unknown number.
     */
    public void searchGuest(final String phoneNumber, final String name) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
                        try {
                            JSONObject resultJSON = new JSONObject(response).getJSONObject("results");
                            RegisteredInviteFragment newFragment = null;
                            // A registered user: the form is built from the returned user_info
                            // object and the typed name is not used, so it may be left blank.
                            if (resultJSON.get("user_info") instanceof JSONObject) {
                                newFragment = new RegisteredInviteFragment(resultJSON.getJSONObject("user_info"), getActivity());
                            } else if (resultJSON.get("user_info") instanceof JSONArray) {
                                // An unknown number needs a name from this form. With the number
                                // filled and the name blank, the toast shows and no form opens;
                                // the user can fill the name and press the button again.
                                if (name.equalsIgnoreCase("")) {
                                    Toast.makeText(getActivity(), "Enter Guest Name", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                newFragment = new RegisteredInviteFragment(phoneNumber, name, getActivity());
                            }
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            // The invite form takes this screen's container, and with
                            // addToBackStack, Back brings this search form back.
                            ft.replace(getId(), newFragment, "RegInviteGuest");
                            ft.addToBackStack("RegInviteGuest");
                            ft.commit();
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
                try {
                    // Read when Volley builds the request body, not when the request is created;
                    // the stored user_id is sent as resident_id.
                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    params.put("method", "invite_guest_search");
                    params.put("resident_id", new JSONObject(userInfo).getString("user_id"));
                    params.put("mobile_no", phoneNumber);
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when UserData cannot be read. Volley then builds the request with
                // no form fields.
                return null;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // Each try waits up to 40 s, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
}
