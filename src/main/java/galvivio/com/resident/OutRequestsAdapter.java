/*
 * Feeds one of two row lists into the out_permission_adapter layout, picked by constructor.
 * Out-request mode takes parallel name and image lists plus the request JSONArray; visited mode
 * reads everything from a single JSONArray of visits. getView reuses rows through a ViewHolder
 * kept in the row tag. It fills number, name, phone and visit date as bold-labelled HTML, and
 * loads the picture with the Volley ImageLoader under IMAGE_BASE_URL.
 */
package galvivio.com.resident;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutRequestsAdapter extends BaseAdapter {

    /**
     * In out-request mode guest_name sets the row count, and guest_images and outRequestsArray are
     * read at the same position, so all three must be in the same order and at least as long.
     */
    ArrayList<String>guest_name = new ArrayList<>();
    ArrayList<String>guest_remarks = new ArrayList<>();
    ArrayList<String>guest_images = new ArrayList<>();
    /**
     * Exactly one flag is true, set by whichever constructor ran.
     */
    boolean isOutRequest = true, isPeopleVisited = false;
    JSONArray outRequestsArray, peopleVisitedArray;
    private ImageLoader imageLoader;
    Context context;

    /**
     * Keeps the caller's lists, so they must not shrink while the adapter is shown or getView can
     * index past their end.
     */
    public OutRequestsAdapter(Context context,ArrayList<String>guest_name,ArrayList<String>guest_remarks,ArrayList<String>guest_images, JSONArray outrequestsArray)
    {
        this.context = context;
        this.guest_name = guest_name;
        this.guest_remarks = guest_remarks;
        this.guest_images = guest_images;
        imageLoader = CustomVolleyRequest.getInstance(context)
                .getImageLoader();
        this.outRequestsArray = outrequestsArray;
        isOutRequest = true;
        this.isPeopleVisited = false;
    }

    /**
     * Visited mode leaves the lists empty; count and rows come only from peopleVisitedArray.
     */
    public OutRequestsAdapter(Context context, JSONArray peopleVisitedArray)
    {
        this.context = context;
        imageLoader = CustomVolleyRequest.getInstance(context)
                .getImageLoader();

        this.peopleVisitedArray = peopleVisitedArray;
        isOutRequest = false;
        this.isPeopleVisited = true;
    }


    @Override
    public int getCount() {
        // A null peopleVisitedArray would throw here in visited mode.
        if(isPeopleVisited)
            return peopleVisitedArray.length();
        else
            return guest_name.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null, so click handlers must read data from the backing arrays by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // ViewHolder attaches itself to the row with setTag, because the getTag cast below depends
        // on it.
        if(row==null)
        {
            // Inflated with no parent; the new ViewHolder tags the row so the cast below works for
            // new and recycled rows alike.
            row = View.inflate(context, R.layout.out_permission_adapter, null);
            new ViewHolder(row);
        }

        final ViewHolder holder = (ViewHolder) row.getTag();
        if(isOutRequest) {

            // Html.fromHtml(String, int) exists only from API 24; flag 0 is FROM_HTML_MODE_LEGACY,
            // and older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tv_name.setText(Html.fromHtml("<b>Name  : </b>" + guest_name.get(position), 0));
            } else {
                holder.tv_name.setText(Html.fromHtml("<b>Name  : </b>" + guest_name.get(position)));
            }

            try
            {
                JSONObject tempObject = outRequestsArray.getJSONObject(position);

                String fromDate = tempObject.getString("date_from");
                String toDate = tempObject.getString("date_to");

                // Keeps the text before the first space, so a value like "day time" shows as
                // "day".
                String[] fromArray = fromDate.split(" ");
                String[] toArr = toDate.split(" ");

                // Gives "<b>Visit</b> From:X To: Y" for date parts X and Y.
                String guestDate = "<b>Visit</b> From:" + fromArray[0] + " To: " + toArr[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.guest_visit_date.setText(Html.fromHtml(guestDate, 0));
                } else {
                    holder.guest_visit_date.setText(Html.fromHtml(guestDate));
                }

                // The phone number is shown in the remarks view.
                String guestPhone = "<b>Phone : </b>" + tempObject.getString("guest_phone");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tv_remarks.setText(Html.fromHtml(guestPhone, 0));
                } else {
                    holder.tv_remarks.setText(Html.fromHtml(guestPhone));
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // One-based numbering: position 0 shows "1.".
            holder.tv_number.setText((position+1) + ".");

            // The listener puts ic_launcher in the view while loading and ic_dialog_alert on
            // failure; setImageUrl then binds the same full URL to the view.
            imageLoader.get(ResidentSingleton.getInstance().IMAGE_BASE_URL + guest_images.get(position),
                    ImageLoader.getImageListener(holder.iv_icon,R.mipmap.ic_launcher,
                            android.R.drawable .ic_dialog_alert));
            holder.iv_icon.setImageUrl(ResidentSingleton.getInstance().IMAGE_BASE_URL + guest_images.get(position), imageLoader);
        }
        else {

            try
            {
                // Visited entries use person_name, mobile_no, log_datetime and picture_path.
                JSONObject tempObject = peopleVisitedArray.getJSONObject(position);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tv_name.setText(Html.fromHtml("<b>Name  : </b>" + tempObject.getString("person_name"), 0));
                } else {
                    holder.tv_name.setText(Html.fromHtml("<b>Name  : </b>" + tempObject.getString("person_name")));
                }

                String guestPhone = "<b>Phone : </b>" + tempObject.getString("mobile_no");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tv_remarks.setText(Html.fromHtml(guestPhone, 0));
                } else {
                    holder.tv_remarks.setText(Html.fromHtml(guestPhone));
                }

                String guestDate = "<b>Visit: </b>" + tempObject.getString("log_datetime");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.guest_visit_date.setText(Html.fromHtml(guestDate, 0));
                } else {
                    holder.guest_visit_date.setText(Html.fromHtml(guestDate));
                }

                // Inside the try here, so a missing earlier key also leaves the number unset.
                holder.tv_number.setText((position+1) + ".");

                imageLoader.get(ResidentSingleton.getInstance().IMAGE_BASE_URL + tempObject.getString("picture_path"),
                        ImageLoader.getImageListener(holder.iv_icon,R.mipmap.ic_launcher,
                                android.R.drawable .ic_dialog_alert));
                holder.iv_icon.setImageUrl(ResidentSingleton.getInstance().IMAGE_BASE_URL + tempObject.getString("picture_path"), imageLoader);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        return row;
    }
}
