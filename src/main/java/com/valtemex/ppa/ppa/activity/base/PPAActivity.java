package com.valtemex.ppa.ppa.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.SyncActivity;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Base of the screens that keep the device's time validated (MainActivity, BaseActivity,
 * SyncActivity, LoginViewActivity).
 */
public class PPAActivity extends AppCompatActivity {

    public boolean hasStorageAccess = false;
    /**
     * When set, every resume re-runs the three validations and falls back to the sync screen.
     */
    private boolean enableOnResumeValidation = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (enableOnResumeValidation && !doThreeValidation()) {
            gotoSynchScreen();
        }
    }

    public void setEnableOnResumeValidation(boolean enable) {
        enableOnResumeValidation = enable;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills the copyright line when the layout has one.
     */
    public void setCopyRight() {
        TextView txtCopyRight = findViewById(R.id.txtcopyright);
        if (txtCopyRight != null) {
            txtCopyRight.setText("\u00A9 " + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.club_name));
        }
    }

    public void trackEvent(JSONObject props, String eventName) {
        PPAAppController.getInstance().getMixpanelInstance().track(eventName, props);
    }

    public void gotoSynchScreen() {
        startActivity(new Intent(this, SyncActivity.class));
        finish();
    }

    /**
     * Set by a successful time sync, cleared by TimeChangedReceiver when the clock is moved.
     */
    public boolean getDeviceSynched() {
        return PPAPreference.getSharedInstance().getBoolean("kDeviceSynchedOnce", false);
    }

    /**
     * The device has been synced, its clock has not moved more than
     * TimeChangedReceiver.TIME_THRESHOLD from the baseline saved at the last sync, and the stored
     * licence has not expired.
     */
    public boolean doThreeValidation() {
        if (!getDeviceSynched()) {
            return false;
        }
        long shift = TimeChangedReceiver.getCurrentDifference() - TimeChangedReceiver.getLastTimeStampDiff();
        if (Math.abs(shift) > TimeChangedReceiver.TIME_THRESHOLD) {
            return false;
        }
        return NetworkUtil.checkExpireDate();
    }
}
