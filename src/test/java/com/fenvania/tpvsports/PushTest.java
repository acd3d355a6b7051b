/*
 * Exercises the app's push-message paths under Robolectric: the notification-permission prompt,
 * posting the push token to a local PortalServer, showing messages as dialogs while Main is in
 * front, and notifying in the background, then replaying stored messages on resume. Messages go
 * straight into a created MyFirebaseMessagingService instead of through Firebase. Each step is
 * followed by idle() so that work posted to the main looper runs before the assertions.
 * inBackground swaps the process list that the ActivityManager shadow reports, marking the app's
 * own process as cached or foreground.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

public class PushTest extends LaunchedApp {
    /**
     * JUnit runs this rule around each test, so every test gets its own PortalServer and base url.
     */
    @Rule
    public final PortalServer portal = new PortalServer();

    /**
     * Built and created once per test instance; nothing binds it to Main, so tests call
     * onMessageReceived on it directly.
     */
    final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * Sends a data-only message with the subject under "Assumpte" and the id under "Missatgeid",
     * then idles so any dialog or notification it posts exists before the caller asserts.
     */
    void receive(String subject, String id) {
        service.onMessageReceived(new RemoteMessage.Builder("tpvsports@fcm.googleapis.com")
                .addData("Assumpte", subject).addData("Missatgeid", id).build());
        idle();
    }

    void inBackground(boolean background) {
        // The singleton list replaces every process the shadow knew, so only this app's process is
        // reported, with CACHED for background and FOREGROUND otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void withoutThePermissionMainAsksToOpenTheNotificationSettings() throws Exception {
        // Denied before launch() so Main starts without the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialognotificationstitle), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity pops the oldest started intent, which must be the settings screen
        // for this package.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void theSendTokenPagePostsThePushTokenToThePortal() throws Exception {
        launch();
        // Set after launch but before the SendToken page loads, so the token the test expects in
        // the POST is this one.
        main.regid = "fcm-token-1";
        web.loadUrl(portal.url + "SendToken.aspx");
        // Back must not be consumed (false), and the WebView is expected to end on Acces.aspx for
        // persoid 1, the same persoid the JSON body carries.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(loaded().startsWith(portal.url + "Acces.aspx?persoid=1"));
        // take() returns the request the portal recorded; the body must be JSON with token, the
        // device id from LaunchedApp, and persoid as a string.
        PortalServer.Request request = portal.take();
        assertEquals("POST /api.aspx?action=sendregid", request.method + " " + request.uri);
        JSONObject body = new JSONObject(request.body);
        assertEquals("fcm-token-1", body.getString("token"));
        assertEquals(DEVICE_ID, body.getString("id"));
        assertEquals("1", body.getString("persoid"));
    }

    @Test
    public void inFrontAMessageShowsADialogThatOpensIt() throws Exception {
        launch();
        Bundle onlyNotification = new Bundle();
        // "gcm.n.e" and "gcm.n.body" are keys RemoteMessage reads as a notification payload, so
        // this message has a notification body and no data; its body must become the dialog's
        // message.
        onlyNotification.putString("gcm.n.e", "1");
        onlyNotification.putString("gcm.n.body", "Partit ajornat");
        service.onMessageReceived(new RemoteMessage(onlyNotification));
        idle();
        assertEquals("Partit ajornat", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The id "15-7-230" is expected to split into comid=15, escola=7 and userid=230 in the
        // page the positive button opens.
        receive("Nova convocatòria", "15-7-230");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notificacio_de), shadowOf(dialog).getTitle());
        assertEquals("Nova convocatòria", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(portal.url + "missatges1.aspx?comid=15&escola=7&userid=230", loaded());
    }

    @Test
    public void inTheBackgroundMessagesNotifyThenShowOnResumeUnlessTooOld() throws Exception {
        launch();
        // Pausing and then marking the process cached makes the next message arrive with Main not
        // in front, so a notification is expected instead of a dialog.
        controller.pause();
        inBackground(true);
        receive("Reunió de pares", "0");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Reunió de pares", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        long monthAgo = System.currentTimeMillis() - Duration.ofDays(31).toMillis();
        // Back-dating Timestamp1 by 31 days makes the first stored message ("Reunió de pares")
        // count as too old: the loop below checks that it is never shown, while the two messages
        // received after it are.
        app.getSharedPreferences("MissatgeSimple", Context.MODE_PRIVATE).edit().putLong("Timestamp1", monthAgo).commit();
        receive("Entrenament", "0");
        receive("Partit", "0");
        inBackground(false);
        // ShadowDialog keeps every dialog shown so far, so this count lets the test require
        // exactly two new ones, the second appearing only after the first's positive button.
        int shownBefore = ShadowDialog.getShownDialogs().size();
        controller.resume();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Entrenament", shadowOf(first).getMessage());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Partit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(shownBefore + 2, ShadowDialog.getShownDialogs().size());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("Reunió de pares".equals(shadowOf((AlertDialog) shown).getMessage()));
        }
    }

    @Test
    public void theNotificationBroadcastOpensMainWithThePortal() {
        // An explicit broadcast with no activity running, so the started intent is read from the
        // application and must carry FLAG_ACTIVITY_NEW_TASK, which Android requires when starting
        // an activity from a non-activity context.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.portal.example", opened.getStringExtra("url"));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
