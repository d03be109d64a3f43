/*
 * Wraps an HTTP entity so its content is read through a decompressing stream that each subclass
 * builds in wrapStream. For a streaming entity, whose content can be read once, the wrapped stream
 * is created on first use and reused. Otherwise each getContent call wraps a fresh content stream.
 * writeTo copies the decoded bytes out in 2048-byte blocks and then closes the decoded stream;
 * checked exceptions escape unwrapped.
 */
package com.landara.sdk;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

abstract class EntityDecoder extends HttpEntityWrapper
{
    private InputStream decodedStream;
    /**
     * Table walked by decodeString to build the null-target message.
     */
    private static final byte[] keys =
    { 82, 32, -29, 27, -41, -2, 1, -8, -2, 81, -86, -4, -1, 10, 1, -15, 74, -80, 9, -27, 86,
            -81, -4, -8, 81, -69, -6, 66, -81, -10, 6, -3 };

    public EntityDecoder(HttpEntity entity) {
        super(entity);
    }

    abstract InflaterInputStream wrapStream(InputStream input);

    @Override
    public InputStream getContent()
    {
        try {
            if (wrappedEntity.isStreaming()) {
                if (decodedStream == null) {
                    decodedStream = wrapStream(wrappedEntity.getContent());
                }
                return decodedStream;
            }

            return wrapStream(wrappedEntity.getContent());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void writeTo(OutputStream outstream)
    {
        try {
            if (outstream == null) {
                // A null target is rejected before any content is opened.
                throw new IllegalArgumentException(decodeString(keys[6] - 1, keys[6] - 1, keys[6] - 1));
            }
            InputStream instream = getContent();
            try {
                byte[] tmp = new byte[2048];
                int l;
                while ((l = instream.read(tmp)) != -1)
                    outstream.write(tmp, 0, l);
            }
            finally {
                // Closing in finally releases the decoded stream even when a read or write fails.
                instream.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decodeString(int indexSeed, int lengthSeed, int valueSeed)
    {
        byte[] table = keys;
        // Builds lengthSeed*3 + 29 bytes. The first is valueSeed*3 + 79; each next one subtracts
        // keys[4 - indexSeed*2 + k] and 3. String(bytes, 0) maps each byte to a char from 0 to
        // 255.
        int length = lengthSeed * 3 + 29;
        int index = 4 - indexSeed * 2;
        int value = valueSeed * 3 + 79;
        byte[] bytes = new byte[length];
        int pos;
        int keyIndex;
        if (table == null) {
            pos = 0;
            keyIndex = index;
            keyIndex++;
            value = -index + value - 3;
        } else {
            pos = 0;
            keyIndex = index;
        }
        while (true) {
            bytes[pos] = (byte) value;
            if (++pos == length) {
                return new String(bytes, 0);
            }
            byte key = table[keyIndex];
            keyIndex++;
            value = -key + value - 3;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
