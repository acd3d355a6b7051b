/*
 * Base class for the Robolectric tests: it installs the shadows they share, sets the device id,
 * builds Main through its lifecycle and helps drive the WebView. Tests call launch(), or call
 * start() and then finishFirstPage() to look at the splash in between. start() resets the statics
 * in RecordingCookieManager, MyLocationListener and Main, so values from an earlier test cannot
 * leak in. The other helpers reach the WebView's client, the last loaded URL, the package manager
 * and the main looper.
 */
package com.fenvania.tpvsports;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStore;

/** Launches Main as Android does, then lets the splash end once the first page has finished. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostRecordingWebView.class, RecordingCookieManager.class, PortalServer.UrlResources.class,
        DeviceLocationSettings.class})
public abstract class LaunchedApp {
    // Written as Settings.Secure.ANDROID_ID in start(); tests expect it back in URLs, POST bodies
    // and headers.
    static final String DEVICE_ID = "a1b2c3d4e5f60718";

    static {
        // Runs once when the class loads, before any test builds Main.
        AndroidKeyStore.install();
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> controller;
    Main main;
    WebView web;

    @Before
    public void allowNotifications() {
        // Granted before every test, so the notification permission is already held when Main
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    void launch() throws InterruptedException {
        start();
        finishFirstPage();
    }

    void start() {
        RecordingCookieManager.calls.clear();
        MyLocationListener.lat = MyLocationListener.lon = 0;
        MyLocationListener.lastPositionByProvider = "";
        Main.locationListener = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // setup() runs create, start, resume and visible, as a real launch would.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        web = main.findViewById(R.id.webView);
    }

    void finishFirstPage() throws InterruptedException {
        // Reuses the URL of the last POST as the finished page, which is what ends the splash,
        // then runs the looper until Main shows the WebView.
        shadowOf(web).getWebViewClient().onPageFinished(web, PostRecordingWebView.postedUrl);
        idleUntil(() -> web.getVisibility() == View.VISIBLE);
    }

    /** The portal asks the WebView to open a link, as Chromium does. */
    boolean open(String url) {
        // Returns whether Main's client took over the URL; false lets the WebView load it itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Installs an app whose activity answers the filter. */
    void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Runs the main looper while background threads work, until the condition holds or 10 s pass. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once. A
        // timeout returns silently and leaves the caller's assertion to fail.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Sleeping gives background threads time to post their results before idle() runs
            // them.
            Thread.sleep(20);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
