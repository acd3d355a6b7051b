/*
 * Hosts the app's web front end in a WebView whose base address comes from a string resource.
 * onCreate shows a launch screen, builds a query string with the device id, language, version and
 * biometric type, and posts the home page with that query turned into a JSON body; meanwhile a
 * worker thread moves a progress bar and then reveals the WebView. A WebViewClient routes each
 * navigation: custom mobile: links run in-app actions, off-domain links go to an external browser,
 * and other schemes go to system intents. Static fields (webView, activity, mContext, MobileUrl,
 * the location objects) expose shared state. The Firebase token is posted to the server, and
 * notification messages queued in the "MissatgeSimple" preferences are shown as chained dialogs on
 * resume.
 */
package com.fenvania.tpvsports;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Extends FragmentActivity because the BiometricPrompt constructor used in showBiometrics takes a
 * FragmentActivity as its host.
 */
public class Main extends FragmentActivity  {
    /**
     * Application context, set first in onCreate and read by getIdUrl, the GPS helpers, toasts and
     * the biometric callback; it stays null until onCreate has run.
     */
    public static Context mContext;
    String HomeUrl;

    private Executor executor;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    SharedPreferences sharedPreferences;
    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy; the gps
     * link branch and showGpsRequest call through it, so they depend on an instance being alive.
     */
    public static Main activity;
    public static final String EXTRA_MESSAGE = "message";

    private static final String PROPERTY_APP_VERSION = "appVersion";
    ProgressDialog progressDialog;

    String regid;
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Query string starting with "?" that identifies this device to the server; it is appended to
     * page names for redirects and logout, reused by sendRegistrationIdToBackend, and rebuilt by
     * getIdUrl or by the FITXAR cancel path.
     */
    String IdUrl ="";
    String id1="";
    /**
     * Stays true until the first page finishes loading; while it is true the progress thread keeps
     * looping instead of finishing.
     */
    Boolean first = true;
    int numtimer=0;
    static final String TAG = "TPVSports";

    /**
     * Server base address from R.string.url, to which page names such as "Acces.aspx" or
     * "api.aspx" are appended.
     */
    public static String MobileUrl;
    public static LocationListener locationListener;
    public static LocationManager locationManager =null;
    /**
     * Set from the GPS provider state by displayGpsStatus and by the GPS dialog buttons;
     * showGpsDialog opens only while it is false.
     */
    public Boolean gpsStatusDialog = false;

    public static WebView webView;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String SENDER_ID = "YOUR_FCM_SENDER_ID";
    /**
     * Fixed version text used by the query strings built in onCreate, in the FITXAR cancel path
     * and in onActivityResult, whereas getIdUrl reads the installed version code instead.
     */
    String vercode= "50";

    long downloadID;

    /**
     * Request code for the file chooser; onActivityResult compares against it to decide whether to
     * answer the pending file callback.
     */
    private static final int FILECHOOSER_RESULTCODE   = 1;
    private final static int FCR=1;
    /**
     * Pending WebView file-upload callback; the code answers it exactly once with results or null
     * and then clears it, and a new chooser first answers any older one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * MediaStore row created before the chooser opens so the camera can write there; it is handed
     * back as the result when the chooser returns no data.
     */
    private Uri mCameraPhotoUri;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * When true, the chooser asks for multiple selection and onActivityResult reads every ClipData
     * item.
     */
    private boolean multiple_files = true;
    private ProgressBar progress;
    /**
     * Created on the main thread in onCreate so the progress worker can post bar updates back to
     * the UI thread.
     */
    private Handler handler;

    /**
     * Builds the device query string. biotype is 0 unless biometrics are available, TokenManager
     * returns a stored token and the default preference "biometria_activada" is true; then
     * getBiometricType decides it. Example: id D, language tag ca-ES, version 52, fingerprint
     * sensor gives "?persoid=<codiescola>&platform=android&id=D&lang=ca-ES&vercode=52&biotype=3".
     * The language here is a BCP 47 tag, while other builders use the display language name.
     */
    private String getIdUrl() {
        boolean isBiometricAvailable = checkBiometricAvailable();
        int biometricType = 0; // Si no hay token guardado, biometricType es 0

        if (isBiometricAvailable) {
            String storedToken = TokenManager.getStoredToken(Main.mContext);
            // Verificar si el usuario ha optado por activar la autenticación biométrica
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Main.this);
            boolean isBiometricEnabled = sharedPreferences.getBoolean("biometria_activada", false);

            if (storedToken != null && isBiometricEnabled) {
                biometricType = getBiometricType(Main.mContext);
            }
        }

        String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Locale loc = Locale.getDefault();
        String idioma = loc.toLanguageTag();
        String vercode = String.valueOf(getAppVersionCode());

