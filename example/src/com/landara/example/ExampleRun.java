/*
 * Runs the example host end to end under Robolectric. It starts AdServer on port 8765 with the
 * stubs folder and a report log, gives the package a signing certificate, builds ExampleActivity
 * and lets its background loading finish. It then prints every non-empty text in the view tree and
 * renders the whole page into target/example.png.
 */
package com.landara.example;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landara.stubs.AdServer;

/**
 * Starts the stand-in ad server and the example host app under Robolectric (the stand-in for a
 * device), waits for the offers to load, prints the texts on the screen and saves a PNG of it.
 * Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer.start(8765, new File("stubs"), new File("target/reports.log"));
        // An installed app has a signing certificate.
        Application app = RuntimeEnvironment.getApplication();
        // AppOfferManager.checkSignature is true only when the package has at least one signature,
        // so this lets the host pass that check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] { new Signature("0102") };
        // setup() takes the activity through create, start and resume, so onCreate has already
        // built the page.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The content frame's first child is the ScrollView that ExampleActivity passed to
        // setContentView.
        View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Sixty rounds of draining the main looper and then sleeping 100 ms give background work
        // about six seconds to finish and post its results; idle() by itself does not wait for
        // other threads.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        StringBuilder texts = new StringBuilder();
        collect(page, texts);
        System.out.print(texts);
        // The ScrollView's only child is the vertical LinearLayout. Measuring it at exactly the
        // ScrollView's width and with unlimited height gives its full height, so the picture holds
        // the whole page and not just the visible part.
        View content = ((ViewGroup) page).getChildAt(0);
        content.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts transparent, so it is filled white first.
        bitmap.eraseColor(0xFFFFFFFF);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/example.png");
    }

    /**
     * Depth-first walk that appends each non-empty TextView's text in tree order, one per line.
     * Buttons are TextViews, so their labels appear too.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
