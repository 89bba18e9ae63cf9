/*
 * Shows the guests who visited the user's flat within a date range, filtered by entry type. Two
 * spinners drive it. The time-frame spinner works out date_from and date_to for today, the current
 * Monday-to-Sunday week or the current month, and shows them on the two buttons. The permission
 * spinner picks the entry type. Both then call getVisitedPeople, which posts the dates, entry
 * type, page and flat identity to the resident service and hands the returned array to
 * OutRequestsAdapter; the date fields are state shared between the time-frame listener and
 * getParams.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.singh.daman.proprogressviews.DotsZoomProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleVisitedFragment extends Fragment {

    /**
     * The two buttons only display the chosen range; no click handler is set on them in this
     * class.
     */
    Button btn_date_from;
    Button btn_date_to;
    Spinner sp_time_frame;
    Spinner sp_permissions;
    /**
     * Written only by the time-frame listener, in yyyy-MM-dd form, and read when getParams builds
     * the request, so each request sends the range chosen most recently.
     */
    String date_from;
    String date_to;
    ListView lv_visited;
    /**
     * Sent as the page parameter; nothing in this class changes it from 1.
     */
    int pagenumber = 1;
    DotsZoomProgress zoomprogress;

    public PeopleVisitedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_people_visited, container, false);

        try {
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            JSONObject userObject = new JSONObject(userInfo);
            String type = userObject.getString("type");
            if (type.equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("Visited Guests");
            } else if (type.equalsIgnoreCase("family")) {
                ((FamilyUserActivity) getActivity()).setToolTitle("Visited Guests");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        btn_date_from = (Button) view.findViewById(R.id.btn_date_from);
        btn_date_to = (Button) view.findViewById(R.id.btn_date_to);
        lv_visited = (ListView) view.findViewById(R.id.lv_visited);
        sp_time_frame = (Spinner) view.findViewById(R.id.sp_time_frame);
        sp_permissions = (Spinner) view.findViewById(R.id.sp_permission);
        zoomprogress = (DotsZoomProgress) view.findViewById(R.id.zoomprogress);


        String[] timeFrame = {"Today", "Week", "Month"};

        // The order matters: getParams maps positions 0, 1, 2 and 3 to the entry types empty, s, m
        // and i, so reordering this array changes the filter that is sent.
        String[] permissions_for_spinners = {"All", "Single", "Multiple", "in"};

        ArrayAdapter spinnerTimeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, timeFrame);
        sp_time_frame.setAdapter(spinnerTimeAdapter);
        // Starts on Week; the listener receives this selection once the spinner is laid out, which
        // fills the dates and requests that range.
        sp_time_frame.setSelection(1);
        sp_time_frame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                switch (i) {
                    case 0:
                        // For Today, from and to are both the current date, giving a range of a
                        // single day.
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");
                        date_from = myformat.format(calendar.getTime());
                        date_to = myformat.format(calendar.getTime());

                        btn_date_from.setText("Date From" + "\n" + date_from);
                        btn_date_to.setText("Date To" + "\n" + date_to);

                        getVisitedPeople();

                        break;

                    case 1:

                        Calendar cal = Calendar.getInstance();

                        // With Monday set as the first day of the week, setting DAY_OF_WEEK to it
                        // moves the calendar to the Monday of the week that holds today.
                        cal.setFirstDayOfWeek(Calendar.MONDAY);
                        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                        // The loop walks seven days starting from that Monday. At j == 0 it
                        // records the Monday as date_from, and at j == 6, six days on, it records
                        // the Sunday as date_to; for example, a Wednesday gives the Monday two
                        // days before and the Sunday four days after.
                        for (int j = 0; j < 7; j++) {
                            if (j == 0) {
                                date_from = sdf.format(cal.getTime());
                            }
                            if (j == 6) {
                                date_to = sdf.format(cal.getTime());
                            }
                            cal.add(Calendar.DAY_OF_WEEK, 1);
                        }
                        btn_date_from.setText("Date From" + "\n" + date_from);
                        btn_date_to.setText("Date To" + "\n" + date_to);

                        getVisitedPeople();

                        break;

                    case 2:

                        SimpleDateFormat monthformat = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar aCalendar = Calendar.getInstance();
                        // set date to first day of this month
                        aCalendar.add(Calendar.MONTH, 0);
                        // Day 1 gives the first of the current month. getActualMaximum then gives
                        // the month's real length, for example 30 for a 30-day month and 28 or 29
                        // for February, so date_to is the month's last day.
                        aCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        Date firstDateOfMonth = aCalendar.getTime();
                        date_from = monthformat.format(firstDateOfMonth);
                        aCalendar.set(Calendar.DAY_OF_MONTH, aCalendar
                                .getActualMaximum(Calendar.DAY_OF_MONTH));
                        // actual last date of this month
                        Date lastDateOfMonth = aCalendar.getTime();
                        date_to = monthformat.format(lastDateOfMonth);

                        btn_date_from.setText("Date From" + "\n" + date_from);
                        btn_date_to.setText("Date To" + "\n" + date_to);

                        getVisitedPeople();

                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        ArrayAdapter spinnerPermissionsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, permissions_for_spinners);
        sp_permissions.setAdapter(spinnerPermissionsAdapter);
        // Any permission choice, including the first one reported after layout, fetches again with
        // the current dates.
        sp_permissions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                getVisitedPeople();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Set Default requests
        getVisitedPeople();

        return view;

    }

    public void getVisitedPeople() {

        String baseURl = ResidentSingleton.getInstance().BASE_URL_RESIDENT;

        zoomprogress.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseURl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i("People Visited: ", response);

                zoomprogress.setVisibility(View.GONE);

                try {

                    JSONObject object = new JSONObject(response);
                    // optJSONArray returns null when the key is absent or is not an array; that is
                    // treated as no results, so the list is cleared and a toast is shown. A
                    // response that is not JSON throws in the constructor and is only printed,
                    // which leaves the list as it was.
                    if (object.optJSONArray("user_information") != null) {

                        JSONArray userInfoArray = object.getJSONArray("user_information");

                        // The whole array is handed over, and how rows are drawn from it is up to
                        // OutRequestsAdapter.
                        OutRequestsAdapter outRequestsAdapter = new OutRequestsAdapter(getActivity(), userInfoArray);
                        lv_visited.setAdapter(outRequestsAdapter);

                    } else {
                        lv_visited.setAdapter(null);
                        Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_SHORT).show();
                    }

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
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                String user_id = "";
                String society_id = "";
                String tower_id = "";
                String flat_id = "";

                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");

                try {

                    JSONObject userObject = new JSONObject(userInfo);
                    user_id = userObject.getString("user_id");

                    // Family users carry the society, tower and flat ids on the user object
                    // itself; any other type takes them from the first entry of residents_flats.
                    if (userObject.getString("type").equalsIgnoreCase("family")) {
                        society_id = userObject.getString("society_id");
                        tower_id = userObject.getString("tower_id");
                        flat_id = userObject.getString("flat_id");
                    } else {

                        // With no residents_flats key, or with an empty array, there is no flat to
                        // query, so getParams returns null after the Toast call and builds no
                        // parameters.
                        if (!userObject.has("residents_flats")) {
                            Toast.makeText(getActivity(), "You donot own any Flats", Toast.LENGTH_SHORT).show();
                            return null;
                        }

                        JSONObject residentFlats = null;

                        if (userObject.getJSONArray("residents_flats").length() > 0) {
                            residentFlats = userObject.getJSONArray("residents_flats").getJSONObject(0);
                        }

                        if (residentFlats == null) {
                            Toast.makeText(getActivity(), "You do not own any Flats", Toast.LENGTH_SHORT).show();
                            return null;
                        }

                        society_id = residentFlats.getString("society_id");
                        tower_id = residentFlats.getString("tower_id");
                        flat_id = residentFlats.getString("flat_id");
                    }

                    String entry_type = "";

                    // Position 0 (All) sends an empty entry_type, and position 3 (labelled in)
                    // sends i.
                    if (sp_permissions.getSelectedItemPosition() == 0) {
                        entry_type = "";
                    } else if (sp_permissions.getSelectedItemPosition() == 1) {
                        entry_type = "s";
                    } else if (sp_permissions.getSelectedItemPosition() == 2) {
                        entry_type = "m";
                    } else if (sp_permissions.getSelectedItemPosition() == 3) {
                        entry_type = "i";
                    }

                    params.put("method", "visited_ppl");
                    params.put("society_id", society_id);
                    params.put("tower_id", tower_id);
                    params.put("flat_id", flat_id);
                    params.put("fromdate", date_from);
                    params.put("todate", date_to);
                    params.put("entry_type", entry_type);
                    // pagenumber is sent as text, so 1 becomes "1".
                    params.put("page", "" + pagenumber);
                    params.put("resident_id", user_id);

                    return params;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only when reading UserData fails; as in the no-flat case, the request
                // goes out without parameters.
                return null;
            }

            @Override
            public String getBodyContentType() {
                // Volley's default params encoding is UTF-8, so unless getParamsEncoding is
                // overridden the header reads application/x-www-form-urlencoded; charset=UTF-8.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };

        // Each attempt gets a 40-second timeout, with the default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        // A new choice drops the answer still pending for the one before it.
        requestQueue.cancelAll(this);
        // Tagging the request with this fragment is what lets the next call's cancelAll find it.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);

    }

    //Converts dp to pixel based on current screen density
    private int dp2px(int dp) {
        // For example, 16 dp on a screen of density 2.0 gives 32 px, and the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    /**
     * Shifts today by the given number of days and formats the result. For example, ("yyyy-MM-dd",
     * -7) gives the date a week ago; a negative count goes back, and adding to DAY_OF_YEAR carries
     * across the end of a year.
     */
    public String getCalculatedDate(String dateFormat, int days) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat(dateFormat);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }

}