        return "?persoid=" + getString(R.string.codiescola) + "&platform=android&id=" + id + "&lang=" + idioma + "&vercode=" + vercode + "&biotype=" + biometricType;
    }


    /**
     * Returns 0 unless a BIOMETRIC_STRONG authenticator can be used, so a device with only weak
     * biometrics reports 0 here even though checkBiometricAvailable accepts it. Features are
     * tested in order fingerprint (3), face (1), iris (2), so a device with both fingerprint and
     * face reports 3.
     */
    private int getBiometricType(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            Log.d("Biometría", "Biometría no disponible o no configurada");
            return 0; // Usuario no tiene biometría configurada
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            Log.d("Biometría", "Biometría disponible: 3 - Huella digital");
            return 3; // Sensor de huella digital disponible
        } else if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            Log.d("Biometría", "Biometría disponible: 1 - Reconocimiento facial");
            return 1; // Reconocimiento facial disponible
        } else if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            Log.d("Biometría", "Biometría disponible: 2 - Reconocimiento de iris");
            return 2; // Sensor de iris disponible
        } else {
            Log.d("Biometría", "Biometría no disponible");
            return 0; // No hay biometría en este dispositivo
        }
    }




    /**
     * On API 28 and above the long version code is cast to int, keeping its low 32 bits; older
     * releases read versionCode. Returns -1 if the own package cannot be found.
     */
    public int getAppVersionCode() {
        PackageInfo packageInfo = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return (int) packageInfo.getLongVersionCode();
            } else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1 ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before getIdUrl and the WebView setup, which read Main.mContext.
        mContext = getApplicationContext();
        activity = Main.this;
        // Firebase is initialised here, before startProgress later calls CheckCloud for the
        // instance token.
        FirebaseApp.initializeApp(mContext);



        getIntent().getStringExtra("url");

        //Launcher
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested before setContentView because window features must be
        // set before the content view is installed.
        setContentView(R.layout.launch);

        final ImageView logoView =
                findViewById(R.id.imageView);
        logoView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.fadein));
        // Recuperar el valor almacenado
            sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
            // Marks the app as in the foreground with "No"; onPause writes "yes" under the same
            // key in the same preferences file.
            sharedPreferences.edit()
                    .putString("isBackground","No")
                    .apply();

        //Loading
        ImageView gifImageView = findViewById(R.id.gifView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.animacio_carrega)
                .into(gifImageView);

        // On API 33 and above, when notifications are not granted, a dialog sends the user to the
        // app's notification settings rather than showing a runtime permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            mostrarDialogoPermisoNotificaciones();
        }
        // Expires the ASP.NET session and auth cookies before the first page load, so the login
        // POST starts without an earlier session.
        clearSessionCookies(this);
        //Notifications
        if (getIntent().getExtras()!=null) {
            // Logs every extra of the launch intent, which is how notification payload keys can be
            // inspected.
            for (String key : getIntent().getExtras().keySet()) {
                Log.d(TAG, "Key: " + key + " Value: " + getIntent().getExtras().get(key));
            }
        }

        // The argument is ignored; every notification of this app is removed once it opens.
        cancelNotification("");

        // HomeUrl becomes MobileUrl + "Acces.aspx" + IdUrl and is reused by the home, error and
        // back-key paths for the rest of the activity's life.
        MobileUrl = getString(R.string.url);
        HomeUrl = MobileUrl + "Acces.aspx";
        id1 = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Locale loc = Locale.getDefault();
        String idioma =  loc.getDisplayLanguage().replace("ñ","n");
        IdUrl="?persoid="+ getString(R.string.codiescola) + "&platform=android&id=" + id1+ "&lang="+ idioma+"&vercode="+ vercode;

        // getIdUrl's result replaces the string built just above, so HomeUrl carries the language
        // tag, the installed version code and the biotype parameter.
        IdUrl = getIdUrl();
        HomeUrl += IdUrl;

        webView=findViewById(R.id.webView);
        // Remote debugging of page content is turned on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // JavaScript and DOM storage are enabled for the site, file access is disabled, and a
        // WebAppInterface is exposed to page scripts under the name "Android".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(Main.this), "Android");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Compatibility mode lets the WebView load some insecure subresources on secure pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);

                Context context = webView.getContext();
                PackageManager pm = context.getPackageManager();
                // The configured domain and the URL host are lowercased for a case-insensitive
                // match; host is null for URLs with no authority, such as tel: or mailto:.
                String server = context.getString(R.string.app_domain).toLowerCase();
                String host = Uri.parse(url).getHost();
                if (host != null) {
                    host = host.toLowerCase();
                }

                //Tel
                if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in and places no call,
                    // so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(pm) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "No hay aplicación para llamadas", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                //Urls Protocol Mobile: mobile://
                if (url.startsWith("mobile:")) {
                    String[] s = url.split("//");
                    String[] p1;

                    if (s.length > 1) {
                        p1 = s[1].split("\\$"); // Split por "$"
                    } else {
                        p1 = new String[0];  // Evita un array inválido
                    }

                    // A mobile: link whose command matches no branch here falls through to the
                    // checks below: it is not a network URL and not an installed package name, so
                    // it ends in the generic ACTION_VIEW intent.
                    if (p1.length > 0) {

                        // REDIRECT (Verifica que haya suficientes elementos)
                        if (p1[0].equals("redirect") && p1.length > 1) {
                            String redirectUrl = p1[1].substring(4);
                            // Loads the named page with the current IdUrl; a redirect part shorter
                            // than four characters would make substring throw.
                            webView.loadUrl(MobileUrl + redirectUrl + IdUrl);
                            return true;
                        }

                        // HOME
                        if (p1[0].equals("home")) {
                            // HomeUrl still carries the query string fixed in onCreate, not a
                            // rebuilt one.
                            webView.loadUrl(HomeUrl);
                            return true;
                        }

                        // LOGOUT (Verifica que haya suficientes elementos)
                        else if (p1[0].equals("logout") && p1.length > 1) {
                            String logoutUrl = p1[1].substring(4);
                            // IdUrl is rebuilt before the logout page loads, so biotype reflects
                            // the current token and preference state.
                            IdUrl = getIdUrl();
                            webView.loadUrl(MobileUrl + logoutUrl + IdUrl);
                            return true;
                        }

                        // OPEN IN BROWSER (Verifica que haya suficientes elementos)
                        else if (p1[0].equals("openinbrowser") && p1.length > 1 && s.length > 2) {
                            String browserUrl = p1[1] + "//" + s[2];

                            // Abre el enlace con Chrome específicamente
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("com.android.chrome"); // Usa Chrome si está disponible

                            try {
                                context.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException ex1) {
                                try {
                                    // Si Chrome no está instalado, usa Intent.createChooser para mostrar otros navegadores compatibles
                                    Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                                    openInBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    openInBrowser.setPackage(null);  // Elimina el paquete para permitir que otros navegadores lo manejen
                                    context.startActivity(Intent.createChooser(openInBrowser, getResources().getString(R.string.obriramb)));
                                } catch (android.content.ActivityNotFoundException ex2) {
                                    // Si no hay ningún navegador disponible, muestra un mensaje de error
                                    Toast.makeText(context, getResources().getString(R.string.nonavegador), Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        }

                        // GET GPS
                        else if (p1[0].equals("gps") && p1.length > 1) {
                            // Builds the GPS page address from the part after its first four
                            // characters plus device id, display language and the lat/lon static
                            // fields of MyLocationListener; those hold whatever that listener last
                            // stored, or their initial values if no fix arrived yet.
                            String gpsParams = p1[1].substring(4);
                            String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                            String idioma = Locale.getDefault().getDisplayLanguage();
                            String url2 = MobileUrl + gpsParams + "&platform=android&id=" + id + "&lang=" + idioma + "&lat=" + MyLocationListener.lat + "&lon=" + MyLocationListener.lon;

                            // Asegura que se ejecute en el hilo principal de la UI
                            activity.runOnUiThread(() -> webView.loadUrl(url2));
                            return true;
                        }
                        // SCANNER TEXT
                        else if (p1[0].equals("scannerText")) {
                            // Consumed without loading anything.
                            return true;
                        }

                        // LOGIN BIOMÉTRICO
                        else if (p1[0].equals("biometric")) {
                            // The prompt is shown only when strong or weak biometrics can
                            // authenticate; the link is consumed either way.
                            if (checkBiometricAvailable()) {
                                showBiometrics();
                            }
                            return true;
                        }
                    }
                }
                // Mail
                if (url.startsWith("mailto:")) {
                    // false lets the WebView apply its own handling to mailto: links.
                    return false; // Permitir que WebView maneje mailto: directamente
                }
                // Mensajes
                String urlUpper = url.toUpperCase();
                // Matched on the uppercased URL, so any case of the page names enables pinch zoom
                // while keeping the on-screen zoom buttons hidden.
                if (urlUpper.contains("VIEWMISSATGES.ASPX") || urlUpper.contains("MISSATGES1.ASPX")) {
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    return false; // Permitir que WebView maneje mensajes
                }

                // FITXAR
                if (urlUpper.contains("FITXAR.ASPX")) {
                    // Starts location updates if permission is already granted, which also
                    // refreshes gpsStatusDialog, then asks about GPS only while that flag is
                    // false. Cancelling loads Gestionar.aspx with a freshly built IdUrl that has
                    // no biotype. Returning false lets the WebView load the page first.
                    Main.this.checkGpsRequest();
                    showGpsDialog(() -> { // Si el usuario no activa el GPS
                        String gestionarUrl = context.getString(R.string.url) + "Gestionar.aspx";
                        // Actualiza el ANDROID_ID y el idioma antes de usarlo
                        id1 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        String idioma = Locale.getDefault().getDisplayLanguage().replace("ñ", "n");
                        IdUrl = "?persoid=" + context.getString(R.string.codiescola) + "&platform=android&id=" + id1 + "&lang=" + idioma + "&vercode=" + vercode;
                        webView.loadUrl(gestionarUrl + IdUrl); // Cargar Gestionar.aspx con el IdUrl actualizado
                    });
                    return false; // Permitir que WebView maneje la página
                }

                // Links externos
                if (host != null && URLUtil.isNetworkUrl(url) && !host.equals(server) && !host.endsWith("." + server)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setPackage("com.android.chrome");
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex1) {
                        try {
                            Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(Intent.createChooser(openInBrowser, getResources().getString(R.string.obriramb)));
                        } catch (android.content.ActivityNotFoundException ex2) {
                            Toast.makeText(context, getResources().getString(R.string.noespotobrirlink), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }

                // HTTP links
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                //Other Apps
                if (appInstalledOrNot(url)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (i.resolveActivity(pm) != null) {
                        context.startActivity(i);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.noappforlink), Toast.LENGTH_SHORT).show();

                    }
                    return true;
                } else if (url.startsWith("intent://")) {

                    try {
                        // The intent is marked browsable and its component and selector are
                        // cleared, so only an activity matching its action, data and categories
                        // can receive it. If none resolves, browser_fallback_url is opened when
                        // present. A parse failure shows a toast and returns false, leaving the
                        // URL to the WebView.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(pm) != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                if (browserIntent.resolveActivity(pm) != null) {
                                    context.startActivity(browserIntent);
                                }
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(context, getResources().getString(R.string.noappforlink), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    // Any other scheme is offered to the system as a VIEW intent, with a toast
                    // when no app can take it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (i.resolveActivity(pm) != null) {
                        context.startActivity(i);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.noappforlink), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            //Other apps
            private boolean appInstalledOrNot(String uri) {
                PackageManager pm = getPackageManager();
                try {
                    pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                }

                return false;
            }
            //Errors
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Shows the error text, then opens ErrorPage with the error code in extra "ERROR";
                // CLEAR_TOP removes activities above an existing ErrorPage in the task.
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Main.this, ErrorPage.class);
                intent.putExtra("ERROR", errorCode);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.toLowerCase().contains("createuser.aspx") && !url.toLowerCase().contains("?platform")) url=HomeUrl;
                super.onPageStarted(view, url, favicon);
            }
            // Dismisses the dialog opened by the biometric login, clears first so the progress
            // thread can finish, and returns to HomeUrl from an error.aspx page. On other pages it
            // runs a script that writes ANDROID_ID into the element with id HiddenDeviceid.
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                first =false;
                if (url.toLowerCase().contains("error.aspx")) webView.loadUrl(HomeUrl); //Recarga la home
                else if (!url.toLowerCase().contains("HiddenDeviceid")) webView.loadUrl("javascript:var useless = document.getElementById('HiddenDeviceid').value ='"+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) +"';");
            }
        });

        // DownloadListener
        webView.setDownloadListener(new DownloadListener() {

            // Queues the file in the public Downloads folder over Wi-Fi or mobile data, with a
            // notification shown during and after the download. The filename is guessed from URL,
            // Content-Disposition and MIME type, and the WebView's cookies for that URL are sent
            // so pages behind the login can be fetched.
            public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI| DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(),  R.string.desarregantarxiu, Toast.LENGTH_SHORT).show();
            }
        });

        // The first load is a POST to Acces.aspx?action=login with the query parameters of HomeUrl
        // as a JSON body, not a GET of HomeUrl.
        postUrlFromQueryString(webView, HomeUrl,"login");

        // Draws edge to edge and pads only the top of the root view by the status-bar inset, so
        // content starts below the status bar while other sides stay unpadded.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        FrameLayout rootView = findViewById(R.id.root_view);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
                return insets;
            }
        });

        // Configura el WebChromeClient para manejar la selección de archivos
        webView.setWebChromeClient(new WebChromeClient() {
            // Para Android 5.0+
            @SuppressLint("QueryPermissionsNeeded")
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // file_permission is true only when CAMERA is granted; otherwise it has just
                // requested permissions, and this method shows a toast and returns false, which
                // tells the WebView no chooser was opened.
                boolean ok=file_permission();
                if (ok) {

                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
                    // These requests run asynchronously with request code 1, and the chooser below
                    // opens whether or not they are granted.
                    if ((ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(Main.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions( Main.this,perms, 1 );
                    } else if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions( Main.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.MANAGE_EXTERNAL_STORAGE"}, 1 );
                    } else if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions( Main.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.MANAGE_EXTERNAL_STORAGE"}, 1 );
                    } else if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions( Main.this, new String[]{Manifest.permission.CAMERA}, 1 );
                    }
                    // Asegúrate de que no haya otro callback en uso
                    if (mFilePathCallback != null) {
                        // An older pending callback is answered with null first, since each
                        // callback must be answered before it is replaced.
                        mFilePathCallback.onReceiveValue(null);
                    }

                    // Asignar el nuevo callback
                    mFilePathCallback = filePathCallback;

                    // Crear la intención para la cámara
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera output target is a new MediaStore image row, created only when
                    // some app can capture images.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // URI de destino para la foto
                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        mCameraPhotoUri = uri;
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }

                    // Crear la intención para subir archivos
                    Intent getContentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getContentSelectionIntent.setType("*/*");
                    if (multiple_files) {
                        getContentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    // The camera intent becomes an extra entry beside the document picker inside
                    // one chooser.
                    Intent[] intentArray = {takePictureIntent};

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // The result arrives in onActivityResult under FILECHOOSER_RESULTCODE.
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                    return true;
                } else {

                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.nopermissionfileupload),
                            Toast.LENGTH_LONG).show();
                }
                return false;
            }

            // Para versiones anteriores
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Stores the single-file callback and opens a plain content picker under the same
                // request code.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                if (multiple_files) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });

        // The bar starts hidden; the handler created here binds to the main thread, which the
        // progress worker needs for its posts.
        progress = findViewById(R.id.progressBar1);
        progress.setVisibility(View.INVISIBLE);
        handler = new Handler();
        startProgress(progress);

    }

    /**
     * Returns true only when CAMERA is granted; otherwise it requests storage and camera
     * permissions with request code 1 and returns false.
     */
    public boolean file_permission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.MANAGE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imgFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(imgFileName, ".jpg", storageDir);
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Runs on a new thread, so CheckCloud on the first pass is called off the main thread.
     */
    public void startProgress(View view) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Trace: pass 1 calls CheckCloud, sleeps 100 ms and posts 1; while first is true i
                // is reset to 2 and incremented to 3, so the bar repeats at 3 every 100 ms. After
                // the first page finishes, i runs 4 to 10, about 0.7 s more, before the WebView is
                // shown.
                int i = 1;
                while (i <= 10) {
                    if (i == 1) {
                        CheckCloud();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final int val = i;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(val);
                        }
                    });
                    if (first) i=2;
                    i++;

                }
                // Sets the final value from the worker thread and then reveals the WebView.
                progress.setProgress(10);
                ShowWeb();
            }

        };
        new Thread(runnable).start();

    }

    /**
     * Switches to the UI thread because the progress worker calls it; hides every launch view and
     * shows only the WebView.
     */
    private void ShowWeb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ocultar todas las vistas y mostrar solo WebView
                TextView v1 = findViewById(R.id.TextView00);
                TextView v2 = findViewById(R.id.TextView01);
                ImageView imageView = findViewById(R.id.imageView);
                ImageView gifView = findViewById(R.id.gifView);

                v1.setVisibility(View.INVISIBLE);
                v2.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                gifView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.INVISIBLE);

                webView.setVisibility(View.VISIBLE);
            }
        });
    }



    @Override
    protected void onNewIntent(Intent intent) { // Llamado cuando la Activity ya está en ejecución
        super.onNewIntent(intent);
        setIntent(intent); // Establecer la intención como la nueva
    }

    @Override
    protected void onPause() {
        // Recuperar el valor almacenado
        sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
        // Records that the app has gone to the background; onCreate resets the value to "No".
        sharedPreferences.edit()
                .putString("isBackground","yes")
                .apply();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // On every return to the foreground, notifications are cleared, the device id is
        // re-injected into the current page and queued messages are shown.
        sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);

        cancelNotification("");

        webView.loadUrl("javascript:var useless = document.getElementById('HiddenDeviceid').value ='"+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) +"';");

        // Mostrar mensajes pendientes
        mostrarMensajesPendientes();
        super.onResume();

    }

    /**
     * Back-key routing by the uppercased current URL. Payment pages return to HomeUrl; SENDTOKEN
     * pages post the token and return home; the home and access pages ask before closing every
     * activity of the task; other pages go back in WebView history, or fall to the default
     * handling when there is none.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            final String WebUrl = webView.getUrl();

            if (WebUrl == null) return super.onKeyDown(keyCode, event);

            final String WebUrlUpper = WebUrl.toUpperCase();

            if (WebUrlUpper.contains("PAGAMENTS") || WebUrlUpper.contains("RESULTOK") ||  WebUrlUpper.contains("RESULTKO")) {
                webView.loadUrl( HomeUrl);
                return false;

            } else if (WebUrlUpper.contains("SENDTOKEN")) {
                // Posts the current regid with IdUrl before returning to the home page.
                sendRegistrationIdToBackend();
                webView.loadUrl(HomeUrl);
                return false;

            } else if (WebUrlUpper.contains("DEFAULT.ASPX") || WebUrlUpper.contains("ACCES.ASPX")) {
                // finishAffinity closes this activity and those below it in the same task, so the
                // whole app leaves the screen.
                final AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
                inputDialog.setIcon(R.mipmap.ic_launcher).setTitle(R.string.sortir).setMessage(R.string.confirmarsortir).setPositiveButton(R.string.tancar, (dialog, which) -> finishAffinity())
                        .setNegativeButton(R.string.cancelar, (dialog, which) -> dialog.cancel())
                        .show();
                return true;
            } else if(webView.canGoBack()) {
                // Returns true to stop the default back handling once the WebView has stepped
                // back.
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any RESULT_OK carrying both "ScannerInfoUrl" and "url" extras loads the scanner result page,
     * whatever the request code. After that, only the file-chooser request code answers the
     * WebView's file callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // Obtener los datos de la intención
            String qrContent = null;
            String returnUrl = null;
            if (intent != null) {
                qrContent = intent.getStringExtra("ScannerInfoUrl");
                returnUrl = intent.getStringExtra("url");
            }

            // Verificar que ambos estén presentes para continuar
            if (qrContent != null && returnUrl != null) {
                // Picks the separator from the returned page: "Page.aspx" gets "?",
                // "Page.aspx?x=1" gets "&".
                String separador = returnUrl.contains("?") ? "&" : "?";

                // Reconstruye el IdUrl sin reusar una URL guardada
                String baseUrl = getString(R.string.url);
                // Example: returnUrl "Page.aspx", QR text Q gives base +
                // "Page.aspx?persoid=<codiescola>&platform=android&id=<id1>&lang=<language>&vercode=50&codi=Q".
                String idUrlParams = separador +
                        "persoid=" + getString(R.string.codiescola) +
                        "&platform=android&id=" + id1 +
                        "&lang=" + Locale.getDefault().getDisplayLanguage().replace("ñ", "n") +
                        "&vercode=" + vercode;

                // Construimos la URL final
                String finalUrl = baseUrl + returnUrl + idUrlParams + "&codi=" + qrContent;

                // Cargar la URL en el WebView
                webView.loadUrl(finalUrl);
            }

            // The file callback is answered only for the chooser's request code and only while a
            // callback is pending.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                Uri[] results = null;

                if (null == mFilePathCallback) {
                    return;
                }
                // Multiple selections come back in ClipData and are copied in order; a single pick
                // comes back as the intent's data string.
                if (intent != null && (intent.getData() != null || intent.getClipData() != null)) { // Se seleccionó al menos un archivo
                    // Comprobar si hay múltiples archivos
                    if (multiple_files && intent.getClipData() != null) {
                        final int numSelectedFiles = intent.getClipData().getItemCount();
                        results = new Uri[numSelectedFiles];
                        for (int i = 0; i < numSelectedFiles; i++) {
                            results[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                    } else { // Si solo se selecciona uno
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                } else { // Sin datos, usar la foto capturada si existe
                    // With no data at all, the chooser ended in the camera, so the prepared
                    // MediaStore URI is returned when one exists.
                    if (mCameraPhotoUri != null) {
                        results = new Uri[]{mCameraPhotoUri};
                    }
                }

                // Devolver el resultado al WebView
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
            }

        } else {   // Cualquier otro resultado cancela la selección
            // Cancellation answers the callback with null so the page's file input is released.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                // Cancelar el callback de archivo
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        }
    }


    public void postUrlFromQueryString(WebView webView, String url, String action) {
        try {
            URL parsedUrl = new URL(url);
            // Protocol, authority and path are kept; the authority includes any port, and the
            // query is moved into the body.
            String cleanUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority() + parsedUrl.getPath();

            // Si se quiere añadir action como parámetro separado
            if(!action.isEmpty()) {
                cleanUrl += "?action=" + action;
            }

            // Keys and values are URL-decoded; a key with no "=" maps to an empty string, and for
            // "a=1=2" only "1" is kept because the split result is read at index 1.
            String query = parsedUrl.getQuery(); // extrae parámetros como codigoScaneado=1&otroParam=2

            // Crear un objeto JSON vacío para almacenar parámetros
            JSONObject jsonParams = new JSONObject();

            if (query != null) {
                String[] params = query.split("&");

                for (String param : params) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                    // JSONObject.put replaces an earlier value, so with a repeated key the last
                    // occurrence wins.
                    jsonParams.put(key, value);
                }
            }

            // Enviar JSON en el postUrl
            webView.postUrl(cleanUrl, jsonParams.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(webView.getContext(), "Error al cargar la página", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same query-to-JSON conversion as postUrlFromQueryString, but sent on its own thread with
     * HttpURLConnection as an application/json POST, with the action parameter URL-encoded. The
     * response code and body are only logged.
     */
    public void postUrlInBackground(String fullUrl, String action, Context context) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL parsedUrl = new URL(fullUrl);
                String baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority() + parsedUrl.getPath();

                // Añadir parámetro "action" a la URL si es necesario
                String actionParam = "";
                if (!action.isEmpty()) {
                    actionParam = "?action=" + URLEncoder.encode(action, "UTF-8");
                }

                // The POST target has no query except the optional action parameter.
                String cleanUrl = baseUrl + actionParam;

                // Extraer parámetros de la URL y convertirlos a JSON
                String query = parsedUrl.getQuery();
                JSONObject jsonParams = new JSONObject();
                if (query != null) {
                    String[] params = query.split("&");
                    for (String param : params) {
                        String[] pair = param.split("=");
                        String key = URLDecoder.decode(pair[0], "UTF-8");
                        String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                        jsonParams.put(key, value);
                    }
                }

                // Convertir el JSON a String para el body del POST
                String postData = jsonParams.toString();

                // Crear la conexión HTTP POST
                URL urlObj = new URL(cleanUrl);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Escribir el JSON en el cuerpo del POST
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                    os.write(input);
                }

                // Leer respuesta
                int responseCode = conn.getResponseCode();
                // The response code is logged before the body is read.
                Log.d("POST_RESPONSE", "Code: " + responseCode);

                // HttpURLConnection.getInputStream throws for error statuses, which lands in the
                // catch below and shows an error toast on the main looper.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    Log.d("POST_RESPONSE", "Body: " + response.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "Error en el POST", Toast.LENGTH_SHORT).show()
                );
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Expires the ASP.NET auth and session cookies for the server's origin and flushes the change
     * to storage. A malformed base URL shows a toast and leaves cookies untouched.
     */
    public void clearSessionCookies(Context context) {
        try {
            // Obtiene la URL base desde strings.xml
            String baseUrl = context.getString(R.string.url);
            URL url = new URL(baseUrl);

            // Extrae el origen: protocolo + dominio
            String origin = url.getProtocol() + "://" + url.getHost();

            // The origin is protocol plus host, without port or path; each cookie is re-set with
            // an empty value, a past expiry and Path=/, which removes it.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Log del número de cookies actuales, sin sus valores
            String currentCookies = cookieManager.getCookie(origin);
            // Logs only how many cookies exist, by counting ";"-separated entries, without their
            // values.
            Log.d("COOKIES", "Cookies actuales: " + (currentCookies != null ? currentCookies.split(";").length : 0));

            // Borra cookies específicas de .NET
            cookieManager.setCookie(origin, ".ASPXAUTH=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
            cookieManager.setCookie(origin, "ASP.NET_SessionId=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");

            // Aplica los cambios
            cookieManager.flush();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Toast.makeText(context, "URL inválida", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks Firebase for the instance token; the listener is bound to this activity and runs on the
     * main thread, storing the token in regid and posting it with sendRegistrationIdToBackend.
     */
    private void CheckCloud() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        regid = newToken;
                        Log.e("Token", "Token recibido");
                        sendRegistrationIdToBackend();
                    }
                });

    }

    /**
     * Saves the token together with the current version code in the "Main" preferences; commit
     * writes synchronously. RegisterApp calls it after a successful fetch.
     */
    final void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Si la versión de la app cambió, no se devuelve el ID guardado
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {

        runOnUiThread(new Runnable() {
            public void run() {
                new RegisterApp(Main.this).execute("", null, "");
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Limpiar la referencia estática a la actividad
        activity = null;
        // locationManager is assigned in the same block that creates locationListener, so it is
        // set whenever the listener is. Both are static, so only the activity being destroyed
        // stops the shared updates.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        locationListener = null;
    }

    /**
     * Reads versionCode of the own package; a missing package is turned into a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The context argument is ignored; the activity's private "Main" preferences file is returned.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences("Main",	Context.MODE_PRIVATE);
    }


    /**
     * Posts to api.aspx?action=sendregid with the IdUrl parameters plus token as the JSON body,
     * through postUrlInBackground.
     */
    final void sendRegistrationIdToBackend() {
        postUrlInBackground(MobileUrl + "api.aspx" + IdUrl+ "&token=" + regid,"sendregid",mContext);
    }


    private void connectWithHttpGet(View view, String url, String vr1, String vr2) {
        class HttpGetAsyncTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                String paramOne = params[0];
                String paramTwo = params[1];
                InputStream inputStream = null;
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(paramTwo);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    inputStream = httpEntity.getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String bufferedStrChunk = null;

                    while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                        stringBuilder.append(bufferedStrChunk);
                    }
                    return stringBuilder.toString();

                } catch (ClientProtocolException cpe) {
                    cpe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }

        }

        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        // El segundo parámetro es la URL que se pide con GET
        httpGetAsyncTask.execute(url, vr1);

    }








    //GPS

    private Boolean displayGpsStatus() {
        mContext.getContentResolver();
        // Stores whether the GPS provider is enabled in gpsStatusDialog, which decides whether
        // showGpsDialog appears.
        LocationManager provider = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsStatusDialog = provider.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsStatusDialog) return true;
        else return false;
    }


    /**
     * With fine location granted, warns when GPS is off and registers one shared listener for both
     * GPS and network providers. Without it, requests the permission with request code 0 through
     * the static activity.
     */
    private void showGpsRequest() {
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Boolean bValue = displayGpsStatus();
            if (!bValue) Toast.makeText(mContext, R.string.gpsoff, Toast.LENGTH_SHORT).show();
            if (locationListener == null) {
                locationListener = new MyLocationListener();
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // Updates may arrive every 50 ms or after 1 m of movement; the null check above
                // means repeated calls never register a second listener until onDestroy clears it.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50, 1, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50, 1, locationListener);
            }
        } else ActivityCompat.requestPermissions( activity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
    }

    /**
     * Same as showGpsRequest, except it never asks for permission; without fine location it does
     * nothing.
     */
    private void checkGpsRequest() {
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Boolean bValue = displayGpsStatus();
            if (!bValue) Toast.makeText(mContext, R.string.gpsoff, Toast.LENGTH_SHORT).show();
            if (locationListener == null) {
                locationListener = new MyLocationListener();
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50, 1, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50, 1, locationListener);
            }
        }
    }

    /**
     * Shown only while gpsStatusDialog is false. Accept sets the flag and starts location updates,
     * which may request the permission; cancel clears it and runs the caller's fallback.
     */
    private void showGpsDialog(Runnable onCancel) {
        if (!gpsStatusDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.info_gps).setIcon(R.mipmap.ic_launcher).setTitle(R.string.title_gps);
            builder.setPositiveButton(R.string.aceptar_gps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    gpsStatusDialog = true;
                    showGpsRequest();
                }
            });
            builder.setNegativeButton(R.string.cancelar_gps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    gpsStatusDialog = false;
                    onCancel.run();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * The ns argument is unused; cancelAll removes every notification this app has posted.
     */
    private void cancelNotification(String ns) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The dialog cannot be dismissed by touching outside; the positive button opens this app's
     * notification settings screen.
     */
    private void mostrarDialogoPermisoNotificaciones() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialognotificationstitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.dialognotificationscontent)
                .setPositiveButton(R.string.dialognotificationsanar, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancelar, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false) // Evita que el usuario cierre el diálogo tocando fuera
                .show();
    }

    /*
BIOMETRÍA
 */

    private boolean checkBiometricAvailable() {
        // Accepts strong or weak biometrics; any other status, such as none enrolled or no
        // hardware, returns false.
        BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
        }
        return false;
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private byte[] getBytes(String message) {
        byte[] decode = null;
        try {
            decode = message.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decode;
    }

    /**
     * Shows the prompt only on API 28 and above; on older releases the call does nothing.
     * Callbacks run on the main executor.
     */
    private void showBiometrics() {
        Executor newExecutor = ContextCompat.getMainExecutor(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            BiometricPrompt biometricPrompt1 = new BiometricPrompt(this, newExecutor, new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    try {
                        // Opening the encrypted preferences can throw if the key store fails,
                        // which ends in the "Error accediendo al token" toast.
                        MasterKey masterKey = new MasterKey.Builder(mContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                        SharedPreferences preferences = EncryptedSharedPreferences.create(
                                mContext,
                                "secure_prefs",
                                masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );

                        // The stored token read through TokenManager decides whether the biometric
                        // login can proceed.
                        String storedToken = TokenManager.getStoredToken(getApplicationContext());
                        if (storedToken != null) {
                            // This dialog stays until the next onPageFinished dismisses it.
                            progressDialog = ProgressDialog.show(Main.this, "", Main.this.getString(R.string.loading), true);

                            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                            // Example: token T and device id D give
                            // Acces.aspx?platform=android&biotoken=T&id=D, which
                            // postUrlFromQueryString sends to Acces.aspx?action=biologin with body
                            // {"platform":"android","biotoken":"T","id":"D"}.
                            String url = MobileUrl + "Acces.aspx?platform=android&biotoken=" + storedToken + "&id=" + id;

                            Main.this.postUrlFromQueryString(webView, url, "biologin");

                            // Mostrar mensajes pendientes
                            mostrarMensajesPendientes();
                        } else {
                            Toast.makeText(mContext, "Token no encontrado", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Error accediendo al token", Toast.LENGTH_SHORT).show();
                    }
                }

                // Errors, including the negative button, send a background POST of HomeUrl's
                // parameters with action cancelbiologin.
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Enviar una solicitud en segundo plano con parámetros en el body
                    postUrlInBackground(HomeUrl,"cancelbiologin",mContext);
                }

                // A single non-matching attempt only reaches this callback; the prompt stays open
                // for another try.
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            });

            // The negative button text is needed because the prompt does not allow
            // device-credential fallback.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometriclogin))
                    .setSubtitle(getString(R.string.biometricautentica))
                    .setNegativeButtonText(getString(R.string.cancelar))
                    .build();
            biometricPrompt1.authenticate(promptInfo);
        }
    }

    /**
     * Wrapped in runOnUiThread so callers on other threads can use it; OK removes the three stored
     * keys for this message number.
     */
    public void mostrarDialogoNotificacion(String assumpte, int id) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notificacio_de)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(assumpte)
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                        // Usar el id proporcionado en la cadena de texto
                        SharedPreferences sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Eliminar los valores asociados con el id actual
                        editor.remove("Assumpte" + id);
                        editor.remove("Missatgeid" + id);
                        editor.remove("Timestamp" + id);
                        editor.apply();
                    })
                    .setCancelable(true)
                    .show();
        });
    }

    /**
     * "MissatgeSinId" holds how many numbered messages were queued; entries are read from 1 up to
     * that count.
     */
    private void mostrarMensajesPendientes() {
        SharedPreferences sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
        int numMissatges = sharedPreferences.getInt("MissatgeSinId", 0); // Obtener el total de mensajes
        int i = 1; // Empezar desde el primer mensaje

        // Mostrar mensajes uno por uno en cadena
        mostrarDialogoEnCadena(sharedPreferences, i, numMissatges);
    }

    // Función para mostrar los mensajes uno por uno
    private void mostrarDialogoEnCadena(SharedPreferences sharedPreferences, int i, int numMissatges) {
        // When the count is passed, the whole "MissatgeSimple" file is cleared, including the
        // count and the isBackground flag. With a count of 0 this happens on the first call.
        if (i > numMissatges) {
            // Limpiar las SharedPreferences después de mostrar todos los mensajes
            sharedPreferences.edit().clear().apply();
            return; // Salir cuando se hayan mostrado todos los mensajes
        }

        // Obtener datos de cada mensaje usando el índice
        String assumpte = sharedPreferences.getString("Assumpte" + i, null);
        // A message id with exactly three dash-separated parts, such as "12-3-45", gets a dialog
        // that can open the message page.
        String missatgeid = sharedPreferences.getString("Missatgeid" + i, null);
        boolean tePreguntas = missatgeid != null && missatgeid.split("-").length == 3;
        long timestamp = sharedPreferences.getLong("Timestamp" + i, 0); // Obtener timestamp del mensaje

        // Obtener la fecha actual
        long currentTime = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms; the L suffix keeps the product in long, since the int
        // product would overflow past 2,147,483,647.
        long oneMonthInMillis = 30L * 24 * 60 * 60 * 1000; // 30 días en milisegundos

        // Comprobar si el mensaje tiene más de un mes
        if (timestamp == 0 || (currentTime - timestamp) > oneMonthInMillis) {
            // Si el mensaje tiene más de un mes o no tiene timestamp, lo borramos y mostramos el siguiente
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Messages without a timestamp or older than 30 days are deleted and skipped without a
            // dialog.
            editor.remove("Assumpte" + i);
            editor.remove("Missatgeid" + i);
            editor.remove("Timestamp" + i);
            editor.apply();
            // Mostrar el siguiente mensaje recursivamente
            mostrarDialogoEnCadena(sharedPreferences, i + 1, numMissatges);
            return;
        }

        // A slot with no subject is skipped but its keys are left in place.
        if (assumpte == null) {
            // Si no hay asunto, mostrar siguiente mensaje
            mostrarDialogoEnCadena(sharedPreferences, i + 1, numMissatges);
            return;
        }

        // One editor is shared by the button handlers of this message's dialog.
        SharedPreferences.Editor editor = sharedPreferences.edit(); // Para limpiar el mensaje después

        if (!tePreguntas) {
            // Si no tiene preguntas, mostrar diálogo simple
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notificacio_de)) // Título del diálogo
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(assumpte) // Mensaje de asunto
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // After OK the message's keys are removed and the next message is shown,
                        // so the dialogs appear one at a time.
                        dialog.dismiss();
                        // Limpiar la SharedPreferences después de mostrar el mensaje
                        editor.remove("Assumpte" + i);
                        editor.remove("Missatgeid" + i);
                        editor.remove("Timestamp" + i); // Eliminar timestamp
                        editor.apply();
                        // Mostrar el siguiente mensaje
                        mostrarDialogoEnCadena(sharedPreferences, i + 1, numMissatges);
                    })
                    .show();
        } else {
            // Si tiene preguntas, mostrar diálogo con acción para redirigir
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.notificacio_de)) // Título del diálogo
                    .setMessage(assumpte) // Mensaje de asunto
                    .setPositiveButton(getString(R.string.veuremissatge), (dialog, which) -> {
                        // Redirigir a la URL con los IDs
                        String[] ids = missatgeid.split("-");
                        // Example: "12-3-45" loads missatges1.aspx?comid=12&escola=3&userid=45.
                        if (ids.length == 3) {
                            String url = getString(R.string.url) + "missatges1.aspx?comid=" + ids[0] + "&escola=" + ids[1] + "&userid=" + ids[2];
                            webView.loadUrl(url); // Cargar la URL en el WebView
                        }
                        // Viewing removes the message but does not continue the chain, so
                        // remaining messages wait until the next call, usually the next resume.
                        editor.remove("Assumpte" + i);
                        editor.remove("Missatgeid" + i);
                        editor.remove("Timestamp" + i); // Eliminar timestamp
                        editor.apply();
                    })
                    .setNegativeButton(getString(R.string.tancar), (dialog, which) -> {
                        // Limpiar el mensaje después de cerrar
                        editor.remove("Assumpte" + i);
                        // Closing removes the message and moves on to the next one.
                        editor.remove("Missatgeid" + i);
                        editor.remove("Timestamp" + i); // Eliminar timestamp
                        editor.apply();
                        // Mostrar el siguiente mensaje
                        mostrarDialogoEnCadena(sharedPreferences, i + 1, numMissatges);
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Runs on the UI thread; both buttons remove this message's three keys, and the view button
     * also opens the page when the id has three dash-separated parts.
     */
    public void mostrarDialogoConAccion(String assumpte, String missatgeid, int id) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.notificacio_de))
                    .setMessage(assumpte)
                    .setPositiveButton(getString(R.string.veuremissatge), (dialog, which) -> {
                        String[] ids = missatgeid.split("-");
                        if (ids.length == 3) {
                            String url = getString(R.string.url) + "missatges1.aspx?comid=" + ids[0] + "&escola=" + ids[1] + "&userid=" + ids[2];
                            webView.loadUrl(url);
                        }
                        // Limpiar las preferencias después de redirigir
                        SharedPreferences sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("Assumpte" + id);
                        editor.remove("Missatgeid"+ id);
                        editor.remove("Timestamp"+ id);
                        editor.apply();
                    })
                    .setNegativeButton(getString(R.string.tancar), (dialog, which) -> {
                        // Limpiar las preferencias al cerrar el diálogo
                        SharedPreferences sharedPreferences = getSharedPreferences("MissatgeSimple", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("Assumpte"+ id);
                        editor.remove("Missatgeid"+ id);
                        editor.remove("Timestamp"+ id);
                        editor.apply();
                    })
                    .show();
        });
    }



}
