/*
 * Registers this device for a user. On start it shows a notice dialog, and declining it closes the
 * app. It also asks for storage, camera, location and phone-state permissions and binds the name
 * and phone fields. Tapping Go checks the fields and sends a register request with the device id,
 * model and app version. The response listener saves the access token and user type, then does one
 * of three things: reports an error, closes the app for an inactive or expired account, or on
 * status 1 saves the user, logs a Mixpanel event and moves to SyncActivity.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginViewActivity extends PPAActivity {
    //======= REQUIRED PERMISSIONS FROM USER =====//
    private final static int REQUEST = 112;

    private EditText txtname;
    private EditText txtphno;
    private EditText txtcode;
    TextView txtVersionNumber;
    ProgressDialog progressDialog;
    private Button btnGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        // The dialog does not block, so the calls below run at once and the permission prompt
        // appears alongside the notice.
        AcceptApp();
        setEnableOnResumeValidation(false);
        // setView must run before setBuildNumber, which writes into txtVersionNumber bound here.
        setView();
        setBuildNumber();
        getAllAccess();
    }


    private void AcceptApp() {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(LoginViewActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(LoginViewActivity.this);
        }
        alertDialog.setTitle("This app uses the Device Administrator permission.")
                .setMessage("This is an app exclusively used for pigeon sporting where time administration plays a key role. To make this app liable to work and perform during offline, we use to concatenate the device timing. In case of online usage, we use to get the timing by API hits. \n\nThe Admin feature in this " + getString(R.string.club_name) + " application is to ensure the avoidance of Malpractices during the racing events and sessions.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing No on the notice ends the app instead of continuing to the
                        // login form.
                        PPAAppController.crashApp();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void getAllAccess() {
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };

        // hasStorageAccess is set only on the path where all four permissions are already held;
        // after a runtime grant the callback below starts Mixpanel but leaves the flag unchanged.
        if (!hasPermissions(this, PERMISSIONS)) {
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
            }

        } else {
            hasStorageAccess = true;
            PPAAppController.getInstance().setMixpanelInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST: {
                // Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE
                // because results follow the order of the requested array; a camera, location or
                // phone-state denial alone still starts Mixpanel.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PPAAppController.getInstance().setMixpanelInfo();
                } else {
                    Toast.makeText(this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void setCustomFonts() {
        PPAUtility.setFontName(LoginViewActivity.this, txtname, "Poppins_Medium.ttf");

        PPAUtility.setFontName(this, txtphno, "Poppins_Medium.ttf");

        TextView titletxt = findViewById(R.id.textlogo);
        PPAUtility.setFontName(this, titletxt, "Poppins_Bold.ttf");
    }

    private void setView() {
        txtname = findViewById(R.id.txtUsername);
        txtphno = findViewById(R.id.txtphno);
        txtVersionNumber = findViewById(R.id.txtbuildnumber);
        btnGo = findViewById(R.id.buttongo);
        setCopyRight();
        setCustomFonts();

        btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or whitespace-only fields just move focus there, with no message.
                if (txtname.getText().toString().trim().length() == 0) {
                    txtname.requestFocus();
                    return;
                }
                if (txtphno.getText().toString().trim().length() == 0) {
                    txtphno.requestFocus();
                    return;
                }

                // Length is counted after trim, so "  9876543210 " passes as 10 characters, and
                // registerDeviceInfo sends the trimmed text.
                if (txtphno.getText().toString().trim().length() != 10) {
                    showAlertBox("Invalid Phone number!", "Phone number should be 10 digit without country code");
                    txtphno.requestFocus();
                    return;
                }
                registerDeviceInfo();
            }
        });
    }

    public void showProgress() {
        // Created once and reused on later taps; it is not cancelable, so the user cannot dismiss
        // it while the request is pending.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progressDialog.setMessage("Verifying..");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void closeProgress() {
        // Called from both the success and error paths, so it allows for a dialog that was never
        // created or is already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setBuildNumber() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txtVersionNumber.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onRegisterationSucess() {
        // The name is stored as typed, untrimmed, while the phone is trimmed, matching the values
        // registerDeviceInfo sent.
        PPAPreference.getSharedInstance().setpreferenceString("kRegsiteredUsernameKey", txtname.getText().toString());
        PPAPreference.getSharedInstance().setpreferenceString("kRegsiteredPhonenoKey", txtphno.getText().toString().trim());

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(LoginViewActivity.this, "YOUR_MIXPANEL_TOKEN");
        mixpanel.getPeople().set("name", txtname.getText().toString());
        mixpanel.getPeople().set("phonenumber", txtphno.getText().toString().trim());
        String deviceId = PPAPreference.getDeviceIMEI();
        JSONObject jsonObject = new JSONObject();
        // A JSON failure here only skips the Login event; the flush and navigation below still
        // run.
        try {
            jsonObject.put("screen", "LoginScreen");
            jsonObject.put("name", txtname.getText().toString());
            jsonObject.put("phonenumber", txtphno.getText().toString().trim());
            jsonObject.put("deivce_id", deviceId);
            jsonObject.put("apptype", getString(R.string.app_type));
            trackEvent(jsonObject, "Login");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pushes the queued profile fields and event to Mixpanel before this activity is finished.
        mixpanel.flush();
        gotoSynchActivity();
    }

    private void registerDeviceInfo() {
        showProgress();
        String URL = NetworkUtil.BASE_URL;
        final String deviceID = PPAPreference.getDeviceIMEI();
        String deviceName = PPAPreference.getDeviceModalName();
        final String username = txtname.getText().toString();
        final String phNo = txtphno.getText().toString().trim();
        Map<String, String> obMap = new HashMap<>();
        obMap.put("action", "pparegister");
        obMap.put("username", username);
        obMap.put("phone_no", phNo);
        obMap.put("deivce_id", deviceID);
        obMap.put("apptype", getString(R.string.app_type));
        obMap.put("model", deviceName);
        obMap.put("ver", PPAAppController.getInstance().getVersionNumber());

        // Each map entry becomes a field of the JSON body; the key "deivce_id" is sent spelled as
        // it stands.
        JSONObject jsonObject = new JSONObject(obMap);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean crashapp = false;
                        try {
                            Log.d("RES", "status=" + response.optInt("status"));
                            // getInt runs before the has check, so a body without status throws
                            // into the catch, which shows the retry toast and leaves crashapp
                            // false.
                            int errCode = response.getInt("status");

                            if (response.has("status")) {
                                if (errCode == 0) {
                                    // Status 0 shows the server's msg, or the fallback text when
                                    // msg is absent, and the app stays open.
                                    String message = response.has("msg") ? response.getString("msg") : "Fancier count limit reached. Please contact your Oraganization";
                                    showAlertBox("Register Failed!", message);
                                } else {
                                    // Any nonzero status needs all four keys; a missing one throws
                                    // before crashapp is set, so the user only sees the retry
                                    // toast.
                                    int activestatus = response.getInt("activestatus");
                                    String expdate = response.getString("expirydate");
                                    String userType = response.getString("usertype");
                                    String accessToken = response.getString("userToken");
                                    // The token and user type are saved before the account checks,
                                    // so they stay stored even when the app then closes.
                                    PPAPreference.getSharedInstance().setpreferenceString("kAccessToken", accessToken);
                                    PPAPreference.getSharedInstance().setpreferenceString("kUserType", userType);

                                    // An inactive or expired account closes the app
                                    crashapp = true;
                                    if (activestatus == 1) {
                                        PPAPreference.getSharedInstance().putString("ExpireDate", expdate);
                                        // For example, status 1 with activestatus 1 and an
                                        // unexpired date calls onRegisterationSucess, and status 3
                                        // shows the used-code alert. activestatus 0, or an expired
                                        // date, leaves crashapp true, so the app closes.
                                        if (NetworkUtil.checkExpireDate()) {
                                            crashapp = false;
                                            if (errCode == 1) {
                                                onRegisterationSucess();
                                            } else if (errCode == 2) {
                                                showAlertBox("Invalid Code!", "Please get a new code and check it again");
                                            } else if (errCode == 3) {
                                                showAlertBox("Invalid Code!", "Code already used in another device");
                                            } else {
                                                showAlertBox("Invalid Code!", "Please get a new code and check it again");
                                            }
                                        }
                                    }
                                }
                            }
                            closeProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeProgress();
                            Toast.makeText(LoginViewActivity.this, "Please try again later", Toast.LENGTH_SHORT).show();
                        }

                        // Runs after closeProgress in both branches, so the progress dialog is
                        // dismissed before the app closes.
                        if (crashapp) {
                            PPAAppController.crashApp();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only show a toast, so the user can tap Go again.
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(LoginViewActivity.this, "Please try again later", Toast.LENGTH_SHORT).show();
                closeProgress();
            }
        });
        // Each attempt clears the queue's cache and marks the request as not cached, so every tap
        // reaches the server.
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.getCache().clear();
        jsObjRequest.setShouldCache(false);
        requestQueue.add(jsObjRequest);
    }


    private void gotoSynchActivity() {
        PPAPreference.getSharedInstance().setUserRegistered(true);
        Intent intent = new Intent(this, SyncActivity.class);
        // SyncActivity starts as the root of a fresh task, which removes the login screen from the
        // back stack; finish ends this instance as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showAlertBox(final String title, final String msg) {
        // The response can arrive after the activity has started finishing, and then no dialog is
        // shown.
        if (!isFinishing()) {
            new AlertDialog.Builder(LoginViewActivity.this).setTitle(title).setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        // The only button just closes the dialog; nothing else happens.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
        }
    }
}
