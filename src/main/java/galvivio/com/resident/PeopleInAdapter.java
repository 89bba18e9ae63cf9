/*
 * Shows a list of guests with one row per index across six parallel string lists passed in by the
 * caller: name, mobile, vehicle, permission code, remarks and image path. getView inflates a row
 * layout only when no recycled view is offered, then fills the text fields and starts a network
 * image load from the shared image base address. The adapter keeps the caller's own lists, so
 * index i must refer to the same guest in every one of them.
 */
package galvivio.com.resident;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class PeopleInAdapter extends BaseAdapter {

    Context context;
    /**
     * getCount uses only guest_name, so each other list must be at least as long, or its get
     * throws inside getView.
     */
    ArrayList<String> guest_name = new ArrayList<>();
    ArrayList<String> guest_mobile = new ArrayList<>();
    ArrayList<String> guest_vehicle = new ArrayList<>();
    ArrayList<String> guest_permission = new ArrayList<>();
    ArrayList<String> guest_remarks = new ArrayList<>();
    ArrayList<String> guest_image = new ArrayList<>();
    private ImageLoader imageLoader;

    public PeopleInAdapter(Context context, ArrayList<String> guest_name,
                           ArrayList<String> guest_mobile, ArrayList<String> guest_vehicle,
                           ArrayList<String> guest_permission, ArrayList<String> guest_remarks,
                           ArrayList<String> guest_image) {

        this.context = context;
        this.guest_name = guest_name;
        this.guest_mobile = guest_mobile;
        this.guest_vehicle = guest_vehicle;
        this.guest_permission = guest_permission;
        this.guest_remarks = guest_remarks;
        this.guest_image = guest_image;

    }

    @Override
    public int getCount() {
        return guest_name.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than any guest data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder as tag, so the child views are looked up
        // only once for each inflated row.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.people_in_adapter, null);
            // The holder attaches itself to the view as its tag
            new ViewHolder(convertView);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        try {

            holder.tv_name.setText("Name: " + guest_name.get(position));
            holder.tv_mobile.setText("Mobile: " + guest_mobile.get(position));
            holder.tv_vehicle.setText("Vehicle: " + guest_vehicle.get(position));

            // "s" and "m" (in any case) are named; any other value shows no permission.
            if (guest_permission.get(position).equalsIgnoreCase("s")) {
                holder.tv_permission.setText("Permission: Single");
            } else if (guest_permission.get(position).equalsIgnoreCase("m")) {
                holder.tv_permission.setText("Permission: Multiple");
            } else {
                holder.tv_permission.setText("Permission: ");
            }
            holder.tv_remarks.setText("Remarks: " + guest_remarks.get(position));

            // The stored path is appended directly to the image base address, with no separator
            // added.
            String url = ResidentSingleton.getInstance().IMAGE_BASE_URL + guest_image.get(position);

            imageLoader = CustomVolleyRequest.getInstance(context).getImageLoader();
            // The listener shows the launcher icon while loading and the alert icon if loading
            // fails; setImageUrl then ties the same address to the NetworkImageView.
            imageLoader.get(url, ImageLoader.getImageListener(holder.iv_image,
                    R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
            holder.iv_image.setImageUrl(url, imageLoader);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the six child views of one row, so getView can reach them through getTag without
     * searching the layout again.
     */
    private static class ViewHolder {

        TextView tv_name;
        TextView tv_mobile;
        TextView tv_vehicle;
        TextView tv_permission;
        TextView tv_remarks;
        private NetworkImageView iv_image;

        public ViewHolder(View view) {

            tv_name = (TextView) view.findViewById(R.id.guest_name);
            tv_mobile = (TextView) view.findViewById(R.id.guest_mobile);
            tv_vehicle = (TextView) view.findViewById(R.id.guest_vehicle);
            tv_permission = (TextView) view.findViewById(R.id.guest_permission);
            tv_remarks = (TextView) view.findViewById(R.id.guest_remarks);
            iv_image = (NetworkImageView) view.findViewById(R.id.guest_image);

            view.setTag(this);

        }
    }
}
