/*
 * Decodes deflate-compressed entity content and accepts both zlib-wrapped and raw deflate data.
 * wrapStream reads up to six bytes and test-inflates them with an Inflater that expects the zlib
 * wrapper. It then pushes the bytes back and returns an InflaterInputStream of the matching kind.
 * Like GzipEntity, it reports no content encoding and a length of -1.
 */
package com.landara.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class InflateEntity extends EntityDecoder
{
    /**
     * Table walked by decodeString to build the error message.
     */
    private static final byte[] keys =
    { 77, 121, 37, -1, 23, -15, -1, 8, -9, -71, 82, -7, -81, 80, -15, -6, 1,
            -70, 82, -14, -5, -71, 80, -15, 12, -5, -3, -3, 3, -16 };

    public InflateEntity(HttpEntity entity) {
        super(entity);
    }

    public final Header getContentEncoding()
    {
        return null;
    }

    @Override
    public final long getContentLength()
    {
        return -1L;
    }

    private static String decodeString(int valueSeed, int indexSeed, int lengthSeed)
    {
        // Builds 27 - lengthSeed*3 bytes. The first is 85 - valueSeed*2; each next one adds
        // keys[indexSeed*3 + 4 + k] and 2.
        int value = 85 - valueSeed * 2;
        int length = 27 - lengthSeed * 3;
        int index = indexSeed * 3 + 4;
        byte[] table = keys;
        byte[] bytes = new byte[length];
        int pos;
        if (table == null) {
            value = value + index + 2;
            index++;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            int next = pos + 1;
            bytes[pos] = (byte) value;
            if (next == length) {
                return new String(bytes, 0);
            }
            value = table[index] + value + 2;
            index++;
            pos = next;
        }
    }

    @Override
    final InflaterInputStream wrapStream(InputStream input)
    {
        try {
            byte[] header = new byte[6];
            // The pushback capacity equals the header size, so every byte read can be returned to
            // the stream.
            PushbackInputStream pushbackStream = new PushbackInputStream(input, header.length);
            int read = pushbackStream.read(header);
            // An empty body ends with an IOException.
            if (read == -1) {
                throw new IOException(decodeString(keys[16] - 1, keys[16] - 1, keys[16] - 1));
            }
            byte[] outputBuffer = new byte[1];
            Inflater inflater = new Inflater();
            InflaterInputStream rawStream;
            try {
                // probe the header to tell zlib-wrapped data from raw deflate
                int inflated;
                // Inflates into a one-byte buffer, feeding the header whenever input runs out. The
                // loop stops on output or a dictionary request, and fails if the stream finishes
                // with no output. Data without a zlib header makes inflate throw
                // DataFormatException.
                while (true) {
                    inflated = inflater.inflate(outputBuffer);
                    if (inflated != 0) {
                        break;
                    }
                    if (inflater.finished()) {
                        throw new IOException(decodeString(keys[16] - 1, keys[16] - 1, keys[16] - 1));
                    }
                    if (inflater.needsDictionary()) {
                        break;
                    }
                    if (inflater.needsInput()) {
                        inflater.setInput(header);
                    }
                }
                if (inflated == -1) {
                    throw new IOException(decodeString(keys[16] - 1, keys[16] - 1, keys[16] - 1));
                }
                // zlib data found: the bytes read are pushed back, so the returned stream starts
                // at the beginning with a default Inflater.
                pushbackStream.unread(header, 0, read);
                return new InflaterInputStream(pushbackStream);
            } catch (DataFormatException e) {
                // The bytes did not parse as zlib, so they are re-read as raw deflate with
                // Inflater(true).
                pushbackStream.unread(header, 0, read);
                rawStream = new InflaterInputStream(pushbackStream, new Inflater(true));
            } finally {
                // Ending the probe Inflater frees its native memory on every path; the returned
                // streams use their own inflaters.
                inflater.end();
            }
            return rawStream;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
