/*
 * Drives Main's back-key handling on the launched activity and checks three outcomes by page. A
 * payment page reloads the login page, another page steps back in the WebView history, and the
 * login page asks before closing the app.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackKeyTest extends LaunchedApp {
    static final String HOME = PortalLinksTest.PORTAL + "Acces.aspx" + PortalLinksTest.ID_URL;

    /**
     * Sends a single back key-down straight to Main.onKeyDown; the return value is whether Main
     * consumed the key.
     */
    boolean back() {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void paymentPagesGoHomeOtherPagesGoBack() throws Exception {
        launch();
        web.loadUrl(PortalLinksTest.PORTAL + "Pagaments.aspx?rebut=7");
        // The key is left unconsumed, yet Main has already loaded the home page with the device
        // parameters.
        assertFalse(back());
        assertEquals(HOME, loaded());

        web.loadUrl(PortalLinksTest.PORTAL + "Calendari.aspx");
        // Gives the WebView history so Main has somewhere to go back to.
        shadowOf(web).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void onTheLoginPageBackAsksToQuit() throws Exception {
        launch();
        web.loadUrl(HOME);
        assertTrue(back());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirmarsortir), shadowOf(dialog).getMessage());
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before finishing is checked.
        idle();
        assertTrue(main.isFinishing());
    }
}
