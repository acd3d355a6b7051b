/*
 * Follows a cold start from the splash to the visible portal in one pass. start() creates Main,
 * and the test checks the fading logo, waits for the GIF to load and sees the WebView still
 * hidden. finishFirstPage() then ends the first page, and the splash gives way to the WebView.
 * Along the way the test checks Firebase initialisation, expiry of the two session cookies, the
 * JSON body of the login POST and that debugging is off. It also checks that a status-bar inset
 * becomes top padding on the root view.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends LaunchedApp {

    @Test
    public void splashThenLoginPostThenPortal() throws Exception {
        start();
        ImageView logo = main.findViewById(R.id.imageView);
        assertTrue(shadowOf(logo).getAnimations().get(0) instanceof AlphaAnimation);
        ImageView gif = main.findViewById(R.id.gifView);
        // The GIF drawable is set asynchronously, so the looper is run until it appears.
        idleUntil(() -> gif.getDrawable() != null);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        assertEquals(View.INVISIBLE, web.getVisibility());

        finishFirstPage();
        assertEquals(10, ((ProgressBar) main.findViewById(R.id.progressBar1)).getProgress());
        assertFalse(FirebaseApp.getApps(main).isEmpty());
        // Both session cookies are expired with an empty value and a past date; each recorded call
        // is the origin, a space, then the cookie string.
        String expired = "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/";
        assertTrue(RecordingCookieManager.calls.contains("https://www.portal.example .ASPXAUTH" + expired));
        assertTrue(RecordingCookieManager.calls.contains("https://www.portal.example ASP.NET_SessionId" + expired));

        assertEquals("https://www.portal.example/Acces.aspx?action=login", PostRecordingWebView.postedUrl);
        JSONObject body = new JSONObject(PostRecordingWebView.postedBody);
        assertEquals("1", body.getString("persoid"));
        assertEquals("android", body.getString("platform"));
        assertEquals(DEVICE_ID, body.getString("id"));
        assertEquals("en-US", body.getString("lang"));
        assertEquals("50", body.getString("vercode"));
        // biotype is 0 because this test set up no stored token or fingerprint feature.
        assertEquals("0", body.getString("biotype"));

        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(PostRecordingWebView.debugging);
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, gif.getVisibility());

        FrameLayout root = main.findViewById(R.id.root_view);
        // A 42 px top status-bar inset dispatched to the root view must come back as 42 px of top
        // padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 42, 0, 0)).build());
        assertEquals(42, root.getPaddingTop());
    }
}
