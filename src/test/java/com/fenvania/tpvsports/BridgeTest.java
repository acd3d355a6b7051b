/*
 * Calls the WebAppInterface that Main adds to the WebView under the name Android, as page
 * JavaScript would. It checks the effects on token storage, preferences, dialogs, toasts, cookies
 * and page loads. The PortalServer rule points the portal address at a test server, so the
 * biometric-activation request can be read back from its queue. The first test depends on its step
 * order: the offer dialog appears only on the first login, later logins reuse the saved state, and
 * a failed login clears it.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends LaunchedApp {
    @Rule
    public final PortalServer portal = new PortalServer();

    /**
     * Launches Main and fetches the object it added with addJavascriptInterface under the name
     * Android.
     */
    WebAppInterface bridge() throws Exception {
        launch();
        return (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    /**
     * Each accepted login sends one POST to the portal's API, with the device id as the bearer
     * token and as the JSON id; take() waits up to 10 s for it.
     */
    void assertActivationSent() throws Exception {
        PortalServer.Request request = portal.take();
        assertEquals("POST /api.aspx?action=activar_biometria", request.method + " " + request.uri);
        assertEquals("Bearer " + DEVICE_ID, request.authorization);
        assertEquals("{\"id\": \"" + DEVICE_ID + "\"}", request.body);
    }

    @Test
    public void aLoginOffersBiometricsThenKeepsTheTokenEncrypted() throws Exception {
        WebAppInterface bridge = bridge();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bridge.onLoginSuccess("token-1");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialogbiotitle), shadowOf(offer).getTitle());
        // Nothing is stored until the user answers the offer.
        assertNull(TokenManager.getStoredToken(app));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("token-1", TokenManager.getStoredToken(app));
        // The token is kept in secure_prefs only in a form that does not contain its plain text.
        assertFalse(app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString().contains("token-1"));
        assertTrue(prefs.getBoolean("biometria_activada", false));
        assertActivationSent();

        // With biometrics already on, a second login shows no new dialog, because the latest is
        // still the first offer. It replaces the token and sends the activation again.
        bridge.onLoginSuccess("token-2");
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("token-2", TokenManager.getStoredToken(app));
        assertActivationSent();

        // A failed login removes the token and turns the preference off; setToken then stores a
        // token directly.
        bridge.onLoginFailed();
        assertNull(TokenManager.getStoredToken(app));
        assertFalse(prefs.getBoolean("biometria_activada", true));
        bridge.setToken("token-3");
        assertEquals("token-3", TokenManager.getStoredToken(app));
    }

    @Test
    public void pageHelpersReopenTheSessionSaveCookiesAndShowToasts() throws Exception {
        WebAppInterface bridge = bridge();
        // The message is shown as a toast. The login page, with platform, id and the English
        // language name, is loaded only once idle() runs the posted work.
        bridge.reOpenSession("Sessió caducada");
        assertEquals("Sessió caducada", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(portal.url + "Acces.aspx?platform=android&id=" + DEVICE_ID + "&lang=English", loaded());

        bridge.saveCookie("recorda=1");
        idle();
        // The cookie is recorded against the portal's scheme and host, without the port, with
        // Path=/ and a fixed Max-Age.
        String origin = "http://" + Uri.parse(portal.url).getHost();
        assertTrue(RecordingCookieManager.calls.contains(origin + " recorda=1; Path=/; Max-Age=31536000"));

        bridge.showToast("Desat");
        assertEquals("Desat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationEnterNeedsThePermissionAndTheGps() throws Exception {
        WebAppInterface bridge = bridge();
        // Without the location permission, the bridge toasts and requests fine location instead of
        // loading anything.
        bridge.LocationEnter("Entrada.aspx?sessio=4");
        assertEquals(main.getString(R.string.nopermissionlocation), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With DeviceLocationSettings in the config, provider checks through Settings.Secure also
        // read this disabled GPS state.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge.LocationEnter("Entrada.aspx?sessio=4");
        assertEquals(main.getString(R.string.gpsoff), ShadowToast.getTextOfLatestToast());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(41.5);
        last.setLongitude(2.1);
        // With a last known GPS fix, the target page loads with the device parameters, then
        // lat=41.5 and lon=2.1, appended after its own query.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        bridge.LocationEnter("Entrada.aspx?sessio=4");
        idle();
        assertEquals(portal.url + "Entrada.aspx?sessio=4&platform=android&id=" + DEVICE_ID
                + "&lang=English&lat=41.5&lon=2.1", loaded());
    }
}
