/*
 * Signs a user in by posting the mobile number and password as a form to the portal, then routes
 * on from the stored user object. onCreateView wires the button to login and, when a user is
 * already stored, calls route at once. login stores the "user_info" object of a successful answer
 * under "UserData" and calls the same route, so a fresh sign-in and a stored one end in the same
 * place. route picks the picture reminder, the resident home or the family grid from the "type"
 * and "picture_path" fields. The host must be MainActivity, since every step casts getActivity()
 * to it.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import galvivio.com.resident.FamilyMember.FamilyUserDashboard;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen in MainActivity's rl_frame. The portal's user object is stored as "UserData";
 * while it is stored, this screen routes on at once.
 */
public class LoginFragment extends Fragment {

    EditText et_mobile, et_password;
    Button btn_login;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        ((MainActivity) getActivity()).setTopBarTitle(getString(R.string.app_name));
        ((MainActivity) getActivity()).hideBackButton();

        et_mobile = (EditText) view.findViewById(R.id.et_mobile);
        et_password = (EditText) view.findViewById(R.id.et_password);
        btn_login = (Button) view.findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mobile number is trimmed; a password of spaces counts as filled and is
                // sent as typed.
                String mobile = et_mobile.getText().toString().trim();
                String password = et_password.getText().toString();
                if (mobile.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter mobile number and password", Toast.LENGTH_LONG).show();
                    return;
                }
                login(mobile, password);
            }
        });

        // Routed only when the view is made, not on resume, so Back from UserActivity stays here
        // instead of starting the home again.
        String userData = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
        // An empty stored value means no one is signed in; any other text is handed to route and
        // parsed as the user object's JSON.
        if (!userData.isEmpty()) {
            route(userData);
        }
        return view;
    }

    public void login(final String mobile, final String password) {
        ((MainActivity) getActivity()).showHideBlurLayout(true);

        // The blur layer shown above stays until one of the two listeners hides it, and each does
        // so before anything else.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
                        ((MainActivity) getActivity()).showHideBlurLayout(false);
                        try {
                            // The expected answer is {"results": {"status": ..., "user_info":
                            // {...}}}, or a "message" when refused; a missing key throws
                            // JSONException, which is only printed, so the user sees nothing
                            // further.
                            JSONObject results = new JSONObject(response).getJSONObject("results");
                            // Status is compared as text ignoring case, so "true" and "TRUE" both
                            // pass; anything else shows the portal's message.
                            if (results.getString("status").equalsIgnoreCase("true")) {
                                String userData = results.getJSONObject("user_info").toString();
                                // Saved before routing so the profile screen and later launches
                                // read the same user object.
                                ResidentSingleton.getInstance().saveSharedPreferences(getActivity(), "UserData", userData);
                                route(userData);
                            } else {
                                Toast.makeText(getActivity(), results.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((MainActivity) getActivity()).showHideBlurLayout(false);
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // method picks the portal action; the two other fields are the values captured
                // when the button was pressed.
                params.put("method", "login");
                params.put("mobile_no", mobile);
                params.put("password", password);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // The charset follows Volley's params encoding (UTF-8 unless overridden), so the
                // header matches how getParams is encoded into the body.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };

        // Requests go on the shared queue from CustomVolleyRequest; Volley delivers both listeners
        // on the main thread, where they touch views.
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * No picture yet: the picture reminder. A resident: UserActivity. A family member: the family
     * grid in place of this screen (so Back from the family home shows it), FamilyUserActivity
     * over it.
     */
    void route(String userData) {
        MainActivity activity = (MainActivity) getActivity();
        try {
            // A parse failure or a missing "type" is printed and nothing is routed.
            JSONObject userObject = new JSONObject(userData);
            // type is matched ignoring case; a type that is neither resident nor family routes
            // nowhere, yet the logout button below is still shown.
            String type = userObject.getString("type");
            // Hidden by the last sign out.
            activity.ib_logout.setVisibility(View.VISIBLE);

            // optString gives an empty string for a missing key, so a user without picture_path
            // also gets the reminder; the boolean tells it whether a resident is asked.
            if (userObject.optString("picture_path").isEmpty()) {
                activity.showEditProfile(type.equalsIgnoreCase("resident"));
            } else if (type.equalsIgnoreCase("resident")) {
                startActivity(new Intent(activity, UserActivity.class));
            } else if (type.equalsIgnoreCase("family")) {
                // The replace is committed before the activity starts, so the grid sits in
                // rl_frame under FamilyUserActivity with a back-stack entry.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.rl_frame, new FamilyUserDashboard(), "UserDashboard");
                ft.addToBackStack("UserDashboard");
                ft.commit();
                startActivity(new Intent(activity, FamilyUserActivity.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
