/*
 * An AsyncTask whose background step acts only when LandaRa.startedByGuide is set: it picks the
 * offer through AppOfferManager.pickOffer and caches its icon. It returns that offer, or null when
 * the guide did not start the SDK, when no offer is left or when a step throws.
 */
package com.landara.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs at init. When the guide started the SDK, it selects the guide's offer ahead and caches its
 * icon, so the card can show at once.
 */
final class LaunchTask extends AsyncTask {

    private final Context context;

    LaunchTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        try {
            if (LandaRa.startedByGuide) {
                DownloadInfo info = AppOfferManager.pickOffer(context);
                if (info != null) {
                    AppOfferManager.cacheIcon(info);
                }
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
