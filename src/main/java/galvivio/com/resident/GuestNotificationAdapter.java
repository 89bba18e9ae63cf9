/*
 * Renders guest notifications from parallel string lists plus a JSONArray of the same entries, in
 * one of two modes. In visits mode the text depends on permission_status and single_multi from the
 * matching JSON object; when built with the eleven-argument form, approved rows also get a revoke
 * button that asks for confirmation, posts a permission change with guest_status "x", and on
 * success detaches and reattaches the fragment tagged "guestArrivals" so it reloads. In the other
 * mode a row shows remarks and the date part of the visit range. Each row loads the guest picture
 * through a Volley ImageLoader and enlarges it on tap. declineResponse sends the same permission
 * change for given ids and only logs the reply.
 */
package galvivio.com.resident;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.singh.daman.proprogressviews.DotsZoomProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestNotificationAdapter extends BaseAdapter {
    /**
     * The constructors assign the caller's lists to these fields, so the adapter reads the same
     * list objects the caller filled.
     */
    ArrayList<String> guest_name = new ArrayList<String>();
    ArrayList<String> guest_remarks = new ArrayList<String>();
    ArrayList<String> guest_image = new ArrayList<String>();
    ArrayList<String> date_from = new ArrayList<String>();
    ArrayList<String> date_to = new ArrayList<String>();
    /**
     * Set only by the eleven-argument constructor; the revoke path that reads them runs only when
     * is_guest_arrivals is true.
     */
    ArrayList<String> guest_id = new ArrayList<String>();
    ArrayList<String> guest_visit_id = new ArrayList<String>();
    Context context;
    /**
     * True only through the eleven-argument constructor; it gates the revoke button on approved
     * rows.
     */
    Boolean is_guest_arrivals = false;
    /**
     * Stays null under the short constructor; it is used only in the revoke path, which that
     * constructor never enables.
     */
    DotsZoomProgress zoomprogress;
    Boolean isShowingVisits = false;
    /**
     * getView reads objectsArray.getJSONObject(position), so it must have an entry for every row,
     * in the same order as the lists.
     */
    JSONArray objectsArray;
    /**
     * Reassigned on every getView call, so it always holds the loader from the latest bind.
     */
    ImageLoader mImageLoader;

    /**
     * Short form with no ids or progress view; is_guest_arrivals stays false, so no row offers
     * revoke.
     */
    GuestNotificationAdapter(Context context, ArrayList<String> guest_name, ArrayList<String> guest_remarks, ArrayList<String> guest_image, ArrayList<String> date_from, ArrayList<String> date_to, Boolean boolIsShowingVisits, JSONArray objectsArray) {
        this.context = context;
        this.guest_name = guest_name;
        this.guest_remarks = guest_remarks;
        this.guest_image = guest_image;
        this.date_from = date_from;
        this.date_to = date_to;
        this.isShowingVisits = boolIsShowingVisits;
        this.objectsArray = objectsArray;
    }

    /**
     * Arrivals form as used by GuestArrivalsFragment: it adds guest and visit ids and the
     * fragment's progress view, and enables revoke.
     */
    GuestNotificationAdapter(Context context, ArrayList<String> guest_name, ArrayList<String> guest_remarks, ArrayList<String> guest_image, ArrayList<String> date_from, ArrayList<String> date_to, Boolean boolIsShowingVisits, JSONArray objectsArray, ArrayList<String> guest_ids, ArrayList<String> guest_visit_ids, DotsZoomProgress zoomprogress) {
        this.context = context;
        this.guest_name = guest_name;
        this.guest_remarks = guest_remarks;
        this.guest_image = guest_image;
        this.date_from = date_from;
        this.date_to = date_to;
        this.isShowingVisits = boolIsShowingVisits;
        this.objectsArray = objectsArray;
        this.guest_id = guest_ids;
        this.guest_visit_id = guest_visit_ids;
        this.is_guest_arrivals = true;
        this.zoomprogress = zoomprogress;
    }

    @Override
    public int getCount() {
        // The row count comes from guest_name alone; the other lists and objectsArray must be at
        // least as long or getView throws out of range.
        return guest_name.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.guest_notification_adapter, null);
            // the holder attaches itself to the view as its tag
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // FROM_HTML_MODE_LEGACY on Android N and later; earlier versions only have the
        // one-argument form, so both branches give the same markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            holder.tv_name.setText(Html.fromHtml("<b>Name    : </b>" + guest_name.get(position), Html.FROM_HTML_MODE_LEGACY));
        else
            holder.tv_name.setText(Html.fromHtml("<b>Name    : </b>" + guest_name.get(position)));

        // Any JSON error in this branch is caught at the end, which leaves the remarks text and
        // revoke button as they were on the recycled view.
        if (isShowingVisits) {
            try {
                JSONObject obj = objectsArray.getJSONObject(position);
                // Pending rows show dates and status only and get no revoke button.
                if (obj.getString("permission_status").equalsIgnoreCase("p")) {
                    holder.tv_remarks.setText("Remarks: " + guest_remarks.get(position) + "\nDate From: "
                            + date_from.get(position) + "\nDate To: " + date_to.get(position) + "\nPermission Status:Pending");
                } else if (obj.getString("permission_status").equalsIgnoreCase("a")) {
                    String strEntryMode = "";
                    // Example: single_multi "m" gives "Multiple Entry"; any code other than s, m
                    // or i leaves the entry text empty.
                    if (obj.getString("single_multi").equalsIgnoreCase("s"))
                        strEntryMode = "Single Entry";
                    else if (obj.getString("single_multi").equalsIgnoreCase("m"))
                        strEntryMode = "Multiple Entry";
                    else if (obj.getString("single_multi").equalsIgnoreCase("i"))
                        strEntryMode = "ONLY IN";

                    holder.tv_remarks.setText("Remarks: " + guest_remarks.get(position) + "\nDate From: "
                            + date_from.get(position) + "\nDate To: " + date_to.get(position)
                            + "\nPermission Status:Approved\nEntry Type: " + strEntryMode);

                    if (is_guest_arrivals) {
                        holder.tv_out_label.setVisibility(View.INVISIBLE);
                        holder.revoke.setVisibility(View.VISIBLE);
                        holder.revoke.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //Revoke permission dialog
                                try {
                                    AlertDialog.Builder alertDialog;
                                    // From Lollipop on the dialog uses the material alert theme;
                                    // older versions use the default theme of the context.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        alertDialog = new AlertDialog.Builder(
                                                context, android.R.style.Theme_Material_Dialog_Alert);
                                    } else
                                        alertDialog = new AlertDialog.Builder(context);

                                    alertDialog.setTitle("Confirm")
                                            .setMessage("Are you sure you want revoke permission?")
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The progress view belongs to the fragment, so it
                                                    // shows over the whole list during the request.
                                                    zoomprogress.setVisibility(View.VISIBLE);
                                                    StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    try {
                                                                        zoomprogress.setVisibility(View.GONE);
                                                                        JSONObject jsonObject = new JSONObject(response);
                                                                        JSONObject resultsObject = jsonObject.getJSONObject("results");
                                                                        // status is compared as the string "true"; any other
                                                                        // value shows nothing and leaves the list as it is.
                                                                        if (resultsObject.getString("status").equals("true")) {
                                                                            Toast.makeText(context, resultsObject.getString("message"), Toast.LENGTH_SHORT).show();

                                                                            // Detaching and attaching the fragment rebuilds its
                                                                            // view, which runs onCreateView and so fetches the
                                                                            // list again; this works only if a fragment was
                                                                            // added under the tag "guestArrivals".
                                                                            Fragment frg = ((Activity) context).getFragmentManager().findFragmentByTag("guestArrivals");
                                                                            FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
                                                                            // From Oreo on, reordering is turned off so the
                                                                            // detach and attach run in order as two steps rather
                                                                            // than being merged.
                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ft.setReorderingAllowed(false);
                                                                            ft.detach(frg);
                                                                            ft.attach(frg);
                                                                            ft.commit();
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            error.printStackTrace();
                                                            zoomprogress.setVisibility(View.GONE);
                                                        }
                                                    }) {
                                                        @Override
                                                        protected Map<String, String> getParams() {
                                                            // position is final from getView, so the ids sent
                                                            // are those of the row whose button was tapped.
                                                            Map<String, String> params = new HashMap<>();
                                                            try {
                                                                String userInfo = ResidentSingleton.getInstance().getSharedPreferences(context, "UserData"); //get stored user data
                                                                JSONObject userObject = new JSONObject(userInfo);
                                                                String residentID = userObject.getString("user_id");
                                                                // Family users send family_guest_permissions, others
                                                                // change_permissions; the rest of the body is the
                                                                // same.
                                                                if (userObject.getString("type").equalsIgnoreCase("family"))
                                                                    params.put("method", "family_guest_permissions");
                                                                else
                                                                    params.put("method", "change_permissions");
                                                                params.put("resident_id", residentID);
                                                                params.put("user_id", guest_id.get(position));
                                                                params.put("visit_id", guest_visit_id.get(position));
                                                                // The date, flat and entry fields are sent empty;
                                                                // only guest_status "x" sets the change.
                                                                params.put("entry_type", "");
                                                                params.put("flatsids", "");
                                                                params.put("from_date", "");
                                                                params.put("to_date", "");
                                                                params.put("guest_status", "x");
                                                                return params;
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                return null;
                                                            }
                                                        }

                                                        @Override
                                                        public String getBodyContentType() {
                                                            return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                                                        }
                                                    };
                                                    // 50000 ms initial timeout here, half the one used
                                                    // for declineResponse and the list fetch.
                                                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                    RequestQueue requestQueue = CustomVolleyRequest.getInstance(context).getRequestQueue();
                                                    requestQueue.add(stringRequest);
                                                }

                                            })
                                            .setNegativeButton("NO",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // NO only closes the dialog; no request is sent.
                                                            dialog.dismiss(); // Just close
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tv_remarks.setText(Html.fromHtml("<b>Remarks :</b>" + guest_remarks.get(position), Html.FROM_HTML_MODE_LEGACY));
                holder.guest_visit_date.setText(Html.fromHtml("<b>Visit </b>From: " + date_from.get(position).split(" ")[0] +
                        "  To: " + date_to.get(position).split(" ")[0], Html.FROM_HTML_MODE_LEGACY));

            } else {
                holder.tv_remarks.setText(Html.fromHtml("<b>Remarks :</b>" + guest_remarks.get(position)));
                holder.guest_visit_date.setText(Html.fromHtml("<b>Visit </b>From: " + date_from.get(position).split(" ")[0] +
                        "  To: " + date_to.get(position).split(" ")[0]));
            }
        }

        // Each bind builds a new cache on the app's one queue, so bitmaps are not shared across rows.
        // mImageLoader is a field, so the enlarge dialog uses the loader from the latest bind.
        RequestQueue mRequestQueue = CustomVolleyRequest.getInstance(context).getRequestQueue();
        // The imageloader takes a reference to a RequestQueue and an ImageCache.
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts each bitmap as one entry by default, so this cache holds at
                    // most 10 images.
                    private final LruCache<String, Bitmap> mCache = new LruCache<String,
                            Bitmap>(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });

        // image view url path
        String url = ResidentSingleton.getInstance().IMAGE_BASE_URL + guest_image.get(position);
        // The full URL is IMAGE_BASE_URL followed by the row's picture_path.
        holder.iv_icon.setImageUrl(url, mImageLoader);
        holder.iv_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog with the show_guest_image layout is built on each tap and closes on
                // back or outside touch.
                AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
                LayoutInflater li = LayoutInflater.from(context);
                View dialogView = li.inflate(R.layout.show_guest_image, null);
                NetworkImageView img = (NetworkImageView) dialogView.findViewById(R.id.dialog_imageview);
                img.setImageUrl(ResidentSingleton.getInstance().IMAGE_BASE_URL + guest_image.get(position), mImageLoader);
                alertadd.setView(dialogView);
                alertadd.setCancelable(true);
                alertadd.show();
            }
        });
        return convertView;
    }

    /**
     * Sends the same permission change as the revoke button, guest_status "x", but for ids passed
     * in rather than a row position, with no dialog or progress view.
     */
    public void declineResponse(final String guest_id, final String visit_id) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, ResidentSingleton.getInstance().BASE_URL_RESIDENT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The reply is only logged; no list refresh or message follows.
                            Log.d("RESULT", response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    try {
                        String userInfo = ResidentSingleton.getInstance().getSharedPreferences(context, "UserData"); //get stored user data
                        JSONObject userObject = new JSONObject(userInfo);
                        String residentID = userObject.getString("user_id");
                        // Same method choice as the revoke path: family_guest_permissions for
                        // family users, change_permissions otherwise.
                        if (userObject.getString("type").equalsIgnoreCase("family"))
                            params.put("method", "family_guest_permissions");
                        else
                            params.put("method", "change_permissions");
                        params.put("resident_id", residentID);
                        params.put("user_id", guest_id);
                        params.put("visit_id", visit_id);
                        params.put("entry_type", "");
                        params.put("flatsids", "");
                        params.put("from_date", "");
                        params.put("to_date", "");
                        params.put("guest_status", "x");
                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }
            };
            // 100000 ms initial timeout with Volley's default retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(context).getRequestQueue();
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
