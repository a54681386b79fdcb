/*
 * Uploads gallery photos whose records have a false upload status: each photo is compressed to a
 * JPEG within 720x1280 and posted as a multipart request to the base URL. A record carrying a race
 * id is sent as a locationupdate with coordinates and the EXIF capture time, any other as a
 * fileupload with fields copied from the record plus registration values from preferences. Apart
 * from a 404 status, a parsed reply writes the record's status, drops it from the queue and saves
 * the gallery DB, then either starts the next record or leaves that to the registered
 * ImageUploadInterface. Per-photo fields are rewritten by createCompressedImage and read by
 * uploadFile.
 */
package com.valtemex.ppa.ppa.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadService extends Service {
    /**
     * Started is called before the request is built, done or failed after a reply. After a success
     * the service advances on its own only when no listener is set or isValidObject returns false;
     * after a failure any set listener stops the advance.
     */
    public interface ImageUploadInterface{
        boolean isValidObject(JSONObject object);
        void onImageUploadstarted(JSONObject object);
        void onImageUploadDone(JSONObject object);
        void onImageUploadFailed(JSONObject object);
    }


    private String TAG;
    private String timeInterval,loftDistance;
    private boolean isValidTimeZone;

    /**
     * Pending records in upload order; uploadNextObject only ever looks at the head.
     */
    ArrayList<JSONObject> myQueue = new ArrayList<>();
    /**
     * Folder holding the original photos, looked up by each record's DB_NAME; compressed copies go
     * to its "compressed" subfolder.
     */
    String imageBasefilePath = Environment.getExternalStorageDirectory() + "/" +
            PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME;
    /**
     * Set in onCreate, so getService returns null until the service has been created.
     */
    static ImageUploadService singleInstance;
    /**
     * Null when nothing listens; then every reply handled by fileupload advances the queue itself.
     */
    public ImageUploadInterface uploadInterface = null;
    /**
     * The race of the photo being uploaded, read from its record by createCompressedImage: empty
     * for an arrival photo.
     */
    String liberationraceID  = "";
    /**
     * Coordinates for a liberation upload, set only by the two-argument addObjectToQueue and sent
     * only with locationupdate.
     */
    String latitiude  = "";
    String longitude  = "";
    String filename1;
    String lastlatitude;
    String lastlongitude;
    String racelat = "";
    String racelong = "";
    String date;
    String time1;

    /**
     * Copied from the current record in createCompressedImage and sent as the fileupload form
     * fields; each photo overwrites them.
     */
    String mixpandate;
    String mixpantimeinterval;
    String mixpantime;
    String mixpanfilename;
    String mixpanvalid;
    String servicelat;
    String servicelong;
    String mixpanlat1;
    String mixpanlong1;
    String mixpanlongm;
    String mixpanlatm;

    public static ImageUploadService getService(){
        return singleInstance;
    }


    @Override
    public void onCreate() {
        // The instance is published before the queue is rebuilt from disk and the first pending
        // record is started.
        singleInstance =this;
        loadAllImages();
    }

    /**
     * Rebuilds the queue from the gallery DB: a record is queued only when its status key exists
     * and is false, so records without the key are skipped, and an unreadable entry is skipped by
     * the catch. Only the head is started here; the rest follow one by one through
     * markObjectAsDone.
     */
    public void loadAllImages(){
        myQueue.clear();
        JSONArray dbArray = PPFileReader.getmSharedInstance().getDBJSONArray();
        if (dbArray!=null){
            for (int i = 0; i < dbArray.length(); i++) {
                try {
                    JSONObject imageObject = dbArray.getJSONObject(i);
                    if (imageObject.has(PPFileReader.DB_UPLOAD_STATUS) && !imageObject.getBoolean(PPFileReader.DB_UPLOAD_STATUS)){
                        myQueue.add(imageObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (myQueue.size()>0)
            createCompressedImage(myQueue.get(0));

    }

    /**
     * Stores the call's race coordinates and timing values, enqueues the record and starts its
     * upload at once, whatever the queue head is.
     */
    public void addObjectToQueue(JSONObject imageObject, String raceLatitude,String raceLongitude,String lastLat,String lastLong,boolean isValidTimeZone,String fileName,String date,String time1,String time_Interval,String loftDistance) {
        racelat=raceLatitude;
        racelong=raceLongitude;
        filename1=fileName;
        this.isValidTimeZone=isValidTimeZone;
        lastlatitude=lastLat;
        lastlongitude=lastLong;
        this.date = date;
        this.time1 = time1;
        this.timeInterval=time_Interval;
        this.loftDistance = loftDistance;
        // createCompressedImage reads the race id again from the record, so the record's RACE_ID
        // value, not this reset, decides the action.
        liberationraceID="";
        myQueue.add(imageObject);
        createCompressedImage(imageObject);
    }

    /**
     * A photo whose record holds a race id is sent as that race's liberation (locationupdate). If
     * the "latitiude" key is missing, the JSON exception leaves both coordinates at their previous
     * values.
     */
    public void addObjectToQueue(JSONObject imageObject,String raceID) {
        // Replaced by the record's own RACE_ID value in createCompressedImage before the request
        // is built.
        liberationraceID=raceID;
        try {
            latitiude =imageObject.getString("latitiude");
            longitude =imageObject.getString("longitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myQueue.add(imageObject);
        createCompressedImage(imageObject);
    }

    /**
     * Starts the head record again only when it has a status key set to false; a head without the
     * key, or already true, is left in place and nothing starts.
     */
    public void uploadNextObject(){
        if (myQueue.size()>0){
            JSONObject object = myQueue.get(0);
            if (object.has(PPFileReader.DB_UPLOAD_STATUS)){
                try {
                    boolean isUploaded = object.getBoolean(PPFileReader.DB_UPLOAD_STATUS);
                    if (!isUploaded){
                        createCompressedImage(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The status is written into the record itself before the gallery DB is saved; uploadNext
     * chains to the following record, while false leaves that to the listener.
     */
    private void markObjectAsDone(JSONObject object , boolean uploadNext, boolean status){
        try {
            object.put(PPFileReader.DB_UPLOAD_STATUS,status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myQueue.remove(object);
        PPFileReader.getmSharedInstance().saveGalleryDBToDisk();
        if (uploadNext){
            uploadNextObject();
        }
    }

    public void createCompressedImage(JSONObject object){
        // Each photo goes by its own race: a liberation photo carries one, an arrival photo none.
        liberationraceID = object.optString(PPFileReader.RACE_ID);
        // Offline: the record stays queued with its status unchanged and is retried on a later
        // call.
        if (!PPAAppController.getInstance().isOnline()){
            Log.d("SERVICE ","User is offline");
            return;
        }
        try {
            // Every key read below must be present; one missing key throws JSONException, which
            // skips this photo and leaves it queued.
            String originalFilePath = imageBasefilePath + "/" + object.getString(PPFileReader.DB_NAME);
            File compressedFiledirectory = new File(Environment.getExternalStorageDirectory() + "/"
                    + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed");
            File compressedFile = new File(compressedFiledirectory.getAbsolutePath() + "/" +
                    object.getString(PPFileReader.DB_NAME));
            String compressedFilePath;
            String filename = object.getString(PPFileReader.DB_NAME);
            mixpanfilename=object.getString(PPFileReader.DB_NAME_MIX);
            mixpantimeinterval=object.getString(PPFileReader.DB_TIMEINTERVAL_MIX);
            mixpandate=object.getString(PPFileReader.DB_DATE_MIX);
            mixpantime=object.getString(PPFileReader.DB_TIME_MIX);
            mixpanvalid=object.getString(PPFileReader.DB_VALID_MIX);
            servicelat=object.getString(PPFileReader.DB_ser_LAT_MIX);
            servicelong=object.getString(PPFileReader.DB_ser_LONG_MIX);
            mixpanlat1=object.getString(PPFileReader.DB_lat1_MIX);
            mixpanlong1=object.getString(PPFileReader.DB_long1_MIX);
            mixpanlongm=object.getString(PPFileReader.DB_Longitude_MIX);
            mixpanlatm=object.getString(PPFileReader.DB_Latitude_MIX);

            // Stays null unless the EXIF step below finds a time, and that step runs only when no
            // compressed copy exists yet, so a reused copy is sent without a capture time.
            String convertedDate = null;
            if (!compressedFile.exists()) {
                File file = new File(originalFilePath);
                ExifInterface exifInterface = null;
                try {
                    // A read failure leaves exifInterface null, which skips the capture time.
                    exifInterface = new ExifInterface(originalFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The capture time is stored in the EXIF data as milliseconds
                String dateTime = exifInterface != null
                        ? exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) : null;
                if (dateTime != null) {
                    Log.e("Exifdata",dateTime);

                    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(dateTime));
                    // The stored milliseconds are formatted in the device's time zone as
                    // yyyy-MM-dd HH:mm:ss for the liberationtime field.
                    convertedDate=dateFormat.format(cal.getTime());
                    Log.e("Exifdatatime",convertedDate);
                }

                // With the original gone the record is marked uploaded, so it is never tried
                // again; a listener that accepts it is told done, otherwise the queue moves on.
                if (!file.exists()){
                    Log.d("Gallery", "Image is not exist");
                    if (uploadInterface!= null && uploadInterface.isValidObject(object)){
                        markObjectAsDone(object,false, true);
                        uploadInterface.onImageUploadDone(object);
                    }else {
                        markObjectAsDone(object,true, true);
                    }
                    return;
                }
                try {
                    // Shrinks to fit 720x1280 at JPEG quality 90 in the compressed folder; if this
                    // throws, the original file is sent instead.
                    compressedFile = new Compressor(this)
                            .setMaxWidth(720)
                            .setMaxHeight(1280)
                            .setQuality(90)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(compressedFiledirectory.getAbsolutePath())
                            .compressToFile(file);
                    compressedFilePath = compressedFile.getAbsolutePath();
                    Log.d("Compressed",compressedFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    compressedFilePath = originalFilePath;
                }
            }else {
                // A copy from an earlier attempt is reused rather than compressed again.
                compressedFilePath = compressedFile.getAbsolutePath();
            }

            uploadFile(compressedFilePath, object, filename, convertedDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void uploadFile(String filePath, final JSONObject imageObject, final String filename, final String convertedDate) {
        // Read once per upload and sent as the userToken header.
        final String authorization=PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");

        // Called before the request is queued, even when it later fails.
        if (uploadInterface != null)
            uploadInterface.onImageUploadstarted(imageObject);

        String URL = NetworkUtil.BASE_URL;
        SimpleMultiPartRequest simpleMultiPartRequest = new SimpleMultiPartRequest(Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status"))
                            {
                                // A status of 404 in the body ends the session through exitApp;
                                // the record is neither marked nor removed.
                                int stauts = jsonObject.getInt("status");
                                if (stauts == 404) {
                                    exitApp();
                                } else {
                                    fileupload(response);
                                }

                            }
                            else
                                {
                                fileupload(response);
                            }
                        } catch (JSONException e) {

                            // A reply that is not JSON is only logged: the record stays queued and
                            // no callback runs.
                            e.printStackTrace();

                        }

                    }

                    private void  fileupload(String response){
                        Log.d("Response", response);
                        try {
                            JSONObject uploadJsonObject = new JSONObject(response);
                            if(response.contains("message") && uploadJsonObject.optInt("status") == 1){
                                Toast.makeText(ImageUploadService.this, "Location Updated Successfully", Toast.LENGTH_SHORT).show();
                            }

                            // A missing or non-numeric status leaves 0, which takes the failure
                            // path.
                            int status = 0;
                            try {
                                status = uploadJsonObject.getInt("status");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (status == 1) { // success
                                // An accepting listener is told done first and the queue then
                                // waits for it; otherwise the next record starts.
                                if (uploadInterface != null && uploadInterface.isValidObject(imageObject)) {
                                    uploadInterface.onImageUploadDone(imageObject);
                                    markObjectAsDone(imageObject,false,true);
                                }else {
                                    markObjectAsDone(imageObject,true,true);
                                }
                            } else {  // failed
                                // A failed record is marked false and still removed from the
                                // queue, so it is retried only after loadAllImages reloads it from
                                // disk.
                                if (uploadInterface != null) {
                                    uploadInterface.onImageUploadFailed(imageObject);
                                    markObjectAsDone(imageObject,false, false);
                                }else {
                                    markObjectAsDone(imageObject,true,false);
                                }
                            }


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Json error: " + e1.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error neither marks nor removes the record; it stays at the
                        // head and no next upload starts.
                        if (uploadInterface != null) {
                            uploadInterface.onImageUploadFailed(imageObject);
                        }
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", authorization);
                return headers;
            }
        };

        // A non-empty race id selects the liberation form; liberationtime may be null when no
        // capture time was found.
        if (!liberationraceID.equals("") )
        {
            simpleMultiPartRequest.addStringParam("action","locationupdate");
            simpleMultiPartRequest.addStringParam("racename",liberationraceID);
            simpleMultiPartRequest.addStringParam("latitude",latitiude);
            simpleMultiPartRequest.addStringParam("longitude",longitude);
            simpleMultiPartRequest.addStringParam("liberationtime",convertedDate);

        }

        else
        {

            // Registration values from preferences are sent upper-cased alongside the record's own
            // fields.
            String android_id = PPAPreference.getDeviceIMEI();
            String regiskey = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredCodeKey").toUpperCase();
            simpleMultiPartRequest.addStringParam("action","fileupload");
            simpleMultiPartRequest.addStringParam("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase());
            simpleMultiPartRequest.addStringParam("username", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey").toUpperCase());
            simpleMultiPartRequest.addStringParam("apptype", getString(R.string.app_type));
            simpleMultiPartRequest.addStringParam("latitude",servicelat);
            simpleMultiPartRequest.addStringParam("longitude",servicelong);
            simpleMultiPartRequest.addStringParam("name",mixpanfilename);
            simpleMultiPartRequest.addStringParam("interval",mixpantimeinterval);
            simpleMultiPartRequest.addStringParam("date",mixpandate);
            simpleMultiPartRequest.addStringParam("time",mixpantime);
            simpleMultiPartRequest.addStringParam("isValid",mixpanvalid);
            simpleMultiPartRequest.addStringParam("longitudem",mixpanlongm);
            simpleMultiPartRequest.addStringParam("latitudem",mixpanlatm);
            simpleMultiPartRequest.addStringParam("lat1",mixpanlat1);
            simpleMultiPartRequest.addStringParam("long1",mixpanlong1);
            simpleMultiPartRequest.addStringParam("deivce_id", android_id);
            simpleMultiPartRequest.addStringParam("code",regiskey);
            simpleMultiPartRequest.addStringParam("appver",PPAAppController.getInstance().getVersionNumber());

        }
        // The photo goes in the "files" part for both actions.
        simpleMultiPartRequest.addFile("files", filePath);
        Log.e("uploadFile: ", simpleMultiPartRequest.toString() );
        // Caching is turned off so a response is never served from cache.
        RequestQueue rQueue = PPAAppController.getInstance().getRequestQueue();
        // Clears the shared queue's whole cache, not just this request's entry.
        rQueue.getCache().clear();
        simpleMultiPartRequest.setShouldCache(false);
        rQueue.add(simpleMultiPartRequest);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through start calls and
        // getService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reloads the queue.
        return START_STICKY;
    }




    /**
     * Shows a non-cancelable dialog; OK clears the stored preferences and opens the login screen
     * in a new task, which a start from a service context needs.
     */
    private void exitApp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageUploadService.this);
        alertDialogBuilder.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PPAPreference.getSharedInstance().clearPreference();
                                Intent i=new Intent(ImageUploadService.this,LoginViewActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
