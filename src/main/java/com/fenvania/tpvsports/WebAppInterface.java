/*
 * Exposes methods that JavaScript in the app's WebView calls through @JavascriptInterface. They
 * run on a WebView background thread, so changes to Main.webView are posted to the UI thread.
 * Login results drive TokenManager: a success saves the token and tells the server that the device
 * enabled biometrics, with a dialog asking first until the "biometria_activada" flag is set, and a
 * failure deletes the token and clears that flag. Other calls load session or location URLs built
 * from Main.MobileUrl, the ANDROID_ID and the display language, set a year-long cookie, or show
 * toasts.
 */
package com.fenvania.tpvsports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Instantiate the interface and set the context
 */
public class WebAppInterface  {
	/**
	 * Must be an Activity, because reOpenSession and LocationEnter cast it and onLoginSuccess
	 * builds a dialog on it.
	 */
	Context mContext;

	WebAppInterface(Context c) {
		mContext = c;
	}

	@JavascriptInterface
	public void onLoginSuccess(String token) {
		// The dialog's yes button sets this flag and onLoginFailed clears it, so declining leaves
		// it false and the question comes back on the next successful login.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean preguntado = prefs.getBoolean("biometria_activada", false);

		if (!preguntado) {
			new AlertDialog.Builder(mContext)
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(mContext.getResources().getString(R.string.dialogbiotitle))
					.setMessage(mContext.getResources().getString(R.string.dialogbiocontent))
					.setPositiveButton(mContext.getResources().getString(R.string.si), (dialog, which) -> {
						TokenManager.saveToken(mContext, token);

						// Guardar opción como usada
						prefs.edit().putBoolean("biometria_activada", true).apply();

						// Notificar al backend
						String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						// The request runs on its own thread and its result is ignored, so the
						// saved token stays even when the server call fails.
						notificarServidorQueActivaBiometria(mContext,deviceId);

					})
					.setNegativeButton(mContext.getResources().getString(R.string.no), null)
					.show();
		} else {
			// Ya se preguntó antes, guarda el token automáticamente
			TokenManager.saveToken(mContext, token);
			TokenManager.getStoredToken(mContext);

			String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			notificarServidorQueActivaBiometria(mContext,deviceId);
		}
	}
	@JavascriptInterface
	public void onLoginFailed() {
		TokenManager.deleteToken(mContext);
		// También puedes limpiar el flag para que vuelva a preguntar en el próximo login
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putBoolean("biometria_activada", false).apply();
	}
	@JavascriptInterface
	public void setToken(String token) {
		TokenManager.saveToken(mContext, token);
	}

	@JavascriptInterface
	public void reOpenSession(final String message)
	{
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

		String android_id = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// getDisplayLanguage gives a language name in the device's language, such as "English" or
		// "español", not a code like "en".
		String url = Main.MobileUrl + "Acces.aspx?platform=android&id="+android_id + "&lang="+Locale.getDefault().getDisplayLanguage();

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Main.webView.loadUrl(url);
			}
		});

	}
	@JavascriptInterface
	public void saveCookie(String cookie)
	{
		// The WebView must be read on the UI thread, hence post; the cookie is scoped to the
		// scheme and host of the page shown at that moment, and nothing is set while no page is
		// loaded.
		Main.webView.post(() -> {
			String currentUrl = Main.webView.getUrl();
			if (currentUrl == null) return;

			Uri uri = Uri.parse(currentUrl);
			String domain = uri.getScheme() + "://" + uri.getHost();

			// Max-Age is 60*60*24*365 = 31536000 seconds, one 365-day year.
			String cookieWithPath = cookie + "; Path=/; Max-Age=" + (60*60*24*365);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(domain, cookieWithPath);
			// flush writes the cookie store to disk, so the cookie survives an app restart.
			cookieManager.flush();

			Log.d("WebAppInterface", "Set cookie for domain: " + domain + " → " + cookieWithPath);
		});
	}
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	@JavascriptInterface
	public void LocationEnter(String url) {

			// Without fine-location permission the user is told, the permission is requested on
			// Main.activity with request code 0, and no URL is loaded.
			if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (!DisplayGpsStatus()) {
					Toast.makeText(mContext, R.string.gpsoff, Toast.LENGTH_SHORT).show();
					return;
				}
				// The listener and manager are created once and kept in Main's static fields, with
				// GPS updates requested at a 1000 ms minimum interval and a 1 m minimum distance.
				if (Main.locationListener == null) {
					Main.locationListener = new MyLocationListener();
					Main.locationManager = (LocationManager) Main.mContext
							.getSystemService(Context.LOCATION_SERVICE);
					Main.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000, 1, Main.locationListener);
				}
				// Before any fix the listener's marker is empty, so the last known GPS fix is
				// passed through onLocationChanged; with no such fix, lat and lon keep whatever
				// they hold, 0.0 by default.
				if (MyLocationListener.lastPositionByProvider.isEmpty()) { // Aún sin posición: usar la última conocida
					Location last = Main.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (last != null) Main.locationListener.onLocationChanged(last);
				}

				String android_id = Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				// The given url is appended straight to Main.MobileUrl and then followed by
				// "&platform=...", so it must already carry its own query string.
				url = Main.MobileUrl + url + "&platform=android&id=" + android_id + "&lang=" + Locale.getDefault().getDisplayLanguage() + "&lat=" + MyLocationListener.lat + "&lon=" + MyLocationListener.lon;
				// A copy is needed because url is reassigned, and the Runnable may capture only
				// effectively final locals.
				String finalUrl = url;
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Main.webView.loadUrl(finalUrl);

					}
				});

			} else {
				Toast.makeText(mContext, R.string.nopermissionlocation, Toast.LENGTH_SHORT).show();
				ActivityCompat.requestPermissions(Main.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						0);
			}

    }

    /**
     * Checking gps status
     */

	private Boolean DisplayGpsStatus() {
		ContentResolver contentResolver = Main.mContext
				.getContentResolver();
		boolean gpsStatus = Settings.Secure
				.isLocationProviderEnabled(contentResolver,
						LocationManager.GPS_PROVIDER);
		if (gpsStatus) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * On a new thread, POSTs {"id": deviceId} to the activar_biometria action under R.string.url,
	 * sending the device id as the bearer value; reading the response code completes the exchange,
	 * and any error is only printed.
	 */
	private void notificarServidorQueActivaBiometria(Context context,String deviceId) {
		new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				String apiUrl = context.getString(R.string.url) + "api.aspx?action=activar_biometria";
				URL url = new URL(apiUrl);

				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Authorization", "Bearer " + deviceId);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setDoOutput(true);

				// JSON enviado al servidor
				String jsonBody = "{\"id\": \"" + deviceId + "\"}";
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(jsonBody.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();

				conn.getResponseCode();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Disconnects whether or not the request succeeded.
				if (conn != null) conn.disconnect();
			}
		}).start();
	}

}
