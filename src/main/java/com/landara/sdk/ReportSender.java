/*
 * reportWithParams posts a JSON body with app key, channel, package and placement to the server's
 * /report path. Its key joins package name and placement with a newline, so each offer reports
 * once per placement. The set's add decides, so concurrent callers still send only one report.
 * resetFlags lets every key report again.
 */
package com.landara.sdk;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Posts show reports, one for each offer and placement until the flags are reset.
 */
final class ReportSender {
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    static void reportWithParams(DownloadInfo info) throws Exception {
        if (!reported.add(info.packageName + '\n' + info.placement)) {
            return;
        }
        JSONObject report = new JSONObject();
        report.put("appkey", AppOfferManager.getAppKey());
        report.put("channel", AppOfferManager.getChannelId());
        report.put("package", info.packageName);
        report.put("placement", info.placement);
        HttpUtils.post(AppOfferManager.getServer() + "/report", report.toString().getBytes("UTF-8"));
    }

    static void resetFlags() {
        reported.clear();
    }
}
