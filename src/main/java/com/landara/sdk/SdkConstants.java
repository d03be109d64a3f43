package com.landara.sdk;

/**
 * Prefixes put before an offer's JSON in DownloadService's action: sdkName by the guide card,
 * packageName by the list row.
 */
public final class SdkConstants {
    public static final String sdkName = "LandaRa:";
    public static final String packageName = "com.landara.sdk:";
}
