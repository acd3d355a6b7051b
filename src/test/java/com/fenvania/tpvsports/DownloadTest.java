/*
 * Feeds one download straight to the DownloadListener that Main set on the WebView, then checks
 * the single request queued with DownloadManager. The request has the same URL and the WebView's
 * cookie for that URL as a Cookie header. Its destination is under Download, named from the
 * Content-Disposition filename, and a toast is shown.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends LaunchedApp {

    @Test
    public void aDownloadIsQueuedUnderItsGuessedName() throws Exception {
        launch();
        String url = PortalLinksTest.PORTAL + "Descarrega.ashx?doc=12";
        // Set before the download starts, so Main can copy it into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "ASP.NET_SessionId=s1");
        shadowOf(web).getDownloadListener().onDownloadStart(url, "WebView",
                "attachment; filename=\"rebut-2026.pdf\"", "application/pdf", 2048);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "ASP.NET_SessionId=s1")));
        // Only the suffix is checked: the file name comes from the quoted filename in the
        // disposition header.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/rebut-2026.pdf"));
        assertEquals(main.getString(R.string.desarregantarxiu), ShadowToast.getTextOfLatestToast());
    }
}
