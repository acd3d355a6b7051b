/*
 * Tests Main's location listening on the Fitxar page. Opening it with the location permission
 * registers Main.locationListener for both the GPS and network providers. Without the permission,
 * a GPS dialog appears whose positive button starts the updates once the permission is granted.
 * fix() simulates timed fixes. The first test checks that MyLocationListener's static lat and lon
 * follow network fixes until a GPS fix arrives; after that, a newer network fix no longer replaces
 * it.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class LocationTest extends LaunchedApp {

    ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    void fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each fix is a second later than the last on both the wall clock and elapsed time, so
        // every fix is newer than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(location);
        // Delivers any listener work posted to the main looper.
        idle();
    }

    @Test
    public void theFitxarPageListensAndGpsFixesWinOverNetworkOnes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        open(PortalLinksTest.PORTAL + "Fitxar.aspx");
        assertTrue(locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(Main.locationListener));
        assertTrue(locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(Main.locationListener));

        fix(LocationManager.NETWORK_PROVIDER, 41.38, 2.17);
        assertEquals(41.38, MyLocationListener.lat, 0);
        fix(LocationManager.NETWORK_PROVIDER, 41.39, 2.16);
        assertEquals(41.39, MyLocationListener.lat, 0);
        // From here on GPS wins: the network fix a second later leaves 41.3851, 2.1734 in place.
        fix(LocationManager.GPS_PROVIDER, 41.3851, 2.1734);
        fix(LocationManager.NETWORK_PROVIDER, 41.40, 2.15);
        assertEquals(41.3851, MyLocationListener.lat, 0);
        assertEquals(2.1734, MyLocationListener.lon, 0);
    }

    @Test
    public void theGpsDialogStartsTheUpdatesOnceAllowed() throws Exception {
        launch();
        open(PortalLinksTest.PORTAL + "Fitxar.aspx");
        // Without the permission nothing is registered; only the dialog is shown.
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_gps), shadowOf(dialog).getTitle());

        // The permission is granted before the click, so the positive button can register the
        // listener for both providers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(Main.locationListener));
        assertTrue(locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(Main.locationListener));
    }
}
