// Stand-in for the FitGridView library's widget, written from this app's calls:
// a plain GridView (setAdapter, setOnItemClickListener and the layout's grid attributes).
package co.ceryle.fitgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FitGridView extends GridView {

    public FitGridView(Context context) {
        super(context);
    }

    public FitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
