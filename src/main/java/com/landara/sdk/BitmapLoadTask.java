/*
 * Loads an offer's icon off the main thread, scales it to a square sized from the screen density,
 * and puts it into one image view of a RemoteViews on the main thread. doInBackground returns the
 * result of loadScaledBitmap, which may be null, and onPostExecute sets it on viewId.
 */
package com.landara.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.RemoteViews;

final class BitmapLoadTask extends AsyncTask {
	private final Context context;
	private final RemoteViews views;
	private final int viewId;
	private final DownloadInfo offer;

	BitmapLoadTask(DownloadInfo info,
			Context ctx, RemoteViews remoteViews, int id) {
		offer = info;
		context = ctx;
		views = remoteViews;
		viewId = id;
	}

	/**
	 * 加载并处理bitmap
	 */
	private Bitmap loadScaledBitmap() {
		Bitmap bmp = null;
		try {
			AppOfferManager.cacheIcon(offer);
			Bitmap oBmp = BitmapFactory.decodeFile(offer.iconFile
					.getAbsolutePath());
			float scale = context.getResources().getDisplayMetrics().density;
			// The side is 128 density-independent pixels, rounded to the nearest pixel: at density
			// 1.5 it is (int) 192.5 = 192.
			int size = (int) (128 * scale + 0.5f);
			bmp = BitmapUtils.scaleBitmap(oBmp, size, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return loadScaledBitmap();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap bmp = (Bitmap) result;
		views.setImageViewBitmap(viewId, bmp);
	}

}
