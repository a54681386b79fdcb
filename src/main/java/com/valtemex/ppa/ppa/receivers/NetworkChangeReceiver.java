/*
 * On every broadcast it receives, re-runs the device validity check and then asks the app
 * controller to start the image upload service so queued photos get another attempt.
 */
package com.valtemex.ppa.ppa.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtil.checkDeviceValidity(context);
        PPAAppController.startImageUploadservice(context);
    }
}
