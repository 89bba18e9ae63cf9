/*
 * Holds app-wide settings and helpers in one instance that is created when the class loads:
 * service and image addresses, access to the single private preferences file, a generic form POST,
 * and a read of the phone's contacts. The addresses are instance fields filled while that instance
 * is built, so the portal system property takes effect only if it is set before the class is first
 * used. Other classes read the stored user data through getSharedPreferences and build their
 * request addresses from these fields.
 */
package galvivio.com.resident;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResidentSingleton {

    /**
     * Each address passes through portal once, at construction; changing the property later leaves
     * these values unchanged.
     */
    public String BASE_URL = portal("https://portal.example/api/handler");
    public String BASE_URL_RESIDENT = portal("https://portal.example/api/residentAPI");
    public String BASE_URL_GUEST = portal("https://portal.example/api/guestAPI");
    public String BASE_URL_FAMILY_MEMBER = portal("https://portal.example/api/familyAPI");


    public String IMAGE_BASE_URL = portal("https://portal.example/uploads/original/");

    /**
     * The QR address also goes through portal, so setting the property sends it to the same host
     * as the other addresses.
     */
    public String QR_URL = portal("https://api.qrserver.com/v1/create-qr-code/");

    private static ResidentSingleton ourInstance = new ResidentSingleton();

    public static String PREF_NAME = "ResidentPreference";

    private ResidentSingleton() {
    }

    public static ResidentSingleton getInstance() {
        return ourInstance;
    }

    /**
     * The system property "portal" (e.g. http://127.0.0.1:8080), when set, takes the place of the
     * scheme and host of an address.
     */
    private static String portal(String url) {
        String portal = System.getProperty("portal");
        return portal == null ? url : url.replaceFirst("^https?://[^/]+", portal);
    }


    //Set Shared features
    public void saveSharedPreferences(Context context, String pref_Tag, String pref_val) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ResidentSingleton.PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(pref_Tag, pref_val).apply();
    }


    //get Shared features
    public String getSharedPreferences(Context context, String pref_Tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ResidentSingleton.PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, both in the log and in the returned value, so
        // callers that parse it as JSON get an exception.
        Log.d("PREFS", sharedPreferences.getString(pref_Tag, ""));
        return sharedPreferences.getString(pref_Tag, "");
    }

    //Remove Shared features
    public boolean removeSharedPreferences(Context context, String pref_Tag) {
        boolean isDeleted = false;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(ResidentSingleton.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(pref_Tag);
            editor.apply();
            // apply only queues the write to disk, so true means the removal was queued without an
            // exception, not that it has reached storage.
            isDeleted = true;
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        return isDeleted;

    }

    public void webserviceCall(final Fragment fragment, final Map<String, String> params, final int requestCode) {

        // Posts the caller's params as a form to BASE_URL and logs the reply; on failure, a toast
        // shows the Volley error text in the fragment's activity.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getInstance().BASE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("RESULT", response);
                try {

                    JSONObject jsonObject = new JSONObject(response);


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(fragment.getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };

        // The fragment must be attached, since its activity supplies the context for the shared
        // queue and for the error toast.
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(fragment.getActivity()).getRequestQueue();
        requestQueue.add(stringRequest);

    }


    public ArrayList<HashMap<String, String>> GetContactsIntoArrayList(Context context) {

        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();

        // The phone table returns one row per number, so a contact with two numbers yields two
        // maps with the same Name. The query needs the contacts read permission.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        while (cursor.moveToNext()) {

            HashMap<String, String> contactsMap = new HashMap<>();

            contactsMap.put("Name", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            contactsMap.put("PhoneNumber", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

            contacts.add(contactsMap);

        }

        cursor.close();

        return contacts;
    }

}
