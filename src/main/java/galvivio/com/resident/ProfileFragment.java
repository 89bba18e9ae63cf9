/*
 * Shows the stored user's name, mobile number and picture, lets the user take a camera photo and
 * posts it as the new picture, then updates the stored user. onCreateView reads "UserData" and
 * loads the picture through the shared ImageLoader. The photo button starts the camera,
 * onActivityResult keeps the returned thumbnail in selectedPhoto, and the save button sends it
 * through saveProfile only once one is kept. After a successful save the stored "picture_path" is
 * replaced, and the screen either pops back to the family grid or hands over to the sign-in
 * screen, which routes on with the updated user.
 */
package galvivio.com.resident;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored user's name, mobile number and picture, in MainActivity. A photo from the camera is
 * saved as the new picture.
 */
public class ProfileFragment extends Fragment {

    ImageView iv_profile;
    TextView tv_name, tv_mobile;
    Button btn_photo, btn_save;
    /**
     * Null until the camera returns RESULT_OK; the save button refuses to post while it is null.
     */
    Bitmap selectedPhoto = null;
    /**
     * Matched in onActivityResult; results carrying any other code are ignored here.
     */
    private int IMAGE_PICK_CODE = 1001;

    /**
     * Opened from the family grid it goes back after saving. Opened by the picture reminder it
     * routes on as sign-in does.
     */
    Boolean isFromDashboard = false;

    // The picture reminder of a resident.
    public ProfileFragment(int fromResident) {
    }

    // The picture reminder of a family member.
    public ProfileFragment(Boolean fromFamily) {
    }

    // "My Profile" on the family grid.
    public ProfileFragment(Boolean isReminder, Boolean isFromDashboard) {
        // Only this constructor sets the flag; the other two leave it false, so saving from the
        // reminder goes through the sign-in screen.
        this.isFromDashboard = isFromDashboard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ((MainActivity) getActivity()).setTopBarTitle("My Profile");
        // Shown only for the grid entry, which saveProfile leaves with popBackStack.
        if (isFromDashboard) {
            ((MainActivity) getActivity()).showBackButton();
        }

        iv_profile = (ImageView) view.findViewById(R.id.iv_profile);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_mobile = (TextView) view.findViewById(R.id.tv_mobile);
        btn_photo = (Button) view.findViewById(R.id.btn_photo);
        btn_save = (Button) view.findViewById(R.id.btn_save);

        try {
            // A missing name or mobile number throws JSONException, which also skips the picture;
            // only the stack trace is printed.
            JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
            tv_name.setText(userObject.getString("person_name"));
            tv_mobile.setText(userObject.getString("mobile_no"));

            // optString yields an empty string for a missing key, so a user without picture_path
            // gets the built-in user image.
            String picture = userObject.optString("picture_path");
            if (picture.isEmpty()) {
                iv_profile.setImageResource(R.mipmap.user);
            } else {
                ImageLoader imageLoader = CustomVolleyRequest.getInstance(getActivity()).getImageLoader();
                // picture_path is relative and appended to IMAGE_BASE_URL, e.g. "p.jpg" loads
                // IMAGE_BASE_URL + "p.jpg"; the loading image shows until it arrives, the alert
                // icon if it fails.
                imageLoader.get(ResidentSingleton.getInstance().IMAGE_BASE_URL + picture,
                        ImageLoader.getImageListener(iv_profile, R.mipmap.loading, android.R.drawable.ic_dialog_alert));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without an output URI the camera returns a small bitmap, read in onActivityResult.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePicture, IMAGE_PICK_CODE);
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPhoto == null) {
                    Toast.makeText(getActivity(), "Please take your picture first", Toast.LENGTH_LONG).show();
                    return;
                }
                saveProfile();
            }
        });

        return view;
    }

    public void saveProfile() {
        try {
            // The user object is read again at save time; the listener updates this same object
            // and saves it back, keeping every field it holds.
            final JSONObject userObject = new JSONObject(ResidentSingleton.getInstance().getSharedPreferences(getActivity(), "UserData"));
            final String userID = userObject.getString("user_id");
            // The thumbnail becomes single-line Base64 JPEG text, posted as the image field.
            final String image = ImageUtil.convert(selectedPhoto);

            ((MainActivity) getActivity()).showHideBlurLayout(true);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("RESULT", response);
                            ((MainActivity) getActivity()).showHideBlurLayout(false);
                            try {
                                // The message is shown whatever the status; only status "true"
                                // (any case) goes on to update the stored user.
                                JSONObject results = new JSONObject(response).getJSONObject("results");
                                Toast.makeText(getActivity(), results.getString("message"), Toast.LENGTH_LONG).show();
                                if (!results.getString("status").equalsIgnoreCase("true")) {
                                    return;
                                }
                                // The answer carries the new relative picture_path, which replaces
                                // the old one in the stored user.
                                userObject.put("picture_path", results.getString("picture_path"));
                                ResidentSingleton.getInstance().saveSharedPreferences(getActivity(), "UserData", userObject.toString());

                                if (isFromDashboard) {
                                    // Pops the back-stack entry, returning to the family grid this
                                    // screen was opened from.
                                    getFragmentManager().popBackStack();
                                } else {
                                    // The sign-in screen routes on at once with the stored user.
                                    getFragmentManager().beginTransaction().replace(getId(), new LoginFragment(), "LoginFragment").commit();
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
                    // method picks the portal action; user_id and image were fixed when
                    // saveProfile ran, not when Volley sends.
                    params.put("method", "update_profile");
                    params.put("user_id", userID);
                    params.put("image", image);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };

            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            requestQueue.add(stringRequest);
        } catch (JSONException e) {
            // If the stored user can't be read, nothing is posted and the blur layer is never
            // shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera leaves the earlier photo and the shown image as they were.
        if (requestCode == IMAGE_PICK_CODE && resultCode == Activity.RESULT_OK) {
            // The thumbnail replaces any earlier photo and is both shown and kept for saveProfile.
            selectedPhoto = (Bitmap) data.getExtras().get("data");
            iv_profile.setImageBitmap(selectedPhoto);
        }
    }
}
