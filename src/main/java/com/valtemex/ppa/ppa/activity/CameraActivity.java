package com.valtemex.ppa.ppa.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.GPSTracker;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Takes one photo through the camera app into the gallery folder and stamps it with the
 * server-based time. An arrival photo ("MainActivity" true, the default) is recorded in the gallery
 * DB and queued for upload; a liberation photo ("MainActivity" false with "raceid") is named
 * liberation_... and queued for its race.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1888;

    ImageView imgback, imgPhoto;
    TextView txtTime;
    boolean isArrival;
    String raceId;
    File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        imgback = findViewById(R.id.imgback);
        imgPhoto = findViewById(R.id.imgPhoto);
        txtTime = findViewById(R.id.txtTime);
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // MainActivity starts this screen without extras: that is an arrival photo too.
        isArrival = getIntent().getBooleanExtra("MainActivity", true);
        raceId = getIntent().getStringExtra("raceid");
        openCamera();
    }

    /**
     * Server time as the home clock shows it: time since boot plus the offset saved at the last sync.
     */
    private long getServerTime() {
        return SystemClock.elapsedRealtime() + PPFileReader.getmSharedInstance().getLastTimeStampDifference();
    }

    private void openCamera() {
        PPFileReader.getmSharedInstance().createGalleryDirectory();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(getServerTime())) + ".jpg";
        imageFile = new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH,
                (isArrival ? "PPA_" : "liberation_") + fileName);
        // The camera app writes the photo through this URI into the gallery folder.
        Uri outputFileUri = FileProvider.getUriForFile(this, "com.valtemex.ppa.brps.provider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            savePhoto(new Date(getServerTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Glide.with(this).load(imageFile).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgPhoto);
    }

    private void savePhoto(Date photoTime) throws Exception {
        // In the device's zone, as the upload service writes the liberation time.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(photoTime);
        String time = new SimpleDateFormat("HH:mm:ss").format(photoTime);
        txtTime.setText(date + " " + time);

        // A fresh fix for this photo, and the monitored fix that the loft range check used.
        double latitude = 0, longitude = 0;
        GPSTracker gpsTracker = new GPSTracker(this);
        if (gpsTracker.canGetLocation()) {
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();
        }
        String lastLat = PPAPreference.getSharedInstance().getString("kLastKnowGoodLatitude", "0");
        String lastLong = PPAPreference.getSharedInstance().getString("kLastKnowGoodLongitude", "0");
        double lastLatitude = Double.parseDouble(lastLat), lastLongitude = Double.parseDouble(lastLong);

        PPFileReader.getmSharedInstance().writeImageMetaData(imageFile, photoTime, 0, lastLatitude, lastLongitude);

        JSONObject record = new JSONObject();
        record.put(PPFileReader.DB_NAME, imageFile.getName());
        record.put(PPFileReader.DB_FILE_PATH, imageFile.getAbsolutePath());
        record.put(PPFileReader.DB_DATE, date);
        record.put(PPFileReader.DB_TIME, time);
        record.put(PPFileReader.DB_UPLOAD_STATUS, false);

        // How far the device clock is from the server-based time this photo carries.
        long interval = Math.abs(System.currentTimeMillis() - photoTime.getTime());
        boolean isValid = interval <= TimeChangedReceiver.TIME_THRESHOLD;
        String loftLat = PPAPreference.getSharedInstance().getpreferenceString("kLoftLatitudeKey");
        String loftLong = PPAPreference.getSharedInstance().getpreferenceString("kLoftLongitudeKey");
        String loftDistance = PPAStoreRoom.photoTakenDistanceFromLoft(lastLatitude, lastLongitude);

        record.put(PPFileReader.DB_VALID, isValid);
        record.put(PPFileReader.DB_TIMEINTERVAL, "" + interval);
        record.put(PPFileReader.DB_NAME_MIX, imageFile.getName());
        record.put(PPFileReader.DB_TIMEINTERVAL_MIX, "" + interval);
        record.put(PPFileReader.DB_DATE_MIX, date);
        record.put(PPFileReader.DB_TIME_MIX, time);
        record.put(PPFileReader.DB_VALID_MIX, "" + isValid);
        record.put(PPFileReader.DB_ser_LAT_MIX, "" + latitude);
        record.put(PPFileReader.DB_ser_LONG_MIX, "" + longitude);
        record.put(PPFileReader.DB_lat1_MIX, loftLat);
        record.put(PPFileReader.DB_long1_MIX, loftLong);
        // The service sends DB_Latitude_MIX as "latitudem" and DB_Longitude_MIX as "longitudem".
        record.put(PPFileReader.DB_Latitude_MIX, lastLat);
        record.put(PPFileReader.DB_Longitude_MIX, lastLong);
        record.put(PPFileReader.DB_ser_LOFT_DIST_MIX, loftDistance);

        // The upload service reads the keys above for a liberation photo too.
        if (!isArrival) {
            record.put(PPFileReader.RACE_ID, raceId);
            record.put("latitiude", "" + latitude);
            record.put("longitude", "" + longitude);
            if (ImageUploadService.getService() != null) {
                ImageUploadService.getService().addObjectToQueue(record, raceId);
            } else {
                PPAAppController.startImageUploadservice(this);
            }
            return;
        }

        PPFileReader.getmSharedInstance().addNewImage(record);
        if (ImageUploadService.getService() != null) {
            ImageUploadService.getService().addObjectToQueue(record, loftLat, loftLong, lastLat, lastLong,
                    isValid, imageFile.getName(), date, time, "" + interval, loftDistance);
        } else {
            PPAAppController.startImageUploadservice(this);
        }
    }
}
