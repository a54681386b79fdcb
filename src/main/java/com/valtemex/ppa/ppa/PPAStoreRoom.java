package com.valtemex.ppa.ppa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.utility.PPAPreference;

/**
 * Helpers shared by the screens: one progress dialog, the location prompt, the unauthorized-access
 * dialog and the distance from the stored loft.
 */
public class PPAStoreRoom {

    /**
     * The one progress dialog; null while none is shown.
     */
    static ProgressDialog progressDialog;

    public static void showProgress(Context context, String message) {
        closeProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog shows; a dialog whose window is already gone is dropped.
     */
    public static void closeProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the user to turn location on, with a button to the location settings. With cancelable
     * false the dialog can only be left through one of its buttons.
     */
    public static void locationShow(final Context context, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle("Location is off")
                .setMessage("Turn on location to use this app.")
                .setCancelable(cancelable)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * OK clears the stored preferences and opens the login screen.
     */
    public static void exitApp(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PPAPreference.getSharedInstance().clearPreference();
                        Intent intent = new Intent(context, LoginViewActivity.class);
                        context.startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Distance of a photo's position from the stored loft, e.g. "12.50m (away from your loft)";
     * "0" while no loft is stored.
     */
    public static String photoTakenDistanceFromLoft(double latitude, double longitude) {
        String loftLatitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
        String loftLongitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
        if (loftLatitude.length() > 2 && loftLongitude.length() > 2) {
            Location loftLocation = new Location("loft");
            loftLocation.setLatitude(Double.parseDouble(loftLatitude));
            loftLocation.setLongitude(Double.parseDouble(loftLongitude));
            Location photoLocation = new Location("photo");
            photoLocation.setLatitude(latitude);
            photoLocation.setLongitude(longitude);
            return String.format("%.02f", loftLocation.distanceTo(photoLocation)) + "m (away from your loft)";
        }
        return "0";
    }
}
