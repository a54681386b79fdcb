/*
 * Hosts FragmentGallery in a screen of its own, with a back button that finishes it.
 */
package com.valtemex.ppa.ppa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentGallery;
import com.valtemex.ppa.ppa.R;

/**
 * MainActivity's gallery: hosts the same FragmentGallery that BaseActivity shows as tab 2.
 */
public class GalleryActivity extends AppCompatActivity {

    ImageView imgback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        imgback = findViewById(R.id.imgback);
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added only on first creation: after a recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second gallery in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gallery_container, new FragmentGallery()).commit();
        }
    }
}
