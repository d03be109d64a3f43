/*
 * Reloads an AdListView when any message arrives. It marks the list as loading, removes all its
 * rows and starts a fresh AdListLoadTask, storing it in the list's loadTask.
 */
package com.landara.sdk;

import android.os.Handler;
import android.os.Message;

final class AdRefreshHandler extends Handler{

    private AdListView owner;

    AdRefreshHandler(AdListView owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            owner.loading = true;
            owner.removeAllViews();
            owner.loadTask = new AdListLoadTask(owner).execute(new Boolean[]{Boolean.TRUE});

            super.handleMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
