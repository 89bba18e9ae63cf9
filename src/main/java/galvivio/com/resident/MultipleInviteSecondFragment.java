/*
 * Collects guests for a group invite and posts them, together with event details gathered earlier,
 * to the resident server. When the view is built, getAddedGuests fetches the resident's saved
 * guests into a searchable multi-select spinner, and its listener keeps selectedGuestPhones in
 * step with the selection. The add button opens a dialog that appends {"Name","Phone"} objects to
 * selectedContactsArray and redraws a swipe-to-remove list from that array. The submit button runs
 * createEvent, which requires at least one guest from either source before submitEventDetails
 * sends everything. The event details arrive as a JSONObject through the constructor and the
 * fragment arguments.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleInviteSecondFragment extends Fragment {

    /**
     * Filled from the server's resident_guest list. Each item carries the whole guest JSONObject
     * so its phone_number can be read back on selection.
     */
    MultiSpinnerSearch searchSpinner;
    SwipeMenuListView lv_manual_contacts;

    /**
     * adapter and values are rebuilt from selectedContactsArray after every add or removal, so row
     * positions always match array indices.
     */
    ArrayAdapter<String> adapter;

    String[] values;

    /**
     * Manually added guests as {"Name","Phone"} objects; empty means no manual guests.
     */
    JSONArray selectedContactsArray = new JSONArray();
    /**
     * Comma-prefixed phones of the spinner guests currently selected. For example, selecting
     * guests with phones 555 and 777 gives ",555,777". It is empty when none are selected.
     */
    String selectedGuestPhones = "";

    /**
     * Expected to hold event_flat and event_sms as JSON text, plus the other event_* keys that
     * submitEventDetails reads.
     */
    JSONObject eventInfoJSON;

    LayoutInflater inflater;
    Button btn_submit;
    ImageButton btn_add;
    /**
     * The last resident_guest array received. The spinner items are built from the same objects.
     */
    JSONArray jsonArrayGuests;

    /**
     * The framework recreates fragments through this no-argument constructor; onCreateView then
     * reads eventInfoJSON back from the arguments.
     */
    public MultipleInviteSecondFragment(){

    }

    /**
     * prevObject must be non-null, since it is serialised with toString. The copy in the arguments
     * lets a framework-recreated instance restore eventInfoJSON.
     */
    public MultipleInviteSecondFragment(JSONObject prevObject){
        eventInfoJSON = prevObject;
        Bundle args = new Bundle();
        args.putString("event", prevObject.toString());
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_invite_second, container, false);
        try {
            // The field is parsed only when empty, which is the recreated case. A parse failure
            // leaves it null, and submitEventDetails' getParams then catches the failure and
            // returns null.
            if (eventInfoJSON == null && getArguments() != null) eventInfoJSON = new JSONObject(getArguments().getString("event"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parameter shadows the field, so the field is set explicitly. showManualAddingDialog
        // inflates with it, and so it depends on this method having run.
        this.inflater =  LayoutInflater.from(getActivity());

        searchSpinner = (MultiSpinnerSearch) view.findViewById(R.id.searchMultiSpinnerUnlimited);
        lv_manual_contacts = (SwipeMenuListView)view.findViewById(R.id.lv_selectedGuests);
        btn_submit = (Button)view.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEvent();
            }
        });
        btn_add = (ImageButton)view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualAddingDialog();
            }
        });
        // The saved-guest request fires every time the view is created, refilling the spinner.
        getAddedGuests();


        return view;
    }

    /**
     * Posts method view_Resident_Guest with the resident_id taken from the stored UserData JSON.
     * It fills the spinner from results.resident_guest, where each entry needs person_name and
     * phone_number. Errors reach the user only as a toast.
     */
    public void getAddedGuests(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT",response);
                        try {
                            // Any missing key or malformed body is caught below; in that case the
                            // spinner is left unchanged and the user sees nothing.
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("results");
                            jsonArrayGuests = jsonObject.getJSONArray("resident_guest");


                            JSONObject savedGuest = null;
                            ArrayList guestsArraylist = new ArrayList();
                            List<KeyPairBoolData> spinnerItems = new ArrayList<>();

                            for(int i = 0 ; i<jsonArrayGuests.length(); i++){
                                savedGuest = jsonArrayGuests.getJSONObject(i);
                                guestsArraylist.add(savedGuest.getString("person_name"));

                                KeyPairBoolData h = new KeyPairBoolData();
                                // Spinner IDs are 1-based, so the guest at array index 0 gets ID
                                // 1.
                                h.setId(i+1);
                                h.setName(savedGuest.getString("person_name"));
                                h.setObject(savedGuest);
                                h.setSelected(false);
                                spinnerItems.add(h);
                            }

                            searchSpinner.setItems(spinnerItems, -1, new SpinnerListener() {

                                @Override
                                public void onItemsSelected(List<KeyPairBoolData> items) {
                                    // The phone string is rebuilt from scratch on each callback
                                    // from the items passed in, so deselected guests drop out.
                                    selectedGuestPhones = "";

                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).isSelected()) {
                                            try{
                                                // The guest object is re-parsed from its text form.
                                                // An entry without phone_number is skipped by the
                                                // catch below.
                                                JSONObject tempObject = new JSONObject(items.get(i).getObject().toString());

                                                selectedGuestPhones = selectedGuestPhones + "," + tempObject.getString("phone_number");

                                            }catch (Exception ae){
                                                ae.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After the fragment is detached, getActivity returns null, so the toast is
                // skipped.
                if (getActivity() == null) return;
                Toast toast = Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG);
                toast.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String  residentID;

                Map<String, String> params = new HashMap<String, String>();
                // If the stored UserData is not valid JSON or lacks user_id, the exception is
                // caught and null is returned instead of parameters.
                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
                try {

                    JSONObject UserInfoJson = new JSONObject(userInfo);
                    residentID = UserInfoJson.getString("user_id");

                    //Creating parameters
                    params.put("method", "view_Resident_Guest");
                    params.put("resident_id", residentID);


                    //returning parameters
                    return params;
                }  catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String getBodyContentType() {
                // The body is sent as a URL-encoded form in Volley's params encoding, matching the
                // map built in getParams.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // The initial timeout is 100000 ms, that is 100 seconds, with Volley's default retry count
        // and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //The app's one Request Queue
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Lists the contacts from GetContactsIntoArrayList as "Name\nPhoneNumber" rows. Tapping a row
     * appends that contact as a {"Name","Phone"} object to selectedContactsArray. The visible
     * guest list only shows such a contact after it is next rebuilt by a manual add or a removal.
     */
    public void showPhoneBook(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayList<HashMap<String,String>> contactsArray = ResidentSingleton.getInstance().GetContactsIntoArrayList(getActivity());
        final ArrayList<String> contactList = new ArrayList<>();

        final boolean[] checkedContacts = new boolean[contactsArray.size()];

        for(int i = 0 ; i<contactsArray.size() ; i++){
            HashMap<String,String> singleContact = contactsArray.get(i);
            String contact = singleContact.get("Name") + "\n" + singleContact.get("PhoneNumber");
            contactList.add(contact);
            checkedContacts[i] = false;
        }

        // Passing an array of exactly the list's size makes toArray fill and return this same
        // array.
        String[] allContacts = new String[contactsArray.size()];

        // With setItems, a tap on a row also closes the dialog, so each opening adds at most one
        // contact.
        builder.setItems(contactList.toArray(allContacts), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String s = contactList.get(which);

                JSONObject tempObject = new JSONObject();

                try {
                    tempObject.put("Name",contactsArray.get(which).get("Name"));
                    tempObject.put("Phone",contactsArray.get(which).get("PhoneNumber"));

                    if (selectedContactsArray == null){
                        selectedContactsArray = new JSONArray();
                    }
                    selectedContactsArray.put(tempObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setCancelable(false);
        builder.setTitle("Select Contact");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for(int i = 0 ; i<checkedContacts.length; i++){
                    boolean checked = checkedContacts[i];
                    if (checked) {
                        Log.d("SELECTED",contactsArray.get(i).get("Name"));
                    }
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Builds a name-and-phone dialog. On OK, it appends the guest to selectedContactsArray and
     * redraws the swipe list from the whole array, so phone-book contacts added earlier appear as
     * well. Cancel and OK both close the dialog.
     */
    public void showManualAddingDialog(){
        //code for initializing and showing custom dialog
        final View promptView = inflater.inflate(R.layout.add_contact_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Guest Details");
        alertDialog.setIcon(R.mipmap.ad_guest);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Enter your guest Details");

        //getting views from prompt views
        final EditText etName = (EditText)promptView.findViewById(R.id.et_name);
        final EditText etPhone = (EditText)promptView.findViewById(R.id.et_phone_number);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming and then removing every space changes " John Doe " into "JohnDoe". The
                // phone number is cleaned the same way.
                String name = etName.getText().toString().trim().replace(" ","");
                String phone_num = etPhone.getText().toString().trim().replace(" ","");

                // An empty field only shows a toast. The dialog still closes, so the entered text
                // is lost.
                if (name.equalsIgnoreCase("") || phone_num.equalsIgnoreCase("")){
                    Toast.makeText(getActivity(),"Name and Phone are mandatory",Toast.LENGTH_LONG).show();
                }else{
                    JSONObject tempObject = new JSONObject();

                    try {
                        tempObject.put("Name",name);
                        tempObject.put("Phone",phone_num);

                        if (selectedContactsArray == null){
                            selectedContactsArray = new JSONArray();
                        }
                        selectedContactsArray.put(tempObject);
                        values = new String[selectedContactsArray.length()];

                        for(int i = 0 ; i<selectedContactsArray.length(); i++){
                            JSONObject contact = selectedContactsArray.getJSONObject(i);
                            // Each row reads "NAME: <name>\nPHONE: <phone>", for example "NAME:
                            // Ann\nPHONE: 555".
                            values[i] =  "NAME: "+ contact.getString("Name") + "\nPHONE: " + contact.getString("Phone");
                        }

                        // Adding elements to adapter
                        adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_notification, android.R.id.text1, values);

                        // create a MenuCreator
                        SwipeMenuCreator creator = new SwipeMenuCreator() {

                            @Override
                            public void create(SwipeMenu menu) {
                                // create "delete" item
                                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                                // set item background
                                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                                        0x3F, 0x25)));
                                // set item width
                                deleteItem.setWidth(dp2px(90));
                                // set item title
                                deleteItem.setTitle("Remove");
                                // The swipe menu has one item, so index 0 in the click handler
                                // below always means Remove.
                                deleteItem.setTitleSize(18);
                                deleteItem.setTitleColor(Color.WHITE);
                                // add to menu
                                menu.addMenuItem(deleteItem);
                            }
                        };


                        // Binding Array to ListView
                        lv_manual_contacts.setAdapter(adapter);
                        // The creator and click listener are set again on every add; each call
                        // replaces the previous one.
                        lv_manual_contacts.setMenuCreator(creator);
                        lv_manual_contacts.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                                switch (index) {
                                    case 0:
                                        // delete
                                        try {
                                            // position indexes selectedContactsArray directly,
                                            // which holds because values is built in array order.
                                            // JSONArray.remove exists only from API 19, and any
                                            // failure is swallowed, leaving the list as it was.
                                            selectedContactsArray.remove(position);
                                            values = new String[selectedContactsArray.length()];

                                            for(int i = 0 ; i<selectedContactsArray.length(); i++){
                                                JSONObject contact = selectedContactsArray.getJSONObject(i);
                                                values[i] =  "NAME: "+ contact.getString("Name") + "\nPHONE: " + contact.getString("Phone");
                                            }

                                            // Adding elements to adapter
                                            adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_notification, android.R.id.text1, values);

                                            // Binding Array to ListView
                                            lv_manual_contacts.setAdapter(adapter);
                                        } catch (Exception e) {
                                        }
                                        // Returning false afterwards closes the swipe menu.
                                        break;
                                }
                                // false : close the menu; true : not close the menu
                                return false;
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        // The custom view must be set before show for the dialog to display the fields.
        alertDialog.setView(promptView);

        alertDialog.show();
    }

    /**
     * Converts density-independent pixels to pixels for the current screen. For example, 90 dp at
     * density 2.0 gives 180 px; the cast truncates any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * The request is sent when there is at least one manual guest or at least one selected spinner
     * guest. For example, no manual guests with selectedGuestPhones ",555" still submits.
     */
    public void createEvent(){
        if(selectedContactsArray == null){
            if (selectedGuestPhones.equalsIgnoreCase("")){
                Toast.makeText(getActivity(),"Please select Guests",Toast.LENGTH_LONG).show();
            }
        }else if (selectedContactsArray.length() == 0 && selectedGuestPhones.equalsIgnoreCase("")){
            Toast.makeText(getActivity(),"Please select Guests",Toast.LENGTH_LONG).show();
        }else{
            submitEventDetails();
        }
    }

    /**
     * Posts method group_invite with the resident, event and guest data, then shows the server's
     * results.message in a dialog.
     */
    public void submitEventDetails(){
        try {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT",response);
                            try {

                                JSONObject jsonObject = new JSONObject(response).getJSONObject("results");

                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                alertBuilder.setTitle("Response");
                                alertBuilder.setMessage(jsonObject.getString("message"));
                                alertBuilder.setPositiveButton("Ok", null);
                                alertBuilder.show();
                                // This pops the back-stack entry named UserDashboard and every
                                // entry above it, leaving the screen beneath that entry.
                                getFragmentManager().popBackStack ("UserDashboard", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    try {
                        // event_flat and event_sms are JSON objects stored as text inside
                        // eventInfoJSON, so each one is parsed a second time.
                        JSONObject flatObject = new JSONObject(eventInfoJSON.getString("event_flat"));
                        JSONObject sms_template_Object = new JSONObject(eventInfoJSON.getString("event_sms"));


                        String flatsids = flatObject.getString("option_value");
                        String  residentID, resident_name;

                        Map<String, String> params = new HashMap<String, String>();
                        String userInfo = ResidentSingleton.getInstance().getSharedPreferences(getActivity(),"UserData");
                        JSONObject UserInfoJson = new JSONObject(userInfo);
                        residentID = UserInfoJson.getString("user_id");
                        resident_name = UserInfoJson.getString("person_name");

                        //Creating parameters
                        params.put("method", "group_invite");
                        params.put("resident_id", residentID);
                        params.put("resident_name", resident_name);
                        // A missing event key throws; the catch below then returns null instead of
                        // a partial map.
                        params.put("entry_type", eventInfoJSON.getString("event_entry_type"));
                        params.put("flatsids", flatsids);
                        params.put("time", eventInfoJSON.getString("event_access_time"));
                        params.put("event_time", eventInfoJSON.getString("event_time"));
                        params.put("event_venue", eventInfoJSON.getString("event_venue"));
                        params.put("event_date", eventInfoJSON.getString("event_date"));
                        params.put("event_name", eventInfoJSON.getString("event_name"));
                        params.put("event_for_whom", eventInfoJSON.getString("event_for"));
                        // from_date and to_date both send event_access_date.
                        params.put("from_date", eventInfoJSON.getString("event_access_date"));
                        params.put("to_date", eventInfoJSON.getString("event_access_date"));

                        // Sent as JSON text, for example [{"Name":"Ann","Phone":"555"}], or []
                        // when only spinner guests were chosen.
                        params.put("guest_data", selectedContactsArray.toString() );
                        // This is the comma-prefixed phone string kept up to date by the spinner
                        // listener.
                        params.put("already_added_guest", selectedGuestPhones);

                        params.put("template_id", sms_template_Object.getString("template_id") );
                        params.put("sms_body", sms_template_Object.getString("user_modified_template") );

                        //returning parameters
                        return params;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // This uses the same 100-second initial timeout, default retries and backoff as the
            // guest lookup.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            //The app's one Request Queue
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();

            //Adding request to the queue
            requestQueue.add(stringRequest);
        }catch (Exception e){
            // Exceptions while building or queuing the request are only logged, so the user sees
            // no message.
            e.printStackTrace();
        }
    }
}
