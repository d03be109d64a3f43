/*
 * Drives the download flow through the SDK in Robolectric. A row button or the guide card's finish
 * starts DownloadService with an action that carries a prefix, and runService replays that intent
 * into a service the test builds itself. downloadAndTapNotification then waits for the transfer,
 * checks the notification and replays its content intent to see the installer start. Downloads
 * come from the AdServer that Host starts on port 8765, except in the running-download test, which
 * points the APK at a local server that stalls and then answers 404. The last test calls
 * NotificationProgressUpdater directly on a notification it builds itself.
 */
package com.landara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.landara.sdk.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends Host {
    private NotificationManager manager;

    @Before
    public void notifications() {
        // JUnit 4 runs a superclass's @Before methods before a subclass's, so Host.setUp has
        // already set app here.
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service on the next intent that the SDK started it with. */
    private Intent runService() {
        // Robolectric records started services without running them. getNextStartedService pops
        // the oldest recorded intent, so every call consumes one start; with none left the intent
        // is null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1; a second start within a test uses id 2.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static View shown(Notification notification) {
        // The RemoteViews are inflated into a fresh view on each call, so a caller that polls must
        // call this again to see later updates.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    private static Button button(AdItemView row) {
        return Host.find(row, Button.class).get(0);
    }

    private static int color(Button button) {
        // Works only while the button's background is a ColorDrawable; any other drawable makes
        // the cast throw.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    /** The installer intent the service started, or null. */
    private Intent installer() {
        // Like getNextStartedService, this pops the queue, so a second call returns the next
        // started activity or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
        }
        return intent;
    }

    /**
     * Must run straight after the service has started the download for info, while its task is
     * still registered. It waits up to 20 s for the task to end and for the notification under id
     * packageName.hashCode() to show 100, and the text must hold more than the title alone.
     * Replaying the content intent with start id 2 must then open the installer on a file ending
     * in packageName + ".apk".
     */
    private void downloadAndTapNotification(DownloadInfo info) throws Exception {
        assertTrue(NotificationHelper.hasTask(info.packageName));
        Host.waitFor(() -> !NotificationHelper.hasTask(info.packageName));
        Host.waitFor(() -> ((ProgressBar) shown(shadowOf(manager).getNotification(info.packageName.hashCode()))
                .findViewById(R.id.landara_progress)).getProgress() == 100);
        Notification notification = shadowOf(manager).getNotification(info.packageName.hashCode());
        String text = ((TextView) shown(notification).findViewById(R.id.landara_text)).getText().toString();
        assertTrue(text, text.startsWith(info.title) && text.length() > info.title.length());
        assertTrue(AppOfferManager.isOfferDownloaded(app, info));
        Robolectric.buildService(DownloadService.class, shadowOf(notification.contentIntent).getSavedIntent())
                .create().startCommand(0, 2);
        assertTrue(installer().getData().getPath().endsWith(info.packageName + ".apk"));
    }

    @Test
    public void rowButtonDownloadsWithProgressThenTheInstallerOpens() throws Exception {
        View list = LandaRa.createListAdView(app);
        // The wait expects three rows, and row 0 is taken to show the offer at index 0 of
        // fetchOffers.
        Host.waitFor(() -> Host.find(list, AdItemView.class).size() == 3);
        AdItemView row = Host.find(list, AdItemView.class).get(0);
        DownloadInfo info = AppOfferManager.fetchOffers(app).get(0);
        int downloadColor = color(button(row));
        button(row).performClick();
        // The click disables the button at once, before the service has run.
        assertFalse(button(row).isEnabled());
        assertTrue(runService().getAction().startsWith(SdkConstants.LIST_ACTION_PREFIX));
        downloadAndTapNotification(info);

        // A row built anew for the downloaded offer must be enabled and coloured unlike the
        // download button. Its click starts the service again, which here opens the installer
        // straight away and leaves no notification task.
        AdItemView again = new AdItemView((AdListView) list, app, info);
        assertTrue(button(again).isEnabled());
        assertTrue(color(button(again)) != downloadColor);
        button(again).performClick();
        runService();
        assertTrue(installer() != null);
        assertFalse(NotificationHelper.hasTask(info.packageName));
    }

    @Test
    public void aRunningDownloadGreysTheButtonAndIsNotStartedTwice() throws Exception {
        // Port 0 lets the OS pick a free port. The handler holds each request for 1.5 s and then
        // answers 404 with no body (-1), so the download stays running long enough to check and
        // then fails; on interrupt it returns without answering.
        HttpServer slow = HttpServer.create(new InetSocketAddress(0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        try {
            // The icon URL goes to the AdServer on 8765; only the APK comes from the slow server.
            JSONObject json = new JSONObject().put("package", "com.example.slow").put("title", "Slow")
                    .put("icon", "http://localhost:8765/files/icon.png")
                    .put("apk", "http://localhost:" + slow.getAddress().getPort() + "/slow.apk");
            DownloadInfo info = new DownloadInfo(json);
            View list = LandaRa.createListAdView(app);
            AdItemView row = new AdItemView((AdListView) list, app, info);
            int downloadColor = color(button(row));
            button(row).performClick();
            runService();
            assertTrue(NotificationHelper.hasTask(info.packageName));
            // A row made while the task runs must show a disabled button with another background
            // and exactly this text colour.
            AdItemView running = new AdItemView((AdListView) list, app, info);
            assertFalse(button(running).isEnabled());
            assertTrue(color(button(running)) != downloadColor);
            assertEquals(0xFF838383, button(running).getCurrentTextColor());
            // Starting the service again with the same action must not add a second notification,
            // so the manager still holds one.
            Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)
                    .setAction(SdkConstants.LIST_ACTION_PREFIX + json)).create().startCommand(0, 2);
            assertEquals(1, shadowOf(manager).size());
            // After the 404 the task ends, no installer starts and a newly built row is enabled
            // again.
            Host.waitFor(() -> !NotificationHelper.hasTask(info.packageName));
            assertNull(installer());
            assertTrue(button(new AdItemView((AdListView) list, app, info)).isEnabled());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void finishGuideViewDownloadsOnlyWhenTicked() throws Exception {
        // The list-mode init from Host.setUp is released so that the guide is initialised on its
        // own.
        LandaRa.release(app);
        LandaRaGuide.init(app);
        AdCardView unticked = (AdCardView) LandaRaGuide.getGuideView(app);
        Host.waitFor(() -> unticked.titleView.length() > 0);
        // With the box unticked, finishing the card starts no service and cancels the card's load.
        unticked.checkBox.setChecked(false);
        LandaRaGuide.finishGuideView(unticked);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(unticked.loadTask.isCancelled());

        // A new card starts ticked, so finishing it starts the service with the guide prefix.
        AdCardView card = (AdCardView) LandaRaGuide.getGuideView(app);
        Host.waitFor(() -> card.titleView.length() > 0);
        LandaRaGuide.finishGuideView(card);
        assertTrue(runService().getAction().startsWith(SdkConstants.GUIDE_ACTION_PREFIX));
        downloadAndTapNotification(card.adInfo);
    }

    @Test
    public void progressNotificationShowsPercentAndSpeedAndKeepsCompletion() throws Exception {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.landara_notification);
        Notification notification = new Notification();
        notification.contentView = views;
        DownloadInfo info = new DownloadInfo(new JSONObject().put("title", "Game"));
        NotificationProgressUpdater updater = new NotificationProgressUpdater(views, R.id.landara_text, info,
                R.id.landara_progress, manager, 7, notification);
        // 512 of 2048 must put 512 * 100 / 2048 = 25 on the bar, and the text must show both 25
        // and the third value, 37.
        updater.onProgress(2048, 512, 37);
        View shown = shown(notification);
        String text = ((TextView) shown.findViewById(R.id.landara_text)).getText().toString();
        assertTrue(text, text.startsWith("Game") && text.contains("25") && text.contains("37"));
        assertEquals(25, ((ProgressBar) shown.findViewById(R.id.landara_progress)).getProgress());
        // Once done equals total the bar stays at 100. The later 1024-of-2048 call and the
        // all-zero call must change neither the bar nor the text, so 41 never appears.
        updater.onProgress(2048, 2048, 40);
        updater.onProgress(2048, 1024, 41);
        updater.onProgress(0, 0, 0);
        shown = shown(notification);
        assertEquals(100, ((ProgressBar) shown.findViewById(R.id.landara_progress)).getProgress());
        assertFalse(((TextView) shown.findViewById(R.id.landara_text)).getText().toString().contains("41"));
    }
}
