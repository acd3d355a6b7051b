package com.fenvania.tpvsports;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** ShadowWebView records loadUrl but not postUrl: this one keeps the last POST too. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    static String postedUrl;
    static String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData, StandardCharsets.UTF_8);
    }
}
