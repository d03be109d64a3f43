/*
 * A background thread that asks AppOfferManager to create a shortcut, but only when the manager
 * reports itself enabled and its signature check passes. Any exception is printed and ends the
 * thread.
 */
package com.landara.sdk;

import android.content.Context;

final class AdInitThread extends Thread{

    private final Context context;

    AdInitThread(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            if ((AppOfferManager.isEnabled()) && (AppOfferManager.checkSignature())) {
                AppOfferManager.createShortcut(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
