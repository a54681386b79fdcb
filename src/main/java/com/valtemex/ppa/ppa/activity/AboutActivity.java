package com.valtemex.ppa.ppa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;

/**
 * About screen opened from SettingsActivity: app name, version and club (the name and club are
 * the layout's own texts).
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_version)).setText("Version " + PPAAppController.getInstance().getVersionNumber());
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
    }
}
