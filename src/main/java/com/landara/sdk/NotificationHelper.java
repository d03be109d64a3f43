/*
 * Lets DownloadService use package-private AppOfferManager and FileStorage helpers, and starts
 * downloads. The static tasks set holds the package names of running downloads. download adds a
 * name, and the worker thread removes it in a finally block whether the download finishes or
 * throws, so hasTask becomes false again and a later start can retry.
 */
package com.landara.sdk;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Runs offer downloads for DownloadService and keeps the offers whose download runs, by package
 * name.
 */
public final class NotificationHelper {
    /**
     * A concurrent set, because the main thread adds names while worker threads remove them.
     */
    private static final Set<String> tasks = ConcurrentHashMap.newKeySet();

    public static boolean hasTask(String name) {
        return name != null && tasks.contains(name);
    }

    public static boolean isDownloaded(Context context, DownloadInfo info) {
        return AppOfferManager.isOfferDownloaded(context, info);
    }

    public static File apkFile(DownloadInfo info) {
        return FileStorage.getFile(AppOfferManager.apkFile(info));
    }

    /**
     * Downloads the offer's APK in the background while the notification shows its icon and
     * progress. DownloadService calls it, on the main thread, only when hasTask is false.
     */
    public static void download(Context context, final DownloadInfo info,
            RemoteViews views, NotificationManager manager, Notification notification) {
        // Added before anything else, so a second start for the same package, checked through
        // hasTask, is turned away at once.
        tasks.add(info.packageName);
        new BitmapLoadTask(info, context, views, R.id.landara_icon).execute(Boolean.TRUE);
        final Downloader downloader = new Downloader(info.json.optString("apk"),
                AppOfferManager.apkFile(info), new NotificationProgressUpdater(views, R.id.landara_text,
                        info, R.id.landara_progress, manager, info.packageName.hashCode(), notification));
        // Polls every 50 ms until the Downloader reports completion, so the package stays listed
        // for the whole download. If start throws, the finally block still clears the name.
        new Thread() {
            @Override
            public void run() {
                try {
                    downloader.start();
                    while (!downloader.isComplete()) {
                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    tasks.remove(info.packageName);
                }
            }
        }.start();
    }
}
