/*
 * Fetches the Firebase token off the main thread into the owning activity's regid; then on the
 * main thread, if non-empty, posts it to the server and stores it with the version code.
 */
package com.fenvania.tpvsports;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

class RegisterApp extends AsyncTask<String, Void, String> {
    final Main owner;

    RegisterApp(final Main activity) {
        this.owner = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        owner.regid = FirebaseInstanceId.getInstance().getToken();
        return "Device registered, registration ID=" + owner.regid;

    }

    @Override
    protected void onPostExecute(String result) {
        if (owner.regid != null && !owner.regid.isEmpty()) {
            owner.sendRegistrationIdToBackend();
            owner.storeRegistrationId(owner.getApplicationContext(), owner.regid);
        }
    }
}
