/*
 * Sends a password change for the stored user to the portal. The click handler checks the three
 * fields locally, then changePassword posts change_password with user_id and the old and new
 * passwords. The portal's message is shown as a toast. isFamilyMember, set through the two-flag
 * constructor, only picks the endpoint; the request body and the response handling are the same
 * for both. The fields are left as typed after the answer.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the user's password: old, new and confirm. isFamilyMember picks the family member
 * endpoint, otherwise the resident one.
 */
public class ChangePasswordFragment extends Fragment {

    /**
     * False by default, so the no-argument constructor uses the resident endpoint.
     */
    Boolean isFamilyMember = false;
    EditText et_old_password, et_new_password, et_confirm_password;
    Button btn_change_password;

    public ChangePasswordFragment() {
    }

    /**
     * isResident is accepted but not stored; only isFamilyMember affects this screen.
     */
    public ChangePasswordFragment(Boolean isFamilyMember, Boolean isResident) {
        this.isFamilyMember = isFamilyMember;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        if (getActivity() instanceof UserActivity) {
            ((UserActivity) getActivity()).setToolTitle("Change Password");
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopBarTitle("Change Password");
        }

        et_old_password = (EditText) view.findViewById(R.id.et_old_password);
        et_new_password = (EditText) view.findViewById(R.id.et_new_password);
        et_confirm_password = (EditText) view.findViewById(R.id.et_confirm_password);
        btn_change_password = (Button) view.findViewById(R.id.btn_change_password);

        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passwords are taken as typed, without trim, so leading or trailing spaces are
                // part of them, and a password of only spaces passes the empty check.
                String oldPassword = et_old_password.getText().toString();
                String newPassword = et_new_password.getText().toString();
                String confirmPassword = et_confirm_password.getText().toString();

                // Nothing is sent until all three are filled and the new one is typed twice alike.
                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    Toast.makeText(getActivity(), "Please fill all the fields", Toast.LENGTH_LONG).show();
                } else if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(getActivity(), "New and confirm password do not match", Toast.LENGTH_LONG).show();
                } else {
                    changePassword(oldPassword, newPassword);
                }
            }
        });

        return view;
    }

    /**
     * Expects values that already passed the checks in onClick. Only the old and new passwords are
     * sent; the confirm copy stays on the device.
     */
    public void changePassword(final String oldPassword, final String newPassword) {
        try {
            // If UserData is missing or has no user_id, the JSONException is caught below and
            // nothing is sent, with no message to the user.
            final String userID = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData")).getString("user_id");

            String baseURL = isFamilyMember
                    ? ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER
                    : ResidentSingleton.getInstance().BASE_URL_RESIDENT;

            StringRequest request = new StringRequest(Request.Method.POST, baseURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            try {
                                JSONObject resultJSON = new JSONObject(response).getJSONObject("results");
                                // The portal's answer: changed, or the old password is wrong.
                                Toast.makeText(getActivity(), resultJSON.getString("message"), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                // A reply without results or message is only printed, and the user
                                // sees no toast.
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors and timeouts show Volley's error text as it is.
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", "change_password");
                    params.put("user_id", userID);
                    params.put("old_password", oldPassword);
                    params.put("new_password", newPassword);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // Declares the body as URL-encoded form fields, in the encoding Volley uses
                    // for getParams.
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            // Each try waits up to 30 s, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            rQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
