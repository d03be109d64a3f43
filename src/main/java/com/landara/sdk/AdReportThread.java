/*
 * Sends one report per offer in the list, after an initial 1.5 second delay and with 200 ms
 * between reports. An interruption or any failed report ends the thread quietly, and the remaining
 * offers are not reported.
 */
package com.landara.sdk;

import java.util.List;

final class AdReportThread extends Thread {

    private AdListLoadTask owner;
    private final List items;

    AdReportThread(AdListLoadTask owner, List items) {
        this.owner = owner;
        this.items = items;
    }

     @Override
     public final void run() {
         try {
             sleep(1500L);
             for (Object item : items) {
                 ReportSender.reportWithParams((DownloadInfo) item);
                 sleep(200L);
             }
         } catch (Exception e) {
             return;
         }
     }
}
