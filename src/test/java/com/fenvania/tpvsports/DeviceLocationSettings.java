/*
 * Registered in LaunchedApp's shadow list, so every launched test gets it. A provider toggled on
 * the LocationManager shadow, as BridgeTest and PortalLinksTest do with GPS, is what this
 * Settings.Secure call then reports to the app.
 */
package com.fenvania.tpvsports;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/** isLocationProviderEnabled asks the location service, as on a device; Robolectric's service proxy always says no. */
@Implements(Settings.Secure.class)
public class DeviceLocationSettings extends ShadowSettings.ShadowSecure {
    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return locations.isProviderEnabled(provider);
    }
}
