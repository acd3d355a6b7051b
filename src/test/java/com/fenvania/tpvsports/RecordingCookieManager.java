/*
 * Makes every CookieManager.getInstance() under Robolectric return one shared RoboCookieManager
 * that logs each setCookie as "url value" before storing it, so tests can read the cookies the app
 * set even when the store keeps none.
 */
package com.fenvania.tpvsports;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's cookie store drops an already expired Set-Cookie: this one also keeps each call ("url value"). */
@Implements(CookieManager.class)
public class RecordingCookieManager extends ShadowCookieManager {
    /**
     * Static and never cleared here, so it gathers calls from every user of getInstance in the
     * same run.
     */
    static final List<String> calls = new ArrayList<>();
    private static final RoboCookieManager manager = new RoboCookieManager() {
        @Override
        public void setCookie(String url, String value) {
            calls.add(url + " " + value);
            super.setCookie(url, value);
        }
    };

    @Implementation
    protected static CookieManager getInstance() {
        return manager;
    }
}
