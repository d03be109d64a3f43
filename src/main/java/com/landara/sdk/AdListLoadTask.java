/*
 * Fills an AdListView in the background. It fetches the offer list, tags each offer with the
 * list's placement and publishes the offers one at a time. On the UI thread, each one becomes an
 * AdItemView plus a spacer as it arrives.
 */
package com.landara.sdk;

import android.os.AsyncTask;

import java.util.List;

final class AdListLoadTask extends AsyncTask {

    private AdListView owner;

    AdListLoadTask(AdListView owner) {
        this.owner = owner;
    }

    private Boolean loadList() {
        try {
            List<DownloadInfo> list = AppOfferManager.fetchOffers(owner.context);
            if (list != null && list.size() != 0) {
                for (DownloadInfo entry : list) {
                    entry.setPlacement(owner.placement);
                    DownloadInfo[] objs = new DownloadInfo[1];
                    objs[0] = entry;
                    publishProgress(objs);
                }

                // loading is true only during a refresh started by AdRefreshHandler, so reports
                // are sent on the first load but not on refreshes.
                if (!owner.loading) {
                    new AdReportThread(this, list).start();
                }
            }
            // Clears the loading flag and always yields true. An exception skips this step,
            // leaving the flag set and the result null.
            return (owner.loading = false) || true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return loadList();
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        DownloadInfo[] infos = (DownloadInfo[]) values;
        try {
            if ((infos == null) || (infos.length == 0)) return;
            DownloadInfo item = infos[0];
            if (item == null) return;
            owner.addView(new AdItemView(owner, owner.context, item));
            // Each item is followed by a 21-unit strip in the list's background colour.
            owner.addView(new DividerView(owner.context, owner.backgroundColor, owner.scaleDp(21)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
