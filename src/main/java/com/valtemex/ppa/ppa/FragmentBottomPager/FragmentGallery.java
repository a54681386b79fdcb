/*
 * Shows the saved gallery records as a list, each with a thumbnail, its date and time, and a green
 * or red upload state. onCreateView builds the list and its adapter, and onResume then fills
 * images from the gallery DB through loadImages. The adapter reads images directly, so images
 * changes only inside loadImages, which ends by notifying the adapter. A tap hands the record to
 * ImageShowActivity through the shared PPFileReader instance, not through the intent.
 */
package com.valtemex.ppa.ppa.FragmentBottomPager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.ImageShowActivity;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gallery page (tab 2, and the content of GalleryActivity): the captured photos with their time
 * and upload state. A tap selects the photo and opens ImageShowActivity.
 */
public class FragmentGallery extends Fragment {

    ListView galleryList;
    /**
     * Backing list of the adapter, indexed by ListView position in both getView and the click
     * handler.
     */
    ArrayList<JSONObject> images = new ArrayList<>();
    GalleryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        galleryList = view.findViewById(R.id.gallery_list);
        adapter = new GalleryAdapter();
        galleryList.setAdapter(adapter);
        galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Must be set before startActivity, because ImageShowActivity reads
                // selectedJSONObject in its onCreate and falls back to the newest photo when it is
                // null.
                PPFileReader.getmSharedInstance().selectedJSONObject = images.get(position);
                startActivity(new Intent(getActivity(), ImageShowActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every return, so the upload state shown is the latest saved.
        loadImages();
    }

    private void loadImages() {
        // Cleared first so each resume rebuilds the list instead of appending the same records
        // again.
        images.clear();
        JSONArray array = PPFileReader.getmSharedInstance().getDBJSONArray();
        // A null DB array leaves the list empty, and the adapter still gets notified below.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and those are
                // skipped: an array of three with one string entry yields two rows.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    images.add(object);
                }
            }
        }
        // Without this the ListView keeps its old count and rows after images has changed.
        adapter.notifyDataSetChanged();
    }

    class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the three child views are looked up again on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gallery, parent, false);
            }
            JSONObject image = images.get(position);
            ImageView imgThumb = convertView.findViewById(R.id.imgThumb);
            TextView txtTime = convertView.findViewById(R.id.txtTime);
            TextView txtStatus = convertView.findViewById(R.id.txtStatus);
            // optString gives "" for a missing key, so a record without a date shows as "
            // HH:mm:ss".
            txtTime.setText(image.optString(PPFileReader.DB_DATE) + " " + image.optString(PPFileReader.DB_TIME));
            // A missing or non-boolean status reads as false, so the row shows not uploaded in
            // red.
            boolean isUploaded = image.optBoolean(PPFileReader.DB_UPLOAD_STATUS);
            txtStatus.setText(isUploaded ? R.string.uploaded : R.string.not_uploaded);
            txtStatus.setTextColor(getResources().getColor(isUploaded ? R.color.green : R.color.red));
            // The thumbnail is found by file name inside the gallery folder, not by the stored
            // absolute path.
            Glide.with(FragmentGallery.this).load(new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH,
                    image.optString(PPFileReader.DB_NAME))).into(imgThumb);
            return convertView;
        }
    }
}
