/*
 * Lays out the horizontal row inside an AdCardView: a 12-unit blank spacer, the owner's icon as an
 * ICON_SIZE square, then a vertical column with the owner's title over its description. It does
 * not create these three views but takes them from the owner's fields. The owner must therefore
 * build them first, and since an Android view can have only one parent, they must not already be
 * placed elsewhere.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

final class AdDetailRow extends LinearLayout {

    private AdCardView owner;

    public AdDetailRow(AdCardView owner, Context context) {
        super(context);

        this.owner = owner;

        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.argb(30, 255, 255, 255));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        // Six design units of left padding separate the text from the icon.
        textLayout.setPadding(AdCardView.scaledSize(context, 6), 0, 0, 0);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textLayout.addView(owner.titleView);
        textLayout.addView(owner.descView);

        View dividerView = new View(context);
        dividerView.setLayoutParams(
                new LinearLayout.LayoutParams(AdCardView.scaledSize(context, 12), LayoutParams.FILL_PARENT));
        addView(dividerView);

        addView(owner.imageView, AdCardView.scaledSize(context, AdCardView.ICON_SIZE),
                AdCardView.scaledSize(context, AdCardView.ICON_SIZE));
        addView(textLayout);
    }
}
