package galvivio.com.resident;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per guard from three parallel lists: society, tower and the guard's mobile number. The
 * call button dials the society's DID number, with the guard's number after a pause so the DID
 * line puts the call through to that guard.
 */
public class CallGuardListAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> society_name = new ArrayList<>();
    ArrayList<String> tower_name = new ArrayList<>();
    ArrayList<String> guard_mobile = new ArrayList<>();
    String did;

    public CallGuardListAdapter(Context context, ArrayList<String> society_name, ArrayList<String> tower_name,
                                ArrayList<String> guard_mobile, String did) {
        this.context = context;
        this.society_name = society_name;
        this.tower_name = tower_name;
        this.guard_mobile = guard_mobile;
        this.did = did;
    }

    @Override
    public int getCount() {
        return guard_mobile.size();
    }

    @Override
    public Object getItem(int position) {
        return guard_mobile.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.call_guard_item, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_society_name)).setText(society_name.get(position));
        ((TextView) convertView.findViewById(R.id.tv_tower_name)).setText(tower_name.get(position));
        ((TextView) convertView.findViewById(R.id.tv_guard_mobile)).setText("Guard: " + guard_mobile.get(position));

        Button btn_call = (Button) convertView.findViewById(R.id.btn_call);
        btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialer opens with the number filled in; the user places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + did + "," + guard_mobile.get(position)));
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
