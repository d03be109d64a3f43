/*
 * Builds the host screen as one vertical page inside a ScrollView: the guide card, three buttons
 * that call into LandaRaGuide and LandaRa, and the list ad view at the bottom. onDestroy passes
 * the activity to LandaRa.release before the superclass tears it down.
 */
package com.landara.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landara.sdk.LandaRa;
import com.landara.sdk.LandaRaGuide;

/**
 * The example host app: the guide card above the list ad view, and buttons for the list page, the
 * shortcut and the guide card's download.
 */
public class ExampleActivity extends Activity {

    /**
     * Kept so the Download button's listener can pass this same card to
     * LandaRaGuide.finishGuideView.
     */
    private View guide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before getGuideView, because BeforeInitTest shows that getGuideView throws when no
        // init has run.
        LandaRaGuide.init(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        guide = LandaRaGuide.getGuideView(this);
        page.addView(guide);
        page.addView(button("Download", v -> LandaRaGuide.finishGuideView(guide)));
        page.addView(button("All offers", v -> LandaRa.showListAd(this)));
        page.addView(button("Add shortcut", v -> LandaRa.createShortcutAd(this)));
        page.addView(LandaRa.createListAdView(this));
        // The wrapper lets the card, the buttons and the list scroll together when they are taller
        // than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    protected void onDestroy() {
        LandaRa.release(this);
        super.onDestroy();
    }
}
