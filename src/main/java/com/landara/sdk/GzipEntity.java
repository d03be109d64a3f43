/*
 * Decodes gzip-compressed entity content by supplying a GZIPInputStream to EntityDecoder. The
 * wrapper reports no content encoding and a length of -1, because the decoded size differs from
 * the transferred one.
 */
package com.landara.sdk;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class GzipEntity extends EntityDecoder
{
    public GzipEntity(HttpEntity entity) {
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

    @Override
    final InflaterInputStream wrapStream(InputStream in) {
        try {
            // GZIPInputStream reads the gzip header in its constructor, so a bad header fails here
            // and is rethrown unchecked.
            return new GZIPInputStream(in);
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
