/*
 * Loads an offer's icon for an AdItemView row. The background step asks AppOfferManager to cache
 * the icon file and returns true, or false after printing the exception. The UI step then decodes
 * that file into the row's ImageView.
 */
package com.landara.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

final class AdImageLoadTask extends AsyncTask {

    private final DownloadInfo info;
    private final ImageView imageView;
    private AdItemView owner;

    AdImageLoadTask(AdItemView owner, DownloadInfo info, ImageView imageView) {
        this.owner = owner;
        this.info = info;
        this.imageView = imageView;
    }

    private Boolean downloadImage() {
        try {
            AppOfferManager.cacheIcon(info);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return downloadImage();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        // The file is decoded only when caching succeeded and the file exists and is longer than
        // one byte. Otherwise the placeholder set by AdItemView stays.
        if ((success != null) && (success) && (info.iconFile != null) && (info.iconFile.exists()) &&
                (info.iconFile.length() > 1L)) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(info.iconFile.getAbsolutePath());
                imageView.setImageBitmap(bitmap);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
