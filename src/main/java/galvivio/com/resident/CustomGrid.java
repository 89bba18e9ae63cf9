/*
 * Adapter that turns two parallel arrays into grid tiles. labels sets the count, and tile i shows
 * labels[i] with icon imageId[i], so imageId needs at least as many entries as labels.
 */
package galvivio.com.resident;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dashboard grid tiles: the label at index i is shown with the icon at index i.
 */
public class CustomGrid extends BaseAdapter {

    Context context;
    String[] labels;
    int[] imageId;

    public CustomGrid(Context context, String[] labels, int[] imageId) {
        this.context = context;
        this.labels = labels;
        this.imageId = imageId;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled tile is reused as it is; only its text and image are set again below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.grid_single, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.grid_text);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);
        textView.setText(labels[position]);
        imageView.setImageResource(imageId[position]);
        return convertView;
    }
}
