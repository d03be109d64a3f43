/*
 * Wraps one offer's JSON object. The constructor reads package, title and description once and
 * keeps the whole object for other keys such as icon and apk. Missing keys read as empty strings
 * through optString.
 */
package com.landara.sdk;

import java.io.File;

import org.json.JSONObject;

/**
 * One offer as the server lists it: package name, title, description, icon and APK URLs.
 */
public final class DownloadInfo {
    public final JSONObject json;
    public final String packageName;
    public final String title;
    public final String description;
    /** The cached icon, once AppOfferManager.cacheIcon has run. */
    public volatile File iconFile;
    /** The placement tag that reports carry. */
    volatile String placement;

    public DownloadInfo(JSONObject json) {
        this.json = json;
        packageName = json.optString("package");
        title = json.optString("title");
        description = json.optString("description");
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
