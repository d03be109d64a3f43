/*
 * Builds a vertical card that shows one app offer: a top strip, a row with icon, title and
 * description, a pre-checked checkbox row, and two more strips. The constructor creates the child
 * views in package-visible fields so that AdDetailRow can place them. It then starts an AdLoadTask
 * that fills in the title, description and icon from the background. Sizes are given against a
 * 720-pixel-wide design and converted by scaledSize, which falls back to dpToPx at half the value
 * when no screen width is known.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 小卡片形式的广告栏, 底部有一个勾选框, 顶部有个分隔条
 */
public final class AdCardView extends LinearLayout {
    private static final short[] encodedChars = new short[] {
        90, 51, 71, -60, -24953, -21760, 7545, -4257, -16586, -5806, 6595, -10786, 24954,
        -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006, -5006
    };

    /**
     * Set by AdLoadTask from its background thread. It stays null until an offer is picked, or if
     * none is.
     */
    public DownloadInfo adInfo = null;
    public final Context context;

    /**
     * imageView, titleView and descView are created here but added to the layout by AdDetailRow,
     * which reads these fields.
     */
    ImageView imageView;
    TextView titleView;
    TextView descView;
    public ScaledCheckBox checkBox;
    /**
     * Holds the AdLoadTask started at the end of the constructor.
     */
    public volatile AsyncTask loadTask;

    /**
     * Icon edge in design pixels, scaled with scaledSize. On a 1080 px wide screen it becomes 240.
     */
    static final int ICON_SIZE = 160;

    public AdCardView(Context context) {
        // Uses a checkbox height of 28 design pixels, which gives a checkbox text size of 16.
        this(context, 28);
    }

    /**
     * @param checkboxHeight 勾选框的高度
     */
    public AdCardView(Context context, int checkboxHeight) {
        super(context);

        this.context = context;

        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        imageView = new ImageView(context);
        imageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        imageView.setMaxHeight(scaledSize(context, ICON_SIZE));
        imageView.setMaxWidth(scaledSize(context, ICON_SIZE));
        imageView.setMinimumHeight(scaledSize(context, ICON_SIZE));
        imageView.setMinimumWidth(scaledSize(context, ICON_SIZE));
        // A placeholder is shown until AdLoadTask publishes the scaled icon. A failure here only
        // leaves the image empty.
        try {
            imageView.setImageBitmap(AppOfferManager.getPlaceholderIcon());
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(context, 36));
        titleView.setTextColor(Color.BLACK);

        descView = new TextView(context);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(context, 32));
        descView.setTextColor(Color.BLACK);

        checkBox = new ScaledCheckBox(context);
        checkBox.setHeight(scaledSize(context, checkboxHeight));
        // The checkbox starts checked, and its state can be read through the public checkBox
        // field.
        checkBox.setChecked(true);
        checkBox.setText(decodeText(0, 0, 0));
        // Text size follows the checkbox height as checkboxHeight * 16 / 28, using integer division.
        // So 28 gives 16 and 40 gives 22.
        checkBox.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, scaledSize(context, (checkboxHeight << 4) / 28));
        checkBox.setTextColor(Color.rgb(0x80, 0x80, 0x80));

        // Must come after the views above exist, because AdDetailRow adds titleView, descView and
        // imageView to itself.
        AdDetailRow detailRow = new AdDetailRow(this, context);

        LinearLayout checkLayout = new LinearLayout(context);
        checkLayout.setBackgroundColor(Color.argb(30, 255, 255, 255));
        checkLayout.setPadding(scaledSize(context, 16), 0, 0, 0);
        checkLayout.addView(checkBox);

        // Children stack top to bottom: a 12-unit strip, the detail row, a 6-unit strip, the
        // checkbox row, and a 6-unit strip.
        addView(new DividerView(context, Color.argb(30, 255, 255, 255), scaledSize(context, 12)));
        addView(detailRow);
        addView(new DividerView(context, Color.argb(30, 255, 255, 255), scaledSize(context, 6)));
        addView(checkLayout);
        addView(new DividerView(context, Color.argb(30, 255, 255, 255), scaledSize(context, 6)));

        // Started last so the views the task writes to already exist. AdLoadTask does not read the
        // Boolean argument.
        loadTask = new AdLoadTask(this, context).execute(new Boolean[]{Boolean.TRUE});
    }

    /**
     * 按 720 宽的设计尺寸换算到当前屏幕宽度
     */
    static int scaledSize(Context context, int size) {
        int screenWidth = AppOfferManager.getScreenWidth();
        // Example: size 36 on a 1080 px screen gives round(38880 / 720) = 54. With no known width,
        // 36 goes to dpToPx as 18, which is then multiplied by the display density.
        return screenWidth > 0 ? Math.round(screenWidth * size / 720f) : dpToPx(context, size / 2);
    }

    /**
     * Builds the checkbox label from encodedChars. It starts at a fixed character and, for each
     * following position, subtracts the next table entry plus 5006. Reading begins at index 4 and
     * stops after 23 characters. The three parameters do not affect the result.
     */
    private static String decodeText(int salt, int mask, int seed) {
        int n = 3;
        int m = 0;
        int b = 32;
        short[] data = encodedChars;
        char[] result = new char[6|17];
        if (data == null) b = 22 - b - 5006;
        while (true) {
            result[m] = (char) b;
            n++;
            if (m == 22) break;
            b -= data[n];
            b -= 5006;
            m++;
        }
        return new String(result);
    }

    /**
     * With a known screen width, this scales the same way as scaledSize. For example, 10 on a 1440
     * px screen gives 20. Without one, dp is converted by the display density.
     */
    static int dpToPx(Context context, int dp) {
        int screenWidth = AppOfferManager.getScreenWidth();
        if (screenWidth > 0) {
            return Math.round(dp * screenWidth / 720f);
        }
        // Example: 18 dp at density 3.0 gives 54.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
