package com.fenvania.tpvsports;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;

/**
 * Handles each incoming push message by reading "Assumpte", "Missatgeiddata" and "Missatgeid" from
 * the data map and recording them in the private "MissatgeSimple" preferences. It then either
 * hands the text to a dialog on Main.activity, when this app's process is in the foreground, or
 * posts a system notification. A "Missatgeid" of the form a-b-c counts as structured: it forces
 * notification id 1 and type "1", and it routes to the action dialog. A counter kept under
 * "MissatgeSinId" travels from saving to the dialogs.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private SharedPreferences sharedPreferences;

    private boolean isStructuredId(String id) {
        // Matches exactly three non-empty, hyphen-free segments joined by two hyphens: "a-b-c"
        // matches, while "a-b", "a-b-c-d" and "a--c" do not; null gives false.
        return id != null && id.matches("[^-]+-[^-]+-[^-]+");
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Preferences are opened again for each message, before saveMessageData reads this field.
        sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);

        Integer MissatgeSinId = 0;
        java.util.Map<String, String> data = remoteMessage.getData(); // todos los datos

        // Missing keys fall back to "" or "0"; an id of "0" marks a message without an id.
        String Assumpte = data.getOrDefault("Assumpte", "");
        String sMissatgeiddata = data.getOrDefault("Missatgeiddata", "0");
        String sMissatgeid = data.getOrDefault("Missatgeid", "0");

        // Any id other than "0" gets a random value in 1..20000, and "0" gives -1, which
        // saveMessageData treats as an id-less message.
        int notificationId = parseNotificationId(sMissatgeid);

        // Structured ids override both the random notification id and the stored type, so every
        // such message reuses notification id 1 and is saved as type "1".
        if (isStructuredId(sMissatgeid)) {
            notificationId = 1;
            sMissatgeiddata = "1";
        }

        // Saving happens before the payload checks, so the type is stored even when no dialog or
        // notification follows.
        MissatgeSinId = saveMessageData(Assumpte, sMissatgeiddata, sMissatgeid, notificationId);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow();
            mostrarNotificacion(Assumpte, notificationId, sMissatgeid,MissatgeSinId);
        }
        else {

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Assumpte = remoteMessage.getNotification().getBody();

                mostrarNotificacion(Assumpte, notificationId, sMissatgeid, MissatgeSinId);
            }

        }
    }


    /**
     * A new Random on each call gives 1..20000 for any id but "0"; the id text itself is never
     * parsed as a number.
     */
    private int parseNotificationId(String messageId) {
        int id;
        if (!messageId.equals("0")) {
            Random rand = new Random();
            id = rand.nextInt(20000) + 1;
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Writes the message type unconditionally. For a non-empty subject it then takes one of two
     * paths: an id-less message (notificationId <= 0) is stored as a numbered entry under
     * "Assumpte<n>" and "Timestamp<n>", with n saved in "MissatgeSinId", while a message with an
     * id stores that id under "Missatgeid" and a time under "Timestamp<id>". It returns the stored
     * counter plus one in every case, so a stored 4 returns 5 even when nothing is written under
     * 5.
     */
    private int saveMessageData(String assumpte, String missatgeiddata, String sMissatgeid, int notificationId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("MissatgeTipus", missatgeiddata);

        boolean isAssumpteEmpty = assumpte.isEmpty();
        Integer missatgeSinId = sharedPreferences.getInt("MissatgeSinId", 0);
        missatgeSinId += 1;

        // Only the -1 from parseNotificationId reaches this branch; the random value drawn here
        // goes to the parameter alone, so the caller's id is unchanged.
        if (notificationId <= 0) {
            Random rand = new Random();
            notificationId = rand.nextInt(20000);

            if (!isAssumpteEmpty) {
                editor.putInt("MissatgeSinId", missatgeSinId);
                editor.putString("Assumpte" + missatgeSinId.toString(), assumpte);
                editor.putString("extras", "on");
                editor.putString("sinId", "true");
                editor.putLong("Timestamp" + missatgeSinId.toString(), System.currentTimeMillis()).apply();
            }
        } else {
            if (!isAssumpteEmpty) {
                editor.putString("Missatgeid", sMissatgeid);
                editor.putString("conId", "true");
                editor.putString("extras", "on");
                editor.putLong("Timestamp" + sMissatgeid, System.currentTimeMillis()).apply();
            }
        }

        // This apply is what commits the type when the subject is empty and neither branch has
        // applied the editor.
        editor.apply();
        return missatgeSinId;
    }

    /**
     * In the foreground, structured ids go to the action dialog together with the id and the rest
     * go to the plain dialog, and nothing is shown when Main.activity is null; in the background a
     * system notification is posted under the given id.
     */
    private void mostrarNotificacion(String assumpte, int notificationId,String sMissatgeid,int missatgeSinId) {
        //Se ha recibido algún mensaje
        if (appEstaEnPrimerPlano(this)) {
            if (Main.activity != null) {

                if (isStructuredId(sMissatgeid)) {
                    Main.activity.mostrarDialogoConAccion(assumpte, sMissatgeid,missatgeSinId);
                } else {
                    Main.activity.mostrarDialogoNotificacion(assumpte,missatgeSinId);
                }

            }
        }
        else
            sendNotification(assumpte,notificationId);
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * True only when a running process named after this package has foreground importance; a null
     * process list counts as not in the foreground.
     */
    private boolean appEstaEnPrimerPlano(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procesos = activityManager.getRunningAppProcesses();
        if (procesos == null) return false;

        for (ActivityManager.RunningAppProcessInfo proceso : procesos) {
            if (proceso.processName.equals(context.getPackageName()) &&
                    proceso.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody,int notificationId) {

        // Tapping opens Main, and CLEAR_TOP reuses an existing Main on the back stack by closing
        // the activities above it.
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern lists off/on times in ms: wait 0, vibrate 1000, then zero-length
        // steps; the lights blink blue, 300 ms on and 100 ms off. On Android 8.0 and later the
        // channel's settings take the place of these.
        NotificationCompat.Builder notificationBuilder =
               new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                       .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[] { 0, 1000, 0, 0, 0 })
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 300, 100);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel description");
            notificationManager.createNotificationChannel(channel);
        }

        // Posting again with an id already shown replaces that notification, which is what happens
        // with the id 1 used for structured messages.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
