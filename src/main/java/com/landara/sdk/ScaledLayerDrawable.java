/*
 * A single-layer LayerDrawable whose intrinsic width and height are the wrapped drawable's size
 * multiplied by scaleX and scaleY, truncated to int. ScaledCheckBox writes these fields directly
 * to resize its indicator.
 */
package com.landara.sdk;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class ScaledLayerDrawable extends LayerDrawable {

    float scaleX;
    float scaleY;

    ScaledLayerDrawable(Drawable drawable, float scale) {
        this(drawable, 1.0F, 1.0F);
    }

    private ScaledLayerDrawable(Drawable drawable, float scaleX, float scaleY) {
        super(new Drawable[]{drawable});
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final int getIntrinsicHeight() {
        // Example: scaleY 0.875 on a 48 px layer gives 42.
        return (int) (scaleY * super.getIntrinsicHeight());
    }

    @Override
    public final int getIntrinsicWidth() {
        return (int) (scaleX * super.getIntrinsicWidth());
    }
}
