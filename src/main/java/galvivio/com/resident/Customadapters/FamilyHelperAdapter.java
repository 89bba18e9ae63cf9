/*
 * Shows family members or helpers as list rows bound from a JSONArray, with one mode fixed by the
 * constructor flag, and narrows the rows by name or mobile number through its Filter. The filter
 * always searches the full array kept in familyHelperArrayCopy and swaps the narrowed array into
 * familyHelperArray, which getCount, getItem and getView read. Rows reuse their views through a
 * ViewHolder stored as the view tag. In family mode the edit button opens EditFamilyMemberFragment
 * for the row's user_id, unless the stored user type is "family".
 */
package galvivio.com.resident.Customadapters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import galvivio.com.resident.CustomVolleyRequest;
import galvivio.com.resident.EditFamilyMemberFragment;
import galvivio.com.resident.R;
import galvivio.com.resident.ResidentSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyHelperAdapter extends BaseAdapter implements Filterable{

    private ImageLoader imageLoader;
    Context context;
    /**
     * Both fields start as the same JSONArray. familyHelperArray is replaced by each filter
     * result, while the copy keeps every entry for the next search. An empty search publishes the
     * copy itself, so both fields point at one array again.
     */
    JSONArray familyHelperArray,familyHelperArrayCopy;
    /**
     * Must not be null, because getView unboxes it to pick a mode.
     */
    Boolean isFamily;
    private Filter mFilter;
    /**
     * Read again from the stored UserData on every family-mode bind, so it follows the latest
     * saved login.
     */
    String userType="";
    public FamilyHelperAdapter(JSONArray familyHelperArray,Boolean isFamily, Context context)
    {
        this.familyHelperArray=familyHelperArray;
        this.familyHelperArrayCopy=familyHelperArray;
        this.isFamily=isFamily;
        this.context=context;
    }

    @Override
    public int getCount() {
        // Counts the current, possibly filtered, array, so the list shrinks and grows with the
        // search.
        return familyHelperArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // An out-of-range index throws JSONException, which is caught, so the method returns
            // null.
            return  familyHelperArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current array, so the same entry gets another id after
        // filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final ViewHolder viewHolder;
        // Inflates and looks up the row views only for a new row. Recycled rows get their cached
        // holder back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_family_helper, parent, false);

            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_relation = (TextView) convertView.findViewById(R.id.tv_relation);
            viewHolder.tv_mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
            viewHolder.tv_email = (TextView) convertView.findViewById(R.id.tv_email);
            viewHolder.tv_number =(TextView) convertView.findViewById(R.id.tv_number);
            viewHolder.edit_family=(Button) convertView.findViewById(R.id.bt_edit_family);
            viewHolder.iv_image = (NetworkImageView) convertView.findViewById(R.id.iv_image);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Family rows get bold HTML labels. Helper rows show raw values plus a serial number.
        if(isFamily){

            try {

                String personName="<b>Name: </b>      "+familyHelperArray.getJSONObject(position)
                        .getString("person_name");
                String relation="<b>Relation: </b>      "+familyHelperArray.getJSONObject(position)
                        .getString("relation");
                String phone="<b>Phone: </b>      "+familyHelperArray.getJSONObject(position)
                        .getString("mobile_no");

                String userData =ResidentSingleton.getInstance().getSharedPreferences(context,"UserData");
                userType=new JSONObject(userData).getString("type");
                // A signed-in user of type "family", in any letter case, does not get the edit
                // button.
                if(userType.equalsIgnoreCase("family")){
                    viewHolder.edit_family.setVisibility(View.GONE);
                }

                // API 24 and up needs the flags overload of fromHtml. Older releases only have the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    viewHolder.tv_name.setText(Html.fromHtml(personName,Html.FROM_HTML_MODE_LEGACY));
                    viewHolder.tv_relation.setText(Html.fromHtml(relation,Html.FROM_HTML_MODE_LEGACY));
                    viewHolder.tv_mobile.setText(Html.fromHtml(phone,Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    viewHolder.tv_name.setText(Html.fromHtml(personName));
                    viewHolder.tv_relation.setText(Html.fromHtml(relation));
                    viewHolder.tv_mobile.setText(Html.fromHtml(phone));

                }
                // Family rows show no email, so the field is set empty.
                viewHolder.tv_email.setText("");

                // The listener reads user_id from familyHelperArray when it is clicked, not when
                // it is bound. The context must be an Activity, otherwise the cast throws and the
                // generic catch absorbs it.
                viewHolder.edit_family.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try{

                            FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
                            Bundle bundle=new Bundle();
                            bundle.putString("user_id",familyHelperArray.getJSONObject(position)
                                    .getString("user_id"));

                            EditFamilyMemberFragment newFragment=new EditFamilyMemberFragment();
                            newFragment.setArguments(bundle);
                            // Swaps the content of R.id.frame. The back-stack entry lets Back
                            // return to this list.
                            ft.replace(R.id.frame, newFragment, "EditFamilyMember");
                            ft.addToBackStack("EditFamilyMember");
                            ft.commit();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Family rows build the image URL from picture_path, while helper rows use
                // picture_path_final. Both prefix IMAGE_BASE_URL.
                String url=ResidentSingleton.getInstance().IMAGE_BASE_URL+familyHelperArray.getJSONObject(position)
                        .getString("picture_path");
                imageLoader = CustomVolleyRequest.getInstance(context).getImageLoader();
                // The listener shows the launcher icon while loading and the alert icon on error.
                // setImageUrl then binds the same URL to the NetworkImageView.
                imageLoader.get(url, ImageLoader.getImageListener(viewHolder.iv_image,
                        R.mipmap.ic_launcher, android.R.drawable
                                .ic_dialog_alert));
                viewHolder.iv_image.setImageUrl(url, imageLoader);


            } catch (JSONException e) {
                // A missing key stops the row at that step, so fields after it keep whatever the
                // recycled view held.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {
            try {

                // Helpers are not edited here, so their rows carry no edit button.
                viewHolder.edit_family.setVisibility(View.GONE);
                viewHolder.tv_name.setText(familyHelperArray.getJSONObject(position)
                        .getString("person_name"));
                viewHolder.tv_relation.setText(familyHelperArray.getJSONObject(position)
                        .getString("relation"));
                viewHolder.tv_mobile.setText(familyHelperArray.getJSONObject(position)
                        .getString("mobile_no"));
                viewHolder.tv_email.setText(familyHelperArray.getJSONObject(position)
                        .getString("email_id"));
                String url=ResidentSingleton.getInstance().IMAGE_BASE_URL+familyHelperArray.getJSONObject(position)
                        .getString("picture_path_final");
                imageLoader = CustomVolleyRequest.getInstance(context).getImageLoader();
                imageLoader.get(url, ImageLoader.getImageListener(viewHolder.iv_image,
                        R.mipmap.ic_launcher, android.R.drawable
                                .ic_dialog_alert));
                viewHolder.iv_image.setImageUrl(url, imageLoader);
                // Numbers are 1-based and follow the current array, so position 0 shows "1." even
                // when the list is filtered.
                viewHolder.tv_number.setText((position+1)+".");


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused, so every search goes through one ValueFilter.
        if(mFilter == null)
            mFilter = new ValueFilter();

        return mFilter;
    }

    /**
     * performFiltering runs off the UI thread and publishResults runs on it.
     */
    private class ValueFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Names match case-insensitively as substrings. Mobile numbers match case-sensitively.
            // The else-if adds an entry matching both only once. Entries missing either key are
            // skipped. The matches go to a new array, handed to the UI thread in the results; the
            // array that the list reads changes only in publishResults.
            if(constraint != null && constraint.length() > 0){
                JSONArray filteredArray = new JSONArray();
                // Always scans the full copy, so typing a longer query starts from all entries,
                // not from the previous result.
                for(int i=0;i<familyHelperArrayCopy.length();i++)
                {
                    try {
                        JSONObject jsonObject=familyHelperArrayCopy.getJSONObject(i);
                        String familyName=jsonObject.getString("person_name");
                        String mobileNo=jsonObject.getString("mobile_no");

                        // For example, the query "ra" matches "Ravi" and "Abhiram" by name. The
                        // query "98" matches only by mobile, such as "9876543210".
                        if(familyName.toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            filteredArray.put(jsonObject);

                        } else if (mobileNo.contains(constraint.toString())){
                            filteredArray.put(jsonObject);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                results.count = filteredArray.length();
                results.values = filteredArray;

            } else {
                // A null or empty query brings back every entry.
                results.count = familyHelperArrayCopy.length();
                results.values = familyHelperArrayCopy;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only results.values is used, and results.count is ignored.
            familyHelperArray = (JSONArray)results.values;
            notifyDataSetChanged();
        }
    }


    /**
     * Caches the row's child views so getView skips findViewById on reused rows.
     */
    private static class ViewHolder {
        TextView tv_name,tv_relation,tv_mobile,tv_email,tv_number;
        Button edit_family;
        private NetworkImageView iv_image;

    }
}
