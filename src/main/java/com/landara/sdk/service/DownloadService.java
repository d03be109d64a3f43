/*
 * An unbound service driven by start intents, each of whose actions holds an SdkConstants prefix
 * followed by an offer's JSON. A completed APK in FileStorage is opened in the system package
 * installer. Otherwise, when no download runs for that package, the service posts a notification
 * and starts the download through NotificationHelper. Failures at any step are printed and
 * dropped, and the service asks not to be restarted.
 */
package com.landara.sdk.service;

import java.io.File;

import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.landara.sdk.DownloadInfo;
import com.landara.sdk.NotificationHelper;
import com.landara.sdk.R;
import com.landara.sdk.SdkConstants;

/**
 * Downloads an offer's APK with a progress notification, or opens the package installer on it
 * once it is downloaded. The offer's JSON comes in the action, after an SdkConstants prefix.
 */
public final class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients only start the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();
            // Example: the action LandaRa:{"package":"p"} has the guide prefix, which leaves
            // {"package":"p"}. Any action without the guide prefix loses as many characters as the
            // list prefix has, whether or not it starts with that prefix.
            String json = action.substring((action.startsWith(SdkConstants.GUIDE_ACTION_PREFIX)
                    ? SdkConstants.GUIDE_ACTION_PREFIX : SdkConstants.LIST_ACTION_PREFIX).length());
            DownloadInfo info = new DownloadInfo(new JSONObject(json));
            File apk = NotificationHelper.apkFile(info);
            // A completed download goes straight to the installer, so tapping the notification
            // after a download has finished installs the APK instead of downloading it again.
            if (NotificationHelper.isDownloaded(this, info)) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
            } else if (!NotificationHelper.hasTask(info.packageName)) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel that already exists with the same id is allowed, so this runs
                // before every download.
                manager.createNotificationChannel(new NotificationChannel("landara_downloads",
                        getString(R.string.landara_downloads), NotificationManager.IMPORTANCE_LOW));
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.landara_notification);
                views.setTextViewText(R.id.landara_text, info.title);
                // Tapping the notification hands the offer back to this service, which installs
                // it once it is downloaded.
                Intent again = new Intent(this, DownloadService.class).setAction(action);
                // The hash of the package name serves as both the notification id and the
                // PendingIntent request code, so each offer gets its own notification and its own
                // tap intent.
                Notification notification = new Notification.Builder(this, "landara_downloads")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentIntent(PendingIntent.getService(this, info.packageName.hashCode(), again,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .build();
                // The custom views are attached after build. NotificationHelper gets these same
                // views, the manager and the notification for its progress updates.
                notification.contentView = views;
                manager.notify(info.packageName.hashCode(), notification);
                NotificationHelper.download(this, info, views, manager, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }
}
