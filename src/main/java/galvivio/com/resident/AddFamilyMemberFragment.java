/*
 * Presents a form that attaches a person, found by mobile number, to one of the signed-in
 * resident's flats, and posts the result to the resident endpoint with Volley. When the view is
 * created it requests the relation list, and that response then requests the flat list. Together
 * they fill two spinners and the fields relationsMap and jsonArrayFlatsInfo, which every submit
 * path reads. Typing a ten-digit number runs a lookup that sets isMemberAlreadyAdded,
 * isMemberofFamily and alreadyEnteredMemberObject and decides which fields are shown. The submit
 * button then picks one of three server methods from those flags, and each success shows a dialog
 * that either leaves the screen or clears the form for another entry.
 */
package galvivio.com.resident;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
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

/**
 * Its single onClick handles the photo view, the date button and the submit button; the phonebook
 * and search buttons have their own anonymous listeners.
 */
public class AddFamilyMemberFragment extends Fragment implements View.OnClickListener {

    Spinner sp_relation,sp_flats;
    NetworkImageView ib_family;
    ImageButton ib_phonebook,btn_search;
    private ImageLoader imageLoader;
    Button btn_dob,btn_submit;
    EditText et_name,et_mobile;
    RadioButton rb_female,rb_male;
    RelativeLayout rl_details;
    TextView tv_gender,tv_relation;
    RadioGroup rg_male_female;
    WhorlView whorlView;
    /**
     * Request code passed with the camera intent; onActivityResult accepts a result only when this
     * code comes back together with RESULT_OK.
     */
    private int IMAGE_PICK_CODE = 1001;
    Calendar myCalendar;
    /**
     * Date of birth as picked, in year-month-day form without zero padding. It stays empty until a
     * date is set, and submitData sends it as it is.
     */
    String dob = "";
    Switch ag,ig,gpi,ga,cfg,ahf;
    CheckBox treatAsHof;
    /**
     * Camera thumbnail from onActivityResult; while it is null, submitData sends an empty image
     * string.
     */
    Bitmap selectedPhoto = null;
    DatePickerDialog.OnDateSetListener date;
    /**
     * Permission flags sent with every submit request. Each starts as "0" and is rewritten by its
     * switch listener on every toggle, so a switch that never changes leaves the default in place.
     */
    String add_guest = "0", invite_guest = "0", group_invite = "0", guest_approval = "0", approval_call = "0", add_helper_to_flat = "0";

    /**
     * Set only by a verifyGuest response. isMemberAlreadyAdded is true when the search found a
     * match, and isMemberofFamily is set only in that case, from is_family_member. onClick uses
     * both to choose the submit method.
     */
    Boolean isMemberAlreadyAdded, isMemberofFamily;
    /**
     * First entry of the search result. It supplies the name, the picture path and the user_id for
     * the two methods that attach an existing person.
     */
    JSONObject alreadyEnteredMemberObject;

    // Maps each relation name to its relation id.
    HashMap<String, String> relationsMap;

    /**
     * Flat records from combine_flat_info, in the same order as the sp_flats entries, so a spinner
     * position indexes straight into this array.
     */
    JSONArray jsonArrayFlatsInfo;

