/*
 * Keeps the latest location fix in static fields that the rest of the app reads, favouring
 * non-network providers: once a fix from GPS or another non-network provider is stored, later
 * network fixes are ignored.
 */
package com.fenvania.tpvsports;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class MyLocationListener implements LocationListener {
	public static double lat;
	public static double lon;
	public static String acity;

    public static String lastPositionByProvider = "";

    public void onLocationChanged(Location location) {
        // An empty marker is treated as "network", so the first fix is accepted from any provider.
        if (lastPositionByProvider.equals(""))
            lastPositionByProvider = "network";
        if (lastPositionByProvider.equals("network")) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            lastPositionByProvider = location.getProvider();
        }
        else {
            if (!location.getProvider().equals("network")) {
                lat = location.getLatitude();
                lon = location.getLongitude();
                lastPositionByProvider = location.getProvider();
            }
        }

	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
