/*
 * Shows one gallery record as a large image with its file name, date and time, position, loft
 * distance and upload state. The record comes from the shared PPFileReader selection, or else from
 * the last entry of the gallery DB. With neither, it shows a no-photo text instead.
 */
package com.valtemex.ppa.ppa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one gallery photo with its details: the one selected in the gallery
 * (PPFileReader.selectedJSONObject), or the newest when none is selected.
 */
public class ImageShowActivity extends AppCompatActivity {

    ImageView imgback, imgShow;
    TextView txtDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        imgback = findViewById(R.id.imgback);
        imgShow = findViewById(R.id.imgShow);
        txtDetails = findViewById(R.id.txtDetails);
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This screen only reads selectedJSONObject and leaves it as it was.
        JSONObject image = PPFileReader.getmSharedInstance().selectedJSONObject;
        JSONArray array = PPFileReader.getmSharedInstance().getDBJSONArray();
        if (image == null && array != null && array.length() > 0) {
            // The last element of the DB array is taken as the newest photo.
            image = array.optJSONObject(array.length() - 1);
        }
        // Null when nothing is selected and the DB is null, empty, or ends in an entry that is not
        // an object.
        if (image == null) {
            txtDetails.setText(R.string.no_photo);
            return;
        }
        Glide.with(this).load(new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH,
                image.optString(PPFileReader.DB_NAME))).into(imgShow);
        // Each field uses optString, so a missing key shows as an empty text; a record lacking the
        // MIX keys shows "LAT:   LONG: " with no values.
        txtDetails.setText(image.optString(PPFileReader.DB_NAME)
                + "\n" + image.optString(PPFileReader.DB_DATE) + " " + image.optString(PPFileReader.DB_TIME)
                + "\nLAT: " + image.optString(PPFileReader.DB_ser_LAT_MIX)
                + "  LONG: " + image.optString(PPFileReader.DB_ser_LONG_MIX)
                + "\n" + image.optString(PPFileReader.DB_ser_LOFT_DIST_MIX)
                + "\n" + getString(image.optBoolean(PPFileReader.DB_UPLOAD_STATUS) ? R.string.uploaded : R.string.not_uploaded));
    }
}
