/*
 * Checks the SDK before any init and during failed inits, so it must run before other tests set
 * the static state. It asserts that AdCardView.scaledSize falls back to display density and that
 * the guide and list calls throw RuntimeException. It also asserts that LandaRa.init fails with a
 * message naming a missing asset, or missing _APPKEY or _CHANNEL meta-data. hostWith installs a
 * second package through Robolectric's package manager, so init reads chosen meta-data.
 */
package com.landara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

/** Runs in a fresh JVM of its own (see the pom), before any init. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {

    /** The host app under another package name, whose manifest meta-data holds only metaData. */
    private static Context hostWith(Application app, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.host";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = metaData;
        // installPackage registers this PackageInfo, so getApplicationInfo with GET_META_DATA
        // under the new name returns the given metaData.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the package name is overridden; every other call goes to the real application.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.host";
            }
        };
    }

    @Test
    public void everyCallThrowsBeforeInitAndInitNamesWhatIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No screen width is known yet, so sizes follow the display density.
        FutureTask<Integer> size = new FutureTask<>(() -> AdCardView.scaledSize(app, 20));
        new Thread(size).start();
        assertEquals(Math.round(10 * app.getResources().getDisplayMetrics().density), (int) size.get(5, TimeUnit.SECONDS));
        assertThrows(RuntimeException.class, LandaRaGuide::isShow);
        assertThrows(RuntimeException.class, () -> LandaRaGuide.getGuideView(app));
        assertThrows(RuntimeException.class, () -> LandaRaGuide.getGuideView(app, 40));
        assertThrows(RuntimeException.class, () -> LandaRaGuide.finishGuideView(null));
        assertThrows(RuntimeException.class, () -> LandaRa.showListAd(app));
        assertThrows(RuntimeException.class, () -> LandaRa.createShortcutAd(app));

        // getAssets returns the system's assets, which do not contain the SDK's files, so init
        // cannot find its asset.
        Context noAsset = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        // The name of one file shipped under src/main/assets, which the error message must
        // contain.
        String asset = new File("src/main/assets").list()[0];
        RuntimeException e = assertThrows(RuntimeException.class, () -> LandaRa.init(noAsset));
        assertTrue(e.getMessage().contains(asset));
        LandaRa.release(app);

        Bundle metaData = new Bundle();
        // With only a channel key present, the message must name the missing _APPKEY suffix.
        metaData.putString("X_CHANNEL", "c");
        e = assertThrows(RuntimeException.class, () -> LandaRa.init(hostWith(app, metaData)));
        assertTrue(e.getMessage().contains("_APPKEY"));
        LandaRa.release(app);

        metaData.remove("X_CHANNEL");
        // The app key is an int here. AppOfferManager.init reads it through String.valueOf, so it
        // counts as present, and the missing channel is reported next.
        metaData.putInt("X_APPKEY", 12);
        e = assertThrows(RuntimeException.class, () -> LandaRa.init(hostWith(app, metaData)));
        assertTrue(e.getMessage().contains("_CHANNEL"));
    }
}
