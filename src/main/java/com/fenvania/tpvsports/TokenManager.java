/*
 * Keeps one auth token under "auth_token" in an encrypted preferences file named "secure_prefs",
 * protected by an AES-256-GCM master key held in the Android Keystore. Each static method builds
 * the key and opens the file anew, so the methods share no in-memory state and only the file links
 * them. Reading and deleting swallow crypto and I/O failures, while saving wipes the file and
 * tries once more.
 */
package com.fenvania.tpvsports;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class TokenManager {

    public static String getStoredToken(Context context) {
        try {
            // The master key is created in the Keystore on first use and reused on later calls
            // under the library's default alias.
            MasterKey mainKeyAlias = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Key names are encrypted deterministically with AES-256-SIV, so the same name always
            // finds the same entry; values use AES-256-GCM.
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "secure_prefs",
                    mainKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );


            // Returns null both when no token was saved and when the key or file cannot be opened,
            // so callers cannot tell these cases apart.
            return sharedPreferences.getString("auth_token", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveToken(Context context, String token) {
        try {
            MasterKey mainKeyAlias = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "secure_prefs",
                    mainKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            sharedPreferences.edit()
                    .putString("auth_token", token)
                    .apply();

            Log.d("TokenManager", "Token guardado correctamente");

        } catch (GeneralSecurityException | IOException e) {
            Log.e("TokenManager", "Error al guardar token, posiblemente el KeyStore está dañado", e);

            // Intentar borrar el almacenamiento corrupto
            context.deleteSharedPreferences("secure_prefs");

            try {
                // Volver a generar las preferencias
                MasterKey mainKeyAlias = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        "secure_prefs",
                        mainKeyAlias,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                sharedPreferences.edit()
                        .putString("auth_token", token)
                        .apply();

                Log.d("TokenManager", "Token guardado tras regenerar preferencias");

            } catch (Exception ex) {
                Log.e("TokenManager", "Fallo también al regenerar prefs", ex);
            }
        }
    }

    public static void deleteToken(Context context) {
        try {
            MasterKey mainKeyAlias = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "secure_prefs",
                    mainKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Removing a key that is absent changes nothing.
            sharedPreferences.edit()
                    .remove("auth_token")
                    .apply();

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }
}
