/*
 * Answers any broadcast by starting Main with a fixed "url" extra; NEW_TASK is needed because a
 * receiver's context is not an activity.
 */
package com.fenvania.tpvsports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String url = "https://www.portal.example";
        Intent mainIntent = new Intent(context, Main.class);
        mainIntent.putExtra("url", url);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }
}
