/*
 * Shows strings taken from the JSON array held by PPFileReader's shared instance in a list, and
 * rebuilds that list every time the activity resumes. The menu's add button opens
 * ImageShowActivity. On API 23 and up, wrieData, which has the shared reader load its JSON and run
 * its setup, waits for write-storage permission; on older versions it runs right away.
 */
package com.valtemex.ppa.ppa.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.adapter.PPListAdapter;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.util.ArrayList;

import org.json.JSONArray;

public class InfoActivity extends AppCompatActivity {

    private ListView myListView = null;
    PPListAdapter mAdapter = null;
    ArrayList<String> mArrayList = new ArrayList<String>();
    /**
     * Request code passed with the gallery pick intent.
     */
    int RESULT_LOAD = 44;
    private static final int REQUEST = 112;
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.itemaddbutton,menu);
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        myListView=findViewById(R.id.list_view);

        // init runs before wrieData, so the first fill shows whatever the reader already holds;
        // onResume fills it again afterwards.
        init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String PERMISSIONS[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (!hasPermissions(InfoActivity.this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(InfoActivity.this, PERMISSIONS, REQUEST);
            } else {
                wrieData();
            }
        } else {
            wrieData();
        }
    }
    public void loadImagefromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, RESULT_LOAD);
    }
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch (menuitem.getItemId())
        {
            case R.id.addbutton:
                Intent intent=new Intent(InfoActivity.this, ImageShowActivity.class);
                startActivity(intent);
                return true;
            default: return super.onOptionsItemSelected(menuitem);
        }

    }

    /**
     * The list is cleared and the adapter notified first, so a null array leaves an empty list
     * rather than stale rows. Entries that fail getString are skipped one by one.
     */
    private void loadListViewData() {
        mArrayList.clear();
        mAdapter.notifyDataSetChanged();
        JSONArray arrayObjects = PPFileReader.getmSharedInstance().getJSONArray();
        if (arrayObjects == null) {
            return;
        }
        for (int i = 0; i < arrayObjects.length(); i++) {
            try {
                mArrayList.add(arrayObjects.getString(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void wrieData() {
        PPFileReader.getmSharedInstance().loadJsonObject();
        PPFileReader.getmSharedInstance().checkInitailSetup();
    }

    @Override
    protected void onResume() {
        // Rebuilding here also refreshes the list when the user comes back from ImageShowActivity.
        loadListViewData();
        super.onResume();
    }
    /*
    * listview init
   * */
    private void init()
    {
        mAdapter = new PPListAdapter(InfoActivity.this,mArrayList);
        myListView.setAdapter(mAdapter);
        loadListViewData();
    }
    /**
     * Returns true below API 23, or when context or permissions is null; otherwise returns false
     * at the first permission not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST:
                // An empty result array means the request was cancelled; only index 0 is checked
                // because exactly one permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    wrieData();
                } else {
                    Toast.makeText(InfoActivity.this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
