/*
 * A Runnable that keeps a URL and a body and passes both unchanged to HttpUtils.post when it runs.
 */
package com.landara.sdk;

/**
 * Posts one body for HttpUtils.postAsync.
 */
final class HttpPostTask implements Runnable {

    private final String url;
    private final byte[] data;

    HttpPostTask(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

    @Override
    public final void run() {
        HttpUtils.post(url, data);
    }
}
