/*
 * Lets the user photograph their loft, shows the stored loft photo, coordinates and approval
 * state, and uploads a new photo tagged with the last known coordinates. On create, the views are
 * bound and the display is filled either by a server lookup (when online), whose results are
 * cached in preferences, or straight from those cached preferences. Both paths end in
 * checkLoftDetail, which renders whatever the preferences hold. A camera capture sets imagePath
 * and the latitude/longitude fields. The submit button then compresses that photo and posts it as
 * a multipart request. Both server calls send the stored access token as a userToken header, and a
 * reply status of 404 opens a dialog that clears preferences and opens the login screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoftUpdateActivity extends Activity {
    Context context;
    ImageView back_img;

    /**
     * Request code for the camera intent; onActivityResult reacts only to results carrying this
     * code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1888;

    /**
     * Enabled in onCreate and disabled again each time checkLoftDetail renders, so pull-to-refresh
     * stays usable only while an online fetch is pending, has failed or returned a status other
     * than 1.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    ImageView choose_profile_img;

    LinearLayout submit_btn,
            btn_cancel;
    /**
     * Reused between checks: it is cleared at the start of each permission check so it only ever
     * holds permissions that are missing right now.
     */
    List<String> listPermissionsNeeded = new ArrayList<>();
    /**
     * Absolute path of the last captured photo, set in onActivityResult. It stays null until a
     * capture succeeds, and new File(null) then throws, which the outer catch in
     * createCompressedImage logs.
     */
    String imagePath;
    /**
     * Request code passed with the runtime permission request for camera and storage.
     */
    private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 9874;
    TextView
            txt_latitude,
            txt_longitude,
            txtusername,
            txt_mobile,
            txt_status;
    SelectableRoundedImageView profile_img;

    /**
     * accessToken is reloaded on every init and sent as the userToken header. latitude and
     * longitude are set only on capture and sent with the upload; the locals of the same names in
     * the fetch and render code shadow them.
     */
    String
            accessToken,
            latitude,
            longitude;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The refresh layout is bound before init because checkLoftDetail, reached from init,
        // disables it. process runs after init because it attaches listeners to views that init
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loft_update2);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        init();
        process();
    }

    /**
     * Runs on create and again on every swipe refresh, re-reading the token and user details each
     * time before choosing the online or cached display path.
     */
    private void init(){
        context = this;
        back_img = findViewById(R.id.imgback);
        txt_status = findViewById(R.id.txt_status);
        txt_latitude = findViewById(R.id.txt_latitude);
        txt_longitude = findViewById(R.id.txt_longitude);
        txtusername = findViewById(R.id.txtusername);
        txt_mobile = findViewById(R.id.txt_mobile);
        profile_img = findViewById(R.id.profile_img);
        choose_profile_img = findViewById(R.id.choose_profile_img);
        submit_btn = findViewById(R.id.submit_btn);

        // Blanked until either the fetch reply or the cached values fill it in.
        txt_status.setText("");
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        String username = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        String phonenumber = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        txtusername.setText(""+username);
        txt_mobile.setText(""+phonenumber);

        setCustomFonts();

        // Online, the display is updated only after a status-1 reply. Offline, the last cached
        // values are rendered at once.
        if (PPAAppController.getInstance().isOnline()) {
            fetchLoftDetails();
        }else {
            checkLoftDetail();
        }
    }

    private void setCustomFonts(){
        PPAUtility.setFontName(this, txtusername, "Poppins_SemiBold.ttf");
        PPAUtility.setFontName(this, txt_mobile, "Poppins_Regular.ttf");
        PPAUtility.setFontName(this, txt_status, "Poppins_Bold.ttf");
        PPAUtility.setFontName(this, txt_latitude, "Poppins_Regular.ttf");
        PPAUtility.setFontName(this, txt_longitude, "Poppins_Regular.ttf");
    }

    /**
     * Posts a JSON body with action "loftdetail" plus device id, app type, phone number and
     * version. On a status-1 reply it stores the loft image URL, coordinates and loft status in
     * preferences, then renders them through checkLoftDetail.
     */
    private void fetchLoftDetails() {
        String mURL = NetworkUtil.BASE_URL;
        String imei_number = PPAPreference.getDeviceIMEI();

        String
                phoneNumber = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("action", "loftdetail");
        params.put("deivce_id", imei_number);
        params.put("apptype", PPAAppController.getInstance().getString(R.string.app_type));
        params.put("phone_no", phoneNumber);
        params.put("ver", PPAAppController.getInstance().getVersionNumber());

        // Both listeners close this progress dialog first, so it is dismissed whether the request
        // succeeds or fails.
        PPAStoreRoom.showProgress(context, getResources().getString(R.string.veryfiyng));
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(mURL, new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resp) {
                PPAStoreRoom.closeProgress();
                try {
                    int status;
                    int activestatus;
                    int loftStatus;

                    if (resp.has("status")) {
                        // A 404 status triggers only the unauthorized dialog; nothing is cached or
                        // rendered.
                        if(resp.getInt("status") == 404){
                            exitApp();
                        }else {
                            Log.d("RES", resp.toString());
                            status = resp.getInt("status");
                            if (resp.has("status")) {
                                activestatus = resp.getInt("activestatus");
                                loftStatus = resp.getInt("loftstatus");
                                // Only status 1 updates the cache. Any other status leaves the
                                // screen as it was and keeps swipe refresh enabled.
                                if (status == 1) {
                                    try {
                                        // All three getString calls run before any preference is
                                        // written, so a missing key throws into the catch below
                                        // with nothing stored rather than a partial update.
                                        String
                                                loftImage = resp.getString("loft_image"),
                                                latitude = resp.getString("latitude"),
                                                longitude = resp.getString("longitude");
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey",""+loftImage);
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey",""+latitude);
                                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey",""+longitude);
                                        // Stored as a string; checkLoftDetail reads it back with
                                        // getpreferenceIntFromString.
                                        PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated",""+loftStatus);

                                        mSwipeRefreshLayout.setEnabled(false);
                                        checkLoftDetail();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        mSwipeRefreshLayout.setEnabled(false);
                                    }
                                }
                            }
                        }
                    }else {
                        Log.d("RES", resp.toString());
                        status = resp.getInt("status");
                        if (resp.has("status")) {
                            activestatus = resp.getInt("activestatus");
                            loftStatus = resp.getInt("loftstatus");
                            if (status == 1) {
                                try {
                                    String
                                            loftImage = resp.getString("loft_image"),
                                            latitude = resp.getString("latitude"),
                                            longitude = resp.getString("longitude");
                                    PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey",""+loftImage);
                                    PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey",""+latitude);
                                    PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey",""+longitude);
                                    PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated",""+loftStatus);

                                    mSwipeRefreshLayout.setEnabled(false);
                                    checkLoftDetail();
                                }catch (Exception e){
                                    mSwipeRefreshLayout.setEnabled(false);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only closes the progress and logs; refresh stays enabled so
                // the user can pull again.
                PPAStoreRoom.closeProgress();
                VolleyLog.e("Error: ", error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);

                return headers;
            }
        };

        // Adding request to request queue
        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        // Clearing the shared queue's cache and disabling caching for this request means the reply
        // always comes from the network, not from an earlier stored response.
        requestQueue.getCache().clear();
        jsObjRequest.setShouldCache(false);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Renders only from preferences, so it serves both the offline path and the step after a
     * successful fetch or upload.
     */
    private void checkLoftDetail() {
        String
                loftImage = PPAPreference.getSharedInstance().getpreferenceString("kLoftImageKey"),
                latitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey"),
                longitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
        // Values of ten characters or fewer are treated as no image. For example, "" (length 0) or
        // "null" (length 4, as produced by ""+null) are skipped, and the previous image stays in
        // place.
        if (loftImage.length()>10){
            Glide.with(this).load(loftImage).asBitmap().into(profile_img);
        }

        int status = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusLoftActivated");
        // APPROVED needs both a status of 1 and an image value. Submit is made INVISIBLE, keeping
        // its layout space, while the camera button is GONE.
        if (status == 1 && loftImage.length()>10) {
            submit_btn.setVisibility(View.INVISIBLE);
            choose_profile_img.setVisibility(View.GONE);
            txt_status.setText("APPROVED");
        } else {
            submit_btn.setVisibility(View.VISIBLE);
            choose_profile_img.setVisibility(View.VISIBLE);
            txt_status.setText("LOFT NOT APPROVED");
        }

        // "0" and "0.0" count as no location and show dashes. An empty latitude passes this check,
        // and if the longitude is also empty both fields are set to "". If only one of them is
        // empty, the fields keep their earlier text.
        if (latitude != null
                && !latitude.equalsIgnoreCase("0.0")
                && !latitude.equalsIgnoreCase("0")) {
            // Coordinates are shown only when both are present or both are empty
            if (latitude.length() > 0 == longitude.length() > 0) {
                txt_latitude.setText(latitude);
                txt_longitude.setText(longitude);
            }
        }else {
            txt_latitude.setText("-");
            txt_longitude.setText("-");
        }
        mSwipeRefreshLayout.setEnabled(false);

    }

    private void process(){
        // Pulling to refresh re-runs the whole init, which re-fetches when online.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                init();
            }
        });

        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        choose_profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture is offered only when the cached account status is 1; any other value
                // shows the activation dialog instead.
                int status = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusAccountActivated");

                if (status == 1) {
                    // From Android 6.0 on, dangerous permissions are checked at runtime. If any is
                    // missing, the request is shown and the camera is not started, so the user has
                    // to tap again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkAndRequestPermissions()) {
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    } else {
                        // Below Android 6.0 the permissions are granted at install time, so the
                        // camera starts directly.
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                    }

                } else {
                    showAccountActivationMessage();
                }
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Upload is gated on the latitude currently shown. The texts "null", "0" and
                    // "0.0" are the values produced when no location was stored, and they block
                    // submission with a toast instead.
                    if(txt_latitude.getText().toString() != null
                            && !txt_latitude.getText().toString().equalsIgnoreCase("null")
                            && !txt_latitude.getText().toString().equalsIgnoreCase("0")
                            && !txt_latitude.getText().toString().equalsIgnoreCase("0.0")) {
                        createCompressedImage();
                    }else {
                        Toast.makeText(context, "We couldnt detect your location \nPlease capture loft again", Toast.LENGTH_SHORT).show();
                    }

            }
        });
    }

    /**
     * Shown on the UI thread. It is not cancelable, so only OK closes it, and neither handler does
     * anything beyond dismissing.
     */
    private void showAccountActivationMessage() {
        LoftUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LoftUpdateActivity.this)
                    .setTitle(LoftUpdateActivity.this.getString(R.string.account_not_activated_title))
                    .setMessage(LoftUpdateActivity.this.getString(R.string.account_not_activated))
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored, leaving the previous photo and
        // coordinates untouched.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Without an output URI on the intent, the camera returns its picture as a Bitmap in
            // the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            choose_profile_img.setVisibility(View.VISIBLE);
            profile_img.setVisibility(View.VISIBLE);
            // The bitmap is saved to the media store and resolved to a file path, because the
            // compressor and the later preference write both work with a filesystem path.
            imagePath = getRealPathFromURI(getImageUri(getApplicationContext(), photo));
            // Falls back to "0" when no good location has been stored, and the submit check then
            // rejects it.
            latitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude", "0");
            longitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude", "0");
            txt_latitude.setText(latitude);
            txt_longitude.setText(longitude);
            // A null stored latitude shows "0.0" in both fields, which the submit check also
            // rejects.
            if(latitude==null){
                txt_latitude.setText("0.0");
                txt_longitude.setText("0.0");
            }
            Glide.with(this).load(imagePath).into(profile_img);
        }
    }

    /**
     * Saves the bitmap to the media store under the title "Title" and returns the content URI
     * string that insertImage gives back, parsed into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Resolves a content URI to a file path through the DATA column of the first row. Any failure
     * along the way, such as a missing column or null cursor, falls back to the URI's own path
     * component.
     */
    public String getRealPathFromURIcaptured(Uri contentUri) {
        String path = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {
            path = contentUri.getPath();
        }
        return path;
    }

    /**
     * Queries the content URI, reads the DATA column of the first row as the file path, and closes
     * the cursor before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Returns true only when camera, write-storage and read-storage permissions are all granted.
     * Otherwise it requests just the missing ones in a single call and returns false.
     */
    private boolean checkAndRequestPermissions() {
        listPermissionsNeeded.clear();
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    public void createCompressedImage(){
        // Offline submission does nothing apart from a log line; no message is shown to the user.
        if (!PPAAppController.getInstance().isOnline()) {
            Log.d("SERVICE ", "User is offline");
            return;
        }
        try{
            String IMEI = PPAPreference.getDeviceIMEI();

            String sourcePath = Environment.getExternalStorageDirectory()
                    + "/"
                    + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME
                    + "/compressed";

            // This preset name is replaced by the path the compressor actually writes. A
            // compression failure returns before upload, so the preset itself never reaches
            // uploadFile.
            String outPutPath = sourcePath
                    + "/loft_"
                    + IMEI
                    + ".jpg";

            File image = new File(imagePath);
            if (!image.exists()) {
                Log.d("Gallery", "Image is not exist");
                return;
            }
            try {
                // Scales the image down to fit within 1080x1920 and re-encodes it as JPEG at
                // quality 90 into the compressed folder.
                Compressor compressedImage = new Compressor(this)
                        .setMaxWidth(1080)
                        .setMaxHeight(1920)
                        .setQuality(90)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(sourcePath);


                File outputFile = compressedImage.compressToFile(image);
                outPutPath = outputFile.getAbsolutePath();
                Log.d("Compressed", outputFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            uploadFile(outPutPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a multipart POST with action "loftupdate", the captured coordinates, device id, app
     * type and phone number as string parts, and the compressed image under the part name "files".
     */
    public void uploadFile(final String imagePath) {
        PPAStoreRoom.showProgress(context, getResources().getString(R.string.uploading));

        SimpleMultiPartRequest request = new SimpleMultiPartRequest(Request.Method.POST, NetworkUtil.BASE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress is closed before the reply is parsed, so a parse failure cannot
                // leave it showing.
                PPAStoreRoom.closeProgress();
                Log.d("Response", response);
                loftUploadResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PPAStoreRoom.closeProgress();
                // The Volley error message is shown as-is in a long toast.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }


        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userToken", accessToken);
                return params;
            }
        };

        String imei_number = PPAPreference.getDeviceIMEI();
        String phonenumber = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        String apptype = PPAAppController.getInstance().getString(R.string.app_type);

        request.addStringParam("action", "loftupdate");
        // These are the fields set by the last capture, not the values cached from the server.
        request.addStringParam("longitude", longitude);
        request.addStringParam("latitude", latitude);
        request.addStringParam("deivce_id", imei_number);
        request.addStringParam("apptype", apptype);
        request.addStringParam("phone_no", phonenumber);

        request.addFile("files", imagePath);

        RequestQueue requestQueue = PPAAppController.getInstance().getRequestQueue();
        requestQueue.getCache().clear();
        request.setShouldCache(false);
        requestQueue.add(request);

    }

    /**
     * Parses the upload reply. A 404 status shows the unauthorized dialog. Status 1 caches the
     * field imagePath (the captured photo, not the compressed copy that was sent) together with
     * the coordinates, then finishes. Any other status shows "FAILED" and keeps the screen open
     * for another try.
     */
    private void loftUploadResponse(String response){
        try {
            int status;
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("status")) {
                if(jsonObject.getInt("status") == 404){
                    exitApp();
                }else {
                    try {
                        status = jsonObject.getInt("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After a successful upload the cached image becomes a local path, so
                    // checkLoftDetail shows the local file until the next online fetch replaces it
                    // with the server value.
                    if (jsonObject.getInt("status") == 1) {
                        PPAStoreRoom.closeProgress();
                        Toast.makeText(getApplicationContext(), "Uploaded", Toast.LENGTH_LONG).show();
                        txt_status.setText("Waiting for Approval!");
                        PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey",""+imagePath);
                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey",""+latitude);
                        PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey",""+longitude);
                        finish();
                    } else {
                        PPAStoreRoom.closeProgress();
                        Toast.makeText(getApplicationContext(), "Upload failed", Toast.LENGTH_LONG).show();
                        txt_status.setText("FAILED");
                    }
                }
            } else {

                try {
                    status = jsonObject.getInt("status");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jsonObject.getInt("status") == 1) {
                    PPAStoreRoom.closeProgress();
                    Toast.makeText(getApplicationContext(), "Uploaded", Toast.LENGTH_LONG).show();
                    txt_status.setText("Waiting for Approval!");
                    PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey",""+imagePath);
                    PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey",""+latitude);
                    PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey",""+longitude);
                    finish();
                } else {
                    PPAStoreRoom.closeProgress();
                    Toast.makeText(getApplicationContext(), "Upload failed", Toast.LENGTH_LONG).show();
                    txt_status.setText("FAILED");
                }
            }

        } catch (JSONException e) {
            // A reply that is not valid JSON is reported in a toast with the parser's message.
            PPAStoreRoom.closeProgress();
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows a dialog that cannot be cancelled. OK clears every stored preference, including the
     * token and loft cache, and starts the login screen; this activity is not finished here.
     */
    private void exitApp() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

        alertDialogBuilder
                .setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PPAPreference.getSharedInstance().clearPreference();
                        Intent intent = new Intent(LoftUpdateActivity.this, LoginViewActivity.class);
                        startActivity(intent);
                    }
                });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
