package com.valtemex.ppa.ppa.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Follows the GPS fixes of the device. Each fix is kept in the file store as the last known good
 * position, which the home screens measure their loft distance from and the camera's loft range
 * check reads, so the fixes are followed until startLocation is called again.
 */
public class GPSMonitoring {

    /**
     * A photo counts as taken at the loft within this many metres of the stored loft.
     */
    static final int LOFT_RANGE_IN_METER = 100;

    public interface LocationChangeUpdate {
        void onLocationUpdateStarted();

        void onLocationUpdateChangeText(String text);

        void onLocationUpdateCompleted();
    }

    private static GPSMonitoring mSharedInstance;
    public LocationChangeUpdate locationChangeUpdateListener = null;
    private LocationManager locationManager;

    public static GPSMonitoring getInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new GPSMonitoring();
        }
        return mSharedInstance;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            PPAPreference.getSharedInstance().putString("kLastKnowGoodLatitude", "" + location.getLatitude());
            PPAPreference.getSharedInstance().putString("kLastKnowGoodLongitude", "" + location.getLongitude());
            if (locationChangeUpdateListener != null) {
                locationChangeUpdateListener.onLocationUpdateChangeText("Getting location, accuracy "
                        + Math.round(location.getAccuracy()) + "m");
                locationChangeUpdateListener.onLocationUpdateCompleted();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Asks for GPS fixes, replacing an earlier request. The callers hold the location permission.
     */
    @SuppressLint("MissingPermission")
    public void startLocation(Activity activity) {
        stopLocation();
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationChangeUpdateListener != null) {
            locationChangeUpdateListener.onLocationUpdateStarted();
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    private void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * True when the last fix lies within LOFT_RANGE_IN_METER of the stored loft. When it does not,
     * the user is told the distance. False without telling when no loft is stored (the callers
     * report that themselves).
     */
    public boolean checkLoftRange(Context context) {
        String loftLatitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
        String loftLongitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
        if (loftLatitude.length() <= 2 || loftLongitude.length() <= 2) {
            return false;
        }
        Location loftLocation = new Location("loft");
        loftLocation.setLatitude(Double.parseDouble(loftLatitude));
        loftLocation.setLongitude(Double.parseDouble(loftLongitude));
        Location lastLocation = new Location("last");
        lastLocation.setLatitude(Double.parseDouble(PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude", "0")));
        lastLocation.setLongitude(Double.parseDouble(PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude", "0")));
        float distance = loftLocation.distanceTo(lastLocation);
        if (distance <= LOFT_RANGE_IN_METER) {
            return true;
        }
        new AlertDialog.Builder(context)
                .setTitle("Out of loft range")
                .setMessage("You are " + String.format("%.02f", distance) + "m away from your loft. Photos can be taken within "
                        + LOFT_RANGE_IN_METER + "m of it.")
                .setPositiveButton("Ok", null)
                .show();
        return false;
    }
}
