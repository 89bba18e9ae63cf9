// Stand-in for the NeverEmptyListView library's widget, written from this app's calls:
// a list that shows its holder text in place of rows while its adapter is empty.
package net.mskurt.neveremptylistviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class NeverEmptyListView extends FrameLayout {

    private final ListView listView;
    private final TextView holder;

    public NeverEmptyListView(Context context) {
        this(context, null);
    }

    public NeverEmptyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        holder = new TextView(context);
        holder.setGravity(Gravity.CENTER);
        holder.setTextSize(18);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The list itself swaps between its rows and the holder as the adapter fills or empties.
        listView.setEmptyView(holder);
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setHolderText(String text) {
        holder.setText(text);
    }
}
