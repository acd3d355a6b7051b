package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BiometricLoginTest extends LaunchedApp {
    @Rule
    public final PortalServer portal = new PortalServer();

    /**
     * Opens the link as the page would, then runs the looper until a prompt exists, since it may
     * not exist right after open returns.
     */
    void prompt() throws InterruptedException {
        assertTrue(open("mobile://biometric"));
        idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals(main.getString(R.string.biometriclogin), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    }

    @Test
    public void theStoredTokenLogsInAfterTheBiometricPrompt() throws Exception {
        TokenManager.saveToken(app, "bio-token");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("biometria_activada", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        launch();
        // Read right after launch, the login post already reports biotype 3; LaunchTest sees 0
        // without the token, flag and feature.
        assertEquals("3", new JSONObject(PostRecordingWebView.postedBody).getString("biotype"));

        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(portal.url + "Acces.aspx?action=biologin", PostRecordingWebView.postedUrl);
        JSONObject body = new JSONObject(PostRecordingWebView.postedBody);
        assertEquals("android", body.getString("platform"));
        assertEquals("bio-token", body.getString("biotoken"));
        assertEquals(DEVICE_ID, body.getString("id"));
    }

    @Test
    public void aCancelledPromptTellsThePortalAndNoTokenIsSaid() throws Exception {
        launch();
        prompt();
        // A cancel is reported to the portal by a real HTTP request with the device id and biotype
        // 0.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel·lat");
        idle();
        PortalServer.Request request = portal.take();
        assertEquals("POST /Acces.aspx?action=cancelbiologin", request.method + " " + request.uri);
        JSONObject body = new JSONObject(request.body);
        assertEquals(DEVICE_ID, body.getString("id"));
        assertEquals("0", body.getString("biotype"));

        // No token was saved in this test, so a successful second prompt ends in a toast instead
        // of a post.
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("Token no encontrado", ShadowToast.getTextOfLatestToast());
    }
}
