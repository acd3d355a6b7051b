/*
 * Drives Main's WebViewClient callbacks directly. A load error starts ErrorPage, whose button goes
 * back to Main. A finished page gets the device id written into its hidden field, while Error.aspx
 * is replaced by the login page.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageEventsTest extends LaunchedApp {

    @Test
    public void aLoadErrorOpensTheErrorScreenWhoseButtonReturnsToMain() throws Exception {
        launch();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PortalLinksTest.PORTAL);
        Intent error = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorPage.class.getName(), error.getComponent().getClassName());

        // Built from the intent Main started, so ErrorPage is set up the way Main asked.
        ErrorPage page = Robolectric.buildActivity(ErrorPage.class, error).setup().get();
        assertEquals(page.getString(R.string.error_connexio), ((TextView) page.findViewById(R.id.textView1)).getText().toString());
        page.findViewById(R.id.button5).performClick();
        assertEquals(Main.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedPagesGetTheDeviceIdAndTheErrorPageGoesHome() throws Exception {
        launch();
        shadowOf(web).getWebViewClient().onPageFinished(web, PortalLinksTest.PORTAL + "Inici.aspx");
        // The id is written through a javascript: load, so loaded() returns that script instead of
        // a page URL.
        assertEquals("javascript:var useless = document.getElementById('HiddenDeviceid').value ='" + DEVICE_ID + "';", loaded());
        shadowOf(web).getWebViewClient().onPageFinished(web, PortalLinksTest.PORTAL + "Error.aspx?codi=500");
        assertEquals(PortalLinksTest.PORTAL + "Acces.aspx" + PortalLinksTest.ID_URL, loaded());
    }
}
