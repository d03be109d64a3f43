package com.landara.sdk;

import java.io.File;

import org.json.JSONObject;

/**
 * One offer as the server lists it: package name, title, description, icon and APK URLs.
 */
public final class DownloadInfo {
    public final JSONObject json;
    /** The package name. */
    public final String name;
    /** The title. */
    public final String versionName;
    /** The description. */
    public final String iconUrl;
    /** The cached icon, once AppOfferManager.cacheIcon has run. */
    public volatile File tempFile;
    /** The placement tag that reports carry. */
    volatile String localPath;

    public DownloadInfo(JSONObject json) {
        this.json = json;
        name = json.optString("package");
        versionName = json.optString("title");
        iconUrl = json.optString("description");
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
