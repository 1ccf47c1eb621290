/*
 * Base class for the app's Robolectric tests. Before each test it checks for a local provider
 * server on the JVM's http.proxyPort. If nothing is listening, it starts stubs/ProviderServer.java
 * in a child JVM and waits for it, then builds and resumes MainActivity. The RecordingWebView
 * shadow logs every loadUrl call, so tests see what the app sends to the page as javascript: URLs.
 * bridge() returns the object the activity registered as PelbevikApp. Tests write files under ROOT
 * for the server to serve and poll for results with waitFor.
 */
package com.pelbevik.tv.moovitv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the provider-server stand-in (stubs/) on the port the JVM's proxy settings name, with its
 * files in target/stub-root, and MainActivity under Robolectric; records every URL the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    /**
     * Integer.getInteger returns null when the property is unset, and unboxing that null fails
     * class initialisation. The tests therefore need http.proxyPort set.
     */
    static final int PORT = Integer.getInteger("http.proxyPort");
    static final File ROOT = new File("target/stub-root");
    static final File UPDATES = new File(ROOT, "android_tv/pelbevikSigned");

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Every call is kept in order, duplicates included; waitForUrl and the tests' last-URL
            // checks read this list.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        UPDATES.mkdirs();
        // A server already listening, for example one started by an earlier test in the same JVM,
        // is reused. The shutdown hook stops a server started here when the JVM exits.
        if (!serverAnswers()) {
            String java = System.getProperty("java.home") + "/bin/java";
            final Process server = new ProcessBuilder(java, "stubs/ProviderServer.java", "" + PORT, ROOT.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The wait gives up after 60 s even if the server never answers, and setup then
            // continues without failing.
            long end = System.currentTimeMillis() + 60000;
            while (!serverAnswers() && System.currentTimeMillis() < end) Thread.sleep(100);
        }
        // setup() runs create, start and resume, so the activity is resumed when the test body
        // starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void pauseApp() {
        // Only a resumed activity is paused, so a test that has already paused it does not cause a
        // second pause.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
    }

    static boolean serverAnswers() {
        try (Socket socket = new Socket()) {
            // A TCP connect with a 200 ms timeout shows only that something listens on the port,
            // not what it is.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    List<String> urls() {
        return ((RecordingWebView) Shadow.extract(activity.mWebView)).urls;
    }

    PelbevikJavaInterface bridge() {
        return (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
    }

    // Runs the main looper until the condition holds; network and timers run on real time
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Posted tasks, such as Volley answers, run only when the main looper is idled here.
            // The condition is checked right after each pass, and the test fails after 15 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    void waitForUrl(final String url) throws InterruptedException {
        waitFor(url, () -> urls().contains(url));
    }
}
