/*
 * DownloadService tests for the guide prefix; otherwise it cuts off as many characters as the list
 * prefix has.
 */
package com.landara.sdk;

/**
 * Prefixes put before an offer's JSON in DownloadService's action: one by the guide card, one by
 * the list row.
 */
public final class SdkConstants {
    public static final String GUIDE_ACTION_PREFIX = "LandaRa:";
    public static final String LIST_ACTION_PREFIX = "com.landara.sdk:";
}