    /**
     * Inflates the form, wires every listener and starts the relation request, which chains into
     * the flat request. The view is returned before either response arrives, so both spinners stay
     * empty until then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_add_family_member, container, false);
        try {
            // The stored UserData JSON decides which host activity to cast to. A parse failure, or
            // a host of the other class, throws and is caught, and the title is then left
            // unchanged.
            JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData"));

            if (userObject.getString("type").equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("ADD FAMILY");
            } else {
                ((FamilyUserActivity) getActivity()).setToolTitle("ADD FAMILY");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sp_relation = (Spinner)view.findViewById(R.id.sp_relation);
        sp_flats = (Spinner)view.findViewById(R.id.sp_flats);
        ib_family = (NetworkImageView) view.findViewById(R.id.ib_family);
        // The placeholder is shown at once and also set as the NetworkImageView default, so it
        // stays until a lookup supplies a URL or the camera supplies a photo.
        ib_family.setImageResource(R.mipmap.family);
        ib_family.setDefaultImageResId(R.mipmap.family);
        ib_family.setOnClickListener(this);
        et_name = (EditText)view.findViewById(R.id.et_name);
        et_mobile = (EditText)view.findViewById(R.id.et_mobile);
        rb_female = (RadioButton)view.findViewById(R.id.rb_female);
        rb_male = (RadioButton)view.findViewById(R.id.rb_male);
        btn_dob = (Button)view.findViewById(R.id.btn_dob);
        btn_submit = (Button)view.findViewById(R.id.btn_submit);
        tv_gender = (TextView)view.findViewById(R.id.tv_gender);
        tv_relation = (TextView)view.findViewById(R.id.tv_relation);
        rg_male_female = (RadioGroup)view.findViewById(R.id.rg_gender);
        ag = (Switch)view.findViewById(R.id.switch_ag);
        ig = (Switch)view.findViewById(R.id.switch_ig);
        gpi = (Switch)view.findViewById(R.id.switch_gpi);
        ga = (Switch)view.findViewById(R.id.switch_ga);
        cfg = (Switch)view.findViewById(R.id.switch_cfg);
        ahf = (Switch)view.findViewById(R.id.switch_ahf);
        treatAsHof = (CheckBox)view.findViewById(R.id.hof_check);

        // Each switch listener copies its checked state into one string flag; the six listeners
        // differ only in the field they write.
        ag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    add_guest = "1";
                }else{
                    add_guest = "0";
                }
            }
        });

        ig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    invite_guest = "1";
                }else{
                    invite_guest = "0";
                }
            }
        });

        gpi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    group_invite = "1";
                }else{
                    group_invite = "0";
                }
            }
        });

        ga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    guest_approval = "1";
                }else{
                    guest_approval = "0";
                }
            }
        });

        cfg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    approval_call = "1";
                }else{
                    approval_call = "0";
                }
            }
        });

        ahf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    add_helper_to_flat = "1";
                }else{
                    add_helper_to_flat = "0";
                }
            }
        });

        btn_submit.setOnClickListener(this);
        btn_dob.setOnClickListener(this);
        rl_details = (RelativeLayout)view.findViewById(R.id.rel_details);
        // The mobile field drives the lookup: every edit first discards the previous result, and
        // then a length of exactly ten characters starts a new search.
        et_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Hiding the details and clearing the name on every keystroke keeps an earlier
                // result from staying attached to a number that has since changed.
                rl_details.setVisibility(View.GONE);

                ib_family.setVisibility(View.GONE);

                et_name.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(!editable.toString().equalsIgnoreCase("")) {

                    // Only a length of exactly 10 searches. Typing the tenth digit searches, while
                    // an eleventh digit hides the details again and searches nothing.
                    if (editable.toString().length() == 10) {

                        verifyGuest(et_mobile.getText().toString(), "");
                    }
                }

            }
        });

        btn_search = (ImageButton)view.findViewById(R.id.btn_search);
        ib_phonebook = (ImageButton)view.findViewById(R.id.ib_phonebook);

        ib_phonebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The contact picker is added over this form inside R.id.frame and given the
                // mobile field itself; its back-stack entry lets back navigation return here.
                Fragment newFragment = new ContactFragment(et_mobile);
                ft.add(R.id.frame, newFragment,"contactList");
                ft.addToBackStack("contactList");
                ft.commit();
            }
        });

        myCalendar = Calendar.getInstance();
        whorlView = (WhorlView)view.findViewById(R.id.whorl2);

        // Builds dob for the server and a day-first label for the button. The two use different
        // field orders.
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based
                dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                // Picking 5 March 1990 gives dayOfMonth 5, monthOfYear 2 and year 1990, so dob
                // becomes "1990-3-5" and the button shows "5-3-1990" under its label.
                btn_dob.setText("Selected DOB" + "\n" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        };

        // Reruns the lookup with whatever is typed, without the length check that the text watcher
        // applies.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyGuest(et_mobile.getText().toString(), "");
            }
        });

        // Function of fetching relations options from server and set to dropdown.
        getRelations();

        return view;
    }

    /**
     * Posts search_family_users with the typed number and the signed-in resident's user_id, then
     * reshapes the form from the reply. A match fills in the existing person's name and photo and
     * trims the fields; no match opens the full registration form.
     */
    public void verifyGuest(final String phoneNumber, final String name){
        try {
            StringRequest request = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Verify Guest: ",response);
                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                JSONObject resultJSON = responseJSON.getJSONObject("results");

                                // Any non-empty family_search array counts as a match, and only
                                // its first element is used.
                                if(resultJSON.getJSONArray("family_search").length() > 0){
                                    JSONObject obj = resultJSON.getJSONArray("family_search").getJSONObject(0);
                                    // is_family_member is read as an integer, so any value above
                                    // zero marks the match as already in the family.
                                    isMemberofFamily = obj.getInt("is_family_member") > 0;

                                    Toast.makeText(getActivity(), "Phone Number Found!", Toast.LENGTH_LONG).show();

                                    // Marks the existing-person path for onClick.
                                    // alreadyEnteredMemberObject keeps the match so that its
                                    // user_id can be sent at submit time.
                                    isMemberAlreadyAdded = true;

                                    alreadyEnteredMemberObject = obj;

                                    et_name.setText(alreadyEnteredMemberObject.getString("person_name"));

                                    // The picture URL is IMAGE_BASE_URL with the returned
                                    // picture_path appended. The image listener shows the launcher
                                    // icon while loading and the alert icon on failure.
                                    String url = ResidentSingleton.getInstance().IMAGE_BASE_URL + alreadyEnteredMemberObject.getString("picture_path");

                                    imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
                                    imageLoader.get(url, ImageLoader.getImageListener(ib_family,R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
                                    // setImageUrl also binds the view to that URL, and the
                                    // NetworkImageView shows its default family image until the
                                    // bitmap arrives.
                                    ib_family.setImageUrl(url, imageLoader);
                                    ib_family.setBackgroundColor(getResources().getColor(R.color.transparent));

                                    rl_details.setVisibility(View.VISIBLE);
                                    ib_family.setVisibility(View.VISIBLE);

                                    // Gender and date of birth are hidden for a found person
                                    // because neither attach request sends them.
                                    tv_gender.setVisibility(View.GONE);
                                    btn_dob.setVisibility(View.GONE);

                                    // A person already in the family needs no relation, so the
                                    // relation picker is shown only for a match that is not yet a
                                    // family member.
                                    if (isMemberofFamily) {
                                        tv_relation.setVisibility(View.GONE);
                                        sp_relation.setVisibility(View.GONE);
                                    } else {
                                        tv_relation.setVisibility(View.VISIBLE);
                                        sp_relation.setVisibility(View.VISIBLE);
                                    }


                                    rg_male_female.setVisibility(View.GONE);
                                }
                                else{
                                    // No match: every field is shown, so submitData can register a
                                    // new person.
                                    isMemberAlreadyAdded = false;

                                    rl_details.setVisibility(View.VISIBLE);
                                    ib_family.setVisibility(View.VISIBLE);

                                    tv_gender.setVisibility(View.VISIBLE);
                                    btn_dob.setVisibility(View.VISIBLE);
                                    tv_relation.setVisibility(View.VISIBLE);
                                    sp_relation.setVisibility(View.VISIBLE);
                                    rg_male_female.setVisibility(View.VISIBLE);
                                }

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
                            // Network failures and timeouts only show the Volley error text; the
                            // form and the flags keep their previous state.
                            Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        JSONObject obj = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
                        String residentID = obj.getString("user_id");

                        params.put("method", "search_family_users");
                        params.put("resident_id", residentID);
                        params.put("search_text", phoneNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        params = null;
                    }
                    return params;
                }

                // Declares the body as URL-encoded form data in the params encoding, which is the
                // form Volley writes the getParams map in.
                public String getBodyContentType()
                {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            // Allows 30 seconds per attempt, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            rQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the loading animation and posts relation_dropdown. On success it fills sp_relation
     * and rebuilds relationsMap, and it also starts getFlatsInfo, so flats are requested only
     * after relations arrive.
     */
    public void getRelations(){
        whorlView.setVisibility(View.VISIBLE);
        whorlView.start();

        StringRequest postRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);

                        // Both listeners hide and stop the animation first, so a parse failure
                        // below cannot leave it running; getFlatsInfo then starts it again for its
                        // own request.
                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();

                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            JSONObject resultJSON = responseJSON.getJSONObject("results");


                            JSONObject relations = resultJSON.getJSONObject("relations");

                            Iterator<String> keys= relations.keys();

                            // The flat request starts here, after the relations object has been
                            // read but before the map is built. If results or relations is
                            // missing, the JSONException skips this call and the flat spinner
                            // stays empty.
                            getFlatsInfo();

                            // The server object maps each relation id to a display name, and it is
                            // inverted here so a selected name can be turned back into its id. For
                            // {"3":"Son"} the spinner gets "Son" and relationsMap maps "Son" to
                            // "3".
                            relationsMap = new HashMap<String, String>();

                            ArrayList<String> list = new ArrayList<String>();
                            while(keys.hasNext()){

                                String tempKey = keys.next();
                                // When two ids share a display name, the spinner keeps both
                                // entries but the map keeps only the last id, since put overwrites
                                // the earlier one.
                                relationsMap.put(relations.getString(tempKey), tempKey);
                                list.add(relations.getString(tempKey));
                            }

                            // Spinner order follows the iteration order of the JSON object's keys.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
                            sp_relation.setAdapter(dataAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();

                        Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // No resident id is sent; the relation list depends only on the method name.
                params.put("method", "relation_dropdown");

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        rQueue.add(postRequest);
    }

    /**
     * Posts combine_flat_info for the signed-in resident, stores the returned flats_data array and
     * fills sp_flats with each record's option_name in array order.
     */
    public void getFlatsInfo() {
        whorlView.setVisibility(View.VISIBLE);
        whorlView.start();

        StringRequest postRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);

                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();

                        try {
                            JSONObject responseObject = new JSONObject(response);
                            JSONObject resultJSON = responseObject.getJSONObject("results");

                            // The array is stored before the loop, so a record that lacks
                            // option_name still leaves the full array in place, while the spinner
                            // is not updated.
                            jsonArrayFlatsInfo = resultJSON.getJSONArray("flats_data");

                            ArrayList<String> flatNames = new ArrayList<>();
                            for(int i = 0; i < jsonArrayFlatsInfo.length(); i++){
                                JSONObject flatInnerJSON = jsonArrayFlatsInfo.getJSONObject(i);
                                flatNames.add(flatInnerJSON.getString("option_name"));
                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, flatNames);
                            sp_flats.setAdapter(dataAdapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();

                        Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();

                // If UserData cannot be parsed or has no user_id, the catch blocks fall through to
                // the final null return, and the POST is sent with no form body.
                String userObjectString = ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
                JSONObject userObject = null;
                try {
                    userObject = new JSONObject(userObjectString);

                    String residentID = userObject.getString("user_id");
                    params.put("method", "combine_flat_info");
                    params.put("resident_id", residentID);

                    return params;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;


            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        rQueue.add(postRequest);
    }

    /**
     * Routes the three registered views by id: the photo opens the camera, the date button opens
     * the picker and submit chooses a request.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ib_family) {
            // Starts the system camera without an output location, so the result comes back as a
            // small bitmap in the intent extras.
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePicture, IMAGE_PICK_CODE);
        } else if(view.getId() == R.id.btn_dob) {

            // The picker opens on myCalendar's date, which is fixed when the view is created, and
            // reports the choice through the date listener.
            new DatePickerDialog(getActivity(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();

        } else if(view.getId() == R.id.btn_submit) {

            // A match that is already family goes to assign_another_flat, a match that is not
            // family goes to assign_flat_Toresident, and no match goes to register_family.
            if(isMemberAlreadyAdded) {
                if(isMemberofFamily) {
                    addFlattoFamily();
                } else {
                    addtoFamilyandFlat();
                }
            } else {
                submitData();
            }

        }
    }

    /**
     * Attaches an existing person who is not yet family to the selected flat with a relation. It
     * posts assign_flat_Toresident with both the signed-in resident's id and the found person's
     * id.
     */
    public void addtoFamilyandFlat() {

        // The relation id comes from the spinner's label at tap time, before the request is built.
        final String relation = relationsMap.get(sp_relation.getSelectedItem().toString());


        try {
            StringRequest request = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);

                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                JSONObject resultJSON = responseJSON.getJSONObject("results");

                                // An error key in results takes priority. Otherwise message is
                                // shown as a toast and in the success dialog, and a missing
                                // message throws, so neither is shown.
                                if(resultJSON.has("error")) {
                                    Toast.makeText(getActivity(),resultJSON.getString("error"),Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(),resultJSON.getString("message"),Toast.LENGTH_LONG).show();
                                    showSuccessDialog("Success", resultJSON.getString("message"));
                                }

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
                            Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // The spinner position indexes jsonArrayFlatsInfo. With nothing selected
                        // the position is -1, getJSONObject throws, and the catch turns that into
                        // a null map.
                        JSONObject selectedFlat = jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());

                        String residentID = "";
                        String residentIDToBeAdded = "";


                        JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData"));
                        residentID = userObject.getString("user_id");

                        // The person being added is identified by the lookup match's user_id, not
                        // by anything typed.
                        residentIDToBeAdded = alreadyEnteredMemberObject.getString("user_id");


                        // This method takes the flat's society_id, tower_id and flat_id as
                        // separate values, while register_family takes a single option_value.
                        params.put("method", "assign_flat_Toresident");
                        params.put("resident_id", residentID);
                        params.put("resident_id_who_going_to_add", residentIDToBeAdded);
                        params.put("society_id", selectedFlat.getString("society_id"));
                        params.put("tower_ids", selectedFlat.getString("tower_id"));
                        params.put("flat_ids", selectedFlat.getString("flat_id"));
                        params.put("relation", relation);
                        // Flat access goes out as "f" on every submit path of this form.
                        params.put("flat_access", "f");
                        // The flags and the checkbox are read when Volley builds the body, so they
                        // reflect the form at that moment rather than at the tap.
                        params.put("add_guest", add_guest);
                        params.put("invite_guest", invite_guest);
                        params.put("group_invite", group_invite);
                        params.put("guest_approval", guest_approval);
                        params.put("approval_call", approval_call);
                        params.put("add_helper_to_flat", add_helper_to_flat);

                        if(treatAsHof.isChecked()){
                            params.put("treat_as_hof", "1");
                        }else{
                            params.put("treat_as_hof", "0");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure above drops the whole map, so the request still goes out,
                        // but without form fields.
                        params = null;
                    }
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            rQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a new person. It collects the typed fields, the selected relation and flat, and
     * the optional photo before building the request, then posts register_family with a longer
     * timeout.
     */
    public void submitData(){

        try {
            String name = et_name.getText().toString();
            String phone = et_mobile.getText().toString();
            // Gender is "m" only when the male button is checked; with neither button checked it
            // becomes "f".
            String gender = rb_male.isChecked() ? "m" : "f";
            String relation = relationsMap.get(sp_relation.getSelectedItem().toString());

            // Read outside the request, so a missing flat selection or flat list throws here and
            // is caught below before anything is sent.
            JSONObject selectedFlat = jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
            // register_family takes the flat as the record's option_value rather than as separate
            // ids.
            String flatsIDS = selectedFlat.getString("option_value");

            JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData"));
            String residentID = userObject.getString("user_id");

            // With no camera photo, the image parameter is sent as an empty string rather than
            // left out.
            String imageToBeSent = "";

            if(selectedPhoto != null) {
                imageToBeSent = ImageUtil.convert(selectedPhoto);
            }

            // Copied into a final local because the anonymous request class reads it.
            final String finalImageToBeSent = imageToBeSent;

            StringRequest request = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Submit Data: ",response);
                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                JSONObject resultJSON = responseJSON.getJSONObject("results");

                                // Success here needs an explicit success key; a results object
                                // with neither key shows nothing.
                                if(resultJSON.has("error")) {
                                    Toast.makeText(getActivity(),resultJSON.getString("error"),Toast.LENGTH_LONG).show();
                                } else if(resultJSON.has("success")) {
                                    Toast.makeText(getActivity(),resultJSON.getString("message"),Toast.LENGTH_LONG).show();
                                    showSuccessDialog("Success", resultJSON.getString("message"));
                                }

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
                            Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Name, phone, gender, relation, flat and image were captured before the
                        // request was built. The switch flags, dob and the checkbox are read from
                        // fields only when Volley builds the body.
                        params.put("method", "register_family");
                        params.put("resident_id", residentID);
                        params.put("name", name);
                        params.put("mobile", phone);
                        params.put("gender", gender);
                        params.put("relation", relation);
                        params.put("dob", dob);
                        params.put("flatsids", flatsIDS);
                        params.put("flat_access", "f");
                        params.put("image", finalImageToBeSent);
                        params.put("add_guest", add_guest);
                        params.put("invite_guest", invite_guest);
                        params.put("group_invite", group_invite);
                        params.put("guest_approval", guest_approval);
                        params.put("approval_call", approval_call);
                        params.put("add_helper_to_flat", add_helper_to_flat);

                        if(treatAsHof.isChecked()){
                            params.put("treat_as_hof", "1");
                        }else{
                            params.put("treat_as_hof", "0");
                        }

                    } catch (Exception e) {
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

            // Allows 100 seconds per attempt, instead of the 30 used by the other requests, with
            // the default retries and backoff.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    100000,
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

    /**
     * Gives an existing family member access to one more flat by posting assign_another_flat with
     * the selected flat's ids and the same permission flags.
     */
    public void addFlattoFamily() {

        final String relation = relationsMap.get(sp_relation.getSelectedItem().toString());

        try {
            StringRequest request = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                JSONObject resultJSON = responseJSON.getJSONObject("results");

                                if(resultJSON.has("error")) {
                                    Toast.makeText(getActivity(),resultJSON.getString("error"),Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(),resultJSON.getString("message"),Toast.LENGTH_LONG).show();
                                    showSuccessDialog("Success", resultJSON.getString("message"));
                                }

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
                            Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        JSONObject selectedFlat = jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());

                        String residentID = "";

                        JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData"));
                        residentID = userObject.getString("user_id");

                        params.put("method", "assign_another_flat");
                        // Here resident_id names the matched person, who receives the extra flat.
                        params.put("resident_id", alreadyEnteredMemberObject.getString("user_id"));
                        params.put("society_id", selectedFlat.getString("society_id"));
                        params.put("tower_ids", selectedFlat.getString("tower_id"));
                        params.put("flat_ids", selectedFlat.getString("flat_id"));
                        params.put("flat_access", "f");
                        params.put("add_guest", add_guest);
                        params.put("invite_guest", invite_guest);
                        params.put("group_invite", group_invite);
                        params.put("guest_approval", guest_approval);
                        params.put("approval_call", approval_call);
                        params.put("add_helper_to_flat", add_helper_to_flat);

                        if(treatAsHof.isChecked()){
                            params.put("treat_as_hof", "1");
                        }else{
                            params.put("treat_as_hof", "0");
                        }

                    } catch (Exception e) {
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

            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue rQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            rQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three submit paths show this after a reported success. OK leaves the form, and Add
     * Another resets it in place.
     */
    public void showSuccessDialog(String title, String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK pops the fragment manager's most recent back-stack entry.
                getFragmentManager().popBackStack();
            }
        });

        // Clears the form so another member can be added
        alertDialog.setNegativeButton("Add Another", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                et_name.setText("");
                // Clearing the mobile field fires the text watcher, which hides the details
                // section and the photo view until a new number is looked up.
                et_mobile.setText("");
                btn_dob.setText("Select DOB");
                selectedPhoto = null;
                ib_family.setDefaultImageResId(R.mipmap.family);
                dob = "";
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Accepts only a successful camera result for IMAGE_PICK_CODE and keeps the returned thumbnail
     * for display and upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == IMAGE_PICK_CODE && resultCode == Activity.RESULT_OK) {
            // The camera returns its thumbnail under the "data" extra. A cancelled capture fails
            // the result check above and keeps the previous photo.
            selectedPhoto = (Bitmap) data.getExtras().get("data");

            ib_family.setImageBitmap(selectedPhoto);
            // Also set as the NetworkImageView default, so the photo stays when the view falls
            // back to its default image.
            ib_family.setDefaultImageBitmap(selectedPhoto);
        }
    }
}
