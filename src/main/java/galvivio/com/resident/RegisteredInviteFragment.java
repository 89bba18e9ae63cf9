/*
 * Builds a form where the signed-in resident picks an entry type, dates, a time, one of their
 * flats and a guest, then posts the invite to the server as form-encoded Volley requests. The
 * constructor used sets the starting mode through three flags: an existing guest object, a new
 * name and number, or an incoming invite to accept. onCreateView wires the pickers, fills the
 * guest header for that mode and starts two lookups that fill the flat and saved-guest spinners.
 * Picking a saved guest or a phone contact can switch the mode later, and the Invite button sends
 * the request the flags select.
 */
package galvivio.com.resident;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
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

public class RegisteredInviteFragment extends Fragment {
	
	/**
	 * The checked radio button decides the entry code sent to the server and whether btn_to is
	 * shown and checked; when none is checked, every submit path stops with a toast.
	 */
	RadioButton rl_single,rl_multiple,rl_in;
	TextView tv_guestName,tv_guestPhone;
	/**
	 * sp_flats positions line up one to one with jsonArrayFlatsInfo, while sp_added_guests has a
	 * placeholder at position 0, so its positions are one ahead of jsonArrayGuests.
	 */
	Spinner sp_flats,sp_added_guests;
	/**
	 * These buttons also hold the chosen values: the pickers write their results into the button
	 * text, and the submit methods read that text back as the request fields.
	 */
	Button btn_from,btn_to,btn_time,btn_invite;
	private NetworkImageView imageView;
	private ImageLoader imageLoader;
	ImageButton ib_phone;
	/**
	 * Both arrays stay null until their lookup responses arrive; the submit paths index
	 * jsonArrayFlatsInfo by the spinner position, so they rely on the flat lookup having finished.
	 */
	JSONArray jsonArrayFlatsInfo,jsonArrayGuests;
	WhorlView whorlView;
	/**
	 * isInviteCreated, isCreateandInvite and isInvitefromNotification pick what Invite does; every
	 * later change of mode sets all three, so at most one is true at a time. isResident picks the
	 * endpoint and method when an invite is accepted.
	 */
	Boolean isCreateandInvite=false,isInviteCreated=false,isInvitefromNotification=false,isFamily=false,isResident=true;
	/**
	 * guestObject supplies the guest id, name and number for postRequest; notificationObject
	 * supplies the user and visit ids for AcceptNotificationInvite.
	 */
	JSONObject guestObject,notificationObject;
	Calendar myCalendar = Calendar.getInstance();
	/**
	 * Name and number of a guest who is not registered; createAndPostRequest sends them as
	 * entered, except that spaces are removed from the number.
	 */
	String createName,createPhone;
	private Context context;
	
	/**
	 * With this constructor none of the three mode flags is set, so Invite does nothing until a
	 * saved guest or a phone contact is picked and sets a mode.
	 */
	public RegisteredInviteFragment(){
		
	}
	/**
	 * Opens the form for a new guest given by number and name, so Invite goes to
	 * createAndPostRequest and the header shows these two values without a server lookup.
	 */
	public RegisteredInviteFragment(String mobile,String name,Context ctx){
		this.guestObject=guestObject;
		isCreateandInvite=true;
		this.createName=name;
		this.createPhone=mobile;
		this.context=ctx;
	}
	
	/**
	 * Opens the form for a known guest; the object must carry person_name, mobile_no and
	 * picture_path for the header and user_id for postRequest.
	 */
	public RegisteredInviteFragment(JSONObject guest,Context context){
		this.guestObject=guest;
		isInviteCreated=true;
		this.context=context;
	}
	
	/**
	 * Opens the form to accept an incoming invite; invite_object is read for its dates, post time,
	 * name, picture and the user and visit ids, and isResident picks the resident or family-member
	 * endpoint.
	 */
	public RegisteredInviteFragment(JSONObject invite_object,boolean isInvitefromText,Context context,Boolean isFamily,Boolean isResident){
		this.guestObject=guestObject;
		isCreateandInvite=false;
		isInviteCreated=false;
		isInvitefromNotification=true;
		this.context=context;
		this.notificationObject=invite_object;
		this.isFamily=isFamily;
		this.isResident=isResident;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_registered_invite, container, false);
        
