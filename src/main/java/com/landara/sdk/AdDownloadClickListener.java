/*
 * Handles a tap on an offer's install button. If the offer is not yet downloaded, the button
 * switches to a grey, disabled state with a decoded label. In either case DownloadService is then
 * started, with the offer carried in the intent action.
 */
package com.landara.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.landara.sdk.service.DownloadService;

final class AdDownloadClickListener implements View.OnClickListener {

    private static final short[] encodedChars = new short[] {
        104, -109, 25, 34, -16737, 16737
    };

    private final Context context;
    private AdItemView itemView;
    private final DownloadInfo info;
    private final Button button;

    AdDownloadClickListener(AdItemView itemView, Context context, DownloadInfo info, Button button) {
        this.itemView = itemView;
        this.context = context;
        this.info = info;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // When the offer is already downloaded the button is left as it was, but the service is
        // still started.
        if (!AppOfferManager.isOfferDownloaded(context, info)) {
            button.setText(decodeText());
            button.setTextColor(Color.rgb(131, 131, 131));
            button.setBackgroundColor(Color.rgb(226, 226, 226));
            button.setEnabled(false);
        }
        Intent intent = new Intent(context, DownloadService.class);
        // The whole offer travels in the action string, as SdkConstants.LIST_ACTION_PREFIX followed
        // by the offer's JSON text.
        intent.setAction(SdkConstants.LIST_ACTION_PREFIX + info.json.toString());
        context.startService(intent);
    }

    /**
     * Produces a three-character label. It starts from a fixed code, and each next character
     * subtracts the next table entry and adds 17, reading entries from index 4 onward.
     */
    private static String decodeText() {
        short[] data = encodedChars;
        char[] result = new char[3];
        int m;
        int b;
        int n;
        if (data == null) {
            m = 0;
            b = 19979 - 3 + 17;
            n = 4 + 1;
        } else {
            b = 19979;
            n = 4;
            m = 0;
        }
        while (true) {
            int next = m + 1;
            result[m] = (char) b;
            if (next == 3) {
                break;
            }
            short s = data[n];
            m = next;
            b = b - s + 17;
            n++;
        }
        return new String(result);
    }
}
