/*
 * Reads a position only once, in the constructor: the GPS provider's last known fix if GPS is on,
 * otherwise the network provider's if that is on. Nothing listens for later fixes. canGetLocation
 * reports whether either provider gave a position, and the latitude and longitude getters return
 * 0.0 when neither did. Callers can therefore tell a real 0,0 apart from no fix only through
 * canGetLocation. showSettingsAlert is the prompt to show when there is no position.
 */
package com.valtemex.ppa.ppa.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * The device's current position, read once when created from the last fix of the GPS or, failing
 * that, the network provider.
 */
public class GPSTracker {

    private final Context mContext;
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location permission throws SecurityException, which is caught, so the tracker
        // is still built but has no position.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // The network provider is tried when GPS is off or has no last fix.
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a position was found.
     */
    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Returns 0.0 when no provider gave a position.
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * Asks the user to turn location on, with a button to the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("GPS settings")
                .setMessage("No location found. Turn on GPS in the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
