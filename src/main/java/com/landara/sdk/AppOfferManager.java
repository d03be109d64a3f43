/*
 * Holds the SDK's process-wide state in static volatile fields. init reads the host's package
 * name, its screen width and the appkey, channel and server entries from manifest meta-data, and
 * serverUrl builds request addresses from those values. Offers arrive as a JSON array from
 * /offers, and pickOffer keeps the first offer whose APK is not complete in FileStorage until
 * clearCache drops it. APK and icon files live under /landara/, named by package. A file counts as
 * complete only when Downloader's resume record beside it is gone. ConfigLoader writes enabled.
 */
package com.landara.sdk;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.landara.sdk.activity.LandaRaActivity;

/**
 * The host's settings and the offers from the ad server: the app key, channel and server URL come
 * from the host's manifest meta-data, the offers and the config from the server.
 */
final class AppOfferManager {
    /**
     * Timeout passed to HttpUtils.getWithTimeout, both here and in ConfigLoader.
     */
    static final long TIMEOUT = 10000;

    /**
     * Holds the application context, so the static field never keeps an activity.
     * getPlaceholderIcon and checkSignature read it, so init must run before them.
     */
    private static volatile Context context;
    private static volatile String appKey;
    private static volatile String channelId;
    private static volatile String server;
    private static volatile String packageName;
    /**
     * Display width in pixels at the time of init; it is not updated later.
     */
    private static volatile int screenWidth;
    /** The flag of the config that ConfigLoader last loaded. */
    static volatile boolean enabled;
    /**
     * The offer that pickOffer chose; it stays set until clearCache runs.
     */
    private static volatile DownloadInfo selectedOffer;
    private static volatile Bitmap placeholderIcon;

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
        packageName = ctx.getPackageName();
        screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        // Clearing these first means that a second init with fewer meta-data keys keeps no values
        // from the earlier call.
        appKey = channelId = server = null;
        Bundle metaData = null;
        try {
            metaData = ctx.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, metaData stays null and the three fields stay null.
            e.printStackTrace();
        }
        if (metaData == null) {
            return;
        }
        // Keys are matched by suffix only, so any prefix works; if several keys share a suffix,
        // the last one in the key set wins. String.valueOf turns non-string values into text: an
        // int 12 under X_APPKEY becomes "12".
        for (String key : metaData.keySet()) {
            String value = String.valueOf(metaData.get(key));
            if (key.endsWith("_APPKEY")) {
                appKey = value;
            } else if (key.endsWith("_CHANNEL")) {
                channelId = value;
            } else if (key.endsWith("_SERVER")) {
                server = value;
            }
        }
    }

    static String getAppKey() {
        return appKey;
    }

    static String getChannelId() {
        return channelId;
    }

    static String getPackageName() {
        return packageName;
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static DownloadInfo getSelectedOffer() {
        return selectedOffer;
    }

    /** The placement tag of the guide card. */
    static String getGuidePlacement() {
        return "guide";
    }

    /** The server's address for path, with the app key and channel as parameters. */
    static String serverUrl(String path) throws Exception {
        return server + path + "?appkey=" + URLEncoder.encode(appKey, "UTF-8") + "&channel="
                + URLEncoder.encode(channelId, "UTF-8");
    }

    static String getServer() {
        return server;
    }

    static List<DownloadInfo> fetchOffers(Context ctx) throws Exception {
        // Elements become DownloadInfo objects in server order. A body that is not a JSON array
        // throws JSONException, which goes to the caller.
        JSONArray array = new JSONArray(HttpUtils.getWithTimeout(serverUrl("/offers"), TIMEOUT));
        List<DownloadInfo> offers = new ArrayList<DownloadInfo>();
        for (int i = 0; i < array.length(); i++) {
            offers.add(new DownloadInfo(array.getJSONObject(i)));
        }
        return offers;
    }

    /** Selects, when none is, the first offer not downloaded yet. */
    static synchronized DownloadInfo pickOffer(Context ctx) throws Exception {
        // synchronized, so two callers cannot both fetch and choose at once. When every offer is
        // already downloaded, selectedOffer stays null and the next call fetches the list again.
        if (selectedOffer == null) {
            for (DownloadInfo info : fetchOffers(ctx)) {
                if (!isOfferDownloaded(ctx, info)) {
                    selectedOffer = info;
                    break;
                }
            }
        }
        return selectedOffer;
    }

    static void clearCache(Context ctx) {
        // Drops the chosen offer so that the next pickOffer fetches a fresh list.
        selectedOffer = null;
    }

    /** Where the offer's APK is kept in FileStorage. */
    static String apkFile(DownloadInfo info) {
        return "/landara/" + info.packageName + ".apk";
    }

    static synchronized void cacheIcon(DownloadInfo info) throws Exception {
        // The icon is downloaded from the JSON's icon URL only when no complete copy exists, and
        // iconFile is then pointed at it. getString throws when the offer has no icon key. The
        // class-level lock also serialises this method with pickOffer.
        String fileName = "/landara/" + info.packageName + ".icon";
        if (!isComplete(fileName)) {
            Downloader.downloadFile(info.json.getString("icon"), fileName);
        }
        info.iconFile = FileStorage.getFile(fileName);
    }

    static boolean isOfferDownloaded(Context ctx, DownloadInfo info) {
        return isComplete(apkFile(info));
    }

    /** True when the file is there and Downloader's resume record for it is gone. */
    private static boolean isComplete(String fileName) {
        // A file that still has its resume record beside it is a partial download, so it does not
        // count.
        return FileStorage.fileExists(fileName)
                && !FileStorage.fileExists(fileName + Downloader.decodeString(-29418, 110, 19));
    }

    static synchronized Bitmap getPlaceholderIcon() {
        // Decoded once and then shared; context must have been set by init.
        if (placeholderIcon == null) {
            placeholderIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.landara_placeholder);
        }
        return placeholderIcon;
    }

    /** True when the host package has at least one signing certificate. */
    static boolean checkSignature() throws Exception {
        // getPackageInfo throws NameNotFoundException for an unknown package, and that exception
        // reaches the caller.
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
        return info.signatures != null && info.signatures.length > 0;
    }

    /** Asks the launcher for a shortcut that opens the list ad page. */
    static void createShortcut(Context ctx) {
        // ACTION_MAIN lets the launcher start LandaRaActivity from the shortcut.
        Intent shortcut = new Intent(ctx, LandaRaActivity.class);
        shortcut.setAction(Intent.ACTION_MAIN);
        // The launcher's install-shortcut broadcast carries the target intent, the label and the
        // placeholder bitmap.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.landara_shortcut_label));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getPlaceholderIcon());
        ctx.sendBroadcast(intent);
    }
}
