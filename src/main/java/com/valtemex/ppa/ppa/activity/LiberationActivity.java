/*
 * Lets the user pick a race and send the device's current coordinates for it to the server, and
 * opens the camera screen for that race. On creation it loads the race list from the server,
 * saving the raw reply in preferences, or from that saved copy when offline. It fills a spinner
 * from two parallel lists of names and ids. It asks for storage, camera, location and phone-state
 * permissions and, once storage is granted, runs the profile and gallery setup and starts the
 * upload service. Both server calls post JSON to the same base URL with the saved access token as
 * a header, and a status of 404 sends the user to the login screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.model.LiberationModel;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.GPSTracker;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiberationActivity extends AppCompatActivity {

    Context context;
    ImageView imgback;
    Spinner spinnerRacelist;
    TextView submit,txtLatitude,txtLongitude;
    /**
     * Last coordinates read: they are 0.0 until a fix is read, keep the previous fix when GPS is
     * unavailable, and are reset to 0.0 after a successful update.
     */
    double lat,lng;
    /**
     * Spinner labels; index 0 is the placeholder, and each later index lines up with the same
     * index in raceid because both lists are appended together.
     */
    ArrayList<String>  racelist =new ArrayList<>();
    ArrayList<String> raceid = new ArrayList<>();
    /**
     * Holds the chosen race id, or the label while raceid is empty; the placeholder text means
     * nothing is chosen yet.
     */
    String selectedRace;
    ImageView addImageHolder;
    private Gson gson;
    private String accessToken;
    GPSTracker gpsTracker;

    /**
     * Request code used by both permission requests and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST = 112;
    /**
     * Set only by wrieData; while it is false the image button asks for permissions again instead
     * of opening the camera.
     */
    boolean hasStorageAccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liberation);


        // initView must run first because it sets context and accessToken, which the toasts,
        // progress dialog and request headers in setupView use.
        initView();
        setupView();
        listeners();
        // Runs after the spinnerSize call in initView, so its 400-pixel popup height replaces the
        // 500 set there.
        setSpinnerSize(spinnerRacelist);
    }

    private void listeners() {
        spinnerRacelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is read first and then replaced by the id at the same position. With
                // labels [placeholder, A] and ids [placeholder, r7], choosing position 1 leaves
                // selectedRace as r7; while no ids are loaded, the label stays.
                selectedRace = spinnerRacelist.getSelectedItem().toString();
                int raceid_position = spinnerRacelist.getSelectedItemPosition();
                if (raceid.size() != 0) {
                    selectedRace = raceid.get(raceid_position);
                    Log.d("raceid", selectedRace);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initView() {
        imgback = findViewById(R.id.imgback);
        spinnerRacelist = findViewById(R.id.spin_racelist);
        txtLatitude = findViewById(R.id.txt_latitude);
        txtLongitude = findViewById(R.id.txt_longitude);
        submit = findViewById(R.id.submit);
        addImageHolder = findViewById(R.id.takImage);

        // Read once here; both requests send this value as the userToken header.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");

        context = this;
        gson = new Gson();
        spinnerSize();
    }

    private void setupView() {
        // Online, the list arrives asynchronously from the server; offline, it is rebuilt from the
        // JSON that the last successful fetch stored under kOfflineRaceList.
        if (PPAAppController.getInstance().isOnline()) {
            racelist();
        } else {
            String Offlineresponse = PPAPreference.getSharedInstance().getString("kOfflineRaceList","");
            if (!TextUtils.isEmpty(Offlineresponse)) {
                JsonParser parser = new JsonParser();
                JsonObject o = parser.parse(Offlineresponse).getAsJsonObject();
                getspinneritems(o);
            } else {
                Toast.makeText(context,"No Races found in offline! " +
                        "\nSync up with online",Toast.LENGTH_SHORT).show();
            }
        }

        // Runtime permissions start at Android M; below it they are granted at install, so setup
        // runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.READ_PHONE_STATE };

            if (!PPAActivity.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
            } else {
                wrieData();
            }

        } else {
           wrieData();
        }

        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates are written into the text views before validate, which checks those
                // texts.
                getLatLang();
                validate();
            }
        });

        addImageHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location services must be on before capture; otherwise the location prompt is
                // shown and nothing else happens.
                if (!PPAStoreRoom.isLocationEnabled(context)) {
                    PPAStoreRoom.locationShow(context,false);
                }
                else {
                    if (hasStorageAccess) {
                        checkAndOpenCamera();
                    } else {
                        // Asks again for the three permissions that capture needs; the answer
                        // comes back through onRequestPermissionsResult.
                        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(LiberationActivity.this, PERMISSIONS, REQUEST);
                    }
                }
            }
        });
    }

    private void getLatLang() {
        // A new tracker is built on each submit.
        gpsTracker = new GPSTracker(LiberationActivity.this);
        if (gpsTracker.canGetLocation()) {
            lat = gpsTracker.getLatitude();
            lng = gpsTracker.getLongitude();
        } else {
            // When no location is available, the settings alert is shown, and the texts below
            // still get the previous lat and lng, which are 0.0 if no fix was ever read.
            gpsTracker.showSettingsAlert();
        }
        txtLatitude.setText(""+lat);
        txtLongitude.setText(""+lng);
    }

    private void wrieData() {

        PPAAppController.getInstance().writeProfile();
        // This flag is what lets the image button go straight to checkAndOpenCamera.
        hasStorageAccess = true;

//        check image folder resides || create
        PPFileReader.getmSharedInstance().loadJsonObject();
        PPFileReader.getmSharedInstance().checkInitailSetup();
        PPFileReader.getmSharedInstance().createGalleryDirectory();

        // The upload service is started only when getService returns null, so calling wrieData
        // again does not start it a second time.
        if(ImageUploadService.getService()==null){
            PPAAppController.getInstance().startImageUploadservice(getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both requests put storage first; once it is granted the setup runs and the camera opens.
        if (requestCode == REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Camera or location being denied does not stop this call; only the first result is
            // checked.
            wrieData();
        }
    }

    private void checkAndOpenCamera() {
        // The placeholder check works on either the label or the id, because index 0 holds the
        // same text in both lists.
        if (TextUtils.isEmpty(selectedRace) || selectedRace.contains("<---Select One--->")) {

            Toast.makeText(this,"Please Select Race before Capture Image",Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(LiberationActivity.this, CameraActivity.class);
            // CameraActivity receives the race id under raceid, and the MainActivity flag is
            // passed as false.
            intent.putExtra("raceid",selectedRace);
            intent.putExtra("MainActivity",false);
            startActivity(intent);
        }
    }

    private void spinnerSize() {
        try {
            // Reads the private mPopup field by reflection. If the field is missing or is not a
            // ListPopupWindow, the error is swallowed and the default height stays.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spinnerRacelist);
            // Limits the dropdown height to 500 pixels.
            popupWindow.setHeight(500);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
        }
    }

    private void validate() {

        // The progress dialog is shown before validation, so each failing branch below must close
        // it again.
        PPAStoreRoom.showProgress(context,getResources().getString(R.string.loading));

        String jsonRequestURL = NetworkUtil.BASE_URL;

        Map<String,String> params = new HashMap<String, String>();
        params.put("action", "locationupdate");
        // The racename key carries whatever selectedRace holds, which is the race id once ids are
        // loaded.
        params.put("racename",selectedRace);
        params.put("latitude",""+lat);
        params.put("longitude",""+lng);

        // Validation rejects an unchosen race first, then missing coordinates, and only otherwise
        // builds and sends the request.
        if (TextUtils.isEmpty(selectedRace) || selectedRace.contains("<---Select One--->")) {

            PPAStoreRoom.closeProgress();
            Toast.makeText(this,"Please Select the Race",Toast.LENGTH_SHORT).show();

        } else if (txtLatitude.getText().toString().equalsIgnoreCase("0.0") &&
                txtLongitude.getText().toString().equalsIgnoreCase("0.0")){

            // Both texts read 0.0 when no fix was ever taken, because getLatLang writes the
            // default doubles. If only one coordinate is zero, the check still passes.
            PPAStoreRoom.closeProgress();
            Toast.makeText(this,"Error in getting latitude and longitude Press Back " +
                    "and Try Again",Toast.LENGTH_SHORT).show();

        } else {

            // The request goes on the app-wide queue held by PPAAppController.
            final RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
            JsonObjectRequest mJSONRequest = new JsonObjectRequest(jsonRequestURL, new JSONObject(params),
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            PPAStoreRoom.closeProgress();
                            try {
                                if (response.has("status")) {
                                    int statusCode = response.getInt("status");

                                    // A 404 status shows the unauthorized dialog; any other
                                    // status, or none at all, is treated as success.
                                    if (statusCode == 404)
                                        exitApp();
                                    else
                                        submitliberation(response);
                                } else {

                                    submitliberation(response);
                                }
                            } catch (JSONException e) {
                                // A malformed status value is only logged; the progress dialog was
                                // already closed above.
                                e.printStackTrace();
                            }
                        }

                        // Confirms the update and resets the form for the next entry
                        private void submitliberation(JSONObject response) {
                            Toast.makeText(LiberationActivity.this, "Location Updated Successfully", Toast.LENGTH_SHORT).show();
                            lat = 0.0;
                            lng = 0.0;
                            // Returns the spinner to the placeholder entry for the next
                            // submission.
                            spinnerRacelist.setSelection(0);
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PPAStoreRoom.closeProgress();
                    Log.d("Error.Response", error.toString());
                    Toast.makeText(LiberationActivity.this, "failed", Toast.LENGTH_SHORT).show();

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("userToken", accessToken);
                    return headers;
                }
            };

            requestQueue.add(mJSONRequest);
            // The shared queue's cache is emptied after this request is queued.
            requestQueue.getCache().clear();
            mJSONRequest.setShouldCache(false);
        }
    }

    /**
     * Fetches the races for this app type. On a reply, a 404 status shows the unauthorized dialog;
     * any other reply is stored as the offline copy and loaded into the spinner.
     */
    private void racelist() {

        PPAStoreRoom.showProgress(context,getResources().getString(R.string.loading));

        String jsonRequestURL = NetworkUtil.BASE_URL;

        Map<String,String> params = new HashMap<String, String>();
        params.put("action","racelistinfo");
        params.put("apptype",getString(R.string.app_type));

        JsonObjectRequest mJSONRequest = new JsonObjectRequest(jsonRequestURL, new JSONObject(params),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        PPAStoreRoom.closeProgress();
                        try {
                            if (response.has("status")) {
                                int statusCode = response.getInt("status");
                                if (statusCode == 404)
                                    exitApp();
                                else {
                                    JsonParser parser = new JsonParser();
                                    JsonObject o = (JsonObject) parser.parse(response.toString());
                                    // Saving the reply here provides the data that the offline
                                    // branch of setupView reads later.
                                    PPAPreference.getSharedInstance().putString("kOfflineRaceList",o.toString());
                                    getspinneritems(o);
                                }
                            } else {

                                JsonParser parser = new JsonParser();
                                final JsonObject o = (JsonObject) parser.parse(response.toString());
                                PPAPreference.getSharedInstance().putString("kOfflineRaceList",o.toString());
                                getspinneritems(o);
                            }
                        } catch (JSONException e) {
                            PPAStoreRoom.closeProgress();
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PPAStoreRoom.closeProgress();
                Log.d("Error.Response", error.toString());
                // Any network or server error ends the load with an empty spinner and this toast.
                Toast.makeText(LiberationActivity.this, "Check your Network", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };

        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.add(mJSONRequest);
        requestQueue.getCache().clear();
        mJSONRequest.setShouldCache(false);
    }

    /**
     * Appends the placeholder, then every race name and id in the same order, which keeps the two
     * lists index-aligned; the lists are appended to, not replaced.
     */
    private void getspinneritems(JsonObject response) {
        racelist.add("<---Select One--->");
        raceid.add("<---Select One--->");

        // An absent or empty race list leaves only the placeholder in the spinner and shows a
        // toast.
        LiberationModel liberationModel = gson.fromJson(response.toString(), LiberationModel.class);

        if (liberationModel.getRace() != null && (liberationModel.getRace().size()!= 0)) {
            for (int i = 0; i < liberationModel.getRace().size(); i++) {
                racelist.add(liberationModel.getRace().get(i).getName());
                raceid.add(liberationModel.getRace().get(i).getIde());
            }
        } else {
            Toast.makeText(LiberationActivity.this, "No races Found", Toast.LENGTH_SHORT).show();
        }
        // The adapter shows only the labels; the ids stay in raceid for the selection listener.
        ArrayAdapter<String> adapters = new ArrayAdapter<String>(LiberationActivity.this, android.R.layout.simple_spinner_item, racelist);
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacelist.setAdapter(adapters);
    }

    /**
     * Rebuilds the spinner from two JSON string arrays and takes the first label as the current
     * selection; the id list is parsed but not used by the adapter.
     */
    private void userOffline(String offline_racelist,String offline_raceid) {
        Gson gson = new Gson();
        Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();

        ArrayList<String> loadedRacelist = gson.fromJson(offline_racelist, stringListType);
        ArrayList<String> loadedRaceidlist = gson.fromJson(offline_raceid, stringListType);


        ArrayAdapter<String> adapters = new ArrayAdapter<String>(LiberationActivity.this, android.R.layout.simple_spinner_item, loadedRacelist);
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRacelist.setAdapter(adapters);
        selectedRace = spinnerRacelist.getSelectedItem().toString();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; OK clears the saved preferences
     * and then opens the login screen.
     */
    private void exitApp() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                PPAPreference.getSharedInstance().clearPreference();
                                Intent intent = new Intent(LiberationActivity.this, LoginViewActivity.class);
                                startActivity(intent);
                            }
                        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to this screen, so turning location off while away brings the
        // prompt up again.
        if (!PPAStoreRoom.isLocationEnabled(context)) {
            PPAStoreRoom.locationShow(context,true);
        }
    }

    /**
     * Same reflection as spinnerSize, applied to the passed spinner with a 400-pixel height;
     * failures are swallowed the same way.
     */
    private void setSpinnerSize(Spinner spinnerRacelist) {
    try {
        Field popup = Spinner.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spinnerRacelist);
        popupWindow.setHeight(400);
    } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
    }
}

}
