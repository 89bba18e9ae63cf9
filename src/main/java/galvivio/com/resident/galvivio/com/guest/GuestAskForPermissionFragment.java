/*
 * Posts a request to visit a resident, named by mobile number, with a date and remarks, to the
 * guest endpoint as the stored user. onCreateView sets the title on whichever host holds it,
 * UserActivity or MainActivity, wires a date picker that writes visitDate, and a send button that
 * calls askPermission once a mobile number is entered. askPermission builds the form from the
 * fields and visitDate when Volley asks for the body, and shows the portal's message as the
 * answer.
 */
package galvivio.com.resident.galvivio.com.guest;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import galvivio.com.resident.CustomVolleyRequest;
import galvivio.com.resident.MainActivity;
import galvivio.com.resident.R;
import galvivio.com.resident.ResidentSingleton;
import galvivio.com.resident.UserActivity;

/**
 * Ask for permission to visit: the mobile number of the resident to visit, a date and remarks,
 * sent to the guest endpoint. The request then waits in that resident's pending approvals.
 */
public class GuestAskForPermissionFragment extends Fragment {
    EditText et_mobile, et_remarks;
    Button btn_date, btn_send;
    /**
     * Stays empty until a date is picked and is sent empty then; after a pick it holds yyyy-MM-dd
     * text.
     */
    String visitDate = "";

    public GuestAskForPermissionFragment() {
    }

    /** The request goes out as the stored user whatever the flags, so none are kept. */
    public GuestAskForPermissionFragment(Boolean isFamily, Boolean isResident, Boolean isGuest) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_for_permission, container, false);
        // Any other host gets no title.
        if (getActivity() instanceof UserActivity) {
            ((UserActivity) getActivity()).setToolTitle("Ask For Permission");
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopBarTitle("Ask For Permission");
        }
        et_mobile = (EditText) view.findViewById(R.id.et_mobile);
        et_remarks = (EditText) view.findViewById(R.id.et_remarks);
        btn_date = (Button) view.findViewById(R.id.btn_date);
        btn_send = (Button) view.findViewById(R.id.btn_send);

        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on the last pick.
                Calendar newCalendar = Calendar.getInstance();
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based, as Calendar takes it: picking the fifth month
                        // passes 4, which the format below writes as 05.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        // Locale.US keeps the digits and separators fixed whatever the device
                        // locale, so the portal gets one format.
                        visitDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(newDate.getTime());
                        btn_date.setText(visitDate);
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mobile number is checked; date and remarks may go out empty.
                if (et_mobile.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Enter Resident Mobile Number", Toast.LENGTH_LONG).show();
                } else {
                    askPermission();
                }
            }
        });
        return view;
    }

    public void askPermission() {
        // Unlike sign-in, no blur layer is shown, so the screen stays usable while the request
        // runs.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_GUEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
                        try {
                            // The portal's answer: sent, or no resident with that number.
                            JSONObject resultJSON = new JSONObject(response).getJSONObject("results");
                            Toast.makeText(getActivity(), resultJSON.getString("message"), Toast.LENGTH_LONG).show();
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
                // getParams runs when Volley encodes the body, after the click, so the values are
                // those on screen at that moment.
                Map<String, String> params = new HashMap<String, String>();
                try {
                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    params.put("method", "ask_permission");
                    // user_id comes from the stored user, so the request goes out as whoever is
                    // signed in.
                    params.put("user_id", new JSONObject(userInfo).getString("user_id"));
                    params.put("mobile_no", et_mobile.getText().toString().trim());
                    params.put("visit_date", visitDate);
                    params.put("remarks", et_remarks.getText().toString());
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when reading the stored user or a field throws; the trace is
                // printed and null is returned in place of the form.
                return null;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // Each try may wait up to 40000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
}
