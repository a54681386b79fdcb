/*
 * Robolectric tests that drive the app's real screens, receivers and upload service against the
 * test server set up by TestSupport. Each test starts from fresh storage with every entry of
 * PERMISSIONS granted. The static helpers read what the app did through Robolectric shadows:
 * started activities, dialog texts, a killed process, simulated location fixes and answered
 * permission dialogs. CoreRulesTest reuses these helpers. Where an outcome follows a server
 * answer, the tests wait with TestSupport.waitFor instead of asserting at once.
 */
package com.valtemex.ppa.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valtemex.ppa.ppa.activity.BaseActivity;
import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.activity.MainActivity;
import com.valtemex.ppa.ppa.activity.SyncActivity;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * Registration, time sync, the home tab, the clock-tamper guard, connectivity changes and the older
 * home screen, driven through the app's screens and receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /** The permissions the app asks for, all granted. */
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Storage and server are reset for each test so stored preferences and server records do not
     * carry over. Granting every permission keeps the screens from asking, unless a test denies
     * some.
     */
    @Before
    public void setUp() {
        TestSupport.freshStorage();
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    // ---------------------------------------------------------------- helpers shared with CoreRulesTest

    static String started() {
        // getNextStartedActivity removes the intent it returns. Each call therefore yields the
        // next started screen, and null once all have been read.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Every text a dialog shows (title, message, buttons). */
    static String text(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // Starts the walk at the decor view so the title, message and button texts are all
        // gathered, each followed by a newline. A contains check then matches any one of them.
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Button is a TextView, so button labels are collected as well.
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    static String latestDialog() {
        // Waits because the dialog may appear only after an asynchronous answer.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return text(ShadowDialog.getLatestDialog());
    }

    /** Presses a button of the latest dialog, as a user would. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both framework and support AlertDialogs, and the cast follows whichever
        // one is showing. which is a DialogInterface button constant such as BUTTON_POSITIVE.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idling runs the work the click posted, such as dismissal or the next step, before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean killed() {
        // Reads ShadowProcess's record of kills of this process. register clears that record with
        // clearKilledProcesses before going on.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static LocationManager gpsOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turns on both location as a whole and the GPS provider, since screens that check either
        // one will otherwise ask for location.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static void fix(LocationManager lm, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow passes the fix to the registered listeners, and idling lets their posted work
        // run.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of BaseActivity's home tab (the loft tab beside it uses some of the same ids). */
    static View homeTab(BaseActivity base) {
        ViewPager pager = base.findViewById(R.id.myViewPager);
        shadowOf(Looper.getMainLooper()).idle();
        // BaseActivityFragmentAdapter.getItem returns the fragment instance from its list, which
        // is the one the pager shows, so its view is the displayed tab.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
    }

    /** The user answers the screen's permission dialog (the one showing): all granted but the refused. */
    public static void answerAsked(Activity screen, String... refused) {
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        // Skips any other activities started for result until it reaches the permission request.
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            dialog = shadowOf(screen).getNextStartedActivityForResult();
        }
        String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // The results array starts at 0, which is PERMISSION_GRANTED, so only refused names
            // need setting. A refused name gets PERMISSION_DENIED, which is -1.
            if (java.util.Arrays.asList(refused).contains(asked[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            }
        }
        // Delivers the names and results as the system's permission dialog would, so the screen's
        // permission callback runs.
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shows a fix 0.001 degree north of its loft: about 111 m away. */
    static void assertDistanceAbout111m(View screen) {
        String distance = ((TextView) screen.findViewById(R.id.txtdistance)).getText().toString();
        // Accepts 110.00m to 119.99m with either a dot or a comma as the decimal separator. 0.001
        // degree of latitude is about 111 m.
        assertTrue(distance, distance.matches("11\\d[.,]\\d\\dm \\(away from your loft\\)"));
    }

    static String store(String key) {
        return PPAPreference.getSharedInstance().getpreferenceString(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void register() throws Exception {
        // Fresh storage leaves no registered user, so the sync screen hands over to login.
        Robolectric.buildActivity(SyncActivity.class).setup();
        assertEquals(LoginViewActivity.class.getName(), started());

        LoginViewActivity declined = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        assertTrue(latestDialog().contains("Device Administrator"));
        // Declining the Device Administrator dialog ends the app. The record is then cleared so
        // later kill checks start clean.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("No ends the app", killed());
        ShadowProcess.clearKilledProcesses();
        declined.finish();

        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        EditText name = login.findViewById(R.id.txtUsername);
        EditText phone = login.findViewById(R.id.txtphno);
        Button go = login.findViewById(R.id.buttongo);
        // Each empty or short field stops the form at that field. An empty name focuses the name,
        // then an empty phone focuses the phone, and then the 5-digit phone is rejected.
        go.performClick();
        assertTrue(name.isFocused());
        name.setText("Arul Das");
        go.performClick();
        assertTrue(phone.isFocused());
        phone.setText("98765");
        go.performClick();
        assertTrue(latestDialog().contains("Invalid Phone number!"));

        phone.setText("9876500001");
        go.performClick();
        // An earlier test's screen may still be answering its own refused licence check.
        TestSupport.waitFor(() -> killed() && !store("kAccessToken").isEmpty());
        String token = store("kAccessToken");
        assertFalse(token.isEmpty());
        // User type "2" is stored for a fancier who registers through this form.
        assertEquals("2", store("kUserType"));
        assertFalse("the refused licence leaves the user unregistered", PPAPreference.getSharedInstance().checkUserRegistred());
        // The server stored the fancier under that token.
        JSONObject again = TestSupport.post(token, Collections.singletonMap("action", "ppaexpiry"));
        // Status 1 shows the server accepts the token. activestatus 0 matches the refused licence
        // that left the user unregistered above.
        assertEquals(1, again.getInt("status"));
        assertEquals(0, again.getInt("activestatus"));
    }

    @Test
    public void timeSync() {
        TestSupport.behindLicence("Bala Murugan", "9876500002", "2");
        // Clearing the flag makes getDeviceSynched false, so SyncActivity waits for a tap instead
        // of moving on.
        PPAPreference.getSharedInstance().putBoolean("kDeviceSynchedOnce", false);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertNull("an unsynced device waits for a tap", started());
        TextView clock = sync.findViewById(R.id.txtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String first = clock.getText().toString();
        // The clock shows the time on one line and AM or PM on the next, each followed by a
        // newline.
        assertTrue(first, first.matches("\\d\\d:\\d\\d:\\d\\d\n(AM|PM)\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("the clock ticks", first, clock.getText().toString());

        // Without the network the sync fails: the clock shows again, with the error.
        TestSupport.whileServerDown(() -> {
            sync.findViewById(R.id.lay_time).performClick();
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(View.VISIBLE, clock.getVisibility());
        });

        sync.findViewById(R.id.lay_time).performClick();
        TestSupport.waitFor(CoreJobsTest::killed);

        // Behind the check: a synced device whose validations pass goes straight on.
        TestSupport.behindLicence("Bala Murugan", "9876500002", "2");
        Robolectric.buildActivity(SyncActivity.class).setup();
        assertEquals(BaseActivity.class.getName(), started());

        // An account marked not activated keeps SyncActivity from starting BaseActivity, and it
        // shows the account_not_activated text instead.
        PPAPreference.getSharedInstance().setpreferenceString("kStatusAccountActivated", "0");
        Robolectric.buildActivity(SyncActivity.class).setup();
        assertNull(started());
        assertTrue(latestDialog().contains(RuntimeEnvironment.getApplication().getString(R.string.account_not_activated)));
    }

    @Test
    public void homeTab() {
        TestSupport.behindLicence("Chitra Devi", "9000000002", "2");
        LocationManager lm = gpsOn();
        // With location off the tab opens too, and asks for location (FragmentHome.showAlert).
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(BaseActivity.class).setup();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Offline, the home tab's server request is refused with the connection toast, while the
        // name and phone still come from storage.
        offline();
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View home = homeTab(base);
        assertEquals("Check your internet connection!", ShadowToast.getTextOfLatestToast());
        // The stored name is shown in capitals.
        assertEquals("CHITRA DEVI", ((TextView) home.findViewById(R.id.txtusername)).getText().toString());
        assertEquals("9000000002", ((TextView) home.findViewById(R.id.txt_mobile)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView clock = home.findViewById(R.id.txtTime);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d (AM|PM)"));

        // The seeded loft is at 13.0355, 77.5971; a fix 0.001 degree north is about 111 m away.
        fix(lm, 13.0365, 77.5971);
        assertDistanceAbout111m(home);

        ShadowToast.reset();
        home.findViewById(R.id.synclayout).performClick();
        assertEquals("Check your internet connection!", ShadowToast.getTextOfLatestToast());

        // Each toggle hides itself and shows the other one.
        home.findViewById(R.id.toggleoff).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.toggleoff).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.toggleon).getVisibility());
        home.findViewById(R.id.toggleon).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.toggleoff).getVisibility());

        home.findViewById(R.id.ivsettings).performClick();
        assertEquals("com.valtemex.ppa.ppa.activity.SettingsActivity", started());
    }

    @Test
    public void homeTabActsOnThePermissionsGrantedToIt() {
        TestSupport.behindLicence("Chitra Devi", "9000000002", "2");
        LocationManager lm = gpsOn();
        offline();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Storage and location are denied so the tab has to ask for them, and the other three
        // permissions stay granted.
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View home = homeTab(base);
        // Before storage is granted, the upload service has not been started.
        assertNull(app.getNextStartedService());
        // The tab's first dialog: storage granted, location refused. Storage is set up and the upload
        // service starts.
        answerAsked(base, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(ImageUploadService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // The tab then asks for location alone; granted, the tab follows the fixes.
        answerAsked(base);
        fix(lm, 13.0365, 77.5971);
        assertDistanceAbout111m(home);
    }

    @Test
    public void clockTamperGuard() throws Exception {
        TestSupport.behindLicence("Dinesh Kumar", "9876500020", "2");
        Context app = RuntimeEnvironment.getApplication();

        // A boot takes a new baseline and is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A completed boot is delivered to the app's receivers as a broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray log = PPFileReader.getmSharedInstance().getJSONArray();
        assertTrue(log.getString(log.length() - 1).contains("DEVICE REBOOTED"));

        // The clock moved back 60 s since that baseline: logged, marked unsynced, the app ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(killed());
        // The default of true means a false reading proves the flag was written false.
        assertFalse(PPAPreference.getSharedInstance().getBoolean("kDeviceSynchedOnce", true));
        log = PPFileReader.getmSharedInstance().getJSONArray();
        assertTrue(log.getString(log.length() - 1).contains("USER CHANGED TIME FROM"));
    }

    @Test
    public void connectivityChange() throws Exception {
        TestSupport.behindLicence("Elango Raja", "9876500021", "2");
        Context app = RuntimeEnvironment.getApplication();
        // Not running yet: the change starts the upload service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the receiver run before the checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(killed());
        assertEquals(ImageUploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Running: the change makes it take up its queue again. A queued record whose photo is
        // gone is taken off the queue (marked done) when the service goes through it.
        Robolectric.buildService(ImageUploadService.class).create();
        // The photo gone.jpg does not exist, and upload status false keeps the record waiting in
        // the queue.
        JSONObject queued = new JSONObject().put(PPFileReader.DB_NAME, "gone.jpg").put(PPFileReader.DB_UPLOAD_STATUS, false);
        for (String key : new String[]{PPFileReader.DB_NAME_MIX, PPFileReader.DB_TIMEINTERVAL_MIX, PPFileReader.DB_DATE_MIX,
                PPFileReader.DB_TIME_MIX, PPFileReader.DB_VALID_MIX, PPFileReader.DB_ser_LAT_MIX, PPFileReader.DB_ser_LONG_MIX,
                PPFileReader.DB_lat1_MIX, PPFileReader.DB_long1_MIX, PPFileReader.DB_Longitude_MIX, PPFileReader.DB_Latitude_MIX}) {
            // Every other key the record carries is given the value "0".
            queued.put(key, "0");
        }
        PPFileReader.getmSharedInstance().deleteSelectedObjects(new JSONArray().put(queued));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The check reads the test's own object, so it passes only if the store keeps that
        // instance and the service marks it.
        assertTrue(queued.getBoolean(PPFileReader.DB_UPLOAD_STATUS));
        // A change while the service runs does not start a second one.
        assertNull("no second service", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The device check: a registered user whose licence has passed is stopped.
        PPAPreference.getSharedInstance().putString("ExpireDate", "2000-01-01");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(killed());
    }

    @Test
    public void olderHomeScreen() {
        // User type "1" makes this user an admin, so the admin popup is visible.
        TestSupport.behindLicence("Ganesh Admin", "9000000001", "1");
        gpsOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse("validations pass", main.isFinishing());
        assertEquals("GANESH ADMIN", ((TextView) main.findViewById(R.id.txtusername)).getText().toString());
        assertEquals("9000000001", ((TextView) main.findViewById(R.id.txt_mobile)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) main.findViewById(R.id.txtTime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d (AM|PM)"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.useradmin).getVisibility());
        // Pairs each popup title with the activity it opens.
        String[] admin = {"Edit Profile", "ProfileActivity", "Add Pigeon", "AddPegion", "Liberation", "LiberationActivity",
                "Basketing", "RaceList"};
        // Steps by 2 through the pairs, so i / 2 is the menu index: 0 to 3 for the four titles.
        for (int i = 0; i < admin.length; i += 2) {
            main.findViewById(R.id.useradmin).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            Menu menu = popup.getMenu();
            assertEquals(4, menu.size());
            assertEquals(admin[i], menu.getItem(i / 2).getTitle().toString());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i / 2));
            // started() consumes each intent, so every menu item is checked against exactly the
            // screen it opened.
            assertEquals("com.valtemex.ppa.ppa.activity." + admin[i + 1], started());
        }
        int[] buttons = {R.id.btnprofile, R.id.btnresult, R.id.btnmember, R.id.btngallery};
        String[] opens = {"LoftUpdateActivity", "ResultActivity", "MemberActivity", "GalleryActivity"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals("com.valtemex.ppa.ppa.activity." + opens[i], started());
        }

        // A normal user gets the two-item popup.
        PPAPreference.getSharedInstance().setpreferenceString("kUserType", "2");
        MainActivity normal = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For a normal user the admin popup trigger is hidden and the two-item popup is used
        // instead.
        assertEquals(View.INVISIBLE, normal.findViewById(R.id.useradmin).getVisibility());
        normal.findViewById(R.id.normaluser).performClick();
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        // Sync asks the server, which refuses the licence: the app ends.
        normal.findViewById(R.id.synclayout).performClick();
        TestSupport.waitFor(CoreJobsTest::killed);
    }

    @Test
    public void olderHomeScreenFollowsFixesOnceItsFirstRequestIsGranted() {
        TestSupport.behindLicence("Ganesh Admin", "9000000001", "1");
        LocationManager lm = gpsOn();
        // Every permission is denied, so the screen has to ask for them on its first run.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user grants the first request, location in it; the location request made while it
        // was showing got no answer.
        answerAsked(main);
        fix(lm, 12.9726, 77.5946);
        assertDistanceAbout111m(main.getWindow().getDecorView());
    }
}
