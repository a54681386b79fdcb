/*
 * Shows the registered user's loft record (approval status, loft image and coordinates) and lets
 * the user capture a new loft photo and upload it with the last known location. When the page is
 * created, it fetches loft details from the server if online and caches the image URL, coordinates
 * and approval flag in shared preferences. checkLoftDetail then draws the screen from those
 * preferences, so when offline the last cached state is shown. A capture runs from the choose
 * button through the location, account and permission checks into openCamera, which sets
 * imageFile. onActivityResult then shows the photo and coordinates, and the submit button runs
 * createCompressedImage and then uploadFile. Both network calls send the access token as a header,
 * and a server status of 404 opens a dialog that clears preferences and starts the login screen.
 */
package com.valtemex.ppa.ppa.FragmentBottomPager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.joooonho.SelectableRoundedImageView;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.BaseActivity;
import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPAUtility;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a BaseActivity, because both onAttach overloads cast to it and any
 * other host throws ClassCastException.
 */
public class FragmentLoftUpdate extends Fragment {
    TextView txt_status, txt_latitude, txt_longitude, txtusername, txt_mobile;
    SelectableRoundedImageView profile_img;
    ImageView choose_profile_img;
    LinearLayout submit_btn;
    Context context;
    private View view;
    /**
     * Stops account-not-activated dialogs from stacking up. It is set to true when the dialog is
     * shown and is reset only by the dialog's OK button, because the dialog cannot be cancelled.
     */
    boolean isaccountnotactivfirst = false;
    /**
     * Set in onActivityResult from the last-known-good location preferences, then sent by
     * uploadFile and stored after a successful upload. Local variables with the same names in
     * loftdetail and checkLoftDetail hide these fields.
     */
    String latitude, longitude;
    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    /**
     * When any permission is missing, checkAndRequestPermissions raises the prompt with this code
     * and returns false, so that tap does not open the camera.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 9874;
    Button refresh;
    BaseActivity baseActivity = null;
    private String accessToken;
    /**
     * Reused by each permission check and cleared at its start, so results from an earlier check
     * never carry over.
     */
    List<String> listPermissionsNeeded = new ArrayList<>();
    /**
     * The fixed file that the camera writes into, set by openCamera. Null means no photo has been
     * captured. A cancelled capture resets it to null, and the submit button refuses to upload
     * while it is null.
     */
    private File imageFile;
    /**
     * Read only by createCompressedImage, as the source to compress when imageFile no longer
     * exists on disk. When it is null the upload is abandoned.
     */
    String imagePath;
    /**
     * Content URI for imageFile, passed to the camera as EXTRA_OUTPUT so that the full-size photo
     * is written straight to that file.
     */
    public Uri outputFileUri;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // baseActivity is used as the context for the refresh toasts, for the upload error toast,
        // and to post the account dialog.
        baseActivity = (BaseActivity) getActivity();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init must run before process, because process attaches listeners to the views that init
        // looks up.
        view = inflater.inflate(R.layout.fragment_loft_update, container, false);

