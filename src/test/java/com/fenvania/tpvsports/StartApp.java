/*
 * Runs Main's real start under Robolectric and prints what it produced instead of asserting: the
 * logo and loading GIF, whether Firebase initialised, the cookies and login POST the recording
 * shadows captured, and the progress and WebView visibility once the first page finishes.
 */
package com.fenvania.tpvsports;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.FirebaseApp;

import org.junit.Test;

/** The app's start under Robolectric (not a test): `mvn -B -q test -Dtest=StartApp`. */
public class StartApp extends LaunchedApp {

    @Test
    public void launchMain() throws Exception {
        start();
        ImageView gif = main.findViewById(R.id.gifView);
        // Idles until the GIF view has a drawable, so the print below does not show null for the
        // GIF.
        idleUntil(() -> gif.getDrawable() != null);
        System.out.println("Main started: layout launch, logo " + ((ImageView) main.findViewById(R.id.imageView)).getDrawable()
                + ", loading GIF " + gif.getDrawable());
        System.out.println("FirebaseApp initialised: " + !FirebaseApp.getApps(main).isEmpty());
        System.out.println("Cookies set: " + RecordingCookieManager.calls);
        // Shows "null null" if no postUrl call happened before this point.
        System.out.println("Login POST " + PostRecordingWebView.postedUrl + " " + PostRecordingWebView.postedBody);
        finishFirstPage();
        System.out.println("Page finished: progress " + ((ProgressBar) main.findViewById(R.id.progressBar1)).getProgress()
                + "/10, WebView shown: " + web.isShown());
    }
}
