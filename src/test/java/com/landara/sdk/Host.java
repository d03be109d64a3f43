/*
 * Base class for the Robolectric test classes. setUp hands each test the Robolectric Application
 * as app with LandaRa initialised, and tearDown releases it. start launches the AdServer only once
 * per JVM, and reports() reads back the lines it has logged. waitFor and find let tests poll for
 * asynchronous results and pick views out of a tree.
 */
package com.landara.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import com.landara.stubs.AdServer;

/**
 * What the tests share: the stand-in server on the example host's port, waiting for the SDK's
 * background work, and reading views. Tests that extend it run with the SDK initialised.
 */
abstract class Host {
    /**
     * Doubles as the started flag: it is non-null once the server runs, and it is static so later
     * test classes in the same JVM reuse that server instead of binding 8765 again.
     */
    private static File reports;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = start();
        LandaRa.init(app);
    }

    @After
    public void tearDown() {
        LandaRa.release(app);
    }

    static synchronized Application start() throws Exception {
        if (reports == null) {
            reports = File.createTempFile("reports", ".log");
            // "stubs" resolves against the working directory, so the tests must run from the
            // folder that holds it.
            AdServer.start(8765, new File("stubs"), reports);
        }
        return RuntimeEnvironment.getApplication();
    }

    static List<String> reports() throws Exception {
        return Files.readAllLines(reports.toPath());
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // 400 tries of 50 ms give the 20 s. Each idle runs what background work has posted to the
        // main looper, so its results are visible before the check.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Once the tries are used up, a last check fails as a plain assertion.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches depth first, the view itself before its children, so index 0 is the first match in
     * layout order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
