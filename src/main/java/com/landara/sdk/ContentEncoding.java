/*
 * A plain enum of three constants with no fields or behaviour of its own.
 */
package com.landara.sdk;

/**
 * The body encodings that HttpUtils.parseResponse tells apart.
 */
enum ContentEncoding {
    NONE, GZIP, DEFLATE
}
