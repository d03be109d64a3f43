/*
 * A Runnable that stores a snapshot of total, current and speed and passes them to the
 * downloader's listener field when it runs. The values are fixed at construction, so later
 * progress cannot change a queued step.
 */
package com.landara.sdk;

/**
 * Hands one progress step of a Downloader to its listener, off the download threads.
 */
final class ProgressNotifier implements Runnable {

    private final Downloader downloader;
    private final long total;
    private final long current;
    private final int speed;

    ProgressNotifier(Downloader downloader, long total, long current, int speed) {
        this.downloader = downloader;
        this.total = total;
        this.current = current;
        this.speed = speed;
    }

    @Override
    public final void run() {
        downloader.listener.onProgress(total, current, speed);
    }
}
