/*
 * Detects changes to the device clock by tracking wall-clock time minus time since boot, a value
 * that stays constant until the clock is set. The value is kept in the "lastTimeDifference"
 * preference through the static helpers: a boot broadcast re-bases it, the first other broadcast
 * stores it, and later broadcasts compare against it. A shift above the threshold is logged,
 * reported to Mixpanel, clears the sync flag and then calls PPAAppController.crashApp.
 */
package com.valtemex.ppa.ppa.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class TimeChangedReceiver extends BroadcastReceiver {
    /**
     * Allowed drift in milliseconds, so shifts of up to 6 seconds are ignored.
     */
    public static final int TIME_THRESHOLD = 6000;
    SharedPreferences sharedpreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CHANGED TIME", intent.toString());
        SimpleDateFormat sdf;
        Date date;
        // Elapsed time restarts at boot, so the old baseline no longer applies and is replaced
        // before any comparison can run.
        if (intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            saveLastTimeStampDiff(getCurrentDifference());
            sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            date = new Date();
            PPFileReader.getmSharedInstance().saveLog("DEVICE REBOOTED " + sdf.format(date), true);
            return;
        }
        long bootTime = SystemClock.elapsedRealtime();
        long deviceTime = System.currentTimeMillis();
        // Example: at wall time 1,200,000 with 200,000 ms since boot this is 1,000,000; moving the
        // clock ahead 600,000 ms makes it 1,600,000.
        long actualDifference = deviceTime - bootTime;
        long predictedDiff = getLastTimeStampDiff();

        // Zero is the default when nothing is stored, so this call only records the baseline.
        if (predictedDiff == 0) {
            saveLastTimeStampDiff(actualDifference);
            return;
        }

        long changedValue;
        if (actualDifference > predictedDiff) {
            changedValue = actualDifference - predictedDiff;
        } else {
            changedValue = predictedDiff - actualDifference;
        }

        if (changedValue > TIME_THRESHOLD) {
            // Send tracking details to mix panel
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
            try {
                JSONObject props = new JSONObject();
                props.put("boot_time", bootTime);
                props.put("device_time", deviceTime);
                props.put("screen", "Camera");
                props.put("actual_diff", actualDifference);
                props.put("predicted_diff", predictedDiff);
                props.put("condition", changedValue);
                mixpanel.track("TimeChanged", props);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Predicted minus actual is the negative of the shift, so in the example above
            // -600,000 added to now gives the time the clock showed before the change.
            long actualPastTime = predictedDiff - actualDifference;
            long pastTimeStamp = System.currentTimeMillis() + actualPastTime;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(pastTimeStamp);
            Date dateStr = cal.getTime();
            sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            PPFileReader.getmSharedInstance().saveLog("USER CHANGED TIME FROM " + sdf.format(dateStr), true);
            PPAPreference.getSharedInstance().putBoolean("kDeviceSynchedOnce", false);
            Toast.makeText(context, "time change " + intent.getAction(), Toast.LENGTH_SHORT).show();
            PPAAppController.crashApp();
        }
    }

    public static long getCurrentDifference() {
        long bootTime = SystemClock.elapsedRealtime();
        long deviceTime = System.currentTimeMillis();
        return deviceTime - bootTime;
    }

    public static long getLastTimeStampDiff() {
        return PPAPreference.getSharedInstance().getLong("lastTimeDifference", 0);
    }

    public static void saveLastTimeStampDiff(long time) {
        PPAPreference.getSharedInstance().putLong("lastTimeDifference", time);
    }

}
