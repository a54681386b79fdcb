package com.valtemex.ppa.ppa;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.PPAPreference;

/**
 * The application. Its instance is set in onCreate, before any screen, receiver or service runs,
 * because PPAPreference and PPFileReader read resources through it in their static initialisers.
 */
public class PPAAppController extends Application {

    private static PPAAppController mInstance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static PPAAppController getInstance() {
        return mInstance;
    }

    /**
     * Ends the process. Called from receivers, callbacks and dialogs, where no activity is at hand.
     */
    public static void crashApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Starts the upload service. When it already runs, its queue is reloaded from the gallery DB,
     * because onStartCommand does nothing.
     */
    public static void startImageUploadservice(Context context) {
        ImageUploadService service = ImageUploadService.getService();
        if (service == null) {
            context.startService(new Intent(context, ImageUploadService.class));
        } else {
            service.loadAllImages();
        }
    }

    /**
     * This package's versionName, or "" when the package is not found.
     */
    public String getVersionNumber() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public MixpanelAPI getMixpanelInstance() {
        return MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
    }

    /**
     * Identifies this device to Mixpanel by its device id.
     */
    public void setMixpanelInfo() {
        MixpanelAPI mixpanel = getMixpanelInstance();
        String deviceId = PPAPreference.getDeviceIMEI();
        mixpanel.identify(deviceId);
        mixpanel.getPeople().identify(deviceId);
    }

    /**
     * Copies the registered name and phone, the device id and the model into the file store.
     */
    public void writeProfile() {
        PPAPreference preference = PPAPreference.getSharedInstance();
        preference.putString("kRegsiteredUsernameKey", preference.getpreferenceString("kRegsiteredUsernameKey"));
        preference.putString("kRegsiteredPhonenoKey", preference.getpreferenceString("kRegsiteredPhonenoKey"));
        preference.putString("kDeviceIdKey", PPAPreference.getDeviceIMEI());
        preference.putString("kDeviceModelKey", PPAPreference.getDeviceModalName());
    }

    /**
     * The one request queue that every screen and the upload service send through. It is made once,
     * on the application context, so its dispatcher threads start once and hold no activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }
}
