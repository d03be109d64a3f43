/*
 * Robolectric tests of the list page and the launcher shortcut. showListAd must start
 * LandaRaActivity, and destroying that page must release the list it shows. createShortcutAd, and
 * init under the right conditions, must send an INSTALL_SHORTCUT broadcast that opens the page,
 * which assertShortcut checks field by field.
 */
package com.landara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.landara.sdk.activity.LandaRaActivity;

@RunWith(RobolectricTestRunner.class)
public class ListPageAndShortcutTest extends Host {
    @Test
    public void showListAdOpensThePageThatShowsAndReleasesTheList() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LandaRa.showListAd(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LandaRaActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started activity, so the page is built from that intent and
        // brought up by setup.
        ActivityController<LandaRaActivity> page = Robolectric.buildActivity(LandaRaActivity.class, intent).setup();
        AdListView list = Host.find(page.get().getWindow().getDecorView(), AdListView.class).get(0);
        Host.waitFor(() -> Host.find(list, AdItemView.class).size() == 3);
        // Destroying the page must clear the static refreshHandler and cancel the list's load.
        page.destroy();
        assertNull(AdListView.refreshHandler);
        assertTrue(list.loadTask.isCancelled());
    }

    private void assertShortcut(Intent broadcast) {
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        Intent opens = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LandaRaActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(app.getString(R.string.landara_shortcut_label), broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull((Bitmap) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void createShortcutAdAsksTheLauncherForTheListPage() {
        LandaRa.createShortcutAd(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The app's broadcast list holds everything sent so far in this test, so the newest entry
        // is the one to check.
        assertShortcut(sent.get(sent.size() - 1));
    }

    @Test
    public void initCreatesTheShortcutOnlyForASignedHostWithOffersOn() throws Exception {
        // Waits until offers are on, so that the empty check below cannot pass merely because
        // offers are off.
        Host.waitFor(AppOfferManager::isEnabled);
        LandaRa.release(app);
        shadowOf(app).clearBroadcastIntents();
        LandaRa.init(app);
        // A missing broadcast can't be polled for, so a fixed half second lets init's background
        // work finish before checking that no broadcast went out while the package has no
        // signature set.
        Thread.sleep(500);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        LandaRa.release(app);
        // Setting a signature on the package is the only change, and after it init must send
        // exactly one shortcut broadcast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0102") };
        LandaRa.init(app);
        Host.waitFor(() -> shadowOf(app).getBroadcastIntents().size() == 1);
        assertShortcut(shadowOf(app).getBroadcastIntents().get(0));
    }
}
