/*
 * Sends HTTP requests with the Apache HttpClient bundled in Android and turns the responses into
 * strings. getWithTimeout runs a GET on a per-call single-thread executor so the whole call can be
 * bounded by a Future timeout. post sends a byte body and waits for the reply, and postAsync hands
 * a body to HttpPostTask on a shared cached pool that shutdown stops. Header names, header values
 * and charset names are built at run time by decodeString from one byte table. parseResponse picks
 * a charset and content coding from headers, inflates gzip or deflate bodies, and lets a charset
 * found inside the body override the header one.
 */
package com.landara.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class HttpUtils {
    /**
     * Input for decodeString. Several call sites also pass single entries of it as decodeString
     * arguments, so entries serve both as data and as parameters.
     */
    private static final byte encodedData[] = {
            106, 88, 100, 25, -37, 7, -17, -1, 14, -15, 
            55, -12, 0, 4, 66, -53, -12, 1, 0, 9, 
            2, -17, 11, -6, 1, 64, -70, 11, -4, 8, 
            -10, -6, 1, 1, 14, 25, -11, -5, 7, -17, 
            -1, 14, -15, 55, -19, 17, -7, -15, 0, 4, 
            3, 6, 2, -19, 11, -6, 1, 63, -64, 12, 
            -17, 15, -15, 71, -70, -1, 2, 13, 4, -12, 
            -34, 0, -2, -11, -4, 71, -24, -41, 11, -12, 
            11, -5, -5, 7, -44, 1, -6, 15, -9, -6, 
            71, -39, -37, 9, 11, -5, 7, -17, -1, 14, 
            -15, 23, -49, 8, -15, 19, 65, -12, 0, 4, 
            66, -69, 4, 12, -8, 6, -15, 70, -70, 11, 
            -4, 8, -10, -6, 1, -1, -1, -6, 11, -19, 
            15, -44, 1, -6, 15, -9, -6, 71, -24, -41, 
            11, -12, 11, -5, -5, 7
    };

    /**
     * ANDing with 254 clears only bit 0. So 0x178 & 254 stays 376, while 0x155 & 254 is 340 and
     * 0x163 & 254 is 354. Every masked literal depends on this non-final field.
     */
    private static int mask = 254;
    /**
     * This pool is shared by postAsync. After shutdown, further postAsync calls are rejected by
     * the executor.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Returns the body produced by HttpGetTask, or null when the task fails or takes longer than
     * timeout milliseconds. The same timeout is also set on the client as two int parameters, so
     * values above Integer.MAX_VALUE are narrowed by the cast. The executor and the client are
     * both shut down in finally, so nothing is reused across calls.
     */
    public static String getWithTimeout(String url, long timeout) {
        String result = null;
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            httpClient.getParams().setParameter(decodeString(encodedData[117], -encodedData[76], 0x13 & mask), (int) timeout);
            httpClient.getParams().setParameter(decodeString(encodedData[117], 0x178 & mask, 0x17 & mask), (int) timeout);
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader(decodeString(31, 61, encodedData[8]), decodeString(-encodedData[111], 18 | (-encodedData[111]), encodedData[50]));
            // get waits at most timeout milliseconds. A TimeoutException lands in the catch and
            // leaves result null.
            result = (String) executor.submit(new HttpGetTask(httpClient, httpGet))
                    .get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * shutdown does not interrupt tasks already handed to the pool, so queued posts still run.
     */
    public static void shutdown() {
        if (executor != null)
            try {
                executor.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Fire-and-forget: the result of HttpPostTask is not returned. The array is handed over by
     * reference, so the caller should not change it afterwards.
     */
    public static void postAsync(String url, byte data[]) {
        executor.execute(new HttpPostTask(url, data));
    }

    /**
     * Posts data on the calling thread and returns the body decoded with a fixed charset, but only
     * for status codes below 300. A 200 reads the body, while a 404 or any exception returns null.
     * A new client is made per call and its connection manager is shut down afterwards.
     */
    public static String post(String url, byte data[]) {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        String result = null;
        try {
            final HttpPost httpPost = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(data);
            httpPost.setEntity(entity);
            httpPost.addHeader(decodeString(31, 61, encodedData[8]), decodeString(-encodedData[111], 18 | (-encodedData[111]), encodedData[50]));
            httpPost.addHeader(decodeString(33, 47, encodedData[22]), decodeString(encodedData[57], 0x155 & mask, encodedData[101]));
            HttpResponse response = httpClient.execute(httpPost);
            if (response != null && response.getStatusLine().getStatusCode() < 300)
                result = EntityUtils.toString(response.getEntity(),
                        decodeString(51, 0x163 & mask, encodedData[13]));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(int start, int offset, int lastIndex) {
        // Produces lastIndex + 1 bytes. The first byte is start + 34, and each later byte
        // subtracts the next table entry, reading forward from index 131 - offset. Offset 61
        // therefore starts subtracting at encodedData[70], and lastIndex encodedData[8], which is
        // 14, gives 15 bytes.
        int length = lastIndex + 1;
        byte data[] = encodedData;
        int value = start + 34;
        int index = 130 - offset;
        byte out[] = new byte[length];
        int pos;
        if (data == null) {
            value = length - value;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            index++;
            if (next == length) {
                return new String(out, 0);
            }
            value -= data[index];
            pos = next;
        }
    }

    /**
     * Returns an empty string for a null response or when the body cannot be read or decoded. The
     * charset comes from the first matching header value, or from a fixed default when that is
     * blank. After decoding, a charset found between markers inside the body wins if the runtime
     * accepts it.
     */
    static String parseResponse(HttpResponse response) {
        String result;
        if (response == null) {
            result = "";
        } else {
            String charset = null;
            ContentEncoding contentEncoding = ContentEncoding.NONE;
            // Charset from the response headers.
            Header heads[] = response.getHeaders(decodeString(33, 47, encodedData[22]));
            if (heads != null && heads.length != 0) {
                for (Header header : heads) {
                    if (StringUtils.containsIgnoreCase(header.getValue(),
                            decodeString(encodedData[106], 0x15f & mask, encodedData[5]))) {
                        String value = StringUtils.substringAfter(header.getValue(),
                                decodeString(encodedData[106], 0x15f & mask, encodedData[5]));
                        // When the first marker leaves nothing, two other markers are tried in
                        // turn. A header with none of them ends blank and falls back to the
                        // default charset.
                        if (StringUtils.isBlank(value)) {
                            value = StringUtils.substringAfter(header.getValue(),
                                    decodeString(33, 127, encodedData[5]));
                        }
                        String found = StringUtils.substringBefore(StringUtils.isBlank(value)
                                ? StringUtils.substringAfter(header.getValue(), decodeString(33, 36, encodedData[5]))
                                : value, decodeString(encodedData[3], 47, encodedData[12]));
                        if (found == null) {
                            charset = StringUtils.EMPTY;
                            break;
                        }
                        charset = found.trim();
                        break;
                    }
                }
            }
            // Blank includes null, so a missing header and a header without a charset both use the
            // default.
            if (StringUtils.isBlank(charset))
                charset = decodeString(51, 0x163 & mask, encodedData[13]);

            Header contentEncodings[] = response.getHeaders(decodeString(33, encodedData[12], encodedData[61]));
            if (contentEncodings != null && contentEncodings.length != 0) {
                // The first header value matching either coding decides. The gzip test runs first,
                // so a value matching both is treated as gzip.
                for (Header header : contentEncodings) {
                    String value = header.getValue();
                    int gzipKey = -encodedData[111];
                    if (StringUtils.containsIgnoreCase(value, decodeString(gzipKey, gzipKey | 0x12, encodedData[50]))) {
                        contentEncoding = ContentEncoding.GZIP;
                        break;
                    }
                    byte deflateKey = encodedData[14];
                    byte deflateLength = encodedData[51];
                    if (StringUtils.containsIgnoreCase(value, decodeString(deflateKey, deflateLength, deflateLength))) {
                        contentEncoding = ContentEncoding.DEFLATE;
                        break;
                    }
                }
            }

            byte body[] = null;
            try {
                // The chosen wrapper inflates the entity before the whole body is read into
                // memory. On any failure in this block, result becomes the empty string.
                switch (contentEncoding) {
                    case GZIP:
                        body = EntityUtils.toByteArray(new GzipEntity(response.getEntity()));
                        break;
                    case DEFLATE:
                        body = EntityUtils.toByteArray(new InflateEntity(response.getEntity()));
                        break;
                    default:
                        body = EntityUtils.toByteArray(response.getEntity());
                        break;
                }
                // An unknown charset name throws UnsupportedEncodingException, which the catch
                // turns into an empty result.
                result = new String(body, charset);
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }

            // A charset declared inside the body takes precedence.
            int metaKey = 0x1b & mask;
            String metaStart = decodeString(metaKey, metaKey + 3, -encodedData[37]);
            // The body is scanned only when the start marker appears in the decoded text.
            // substringsBetween then yields each span between the open and close markers, in
            // order.
            if (result != null && metaStart != null && result.indexOf(metaStart) >= 0) {
                int openKey = 0x1b & mask;
                String metas[] = StringUtils.substringsBetween(result,
                        decodeString(openKey, openKey + 3, -encodedData[37]),
                        decodeString(0x1d & mask, 47, encodedData[12]));
                if (metas != null) {
                    for (String meta : metas) {
                        if (StringUtils.containsIgnoreCase(meta, decodeString(encodedData[106], 0x15f & mask,
                                encodedData[5]))) {
                            String metaCharset = StringUtils.substringAfter(meta, decodeString(encodedData[106], 0x15f & mask,
                                    encodedData[5]));
                            String separator = decodeString(encodedData[3], 47, encodedData[12]);
                            // The candidate is cut first at the separator and then at the quote
                            // marker, keeping the text before each.
                            if (metaCharset != null && separator != null && metaCharset.indexOf(separator) >= 0)
                                metaCharset = StringUtils.substringBefore(metaCharset, separator);
                            byte quoteKey = encodedData[12];
                            String quote = decodeString(quoteKey, quoteKey | 0x62, encodedData[12]);
                            if (metaCharset != null && quote != null && metaCharset.indexOf(quote) >= 0) {
                                metaCharset = StringUtils.substringBefore(metaCharset, quote);
                            }
                            if (StringUtils.isNotBlank(metaCharset))
                                try {
                                    // Re-decodes the original bytes rather than the already
                                    // decoded text, so nothing is lost from the first charset
                                    // guess. A rejected name only prints and lets the loop try the
                                    // next meta span.
                                    return new String(body, metaCharset);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
            }
        }
        return result;
    }
}
