/*
 * A thread that fetches the server's /config body and stores its enabled flag in
 * AppOfferManager.enabled. A missing flag reads as false, and any failure is printed and leaves
 * enabled unchanged.
 */
package com.landara.sdk;

import org.json.JSONObject;

import android.content.Context;

/**
 * Loads the SDK's config from the ad server and records whether offers are on.
 */
final class ConfigLoader extends Thread {

    private final Context context;

    ConfigLoader(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            String body = HttpUtils.getWithTimeout(
                    AppOfferManager.serverUrl("/config"), AppOfferManager.TIMEOUT);
            AppOfferManager.enabled = new JSONObject(body).optBoolean("enabled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
