/*
 * Lets a logged-in user invite a guest: it loads the user's flats into a spinner, looks up a phone
 * number on the server, collects entry type, dates and time through pickers, and posts an
 * invitation. getGuestFromPhoneNumber sets guestObject, createPhone and isGuestFoundinSystem, and
 * the invite button reads that flag to choose between postRequest, which sends the known guest's
 * id, and createAndPostRequest, which sends a typed name and createPhone. Every call is a
 * form-encoded Volley POST, and whorlView is shown while most of them are pending. Button labels
 * double as state: a date or time is sent exactly as shown, and the checks compare labels with
 * their placeholder text.
 */
package galvivio.com.resident;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleInviteFragment extends Fragment {
    /**
     * Holds the userdata or user_info object from the last lookup that found a guest. postRequest
     * reads its user_id, person_name and mobile_no keys.
     */
    JSONObject guestObject;
    /**
     * jsonArrayFlatsInfo is filled by getFlatsInfo in the same order as the spinner rows, so a
     * spinner position is also an index into it.
     */
    JSONArray jsonArrayFlatsInfo, jsonArrayGuests;
    RadioButton rl_single, rl_multiple, rl_in;
    Spinner sp_flats;
    EditText tv_guestName;
    TextView tv_guestPhone;
    EditText et_phone;
    /**
     * createPhone is set only when a lookup reports the number as unknown, and
     * createAndPostRequest sends nothing while it is null. createName is copied from the name
     * field when the invite is tapped.
     */
    String createName, createPhone;
    /**
     * Holds the camera thumbnail received in onActivityResult. It stays null until a photo is
     * taken.
     */
    Bitmap selectedPhoto = null;
    /**
     * Starts false, so an invite made before any successful lookup goes down the new-guest path.
     */
    Boolean isGuestFoundinSystem = false;
    WhorlView whorlView;
    private ImageLoader imageLoader;
    NetworkImageView imageView;
    Button btn_from, btn_to, btn_time;
    Button btn_invite;
    ImageButton ib_contacts, ib_search;
    /**
     * isResident picks the endpoint and method name for both invite requests. The defaults here
     * mean the resident endpoint.
     */
    Boolean isResident = true, isFamily = false;

    
    /**
     * With the defaults set here, onCreateView still overrides both flags from the arguments when
     * arguments exist.
     */
    public SingleInviteFragment() {
        isResident = true;
        isFamily = false;
    }

    /**
     * Android recreates fragments with the no-argument constructor, so the flags are also kept in
     * the arguments, which onCreateView reads back.
     */
    public SingleInviteFragment(Boolean isFamily, Boolean isResident) {
        this.isResident = isResident;
        this.isFamily = isFamily;
        Bundle args = new Bundle();
        args.putBoolean("isFamily", isFamily);
        args.putBoolean("isResident", isResident);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_invite, container, false);
        // Arguments take precedence over the constructor fields, so a recreated fragment keeps its
        // flags. A missing key reads as false.
        if (getArguments() != null) {
            isFamily = getArguments().getBoolean("isFamily");
            isResident = getArguments().getBoolean("isResident");
        }
        try {
            // The stored user JSON's "type" decides which host activity sets the toolbar title.
            // Any parse failure or wrong cast is caught and logged, and the form still builds with
            // the title unchanged.
            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
            JSONObject userObject = new JSONObject(userInfo);
            if (userObject.getString("type").equalsIgnoreCase("resident")) {
                ((UserActivity) getActivity()).setToolTitle("Invite Guest");
            } else if (userObject.getString("type").equalsIgnoreCase("family")) {
                ((FamilyUserActivity) getActivity()).setToolTitle("Invite Guest");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These three radio buttons drive btn_to's visibility and the entry_type code sent with an
        // invite.
        rl_single = (RadioButton) view.findViewById(R.id.rl_single);
        rl_multiple = (RadioButton) view.findViewById(R.id.rl_multiple);
        rl_in = (RadioButton) view.findViewById(R.id.rl_in);

        tv_guestName = (EditText) view.findViewById(R.id.tv_guestName);
        tv_guestPhone = (TextView) view.findViewById(R.id.tv_guestPhone);
        sp_flats = (Spinner) view.findViewById(R.id.sp_flats);
        whorlView = (WhorlView) view.findViewById(R.id.whorl2);
        imageView = (NetworkImageView) view.findViewById(R.id.iv_user);
        btn_from = (Button) view.findViewById(R.id.btn_date_from);
        btn_to = (Button) view.findViewById(R.id.btn_date_to);
        btn_time = (Button) view.findViewById(R.id.btn_time);
        btn_time = (Button) view.findViewById(R.id.btn_time);

        btn_invite = (Button) view.findViewById(R.id.btn_invite);
        ib_contacts = (ImageButton) view.findViewById(R.id.ib_contacts);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        // A lookup fires only when the text is exactly 10 characters long, so typing "1234567890"
        // triggers one, while an 11th character does not. Setting et_phone from code also passes
        // through here.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equalsIgnoreCase("")) {
                    if (s.toString().length() == 10) {
                        getGuestFromPhoneNumber();
                        Log.i("Front Number is: ", s.toString());
                    }
                }
            }
        });
        // Runs the same lookup on demand. The lookup rejects anything shorter than 10 characters
        // with a toast.
        ib_search = (ImageButton) view.findViewById(R.id.ib_search);
        ib_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGuestFromPhoneNumber();
            }
        });
        // Only multiple entry shows the end-date button. Each listener acts only on becoming
        // checked (b true) and ignores the unchecked callback that fires for the option just left.
        rl_single.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btn_to.setVisibility(View.GONE);
                }
            }
        });
        rl_in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btn_to.setVisibility(View.GONE);
                }
            }
        });
        rl_multiple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btn_to.setVisibility(View.VISIBLE);
                }
            }
        });
        // Adds ContactFragment over this one in R.id.frame and puts it on the back stack. Because
        // it is added rather than replaced, this form keeps its views, and back returns to it.
        ib_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ContactFragment newFragment = new ContactFragment(et_phone);
                ft.add(R.id.frame, newFragment, "contactList");
                ft.addToBackStack("contactList");
                ft.commit();

            }
        });
        // The picker opens at today's date. The chosen date is written into the button as
        // yyyy-MM-dd, and that label is the from_date sent later.
        btn_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar newCalendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // newDate starts at the current instant; set() changes only the date, and
                        // the formatter drops the time of day. Both the picker and Calendar count
                        // months from 0, so no adjustment is needed.
                        Calendar newDate = Calendar.getInstance();

                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        newDate.set(year, monthOfYear, dayOfMonth);
                        btn_from.setText(dateFormatter.format(newDate.getTime()));
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // The picker opens at the current hour and minute in 12-hour mode (the final false
        // argument). The label it writes becomes the time parameter.
        btn_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        try {
                            // The picker gives 24-hour values without padding. "14:5" parses as
                            // 14:05 and is shown as "02:05 PM", with English AM/PM markers and
                            // digits, as the server reads them.
                            String _24HourTime = selectedHour + ":" + selectedMinute;
                            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            Date _24HourDt = _24HourSDF.parse(_24HourTime);
                            System.out.println(_24HourDt);
                            System.out.println(_12HourSDF.format(_24HourDt));
                            btn_time.setText(_12HourSDF.format(_24HourDt));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        // Same as the from-date picker, but writes btn_to. Only multiple entry shows this button
        // or reads its label.
        btn_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar newCalendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        newDate.set(year, monthOfYear, dayOfMonth);
                        btn_to.setText(dateFormatter.format(newDate.getTime()));
                    }
                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        btn_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isGuestFoundinSystem becomes true only when a users_info lookup returns a
                // non-empty userdata object, and false when it says verified false or returns a
                // user_info array. Any other reply leaves the previous value, so the path taken
                // here follows the last lookup that matched one of those shapes.
                if (isGuestFoundinSystem) {
                    postRequest();
                } else {
                    createAndPostRequest();
                }
            }
        });
        // Flats are requested every time the view is created. The spinner stays empty until the
        // reply arrives.
        getFlatsInfo();
        return view;
    }

    /**
     * Posts method combine_flat_info with the stored user_id and fills the spinner with each
     * flat's option_name. The array is kept so a spinner position can later be mapped to that
     * flat's option_value.
     */
    public void getFlatsInfo() {
        whorlView.setVisibility(View.VISIBLE);
        whorlView.start();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, (ResidentSingleton.getInstance().BASE_URL_RESIDENT),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();
                        try {
                            // Expects results.flats_data as an array of objects with option_name.
                            // A missing key throws, is logged, and leaves the spinner empty. The
                            // invite checks then stop at "Select Flat", because an empty spinner
                            // reports position -1.
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                            jsonArrayFlatsInfo = jsonObject.getJSONArray("flats_data");

                            ArrayList<String> flatNames = new ArrayList<>();
                            for (int i = 0; i < jsonArrayFlatsInfo.length(); i++) {
                                flatNames.add(jsonArrayFlatsInfo.getJSONObject(i).getString("option_name"));
                            }
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_dropdown_item, flatNames);
                            sp_flats.setAdapter(arrayAdapter);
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
                        // After the fragment is detached getActivity returns null, so the handler
                        // returns before touching the UI.
                        if (getActivity() == null) return;
                        whorlView.setVisibility(View.GONE);
                        whorlView.stop();
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // Volley calls this when it builds the body, after getFlatsInfo has returned. When the
            // stored user data can't be read it returns null, and Volley then sends no body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                try {
                    String residentID = new JSONObject(userInfo).getString("user_id");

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

            // Declares a form body in Volley's params encoding, which matches how the map is
            // encoded.
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // Sets a 100000 ms first timeout with Volley's default retry count and backoff multiplier.
        // With those defaults of one retry and multiplier 1, the retry waits up to 200000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call goes to the app's one RequestQueue.
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a non-cancelable list of the device contacts. Tapping a row fills the name and phone
     * views and et_phone, then runs the server lookup. The dialog buttons only close it, and OK
     * also logs the names whose flags are set.
     */
    public void showPhoneBook() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayList<HashMap<String, String>> contactsArray = ResidentSingleton.getInstance().GetContactsIntoArrayList(getActivity());
        final ArrayList<String> contactList = new ArrayList<String>();
        // One flag per contact, in the same index order as contactsArray. Every flag starts false.
        final boolean[] checkedContacts = new boolean[contactsArray.size()];
        for (int i = 0; i < contactsArray.size(); i++) {
            HashMap<String, String> singleContact = contactsArray.get(i);
            // Each row shows the name and number on two lines. A row's position matches its index
            // in contactsArray, so which picks the same contact.
            String contact = singleContact.get("Name") + "\n" + singleContact.get("PhoneNumber");
            contactList.add(contact);
            checkedContacts[i] = false;
        }
        String[] allContacts = new String[contactsArray.size()];
        builder.setItems(contactList.toArray(allContacts), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = contactList.get(which);
                tv_guestName.setText(contactsArray.get(which).get("Name"));
                // Only spaces are removed, so "12 345" becomes "12345", but other separators such
                // as '-' remain.
                String number = contactsArray.get(which).get("PhoneNumber").replace(" ", "");
                tv_guestPhone.setText(number);
                // This setText also reaches the TextWatcher, which starts its own lookup when the
                // number is exactly 10 characters.
                et_phone.setText(number);
                getGuestFromPhoneNumber();
            }
        });

        // Because the dialog can't be cancelled, only a row tap or one of the three buttons closes
        // it.
        builder.setCancelable(false);
        builder.setTitle("Select Contact");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < checkedContacts.length; i++) {
                            boolean checked = checkedContacts[i];
                            if (checked) {
                                Log.d("SELECTED", contactsArray.get(i).get("Name"));
                            }
                        }
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Set the neutral/cancel button click listener
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts invite_guest_search with the stored user_id and the given number. A non-empty
     * user_info object fills guestObject, the labels and the photo, and a user_info array records
     * the number as createPhone. Unlike getGuestFromPhoneNumber, it neither changes
     * isGuestFoundinSystem nor shows progress.
     */
    public void verifyGuest(final String phoneNumber) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, (ResidentSingleton.getInstance().BASE_URL_RESIDENT),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            try {
                                JSONObject json = new JSONObject(response).getJSONObject("results");
                                // get() throws when user_info is absent. The exception is logged
                                // and nothing on screen changes.
                                if (json.get("user_info") instanceof JSONObject) {
                                    if (json.getJSONObject("user_info").length() > 0) {
                                        guestObject = json.getJSONObject("user_info");
                                        // The two-argument fromHtml exists only from API 24 (N),
                                        // so older devices use the one-argument form. Both render
                                        // the bold label.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> " + guestObject.getString("person_name"), Html.FROM_HTML_MODE_LEGACY));
                                            tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> " + guestObject.getString("mobile_no"), Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> " + guestObject.getString("person_name")));
                                            tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> " + guestObject.getString("mobile_no")));
                                        }
                                        // The photo URL is IMAGE_BASE_URL followed by
                                        // picture_path. The listener shows ic_launcher while
                                        // loading and ic_dialog_alert on failure, and setImageUrl
                                        // then binds the view to the same URL.
                                        String url = ResidentSingleton.getInstance().IMAGE_BASE_URL + guestObject.getString("picture_path");
                                        imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
                                        imageLoader
                                                .get(url,
                                                        ImageLoader.getImageListener(imageView,
                                                            R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));

                                        imageView.setImageUrl(url, imageLoader);
                                    } else if (json.has("error")) {
                                        Toast.makeText(getActivity(), "User Not found.Please register first!", Toast.LENGTH_LONG).show();
                                    }
                                } else if (json.get("user_info") instanceof JSONArray) {
                                    createPhone = phoneNumber;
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
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                        String residentID = new JSONObject(userInfo).getString("user_id");

                        params.put("method", "invite_guest_search");
                        params.put("resident_id", residentID);
                        params.put("mobile_no", phoneNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        params = null;
                    }
                    return params;
                }

                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends method users_info with the number typed in et_phone. The reply decides whether the
     * invite goes out for a known guest or a new one, and the flag and fields it sets are read
     * later by the invite button.
     */
    public void getGuestFromPhoneNumber() {
        final String phoneNumber = et_phone.getText().toString();
        // "12345" gets a toast, while "1234567890" and longer strings pass. Characters are not
        // checked to be digits.
        if (!phoneNumber.equalsIgnoreCase("") && phoneNumber.length() >= 10) {
            try {
                whorlView.setVisibility(View.VISIBLE);
                whorlView.start();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, (ResidentSingleton.getInstance().BASE_URL_RESIDENT),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("RESULT", response);
                                whorlView.setVisibility(View.GONE);
                                whorlView.stop();
                                try {
                                    JSONObject json = new JSONObject(response).getJSONObject("results");
                                    // getString turns a JSON boolean false into "false", so a
                                    // boolean or a string both match this check.
                                    if (json.has("verified")) {
                                        if (json.getString("verified").equalsIgnoreCase("false")) {
                                            tv_guestName.setText("");
                                            tv_guestPhone.setText(phoneNumber);
                                            createPhone = phoneNumber;
                                            isGuestFoundinSystem = false;
                                            imageView.setImageResource(R.mipmap.ic_launcher);
                                            imageView.setDefaultImageResId(R.mipmap.ic_launcher);
                                            // Tapping the photo opens the camera with request code
                                            // 1003, which onActivityResult handles.
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                    startActivityForResult(takePicture, 1003);
                                                }
                                            });
                                        }
                                    }
                                    // This check runs after the verified block, on the same reply.
                                    // If a reply has verified false and a non-empty userdata
                                    // object, the flag ends true.
                                    if (json.has("userdata") && json.get("userdata") instanceof JSONObject) {
                                        if (json.getJSONObject("userdata").length() > 0) {
                                            guestObject = json.getJSONObject("userdata");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // The name is shown without a label here, so the
                                                // name field holds only the guest's name.
                                                tv_guestName.setText(Html.fromHtml(guestObject.getString("person_name"), Html.FROM_HTML_MODE_LEGACY));
                                                tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> " + guestObject.getString("mobile_no"), Html.FROM_HTML_MODE_LEGACY));
                                            } else {
                                                tv_guestName.setText(Html.fromHtml(guestObject.getString("person_name")));
                                                tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> " + guestObject.getString("mobile_no")));
                                            }
                                            String url = ResidentSingleton.getInstance().IMAGE_BASE_URL + guestObject.getString("picture_path");
                                            imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
                                            imageLoader
                                                    .get(url,
                                                            ImageLoader.getImageListener(imageView,
                                                                    R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));

                                            imageView.setImageUrl(url, imageLoader);
                                            // A transparent background lets the loaded photo show
                                            // without the placeholder backdrop.
                                            imageView.setBackgroundColor(getResources().getColor(R.color.transparent));
                                            isGuestFoundinSystem = true;
                                        } else if (json.has("error")) {
                                            Toast.makeText(getActivity(), "User Not found.Please register first!", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (json.has("user_info") && json.get("user_info") instanceof JSONArray) {
                                        createPhone = phoneNumber;
                                        isGuestFoundinSystem = false;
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
                                // The detached check comes first, so a detached fragment leaves
                                // whorlView spinning.
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_LONG).show();
                                whorlView.setVisibility(View.GONE);
                                whorlView.stop();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        try {
                            String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                            // The user_id value is not sent. If the stored user data can't be
                            // parsed, the map becomes null and the request goes out with no body.
                            new JSONObject(userInfo).getString("user_id");

                            params.put("method", "users_info");
                            params.put("mobile_no", phoneNumber);
                        } catch (Exception e) {
                            e.printStackTrace();
                            params = null;
                        }
                        return params;
                    }

                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
                requestQueue.add(stringRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Enter Correct Phone Number", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order and the first failure shows its toast, after which nothing is sent. The
     * picker checks rely on each button still showing its placeholder, "DATE FROM", "DATE TO" or
     * "TIME", compared case-insensitively, until a picker replaces it.
     */
    public void createAndPostRequest() {
        if (!rl_in.isChecked() && !rl_multiple.isChecked() && !rl_single.isChecked()) {
            Toast.makeText(getActivity(), "Select Entry Type", Toast.LENGTH_LONG).show();
        } else if (btn_from.getText().toString().equalsIgnoreCase("DATE FROM")) {
            Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
        } else if (rl_multiple.isChecked() && btn_to.getText().toString().equalsIgnoreCase("DATE TO")) {
            Toast.makeText(getActivity(), "Select To Date", Toast.LENGTH_LONG).show();
        } else if (btn_time.getText().toString().equalsIgnoreCase("TIME")) {
            Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();
        } else if (tv_guestName.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Enter Guest Name", Toast.LENGTH_LONG).show();
        } else if (createPhone == null) {
            Toast.makeText(getActivity(), "Enter Correct Phone Number", Toast.LENGTH_LONG).show();
        } else if (sp_flats.getSelectedItemPosition() < 0) {
            Toast.makeText(getActivity(), "Select Flat", Toast.LENGTH_LONG).show();
        } else {
            // The name is captured now, because getParams runs later on Volley's side and reads
            // createName rather than the field.
            createName = tv_guestName.getText().toString();
            whorlView.setVisibility(View.VISIBLE);
            whorlView.start();
            String baseURL = "";
            // The family endpoint is paired with the method family_create_invite_guest in
            // getParams.
            if (isResident) {
                baseURL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
            } else {
                baseURL = ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST, baseURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("RESULT", response);
                    whorlView.setVisibility(View.GONE);
                    whorlView.stop();
                    try {
                        JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                        // The status is compared as a string, so a boolean true or "true" both
                        // count. On success the fragment is popped at once.
                        if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                            Toast.makeText(getActivity(), "SUCCESS" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            getFragmentManager().popBackStackImmediate();
                        } else
                            Toast.makeText(getActivity(), "ERROR:" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) return;
                    whorlView.setVisibility(View.GONE);
                    whorlView.stop();
                    Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Entry codes are s, m and i. Both dates start from btn_from and only m reads
                    // btn_to, so a single entry on date D sends from_date=D and to_date=D.
                    String entryType = "";
                    String fromDate = btn_from.getText().toString();
                    String toDate = btn_from.getText().toString();
                    String time = btn_time.getText().toString();
                    if (rl_single.isChecked()) {
                        entryType = "s";
                    } else if (rl_multiple.isChecked()) {
                        entryType = "m";
                        fromDate = btn_from.getText().toString();
                        toDate = btn_to.getText().toString();
                        time = btn_time.getText().toString();
                    } else if (rl_in.isChecked()) {
                        entryType = "i";
                    }
                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    try {
                        // The spinner position indexes jsonArrayFlatsInfo directly because the
                        // adapter was built from that array in the same order; the checks above
                        // send nothing until a flat is selected.
                        JSONObject tempFlat = jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
                        String residentID = new JSONObject(userInfo).getString("user_id");

                        if (isResident) {
                            params.put("method", "create_invite_guest");
                        } else {
                            params.put("method", "family_create_invite_guest");
                        }
                        params.put("resident_id", residentID);
                        params.put("name", createName);
                        // Spaces are removed again before sending, so "12 345" goes out as
                        // "12345".
                        params.put("mobile_no", createPhone.replace(" ", ""));
                        params.put("entry_type", entryType);
                        params.put("from_date", fromDate);
                        params.put("to_date", toDate);
                        params.put("time", time);
                        // The server receives the flat's option_value, not the option_name shown
                        // in the spinner.
                        params.put("flatsids", tempFlat.getString("option_value"));
                        Log.d("Params", params.toString());
                        return params;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A null map means Volley sends the POST with no body.
                    return null;
                }

                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // Same timeout and retry settings as the flats request.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        }
    }

    public void postRequest() {
        // Same checks as createAndPostRequest, minus the guest name and number, which come from
        // guestObject here.
        if (!rl_in.isChecked() && !rl_multiple.isChecked() && !rl_single.isChecked()) {
            Toast.makeText(getActivity(), "Select Entry Type", Toast.LENGTH_LONG).show();
        } else if (btn_from.getText().toString().equalsIgnoreCase("DATE FROM")) {
            Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
        } else if (rl_multiple.isChecked() && btn_to.getText().toString().equalsIgnoreCase("DATE TO")) {
            Toast.makeText(getActivity(), "Select To Date", Toast.LENGTH_LONG).show();
        } else if (btn_time.getText().toString().equalsIgnoreCase("TIME")) {
            Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();
        } else if (sp_flats.getSelectedItemPosition() < 0) {
            Toast.makeText(getActivity(), "Select Flat", Toast.LENGTH_LONG).show();
        } else {
            whorlView.setVisibility(View.VISIBLE);
            whorlView.start();
            String baseURL = "";
            if (isResident) {
                baseURL = ResidentSingleton.getInstance().BASE_URL_RESIDENT;
            } else {
                baseURL = ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST, (baseURL),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("RESULT", response);
                            whorlView.setVisibility(View.GONE);
                            whorlView.stop();
                            try {
                                JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                                // org.json's getBoolean accepts a boolean or the strings "true"
                                // and "false". Any other value throws, is logged, and shows no
                                // message.
                                if (jsonObject.getBoolean("status")) {
                                    showAlert(jsonObject);
                                } else
                                    Toast.makeText(getActivity(), "ERROR:" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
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
                            if (getActivity() == null) return;
                            whorlView.setVisibility(View.GONE);
                            whorlView.stop();
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    String entryType = "";
                    String fromDate = btn_from.getText().toString();
                    // As in createAndPostRequest, to_date equals from_date unless multiple entry
                    // is chosen.
                    String toDate = btn_from.getText().toString();
                    String time = btn_time.getText().toString();
                    if (rl_single.isChecked()) {
                        entryType = "s";
                    } else if (rl_multiple.isChecked()) {
                        entryType = "m";
                        fromDate = btn_from.getText().toString();
                        toDate = btn_to.getText().toString();
                        time = btn_time.getText().toString();
                    } else if (rl_in.isChecked()) {
                        entryType = "i";
                    }
                    String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                    try {
                        JSONObject tempFlat = jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
                        // The user's own name comes from stored data, and the guest fields come
                        // from guestObject. A missing key throws, so the map is null and no body
                        // is sent.
                        JSONObject userObject = new JSONObject(userInfo);
                        String residentID = userObject.getString("user_id");

                        // The same method name is sent whichever base URL isResident selected.
                        params.put("method", "old_user_invite_as_guest");
                        params.put("resident_id", residentID);
                        params.put("resident_name", userObject.getString("person_name"));
                        params.put("guest_id", guestObject.getString("user_id"));
                        params.put("guest_name", guestObject.getString("person_name"));
                        params.put("guest_number", guestObject.getString("mobile_no"));
                        params.put("entry_type", entryType);
                        params.put("from_date", fromDate);
                        params.put("to_date", toDate);
                        params.put("time", time);
                        params.put("flatsids", tempFlat.getString("option_value"));
                        return params;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Shows the server's message in a dialog and pops the fragment straight away. The dialog
     * belongs to the activity, so it stays visible after the pop.
     */
    public void showAlert(JSONObject jsonObject) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Success");
            // Concatenating with "" turns the message into a plain string.
            alertDialog.setMessage("" + jsonObject.getString("message"));
            alertDialog.setPositiveButton("Ok", null);
            alertDialog.show();
            getFragmentManager().popBackStackImmediate();
        } catch (Exception ae) {
            ae.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request started from the photo tap is handled here. Other codes and a
        // cancelled capture leave the current image as it is.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                // ACTION_IMAGE_CAPTURE was started without an output location, so the photo
                // arrives as a thumbnail bitmap in the "data" extra.
                selectedPhoto = (Bitmap) data.getExtras().get("data");
                imageView.setImageBitmap(selectedPhoto);
                // Setting it as the default bitmap lets the NetworkImageView fall back to it when
                // it has no URL to load.
                imageView.setDefaultImageBitmap(selectedPhoto);
            }
        }
    }
}
