/*
 * Drives the launch screen, which checks that the app is registered and has its permissions, syncs
 * the clock with the server and then opens the main screen. A tap on the time panel runs
 * registerDeviceInfo, which checks the account through a ppaexpiry request and stores the account,
 * loft and camera flags. When the account is active it chains into fetchCurrentLocalTime, which
 * stores clock offsets, sets the synced flags and calls gotoMainScreen. The once-a-second
 * timerRunnable shows the clock in the India zone by adding a stored offset to time since boot. It
 * runs only between onResume and onPause, tracked by isViewVisible.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;
import com.valtemex.ppa.ppa.utility.PPFileReader;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends PPAActivity {

    /**
     * Both permission requests use this code, so onRequestPermissionsResult handles the launch
     * request and the one from gotoMainScreen the same way.
     */
    private static final int REQUEST = 112;
    RelativeLayout lay_time;
    TextView txtCurrentTime = null;
    TextView txtVersionNumber;
    int secs = 0;
    /**
     * Gates timer rescheduling and is set in onResume before startTimeInterval checks it; the
     * ticks stop once onPause clears it.
     */
    boolean isViewVisible = false;
    Handler timerHandler = new Handler();
    /**
     * Shared by every tick; its zone is set in startTimeInterval, so output before the first
     * resume would use the device zone.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
    Calendar timerCalender = Calendar.getInstance();
    String accessToken;
    /**
     * Set from the ppaexpiry reply and read again inside fetchCurrentLocalTime's response handler.
     */
    int status, mins, hours;
    String name, phono;
    AVLoadingIndicatorView aviloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_new);

        // An unregistered user goes to login, and the early return skips the view lookups, so
        // nothing later in onCreate runs.
        if (!PPAPreference.getSharedInstance().checkUserRegistred()) {
            Intent intent = new Intent(this, LoginViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        aviloading = findViewById(R.id.aviloading);
        txtCurrentTime = findViewById(R.id.txtTime);
        txtVersionNumber = findViewById(R.id.txtbuildnumber);
        lay_time = findViewById(R.id.lay_time);

        // Read once here and sent as the userToken header by both requests, so a token changed
        // after launch is not picked up until the activity is recreated.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");

        setCopyRight();

        String[] permissons = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

        // With all four permissions and a synced device, the app goes on only if doThreeValidation
        // also passes. With permissions but no sync, nothing happens until the user taps the time
        // panel. Missing permissions trigger a request, and the result lands in
        // onRequestPermissionsResult.
        if (hasPermissions(this, permissons) && this.getDeviceSynched()) {
            this.hasStorageAccess = true;
            if (this.doThreeValidation()) {
                gotoMainScreen();
            }
        } else if (!hasPermissions(this, permissons)) {
            ActivityCompat.requestPermissions(this, permissons, REQUEST);
        }


        // The time panel is the resync button: online it starts the two-request sync chain, and
        // offline it only shows a toast.
        lay_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PPAAppController.getInstance().isOnline()) {
                    registerDeviceInfo();
                } else {
                    Toast.makeText(SyncActivity.this, "Check your internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        setBuildNumber();
        setCustomFonts();

    }

    private void setCustomFonts() {
        String fontPath = "Poppins_Bold.ttf";
        PPAUtility.setFontName(this, txtCurrentTime, fontPath);
    }

    /**
     * Shows the versionName from the package manager. If its own package isn't found, the label
     * keeps its layout text.
     */
    private void setBuildNumber() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            txtVersionNumber.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void gotoMainScreen() {

        // The activation flag is stored as a string, for example "1", and parsed here, and only 1
        // counts as activated. registerDeviceInfo writes it from accountstatus.
        if (PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusAccountActivated") == 1) {
            // Both flags are set together at the end of a good sync in fetchCurrentLocalTime.
            // Without them the user gets a toast asking for a resync, not the main screen.
            if (PPAPreference.getSharedInstance().getBoolean("kDeviceSynchedOnce", false) && isLastSynched()) {
                // Unlike onCreate, phone state is not required at this point, only storage, camera
                // and location.
                String[] permissons = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

                if (hasPermissions(this, permissons)) {
                    Intent intent = new Intent(this, BaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    // The grant result comes back through onRequestPermissionsResult, which
                    // reaches gotoMainScreen again by way of wrieData.
                    ActivityCompat.requestPermissions(this, permissons, REQUEST);
                }
            } else {
                Toast.makeText(SyncActivity.this, "Click ReSync button to get live time", Toast.LENGTH_LONG).show();
            }
        } else {
            showAccountActivationMessage();
        }

    }

    /**
     * A blocking notice with no action beyond dismissal. The user stays on this screen and can
     * resync after activation.
     */
    private void showAccountActivationMessage() {
         new AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_not_activated_title))
                .setMessage(getString(R.string.account_not_activated))
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    /**
     * Kept in its own "initialSynch" preferences file, apart from the PPAPreference store, and
     * false until the first good sync.
     */
    public boolean isLastSynched() {
        SharedPreferences syncpref = PPAAppController.getInstance().getSharedPreferences("initialSynch", MODE_PRIVATE);
        return syncpref.getBoolean("isDeviceSynchedOneTime", false) ;
    }

    public void setisLastSynched(boolean synch) {

        SharedPreferences syncpref = PPAAppController.getInstance().getSharedPreferences("initialSynch", MODE_PRIVATE);
        SharedPreferences.Editor edit = syncpref.edit();
        edit.putBoolean("isDeviceSynchedOneTime", synch);
        // commit writes synchronously, so the flag is on disk before gotoMainScreen runs right
        // after it. The boolean it returns is ignored.
        edit.commit();

    }

    /**
     * Formatter and calendar both use Asia/Kolkata, so the clock shows India time whatever the
     * device zone is.
     */
    public void startTimeInterval() {
        TimeZone tz = TimeZone.getTimeZone("Asia/Kolkata");
        formatter.setTimeZone(tz);
        timerCalender.setTimeZone(tz);
        // The first tick comes one second after resume, so the label keeps its previous text until
        // then.
        if (isViewVisible)
            timerHandler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Each tick computes wall time from the monotonic boot clock, so changing the device's own
     * clock does not move the display.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedRealTimeMs = SystemClock.elapsedRealtime();

            // A zero offset means nothing is stored, so it falls back to MainActivity's current
            // difference.
            long timeDifference = PPAPreference.getSharedInstance().getLong("lastKnownServersynDifference", 0);
            if (timeDifference == 0) {
                timeDifference = MainActivity.getCurrentDifference();
            }

            // Example: 3,600,000 ms since boot plus an offset of 1,700,000,000,000 gives
            // 1,700,003,600,000 ms since the epoch, which is then formatted.
            long timestampToBeShown = elapsedRealTimeMs + timeDifference;

            timerCalender.setTimeInMillis(timestampToBeShown);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While the loader is shown the label is INVISIBLE, so ticks during a sync
                    // compute the time but leave the text alone.
                    if (txtCurrentTime.getVisibility() == View.VISIBLE) {

                        // A result such as "03:07:09 PM" splits at the space into the time and the
                        // marker, shown on separate lines. Output with no space is shown whole.
                        String currTime[] = formatter.format(timerCalender.getTime()).split(" ");

                        if (currTime.length >= 2)
                            txtCurrentTime.setText(currTime[0] + "\n" + currTime[1] + "\n");
                        else
                            txtCurrentTime.setText(formatter.format(timerCalender.getTime()) + "\n");
                    }
                }
            });

            // Reschedules itself every second while visible. onPause clears isViewVisible and
            // removes the tick already posted, so a quick resume starts a single chain.
            if (isViewVisible)
                timerHandler.postDelayed(this, 1000);

        }
    };

    /**
     * Runs once storage is granted: it writes the profile and sets up the JSON data and gallery
     * folder, then tries to open the main screen.
     */
    private void wrieData() {
        PPAAppController.getInstance().writeProfile();
        hasStorageAccess = true;
        PPFileReader.getmSharedInstance().loadJsonObject();
        PPFileReader.getmSharedInstance().checkInitailSetup();
        PPFileReader.getmSharedInstance().createGalleryDirectory();
        gotoMainScreen();
    }

    @Override
    protected void onResume() {
        // Must be set before startTimeInterval, which only posts the first tick when the view is
        // visible.
        isViewVisible = true;
        startTimeInterval();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing the flag and removing the posted tick together stop the chain. A tick already
        // running sees the false flag and does not repost.
        isViewVisible = false;
        timerHandler.removeCallbacks(timerRunnable);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST) {
            // Only the first result is checked, which is external storage in both request lists. A
            // denial there shows a toast, and nothing else is attempted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Stores MainActivity's current difference before the setup in wrieData runs.
                TimeChangedReceiver.saveLastTimeStampDiff(MainActivity.getCurrentDifference());
                wrieData();
            } else {
                Toast.makeText(SyncActivity.this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLoader() {
        // INVISIBLE keeps the label's space in the layout, so the spinner takes its place without
        // shifting the screen.
        txtCurrentTime.setVisibility(View.INVISIBLE);
        aviloading.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        txtCurrentTime.setVisibility(View.VISIBLE);
        aviloading.setVisibility(View.GONE);
    }

    /**
     * First request of the sync. It shows the loader, which stays up through fetchCurrentLocalTime
     * when the account is active and is hidden on every other path.
     */
    private void registerDeviceInfo() {

        this.showLoader();

        String TAG = "RES";
        String prod_url = NetworkUtil.BASE_URL;

        String device_id = PPAPreference.getDeviceIMEI();
        String modelname = PPAPreference.getDeviceModalName();

        // Kept in fields because fetchCurrentLocalTime sends the same name and phone. Both are
        // upper-cased, and so is the code.
        name = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        phono = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        String secretcode = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredCodeKey").toUpperCase();

        // new JSONObject(params) sends these as a JSON body, so the server gets string values
        // only.
        Map<String, String> params = new HashMap<>();
        params.put("action", "ppaexpiry");
        params.put("username", name);
        params.put("phone_no", phono);
        params.put("deivce_id", device_id);
        params.put("apptype", getString(R.string.app_type));
        params.put("model", modelname);
        params.put("ver", PPAAppController.getInstance().getVersionNumber());
        params.put("code",secretcode);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(prod_url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        boolean isCrashable = false;
                        try {
                            Log.d(TAG, response.toString());
                            // A reply without an integer status throws into the outer catch, which
                            // hides the loader and ends the sync.
                            status = response.getInt("status");

                            // A 404 status shows the server's msg in a dialog. OK clears every
                            // stored preference and opens login, and this activity is not
                            // finished.
                            if (status == 404) {
                                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(SyncActivity.this);
                                dialogBuilder.setMessage(response.getString("msg")).setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {

                                                PPAPreference.getSharedInstance().clearPreference();

                                                Intent intent = new Intent(SyncActivity.this, LoginViewActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                android.app.AlertDialog dialog = dialogBuilder.create();
                                dialog.show();

                            } else {
                                boolean isActive = false;
                                if (response.has("status")) {
                                    // activestatus and expirydate are read without a guard. If
                                    // either is missing, it drops to the outer catch and hides the
                                    // loader.
                                    int activestatus = response.getInt("activestatus");

                                    String expdate = response.getString("expirydate");
                                    if (activestatus == 1) {
                                        PPAPreference.getSharedInstance().putString("ExpireDate", expdate);

                                        // The inner catch lets the sync go on when an optional
                                        // field is missing. Flags stored before the failing read
                                        // stay saved, and the later ones keep their old values.
                                        try {
                                            int isCameraActive = response.getInt("isCameraAllowed");

                                            int accountstatus = response.getInt("accountstatus");
                                            int loftstatus = response.getInt("loftstatus");

                                            PPAPreference.getSharedInstance().putString("ExpireDate", expdate);
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusAccountActivated", accountstatus + "");
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated", loftstatus + "");
                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusCameraActivated", isCameraActive + "");

                                            PPAPreference.getSharedInstance().setpreferenceString("kStatusOwnerPhonenumber", response.getString("Orgphone_no") + "");

                                            // Loft location and image are only refreshed when the
                                            // loft is active, and otherwise keep their stored
                                            // values.
                                            if (loftstatus == 1) {
                                                String loftLatitude = response.getString("latitude");
                                                String loftLongitude = response.getString("longitude");
                                                String loftImg = response.getString("loft_image");
                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey", loftImg + "");
                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey", loftLatitude + "");
                                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey", loftLongitude + "");
                                            }

                                        } catch (Exception rs) {
                                            rs.printStackTrace();
                                        }

                                        // Chains the time request and marks the reply active, so
                                        // the loader stays up until that second response hides it.
                                        fetchCurrentLocalTime();
                                        isActive = true;

                                    } else {
                                        // An account that is not active shuts the app down
                                        isCrashable = true;
                                    }
                                }

                                // Covers both the inactive account and an activestatus other than
                                // 1.
                                if (!isActive) {
                                    hideLoader();
                                }
                            }

                        } catch (Exception ev) {
                            ev.printStackTrace();
                            hideLoader();
                        }

                        // Checked after the try so the loader is already hidden before crashApp
                        // runs. It is only reached for a parsed reply whose activestatus is not 1.
                        if (isCrashable) {
                            PPAAppController.crashApp();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                hideLoader();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };

        // A cleared cache and caching turned off make each sync reach the server. A cached reply
        // would carry a stale timestamp.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);

    }

    private void fetchCurrentLocalTime() {
        // Snapshot of the stored user type, compared below with the one in the reply.
        final String usertype = PPAPreference.getSharedInstance().getpreferenceString("kUserType");
        Map<String, String> params = new HashMap<>();
        params.put("action", "syncinfo");
        params.put("username", name);
        params.put("phone", phono);
        params.put("apptype", getString(R.string.app_type));
        // Taken just before the request is queued, so the round trip measured below includes
        // queueing and network time.
        final long msBase = System.currentTimeMillis();
        String url = NetworkUtil.TIME_API;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        hideLoader();
                        // Hides the loader first, so every path through this handler, even a parse
                        // failure, brings the clock label back.
                        final long msAfter = System.currentTimeMillis();

                        try {
                            String istTimestamp = response.getString("isttimestamp");
                            String userType=response.getString("usertype");

                            // Uses the status field from the ppaexpiry reply, which can only be
                            // reached here when that status was not 404.
                            if (status == 404) {
                                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(SyncActivity.this);
                                dialogBuilder.setMessage(response.getString("msg")).setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {

                                                PPAPreference.getSharedInstance().clearPreference();

                                                Intent intent = new Intent(SyncActivity.this, LoginViewActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                android.app.AlertDialog dialog = dialogBuilder.create();
                                dialog.show();

                            } else {
                                // Stores the user type from the reply. When it matches the
                                // snapshot, the write does not change anything.
                                if(usertype!=userType) {
                                    PPAPreference.getSharedInstance().setpreferenceString("kUserType",userType);

                                }
                                try {
                                    // The whole round trip is added to the server time. Example:
                                    // isttimestamp "1700000000" and 400 ms give 1,700,000,000,400
                                    // ms. A non-numeric value throws into the catch below, and
                                    // nothing is stored.
                                    long totalTimestamp = msAfter - msBase;
                                    long ServerEpochTimeMS = Integer.parseInt(istTimestamp) * 1000L;

                                    ServerEpochTimeMS += totalTimestamp;

                                    long utcTime = ServerEpochTimeMS;
                                    long timeRightNow = SystemClock.elapsedRealtime();
                                    long currentEpoctime = System.currentTimeMillis();
                                    // Records when the sync happened, in device wall time.
                                    PPAPreference.getSharedInstance().putLong("LastopenedTimestamp", currentEpoctime);

                                    // Server time minus time since boot gives an offset that,
                                    // added to a later boot-clock reading, yields server time.
                                    // This is the same sum timerRunnable does.
                                    PPFileReader.getmSharedInstance().saveLastTimeStampDifference(utcTime - timeRightNow);

                                    // These two flags are what gotoMainScreen checks, so they must
                                    // be set before its call at the end of this block.
                                    PPAPreference.getSharedInstance().putBoolean("kDeviceSynchedOnce",true);
                                    setisLastSynched(true);

                                    // The absolute gap between server and device clocks. Example:
                                    // server 1,700,000,000,400 and device 1,700,000,002,000 give
                                    // -1,600, stored as 1,600.
                                    long diffb_mobink_interent = utcTime - currentEpoctime;
                                    if (diffb_mobink_interent < 0)
                                        diffb_mobink_interent = currentEpoctime - utcTime;

                                    PPAPreference.getSharedInstance().setLastMobileInterentTimeDifference(diffb_mobink_interent);

                                    // Device wall time minus time since boot gives the device's
                                    // boot time in epoch ms. It is saved through both the receiver
                                    // and the preferences.
                                    long diffb_moblink_bootsec = currentEpoctime - timeRightNow;

                                    TimeChangedReceiver.saveLastTimeStampDiff(diffb_moblink_bootsec);

                                    PPAPreference.getSharedInstance().setLastSavedTimeDifference(diffb_moblink_bootsec);

                                    JSONObject logobj = new JSONObject();
                                    logobj.put("internet_time", utcTime);
                                    logobj.put("boot_time", timeRightNow);
                                    logobj.put("device_time", currentEpoctime);
                                    logobj.put("screen", "SyncScreen");
                                    logobj.put("diff_boot_device", diffb_moblink_bootsec);
                                    logobj.put("diff_internet_device", diffb_mobink_interent);

                                    // Logs the three clock readings and both gaps for this screen
                                    // under the SyncLog event.
                                    trackEvent(logobj, "SyncLog");


                                    // Runs only after every store above has succeeded, and an
                                    // exception anywhere in this block skips it.
                                    gotoMainScreen();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        hideLoader();
                        // Shows the timeout toast only for a present but empty message. The second
                        // toast always follows, even when the message is null.
                        if (error.getMessage() != null && error.getMessage().isEmpty()) {
                            Toast.makeText(SyncActivity.this, "Network Time Out", Toast.LENGTH_SHORT).show();
                        }
                        Toast.makeText(getApplicationContext(),
                                error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };
        // Like the first request, this skips the cache so the timestamp and round trip come from a
        // live reply.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        // Adding request to request queue
        queue.add(jsonObjReq);
    }
}
