/*
 * A transparent checkbox whose indicator scales with its height. It wraps the indicator drawable
 * in a ScaledLayerDrawable. On setHeight it sets both scale factors to the new height divided by
 * the drawable's intrinsic height and scales the left padding by the same factor.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

public final class ScaledCheckBox extends CheckBox {

    /**
     * Intrinsic height of the original indicator, which is the reference for every scale factor.
     */
    private int baseHeight;
    private int basePaddingLeft;
    private float buttonHeight;
    private ScaledLayerDrawable buttonDrawable;

    ScaledCheckBox(Context context) {
        super(context.getApplicationContext());
        setBackgroundColor(Color.TRANSPARENT);

        Drawable originDrawable = BitmapUtils.getIndicatorDrawable(context);
        buttonHeight = originDrawable.getIntrinsicHeight();
        baseHeight = (int) buttonHeight;
        basePaddingLeft = getPaddingLeft();
        buttonDrawable = new ScaledLayerDrawable(originDrawable, 1.0f);
        setButtonDrawable(buttonDrawable);
    }

    @Override
    public final void setHeight(int height) {
        buttonHeight = height;
        // Example: an indicator 48 px high and a height of 42 give 0.875, so a left padding of 80
        // becomes 70.
        float scaleHeight = (1.0f * buttonHeight) / baseHeight;
        buttonDrawable.scaleX = scaleHeight;
        buttonDrawable.scaleY = scaleHeight;
        setPadding((int) (scaleHeight * basePaddingLeft), 0, 0, 0);
        super.setHeight(height);
    }
}
