/*
 * An activity that puts one list ad view from LandaRa.createListAdView into a ScrollView. The
 * field keeps that view so onDestroy can pass the same one to LandaRa.releaseListAdView. The
 * shortcut from AppOfferManager.createShortcut opens this activity.
 */
package com.landara.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.landara.sdk.LandaRa;

/**
 * The list ad page: the list ad view in a scrolling page, released when the page goes.
 */
public final class LandaRaActivity extends Activity {

    private View listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        listView = LandaRa.createListAdView(this);
        scrollView.addView(listView);
        setContentView(scrollView);
    }

    @Override
    protected void onDestroy() {
        LandaRa.releaseListAdView(listView);
        super.onDestroy();
    }
}
