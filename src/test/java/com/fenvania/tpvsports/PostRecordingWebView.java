package com.fenvania.tpvsports;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** ShadowWebView records loadUrl but not postUrl nor remote debugging: this one keeps the last POST and debugging too. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    static String postedUrl;
    static String postedBody;
    static boolean debugging;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData, StandardCharsets.UTF_8);
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
