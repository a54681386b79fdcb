/*
 * Shows the signed-in user's name and mobile number from stored preferences, fetches their profile
 * picture from the server, and lets them take a new photo with the camera and upload it. onCreate
 * looks up the views, starts the details request, then sets the listeners. The listeners and the
 * network callbacks move the screen between two states by toggling visibility: the capture icon
 * with the upload button, or the loaded image with the edit button. openCamera stores the target
 * file in destPath and outputFileUri, which onActivityResult and startUpload later read. Both
 * requests send the stored token as the userToken header, and a status of 404 in either reply
 * opens a dialog that clears preferences and goes to login.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    ImageView profilePic;
    TextView username, usernNo, upateprofile, editprofile;
    ProgressDialog pd;
    ImageView imgback, setImage;
    /**
     * Request code given to startActivityForResult for the camera and matched again in
     * onActivityResult; a result with any other code is ignored there.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    /**
     * File Uri the camera writes to; set in openCamera and loaded into setImage once the capture
     * returns RESULT_OK.
     */
    private Uri outputFileUri;
    private String accessToken;
    /**
     * Request code for the runtime permission prompt raised by checkAndRequestPermissions.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 9874;
    String path;
    private String imagePath;
    /**
     * Full path of the captured file; it stays null until openCamera runs, and the upload button
     * checks for that.
     */
    private String destPath;
    private String stUsername;
    private String stUsermob;

    /**
     * Permissions found missing on the last check; the same list is reused across taps and emptied
     * at the start of each check.
     */
    List<String> listPermissionsNeeded = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the other two calls: profileimage shows pd, and the listeners
        // attach to the views that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initView();
        profileimage();
        initListener();

    }

    /**
     * Posts action fancierdetails as a JSON body to the base URL, and switches the screen to the
     * loaded-image state when the reply carries a picture URL. A reply with status 404 leads to
     * exitApp instead; any other status, or none, is read as details.
     */
    private void profileimage() {


        Map<String, String> params = new HashMap<>();
        params.put("action", "fancierdetails");
        pd.show();
        JsonObjectRequest req = new JsonObjectRequest(NetworkUtil.BASE_URL, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        // The user may have left while the request ran; the screen is gone then.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            if (response.has("status")) {
                                // getInt throws JSONException when status is present but not a
                                // number; the catch below only logs it, and nothing on screen
                                // changes.
                                int status = response.getInt("status");
                                if (status == 404) {
                                    exitApp();
                                } else {
                                    photo(response);
                                }
                            }else{
                                photo(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // getString throws when profile_url is absent; the catch swallows that and the
                    // capture state stays. Only the exact text null counts as no picture, and any
                    // other value is handed to Glide as the image source.
                    private void photo(JSONObject response) {
                        try {
                            Log.d("RES", response.toString());
                            String profileUrl = response.getString("profile_url");
                            if (!profileUrl.equals("null")) {
                                upateprofile.setVisibility(View.GONE);
                                editprofile.setVisibility(View.VISIBLE);
                                profilePic.setVisibility(View.GONE);
                                setImage.setVisibility(View.VISIBLE);
                                Glide.with(ProfileActivity.this).load(profileUrl).into(setImage);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                VolleyLog.e("Error: ", error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("userToken",accessToken);
                return headers;
            }
        };
        // The cache is cleared and this request is not cached, so every visit fetches current
        // details.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        req.setShouldCache(false);
        queue.add(req);

    }

    /*.........................Initialize View...................................*/

    private void initView() {
        // Fills name and mobile from values already stored in preferences; the token read here is
        // the one both requests send.
        imgback = findViewById(R.id.imgback);
        profilePic = findViewById(R.id.profile_img);
        username = findViewById(R.id.txtUserName);
        usernNo = findViewById(R.id.txtUserMobile);
        setImage = findViewById(R.id.loadimage);
        upateprofile = findViewById(R.id.upateprofile);
        editprofile = findViewById(R.id.editprofile);
        stUsername = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey");
        stUsermob = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey");
        accessToken=PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        username.setText(stUsername);
        usernNo.setText(stUsermob);

        // Cancelable, so back can close the dialog while a request is still running; each callback
        // dismisses it again.
        pd = new ProgressDialog(this);
        pd.setCancelable(true);
        pd.setMessage("Please Wait");
    }

    private void initListener() {
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 up, the camera opens only when all three permissions are already
                // granted; otherwise this tap only raises the permission prompt. Older versions
                // grant permissions at install, so the camera opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkAndRequestPermissions()) {
                        openCamera();
                    }
                } else {
                    openCamera();
                }

            }
        });

        upateprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destPath is set once a capture has been started; before that there is nothing to send.
                if (destPath == null) {
                    Toast.makeText(ProfileActivity.this, "Please capture your picture", Toast.LENGTH_SHORT).show();
                } else {
                    startUpload();
                }
            }
        });

        editprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns to the capture state. destPath is not reset, so tapping upload now sends
                // the last captured file again.
                setImage.setVisibility(View.GONE);
                profilePic.setVisibility(View.VISIBLE);
                editprofile.setVisibility(View.GONE);
                upateprofile.setVisibility(View.VISIBLE);
            }
        });


        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /*.........................OpenCamera...................................*/

    private void openCamera() {

        // Makes the Pictures/Folder directory and an empty file there named from the current time.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Folder/";
        File dir = new File(path);
        dir.mkdirs();

        String OnlyfileName = DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString() + ".jpg";
        String fileName = path + OnlyfileName;

        File imageFile = new File(fileName);
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The device ID becomes part of the output file name, so each capture on one device writes
        // to the same path and replaces the previous picture.
        String deviceID = PPAPreference.getDeviceIMEI();
        //.............Save To Local Storage

        String destDir = Environment.getExternalStorageDirectory() + "/" + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed";
        File folderDestPath = new File(destDir);
        if (!folderDestPath.exists()) {
            folderDestPath.mkdir();
        }
        // destPath holds the full file path. startUpload() sends the file at this path, so it is set
        // only after a capture has been started.
        this.destPath = destDir + "/loft_" + deviceID + ".jpg";
        File mediaFile = new File(this.destPath);
        // The camera app writes the full-size photo to this Uri, so onActivityResult reads the
        // picture from the file rather than from the returned Intent.
        outputFileUri = Uri.fromFile(mediaFile); // convert path to Uri
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); // set the image file
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture returns another result code and leaves the screen unchanged, though
        // openCamera has already set destPath.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            profilePic.setVisibility(View.GONE);
            setImage.setVisibility(View.VISIBLE);
            Glide.with(ProfileActivity.this).load(outputFileUri).into(setImage);
        }
    }

    /*.........................StartUploading...................................*/

    private void startUpload() {
        // Only the mobile and wifi network types are checked; when neither is connected, no
        // request is made and a toast asks the user to check the connection.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without a mobile or a wifi radio has no info for that type.
        if ((mobileNetInfo != null && mobileNetInfo.getState() == NetworkInfo.State.CONNECTED)
                || (wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.CONNECTED)) {

            pd.show();

            // Multipart POST carrying action editprofile and the captured file under the field
            // named files; the reply arrives as raw text and is parsed here.
            SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, NetworkUtil.BASE_URL, new Response.Listener<String>() {
            @Override
                public void onResponse(String response) {
                pd.dismiss();
                try {
                    // Text that is not a JSON object throws here and ends in the Something Went
                    // Wrong toast.
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("status")) {
                        int status = obj.getInt("status");
                        if (status == 404) {
                            exitApp();
                        } else {
                            profileupload(response);
                        }
                    }else{
                        profileupload(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ProfileActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                }
            }

            // Shows the server's message, then switches to the edit button. If message is missing,
            // getString throws before the buttons change, so the upload button stays visible.
            private void profileupload(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    Toast.makeText(ProfileActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                    upateprofile.setVisibility(View.GONE);
                    editprofile.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(ProfileActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("userToken", accessToken);
                    return headers;
                }
            };
        smr.addStringParam("action", "editprofile");
        // destPath is non-null here, because the upload button calls startUpload only after
        // checking it.
        smr.addFile("files", destPath);
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        smr.setShouldCache(false);
        queue.add(smr);
        } else {
            Toast.makeText(this, "Please Check Your Connection", Toast.LENGTH_SHORT).show();
        }
    }


    /*.........................Permission...................................*/

    private boolean checkAndRequestPermissions() {
        // start from an empty list so permissions granted earlier are not requested again
        listPermissionsNeeded.clear();
        // Camera, write storage and read storage are each checked on their own, and only the ones
        // not granted are requested, in one prompt. Example: camera granted and both storage
        // permissions denied gives a two-entry request and a false result.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            // false means the prompt is showing and the caller must not open the camera on this
            // tap; the user's answer comes back to the activity under
            // REQUEST_ID_MULTIPLE_PERMISSIONS.
            return false;
        }
        return true;
    }
    /*.........................exitApp...................................*/

    private void exitApp() {

        // The dialog cannot be cancelled, so it closes only through OK. OK clears every stored
        // preference, including the token and the saved name and mobile, and starts the login
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    PPAPreference.getSharedInstance().clearPreference();
                    Intent i = new Intent(ProfileActivity.this, LoginViewActivity.class);
                    startActivity(i);
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
