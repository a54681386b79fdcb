/*
 * Home screen that shows the registered user, a clock, the distance to the loft, and navigation
 * buttons. On create it asks for storage, camera, location and phone-state permissions; once
 * storage is granted, wrieData prepares local files and starts the upload service.
 * getLocationUpdate attaches a listener to the shared GPSMonitoring instance, and that listener
 * drives the progress dialog and the distance text. Tapping the sync area sends one Volley request
 * for the account status and, when the account is active and not expired, a second request for
 * server time. The offsets saved from that second request feed the once-a-second clock loop, which
 * runs only between onResume and onPause.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.adapter.PPListAdapter;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.GPSMonitoring;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;
import com.valtemex.ppa.ppa.utility.PPFileReader;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PPAActivity {

    /**
     * Startup and camera-button permission requests both use this code, so
     * onRequestPermissionsResult answers both in the same branch.
     */
    private static final int REQUEST = 112;
    /**
     * Serves as a permission request code and is also compared against in onActivityResult.
     */
    static final int REQUEST_GPS_PERMISSION = 99;
    PPListAdapter mAdapter = null;
    ArrayList<String> mArrayList = new ArrayList<String>();
    ImageView addImageHolder = null;
    TextView txtCurrentTime = null;
    /**
     * Set only by wrieData. Until then a tap on the camera holder requests permissions again
     * instead of checking the camera gates.
     */
    boolean hasStorageAccess = false;
    /**
     * Set when the activation dialog is posted and cleared only by its Ok button, so repeated
     * checks do not stack several copies of that dialog.
     */
    boolean isalertvisble = false;
    int hours;
    int mins;
    /**
     * name and phono are assigned in registerDeviceInfo and read later by fetchCurrentLocalTime,
     * so the time request sends the same values as the status request.
     */
    String phono;
    String name;
    /**
     * The value "1" selects the admin menu in usercheck. fetchCurrentLocalTime replaces it when
     * the server reports a different type.
     */
    String usertype;
    AVLoadingIndicatorView avloader;
    /**
     * Created lazily by showAlert and disconnected in onDestroy. Once it is non-null, showAlert
     * does nothing more for this activity instance.
     */
    private GoogleApiClient googleApiClient;
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    ProgressDialog progressDialog;
    ImageView btnPhotos,btnLoft,btnResult,btnmember,useradmin,usernormal;
    ProgressBar progressBar;
    TextView txtVersionNumber,txtusername,txtphno,txtdistance;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_home_new);
        setEnableOnResumeValidation(true);
        addImageHolder = findViewById(R.id.takImage);
        txtCurrentTime = findViewById(R.id.txtTime);
        txtusername = findViewById(R.id.txtusername);
        txtphno = findViewById(R.id.txt_mobile);
        btnPhotos = findViewById(R.id.btngallery);
        progressBar = findViewById(R.id.progressBar);
        btnLoft = findViewById(R.id.btnprofile);
        btnResult = findViewById(R.id.btnresult);
        txtdistance = findViewById(R.id.txtdistance);
        btnmember = findViewById(R.id.btnmember);
        useradmin = findViewById(R.id.useradmin);
        usernormal = findViewById(R.id.normaluser);
        String username = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        // This local variable shadows the phono field, which stays unset until registerDeviceInfo
        // assigns it.
        String phono = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();

        // Read before usercheck runs below, because usercheck branches on this field.
        usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");

        txtusername.setText(""+username);
        txtphno.setText(""+phono);

        setCopyRight();
        // Starts the sync guard cleared and the clock text visible.
        hideLoader();
        initListener();
        setupView();
        usercheck();
        // Installs a VM policy built with no detections, which replaces the default one, so
        // VM-level StrictMode checks are off for the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        // Runtime permissions exist only from API 23. Below that they are granted at install, so
        // file setup runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
            // When the check fails, wrieData waits for the REQUEST answer in
            // onRequestPermissionsResult.
            if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQUEST);
            } else {
                wrieData();
            }
        } else {
            wrieData();
        }
        // Called at once even while the request above is pending. Without a location permission it
        // only asks for one and returns.
        getLocationUpdate();
    }

    /**
     * Shows one of two menu icons. A usertype equal to "1" (case ignored) gives the admin menu
     * with four actions; any other value gives the normal menu with two. Menu items are matched by
     * their title text, so a title in the menu resources that differs from these strings opens
     * nothing. Calling this again, as fetchCurrentLocalTime does, swaps which icon is visible and
     * replaces the listener.
     */
    private void usercheck(){

        if(usertype.equalsIgnoreCase("1")){
            usernormal.setVisibility(View.INVISIBLE);
            useradmin.setVisibility(View.VISIBLE);
            useradmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu pm = new PopupMenu(MainActivity.this, v);
                    pm.getMenuInflater().inflate(R.menu.popupadminuser, pm.getMenu());
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The comparison is on the visible title, not the item id. Changing a
                            // menu title therefore means changing this string too.
                            if(item.getTitle().equals("Edit Profile")){
                                Intent in = new Intent(MainActivity.this,ProfileActivity.class);
                                startActivity(in);
                            }else if(item.getTitle().equals("Add Pigeon")){
                                Intent in = new Intent(MainActivity.this,AddPegion.class);
                                startActivity(in);
                            }else if (item.getTitle().equals("Liberation")){
                                Intent in = new Intent(MainActivity.this,LiberationActivity.class);
                                startActivity(in);
                            }else if (item.getTitle().equals("Basketing")){
                                Intent in = new Intent(MainActivity.this,RaceList.class);
                                startActivity(in);
                            }
                            // Returns true for every item, so the click counts as handled even
                            // when no title matched.
                            return true;
                        }
                    });
                    pm.show();

                }
            });

        }else{
            useradmin.setVisibility(View.INVISIBLE);
            usernormal.setVisibility(View.VISIBLE);
            usernormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu pm = new PopupMenu(MainActivity.this, v);
                    pm.getMenuInflater().inflate(R.menu.popupmenunormaluser, pm.getMenu());
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if(item.getTitle().equals("Edit Profile")){
                                Intent in = new Intent(MainActivity.this,ProfileActivity.class);
                                startActivity(in);
                            }else if(item.getTitle().equals("Add Pigeon")){
                                Intent in = new Intent(MainActivity.this,AddPegion.class);
                                startActivity(in);
                            }
                            return true;
                        }
                    });
                    pm.show();
                }
            });
        }
    }


    /**
     * Binds three buttons that each start another screen without extras, then applies the fonts.
     */
    public void setupView() {

        btnLoft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoftUpdateActivity.class));

            }
        });

        btnResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ResultActivity.class));
            }
        });

        btnmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MemberActivity.class));
            }
        });

        setCustomFonts();
    }

    private void setCustomFonts() {
        PPAUtility.setFontName(this, txtusername, "Poppins_SemiBold.ttf");
        PPAUtility.setFontName(this, txtphno, "Poppins_Regular.ttf");
        PPAUtility.setFontName(this, txtCurrentTime, "Poppins_Bold.ttf");
        PPAUtility.setFontName(this, txtdistance, "Poppins_Regular.ttf");
    }

    /**
     * Stored flags are read as integers. The camera opens only when the account, camera and loft
     * flags are all 1 and GPSMonitoring accepts the loft range. Otherwise at most one dialog is
     * chosen, in this order: account 0, then camera 0, then empty loft latitude, then loft 0. For
     * example, with all flags at 1 but outside the range, no branch matches and nothing is shown.
     * A flag value of 2 is likewise neither accepted nor explained.
     */
    public void checkAndOpenCamera() {
        int isAccountActivated = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusAccountActivated");
        int isLoftActivated = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusLoftActivated");
        int isCameraActivated = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusCameraActivated");
        // Refreshes the distance text before the range decision, so the screen shows the distance
        // at the moment of the tap.
        updateDistance();
        if (isAccountActivated == 1 && isCameraActivated == 1 && isLoftActivated == 1 && GPSMonitoring.getInstance().checkLoftRange(this)) {
            openCamera();
        } else {
            if (isAccountActivated == 0) {
                if (!isalertvisble) {
                    showAccountActivationMessage();
                }
            } else if (isCameraActivated == 0) {
                showCameraDisabledMessage();
            } else {
                // The loft latitude is what fills loftUID. An empty latitude means no loft has
                // been set up, and the setup dialog is offered instead of the activation message.
                String loftUID = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
                PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
                if (loftUID.length() == 0) {
                    showLoftSetupMessage();
                } else if (isLoftActivated == 0) {
                    showLoftNotActivatedMessage();
                }
            }
        }
    }

    /**
     * Clearing isFirstTimeAlert stops onResume from repeating this check after the first time an
     * inactive account is found. A later sync still calls it directly.
     */
    public void checkAccountStatus() {
        int isAccountActivated = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusAccountActivated");
        if (isAccountActivated == 0) {
            isFirstTimeAlert = false;
            if (!isalertvisble) {
                showAccountActivationMessage();
            }
        }
    }

    /**
     * Each dialog is posted with runOnUiThread, which runs at once when already on the UI thread.
     * The dialogs are not cancelable, so the empty cancel listener is not reached by back presses
     * or outside taps.
     */
    private void showLoftNotActivatedMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.loft_not_activated_title)).setMessage(getString(R.string.loft_not_activated)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });

    }

    private void showLoftSetupMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setup opens the loft screen; the dialog closes on its own after the button.
                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.loft_empty_title)).setMessage(getString(R.string.loft_empty)).setCancelable(false).setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, LoftUpdateActivity.class));
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });

    }

    private void showCameraDisabledMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.camera_disabled_title)).setMessage(getString(R.string.camera_disabled)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });

    }

    /**
     * Starts true and is cleared by checkAccountStatus once the account is found inactive.
     */
    boolean isFirstTimeAlert = true;

    /**
     * The flag is set before posting, so a second call made before the dialog appears is already
     * suppressed. With the dialog not cancelable, Ok is the path that clears the flag.
     */
    private void showAccountActivationMessage() {
        isalertvisble = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.account_not_activated_title)).setMessage(getString(R.string.account_not_activated)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isalertvisble = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
            }
        });

    }

    /**
     * Either fine or coarse permission lets it continue. With neither, it requests fine location
     * only and returns, and the answer re-enters through REQUEST_GPS_PERMISSION. The listener is
     * stored on the shared GPSMonitoring instance, so each call replaces the previous listener.
     */
    public void getLocationUpdate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS_PERMISSION);
            return;
        }
        // Started shows the progress dialog, each text change updates the dialog message and the
        // distance, and completion updates the distance once more before closing the dialog.
        GPSMonitoring.getInstance().locationChangeUpdateListener = new GPSMonitoring.LocationChangeUpdate() {
            @Override
            public void onLocationUpdateStarted() {
                showProgress();
            }

            @Override
            public void onLocationUpdateChangeText(String text) {
                if (progressDialog != null) {
                    progressDialog.setMessage(text);
                }
                updateDistance();

            }

            @Override
            public void onLocationUpdateCompleted() {
                 updateDistance();
                closeProgress();
            }
        };
        final LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts here; with GPS off, showAlert asks the system to turn
        // location settings on.
        if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            GPSMonitoring.getInstance().startLocation(MainActivity.this);
        }else {
            showAlert();
        }
    }

    /**
     * Both loft coordinates must be strings longer than two characters before parsing. The current
     * position comes from the last known good coordinates, which default to "0", so without a fix
     * the distance is measured to latitude 0, longitude 0. Every path returns false, so callers
     * cannot use the result to detect success.
     */
    public boolean updateDistance() {
        try {
            String loftLatitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
            String loftLongitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
            // A value such as "0" or an empty string fails this test. The text then becomes "0"
            // and an analytics event records the stored values.
            if (loftLatitude.length()>2 && loftLongitude.length()>2) {
                double lat = Double.parseDouble(loftLatitude);
                double lon = Double.parseDouble(loftLongitude);

                String _lastKnowLocationLatitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude", "0");
                String _lastKnowLocationLongitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude", "0");
                double curlat = Double.parseDouble(_lastKnowLocationLatitude);
                double curlon = Double.parseDouble(_lastKnowLocationLongitude);

                Location loftLocation = new Location("locationA");
                Location currentLocation = new Location("locationB");

                loftLocation.setLatitude(lat);
                loftLocation.setLongitude(lon);
                currentLocation.setLatitude(curlat);
                currentLocation.setLongitude(curlon);

                // distanceTo returns metres as a float.
                double distance = loftLocation.distanceTo(currentLocation);
                // For example, 1234.5 becomes "1234.50m (away from your loft)". The decimal
                // separator follows the default locale.
                String dis =String.format("%.02f", distance)+ "m (away from your loft)";
                txtdistance.setText(dis);
            }else{
                txtdistance.setText("0");
                // The Mixpanel event carries the loft values that failed the length test. Any
                // failure while building or sending it is only logged.
                try{
                    MixpanelAPI mp = PPAAppController.getInstance().getMixpanelInstance();
                    JSONObject props = new JSONObject();
                    props.put("screen","GPSMonitoring");
                    props.put("loft_latitude",loftLatitude);
                    props.put("loft_longitude",loftLongitude);
                    mp.track("validateTime",props );
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeProgress();
            return false;
        }
        return false;
    }

    /**
     * Runs its body only while googleApiClient is null. It checks settings for a high-accuracy
     * request with a 30 s interval and a 5 s fastest interval. When the settings need changing,
     * the system resolution dialog is launched and its outcome returns to onActivityResult under
     * REQUEST_CHECK_SETTINGS.
     */
    private void showAlert() {
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(com.google.android.gms.location.LocationServices.API).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30 * 1000)
                    .setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // Makes the settings dialog appear without a "never" choice.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    final Status status = result.getStatus();
                    // Only RESOLUTION_REQUIRED acts. SUCCESS and SETTINGS_CHANGE_UNAVAILABLE leave
                    // location start to a later getLocationUpdate call.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {

                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().

                                status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);

                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            break;
                    }
                }
            });
        }
    }


    /**
     * Sets the India time zone on both the formatter and the calendar. The Kolkata id here and the
     * Calcutta id in the field initializer name the same zone. The first tick is posted one second
     * later, and only while the screen is visible.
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
     * Wires the sync area, the camera holder and the gallery button. A sync tap is ignored while
     * isServiceRunning is set. registerDeviceInfo sets that flag through showLoader, and
     * hideLoader clears it.
     */
    public void initListener() {
        LinearLayout syncLayout = findViewById(R.id.synclayout);
        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (isServiceRunning) {
                        return;
                    }
                    if (PPAAppController.getInstance().isOnline()) {
                        registerDeviceInfo();
                    } else {
                        Toast.makeText(MainActivity.this, "Check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                // The request is asynchronous, so this dismisses any location progress dialog at
                // tap time, not after the sync finishes.
                closeProgress();
            }
        });

        addImageHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasStorageAccess) {
                    checkAndOpenCamera();
                } else {
                    // This retry asks for three permissions (no phone state), and the answer
                    // arrives in the REQUEST branch.
                    final String[] PERMISSIONS = {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION
                    };
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQUEST);
                }
            }
        });

        btnPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                startActivity(intent);

            }
        });
    }

    public void openCamera() {
        startActivity(new Intent(MainActivity.this, CameraActivity.class));
    }

    /**
     * Reads versionName from this app's own package info (flags 0) and shows it in
     * txtVersionNumber. A NameNotFoundException is only logged.
     */
    private void setBuildNumber() {
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            txtVersionNumber.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The add button opens the image screen; every other menu id is passed to the base
            // class.
            case R.id.addbutton:
                Intent intent = new Intent(MainActivity.this, ImageShowActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Difference between the wall-clock time and the time since boot.
     * @return
     */
    public static long getCurrentDifference() {
        // Adding the result to elapsedRealtime gives back the wall clock. For example, a wall time
        // of 5,000,000 ms and an elapsed time of 1,000,000 ms give 4,000,000. The value follows
        // the device clock, so changing that clock changes the result.
        long ms = SystemClock.elapsedRealtime();
        long current = System.currentTimeMillis();
        long diff = current - ms;
        return diff;
    }

    /**
     * Reached only once storage access is granted, or below API 23. It writes the profile, marks
     * storage access, then loads the JSON data, runs the initial setup check and creates the
     * gallery folder in that order. The upload service is started only when ImageUploadService
     * reports no running instance, which avoids starting a second one.
     */
    private void wrieData() {
        PPAAppController.getInstance().writeProfile();
        hasStorageAccess = true;
        PPFileReader.getmSharedInstance().loadJsonObject();
        PPFileReader.getmSharedInstance().checkInitailSetup();
        PPFileReader.getmSharedInstance().createGalleryDirectory();
        if (ImageUploadService.getService() == null) {
            PPAAppController.getInstance().startImageUploadservice(getApplicationContext());
        }
    }

    /**
     * Created during field initialisation on the main thread, so the handler uses the main looper
     * and the ticks run on the UI thread.
     */
    Handler timerHandler = new Handler();
    /**
     * Twelve-hour time with seconds and an AM/PM marker, for example "03:07:09 PM".
     */
    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
    Calendar timerCalender = null;
    {
        timerCalender = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
    }

    /**
     * Each tick shows elapsedRealtime plus the stored server offset. For example, 1,000,000
     * elapsed plus a 4,000,000 offset gives 5,000,000 ms. Boot-based time keeps moving when the
     * device clock is changed. While the stored offset is 0, which is also the default, the device
     * offset from getCurrentDifference is used, so the clock shows plain device time.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long currenttime = SystemClock.elapsedRealtime();
            long timediff = PPAPreference.getSharedInstance().getLong("lastKnownServersynDifference", 0);
            if (timediff == 0) {
               timediff = MainActivity.getCurrentDifference();
            }
            currenttime = currenttime + timediff;
            timerCalender.setTimeInMillis(currenttime);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtCurrentTime.setText(formatter.format(timerCalender.getTime()));
                }
            });
            // The loop reschedules itself only while visible. onPause clears the flag and removes
            // the pending tick, so a quick resume starts a single loop.
            if (isViewVisible) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Must stay distinct from the other request codes used in onActivityResult (0 and 99).
     */
    int REQUEST_CHECK_SETTINGS = 108;
    boolean isViewVisible = false;
    @Override
    protected void onResume() {
        super.onResume();
        // Set before startTimeInterval, which posts the first tick only when this flag is true.
        isViewVisible = true;
        startTimeInterval();
        // Checks the account only until checkAccountStatus has once found it inactive.
        if (isFirstTimeAlert) {
            checkAccountStatus();
        }
    }

    @Override
    protected void onPause() {
        isViewVisible = false;
        timerHandler.removeCallbacks(timerRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the client created by showAlert, if one was created.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * The REQUEST branch looks only at grantResults[0], which is storage in both permission arrays
     * that use this code. If storage is granted but the camera is denied, wrieData still runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_GPS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocationUpdate();
                }
                break;
            case REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Saves the device boot-to-wall offset before file setup.
                    TimeChangedReceiver.saveLastTimeStampDiff(getCurrentDifference());
                    wrieData();
                } else {
                    Toast.makeText(MainActivity.this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
                }
                // This request also asks for location, and the separate location request made
                // while it was pending gets no answer, so location updates start here.
                getLocationUpdate();
                break;
        }
    }

    int secs = 0;

    /**
     * Routes three codes: the location-settings resolution, the GPS code, and the camera capture
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Turning GPS on retries getLocationUpdate, which can now start monitoring because the
            // provider is enabled.
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "GPS enabled", Toast.LENGTH_LONG).show();
                getLocationUpdate();
            } else {
                // googleApiClient is already set, so if GPS is still off later, this activity
                // instance asks no more.
                Toast.makeText(getApplicationContext(), "GPS is not enabled", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_GPS_PERMISSION) {
            if(resultCode == RESULT_OK) {
                getLocationUpdate();
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // For capture code 0, RESULT_OK opens the camera screen again, and a cancel shows a
            // toast.
            if (resultCode == RESULT_OK) {
                openCamera();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(MainActivity.this, "Picture was not taken", Toast.LENGTH_SHORT).show();
            }
        }
    }
    public ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    /**
     * Exceptions from showing, for example once the activity's window is gone, are only logged.
     */
    public void showProgress() {
        try {
            if (progressDialog == null) {
                // Only the first call creates the dialog. The instance is kept after closeProgress
                // dismisses it, and each call shows it again.
                progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                progressDialog.setMessage("Verifying..");
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog has been created or it is already hidden, so location callbacks
     * and sync taps may call it freely.
     */
    public void closeProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Marks a sync as running, which blocks further sync taps, and hides the clock text while it
     * runs. hideLoader undoes both.
     */
    private  void showLoader() {
        isServiceRunning = true;
        txtCurrentTime.setVisibility(View.INVISIBLE);
    }

    private  void hideLoader() {
        isServiceRunning = false;
        txtCurrentTime.setVisibility(View.VISIBLE);
    }


    boolean isServiceRunning = false;
    /**
     * Posts the stored user name, phone, registration code, device id and model to the base URL
     * with action "ppaexpiry"; code and fcm_id carry the same value. An active account
     * (activestatus 1) has its expiry date stored. If NetworkUtil.checkExpireDate then passes, the
     * status flags are stored and the time request follows; if not, gotoSynchScreen runs. Any
     * other activestatus ends with crashApp.
     */
    private void registerDeviceInfo() {
        showLoader();
        final String url = NetworkUtil.BASE_URL;
        String IMEI = PPAPreference.getDeviceIMEI();
        String model = PPAPreference.getDeviceModalName();
        name = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        phono = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        String code = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredCodeKey").toUpperCase();
        Map<String, String> jsonParam = new HashMap<String, String>();
        jsonParam.put("action", "ppaexpiry");
        jsonParam.put("username", name);
        jsonParam.put("phone_no", phono);
        jsonParam.put("deivce_id", IMEI);
        jsonParam.put("apptype", getString(R.string.app_type));
        jsonParam.put("model", model);
        jsonParam.put("ver", PPAAppController.getInstance().getVersionNumber());
        jsonParam.put("code", code);
        jsonParam.put("fcm_id", code);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, new JSONObject(jsonParam), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean hasCrash = false;
                boolean isSuccessful = false;
                try {
                    Log.d("RES", response.toString());
                    // getInt throws when status is missing or not numeric, which jumps to the
                    // catch below. Past this line, has("status") holds.
                    response.getInt("status");
                    if (response.has("status")) {
                        int accountStatus = response.getInt("activestatus");
                        String expiryDate = response.getString("expirydate");
                        if (accountStatus == 1) {
                            isSuccessful = true;
                            PPAPreference.getSharedInstance().putString("ExpireDate", expiryDate);
                            if (NetworkUtil.checkExpireDate()) {
                                // A missing field stops storing the fields after it; for example,
                                // a missing "Orgphone_no" leaves the loft keys unchanged.
                                // checkAccountStatus and fetchCurrentLocalTime still run
                                // afterwards.
                                try {
                                    int isCameraActivated = response.getInt("isCameraAllowed");
                                    int isAccountActivated = response.getInt("accountstatus");
                                    int isLoftActivated = response.getInt("loftstatus");
                                    PPAPreference.getSharedInstance().putString("ExpireDate", expiryDate);
                                    PPAPreference.getSharedInstance().setpreferenceString("kStatusAccountActivated", ""+isAccountActivated);
                                    PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated", ""+isLoftActivated);
                                    PPAPreference.getSharedInstance().setpreferenceString("kStatusCameraActivated", ""+isCameraActivated);
                                    PPAPreference.getSharedInstance().setpreferenceString("kStatusOwnerPhonenumber", ""+response.getString("Orgphone_no"));
                                    // Loft coordinates and image are replaced only when the loft
                                    // is active; otherwise the earlier stored values remain.
                                    if (isLoftActivated == 1) {
                                        String latitude = response.getString("latitude");
                                        String longitude = response.getString("longitude");
                                        String loftPicture = response.getString("loft_image");
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey", ""+loftPicture);
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey", ""+latitude);
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey", ""+longitude);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs after the new flags are stored, so an inactive account
                                // shows its dialog straight away.
                                checkAccountStatus();
                                fetchCurrentLocalTime();

                            } else {
                                gotoSynchScreen();
                            }
                        } else {
                            // An inactive account shuts the app down
                            hasCrash = true;
                        }

                    }
                    // On success the loader stays up; fetchCurrentLocalTime's callbacks clear it
                    // instead.
                    if (!isSuccessful) {
                        hideLoader();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The crash runs after the try block, once the loader has been hidden.
                if (hasCrash) {
                    PPAAppController.crashApp();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged here.
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        // Clears every cached response in the shared queue, then disables caching for this request
        // so the status is always fetched fresh.
        requestQueue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Re-reads usertype and notes the wall time before posting. The response gives server seconds
     * and a user type; a changed type is stored and the menus rebuilt. The server time in
     * milliseconds, plus the round trip, becomes the base for the offsets the clock and time
     * checks store.
     */
    private void fetchCurrentLocalTime() {

        usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");
        final long timeBeforeRequest = System.currentTimeMillis();
        Map<String, String> jsonParam = new HashMap<String, String>();
        jsonParam.put("action", "syncinfo");
        jsonParam.put("username", name);
        jsonParam.put("phone", phono);
        jsonParam.put("apptype", getString(R.string.app_type));
        String url = NetworkUtil.TIME_API;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, new JSONObject(jsonParam), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoader();
                Log.d("RESPONSETIME",response.toString());
                long timeAfterRequest = System.currentTimeMillis();
                try {
                    String timestamp = response.getString("isttimestamp");
                    String usertype1 = response.getString("usertype");

                    // A different type from the server is stored and usercheck runs again, which
                    // swaps the menu icon.
                    if(!usertype.equalsIgnoreCase(usertype1))
                    {
                        PPAPreference.getSharedInstance().setpreferenceString("kUserType",usertype1);
                        usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");
                        usercheck();
                    }

                    try {
                        Log.d("RES", response.toString());
                        long requestTime = timeAfterRequest - timeBeforeRequest;
                        // The 1000L factor keeps the multiplication in long. For example, "1000"
                        // seconds with a 300 ms round trip gives 1,000,300 ms. Integer.parseInt
                        // rejects values above 2,147,483,647, and that exception is caught just
                        // below.
                        long internetServerTimeStamp = (Integer.parseInt(timestamp) * 1000L) + requestTime;
                        long bootTimeStamp = SystemClock.elapsedRealtime();
                        long devicetime = System.currentTimeMillis();

                        // Server time minus elapsedRealtime is the offset that lets boot time plus
                        // the offset reproduce server time.
                        PPFileReader.getmSharedInstance().saveLastTimeStampDifference(internetServerTimeStamp - bootTimeStamp);
                        PPAPreference.getSharedInstance().putLong("LastopenedTimestamp", devicetime);
                        long diffWithInternet = internetServerTimeStamp - devicetime;
                        // Stores the absolute gap. For example, device 900 and server 1,000 give
                        // 100, as do device 1,100 and server 1,000.
                        if (diffWithInternet < 0) {
                            diffWithInternet = devicetime - internetServerTimeStamp;
                        }

                        PPAPreference.getSharedInstance().setLastMobileInterentTimeDifference(diffWithInternet);
                        // The device's own boot-to-wall offset is saved in two places, alongside
                        // the server-based one.
                        long bootdeviceTimeDifference = devicetime - bootTimeStamp;
                        TimeChangedReceiver.saveLastTimeStampDiff(bootdeviceTimeDifference);
                        PPAPreference.getSharedInstance().setLastSavedTimeDifference(bootdeviceTimeDifference);
                        JSONObject props = new JSONObject();
                        props.put("internet_time", internetServerTimeStamp);
                        props.put("boot_time", bootTimeStamp);
                        props.put("device_time", devicetime);
                        props.put("screen", "MainScreen");
                        props.put("diff_boot_device", bootdeviceTimeDifference);
                        props.put("diff_internet_device", diffWithInternet);
                        props.put("response",response);
                        trackEvent(props, "SyncLog");
                        Toast.makeText(getApplicationContext(),"Done",Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                Toast.makeText(getApplicationContext(),"Check your internet",Toast.LENGTH_SHORT).show();
            }
        });
        // Caching is off because a cached reply would also break the round-trip timing added to the
        // timestamp.
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Takes seconds. It adds the default zone's offset, formats the result, and parses it back in
     * the same zone. The net result is the timestamp in milliseconds shifted by that offset. For
     * example, 1000 s with a +5:30 zone gives 1,000,000 + 19,800,000 = 20,800,000. Any exception
     * returns 0.
     */
    public long getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentTimeZone = calendar.getTime();
            String formateDate = formatter.format(currentTimeZone);
            Date localtime = formatter.parse(formateDate);
            return localtime.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
