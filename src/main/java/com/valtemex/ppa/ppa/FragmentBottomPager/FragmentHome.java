/*
 * Runs the home screen of the app. It shows the registered user, a clock, and the distance from
 * the last known good location to the stored loft. On creation it asks for permissions, prepares
 * storage and the upload service, installs a location listener on the GPSMonitoring singleton, and
 * starts a server sync. The first request, registerDeviceInfo, stores the account, camera and loft
 * flags in preferences. It then chains to fetchCurrentLocalTime, which computes and saves the
 * offsets between server time, device time and boot time. Tapping the camera holder checks
 * location, permission and the stored flags in turn before CameraActivity opens. The
 * isServiceRunning flag keeps syncs from overlapping, and the clock ticks only between onResume
 * and onPause.
 */
package com.valtemex.ppa.ppa.FragmentBottomPager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.BaseActivity;
import com.valtemex.ppa.ppa.activity.CameraActivity;
import com.valtemex.ppa.ppa.activity.ImageShowActivity;
import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.activity.SettingsActivity;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.GPSMonitoring;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {

    /**
     * Shared by the start and completion callbacks installed in getLocationUpdate, so it lives on
     * the fragment rather than inside the listener.
     */
    private boolean isValidationStarted =  false;

    /**
     * name and phono are filled, upper-cased, by registerDeviceInfo and reused by
     * fetchCurrentLocalTime, so the time request relies on the device request having run first.
     * usertype is read by userDetailsSet and compared against the server in syncinfo.
     */
    String name,phono,usertype;
    private View view;

    /**
     * Set when the account activation dialog is posted and cleared only by its Ok button. Until
     * then, checkAndOpenCamera and checkAccountStatus skip showing a second copy. Since the dialog
     * is not cancelable, Ok is the only way to clear it.
     */
    boolean isacctactivfirst = false;

    /**
     * Request code for the combined permission request made in onCreateView and on the camera tap.
     * onRequestPermissionsResult handles it by writing data and starting location updates.
     */
    private static final int REQUEST = 112;

    /**
     * onActivityResult opens the camera again when a result with this code comes back with
     * RESULT_OK, and shows a toast on RESULT_CANCELED.
     */
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    /**
     * Request code for the location-only permission request made by getLocationUpdate. It is
     * matched in both onRequestPermissionsResult and onActivityResult.
     */
    static final int REQUEST_GPS_PERMISSION = 99;

    ImageView addImageHolder = null;
    TextView txtCurrentTime = null;

    /**
     * Read by the camera tap and by checkAccountStatus to choose between going on to the status
     * checks and asking for permissions again. wrieData sets it to true.
     */
    boolean hasStorageAccess = true;

    /**
     * Host activity, set in onAttach. The cast means the host must extend BaseActivity, or
     * attaching throws ClassCastException.
     */
    BaseActivity baseActivity = null;

    /**
     * True from showLoader until hideLoader. The sync tap and usercheck return at once while it is
     * set, so only one registerDeviceInfo chain runs at a time.
     */
    boolean isServiceRunning = false;

    /**
     * Cleared by checkAccountStatus once it finds the account inactive, after which onResume stops
     * re-running that check.
     */
    boolean isFirstTimeAlert = true; // To check and alert about Account Activation for the first time

    /**
     * Built lazily by the first showAlert call and kept afterwards. While it is non-null, later
     * showAlert calls do nothing, and onDestroy disconnects it.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Request code for the location settings resolution started in showAlert. The result comes
     * back through this fragment's onActivityResult.
     */
    int REQUEST_CHECK_SETTINGS = 108;


    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the host, so baseActivity is set before onCreateView and
        // the network callbacks use it.
        super.onAttach(context);
        baseActivity = (BaseActivity) getActivity();
    }

    // For lower APIs, onAttach(Activity) is called instead
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        baseActivity = (BaseActivity) activity;
    }

    ImageView toggleOff,toggleOn,useradmin,usernormal,imgsettings;
    TextView txtusername,txtphno,txtdistance;
    /**
     * Read once in initview and sent as the userToken header on both server requests. A token
     * changed later is seen only after the view is recreated.
     */
    private String accessToken;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // initview must run first, because every later step here uses the views it looks up.
        initview();

        baseActivity.setEnableOnResumeValidation(true);
        userDetailsSet();

        baseActivity.setCopyRight();
        initListener();

        // Starts the sync at once if online. It passes tag 0, so checkAccountStatus in the
        // response only alerts about activation and does not open the camera.
        usercheck();

        setCustomFonts();

        // Installs a VM policy built with no detections turned on, which replaces any VM policy
        // already set for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // On API 23 and above, runtime permissions apply. If any of the four is missing, all four
        // are requested, and wrieData runs from onRequestPermissionsResult instead of here. Below
        // API 23, permissions are granted at install, so wrieData runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            };

            if(!BaseActivity.hasPermissions(getActivity(), PERMISSIONS)){
                requestPermissions(PERMISSIONS, REQUEST);
            } else {
                wrieData();
            }
        } else {
            wrieData();
        }

        // Runs whatever the outcome of the permission branch. Without location permission it makes
        // its own request with REQUEST_GPS_PERMISSION and returns.
        getLocationUpdate();

        return view;
    }

    /**
     * When the ViewPager makes this page visible, the fragment detaches and reattaches itself.
     * This re-runs onCreateView, so the views, the sync and the location setup are rebuilt on each
     * visit.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            Log.i("IsRefresh", "Yes");
        }
    }



    private void initview() {
        addImageHolder = view.findViewById(R.id.takImage);
        toggleOff = view.findViewById(R.id.toggleoff);
        toggleOn = view.findViewById(R.id.toggleon);
        txtCurrentTime = view.findViewById(R.id.txtTime);

        txtusername = view.findViewById(R.id.txtusername);
        txtphno = view.findViewById(R.id.txt_mobile);
        txtdistance = view.findViewById(R.id.txtdistance);

        useradmin = view.findViewById(R.id.useradmin);
        usernormal = view.findViewById(R.id.normaluser);

        imgsettings = view.findViewById(R.id.ivsettings);
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");

    }

    /**
     * Wires the tap handlers. The sync layout repeats the logic of usercheck, including the early
     * return while a sync is running.
     */
    private void initListener() {
        LinearLayout synclayout = view.findViewById(R.id.synclayout);
        synclayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isServiceRunning) return;

                if (PPAAppController.getInstance().isOnline()) {
                    registerDeviceInfo(0);
                } else {
                    Toast.makeText(getActivity(),"Check your internet connection!",Toast.LENGTH_SHORT).show();
                }

            }
        });


        addImageHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // If PPAStoreRoom reports location as off, its prompt is shown and the tap ends
                // before any permission or status check.
                boolean validate = PPAStoreRoom.isLocationEnabled(baseActivity);

                if (!validate){

                    PPAStoreRoom.locationShow(baseActivity,false);
                    return;
                }

                if (hasStorageAccess) {
                    checkAndOpenCamera();
                } else {
                    // This request leaves out READ_PHONE_STATE. Its result arrives under REQUEST
                    // and leads to wrieData and getLocationUpdate, but it does not open the
                    // camera; the user must tap again.
                    String[] PERMISSIONS = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };

                    requestPermissions(PERMISSIONS, REQUEST);
                }
            }
        });

        toggleOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two toggle images only swap visibility with each other; no other state is
                // tied to them.
                toggleOff.setVisibility(View.GONE);
                toggleOn.setVisibility(View.VISIBLE);
            }
        });
        toggleOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOn.setVisibility(View.GONE);
                toggleOff.setVisibility(View.VISIBLE);
            }
        });

        imgsettings.setOnClickListener(view -> {
            Intent intent = new Intent(baseActivity, SettingsActivity.class);
            FragmentHome.this.startActivity(intent);
        });
    }


    /**
     * Same check as the sync tap. It is called from onCreateView and again from syncinfo when the
     * server reports a different user type.
     */
    private void usercheck() {

        if(isServiceRunning) return;

        if (PPAAppController.getInstance().isOnline()) {
            registerDeviceInfo(0);
        } else {
            Toast.makeText(getActivity(),"Check your internet connection!",Toast.LENGTH_SHORT).show();
        }


    }

    private void userDetailsSet() {

        // Both values are shown upper-cased. The "" + prefix in the setText calls turns the text
        // into a plain String.
        String name = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        String phno = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");

        txtusername.setText(""+ name);
        txtphno.setText(""+ phno);

    }

    private void setCustomFonts(){

        PPAUtility.setFontName(getActivity(),txtusername,"Poppins_SemiBold.ttf");
        PPAUtility.setFontName(getActivity(),txtphno,"Poppins_Regular.ttf");
        PPAUtility.setFontName(getActivity(),txtCurrentTime,"Poppins_Bold.ttf");
        PPAUtility.setFontName(getActivity(),txtdistance,"Poppins_Regular.ttf");

    }

    /**
     * Reads the three flags that ppaexpiry stored as the strings "1" or "0". The camera opens only
     * when all three are 1 and GPSMonitoring reports the device inside loft range. Otherwise the
     * else chain shows one alert, checked in this order: account, camera, empty loft latitude,
     * loft. For example, with all flags at 1 but out of range, no branch matches and the method
     * returns without an alert. The same holds for a flag value such as 2.
     */
    private void checkAndOpenCamera() {

        int strAccountStatus = PPAPreference.getSharedInstance(). getpreferenceIntFromString("kStatusAccountActivated");
        int strLoftStatus = PPAPreference.getSharedInstance(). getpreferenceIntFromString("kStatusLoftActivated");
        int strCameraStatus = PPAPreference.getSharedInstance(). getpreferenceIntFromString("kStatusCameraActivated");

        // Refreshes the distance label from stored coordinates before the range check, so the user
        // sees the current distance even when an alert follows.
        updateDistance();

        int accountStatus = strAccountStatus;
        int loftStatus = strLoftStatus;
        int cameraStatus = strCameraStatus;

        // Check for GPS and also check whether we are in the loft range or not.
        if (accountStatus ==  1 && cameraStatus == 1  && loftStatus == 1  && GPSMonitoring.getInstance().checkLoftRange(getActivity())){
            openCamera();
        } else {

            String loftLattitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
            String loftLongitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");

            // Show alert for account activation.
            if (accountStatus == 0) {
                // Skipped while an activation dialog is already up, but the return still runs, so
                // the camera stays closed.
                if(!isacctactivfirst){
                    showAccountActivationMessage();
                }
                return;
            } else if(cameraStatus == 0){
                showCameraDisabledMessage();
                return;
            } else if(loftLattitude.length() == 0) {
                showLoftSetupMessage();
                return;
            } else if (loftStatus == 0) {
                showLoftNotActivatedMessage();
                return;
            }

        }
    }

    /**
     * Called with 0 from onResume and with the sync tag from ppaexpiry. With an inactive account
     * it shows the activation alert and stops future onResume checks. With an active account, only
     * status 1 goes on to the camera path; status 0 does nothing more.
     */
    private void checkAccountStatus(int status) {

        int strAccountStatus = PPAPreference.getSharedInstance(). getpreferenceIntFromString("kStatusAccountActivated");

        int accountStatus = strAccountStatus;

        if (accountStatus == 0) {

            isFirstTimeAlert = false;

            if(!isacctactivfirst){
                showAccountActivationMessage();
            }
        } else if(status == 1) {

            if (hasStorageAccess) {
                checkAndOpenCamera();
            } else {
                String[] PERMISSIONS = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                requestPermissions(PERMISSIONS, REQUEST);
            }
        }

    }

    private void showLoftNotActivatedMessage() {
        // Posted through runOnUiThread so it can be called from network callbacks. The dialog
        // cannot be dismissed with back or an outside tap, only with Ok.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())

                        .setTitle(getString(R.string.loft_not_activated_title))

                        .setMessage(getString(R.string.loft_not_activated))

                        .setCancelable(false)

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });
    }

    /**
     * Shown when no loft latitude is stored. Setup switches the host's ViewPager to page index 1,
     * so the host layout must contain myViewPager.
     */
    private void showLoftSetupMessage() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())

                        .setTitle(getString(R.string.loft_empty_title))

                        .setMessage(getString(R.string.loft_empty))

                        .setCancelable(false)

                        .setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ViewPager myViewPager = getActivity().findViewById(R.id.myViewPager);
                                myViewPager.setCurrentItem(1);

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });

    }

    private void showCameraDisabledMessage() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(getActivity())

                        .setTitle(getString(R.string.camera_disabled_title))

                        .setMessage(getString(R.string.camera_disabled))

                        .setCancelable(false)

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();

            }
        });
    }

    private void showAccountActivationMessage() {
        // Set before the dialog is posted, so a second caller in the same turn already sees the
        // flag and does not queue another dialog.
        isacctactivfirst = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(getActivity())

                        .setTitle(getString(R.string.account_not_activated_title))

                        .setMessage(getString(R.string.account_not_activated))

                        .setCancelable(false)

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                isacctactivfirst = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();

            }
        });
    }


    /**
     * Goes on if either fine or coarse location is granted. If neither is, it requests fine
     * location, and onRequestPermissionsResult calls back here on grant. The listener is assigned
     * to a field of the GPSMonitoring singleton, so it replaces any listener set by an earlier
     * view of this fragment.
     */
    private void getLocationUpdate() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS_PERMISSION);
            return;
        }

        // install a callback listener
        GPSMonitoring.getInstance().locationChangeUpdateListener = new GPSMonitoring.LocationChangeUpdate() {

            @Override
            public void onLocationUpdateStarted() {
                // The start event arms isValidationStarted so that a stop event is tracked only after
                // a matching start. The flag is reset after every completion.
                isValidationStarted = true;

                try {

                    // Any failure while building or sending the event, such as getString throwing
                    // while detached, is caught and printed, so tracking never stops the location
                    // flow.
                    MixpanelAPI mixpanel = PPAAppController.getInstance().getMixpanelInstance();
                    JSONObject props = new JSONObject();
                    props.put("screen", "ValidationStart");
                    props.put("appname",getString(R.string.app_type));
                    mixpanel.track("validateTimePeriodStart", props);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLocationUpdateChangeText(String resText) {

                // The text passed in is ignored. The label is rebuilt from the stored last known
                // good location instead.
                updateDistance();

            }
            @Override
            public void onLocationUpdateCompleted() {

                // The completion event is tracked only when a start event came first. The flag is
                // cleared after every completion, whether or not the event was tracked.
                updateDistance();

                if (isValidationStarted) {
                    try {

                        MixpanelAPI mixpanel = PPAAppController.getInstance().getMixpanelInstance();
                        JSONObject props = new JSONObject();
                        props.put("screen", "ValidationStop");
                        props.put("appname",getString(R.string.app_type));

                        mixpanel.track("validateTimePeriodStop", props);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isValidationStarted = false;
            }
        };

        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Starts monitoring only when the GPS provider is on. Otherwise showAlert asks Play
        // services to show the location settings dialog, and a successful result there calls this
        // method again.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            GPSMonitoring.getInstance().startLocation(getActivity());
        } else {
            showAlert();
        }
    }

    /**
     * Computes the straight-line distance from the stored loft to the last known good position and
     * writes it to the label. It returns false on every path, and all callers ignore the result.
     */
    private boolean updateDistance() {

        try {

            String loftLattitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
            String loftLongitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");

            // Each coordinate string must be longer than two characters, so an empty value or
            // something like "0" counts as "no loft set" and takes the else branch.
            if (loftLattitude.length() > 2 && loftLongitude.length() > 2) {
                double lat1 = Double.parseDouble(loftLattitude);
                double lon1 = Double.parseDouble(loftLongitude);
                // If no good location has been saved yet, both default to "0", so the distance is
                // measured to latitude 0, longitude 0.
                String strLastLattitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude","0");
                String strLastLongitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude","0");
                double lastLattitude = Double.parseDouble(strLastLattitude);
                double lastLongitude = Double.parseDouble(strLastLongitude);

                Location locationA = new Location("locationA");
                Location locationB = new Location("locationB");

                locationA.setLatitude(lat1);
                locationA.setLongitude(lon1);

                locationB.setLatitude(lastLattitude);
                locationB.setLongitude(lastLongitude);

                // Location.distanceTo returns meters on the WGS84 ellipsoid. For example,
                // 1234.5678 is shown as "1234.57m (away from your loft)", with the decimal
                // separator following the device locale.
                double distanceinMeter = locationA.distanceTo(locationB);

                txtdistance.setText(String.format("%.02f", distanceinMeter) + "m (away from your loft)");

                return false;
            } else {

                // With no usable loft, the label shows "0", and the raw stored strings are sent to
                // Mixpanel for diagnosis.
                txtdistance.setText("0");

                try {
                    MixpanelAPI mixpanel = PPAAppController.getInstance().getMixpanelInstance();
                    JSONObject props = new JSONObject();
                    props.put("screen", "GPSMonitoring");
                    props.put("loft_latitude", loftLattitude);
                    props.put("loft_longitude", loftLongitude );
                    mixpanel.track("validateTime", props);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;

            }

        } catch (Exception e) {
            // A stored coordinate that cannot be parsed throws NumberFormatException and ends
            // here, leaving the label unchanged.
            e.printStackTrace();
        }

        return false;

    }



    /**
     * Only the first call builds and connects the client and checks the settings. connect()
     * returns before the connection completes. The request asks for high accuracy with a 30 s
     * interval and a 5 s fastest interval.
     */
    private void showAlert(){

        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // Tells Play services to show the dialog even when the user has declined it before.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // On SUCCESS nothing happens here. On RESOLUTION_REQUIRED the system dialog
                    // opens through the fragment's own startIntentSenderForResult, so the answer
                    // comes back under REQUEST_CHECK_SETTINGS. Other status codes are not handled.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {

                                startIntentSenderForResult(status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);

                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;

                    }
                }
            });
        }
    }


    /**
     * Sets both the formatter and the calendar to Indian time, so the clock shows that zone
     * whatever the device zone is. It then schedules the first tick one second later, but only
     * while the view is visible.
     */
    public void startTimeInterval() {

        TimeZone timeZone = TimeZone.getTimeZone("Asia/Kolkata");

       formatter.setTimeZone(timeZone);
       timerCalender.setTimeZone(timeZone);

        if (isViewVisible) {
            timerHandler.postDelayed(timerRunnable, 1000);
        }

    }

    /**
     * Set in onResume and cleared in onPause. Both startTimeInterval and the runnable read it
     * before posting.
     */
    boolean isViewVisible = false;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper, normally the
     * main thread. There, the runOnUiThread call in the tick runs immediately.
     */
    Handler timerHandler = new Handler();
    /**
     * 12-hour pattern with an AM/PM marker, for example "03:07:09 PM". The Asia/Calcutta zone
     * given below names the same zone, and startTimeInterval replaces it anyway.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
    Calendar timerCalender = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));


    private void openCamera() {

        // The extra "MainActivity" set to true tells CameraActivity where it was started from.
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra("MainActivity",true);
        startActivity(intent);
    }

    /**
     * The add button opens ImageShowActivity; any other item is passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.addbutton) {

            Intent intent = new Intent(getActivity(), ImageShowActivity.class);
            getActivity().startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Each tick computes wall-clock time as elapsedRealtime plus a stored offset, so changing the
     * device clock does not move the display. For example, elapsed 3,600,000 ms plus an offset of
     * 1,700,000,000,000 gives 1,700,003,600,000 ms, formatted in Indian time. An offset of 0 means
     * none is stored yet, so the device clock is used instead.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            long elapsedTime = SystemClock.elapsedRealtime();
            long diff = PPAPreference.getSharedInstance().getLong("lastKnownServersynDifference", 0L) ;

            if(diff == 0){
                diff = getCurrentDifference();
            }

            long currentTime =  elapsedTime + diff;
            timerCalender.setTimeInMillis(currentTime);

            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtCurrentTime.setText(formatter.format(timerCalender.getTime()));
                }
            });

            // The loop re-posts itself only while isViewVisible is true. onPause clears the flag
            // and removes the pending tick, so a quick resume starts a single loop.
            if(isViewVisible){
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Wall-clock time minus time since boot, which is roughly the wall-clock moment of boot. For
     * example, currentTimeMillis 1,700,000,100,000 with elapsedRealtime 100,000 gives
     * 1,700,000,000,000. Adding elapsedRealtime later gives back the current time.
     */
    public static long getCurrentDifference(){
        long elapsedTime = SystemClock.elapsedRealtime();
        long currentTime = System.currentTimeMillis();

        return currentTime - elapsedTime;

    }

    /**
     * Runs only after storage permission is known to be granted. The profile is written and the
     * file reader loads and sets up its data before the upload service starts. The service starts
     * only if ImageUploadService reports no instance, so repeated calls do not start a second one.
     */
    private void wrieData() {

        PPAAppController.getInstance().writeProfile();

        hasStorageAccess = true;

        PPFileReader.getmSharedInstance().loadJsonObject();
        PPFileReader.getmSharedInstance().checkInitailSetup();
        PPFileReader.getmSharedInstance().createGalleryDirectory();

        // start Image Service only when write permission is granted
        if(ImageUploadService.getService() == null){
            PPAAppController.getInstance().startImageUploadservice(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must be set before startTimeInterval, because that method posts the first tick only
        // while this flag is true.
        isViewVisible = true;

        startTimeInterval();

        // Runs on every resume until the account is once found inactive. It passes 0, so resuming
        // never opens the camera on its own.
        if (isFirstTimeAlert) {

            checkAccountStatus(0);
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        isViewVisible = false;
        timerHandler.removeCallbacks(timerRunnable);

    }

    @Override
    public void onDestroy() {
        // Disconnects the Play services client built by showAlert before the fragment goes away.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. For REQUEST that is WRITE_EXTERNAL_STORAGE, so a
        // grant of storage with camera denied still counts as success.
        switch (requestCode) {
            case REQUEST_GPS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocationUpdate();
                }
                break;
            }
            case REQUEST: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //Reset Last time stamp difference in Time changedReceiver
                    long currentDiff = getCurrentDifference();
                    // The offset is recomputed from the device clock now that storage access is
                    // granted, before wrieData sets up files.
                    TimeChangedReceiver.saveLastTimeStampDiff(currentDiff);

                    wrieData();
                } else {

                    Toast.makeText(getActivity(), "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
                }
                // The request also asks for location, so location updates start once it is held.
                getLocationUpdate();
            }
            break;

        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three checks are independent ifs, each matching its own request code.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "GPS enabled", Toast.LENGTH_LONG).show();
                // GPS was just turned on from the settings dialog, so monitoring is started again.
                getLocationUpdate();
            } else {
                Toast.makeText(getActivity(), "GPS is not enabled", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == REQUEST_GPS_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                getLocationUpdate();
            }
        }

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                openCamera();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),"Picture was not taken", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showLoader(){
        // Hides the clock text (INVISIBLE keeps its space in the layout) and sets the flag that
        // blocks a second sync.
        isServiceRunning = true;
        txtCurrentTime.setVisibility(View.INVISIBLE);
    }

    private void hideLoader(){
        isServiceRunning = false;
        txtCurrentTime.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the "ppaexpiry" action with the upper-cased stored name, phone and code, plus device
     * and app details. The tag is passed on to checkAccountStatus. The loader stays up until the
     * error listener, a failure or inactive status in ppaexpiry, or the callbacks of
     * fetchCurrentLocalTime hide it.
     */
    private void registerDeviceInfo(int tag) {

        showLoader();
        PPAStoreRoom.showProgress(getActivity(), getResources().getString(R.string.loading));
        String API = NetworkUtil.BASE_URL;
        String deviceIMEI = PPAPreference.getDeviceIMEI();
        String deviceModel = PPAPreference.getDeviceModalName();
        String uName = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey");
        name = uName.toUpperCase();
        String uPhone = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey") ;
        phono = uPhone.toUpperCase();
        String rCode = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredCodeKey") ;
        String regcode = rCode.toUpperCase();

        Map<String, String> params4 = new HashMap<String, String>();
        params4.put("action", "ppaexpiry");
        params4.put("username", name);
        params4.put("phone_no", phono);
        params4.put("deivce_id", deviceIMEI);
        params4.put("apptype",getString(R.string.app_type) );
        params4.put("model",deviceModel);
        params4.put("ver", PPAAppController.getInstance().getVersionNumber());
        params4.put("code", regcode);
        params4.put("fcm_id", regcode);


        JsonObjectRequest req = new JsonObjectRequest(API,
                new JSONObject(params4),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A status of 404 means unauthorized, and exitApp runs. A response
                            // with no status still goes to ppaexpiry, where getInt("status")
                            // throws, so the loader is hidden and the method returns.
                            if (response.has("status")) {
                                int int_status = response.getInt("status");
                                if (int_status == 404) {
                                    exitApp();
                                } else {
                                    ppaexpiry(response);
                                }
                            } else {
                                ppaexpiry(response);
                            }

                        } catch (JSONException e ) {
                            e.printStackTrace();
                        }
                        // The progress dialog closes after the response is handled on every path,
                        // since ppaexpiry catches its own exceptions.
                        PPAStoreRoom.closeProgress();
                    }

                    private void ppaexpiry(JSONObject response) {
                        boolean isActive = false;
                        // isCrash stays true only when the status parses and activestatus is not
                        // 1. The loader is then hidden and crashApp runs. Any JSON exception above
                        // hides the loader and returns early, so crashApp does not run.
                        boolean isCrash = true;

                        try {

                            Log.d("RES", response.toString());

                            // Throws when the status is missing
                            response.getInt("status");


                            if ((response.has("status") )) {

                                int Activestatus = response.getInt("activestatus");
                                String expirydate = response.getString("expirydate");

                                // Only an active status updates preferences. For any other value,
                                // isActive stays false and isCrash stays true, so the loader is
                                // hidden and crashApp runs.
                                if (Activestatus == 1) {
                                    // The expiry date is stored before NetworkUtil.checkExpireDate
                                    // is called.
                                    PPAPreference.getSharedInstance().putString("ExpireDate", expirydate);

                                    if (NetworkUtil.checkExpireDate()) {

                                        // Fields are read and stored one by one, so a missing
                                        // field stops the rest partway. For example, without
                                        // Orgphone_no, the three status flags are already saved,
                                        // but the owner number, loft data and "Sync Done" toast
                                        // are skipped. checkAccountStatus and the time fetch still
                                        // run afterwards.
                                        try {

                                            int res_isCameraAllowed =  response.getInt("isCameraAllowed");

                                            int res_accountActivated = response.getInt("accountstatus");
                                            int loftActivated = response.getInt("loftstatus");

                                            PPAPreference.getSharedInstance().putString("ExpireDate", expirydate);
                                            // The flags are stored as strings and read back as
                                            // ints through getpreferenceIntFromString in
                                            // checkAndOpenCamera and checkAccountStatus.
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusAccountActivated",""+res_accountActivated);
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated",""+loftActivated);
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusCameraActivated",""+res_isCameraAllowed);

                                            String res_loft_ownerNumber = response.getString("Orgphone_no");

                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusOwnerPhonenumber",""+res_loft_ownerNumber);

                                            // Loft image and coordinates are overwritten only when
                                            // the loft is active. Otherwise the values saved
                                            // earlier stay in place.
                                            if (loftActivated == 1) {

                                                String res_loft_latitude = response.getString("latitude");
                                                String res_loft_longitude = response.getString("longitude");

                                                String loft_image = response.getString("loft_image");

                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey",""+loft_image);
                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey",""+res_loft_latitude);
                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey",""+res_loft_longitude);

                                            }

                                            Toast.makeText(baseActivity, "Sync Done", Toast.LENGTH_SHORT).show();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Reads the account flag just stored above, so an
                                        // activation alert reflects this sync.
                                        checkAccountStatus(tag);

                                        // Fetch the time.

                                        fetchCurrentLocalTime();

                                    } else {
                                        // When the expiry check fails, the host moves to its sync
                                        // screen and no time fetch is made.
                                        baseActivity.gotoSynchScreen();
                                    }

                                    isActive = true;
                                    isCrash = false;
                                }
                            } else {
                                isCrash = false;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            hideLoader();
                            return;
                        }

                        try {

                            if (!isActive) {

                                hideLoader();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if (isCrash) {
                            PPAAppController.crashApp();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, both the loader and the progress dialog
                        // are cleared, so the user can sync again.
                        VolleyLog.e("Error: ", error.getMessage());
                        hideLoader();
                        PPAStoreRoom.closeProgress();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };



        // The app's one queue, with the cache cleared and caching turned off, so every sync
        // reaches the server.
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.getCache().clear();
        req.setShouldCache(false);
        requestQueue.add(req);

    }



    /**
     * Sends the "syncinfo" action with the name and phone set by registerDeviceInfo. The send time
     * is recorded so the round trip can be added to the server timestamp.
     */
    private void fetchCurrentLocalTime() {

        usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");

        final long mobileTimeStampSource = System.currentTimeMillis();

        Map<String, String> params8 = new HashMap<String, String>();
        params8.put("action", "syncinfo");
        params8.put("username", name);
        params8.put("phone", phono);
        params8.put("apptype", getString(R.string.app_type));
        String API = NetworkUtil.TIME_API;

        JsonObjectRequest req = new JsonObjectRequest(API,
                new JSONObject(params8),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden first thing, so isServiceRunning is already false if syncinfo
                        // calls usercheck below.
                        hideLoader();
                        PPAStoreRoom.closeProgress();
                        Log.d("RESPONSETIME", response.toString());
                        try {
                            if (response.has("status")) {
                                int int_status = response.getInt("status");
                                if (int_status == 404) {
                                    exitApp();
                                } else {
                                    syncinfo(response);
                                }
                            } else {
                                syncinfo(response);
                            }

                        } catch (JSONException e ) {
                            e.printStackTrace();
                        }
                    }

                    // The arrival time is taken at once, before any parsing, so the measured round
                    // trip stays close to the network time.
                    private void syncinfo(JSONObject response) {

                        final long mobileTimeStampDest = System.currentTimeMillis();

                        try {

                            String timestamp = response.getString("isttimestamp");

                            String res_usert = response.getString("usertype");

                            // If the server reports a different user type, it is stored and read
                            // back, and usercheck starts a new registerDeviceInfo sync.
                            if (!usertype.equalsIgnoreCase(res_usert)){
                                PPAPreference.getSharedInstance().setpreferenceString("kUserType",res_usert);
                                usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");
                                usercheck();
                            }

                            try {

                                Log.d("RES", response.toString());

                                // Request round-trip time
                                long intervalMobileTime = mobileTimeStampDest - mobileTimeStampSource;

                                // isttimestamp is parsed as seconds, turned into milliseconds, and
                                // the whole round trip is added. For example, "1700000000" with a
                                // 400 ms round trip gives 1,700,000,000,400. A value above
                                // Integer.MAX_VALUE throws NumberFormatException, which the inner
                                // catch takes, so none of the offsets are saved.
                                long timestampInternet = Integer.parseInt(timestamp) * 1000L + intervalMobileTime;

                                long bootTime = SystemClock.elapsedRealtime();

                                long currentMobileTime = System.currentTimeMillis();

                                // Difference between internet time and boot time
                                long bootDiff = timestampInternet - bootTime ;

                                PPFileReader.getmSharedInstance().saveLastTimeStampDifference(bootDiff);

                                // Save the last system time in preference.
                                PPAPreference.getSharedInstance().putLong("LastopenedTimestamp", currentMobileTime);


                                // Difference between timestamp and device
                                // First check for minus in the value.

                                long diff = timestampInternet - currentMobileTime;
                                if (diff < 0) {
                                    diff = currentMobileTime - timestampInternet;
                                }

                                PPAPreference.getSharedInstance().setLastMobileInterentTimeDifference(diff);

                                // Device clock minus boot time, the same formula as
                                // getCurrentDifference. It is saved both in TimeChangedReceiver
                                // and in preferences.
                                long difference = currentMobileTime - bootTime;

                                // Reset the timestamp difference
                                TimeChangedReceiver.saveLastTimeStampDiff(difference);

                                // Save it for background service.
                                PPAPreference.getSharedInstance().setLastSavedTimeDifference(difference);

                                JSONObject props = new JSONObject();

                                props.put("internet_time", timestampInternet);
                                props.put("boot_time", bootTime);
                                props.put("device_time", currentMobileTime);
                                props.put("screen", "MainScreen");
                                props.put("diff_boot_device", difference);
                                props.put("diff_internet_device", diff);
                                props.put("response", response);

                                // Sends all intermediate values and the raw response as one
                                // "SyncLog" event through the host activity.
                                baseActivity.trackEvent(props, "SyncLog");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the loader and progress dialog are cleared and a toast
                        // appears; no time offsets are changed.
                        hideLoader();
                        PPAStoreRoom.closeProgress();
                        Toast.makeText(getActivity(),"Check your internet",Toast.LENGTH_SHORT).show();

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("userToken",accessToken);
                return headers;
            }
        };

        // Queued like registerDeviceInfo: the shared cache is cleared and caching is off, so the
        // time is read fresh from the server.
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.getCache().clear();
        req.setShouldCache(false);
        requestQueue.add(req);

    }

    /**
     * Takes epoch seconds, converts them to milliseconds and adds the default zone's offset at
     * that instant. For example, 1,700,000,000 in a +05:30 zone gives 1,700,000,000,000 +
     * 19,800,000 = 1,700,019,800,000. The format and parse round trip uses one pattern and zone,
     * so it returns the same instant to the second. Any exception returns 0.
     */
    public long getDateCurrentTimeZone(long timestamp) {
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currenTimeZone = calendar.getTime();

            // Now Date object is in current time zone

            Date date = sdf.parse(sdf.format(currenTimeZone));
            return date.getTime();

        }catch (Exception e) {

            e.printStackTrace();

        }
        return 0;
    }


    private void exitApp() {

        // Uses the framework AlertDialog rather than the support one. It cannot be cancelled, so
        // OK is the only way out.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears every stored preference, including tokens and status flags,
                        // before opening the login screen.
                        PPAPreference.getSharedInstance().clearPreference();
                        Intent intent = new Intent(getActivity(), LoginViewActivity.class);
                        startActivity(intent);
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }
}
