/*
 * Holds the child views of one guest row (image, name, number, visit date, remarks, revoke button,
 * out label) and attaches itself as the row's tag, so code holding the row can reuse these lookups
 * instead of calling findViewById again.
 */
package galvivio.com.resident;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class ViewHolder{
    NetworkImageView iv_icon;
    TextView tv_name,tv_number,guest_visit_date,tv_remarks,tv_out_label;
    ImageButton revoke;

    public ViewHolder(View view) {
        iv_icon=(NetworkImageView)view.findViewById(R.id.guest_image);
        tv_name=(TextView)view.findViewById(R.id.guest_name);
        tv_number=(TextView)view.findViewById(R.id.tv_number);
        guest_visit_date=(TextView)view.findViewById(R.id.guest_visit_date);
        tv_remarks=(TextView)view.findViewById(R.id.guest_remarks);
        revoke=(ImageButton)view.findViewById(R.id.revoke_button);
        tv_out_label=(TextView)view.findViewById(R.id.tv_out_label);
        view.setTag(this);
    }
}
