// Stand-in for the BlurKit library's BlurLayout, written from this app's calls:
// a plain FrameLayout that dims what lies under it (unless the layout gives it a background).
package com.wonderkiln.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {

    public BlurLayout(Context context) {
        this(context, null);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(0xB3FFFFFF);
    }
}
