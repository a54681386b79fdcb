package com.valtemex.ppa.ppa.utility;

import android.content.Context;

import com.valtemex.ppa.ppa.PPAAppController;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The club server's addresses, all built from one setting (system property ppa.server), and the
 * licence expiry check.
 */
public class NetworkUtil {
    public static final String SERVER = System.getProperty("ppa.server", "http://127.0.0.1:8765/");
    /**
     * Every action is posted here with the field "action".
     */
    public static final String BASE_URL = SERVER + "api";
    public static final String TIME_API = SERVER + "time";
    public static final String FORM_URL = SERVER + "form";
    /**
     * The app type is appended to these two.
     */
    public static final String MEMBER_URL = SERVER + "members?app_type=";
    public static final String EVENT_URL = SERVER + "results?app_type=";

    /**
     * The licence expiry date as stored from the server's expirydate ("yyyy-MM-dd", optionally
     * followed by a time). True while that day has not passed; an empty or unreadable date counts
     * as expired.
     */
    public static boolean checkExpireDate() {
        String expireDate = PPAPreference.getSharedInstance().getString("ExpireDate", "");
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date expiry = formatter.parse(expireDate);
            Date today = formatter.parse(formatter.format(new Date()));
            return !today.after(expiry);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A registered user whose stored licence has expired cannot go on: the app is ended.
     */
    public static void checkDeviceValidity(Context context) {
        if (PPAPreference.getSharedInstance().checkUserRegistred() && !checkExpireDate()) {
            PPAAppController.crashApp();
        }
    }
}
