/*
 * Robolectric tests that the list view and the guide card show the offers the AdServer serves and
 * report each shown offer once. The helper count reads the AdServer's log and counts the lines
 * that hold a given piece of text.
 */
package com.landara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersTest extends Host {
    private static List<AdItemView> rows(View list) {
        return Host.find(list, AdItemView.class);
    }

    private static String title(AdItemView row) {
        return Host.find(row, TextView.class).get(0).getText().toString();
    }

    @Test
    public void listShowsTheOffersInServerOrderAndReportsEachOnce() throws Exception {
        View list = LandaRa.createListAdView(app);
        // Rows appear once loading ends; the test expects three, in the order the server gives.
        Host.waitFor(() -> rows(list).size() == 3);
        assertEquals("Quick Notes", title(rows(list).get(0)));
        assertEquals("Weather Today", title(rows(list).get(1)));
        List<TextView> texts = Host.find(rows(list).get(1), TextView.class);
        // The last text view of a row holds the description.
        assertEquals("Hourly forecast for where you are.", texts.get(texts.size() - 1).getText().toString());
        ImageView icon = Host.find(rows(list).get(0), ImageView.class).get(0);
        // The icon starts as the shared placeholder bitmap and is replaced when its image has
        // loaded.
        Host.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != AppOfferManager.getPlaceholderIcon());
        assertTrue(Host.find(rows(list).get(0), Button.class).get(0).isEnabled());

        // Each row must send one report, logged as a line holding "placement".
        Host.waitFor(() -> count("\"placement\"") == 3);
        // A refresh empties the list at least in part and then fills it again. The 2.5 s sleep
        // lets any late reports arrive, and the count must still be 3 with a single line for
        // com.example.chess, so a refresh sends no second report.
        AdListView.requestRefresh();
        Host.waitFor(() -> rows(list).size() < 3);
        Host.waitFor(() -> rows(list).size() == 3);
        Thread.sleep(2500);
        assertEquals(3, count("\"placement\""));
        assertEquals(1, count("com.example.chess"));
        LandaRa.releaseListAdView(list);
        assertTrue(((AdListView) list).loadTask.isCancelled());
    }

    /**
     * Reads the whole log on every call, so every line written so far is counted.
     */
    private static int count(String text) {
        try {
            return (int) Host.reports().stream().filter(line -> line.contains(text)).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void guideCardShowsOneOfferTickedAndReportsIt() throws Exception {
        // Swaps the list init for the guide init. The card must start ticked and send one report
        // with the guide placement.
        LandaRa.release(app);
        LandaRaGuide.init(app);
        Host.waitFor(LandaRaGuide::isShow);
        AdCardView card = (AdCardView) LandaRaGuide.getGuideView(app);
        Host.waitFor(() -> card.titleView.length() > 0);
        assertEquals(card.adInfo.title, card.titleView.getText().toString());
        assertEquals(card.adInfo.description, card.descView.getText().toString());
        assertTrue(card.checkBox.isChecked());
        Host.waitFor(() -> card.imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) card.imageView.getDrawable()).getBitmap() != AppOfferManager.getPlaceholderIcon());
        Host.waitFor(() -> count("\"placement\":\"" + AppOfferManager.getGuidePlacement() + "\"") == 1);

        // After release, isShow is false. A fresh LandaRa.init must make pickOffer return an offer
        // and isShow true again, and the next guide view must send a second report.
        LandaRa.release(app);
        assertFalse(LandaRaGuide.isShow());
        LandaRa.init(app);
        assertNotNull(AppOfferManager.pickOffer(app));
        assertTrue(LandaRaGuide.isShow());
        LandaRaGuide.getGuideView(app);
        Host.waitFor(() -> count("\"placement\":\"" + AppOfferManager.getGuidePlacement() + "\"") == 2);
    }
}
