/*
 * Shows and edits one family member of a flat: on creation it fetches the member's details and the
 * list of relations with two separate POSTs to the resident endpoint, and the save button posts
 * the edited values back to the same endpoint. The member being edited is named by the fragment's
 * "user_id" argument. Switches, radio buttons and the date picker copy their state into string
 * fields as they change, and the save request reads those fields, plus the text boxes, spinner and
 * checkbox, when Volley builds its form body. The two fetches may answer in either order, so the
 * relation spinner is filled by one reply and preselected from the other through selectRelation,
 * which is called from both and acts only once both have arrived.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tt.whorlviewlibrary.WhorlView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFamilyMemberFragment extends Fragment {
    /**
     * Permission flags hold "1" or "0" as the server sends them and are posted back unchanged;
     * gender is "m", "f" or empty, and dob stays empty until it is loaded or picked.
     */
    String society, tower, society_name, tower_name, flat_name, flat, flat_user_id, relation, gender = "", add_guest = "0", invite_guest = "0", group_invite = "0", guest_approval = "0",
            approval_call = "0", add_helper_to_flat = "0", dob = "";
    EditText edit_name, edit_mobile;
    String user_id;
    TextView f_name, t_name, s_name;
    RadioButton rb_male, rb_female;
    Switch ag, ig, gpi, ga, cfg, ahf;
    Button bt_dob;
    CheckBox treatAsHof;
    DatePickerDialog.OnDateSetListener date;
    Calendar myCalendar;
    Button save_button;
    Spinner sp_edit_relation;
    /**
     * Maps each relation's display label to the server's key for it, the reverse of the
     * "relations" object in the reply; it stays null until getRelations answers, which
     * selectRelation checks for.
     */
    HashMap<String, String> relationsMap;
    WhorlView edit_whorl;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_family_member, container, false);
        // The arguments must hold "user_id"; it names the family member being edited, not the
        // logged-in resident, who is read from shared preferences at save time.
        user_id = getArguments().getString("user_id");
        s_name = (TextView) view.findViewById(R.id.society_txt_value);
        t_name = (TextView) view.findViewById(R.id.tower_txt_value);
        f_name = (TextView) view.findViewById(R.id.flat_txt_value);
        ag = (Switch) view.findViewById(R.id.switch_ag);
        ig = (Switch) view.findViewById(R.id.switch_ig);
        gpi = (Switch) view.findViewById(R.id.switch_gpi);
        ga = (Switch) view.findViewById(R.id.switch_ga);
        cfg = (Switch) view.findViewById(R.id.switch_cfg);
        ahf = (Switch) view.findViewById(R.id.switch_ahf);
        save_button = (Button) view.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editInfo();
            }
        });

        bt_dob = (Button) view.findViewById(R.id.edit_member_dob);
        edit_name = (EditText) view.findViewById(R.id.edit_member_name);
        edit_mobile = (EditText) view.findViewById(R.id.edit_member_mobile);
        rb_male = (RadioButton) view.findViewById(R.id.rb_male);
        rb_female = (RadioButton) view.findViewById(R.id.rb_female);
        sp_edit_relation = (Spinner) view.findViewById(R.id.edit_relation);
        edit_whorl = (WhorlView) view.findViewById(R.id.edit_whorl);
        treatAsHof = (CheckBox) view.findViewById(R.id.hof_check);

        // Holds the moment the view was created; the date listener never moves it, so the picker
        // always opens on that day rather than on the stored or last picked date.
        myCalendar = Calendar.getInstance();

        // dob is kept as year-month-day for the server while the button shows day-month-year,
        // neither zero padded: monthOfYear 2 and day 5 of year y give dob "y-3-5" and button text
        // "5-3-y".
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based
                dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                bt_dob.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        };

        bt_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Only a check sets gender, since checking one button of the group unchecks the other and
        // that uncheck is ignored; getInfo's setChecked also fires this listener and rewrites the
        // same value.
        rb_male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gender = "m";
                }
            }
        });
        rb_female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gender = "f";
                }
            }
        });

        // Each switch mirrors its state into a "1"/"0" field that editInfo reads; getInfo's
        // setChecked(true) fires these listeners too, so each field and its switch stay in step.
        ag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    add_guest = "1";
                else
                    add_guest = "0";
            }
        });

        ig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    invite_guest = "1";
                else
                    invite_guest = "0";
            }
        });


        gpi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    group_invite = "1";
                else
                    group_invite = "0";
            }
        });

        ga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    guest_approval = "1";
                else
                    guest_approval = "0";
            }
        });


        cfg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    approval_call = "1";
                else
                    approval_call = "0";
            }
        });

        ahf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    add_helper_to_flat = "1";
                else
                    add_helper_to_flat = "0";
            }
        });

        // Both requests are queued at once and may answer in either order, which is why the
        // relation preselection waits for both.
        getInfo();
        getRelations();


        return view;
    }

    /**
     * Fetches the member by posting method family_single_member_view with the member id, then
     * copies the reply into the fields and widgets. Only setChecked(true) is ever called, so a
     * flag of "0" leaves its switch as the layout set it. An empty "location_info" array leaves
     * the fields as they were, but the views are still refreshed from them.
     */
    public void getInfo() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ResidentSingleton.getInstance().BASE_URL_RESIDENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                Log.i("Member Info: ", res);
                try {

                    JSONObject resObj = new JSONObject(res);
                    JSONObject results = resObj.getJSONObject("results");
                    if (results.getJSONArray("location_info").length() > 0) {


                        JSONArray ar = results.getJSONArray("location_info");

                        // Every entry overwrites the same fields, so with several rows the last
                        // one wins, while the head-of-family box ends up checked if any row has
                        // "1".
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject jo = ar.getJSONObject(i);
                            society = jo.getString("society_id");
                            flat = jo.getString("flat_id");
                            flat_user_id = jo.getString("flat_user_id");
                            tower = jo.getString("tower_id");
                            society_name = jo.getString("society_name");
                            flat_name = jo.getString("flat_no");
                            tower_name = jo.getString("tower_name");
                            add_guest = jo.getString("add_guest");
                            invite_guest = jo.getString("invite_guest");
                            group_invite = jo.getString("group_invite");
                            guest_approval = jo.getString("guest_approval");
                            approval_call = jo.getString("approval_call");
                            add_helper_to_flat = jo.getString("add_helper_to_flat");
                            edit_name.setText(jo.getString("person_name"));
                            edit_mobile.setText(jo.getString("mobile_no"));
                            // The button later shows dob exactly as the server sends it, which may
                            // differ from the day-month-year text the picker writes.
                            dob = jo.getString("DOB");
                            gender = jo.getString("gender");
                            relation = jo.getString("relation");

                            if (jo.getString("treat_as_hof").equalsIgnoreCase("1"))
                                treatAsHof.setChecked(true);

                        }

                    }


                    // Gender is matched ignoring case; any other value, including empty, leaves
                    // both radio buttons as they were.
                    if (gender.equalsIgnoreCase("m")) {
                        rb_male.setChecked(true);
                    } else if (gender.equalsIgnoreCase("f")) {
                        rb_female.setChecked(true);
                    }

                    bt_dob.setText(dob);
                    s_name.setText(society_name);
                    f_name.setText(flat_name);
                    t_name.setText(tower_name);


                    if (add_guest.equals("1")) {
                        ag.setChecked(true);
                    }

                    if (invite_guest.equals("1")) {
                        ig.setChecked(true);
                    }

                    if (group_invite.equals("1")) {
                        gpi.setChecked(true);
                    }

                    if (guest_approval.equals("1")) {
                        ga.setChecked(true);
                    }

                    if (approval_call.equals("1")) {
                        cfg.setChecked(true);
                    }

                    if (add_helper_to_flat.equals("1")) {
                        ahf.setChecked(true);
                    }
                    // Covers the case where the relation list answered before the member details.
                    selectRelation();


                } catch (JSONException e) {
                    // A missing key or malformed reply stops the update at that point, so views
                    // set before the failing key keep their new values and the rest are left
                    // untouched.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors only show a toast; the form keeps whatever it already
                // held.
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Form parameters of the request
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {

                    params.put("method", "family_single_member_view");
                    params.put("family_member_id", user_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    params = null;
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Sends the params as a URL-encoded form, naming the charset Volley uses to encode
                // them.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // A 30-second timeout with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // time out

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Shows the member's relation in the spinner once both the member and the relation list have
     * arrived, whichever answers last.
     */
    void selectRelation() {
        // relation is a server key while spinner items are labels, so each label is mapped back to
        // its key before comparing; with no match the spinner stays on its current item.
        if (relation == null || relationsMap == null) return;
        for (int i = 0; i < sp_edit_relation.getCount(); i++)
            if (relation.equals(relationsMap.get(sp_edit_relation.getItemAtPosition(i).toString())))
                sp_edit_relation.setSelection(i);
    }

    /**
     * Loads the relation choices by posting method relation_dropdown; the reply's "relations"
     * object maps key to label, and the labels, in the order the object yields its keys, become
     * the spinner items.
     */
    public void getRelations() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ResidentSingleton.getInstance().BASE_URL_RESIDENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("RESULT", response);
                try {
                    JSONObject root = new JSONObject(response);
                    JSONObject resultObject = root.getJSONObject("results");
                    JSONObject relationshipObject = resultObject.getJSONObject("relations");
                    Iterator<String> it = relationshipObject.keys();
                    // The map is rebuilt on every reply; a label repeated under two keys keeps
                    // only the later key in the map while still appearing twice in the spinner.
                    relationsMap = new HashMap<>();
                    ArrayList<String> relations = new ArrayList<String>();
                    while (it.hasNext()) {
                        String key = it.next();
                        relationsMap.put(relationshipObject.getString(key), key);
                        relations.add(relationshipObject.getString(key));
                    }
                    ArrayAdapter<String> relationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, relations);
                    sp_edit_relation.setAdapter(relationAdapter);
                    // Covers the case where the member details answered before the relation list.
                    selectRelation();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Form parameters of the request
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "relation_dropdown");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // time out

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(strReq);
    }


    /**
     * Saves the form by posting method edit_family_resident_access; the WhorlView is shown and
     * spun until either listener hides it. getParams runs when Volley builds the request body, so
     * it reads the fields and widgets as they are at that point.
     */
    public void editInfo() {
        edit_whorl.setVisibility(View.VISIBLE);
        edit_whorl.start();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ResidentSingleton.getInstance().BASE_URL_RESIDENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                edit_whorl.setVisibility(View.GONE);
                edit_whorl.stop();
                Log.d("Edit Family Response: ", response);

                try {
                    JSONObject root = new JSONObject(response);
                    JSONObject resultObject = root.getJSONObject("results");
                    // A reply with "error" under results is shown as a toast and the screen stays
                    // open; otherwise the server's "message" is shown in a dialog whose OK button
                    // returns to the previous fragment.
                    if (resultObject.has("error")) {
                        Toast.makeText(getActivity(), resultObject.getString("error"), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Success");
                        alertDialog.setMessage(resultObject.getString("message"));
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getFragmentManager().popBackStack();
                            }
                        });
                        alertDialog.show();
                    }
                    Log.i("Edit Info: ", response);
                } catch (Exception e) {
                    // A reply that is not the expected JSON is only logged; the progress view was
                    // already hidden before parsing.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                edit_whorl.setVisibility(View.GONE);
                edit_whorl.stop();
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Form parameters of the request
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // The logged-in resident comes from the "UserData" JSON kept in shared
                    // preferences; its user_id is sent as resident_id, separate from the member's
                    // own user_id sent below.
                    String userData = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    JSONObject userObject = new JSONObject(userData);

                    params.put("method", "edit_family_resident_access");
                    // These four ids are set only by getInfo's reply, so saving relies on that
                    // reply having arrived.
                    params.put("flat_user_id", flat_user_id);
                    params.put("flat_id", flat);
                    params.put("tower_id", tower);
                    params.put("society_id", society);
                    params.put("flat_access", "f");

                    params.put("user_id", user_id);

                    params.put("add_guest", add_guest);
                    params.put("invite_guest", invite_guest);
                    params.put("group_invite", group_invite);
                    params.put("guest_approval", guest_approval);
                    params.put("approval_call", approval_call);
                    params.put("add_helper_to_flat", add_helper_to_flat);

                    params.put("resident_id", userObject.getString("user_id"));
                    params.put("name", edit_name.getText().toString());
                    params.put("mobile", edit_mobile.getText().toString());
                    params.put("gender", gender);
                    // The selected label is turned back into the server's key through
                    // relationsMap, which needs getRelations to have answered.
                    params.put("relation", relationsMap.get(sp_edit_relation.getSelectedItem().toString()));
                    params.put("dob", dob);
                    // Unlike the switches, the checkbox has no listener and is read directly here,
                    // sending its current state as "1" or "0".
                    if (treatAsHof.isChecked())
                        params.put("treat_as_hof", "1");
                    else
                        params.put("treat_as_hof", "0");

                    System.out.println(userObject.getString("user_id") + " " + edit_name.getText().toString() + " " + edit_mobile.getText().toString() + " " + gender + " " + relationsMap.get(sp_edit_relation.getSelectedItem().toString()) + " " + dob);

                } catch (Exception e) {
                    // Any failure while building the body, such as unreadable stored user data or
                    // no selected relation, discards all params and returns null.
                    e.printStackTrace();
                    params = null;
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // Saving allows a 100-second timeout, longer than the two fetches, with the same default
        // retries and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // time out

        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(strReq);
    }
}
