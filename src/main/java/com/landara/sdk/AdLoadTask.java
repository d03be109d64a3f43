/*
 * Picks one offer for an AdCardView in the background and shows it in two steps: first the title
 * and description, then the scaled icon once it has been cached and decoded. Both values travel
 * through publishProgress, and onProgressUpdate tells them apart by type.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

final class AdLoadTask extends AsyncTask {

    private final Context context;
    private AdCardView owner;

    AdLoadTask(AdCardView owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    private DownloadInfo loadAdInfo() {
        try {
            // Stored on the owner directly from the background thread, before any view has been
            // updated.
            owner.adInfo = AppOfferManager.pickOffer(context);

            if (owner.adInfo != null) {
                // The guide placement is attached before reporting, so the report includes it.
                owner.adInfo.setPlacement(AppOfferManager.getGuidePlacement());
                ReportSender.reportWithParams(owner.adInfo);
                publishProgress(owner.adInfo);

                // An exception while caching, decoding or scaling is caught below. By then the
                // title and description have already been shown, and the result is null.
                AppOfferManager.cacheIcon(owner.adInfo);
                Bitmap bitmap = BitmapFactory.decodeFile(owner.adInfo.iconFile.getAbsolutePath());
                // Scaled to the same ICON_SIZE square that bounds the card's image view.
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(
                        bitmap, AdCardView.scaledSize(context, AdCardView.ICON_SIZE),
                        AdCardView.scaledSize(context, AdCardView.ICON_SIZE));
                publishProgress(scaledBitmap);
            }

            // Null when no offer was picked. No onPostExecute consumes this result.
            return owner.adInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return loadAdInfo();
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        try {
            if (values != null && values.length != 0) {
                Object result = values[0];
                if (result != null) {
                    if (result instanceof DownloadInfo) {
                        DownloadInfo adInfo = (DownloadInfo) result;
                        owner.titleView.setText(adInfo.title);
                        owner.descView.setText(adInfo.description);
                        // The card is made visible when the offer's text arrives.
                        owner.setVisibility(View.VISIBLE);
                    } else if (result instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) result;
                        owner.imageView.setImageBitmap(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