        init();
        process();
        return view;
    }


    private void init() {
        context = getActivity();

        txt_status = view.findViewById(R.id.txt_status);
        txt_latitude = view.findViewById(R.id.txt_latitude);
        txt_longitude = view.findViewById(R.id.txt_longitude);
        txtusername = view.findViewById(R.id.txtusername);
        txt_mobile = view.findViewById(R.id.txt_mobile);
        refresh = view.findViewById(R.id.refresh);

        profile_img = view.findViewById(R.id.profile_img);
        choose_profile_img = view.findViewById(R.id.choose_profile_img);
        submit_btn = view.findViewById(R.id.submit_btn);
        imageFile = null;
        txt_status.setText("");
        // The choose button stays hidden until checkLoftDetail decides whether a new capture is
        // allowed.
        choose_profile_img.setVisibility(View.GONE);


        // The token is read once here. Both getHeaders overrides read this field when their
        // request is sent.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        String username = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase();
        String phone = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        txtusername.setText("" + username);
        txt_mobile.setText("" + phone);

        setCustomFonts();

        // fetchLoftDetails only queues the request, so the closeProgress call that follows runs
        // before any response arrives. The response and error handlers call closeProgress again on
        // their failure paths.
        PPAStoreRoom.showProgress(context, getResources().getString(R.string.please_wait));
        if (PPAAppController.getInstance().isOnline()) {
            fetchLoftDetails();
            PPAStoreRoom.closeProgress();
        } else {
            checkLoftDetail();
            PPAStoreRoom.closeProgress();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager page becomes visible, detaching and reattaching runs onCreateView and
        // init again, so the loft details are fetched again each time the page is shown.
        if (isVisibleToUser) {
            // Detach and re-attach so the view is rebuilt when the page becomes visible
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            Log.i("IsRefresh", "Yes");
        }
    }

    private void setCustomFonts() {
        PPAUtility.setFontName(getActivity(), txtusername, "Poppins_SemiBold.ttf");
        PPAUtility.setFontName(getActivity(), txt_mobile, "Poppins_Regular.ttf");

        PPAUtility.setFontName(getActivity(), txt_status, "Poppins_Bold.ttf");
        PPAUtility.setFontName(getActivity(), txt_latitude, "Poppins_Regular.ttf");
        PPAUtility.setFontName(getActivity(), txt_longitude, "Poppins_Regular.ttf");

    }

    /**
     * Posts a JSON body with the loftdetail action, device id, app type, upper-cased phone number
     * and app version. Volley delivers the response or error listener on the main thread.
     */
    private void fetchLoftDetails() {
        String url = NetworkUtil.BASE_URL;

        String mDeviceIMEI = PPAPreference.getDeviceIMEI();
        String Number = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("action", "loftdetail");
        // Key names are sent exactly as written, so changing their spelling changes the request
        // body the server receives.
        postParam.put("deivce_id", mDeviceIMEI);
        postParam.put("apptype", PPAAppController.getInstance().getString(R.string.app_type));
        postParam.put("phone_no", Number);
        postParam.put("ver", PPAAppController.getInstance().getVersionNumber());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(postParam),new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status 404 goes to the unauthorised-access dialog. Every other status, and a
                    // response with no status at all, goes to loftdetail.
                    if (response.has("status")) {
                        int status = response.getInt("status");
                        if (status == 404) {
                            exitApp();
                        } else {
                            loftdetail(response);
                        }
                    } else {
                        loftdetail(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PPAStoreRoom.closeProgress();
                }
            }

            // Only a status of 1 updates the cache and redraws the screen. Any other status leaves
            // the screen as it is. If status, activestatus or loftstatus is missing, a
            // JSONException is thrown and caught below, which closes the progress dialog.
            private void loftdetail(JSONObject response) {
                try {

                    Log.d("RES", response.toString());
                    int status = response.getInt("status");
                    if (response.has("status")) {
                        int active_status = response.getInt("activestatus");
                        int loft_status = response.getInt("loftstatus");
                        if (status == 1) {
                            String loft_image="", latitude="", longitude="";

                            // All three strings are read before any preference is written. If
                            // latitude or longitude is missing, nothing is stored and the screen
                            // is not redrawn.
                            try {
                                loft_image = response.getString("loft_image");
                                latitude = response.getString("latitude");
                                longitude = response.getString("longitude");
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey", "" + loft_image);
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey", "" + latitude);
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey", "" + longitude);
                                // Stored as text, for example loftstatus 1 becomes "1".
                                // checkLoftDetail reads it back with getpreferenceIntFromString.
                                PPAPreference.getSharedInstance().setpreferenceString("kStatusLoftActivated", "" + loft_status);
                                checkLoftDetail();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    PPAStoreRoom.closeProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the screen is not redrawn from the cache, so it keeps
                // whatever init had set.
                VolleyLog.e("Error: ", error.getMessage());
                PPAStoreRoom.closeProgress();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the token header. If the token preference is empty, that
                // empty value is sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        // The cache belongs to the queue shared through PPAAppController, so clearing it drops
        // cached entries for every request that uses that queue. Disabling caching makes each
        // refresh reach the server.
        queue.getCache().clear();
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);

    }

    /**
     * Draws the screen only from preferences, so it works offline. The loft counts as approved
     * only when the stored status is 1 and the image string is longer than 10 characters. For
     * example, status "1" with an empty image string gives LOFT NOT APPROVED, the mask image and a
     * visible choose button.
     */
    private void checkLoftDetail() {
        int loft_status = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusLoftActivated");
        String loft_image = "", latitude = "", longitude = "";
        if (loft_status == 1) {
            loft_image = PPAPreference.getSharedInstance().getpreferenceString("kLoftImageKey");
            latitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
            longitude = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
            // The stored image string is loaded only when it is longer than 10 characters. Glide
            // decodes it asynchronously and sets the bitmap when it is ready, and
            // DiskCacheStrategy.SOURCE keeps the original download on disk.
            if (loft_image.length() > 10) {
                Glide.with(this).load(loft_image).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        profile_img.setImageBitmap(resource);
                    }
                });
            }
        }

        // The submit button is hidden in both branches. It appears only after a new capture, in
        // onActivityResult.
        if (loft_status == 1 && loft_image.length() > 10) {

            submit_btn.setVisibility(View.GONE);
            choose_profile_img.setVisibility(View.GONE);
            txt_status.setText("APPROVED");
            
        } else {
            submit_btn.setVisibility(View.GONE);
            choose_profile_img.setVisibility(View.VISIBLE);
            txt_status.setText("LOFT NOT APPROVED");
            txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            Glide.with(this.context).load(R.drawable.image_mask).into(profile_img);
        }


        // Coordinates are read only when the status is 1, so any other status shows the zero
        // labels. The approved branch writes "LAT: " while the other paths write "LAT :", and the
        // submit check compares only the "LAT :" form.
        if (latitude.length() > 0 && longitude.length() > 0) {
            txt_latitude.setText("LAT: " + latitude);
            txt_longitude.setText("LONG: " + longitude);
        } else {
            txt_latitude.setText("LAT :" + "0.0");
            txt_longitude.setText("LONG :" + "0.0");
        }

    }

    private void process() {
        // The toast appears as soon as the request is queued, before any response arrives.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PPAAppController.getInstance().isOnline()) {

                    fetchLoftDetails();
                    Toast.makeText(baseActivity, "Refresh Done", Toast.LENGTH_SHORT).show();
                } else {
                    checkLoftDetail();
                    Toast.makeText(baseActivity, "Refresh Done", Toast.LENGTH_SHORT).show();

                }
            }
        });
        // The checks run in order: location services, then account activation (the preference must
        // equal 1), then runtime permissions on Android M and later, then the camera. If location
        // is off, PPAStoreRoom.locationShow is called instead.
        choose_profile_img.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                int StatusAccountActivated = PPAPreference.getSharedInstance().getpreferenceIntFromString("kStatusAccountActivated");
                boolean isLocationEnabled = PPAStoreRoom.isLocationEnabled(context);
                if (isLocationEnabled) {

                    if (StatusAccountActivated == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // After the user grants the permissions, they must tap again, because
                            // the camera opens only when every permission was already held.
                            if (checkAndRequestPermissions()) {
                                openCamera();
                            }

                        } else {
                            openCamera();
                        }
                    } else {
                        // If the dialog is already showing, the tap does nothing.
                        if (!isaccountnotactivfirst) {
                            showAccountActivationMessage();
                        }
                    }

                } else {
                    PPAStoreRoom.locationShow(context, false);

                }

            }
        });
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture must exist, and the latitude label must not be empty or zero. For
                // example, with no stored location onActivityResult writes "LAT :0", and
                // submitting shows the recapture toast.
                if (imageFile != null) {

                    if (TextUtils.isEmpty(txt_latitude.getText().toString()) || txt_latitude.getText().toString().equals("LAT :0") || txt_latitude.getText().toString().equals("LAT :0.0")) {
                        Toast.makeText(context, "We couldnt detect your location \nPlease capture loft again", Toast.LENGTH_SHORT).show();
                    } else {
                        createCompressedImage();
                    }
                } else {
                    Toast.makeText(context, "Please capture loft", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openCamera() {
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Folder/";
        File dir = new File(filePath);
        dir.mkdirs();
        String fileName = DateFormat.format("yyyy-MM-dd_hhmmss", new Date()).toString() + ".jpg";
        String outPath = filePath + fileName;

        File outFile = new File(outPath);
        try {
            outFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The camera's target lives in a compressed folder under external storage, which is
        // created when missing.
        String file = Environment.getExternalStorageDirectory() + "/" + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed";

        File newdir = new File(file);
        if (!newdir.exists()) {
            newdir.mkdirs();
        }

        // The name is fixed per device, so each capture overwrites the previous one.
        // createCompressedImage builds the same path, so the two must stay in step.
        String finalFilePath = file + "/loft_" + PPAPreference.getDeviceIMEI() + ".jpg";
        imageFile = new File(finalFilePath);
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // folder; otherwise getUriForFile throws IllegalArgumentException.
        outputFileUri = FileProvider.getUriForFile(
                context,
                "com.valtemex.ppa.brps.provider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // The result returns to onActivityResult with REQUEST_IMAGE_CAPTURE.
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Builds the loft file name for the given folder and first removes any existing gallery entry
     * for that exact path. The returned File is not created on disk.
     */
    private File getPreCreatedFilePath(String filePath) {

        String mDeviceIMEI = PPAPreference.getDeviceIMEI();
        String finalFilePath = filePath + "/loft_" + mDeviceIMEI + ".jpg";
        File file1 = new File(finalFilePath);
        if (file1.exists()) {
            deleteImage(file1);
        }

        String fileName = filePath + "/loft_" + mDeviceIMEI + ".jpg";
        return new File(fileName);
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and deletes it
     * by id. When no row matches, nothing is deleted.
     */
    private void deleteImage(File file) {
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[]{file.getAbsolutePath()};
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
        if (c.moveToFirst()) {
            // We found the ID. Deleting the item via the content provider will also remove the file
            long imageId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            contentResolver.delete(deleteUri, null, null);

        }
        c.close();
    }

    private void showAccountActivationMessage() {
        // The flag is set before the dialog is posted, so a second quick tap cannot queue another
        // dialog. runOnUiThread runs the code at once when it is already on the UI thread.
        isaccountnotactivfirst = true;
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog cannot be cancelled, so OK is the only way to close it and clear the
                // flag.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.account_not_activated_title))
                        .setMessage(getString(R.string.account_not_activated))
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                isaccountnotactivfirst = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .show();
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, or any other request code, falls to the else branch, which discards
        // the capture and resets the coordinates.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            choose_profile_img.setVisibility(View.VISIBLE);
            profile_img.setVisibility(View.VISIBLE);
            submit_btn.setVisibility(View.VISIBLE);
            // Coordinates default to "0" when nothing has been stored. That gives the "LAT :0"
            // label, which the submit button rejects.
            latitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude", "0");
            longitude = PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude", "0");
            // Only the latitude is checked. An empty stored latitude shows 0.0 for both
            // coordinates.
            if (latitude.length() > 0) {
                txt_latitude.setText("LAT :" + latitude);
                txt_longitude.setText("LONG :" + longitude);
            } else {
                txt_latitude.setText("LAT :" + "0.0");
                txt_longitude.setText("LONG :" + "0.0");
            }
            if (imageFile != null && imageFile.getPath() != null) {
                // Both Glide caches are skipped because the same path is overwritten by every
                // capture, and a cached entry for that path would show the earlier photo.
                Glide.with(context).load(imageFile.getPath()).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(profile_img);
            }
        } else {
            profile_img.setImageDrawable(null);
            imageFile = null;
            txt_latitude.setText("LAT :" + "0.0");
            txt_longitude.setText("LONG :" + "0.0");

        }
    }

    /**
     * Inserts the bitmap into the device gallery through MediaStore under the title "Title", then
     * parses the returned content URI string.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries the URI and returns the DATA column of its first row. The URI must resolve to a row
     * that has that column.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Checks the camera and both storage permissions and requests all missing ones in a single
     * prompt. Returns true only when all three are already granted.
     */
    private boolean checkAndRequestPermissions() {
        listPermissionsNeeded.clear();

        int writepermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int readpermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writepermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readpermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The prompt is raised on the host activity, so the grant result goes to the
            // activity's permission callback, not to this fragment.
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Works only when online; when offline it just logs, with no message to the user. The upload
     * path is the same fixed file that openCamera set up. If that file exists, it is uploaded as
     * captured, without compression.
     */
    public void createCompressedImage() {
        if (PPAAppController.getInstance().isOnline()) {
            File file;
            try {
                String mDeviceIMEI = PPAPreference.getDeviceIMEI();
                file = new File(Environment.getExternalStorageDirectory() + "/" + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed");
                file = new File(file, "/" + "loft_" + mDeviceIMEI + ".jpg");

                // Compression runs only when the captured file is missing. It then compresses
                // imagePath into the compressed folder, limited to 1080 by 1920 at JPEG quality
                // 100.
                if (!imageFile.exists()) {
                    File originalFile = imagePath == null ? null : new File(imagePath);
                    if (originalFile != null && originalFile.exists()) {
                        try {
                            file = new Compressor(getActivity())
                                    .setMaxWidth(1080)
                                    .setMaxHeight(1920)
                                    .setQuality(100)
                                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                    .setDestinationDirectoryPath(Environment.getExternalStorageDirectory() + "/" + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed")
                                    .compressToFile(originalFile);
                            Log.d("Compressed", file.getAbsolutePath());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("Gallery", "Image is not exist");
                        return;
                    }
                }
                // Any exception in this block shows a generic toast instead of crashing.
                uploadFile(file.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(baseActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d("SERVICE ", "User is offline");
        }
    }

    /**
     * Sends a multipart POST with the loftupdate action, the coordinate fields, the device and
     * user fields and the image file. The progress dialog is closed after the response is handled,
     * and also on error.
     */
    public void uploadFile(final String imagePath) {
        PPAStoreRoom.showProgress(getActivity(), getResources().getString(R.string.please_wait));
        SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, NetworkUtil.BASE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status")) {
                                int status = jsonObject.getInt("status");
                                // A 404 status leads to the same unauthorised-access dialog as the
                                // detail fetch.
                                if (status == 404) {
                                    exitApp();
                                } else {
                                    loftupload(response);
                                }
                            } else {
                                loftupload(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PPAStoreRoom.closeProgress();
                    }

                    // Status 1 shows "Waiting for Approval!" and caches the local file path as the
                    // loft image, together with the coordinates. The stored approval status is
                    // left unchanged, so the next checkLoftDetail still depends on the earlier
                    // loft status.
                    private void loftupload(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 1) {
                                Toast.makeText(getActivity(), "Uploaded", Toast.LENGTH_LONG).show();
                                txt_status.setText("Waiting for Approval!");
                                txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                // imagePath here is the parameter, the uploaded file's path, not
                                // the field of the same name.
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftImageKey", "" + imagePath);
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey", "" + latitude);
                                PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey", "" + longitude);

                            } else {
                                Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_LONG).show();
                                txt_status.setText("FAILED");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PPAStoreRoom.closeProgress();
                        // The toast shows Volley's error message, which can be empty for some
                        // failure types.
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };

        String mDeviceIMEI = PPAPreference.getDeviceIMEI();
        String Number = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase();
        String apptype = PPAAppController.getInstance().getString(R.string.app_type);
        smr.addStringParam("action", "loftupdate");
        smr.addStringParam("longitude", longitude);
        smr.addStringParam("latitude", latitude);
        smr.addStringParam("deivce_id", mDeviceIMEI);
        smr.addStringParam("apptype", apptype);
        smr.addStringParam("phone_no", Number);
        // The image is sent under the part name "files".
        smr.addFile("files", imagePath);
        RequestQueue mRequestQueue = PPAAppController.getInstance().getRequestQueue();
        mRequestQueue.getCache().clear();
        smr.setShouldCache(false);
        mRequestQueue.add(smr);
    }

    /**
     * The dialog cannot be cancelled. OK clears every stored preference, including the token and
     * loft cache, then starts the login activity without finishing the current one.
     */
    private void exitApp() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage("UnAuthorized Access!").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PPAPreference.getSharedInstance().clearPreference();
                Intent intent = new Intent(getActivity(), LoginViewActivity.class);
                startActivity(intent);

            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