        rl_single=(RadioButton)rootView.findViewById(R.id.rl_single);
        rl_multiple=(RadioButton)rootView.findViewById(R.id.rl_multiple);
        rl_in=(RadioButton)rootView.findViewById(R.id.rl_in);
        tv_guestName=(TextView)rootView.findViewById(R.id.tv_guestName);
        tv_guestPhone=(TextView)rootView.findViewById(R.id.tv_guestPhone);
        sp_flats=(Spinner)rootView.findViewById(R.id.sp_flats);
        whorlView=(WhorlView)rootView.findViewById(R.id.whorl2);
        imageView = (NetworkImageView) rootView.findViewById(R.id.iv_user);
        btn_from=(Button)rootView.findViewById(R.id.btn_date_from);
        btn_to=(Button)rootView.findViewById(R.id.btn_date_to);
        btn_time=(Button)rootView.findViewById(R.id.btn_time);
        btn_time=(Button)rootView.findViewById(R.id.btn_time);
        btn_invite=(Button)rootView.findViewById(R.id.btn_invite);
        ib_phone=(ImageButton)rootView.findViewById(R.id.ib_phone);
        // The phone-book button lists the device contacts; choosing one runs verifyGuest, which
        // decides whether the guest is registered or must be created.
        ib_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPhoneBook();
			}
		});
        
        sp_added_guests=(Spinner)rootView.findViewById(R.id.sp_added_guests);
        // Each of the three listeners acts only when its button becomes checked. Single and in
        // hide btn_to and multiple shows it, which matches validation, where only multiple asks
        // for an end date.
        rl_single.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true)
				{
					btn_to.setVisibility(View.GONE);
				}
				
			}
		});
        
        rl_multiple.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true)
				{
					btn_to.setVisibility(View.VISIBLE);
				}
				
			}
		});
        
        rl_in.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true)
				{
					btn_to.setVisibility(View.GONE);
				}
				
			}
		});
        // The flags are tested in this order and the first true one wins; when none is set, the
        // tap has no effect.
        btn_invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isInviteCreated){
					
					postRequest();
				}
				else if(isCreateandInvite){
					createAndPostRequest();
				}
				else if(isInvitefromNotification){
					AcceptNotificationInvite();
				}
				
			}
		});
        
        btn_from.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens on today's date. Its month is zero-based, so choosing the third
				// month gives monthOfYear 2, which the formatter prints as 03.
				Calendar newCalendar = Calendar.getInstance();
		        DatePickerDialog mDatePicker;
		         mDatePicker = new DatePickerDialog(getActivity(), new OnDateSetListener() {
				   public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				     Calendar newDate = Calendar.getInstance();
				     // Locale.US keeps the digits in ASCII whatever the device language, so the
				     // text can go to the server unchanged.
				     SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				     // set(year, month, day) leaves the current time of day in place; only the
				     // date part is formatted, so that time never shows.
				     newDate.set(year, monthOfYear, dayOfMonth);
				     btn_from.setText(dateFormatter.format(newDate.getTime()));
				   }
				 },newCalendar.get(Calendar.YEAR),newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
		        mDatePicker.show();  
				
			}
		});
        
        // The dialog starts at the current hour and minute, and the false flag shows it in 12-hour
        // mode.
        btn_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
			      int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
			      int minute = mcurrentTime.get(Calendar.MINUTE);

			     
			      TimePickerDialog mTimePicker;
			      mTimePicker = new TimePickerDialog(getActivity(), new OnTimeSetListener() {
			            @Override
			            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
			            	// Show the picked time in 12-hour format
			            	try {
								// Worked case: hour 14 and minute 5 build "14:5", which "HH:mm"
								// still parses, and the 12-hour format turns it into "02:05 PM".
								String _24HourTime = selectedHour+":"+selectedMinute;
								SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
								// The shown time is also what the server receives, so its AM/PM
								// marker and digits are English whatever the device language.
								SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
								// The parsed Date falls on a fixed base day; only its hour and
								// minute are used here.
								Date _24HourDt = _24HourSDF.parse(_24HourTime);
								System.out.println(_24HourDt);
								System.out.println(_12HourSDF.format(_24HourDt));
								btn_time.setText(_12HourSDF.format(_24HourDt));
							} catch (Exception e) {
								// If parsing fails, the button keeps its earlier text, so a time
								// that was never set still fails the TIME check at submit.
								e.printStackTrace();
							}
			            }
			        }, hour, minute, false);
			        mTimePicker.setTitle("Select Time");
			        mTimePicker.show();

				
			}
		});
        // Same steps as the from-date picker, but writes to btn_to, which only the multiple entry
        // type reads.
        btn_to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar newCalendar = Calendar.getInstance();
		        DatePickerDialog mDatePicker;
		         mDatePicker = new DatePickerDialog(getActivity(),new OnDateSetListener() {
				   public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				     Calendar newDate = Calendar.getInstance();
				     SimpleDateFormat dateFormatter=new  SimpleDateFormat("yyyy-MM-dd", Locale.US);
				     newDate.set(year, monthOfYear, dayOfMonth);

				     
				     btn_to.setText(dateFormatter.format(newDate.getTime()));
				   }
				 },newCalendar.get(Calendar.YEAR),newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
		        mDatePicker.show();  
				
			}
		});
        
        
        
        // Fills the header for the starting mode; a later pick from the contacts or the guest
        // spinner writes over these values.
        if(isInviteCreated){
        	
        	// Any missing key stops this block at that point without a message, so a guest without
        	// picture_path still shows name and phone but no photo.
        	try {
        		// From API 24 on, fromHtml needs a mode flag; older releases use the one-argument
        		// form.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+guestObject.getString("person_name"),Html.FROM_HTML_MODE_LEGACY));
					tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+guestObject.getString("mobile_no"),Html.FROM_HTML_MODE_LEGACY));
				} else{
					tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+guestObject.getString("person_name")));
					tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+guestObject.getString("mobile_no")));
				}
        		
        		// The photo URL is the shared base URL followed by picture_path; the listener
        		// shows the launcher icon while loading and the alert icon if the load fails.
        		String imageURL=ResidentSingleton.getInstance().IMAGE_BASE_URL+guestObject.getString("picture_path");
        		imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
    	        imageLoader.get(imageURL,
    	                ImageLoader.getImageListener(imageView,
    	                        R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
    	        imageView.setImageUrl(imageURL, imageLoader);
			} catch (Exception e) {
			}
		}
        else if(isCreateandInvite){
        	// This mode has no guest object yet, so the header shows only the name and number the
        	// fragment was built with.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+createName,Html.FROM_HTML_MODE_LEGACY));
				tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+createPhone,Html.FROM_HTML_MODE_LEGACY));
			} else{
				tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+createName));
				tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+createPhone));
			}
        	
        }
        else if(isInvitefromNotification){
        	 try {
        		 // Only the part before the first space is kept, so a value "D T" shows "D" and
        		 // the date buttons already pass validation.
        		 btn_from.setText(notificationObject.getString("date_from").split(" ")[0]);
        		 btn_to.setText(notificationObject.getString("date_to").split(" ")[0]);	
        		 String _24HourStringDate="";
        		 // When post_date has no space there is no time part, and btn_time keeps its
        		 // label, so submit will ask for a time.
        		 if(notificationObject.getString("post_date").split(" ").length>1){
        			 _24HourStringDate=notificationObject.getString("post_date").split(" ")[1];	 
        		 }
        		 
        		 if(!_24HourStringDate.equalsIgnoreCase("")){
        			SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm:ss");
             		SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
             		// Worked case: a time part "18:30:00" parses with "HH:mm:ss" and is shown as
             		// "06:30 PM", the same shape the time picker writes.
             		Date _24HourDt = _24HourSDF.parse(_24HourStringDate);
             		System.out.println(_24HourDt);
             		System.out.println(_12HourSDF.format(_24HourDt));
             		btn_time.setText(_12HourSDF.format(_24HourDt)); 
        		 }
        		 
        		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
     				tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+notificationObject.getString("person_name"),Html.FROM_HTML_MODE_LEGACY));
     				// The invite object gives no phone number here, so the phone line is cleared.
     				tv_guestPhone.setText("");
     			} else{
     				tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+notificationObject.getString("person_name")));
     				tv_guestPhone.setText("");
     			}
        		 // If picture_path is missing, getString throws and the catch below skips the
        		 // photo.
        		 String imageURL=ResidentSingleton.getInstance().IMAGE_BASE_URL+notificationObject.getString("picture_path");
             		imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
         	       imageLoader.get(imageURL,
         	                ImageLoader.getImageListener(imageView,
         	                        R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
         	        imageView.setImageUrl(imageURL, imageLoader);
			} catch (Exception e) {
			}
        	 
        }
        
        // Both lookups run each time the view is created and answer in any order; only
        // getFlatsInfo shows the whorl spinner.
        getFlatsInfo();
        getAddedGuests();
        
		
        return rootView;
	}
	
	/**
	 * Fetches the resident's saved guests and fills sp_added_guests; choosing one switches the
	 * form to invite that existing guest.
	 */
	public void getAddedGuests(){
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
        				
        				try {
        					// Expects {"results":{"resident_guest":[...]}}; any other shape is
        					// caught below and leaves the spinner without entries.
        					JSONObject mainObject=new JSONObject(response).getJSONObject("results");
        					jsonArrayGuests=mainObject.getJSONArray("resident_guest");
        					ArrayList<String> guestsArraylist=new ArrayList<String>();
        					// The placeholder takes position 0, which is why positions are one
        					// ahead of the array indexes.
        					guestsArraylist.add("Select Guests");
        					for(int i=0;i<jsonArrayGuests.length();i++){
        						guestsArraylist.add(jsonArrayGuests.getJSONObject(i).getString("person_name"));
        					}
        					
        					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, guestsArraylist);
	        				sp_added_guests.setAdapter(dataAdapter);
	        				// The listener is set after the adapter; a selection event for
	        				// position 0 is ignored by the check below, so only a real pick
	        				// changes the guest.
	        				sp_added_guests.setOnItemSelectedListener(new OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
									// Position 0 is the "Select Guests" placeholder
									if(position!=0){
									   try {
										    // Worked case: spinner position 3 reads array index 2,
										    // the third saved guest.
										    JSONObject tempGuest = jsonArrayGuests.getJSONObject(position-1);
										   // Unlike the other header paths, these lines show the
										   // plain values without the bold labels.
										   tv_guestPhone.setText(tempGuest.getString("mobile_no"));
										   tv_guestName.setText(tempGuest.getString("person_name"));
										   // Picking a saved guest always switches to the
										   // existing-guest path, whatever mode the fragment
										   // started in.
										   guestObject=tempGuest;
										   isInviteCreated=true;
										   isCreateandInvite=false;
										   isInvitefromNotification=false;
									
									   } catch (JSONException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

				         		public void onNothingSelected(AdapterView<?> parent) {
				         		}
        					});
        					
        					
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
                        // After the fragment has left its activity, getActivity() is null and no
                        // toast can be made, so the callback stops here.
                        if(getActivity()==null) return;
                        //displaying the error in toast if occurrs
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //creating parameters for the post request
                Map<String, String> params = new HashMap<String, String>();
                //adding parameters to the request
                String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                try {
					String strUserID=new JSONObject(userInfo).getString("user_id");
					params.put("method","view_Resident_Guest");
					params.put("resident_id",strUserID);
					
					return params;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                // Null is returned when the user data is missing or cannot be parsed, so no
                // parameters are sent.
                return null;
            }
            
            @Override
            public String getBodyContentType() {
            	// Declares the body as a URL-encoded form in the request's parameter encoding,
            	// matching the map from getParams.
            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            };
        };
        
        // The first timeout is 100000 ms, so each attempt waits up to 100 seconds, with Volley's
        // default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
        //adding the string request to request queue
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
	}
	
	/**
	 * Shows the device contacts as a list; choosing one fills the header and passes the number to
	 * verifyGuest.
	 */
	public void showPhoneBook() {
        
	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
     // Each map in the list holds a contact under the keys Name and PhoneNumber.
     final ArrayList<HashMap<String, String>> contactsArray=ResidentSingleton.getInstance().GetContactsIntoArrayList(getActivity());
     final ArrayList<String> nameList=new ArrayList<String>();
     final boolean[] checkedContacts=new boolean[contactsArray.size()];
     
     for(int i=0;i<contactsArray.size();i++){
     	HashMap<String, String> singleContact=contactsArray.get(i);
     	// Each row shows the name above the number; rows keep the contact list order, so the
     	// tapped index reads the same map.
     	String contact=singleContact.get("Name")+"\n"+singleContact.get("PhoneNumber");
     	nameList.add(contact);
     	checkedContacts[i]=false;
     }
     
     String[] allContacts=new String[contactsArray.size()];
     // Tapping a row closes the dialog and runs this listener with that row's index.
     builder.setItems(nameList.toArray(allContacts), new DialogInterface.OnClickListener() {  
	@Override
     public void onClick(DialogInterface dialog, int which) {
	      String StringLabel=nameList.get(which);
         	tv_guestName.setText(contactsArray.get(which).get("Name"));
         	tv_guestPhone.setText(contactsArray.get(which).get("PhoneNumber"));
         	// The header is filled before the lookup answers; verifyGuest then replaces it with
         	// the server's data or moves to the create path.
         	verifyGuest(contactsArray.get(which).get("PhoneNumber"),contactsArray.get(which).get("Name"));
         
     }});
     
	        // With cancelable off, Back and taps outside do not close the list; a row or one of
	        // the buttons must be chosen.
	        builder.setCancelable(false);
	        builder.setTitle("Select Contact");
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	for(int i=0;i<checkedContacts.length;i++){
	            		if(checkedContacts[i]){
	            			Log.d("SELECTED",contactsArray.get(i).get("Name"));
	            		}
	            	}
	 
	            }
	        });
	 
	        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
	{
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                return;
	            }
	        });
	 
	        builder.setNeutralButton("Cancel",new DialogInterface.OnClickListener()
	{
	 
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	 
	            }
	        });
	        
	        AlertDialog dialog = builder.create();
			dialog.show();
				
	}
	
	
	/**
	 * Fetches the resident's flats into sp_flats; until it succeeds, the spinner has no selection
	 * and the submit paths stop at the flat check.
	 */
	public void getFlatsInfo(){
		// The whorl is shown before sending, and both the success and the error callbacks hide it.
		whorlView.setVisibility(View.VISIBLE);
	 	whorlView.start();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("RESULT", response);
                        whorlView.setVisibility(View.GONE);
    				 	whorlView.stop();
        				
        				try {
        					JSONObject mainObject=new JSONObject(response).getJSONObject("results");
        					// Each flat entry carries option_name, which is shown, and
        					// option_value, which the submit paths send as flatsids.
        					jsonArrayFlatsInfo=mainObject.getJSONArray("flats_data");
        					ArrayList<String> flatNames=new ArrayList<String>();
        					for(int i=0;i<jsonArrayFlatsInfo.length();i++){
        						// Names are added in array order, so a spinner position is also
        						// the index into jsonArrayFlatsInfo.
        						flatNames.add(jsonArrayFlatsInfo.getJSONObject(i).getString("option_name"));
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
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// The detach check runs before the whorl is touched, so a late error after
                    	// leaving the screen does nothing.
                    	if(getActivity()==null) return;
                    	whorlView.setVisibility(View.GONE);
    				 	whorlView.stop();
                        //displaying the error in toast if occurrs
                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //creating parameters for the post request
                Map<String, String> params = new HashMap<String, String>();
                //adding parameters to the request
                String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
                try {
					String strUserID=new JSONObject(userInfo).getString("user_id");
					params.put("method","combine_flat_info");
					params.put("resident_id",strUserID);
					
					return params;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                return null;
            }
            
            @Override
            public String getBodyContentType() {
            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            };
        };
        
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
        //adding the string request to request queue
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);
	}
	
	/**
	 * Shows the server's success message and then leaves this screen; postRequest and
	 * AcceptNotificationInvite use it, createAndPostRequest does not.
	 */
	public void showAlert(JSONObject resultJSON){
		 try 
         { 
			 AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	         alertDialog.setTitle("Success");
	         alertDialog.setMessage(""+resultJSON.getString("message"));
	         alertDialog.setPositiveButton("Ok", null);
	         alertDialog.show();
	         
	         
	         // The dialog belongs to the activity, not this fragment's view, so it stays visible
	         // after the fragment is popped at once.
	         getFragmentManager().popBackStackImmediate();
         }
         catch(Exception ae)
         {ae.printStackTrace();}
	}
	
	/**
	 * Checks the form, then posts an invite for the guest in guestObject; each check stops at the
	 * first missing value with a toast.
	 */
	public void postRequest(){
		
		// Validation order: entry type first, then the dates and time that type needs, then the
		// flat.
		if(rl_in.isChecked()==false&&rl_multiple.isChecked()==false&&rl_single.isChecked()==false){
			
			Toast.makeText(getActivity(), "Select Entry Type", Toast.LENGTH_LONG).show();
			return;					
		}
		else if(rl_multiple.isChecked()){
			// A date counts as unpicked while its button text still equals the label, compared
			// without case; any picked date replaces that text.
			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_to.getText().toString().equalsIgnoreCase("DATE TO")){
				Toast.makeText(getActivity(), "Select To Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_single.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_in.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
	
		
	
		// The position is -1 when the spinner has no adapter or no entries, for example before the
		// flat lookup has answered.
		if(sp_flats.getSelectedItemPosition()<0){
			Toast.makeText(getActivity(), "Select Flat", Toast.LENGTH_LONG).show();
			return;
		}
		 	// The whorl stays visible until one of the two callbacks hides it.
		 	whorlView.setVisibility(View.VISIBLE);
		 	whorlView.start();
		 	StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response) {
	                        Log.d("RESULT", response);
	                        whorlView.setVisibility(View.GONE);
	    				 	whorlView.stop();
	        				
	        				try {
	        					JSONObject resultJSON=new JSONObject(response).getJSONObject("results");
	        					// The server reports success in status; true shows the dialog and
	        					// leaves the screen, false keeps the form open and shows the
	        					// server's message.
	        					if(resultJSON.getBoolean("status")){
	        						showAlert(resultJSON);
	        					}
	        					else{
	        						Toast.makeText(getActivity(), "ERROR:"+resultJSON.getString("message"), Toast.LENGTH_LONG).show();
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
	                    	if(getActivity()==null) return;
	                    	whorlView.setVisibility(View.GONE);
	    				 	whorlView.stop();
	                        //displaying the error in toast if occurrs
	                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
	                    }
	                }) {
	            @Override
	            protected Map<String, String> getParams() {
	                //creating parameters for the post request
	                Map<String, String> params = new HashMap<String, String>();
	                //adding parameters to the request
	                String strEntryType="", strDateFrom="",strDateTo="",strTime="";
	                
	                // The checked button gives the entry code: rl_single sends s, rl_multiple
	                // sends m, rl_in sends i. The date and time fields are read at send time, not
	                // at tap time.
	                if(rl_single.isChecked()){
	                	strEntryType="s";
	                	strDateFrom=btn_from.getText().toString();
	                	// Single-day types send the from date as both dates; with a from date X,
	                	// from_date and to_date are both X.
	                	strDateTo=btn_from.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                else if(rl_multiple.isChecked()){
	                	strEntryType="m";
	                	strDateFrom=btn_from.getText().toString();
	                	strDateTo=btn_to.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                else if(rl_in.isChecked()){
	                	strEntryType="i";
	                	strDateFrom=btn_from.getText().toString();
	                	strDateTo=btn_from.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                
	                String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
	                try {
	                	
	                	// Spinner position equals array index, so this picks the flat the user
	                	// sees as selected.
	                	JSONObject tempFlat=jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
	                	
						JSONObject userObject=new JSONObject(userInfo);
							
						String strUserID=userObject.getString("user_id");
						
						params.put("method","old_user_invite_as_guest");
						params.put("resident_id",strUserID);
						params.put("resident_name", userObject.getString("person_name"));
						// guestObject must hold user_id, person_name and mobile_no; a missing key
						// ends up in the catch and no parameters are sent.
						params.put("guest_id", guestObject.getString("user_id"));
						params.put("guest_name",guestObject.getString("person_name"));
						params.put("guest_number", guestObject.getString("mobile_no"));
						params.put("entry_type", strEntryType);
						params.put("from_date", strDateFrom);
						params.put("to_date", strDateTo);
						params.put("time", strTime);
						params.put("flatsids", tempFlat.getString("option_value"));
					
					return params;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	                
	                return null;
	            }
	            
	            @Override
	            public String getBodyContentType() {
	            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	            };
	        };
	        
	        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
	        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	        
	        //adding the string request to request queue
	        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
	        requestQueue.add(stringRequest);
				
	}

	
	/**
	 * Same checks as postRequest, then creates and invites a guest by name and number; on success
	 * it shows a toast and leaves without a dialog.
	 */
	public void createAndPostRequest(){
		
		if(rl_in.isChecked()==false&&rl_multiple.isChecked()==false&&rl_single.isChecked()==false){
			
			Toast.makeText(getActivity(), "Select Entry Type", Toast.LENGTH_LONG).show();
			return;					
		}
		else if(rl_multiple.isChecked()){
			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_to.getText().toString().equalsIgnoreCase("DATE TO")){
				Toast.makeText(getActivity(), "Select To Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_single.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_in.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
	
		
	
		// The position is -1 when the spinner has no adapter or no entries, for example before the
		// flat lookup has answered.
		if(sp_flats.getSelectedItemPosition()<0){
			Toast.makeText(getActivity(), "Select Flat", Toast.LENGTH_LONG).show();
			return;
		}
		 	whorlView.setVisibility(View.VISIBLE);
		 	whorlView.start();
		 	StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response) {
	                        Log.d("RESULT", response);
	                        whorlView.setVisibility(View.GONE);
	    				 	whorlView.stop();
	        				
	        				try {
	        					JSONObject resultJSON=new JSONObject(response).getJSONObject("results");
	        					if(resultJSON.getBoolean("status")){
	        						// On success the toast is shown, then the fragment is popped.
	        						// There is no dialog here, unlike the other two invite paths.
	        						Toast.makeText(getActivity(), "SUCCESS"+resultJSON.getString("message"), Toast.LENGTH_LONG).show();
	        						getFragmentManager().popBackStackImmediate();

	        					}
	        					else{
	        						Toast.makeText(getActivity(), "ERROR:"+resultJSON.getString("message"), Toast.LENGTH_LONG).show();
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
	                    	if(getActivity()==null) return;
	                    	whorlView.setVisibility(View.GONE);
	    				 	whorlView.stop();
	                        //displaying the error in toast if occurrs
	                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
	                    }
	                }) {
	            @Override
	            protected Map<String, String> getParams() {
	                //creating parameters for the post request
	                Map<String, String> params = new HashMap<String, String>();
	                //adding parameters to the request
	                String strEntryType="", strDateFrom="",strDateTo="",strTime="";
	                
	                // Same entry-code rule as postRequest: s, m or i from the checked button, with
	                // the from date used twice for single-day types.
	                if(rl_single.isChecked()){
	                	strEntryType="s";
	                	strDateFrom=btn_from.getText().toString();
	                	strDateTo=btn_from.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                else if(rl_multiple.isChecked()){
	                	strEntryType="m";
	                	strDateFrom=btn_from.getText().toString();
	                	strDateTo=btn_to.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                else if(rl_in.isChecked()){
	                	strEntryType="i";
	                	strDateFrom=btn_from.getText().toString();
	                	strDateTo=btn_from.getText().toString();
	                	strTime=btn_time.getText().toString();
	                }
	                
	                String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
	                try {
	                	
						// Reads the flat at the selected spinner position, the same index the flat
						// lookup used when it filled the spinner.
						JSONObject tempFlat=jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
					
						String strUserID=new JSONObject(userInfo).getString("user_id");
						
						// Unlike postRequest, this sends the guest's name and number and no guest
						// id, since the guest has no account yet.
						params.put("method","create_invite_guest");
						params.put("resident_id",strUserID);
						params.put("name",createName);
						// Spaces are removed from the number, so "12 34 56" is sent as "123456".
						params.put("mobile_no", createPhone.replace(" ", ""));
						
						params.put("entry_type", strEntryType);
						params.put("from_date", strDateFrom);
						params.put("to_date", strDateTo);
						params.put("time", strTime);
						params.put("flatsids", tempFlat.getString("option_value"));
						
						// Logs the full parameter map, including the guest's name and number.
						Log.d("Params",params.toString());
					return params;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	                
	                return null;
	            }
	            
	            @Override
	            public String getBodyContentType() {
	            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	            };
	        };
	        
	        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
	        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	        
	        //adding the string request to request queue
	        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
	        requestQueue.add(stringRequest);
				
	}
	
	/**
	 * Same checks as the other two submit paths, then accepts the invite in notificationObject
	 * with the chosen type, dates, time and flat.
	 */
	public void AcceptNotificationInvite(){
		
		if(rl_in.isChecked()==false&&rl_multiple.isChecked()==false&&rl_single.isChecked()==false){
			
			Toast.makeText(getActivity(), "Select Entry Type", Toast.LENGTH_LONG).show();
			return;					
		}
		else if(rl_multiple.isChecked()){
			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_to.getText().toString().equalsIgnoreCase("DATE TO")){
				Toast.makeText(getActivity(), "Select To Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_single.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		else if(rl_in.isChecked()){

			if(btn_from.getText().toString().equalsIgnoreCase("DATE FROM")){
				Toast.makeText(getActivity(), "Select From Date", Toast.LENGTH_LONG).show();
				return;
			}
			else if(btn_time.getText().toString().equalsIgnoreCase("TIME")){
				Toast.makeText(getActivity(), "Select Time", Toast.LENGTH_LONG).show();				
				return;
			}
		}
		
		if(sp_flats.getSelectedItemPosition()<0){
			Toast.makeText(getActivity(), "Select Flat", Toast.LENGTH_LONG).show();
			return;
		}
			 	whorlView.setVisibility(View.VISIBLE);
			 	whorlView.start();
			 	
			 	// Any failure while building or queueing the request is caught below; the whorl
			 	// stays visible in that case because no callback will run.
			 	try{
			 		String URLtoHit="";
				 	
			 		// Residents post to the resident endpoint and others to the family-member
			 		// endpoint; the method name below follows the same flag.
			 		if(isResident){
			 			URLtoHit=ResidentSingleton.getInstance().BASE_URL_RESIDENT;	
			 		}
			 		else{
			 			URLtoHit=ResidentSingleton.getInstance().BASE_URL_FAMILY_MEMBER;
			 		}
			 		
			 		StringRequest stringRequest = new StringRequest(Request.Method.POST, URLtoHit,
			                new Response.Listener<String>() {
			                    @Override
			                    public void onResponse(String response) {
			                        Log.d("RESULT", response);
			                        whorlView.setVisibility(View.GONE);
			    				 	whorlView.stop();
			        				
			        				try {
			        					JSONObject resultJSON=new JSONObject(response).getJSONObject("results");
			        					if(resultJSON.getBoolean("status")){
			        						showAlert(resultJSON);
			        					}
			        					else{
			        						Toast.makeText(getActivity(), "ERROR:"+resultJSON.getString("message"), Toast.LENGTH_LONG).show();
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
			                    	if(getActivity()==null) return;
			                    	whorlView.setVisibility(View.GONE);
			    				 	whorlView.stop();
			                        //displaying the error in toast if occurrs
			                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
			                    }
			                }) {
			            @Override
			            protected Map<String, String> getParams() {
			            	 // A single catch covers all the parameter steps, so one missing key
			            	 // or unreadable user data leaves no parameters.
			            	 try {
			            	//creating parameters for the post request
			                Map<String, String> params = new HashMap<String, String>();
			                //adding parameters to the request
			                
			                String strEntryType="", strDateFrom="",strDateTo="",strTime="";
			                
			                // Same entry-code rule as the other paths: s, m or i, with the from
			                // date used as the to date for single-day types.
			                if(rl_single.isChecked()){
			                	strEntryType="s";
			                	strDateFrom=btn_from.getText().toString();
			                	strDateTo=btn_from.getText().toString();
			                	strTime=btn_time.getText().toString();
			                }
			                else if(rl_multiple.isChecked()){
			                	strEntryType="m";
			                	strDateFrom=btn_from.getText().toString();
			                	strDateTo=btn_to.getText().toString();
			                	strTime=btn_time.getText().toString();
			                }
			                else if(rl_in.isChecked()){
			                	strEntryType="i";
			                	strDateFrom=btn_from.getText().toString();
			                	strDateTo=btn_from.getText().toString();
			                	strTime=btn_time.getText().toString();
			                }
			                
							JSONObject tempFlat=jsonArrayFlatsInfo.getJSONObject(sp_flats.getSelectedItemPosition());
						
							String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
							String strUserID=new JSONObject(userInfo).getString("user_id");
							
							if(isResident){
								params.put("method","change_permissions");
							}
							else{
								params.put("method","family_guest_permissions");
							}
							params.put("resident_id",strUserID);
							// user_id and visit_id come from the invite being accepted, not from
							// guestObject.
							params.put("user_id",notificationObject.getString("user_id"));
							params.put("visit_id", notificationObject.getString("visit_id"));
							
							params.put("entry_type", strEntryType);
							params.put("flatsids", tempFlat.getString("option_value"));
							params.put("from_date", strDateFrom);
							params.put("to_date", strDateTo);
							params.put("time", strTime);
							// guest_status is always sent as the fixed value "a" on this path.
							params.put("guest_status", "a");
						return params;
			 	} catch (Exception e) {
					e.printStackTrace();
				}
			                
			                return null;
			            }
			            
			            @Override
			            public String getBodyContentType() {
			            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
			            };
			        };
			        
			        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
			        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			        
			        //adding the string request to request queue
			        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
			        requestQueue.add(stringRequest);
			 	}
			 	catch (Exception e) {
					e.printStackTrace();
				}
				
	}
	
	/**
	 * Looks up a phone number on the server and picks the mode from the answer: a registered guest
	 * becomes the existing-guest path, an unknown one goes straight to the create path.
	 */
	public void verifyGuest(final String phoneNumber,final String name){
		try {
		 	
		 	StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response) {
	                        Log.d("RESULT", response);
	        				
	        				try {
	        					// Expects {"results":{"user_info":...}}; whether user_info is an
	        					// object or an array decides the branch.
	        					JSONObject resultJSON=new JSONObject(response).getJSONObject("results");
	        					// A registered guest comes back as an object, an unknown number as an array
	        					if(resultJSON.get("user_info") instanceof JSONObject){
	        						// Only a non-empty object counts as a registered guest; an
	        						// empty object with an error key shows a toast, and one
	        						// without it changes nothing.
	        						if(resultJSON.getJSONObject("user_info").length()>0){
	        							guestObject=resultJSON.getJSONObject("user_info");
	        							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	      								tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+guestObject.getString("person_name"),Html.FROM_HTML_MODE_LEGACY));
	      								tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+guestObject.getString("mobile_no"),Html.FROM_HTML_MODE_LEGACY));
	      								} else{
	      									tv_guestName.setText(Html.fromHtml("<b>Guest Name:</b> "+guestObject.getString("person_name")));
	      								tv_guestPhone.setText(Html.fromHtml("<b>Guest Phone:</b> "+guestObject.getString("mobile_no")));
	      								}
	      				        		
	      				        		// The photo URL is built the same way as in onCreateView:
	      				        		// the base URL followed by picture_path.
	      				        		String imageURL=ResidentSingleton.getInstance().IMAGE_BASE_URL+guestObject.getString("picture_path");
	      				        		imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
	      				    	        imageLoader.get(imageURL,
	      				    	                ImageLoader.getImageListener(imageView,
	      				    	                        R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
	      				    	        imageView.setImageUrl(imageURL, imageLoader);
	      				    	        
	      				    	        // From here, Invite sends postRequest with the guestObject
	      				    	        // just stored.
	      				    	        isInviteCreated=true;
	      								isCreateandInvite=false;
	      								isInvitefromNotification=false;
	        						}
	        						else if(resultJSON.has("error")){
	        							Toast.makeText(getActivity(),"User Not found.Please register first!", Toast.LENGTH_LONG).show();	
	        						}
	        					}
	        					else if(resultJSON.get("user_info") instanceof JSONArray){
	        						
	        						// The contact's own name and number are kept, not anything
	        						// from the server, and the create request starts at once.
	        						createName=name;
	        						createPhone=phoneNumber;
	        						
	        						isCreateandInvite=true;
	        						isInvitefromNotification=false;
	        						isInviteCreated=false;
	        						// createAndPostRequest still checks the form, so if the type,
	        						// dates, time or flat are missing it stops with a toast, and a
	        						// later Invite tap retries the create path.
	        						createAndPostRequest();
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
	                        if(getActivity()==null) return;
	                        //displaying the error in toast if occurrs
	                        Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
	                    }
	                }) {
	            @Override
	            protected Map<String, String> getParams() {
	            	try{
	            	//creating parameters for the post request
	                Map<String, String> params = new HashMap<String, String>();
	                //adding parameters to the request
	                
					String userInfo=ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData");
						String strUserID=new JSONObject(userInfo).getString("user_id");
						
						
						params.put("method","invite_guest_search");
						params.put("resident_id",strUserID);
						// The number is sent as the contact list gives it, spaces included; only
						// the create path strips them.
						params.put("mobile_no", phoneNumber);
						
					return params;
				} catch (Exception e) {
					e.printStackTrace();
				}
	                        
	                        return null;
	                    }
	            
	            @Override
	            public String getBodyContentType() {
	            	return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	            };
	        };
	        
	        stringRequest.setRetryPolicy(new DefaultRetryPolicy((100000), 
	        		DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	        
	        //adding the string request to request queue
	        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
	        requestQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
				
	}
}
