package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PortalLinksTest extends LaunchedApp {
    /**
     * The portal address the app uses when no PortalServer rule is active.
     */
    static final String PORTAL = "https://www.portal.example/";
    /**
     * The query Main appends to portal pages; its persoid, vercode and biotype match what
     * LaunchTest sees in the login body.
     */
    static final String ID_URL = "?persoid=1&platform=android&id=" + DEVICE_ID + "&lang=en-US&vercode=50&biotype=0";

    @Test
    public void mobileCommandsLoadPortalPagesWithTheDeviceParameters() throws Exception {
        launch();
        // The page after $url= is put on the portal address with ID_URL; logout and home follow
        // the same rule.
        assertTrue(open("mobile://redirect$url=Inici.aspx"));
        assertEquals(PORTAL + "Inici.aspx" + ID_URL, loaded());
        assertTrue(open("mobile://logout$url=Sortida.aspx"));
        assertEquals(PORTAL + "Sortida.aspx" + ID_URL, loaded());
        assertTrue(open("mobile://home"));
        assertEquals(PORTAL + "Acces.aspx" + ID_URL, loaded());
        assertTrue(open("mobile://gps$url=Posicio.aspx?tipus=1"));
        // The gps command appends its own parameter set to the page's query: English as the
        // language name, no persoid or vercode, and lat/lon of 0.0 because start() reset
        // MyLocationListener.
        assertEquals(PORTAL + "Posicio.aspx?tipus=1&platform=android&id=" + DEVICE_ID + "&lang=English&lat=0.0&lon=0.0", loaded());

        assertTrue(open("mobile://openinbrowser$https://club.example/noticies"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("https://club.example/noticies"), browser.getData());
        // Browser links are pinned to one browser package.
        assertEquals("com.android.chrome", browser.getPackage());
        assertTrue(open("mobile://scannerText"));
        // scannerText is consumed but starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void linksGoToTheAppThatServesThem() throws Exception {
        launch();
        assertTrue(open("tel:+34930000000"));
        // With no dialer installed, the link is still consumed and a toast explains why.
        assertEquals("No hay aplicación para llamadas", ShadowToast.getTextOfLatestToast());
        install("com.example.dialer", filter(Intent.ACTION_DIAL, "tel"));
        assertTrue(open("tel:+34930000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());

        // mailto, portal pages and other hosts under the portal's domain are left to the WebView;
        // a ViewMissatges page also switches built-in zoom on.
        assertFalse(open("mailto:club@portal.example"));
        assertFalse(open(PORTAL + "Calendari.aspx"));
        assertFalse(open("https://fotos.portal.example/album"));
        assertFalse(web.getSettings().getBuiltInZoomControls());
        assertFalse(open(PORTAL + "ViewMissatges.aspx?id=3"));
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Hosts outside the portal's domain open in the browser.
        assertTrue(open("https://club.example/botiga"));
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("https://club.example/botiga"), external.getData());
        assertEquals("com.android.chrome", external.getPackage());

        install("com.example.browser", filter(Intent.ACTION_VIEW, "https"));
        // With the scanner package not installed, the started activity views the decoded
        // browser_fallback_url, which the installed browser can open.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end"));
        assertEquals(Uri.parse("https://scanner.example/"), shadowOf(main).getNextStartedActivity().getData());

        // Any other scheme toasts noappforlink until an app answers it; after that it opens with
        // the same URI.
        assertTrue(open("whatsapp://send?text=hola"));
        assertEquals(main.getString(R.string.noappforlink), ShadowToast.getTextOfLatestToast());
        install("com.example.chat", filter(Intent.ACTION_VIEW, "whatsapp"));
        assertTrue(open("whatsapp://send?text=hola"));
        assertEquals(Uri.parse("whatsapp://send?text=hola"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void fitxarWithTheGpsOffAsksForItAndManagesInstead() throws Exception {
        // The permission is held but GPS is off, so Main shows the GPS dialog and loads a
        // javascript: URL in place of the page.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertFalse(open(PORTAL + "Fitxar.aspx"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_gps), shadowOf(dialog).getTitle());
        assertTrue(loaded().startsWith("javascript:"));
        // The negative button loads Gestionar.aspx with persoid, vercode and the English language
        // name, but no biotype.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PORTAL + "Gestionar.aspx?persoid=1&platform=android&id=" + DEVICE_ID + "&lang=English&vercode=50", loaded());
    }

    /**
     * An intent filter with the default and browsable categories and one data scheme, for
     * install().
     */
    static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        return filter;
    }
}
