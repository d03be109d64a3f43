/*
 * Downloads a URL into a local file with one or more threads and resumes from part files kept by
 * earlier runs. start() reads the size from a GET, probes whether the server answers partial
 * requests with status 206, and splits the byte count into one range per thread index, stored in
 * ranges. It also opens one output stream per index. writeChunk appends a thread's bytes to its
 * part file, moves that range's offset, adds to the shared downloaded count, posts progress on a
 * single-thread executor, and merges or renames the parts once every byte is in. setError and stop
 * cancel everything through shutdownAll.
 */
package com.landara.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class Downloader {
    /**
     * One stream per thread index, created in start(). writeChunk writes to outputs[threadID], and
     * shutdownAll closes every entry.
     */
    private volatile FileOutputStream[] outputs;

    private volatile ExecutorService executor;

    /**
     * Both constructors set this to 5. start() lowers it to 1 when the range probe fails, and
     * downloadFile sets 1 before starting. It is also saved in the record file, so a changed count
     * discards old part files.
     */
    public volatile int threadCount;

    /**
     * Content length reported by the server. It stays 0 until start() reads it, which keeps
     * isComplete false.
     */
    private volatile long totalSize = 0;

    /**
     * Bytes held across all parts, including bytes already in part files when start() resumes.
     * writeChunk changes it only under the instance lock, because += on a volatile is not atomic.
     */
    private volatile long downloaded = 0;

    /**
     * Value of downloaded at the last progress report; writeChunk measures speed from the bytes
     * added since then.
     */
    private volatile long checkpoint = 0;

    /**
     * Millisecond time of the last progress report, paired with checkpoint for the speed figure.
     */
    private volatile long lastTime = 0;

    /**
     * Assumed true until the probe in start() finds otherwise. downloadFile clears it so no probe
     * is sent.
     */
    volatile boolean rangeSupported = true;

    private volatile boolean started = false;

    private volatile boolean stopped = false;

    volatile String url;

    private volatile String fileName;

    final ProgressListener listener;

    /**
     * Maps a thread index to a HashMap of three Long values: the range's first byte, its last
     * byte, and the current offset used by setOffset and getOffset. Each inner map is also the
     * lock for that part's writes.
     */
    final ConcurrentHashMap ranges;

    /**
     * First error passed to setError; isComplete rethrows it to pollers.
     */
    volatile IOException error;

    private volatile DownloadThread[] threads;

    /**
     * Read only in downloadFile, where it is masked with 0x53 to form a decodeString argument.
     */
    private static int seed = 190;

    /**
     * Table walked by decodeString; entries 0 and 34 also feed arguments at several call sites.
     */
    static final short[] decodeKeys =
    { 107, 51, 123, -121, 3320, 3405, 3382, 3387, 3407, 3437, 3372, 3393, 3424,
            3359, 3386, 3400, 3379, 3401, 3384, 3391, 3389, 3409, 3373, 3388, 3426, 3359, 3386, 3400, 3379,
            3401, 3384, 3391, 11250, 11713, -13, 4462, 3323, 3378, 3391, 3384, 3405, 3381, 3384, 3430, 3365,
            3381, 3397, 3377, 3402, 3462, 3362, 3389, 3419, 3374, 3948, 28653, 3375, 3377, 3397, 3392, 3735,
            -17205, -6251, 10572, -6247, 4594, 8604, 562, -246, 15627, -2780, 8770, 24680, -29301, 4594, 8665,
            29300, 3320, 3405, 3382, 3387, 3407, 6364, 1722, 8515, -13364, -25458, 3379, 3382, 3399, 3392,
            3387, 3404, 3387, 3406, 3370, 3380, 3403, 3394, 3387, 3445, 3381, 3400, 3410, 3359, 3386, 3400,
            3379, 3401, 3384, 3391, 3375, 3377, 3397, 3392, 3331, 3385, 3398, 3381, -2532, 3948, 28653, 3375,
            3377, 3397, 3392, 3735, -16835, -9650, 16060, -6251, 10572, -6247, 4594, 8604, 562, -246, 15627,
            -2780, 8770, 3367, 3395, 3405, 3376, 3444, 3403, 3393, 3386 };

    /**
     * Used only by downloadFile. With no listener, no progress tasks are ever posted.
     */
    private Downloader(String url, String fileName) {
        threadCount = 5;

        ranges = new ConcurrentHashMap();

        this.url = url;
        this.fileName = fileName;
        listener = null;
    }

    /**
     * The listener may be null; then every progress posting is skipped.
     */
    public Downloader(String url, String fileName, ProgressListener listener) {
        threadCount = 5;

        ranges = new ConcurrentHashMap();

        this.url = url;
        this.fileName = fileName;
        this.listener = listener;
    }

    private long setOffset(int threadID, long offset) {
        // Map.put returns the previous Long, which is unboxed here. The range must already hold an
        // offset, as start() ensures, or unboxing throws NullPointerException.
        return ((Long) ((Map) ranges.get(threadID)).put(decodeString(-29471, 5, -decodeKeys[34]),
                offset)).longValue();
    }

    final long getOffset(int threadID) {
        // Current write position for the given thread index; ranges must already hold that index.
        return ((Long) ((Map) ranges.get(threadID))
                .get(decodeString(-29471, 5, -decodeKeys[34]))).longValue();
    }

    final void writeChunk(int threadID, byte[] chunk) throws IOException {
        // The part write and the offset update happen under the same per-range lock, so the offset
        // always matches the bytes flushed for that part, while other parts are not blocked.
        synchronized (ranges.get(threadID)) // synchronized per range
        {
            outputs[threadID].write(chunk);
            outputs[threadID].flush();
            setOffset(threadID, getOffset(threadID) + chunk.length);
        }

        synchronized (this) // synchronized in whole file
        {
            // Shared counters are updated under the instance lock, the same lock as setError,
            // isComplete and start.
            downloaded += chunk.length;

            // Reports progress when more than 1% of the total has arrived since the last report,
            // or on completion. For example, with totalSize 1,000,000 the threshold is 10,000
            // bytes, so a report fires on the chunk that takes the unreported count past 10,000.
            if ((downloaded - checkpoint > totalSize / 100) || isComplete())
            {
                long curTime = System.currentTimeMillis();
                long timeUsed = curTime - lastTime;
                long speed;
                // Speed is in bytes per millisecond; 9999 stands in when no millisecond has
                // passed, which avoids dividing by zero. For example, 20,000 bytes over 40 ms
                // gives 500.
                if (timeUsed > 0) {
                    speed = (downloaded - checkpoint) / timeUsed;
                } else {
                    speed = 9999;
                }
                // Same as setting lastTime to curTime.
                lastTime += timeUsed;
                checkpoint = downloaded;

                if (listener != null) {
                    // The single-thread executor runs listener code off the download threads and
                    // in posting order.
                    executor.execute(new ProgressNotifier(this,
                            totalSize, checkpoint, (int) speed));
                }

            }

            // Finishing needs every byte plus the existence of a file named from fileName and a
            // decodeString suffix. The streams are closed first, so the parts are complete on disk
            // before they are read back.
            if (isComplete() && FileStorage.fileExists(fileName +
                    decodeString(-29418, -1, 17))) {
                for (FileOutputStream output : outputs) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Parts are appended to the final file in index order, matching the order of the
                // ranges start() assigned; one 4K buffer is reused for all of them.
                if (threadCount > 1) {
                    FileOutputStream output = new FileOutputStream(FileStorage.getFile(fileName));
                    byte[] buf = new byte[4096]; // blocks of 4K to merge files
                    for (int i = 0; i < threadCount; i++) {
                        File file = FileStorage.getFile(fileName +
                                decodeString(-29418, 72, 18) + i);
                        FileInputStream input = new FileInputStream(file);
                        copyStream(input, output, buf);

                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With a single thread there is nothing to join, so the one file is renamed to
                    // fileName.
                    FileStorage.getFile(fileName +
                            decodeString(-29418, -1, 17)).renameTo(FileStorage.getFile(fileName));
                }

                // Removes each part file and the record file, so a later start() finds nothing to
                // resume.
                for (int i = 0; i < threadCount; i++) {
                    FileStorage.deleteFile(fileName +
                            decodeString(-29418, 72, 18) + i); // delete
                    FileStorage.deleteFile(fileName +
                            decodeString(-29418, 110, 19)); // delete
                }

                try {
                    // shutdown lets queued progress tasks finish but rejects new ones, so no
                    // notification can follow completion.
                    executor.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies until read returns -1 and returns the byte count. Neither stream is closed here.
     */
    private static long copyStream(FileInputStream input,
            FileOutputStream output, byte[] buf) throws IOException {
        long size = 0;
        int len = 0;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
            size += len;
        }

        return size;
    }

    final synchronized void setError(IOException e) {
        // Keeps only the first non-null error; a null or a later error does nothing. An all-zero
        // notification is posted before everything is cancelled.
        if ((e != null) && (error == null)) {
            error = e;

            if (listener != null) {
                executor.execute(new ProgressNotifier(this, 0, 0, 0));
            }

            shutdownAll();
        }
    }

    public static void downloadFile(String url, String fileName)
            throws IOException {
        // Blocking, single-threaded variant without a range probe. Because rangeSupported is
        // false, start() deletes any partial file unless the full-size file already exists.
        Downloader downloader = new Downloader(url, fileName);
        downloader.rangeSupported = false; // no range support
        downloader.threadCount = 1;
        downloader.start();

        // Polls every 10 ms. isComplete itself throws a stored error, so failures end the wait as
        // exceptions.
        while ((!downloader.isComplete()) && // check conditions and state
                !downloader.isStopped()) {
            if (downloader.error != null) {
                throw downloader.error;
            }

            try {
                TimeUnit.MILLISECONDS.sleep(10); // 10 milliseconds
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached when the loop ended because the download was stopped rather than completed; the
        // message is a decodeString result followed by the URL.
        if (!downloader.isComplete()) {
            throw new IOException(decodeString(9754, 77, seed & '\u0053') +
                    url);
        }

    }

    public static boolean isDownloaded(String url, String fileName) {
        try {
            boolean downloaded = false;

            // Repeats start()'s size request. The result is true only when the local file exists
            // with exactly the reported length; every failure escapes unchecked through
            // sneakyThrow.
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            long totalSize;
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                totalSize = httpEntity.getContentLength();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode >= 400) {
                    throw new IOException(decodeString(0, 27, 19));
                }
            } finally {
                try {
                    // Shutting the connection manager in finally releases the client even when
                    // execute or the status check throws; the response body is never read.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // HttpEntity.getContentLength is negative when the length is unknown, so such
            // responses fail, as does an empty one.
            if (totalSize <= 0) {
                throw new IOException(url +
                        decodeString(-29404, 31, 5));
            }

            File file = FileStorage.getFile(fileName);
            if ((file.exists()) && (file.length() == totalSize)) {
                downloaded = true;
            }

            return downloaded;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private synchronized void shutdownAll() {
        // For each thread: mark it cancelled, shut its client so blocked reads end, drop its
        // buffer, then interrupt it. Every step prints and ignores its own exception, so one
        // failure does not stop the rest.
        for (DownloadThread thread : threads) {
            try {
                thread.cancelled = true;

                // shutdown http client
                if (thread.httpClient != null) {
                    try {
                        thread.httpClient.getConnectionManager().shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                thread.buffer = null; // release the memory
                try {
                    thread.interrupt(); // interrupt the download thread
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // close output streams
        for (FileOutputStream output : outputs) {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // shutdown incremental updates
        try {
            // Also stops progress delivery; later execute calls on this executor would be
            // rejected.
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized boolean isStarted() {
        return started;
    }

    final synchronized boolean isStopped() {
        return stopped;
    }

    public final synchronized boolean isComplete() throws IOException {
        // Throwing the stored error here lets pollers such as downloadFile see failures without a
        // separate check.
        if (error != null) {
            throw error; // report transaction error during download
        }

        return (totalSize != 0) && (totalSize == downloaded);
    }

    /**
     * Does nothing while already started; a start that threw can be called again. The whole size
     * request and range probe run under the instance lock, so writeChunk and isComplete wait until
     * they finish.
     */
    public final synchronized void start() {
        try {
            // started is set before any network work, so a second call returns at once; the catch
            // below clears it again.
            if (started)
                return;
            started = true;
            stopped = false;

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            long totalSize;
            try {
                // A plain GET is sent only to read the length and status; the body is left unread.
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                totalSize = httpEntity.getContentLength();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode >= 400) {
                    throw new IOException(decodeString(0, 27, 19));
                }
            } finally {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (totalSize <= 0) {
                throw new IOException(url +
                        decodeString(-29404, 31, 5));
            }
            this.totalSize = totalSize;

            File file = FileStorage.getFile(fileName);
            // A local file already of full size counts as done: downloaded equals totalSize, so
            // isComplete is true. One notification goes through a short-lived executor, and no
            // threads start.
            if ((file.exists()) && (file.length() == totalSize)) {
                downloaded = totalSize;
                if (listener != null) {
                    executor = Executors.newSingleThreadExecutor();
                    executor.execute(new ProgressNotifier(this,
                            totalSize, downloaded, 9999));
                    executor.shutdown();
                }

                return;
            }

            if (rangeSupported) {
                // Sends a second GET with a header built by decodeString. Any status other than
                // 206 (Partial Content), or any exception, falls back to one thread.
                HttpClient probeClient = new DefaultHttpClient();
                HttpGet probeGet = new HttpGet(url);
                probeGet.addHeader(decodeString(-29454,
                        decodeKeys[0] - 1, 19), decodeString(-29470, 135, 15));
                try {
                    HttpResponse probeResponse = probeClient.execute(probeGet);
                    StatusLine probeStatusLine = probeResponse.getStatusLine();
                    int probeStatusCode = probeStatusLine.getStatusCode();
                    if (probeStatusCode != 206) { // partial content support
                        rangeSupported = false;
                        threadCount = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rangeSupported = false;
                    threadCount = 1;
                } finally {
                    try {
                        probeClient.getConnectionManager().shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (rangeSupported) {
                System.out.println(decodeString(10261, 49, 0) + threadCount);
            } else {
                System.out.println(decodeString(16183, 114, 2));
            }

            // Arrays are sized only after threadCount is final.
            threads = new DownloadThread[threadCount];
            outputs = new FileOutputStream[threadCount];
            executor = Executors.newSingleThreadExecutor();

            // Without range support nothing can be resumed, so the part files and any stale final
            // file are removed.
            if (!rangeSupported) { // no range support
                for (int i = 0; i < threadCount; i++) {
                    FileStorage.deleteFile(fileName +
                            decodeString(-29418, 72, 18) + i); // delete
                }
                FileStorage.deleteFile(fileName); // delete
            } else { // range supported
                // The record holds threadCount and totalSize, joined by a separator, in that
                // order. It is written again below in the same format.
                String info = FileStorage.readFile(fileName +
                        decodeString(-29418, 110, 19));

                String[] infos = null;
                String strThreadCount = null;
                String strTotalSize = null;

                // drop partial files unless the saved record matches this download
                if ((info == null) || ((infos = info.split(decodeString(-29416,
                        31, 23))).length < 2) || ((strThreadCount = infos[0]) == null) ||
                        (!strThreadCount.equals(String.valueOf(threadCount))) || ((strTotalSize =
                                infos[1]) == null) ||
                        (!strTotalSize.equals(String.valueOf(totalSize)))) {
                    // For example, a record of 5 threads and 1000 bytes keeps the parts only if
                    // this run also uses 5 threads and the server reports 1000 bytes.
                    for (int i = 0; i < threadCount; i++) {
                        FileStorage.deleteFile(fileName +
                                decodeString(-29418, 72, 18) + i); // delete
                    }
                    FileStorage.deleteFile(fileName); // delete
                }
            }

            // record
            FileStorage.writeFile(fileName +
                    decodeString(-29418, 110, 19),
                    threadCount + decodeString(-29416, 31, 23) + totalSize);

            // initialize offsets before downloading
            long chunkSize = totalSize / threadCount; // chunk size
            // Drops ranges from an earlier start() on this object.
            ranges.clear();
            for (int i = 0; i < threadCount; i++) {
                // chunkSize is totalSize / threadCount, and the last range also takes the
                // remainder. For example, 1003 bytes over 5 threads gives ranges 0-199 through
                // 800-999, with the last widened to 800-1002. If totalSize is below threadCount,
                // chunkSize is 0 and only the last range covers bytes.
                long startPos = i * chunkSize;
                long endPos = startPos + chunkSize - 1;

                if (i == threadCount - 1) {
                    endPos += totalSize % threadCount;
                }

                Map<String, Long> range = new HashMap<String, Long>();
                // The first and third entries both start at startPos; the third is the offset that
                // writeChunk advances.
                range.put(decodeString(-29487, 15, 11), startPos);

                range.put(decodeString(-29473, 96,
                        -decodeKeys[34]), endPos);

                range.put(decodeString(-29471, 5,
                        -decodeKeys[34]), startPos);

                ranges.put(i, range);
            }

            // Rebuilt below from the lengths of existing part files.
            downloaded = 0; // reset downloaded here

            // initialized the output streams
            for (int i = 0; i < threadCount; i++) {
                File partFile = FileStorage.getFile(fileName +
                        decodeString(-29418, 72, 18) + i);
                // A missing or empty part restarts in overwrite mode. A non-empty part is opened
                // for appending, and its offset moves past the bytes it already holds: a 150-byte
                // part 1 with chunkSize 200 resumes at 350.
                if ((!partFile.exists()) || (partFile.length() == 0)) {
                    partFile.delete();
                    outputs[i] = new FileOutputStream(partFile, false);
                } else {
                    downloaded += partFile.length();

                    setOffset(i, getOffset(i) + partFile.length());
                    outputs[i] = new FileOutputStream(partFile, true);
                }
            }

            // The baseline is set to the resumed count, so the first speed figure covers only new
            // bytes.
            checkpoint = downloaded;
            lastTime = System.currentTimeMillis();
            if (listener != null) {
                executor.execute(new ProgressNotifier(this, totalSize, checkpoint, 999));
            }

            // Threads start last, because writeChunk needs ranges, outputs and the executor to
            // exist.
            for (int i = 0; i < threadCount; i++) {
                DownloadThread thread = new DownloadThread(this, i); // create
                thread.setName(decodeString(-29472, 82, 9) + i); // thread name
                threads[i] = thread;
                thread.start(); // start
            }
        } catch (Throwable t) {
            started = false;
            // Any failure, checked or not, reaches the caller without being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Has effect only while running, not after start() found the file already complete. Clearing
     * started lets start() run again and resume from the part files.
     */
    public final synchronized void stop() {
        // threads stays null until start() reaches thread creation.
        if ((!stopped) && (started) && (threads != null)) { // stop only when downloading
            stopped = true;
            started = false;

            shutdownAll();
        }
    }

    static String decodeString(int base, int keyOffset, int lengthCut)
    {
        // Builds 24 - lengthCut chars. The first is -29372 - base; each following char subtracts
        // the next decodeKeys entry, starting at index keyOffset + 5, and adds 3390. lengthCut
        // must stay below 24 for the array to hold the first char.
        int value = -29372 - base;
        int index = keyOffset + 4;
        short[] keys = decodeKeys;
        int pos = 0;
        int length = 24 - lengthCut;
        char[] chars = new char[length];
        int last = length - 1;
        if (keys == null) {
            value = index - value + 3390;
        }
        while (true) {
            index++;
            chars[pos] = (char) value;
            if (pos == last) {
                return new String(chars);
            }
            pos++;
            value = value - keys[index] + 3390;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
