/*
 * A vertical list of offers for one placement. The constructor styles the list, starts an
 * AdListLoadTask that appends rows, and stores its own AdRefreshHandler in the static
 * refreshHandler. requestRefresh posts to that handler, which clears the list and loads it again.
 * Because the field is static, only the most recently built list receives the refresh.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * 广告条目列表, 可自定义背景色和条目背景色
 */
public final class AdListView extends LinearLayout {

    public static volatile Handler refreshHandler = null;

    /**
     * Used for the list background and for the strips between items.
     */
    final int backgroundColor;
    /**
     * Background for each AdItemView and its inner spacers.
     */
    final int itemColor;
    final Context context;
    final String placement;
    /**
     * Set by AdRefreshHandler before a reload and cleared by AdListLoadTask. While it is set,
     * reports for the loaded offers are skipped.
     */
    volatile boolean loading = false;
    private final AdRefreshHandler handler = new AdRefreshHandler(this);
    public volatile AsyncTask loadTask;

    public AdListView(Context context, String placement) {
        this(context, placement, Color.rgb(0xE6, 0xE6, 0xE6), Color.WHITE);
    }

    /**
     * @param backgroundColor 列表及条目之间分隔条的背景色
     * @param itemColor       条目的背景色
     */
    public AdListView(Context context, String placement, int backgroundColor, int itemColor) {
        super(context);

        this.context = context;
        this.placement = placement;
        this.backgroundColor = backgroundColor;
        this.itemColor = itemColor;

        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        setBackgroundColor(this.backgroundColor);

        // Padding is 21 design units left and right and 10 at the top, which is 32 and 15 px on a
        // 1080 px screen.
        setPadding(scaleDp(21), scaleDp(10), scaleDp(21), 0);

        loadTask = new AdListLoadTask(this).execute(new Boolean[]{Boolean.TRUE});
        // Set after the task is started. A later AdListView replaces this value.
        refreshHandler = handler;
    }

    final int scaleDp(int dp) {
        int realWidth = AppOfferManager.getScreenWidth();
        return realWidth > 0 ? Math.round(dp * realWidth / 720f) : (int) (
                context.getResources().getDisplayMetrics().density * (dp / 2) + 0.5f
        );
    }

    public static void requestRefresh() {
        // Does nothing until an AdListView has been created.
        if (refreshHandler != null) {
            refreshHandler.sendEmptyMessage(0);
        }
    }
}
