/*
 * call executes the given HttpGet on the given client and returns whatever HttpUtils.parseResponse
 * makes of the response. Any exception from either step goes to the caller of call.
 */
package com.landara.sdk;

import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one GET for HttpUtils.getWithTimeout and returns the decoded body.
 */
final class HttpGetTask implements Callable {

    private final DefaultHttpClient httpClient;
    private final HttpGet httpGet;

    HttpGetTask(DefaultHttpClient httpClient, HttpGet httpGet) {
        this.httpClient = httpClient;
        this.httpGet = httpGet;
    }

    @Override
    public final Object call() throws Exception {
        return HttpUtils.parseResponse(httpClient.execute(httpGet));
    }
}
