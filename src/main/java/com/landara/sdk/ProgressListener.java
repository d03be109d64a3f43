/*
 * A single callback; Downloader's listener receives these values through ProgressNotifier.
 */
package com.landara.sdk;

/**
 * Told of a download's progress: total and current bytes, and the speed in bytes per millisecond.
 * A total of 0 means the download failed.
 */
interface ProgressListener {
    void onProgress(long total, long current, int rate);
}
