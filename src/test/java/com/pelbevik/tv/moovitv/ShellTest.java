/*
 * Robolectric tests that drive MainActivity through the bridge object returned by bridge() and
 * then check its views, the URLs its WebView loads, its broadcast receivers and its private
 * preferences. The activity, controller, urls(), waitFor and waitForUrl come from AppTestBase.
 * Page-bound events are checked as javascript: URLs loaded into the WebView. Asynchronous steps
 * use waitFor or waitForUrl, while direct bridge calls are asserted at once. Tests that change
 * system properties or network state restore or override them inside the test.
 */
package com.pelbevik.tv.moovitv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.net.URLDecoder;

public class ShellTest extends AppTestBase {
    /**
     * Opens the same private preferences file the bridge uses, so tests can seed values before a
     * bridge call and inspect what it stored afterwards.
     */
    SharedPreferences cache() {
        return activity.getSharedPreferences(PelbevikJavaInterface.pelbevikCache, Context.MODE_PRIVATE);
    }

    /**
     * Counts the receivers registered on the application for CONNECTIVITY_ACTION, which lets tests
     * see the activity register one while running and unregister it on pause.
     */
    int receivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
    }

    @Test
    public void startShowsDefaultLogoThenLoadsPortal() throws Exception {
        // Before any page finishes, only the default logo shows; the custom logo and the WebView
        // stay invisible.
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(View.INVISIBLE, activity.mCustomLoading.getVisibility());
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());
        assertNotNull(bridge());
        assertEquals(1, receivers());

        waitForUrl(MainActivity.androidPage);
    }

    @Test
    public void failedConnectionShowsErrorPageAndRecheckLoadsPortal() throws Exception {
        // With the proxy port set to 1 the portal request is expected to fail and load the error
        // page; the finally block puts the port back so the recheck below can connect.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            bridge().recheckPortal();
            waitForUrl(MainActivity.androidErrorPage);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The portal page was already recorded at start, so the list is cleared to make sure the
        // match below comes from this recheck.
        urls().clear();
        bridge().recheckPortal();
        waitForUrl(MainActivity.androidPage);
    }

    @Test
    public void setScreenSizeLoadsHomePage() {
        bridge().setScreenSize(1280, 720);
        // With no custom logo cached, the home page loads without a query string; UpdateTest shows
        // the customLogoUrl form.
        assertEquals(MainActivity.homePage, shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageShowsWebViewAndHidesLogos() throws Exception {
        // onPageFinished is called directly: the WebView shows at once, while the default logo
        // stays visible and is hidden later, hence the waitFor.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.androidPage);
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        waitFor("logos hidden", () -> activity.mLoading.getVisibility() == View.GONE
                && activity.mCustomBack.getVisibility() == View.GONE);

        bridge().pelbevikInited();
        assertTrue(activity.interfaceLoaded);
    }

    @Test
    public void pageHidesLogosAtOnce() throws Exception {
        bridge().hideCustomLoadingLogo();
        waitFor("logos hidden", () -> activity.mLoading.getVisibility() == View.GONE);
    }

    @Test
    public void keysAndPointerReachThePage() {
        // D-pad up is forwarded with Android's own keycode 19, but back is sent as 27 rather than
        // KEYCODE_BACK (4).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(urls().contains("javascript:Device.appKeyDown(19)"));

        activity.onBackPressed();
        assertTrue(urls().contains("javascript:Device.appKeyDown(27)"));

        // A touch down at x=10, y=20 is forwarded with those coordinates unchanged.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(urls().contains("javascript:Device.handleAndroidMousePointer(10, 20);"));
    }

    @Test
    public void networkBroadcastReachesThePage() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        // The broadcast is delivered only when the main looper runs. The default shadow network
        // reports connected, so the page gets true.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(true)", shadowOf(activity.mWebView).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking every network type as DISCONNECTED makes the next broadcast report false.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        activity.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(false)", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void pauseReleasesAndResumeRebuilds() {
        bridge().setPlayer("mediaPlayer");
        View mediaView = activity.findViewById(R.id.mediaView);
        assertEquals(View.VISIBLE, mediaView.getVisibility());

        // Pausing drops the player, hides the media view, blanks the WebView and unregisters the
        // receiver. Resuming registers it again.
        controller.pause();
        assertNull(activity.mPlayer);
        assertEquals(View.INVISIBLE, mediaView.getVisibility());
        assertEquals("about:blank", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals(0, receivers());

        controller.resume();
        assertNotNull(bridge());
        assertEquals(1, receivers());
    }

    @Test
    public void volumeIsScaledToTheMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        bridge().setVolume(40);
        // The percentage is scaled to the music stream's maximum: with a maximum of 15, 40 gives
        // round(6.0) = 6. getVolume still reports the 40 that was set.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(40, bridge().getVolume());
    }

    @Test
    public void deviceFactsAndCachedMac() {
        assertEquals("robolectric", bridge().getDeviceModel());
        // The firmware string starts with the SDK level the test runs on, here 35.
        assertTrue(bridge().getFirmwareVersion().startsWith("SDK35_"));
        assertEquals("1.0.0_tv.m.a", bridge().getVersion());
        assertEquals("android_tv", bridge().getDeviceType());

        // The first call stores the id under pelbevikCachedUUID. Later calls return whatever is
        // cached, even a changed value, until doLogout removes it.
        String mac = bridge().getMacAddress();
        assertFalse(mac.isEmpty());
        assertEquals(mac, cache().getString("pelbevikCachedUUID", null));
        cache().edit().putString("pelbevikCachedUUID", "cached-id").apply();
        assertEquals("cached-id", bridge().getMacAddress());

        bridge().doLogout();
        assertFalse(cache().contains("pelbevikCachedUUID"));
    }

    @Test
    public void settingsRoundTripAndLegacyFallback() throws Exception {
        // Legacy keys login, passwd and videoEngine come back URL-encoded under abonement,
        // password and videoPlayer, with engine 1 mapped to vlcPlayer.
        cache().edit().putString("login", "user1").putString("passwd", "secret").putInt("videoEngine", 1).apply();
        JSONObject legacy = new JSONObject(URLDecoder.decode(bridge().getSettings(), "UTF-8"));
        assertEquals("user1", legacy.getString("abonement"));
        assertEquals("vlcPlayer", legacy.getString("videoPlayer"));
        assertEquals("secret", legacy.getString("password"));

        bridge().saveSettings("{\"abonement\":\"user2\"}");
        // Once saved, the settings string is returned exactly as given, with no encoding.
        assertEquals("{\"abonement\":\"user2\"}", bridge().getSettings());
    }

    @Test
    public void exitGoesHomeAndEndsTheProcess() {
        // Exit starts the home screen, finishes the activity and kills the process; ShadowProcess
        // only records the kill, so the test JVM keeps running.
        bridge().exit();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
