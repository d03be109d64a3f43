/*
 * Downloads one byte range of a Downloader's file in its own thread and passes each chunk it reads
 * to task.writeChunk with this thread's index. The start comes from task.getOffset(index), and the
 * inclusive end comes from this index's map in task.ranges. If the server supports ranges, a Range
 * header requests just that span. Otherwise the stream is read from the start and skipped up to
 * the offset. Up to three attempts are made, and an attempt that ends without an exception returns
 * at once.
 */
package com.landara.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件下载线程
 */
final class DownloadThread extends Thread {
	DefaultHttpClient httpClient;
	/**
	 * Checked before each attempt and around each read; once it is true, both the read loop and
	 * the retry loop stop.
	 */
	boolean cancelled;
	private final int index;
	private static int seed = 79;
	private static final short[] decodeTable = { 16, -105, -72, 52, -1150,
			-1122, -1112, -1141, -1073, -1142, -1140, -1120, -1125, -1133,
			26319, 1219, -30596, 30907, 10971, -17292, 401, -30906 };

	/**
	 * Builds a string of 10 - i chars. The first char is 98 - k, and each later char is the
	 * previous one minus the next table entry, from index j + 4 onward, minus 1127.
	 */
	private static String decodeString(int i, int j, int k) {
		int length = 10 - i;
		short table[] = decodeTable;
		int value = 98 - k;
		int index = j + 4;
		char chars[] = new char[length];
		int last = length - 1;
		int pos = 0;
		if (table == null) {
			value = ((last - index) - 1127);
			index++;
		}
		do {
			chars[pos] = (char) value;
			if (pos++ == last) {
				return new String(chars);
			}
			value = ((value - table[index]) - 1127);
			index++;
		} while (true);
	}

	private final Downloader task;
	private volatile String url;
	byte buffer[] = new byte[1024];

	public DownloadThread(Downloader task, int index) {
		httpClient = null;
		cancelled = false;
		this.task = task;
		this.index = index;
		url = task.url;
	}

	@Override
	public final void run() {
		// The offset is read again on every attempt, so a retry starts from whatever
		// getOffset(index) reports at that time.
		for (int retry = 0; retry < 3 && !cancelled && !isInterrupted(); retry++) {
			long offset = task.getOffset(index);
			long endOffset = (Long) ((Map) task.ranges.get(index)).get(Downloader.decodeString(-29473, 96, -Downloader.decodeKeys[34]));
			try {
				httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				// The Range header is sent only when ranges are supported. Without it, the body
				// starts at byte 0 again, so the bytes already written are read past first, and the
				// loop still stops reading after endOffset.
				if (task.rangeSupported) {
					String bytes = decodeString(seed & 21, seed & 21, decodeTable[0]);
					StringBuilder sb = new StringBuilder();
					sb.append(decodeString(seed & 20, (seed & 20) - 4, (seed & 20) - 4)).append(offset).append(decodeString(seed & 57, 0, 53)).append(endOffset);
					get.addHeader(bytes, sb.toString());
				}
				HttpResponse response = httpClient.execute(get);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int len;
				// Without range support, each skipping read asks for at most offset - pos bytes so
				// that it stops exactly at offset: an offset of 2500 takes reads of 1024, 1024,
				// then 452. An early end of stream ends the skipping, and the main loop then also
				// sees -1.
				for (long pos = 0; !task.rangeSupported && pos < offset; pos += len) {
					len = stream.read(buffer, 0, (int) Math.min(1024, offset - pos));
					if (len == -1) {
						break;
					}
				}
				// Reading stops after endOffset, the range's last byte, at end of stream, on cancel or
				// interrupt, or once any thread has set task.error.
				for (; offset <= endOffset && !cancelled
						&& !isInterrupted() && task.error == null; offset += len) {
					len = stream.read(buffer, 0, 1024);
					if (len == -1) {
						break;
					}
					// An exact-length copy goes to writeChunk so that the shared buffer can be
					// refilled on the next read.
					byte bufferCopy[] = new byte[len];
					System.arraycopy(buffer, 0, bufferCopy, 0, len);
					if (cancelled) {
						break;
					}
					task.writeChunk(index, bufferCopy);
				}
				// finished or stopped: no further retries
				return;
			} catch (Exception e) {
				// Failures while the task is stopped are neither logged nor reported. Earlier
				// failed attempts only print a line and retry, and only the third (retry == 2)
				// sets task.error.
				if (!task.isStopped()) {
					System.out.println((new StringBuilder(decodeString(0, 9, 25))).append(retry).append(decodeString(seed & 57, 0, 57)).toString());
					if (retry == 2) {
						e.printStackTrace();
						task.setError(new IOException(e.getMessage()));
					}
				}
			} finally {
				// The connection manager is shut down after every attempt, whether it succeeded or
				// failed, and the next attempt creates a new client.
				if (httpClient != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception shutdownError) {
						shutdownError.printStackTrace();
					}
				}
			}
		}
	}

}
