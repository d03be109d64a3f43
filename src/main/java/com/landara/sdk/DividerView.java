/*
 * A horizontal strip of the given colour and pixel height that fills its parent's width. It is
 * used as a spacer between other views.
 */
package com.landara.sdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class DividerView extends LinearLayout {
    public DividerView(Context context, int backgroundColor, int height) {
        super(context);
        setOrientation(HORIZONTAL);
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height));
        v.setBackgroundColor(backgroundColor);
        addView(v);
    }
}
