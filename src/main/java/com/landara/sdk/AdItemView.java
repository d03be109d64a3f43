/*
 * Builds one row of the offer list: an icon column with spacers, then a text column. The top of
 * the text column holds the title beside an install button, and the part below holds the
 * description. The button's label, colours and enabled state depend on whether the offer is
 * already downloaded or has a running notification task, and taps go to AdDownloadClickListener.
 * Title and description are shortened by measuring their text against widths derived from the
 * screen width. An AdImageLoadTask later replaces the placeholder icon.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdItemView extends LinearLayout {

    private static final short[] encodedChars = new short[] {
        22, 15, 109, -35, -5606, -5606, -5606, -5606, 22327, 2732, 5974, 11148, 11148, -22326
    };

    private AdListView owner;
    /**
     * Read only as maskSeed & 0x2e when building the description suffix. With 152 that gives 8.
     */
    private static int maskSeed = 152;

    /**
     * Sets only the row's layout, background and gravity. The public constructor calls it first
     * and then adds the children.
     */
    private AdItemView(AdListView owner, Context context) {
        super(context);
        this.owner = owner;

        setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(owner.itemColor);
        setGravity(Gravity.TOP);
    }

    public AdItemView(AdListView owner, Context context, DownloadInfo info) {
        this(owner, context);

        // Icon edge is 161 design units, for example round(241.5) = 242 px on a 1080 px screen.
        int size = scaleDp(161);

        ImageView iconImage = new ImageView(context);
        TextView title =  new TextView(context);
        TextView desc = new TextView(context);
        Button install = new Button(context);

        iconImage.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        iconImage.setMaxHeight(size);
        iconImage.setMaxWidth(size);
        iconImage.setMinimumHeight(size);
        iconImage.setMinimumWidth(size);
        // The placeholder stays if AdImageLoadTask cannot load the real icon.
        try {
            iconImage.setImageBitmap(AppOfferManager.getPlaceholderIcon());
        } catch (Exception e) {
            e.printStackTrace();
        }

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDp(50));
        title.setTextColor(Color.rgb(0x23, 0x23, 0x23));

        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDp(25));
        desc.setTextColor(Color.rgb(0x23, 0x23, 0x23));

        // Downloaded offers take precedence, so an offer with both a download and a pending task
        // gets the green enabled button. Otherwise a pending notification task shows a disabled
        // grey button, and the default is an enabled blue one.
        if (AppOfferManager.isOfferDownloaded(context, info)) {
            install.setText(decodeText(2, 0, 0));
            install.setTextColor(Color.WHITE);
            install.setBackgroundColor(Color.rgb(0x10, 0xD1, 0x1C));
        } else if (NotificationHelper.hasTask(info.packageName)) {
            install.setText(decodeText(0, 3454, 1));
            install.setTextColor(Color.rgb(0x83, 0x83, 0x83));
            install.setBackgroundColor(Color.rgb(0xE2, 0xE2, 0xE2));
            install.setEnabled(false);
        } else {
            install.setText(decodeText(1, 3454, 0));
            install.setTextColor(Color.WHITE);
            install.setBackgroundColor(Color.rgb(0x51, 0xB7, 0xF1));
        }

        install.setWidth(scaleDp(111));
        install.setHeight(scaleDp(56));
        install.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDp(26));
        install.setPadding(0, 0, 0, 0);
        // On a tap the listener disables this same button when the offer is not downloaded.
        install.setOnClickListener(new AdDownloadClickListener(this, context, info, install));

        // Title Bar with button
        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(VERTICAL);
        titleColumn.setGravity(Gravity.TOP);
        titleColumn.setPadding(0, scaleDp(30), 0, 0);
        titleColumn.addView(title);
        titleColumn.addView(new DividerView(context, owner.itemColor, scaleDp(3)));

        LinearLayout buttonColumn = new LinearLayout(context);
        buttonColumn.setOrientation(VERTICAL);
        buttonColumn.setGravity(Gravity.TOP);
        buttonColumn.setPadding(0, scaleDp(34), 0, 0);
        buttonColumn.addView(install);

        // Width left for the title beside the button is the screen width minus 391 units. For
        // example, 1080 − 587 = 493 px.
        int titleWidth = AppOfferManager.getScreenWidth() - scaleDp(391);
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleRow.setGravity(Gravity.TOP);
        titleRow.setPadding(0, 0, 0, 0);
        titleRow.addView(titleColumn, titleWidth, LayoutParams.WRAP_CONTENT);
        titleRow.addView(buttonColumn);

        // Description width is the screen width minus 276 units, for example 1080 − 414 = 666 px.
        int descWidth = AppOfferManager.getScreenWidth() - scaleDp(276);
        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        textColumn.addView(titleRow);
        textColumn.addView(new DividerView(context, owner.itemColor, scaleDp(13)));
        textColumn.addView(desc, descWidth, LayoutParams.WRAP_CONTENT);

        // Ad Icon Bar
        View leftSpacer = new View(context);
        leftSpacer.setLayoutParams(
                new LinearLayout.LayoutParams(scaleDp(23), LayoutParams.FILL_PARENT));
        leftSpacer.setBackgroundColor(owner.itemColor);

        View rightSpacer = new View(context);
        rightSpacer.setLayoutParams(
                new LinearLayout.LayoutParams(scaleDp(23), LayoutParams.FILL_PARENT));
        rightSpacer.setBackgroundColor(owner.itemColor);

        View iconTopSpacer = new View(context);
        iconTopSpacer.setLayoutParams(
                new LinearLayout.LayoutParams(scaleDp(30), scaleDp(30)));
        iconTopSpacer.setBackgroundColor(owner.itemColor);

        View iconBottomSpacer = new View(context);
        iconBottomSpacer.setLayoutParams(
                new LinearLayout.LayoutParams(scaleDp(32), scaleDp(32)));
        iconBottomSpacer.setBackgroundColor(owner.itemColor);

        LinearLayout iconColumn = new LinearLayout(context);
        iconColumn.setOrientation(VERTICAL);
        iconColumn.setPadding(0, 0, 0, 0);
        iconColumn.addView(iconTopSpacer);
        iconColumn.addView(iconImage, size, size);
        iconColumn.addView(iconBottomSpacer);

        // Row order left to right: spacer, icon column, spacer, and the text column taking the
        // rest.
        addView(leftSpacer);
        addView(iconColumn);
        addView(rightSpacer);
        addView(textColumn, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        try {
            String t = StringUtils.left(info.title, 0, 14);
            // Titles of 6 characters or fewer are kept as they are. Longer ones lose one character
            // at a time until they fit titleWidth, but never drop below 7 characters. If nothing
            // fits, the title stays unchanged.
            if ((t == null ? 0 : t.length()) > 6) {
                // Example: a 14-character title tries lengths 14 down to 7 in turn and keeps the
                // first that fits.
                for (int i = 0; i < t.length() - 6; i++) {
                    int textWidth = (int) title.getPaint().measureText(t, 0, t.length() - i);
                    if (textWidth <= titleWidth) {
                        t = t.substring(0, t.length() - i);
                        break;
                    }
                }
            }
            title.setText(t);

            String d = StringUtils.left(info.description, 0, 66);
            // Descriptions over 32 characters get two lines' width (descWidth << 1), minus
            // suffixWidth for the appended text. They are cut one character at a time down to no
            // fewer than 28 characters.
            if ((d == null ? 0 : d.length()) > 32) {
                // Measures five characters of a decoded string to reserve room within the two-line
                // width limit.
                int suffixWidth = (int) desc.getPaint().measureText(decodeText(6, 23387, 3), 0, 5);
                // Example: a 40-character description has i running from 0 to 12, trying lengths
                // 40 down to 28.
                for (int i = 0; i < d.length() - 27; i++) {
                    int textWidth = (int) desc.getPaint().measureText(d, 0, d.length() - i);
                    if (textWidth <= (descWidth << 1) - suffixWidth) {
                        d = d.substring(0, d.length() - i);
                        // Text is appended only when something was cut. A description that fits
                        // whole at i = 0 is kept unchanged.
                        if (i > 0) {
                            StringBuilder sb = new StringBuilder(String.valueOf(d));
                            // With maskSeed 152 this calls decodeText(8, 23387, 1), which gives a
                            // three-character suffix.
                            int maskBits = maskSeed & 0x2e;
                            int mixed = maskBits | 0x5b53;
                            d = sb.append(decodeText(maskBits, mixed, mixed & 5)).toString();
                        }
                        break;
                    }
                }
            }
            desc.setText(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Started last, after the icon view is in the layout, so the loaded bitmap replaces the
        // placeholder.
        new AdImageLoadTask(this, info, iconImage).execute(new Boolean[]{Boolean.TRUE});
    }

    /**
     * Example: 50 units on a 1080 px screen gives 75. With no screen width, 50 becomes 25 times
     * the density, rounded to the nearest pixel.
     */
    private int scaleDp(int dp) {
        int realWidth = AppOfferManager.getScreenWidth();
        return realWidth > 0 ? Math.round(dp * realWidth / 720f) : (int) (
                owner.context.getResources().getDisplayMetrics().density * (dp / 2) + 0.5f
        );
    }

    /**
     * Builds a string of seed + 2 characters. It starts at 23433 − mask and, for each further
     * character, adds encodedChars[b] + 5606, with b starting at 12 − salt. So salt picks where
     * reading starts in the table, mask sets the first character and seed sets the length.
     */
    private static String decodeText(int salt, int mask, int seed) {
        int b = 12 - salt;
        int n = 23433 - mask;
        int m = seed + 2;
        char[] result = new char[m];
        int len = m - 1;
        int x;
        int y = 0;
        if (encodedChars == null) {
            n = n + len + 5606;
            b++;
            x = 0;
        } else {
            x = 0;
        }
        while (true) {
            result[x] = (char) n;
            y++;
            if (x == len) {
                break;
            }
            n += encodedChars[b];
            n += 5606;
            b++;
            x = y;
        }
        return new String(result);
    }
}
