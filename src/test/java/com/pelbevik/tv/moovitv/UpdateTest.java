/*
 * Tests the update check, the APK download and installer hand-off, and the custom loading logo.
 * Each test writes APK, XML or image files into the UPDATES and ROOT folders and then fetches them
 * by URL. Update checks that offer nothing have no visible effect, so those tests wait for the
 * activity's log line instead. The last test restarts the activity to see what it loads from the
 * cache.
 */
package com.pelbevik.tv.moovitv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateTest extends AppTestBase {
    /**
     * Prefix expected in the update popup, with the APK file name appended after it.
     */
    static final String UPDATE_URL = "http://update.iptv-provider.example/android_tv/pelbevikSigned/";

    @Before
    public void emptyUpdateFolder() {
        for (File apk : UPDATES.listFiles()) apk.delete();
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // The installed version is 1.0.0, so only 1.0.5 is newer, and the popup carries its size
        // (3000), its URL and its version.
        write(new File(UPDATES, "moovitv-1.0.0.apk"), new byte[100]);
        write(new File(UPDATES, "moovitv-1.0.5.apk"), new byte[3000]);
        activity.checkNewApk();
        waitForUrl("javascript:showUpdatePopup('3000', '" + UPDATE_URL + "moovitv-1.0.5.apk', '1.0.5');");
    }

    @Test
    public void nothingNewerOffersNoUpdate() throws Exception {
        write(new File(UPDATES, "moovitv-0.9.0.apk"), new byte[100]);
        write(new File(UPDATES, "moovitv-1.0.0.apk"), new byte[100]);
        activity.checkNewApk();
        // With nothing newer there is no popup to wait for, so the test waits for the log line
        // naming the highest listed version.
        waitFor("update list checked", () -> ShadowLog.getLogsForTag("PELBEVIK mainactivity").stream()
                .anyMatch(log -> log.msg.startsWith("Last version 1.0.0")));
        // This rename checks that versions are compared as numbers: 0.10.1 beats 0.9.0, although
        // as text "0.9.0" would win because '9' > '1'. Both are still older than 1.0.0, so no
        // popup or toast follows.
        new File(UPDATES, "moovitv-1.0.0.apk").renameTo(new File(UPDATES, "moovitv-0.10.1.apk"));
        activity.checkNewApk();
        waitFor("update list checked again", () -> ShadowLog.getLogsForTag("PELBEVIK mainactivity").stream()
                .anyMatch(log -> log.msg.startsWith("Last version 0.10.1")));
        assertFalse(urls().stream().anyMatch(url -> url.contains("showUpdatePopup")));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unreadableOrMissingListShowsError() throws Exception {
        // A truncated XML list and, below, a missing file each show the updating_error toast,
        // counted one per failure.
        write(new File(ROOT, "broken.xml"), "<versions><version name=".getBytes());
        CheckUpdater updater = new CheckUpdater();
        updater.setContext(activity);
        updater.execute("http://update.iptv-provider.example/broken.xml");
        waitFor("error toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.updating_error), ShadowToast.getTextOfLatestToast());

        updater.execute("http://update.iptv-provider.example/missing.xml");
        waitFor("second error toast", () -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void performUpdateDownloadsAndStartsInstaller() throws Exception {
        // The body is 50000 bytes of 7 so that the saved copy can be compared byte for byte. The
        // progress container shows as soon as performUpdate is called.
        byte[] apk = new byte[50000];
        Arrays.fill(apk, (byte) 7);
        write(new File(UPDATES, "moovitv-1.0.5.apk"), apk);
        bridge().performUpdate(apk.length, UPDATE_URL + "moovitv-1.0.5.apk");
        assertEquals(View.VISIBLE, activity.mProgressbarContainer.getVisibility());

        // The installer intent gets a content URI from the app's file provider rather than a file
        // path. After it, progress reads 100 and the container is gone.
        waitFor("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.pelbevik.tv.moovitv.provider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "moovitv.apk").toPath()));
        assertEquals(100, activity.mProgressbar.getProgress());
        assertEquals(View.GONE, activity.mProgressbarContainer.getVisibility());
    }

    @Test
    public void customLogoIsSavedAndShownAtNextStart() throws Exception {
        // A real PNG from the app's resources is used so that the saved logo decodes to a drawable
        // on the next start.
        byte[] logo = Files.readAllBytes(new File("src/main/res/drawable-nodpi/loading_logo.png").toPath());
        write(new File(ROOT, "logo.png"), logo);
        String url = "http://cdn.iptv-provider.example/logo.png";
        bridge().saveCustomLoadingLogo(url, "112233");

        File saved = new File(activity.getCacheDir(), "cust_logo.png");
        // The download runs in the background, so the test waits until the saved file reaches the
        // full logo length.
        waitFor("logo saved", () -> saved.length() == logo.length);
        assertEquals(url, activity.getSharedPreferences(PelbevikJavaInterface.pelbevikCache, Context.MODE_PRIVATE)
                .getString(PelbevikJavaInterface.pelbevikCustomLogoCache, null));

        // Pausing and building a new activity reproduces a next start that reads the cached logo
        // and colour.
        controller.pause();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(View.INVISIBLE, activity.mLoading.getVisibility());
        assertEquals(View.VISIBLE, activity.mCustomLoading.getVisibility());
        assertNotNull(activity.mCustomLoading.getDrawable());
        // The colour "112233" gets a full alpha byte added, giving 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) activity.mCustomBack.getBackground()).getColor());
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The logo is sized to 0.49843 of the screen width: on a 1000 px screen that is
        // round(498.43) = 498.
        assertEquals(Math.round(screenWidth * 0.49843), activity.mCustomLoading.getLayoutParams().width);

        bridge().setScreenSize(1280, 720);
        // With a logo cached, the home page gets a customLogoUrl query holding the URL-encoded
        // logo URL.
        assertEquals(MainActivity.homePage + "?customLogoUrl=http%3A%2F%2Fcdn.iptv-provider.example%2Flogo.png",
                shadowOf(activity.mWebView).getLastLoadedUrl());
    }
}
