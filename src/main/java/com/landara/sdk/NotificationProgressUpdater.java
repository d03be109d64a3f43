/*
 * Turns download progress callbacks into updates of a notification's RemoteViews. Each update
 * writes a text line with the offer title, percent and rate, sets a progress bar out of 100, and
 * reposts the notification. When total equals current, it shows the finished text with a full bar
 * and sets finished, and in-progress callbacks after that are ignored.
 */
package com.landara.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.RemoteViews;

final class NotificationProgressUpdater implements ProgressListener {
	private static int seed = 166;
	private static final short[] decodeTable = { 9, 35, -74, 32, 217, -19755,
			-16540, 120, 12811, 24674, 223, 233, 146, 219, 28887, 12879, 24674,
			217, -19755, -16540, 13511, -1454, 25562, -28887, 8084, -15626,
			2149, 11673, -11366 };

	/**
	 * Builds a string of 13 - j chars. The first char is 75 - 2k, and each later char is the
	 * previous one minus the next table entry, from index 17 - i onward, plus 214.
	 */
	private static String decodeString(int i, int j, int k) {
		int value = 75 - k * 2;
		short table[] = decodeTable;
		int index = 17 - i;
		int length = 13 - j;
		char chars[] = new char[length];
		int last = length - 1;
		int pos = 0;
		if (table == null) {
			value = (last - index) + 214;
			index++;
		}
		do {
			chars[pos] = (char) value;
			if (pos == last) {
				return new String(chars);
			}
			pos++;
			value = (value - table[index]) + 214;
			index++;
		} while (true);
	}

	/**
	 * Once true it stays true, so a late partial update cannot overwrite the finished text.
	 */
	private volatile boolean finished;
	private final RemoteViews notificationViews;
	private final Notification notification;
	private final NotificationManager notificationManager;

	private final int notificationId;

	private final int progressBarId;
	private final DownloadInfo offer;
	private final int textViewId;

	NotificationProgressUpdater(RemoteViews views, int textId,
			DownloadInfo info, int progressId, NotificationManager manager, int id,
			Notification notif) {
		
		notificationViews = views;
		textViewId = textId;
		offer = info;
		progressBarId = progressId;
		notificationManager = manager;
		notificationId = id;
		notification = notif;
		finished = false;
	}

	@Override
	public final void onProgress(long total, long current, int rate) {
		// The in-progress path also needs a positive total and a positive current, so callbacks
		// with an unknown size or with no bytes yet post nothing.
		if (total <= 0L || total != current) {
			if (total > 0L && current > 0L && !finished) {
				// The product is computed in long before narrowing: 3,000,000 of 8,000,000 gives
				// 300,000,000 / 8,000,000 = 37.
				int percent = (int) ((100L * current) / total);
				notificationViews.setTextViewText(textViewId, (new StringBuilder(
								String.valueOf(offer.title))).append(decodeString(13, 6, 31)).append(percent).append(decodeString((seed & 29), (seed & 29) + 4, 19))
								.append(rate).append(decodeString(7, decodeTable[0], 0)).toString());
				notificationViews.setProgressBar(progressBarId, 100, percent, false);
				notificationManager.notify(notificationId, notification);
			}
		} else {
			finished = true;
			notificationViews.setTextViewText(textViewId, (new StringBuilder(
							String.valueOf(offer.title))).append(decodeString(0, 0, 31)).toString());
			notificationViews.setProgressBar(progressBarId, 100, 100, false);
			notificationManager.notify(notificationId, notification);
		}
	}
}
