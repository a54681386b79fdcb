/*
 * Checks the gate rules behind the app's main jobs under Robolectric: the three start-up
 * validations, the clock-shift threshold, the order in which the camera button refuses, and how a
 * photo's GPS position lands in its EXIF tags. Each test starts from fresh storage and the test
 * server, with CoreJobsTest's permissions granted. It seeds a licensed user through TestSupport,
 * changes one preference or sensor at a time, and reads the result from the latest dialog or the
 * next started activity. Most tests observe through helpers borrowed from CoreJobsTest, so a
 * change there affects them here too.
 */
package com.valtemex.ppa.ppa;

import static com.valtemex.ppa.ppa.CoreJobsTest.fix;
import static com.valtemex.ppa.ppa.CoreJobsTest.gpsOn;
import static com.valtemex.ppa.ppa.CoreJobsTest.homeTab;
import static com.valtemex.ppa.ppa.CoreJobsTest.killed;
import static com.valtemex.ppa.ppa.CoreJobsTest.latestDialog;
import static com.valtemex.ppa.ppa.CoreJobsTest.press;
import static com.valtemex.ppa.ppa.CoreJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valtemex.ppa.ppa.activity.BaseActivity;
import com.valtemex.ppa.ppa.activity.CameraActivity;
import com.valtemex.ppa.ppa.activity.LoginViewActivity;
import com.valtemex.ppa.ppa.activity.MainActivity;
import com.valtemex.ppa.ppa.activity.SyncActivity;
import com.valtemex.ppa.ppa.activity.base.PPAActivity;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The rules the core jobs rest on: validations, the clock threshold, the camera gates, GPS in EXIF. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Runs before each test so no preference or file from an earlier test leaks in, and so screens
     * that check runtime permissions proceed instead of asking.
     */
    @Before
    public void setUp() {
        TestSupport.freshStorage();
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CoreJobsTest.PERMISSIONS);
    }

    /**
     * Advances the main looper's simulated clock by the given seconds and runs whatever falls due;
     * the clock test builds its time shift from these steps alone.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void threeValidationsEachRefuse() {
        // With nothing changed yet, the seeded user passes all three validations, which the first
        // assertion confirms as the baseline.
        TestSupport.behindLicence("Hari Prasad", "9876500031", "2");
        PPAActivity screen = new PPAActivity();
        PPAPreference store = PPAPreference.getSharedInstance();
        assertTrue(screen.doThreeValidation());

        // Each failing case is undone before the next one, so every assertion isolates a single
        // validation.
        store.putBoolean("kDeviceSynchedOnce", false);
        assertFalse("not synced", screen.doThreeValidation());
        store.putBoolean("kDeviceSynchedOnce", true);

        // Expiry is compared by day: a date equal to today still passes, while today minus
        // 86400000 ms (one day) fails.
        String day = "yyyy-MM-dd";
        store.putString("ExpireDate", new SimpleDateFormat(day).format(new Date()));
        assertTrue("valid through its last day", screen.doThreeValidation());
        store.putString("ExpireDate", new SimpleDateFormat(day).format(new Date(System.currentTimeMillis() - 86400000L)));
        assertFalse("expired yesterday", screen.doThreeValidation());
        store.putString("ExpireDate", "");
        assertFalse("the server's empty date is refused", NetworkUtil.checkExpireDate());

        // A screen that validates on resume goes back to the sync screen when a validation fails.
        gpsOn();
        // ExpireDate is still empty from the step above, so MainActivity fails its validation
        // during setup, finishes itself and starts SyncActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SyncActivity.class.getName(), started());
    }

    @Test
    public void clockShiftOverSixSecondsCounts() {
        TestSupport.behindLicence("Indira Nair", "9876500032", "2");
        PPAActivity screen = new PPAActivity();
        Intent timeSet = new Intent(Intent.ACTION_TIME_CHANGED);

        // Five simulated seconds stay under the threshold, so validation passes and a time-change
        // broadcast leaves the app running.
        idle(5);
        assertTrue("5 s is within the threshold", screen.doThreeValidation());
        new TimeChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), timeSet);
        assertFalse(killed());

        // Two more seconds make the shift 7 s, past the 6 s the test name sets; validation now
        // fails and the same broadcast ends the app.
        idle(2);
        assertFalse("7 s is past it", screen.doThreeValidation());
        new TimeChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), timeSet);
        assertTrue(killed());
    }

    @Test
    public void timeSyncWithUnknownTokenLogsOut() {
        TestSupport.behindLicence("Jaya Kumar", "9876500033", "2");
        // A token the server never issued makes the time sync come back unauthorized, and the
        // device is marked not yet synced before the sync screen opens.
        PPAPreference.getSharedInstance().setpreferenceString("kAccessToken", "not-issued");
        PPAPreference.getSharedInstance().putBoolean("kDeviceSynchedOnce", false);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.lay_time).performClick();
        // The dialog appears only after the server replies, so the test polls for it rather than
        // asserting at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(latestDialog().contains("Unauthorized"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog logs the user out: the login screen opens next, registration is
        // cleared and the app is not killed.
        assertEquals(LoginViewActivity.class.getName(), started());
        assertFalse(PPAPreference.getSharedInstance().checkUserRegistred());
        assertFalse(killed());
    }

    @Test
    public void cameraGatesInOrder() {
        // 9000000002 has an approved loft at 13.0355, 77.5971 in the seed.
        TestSupport.behindLicence("Kala Selvi", "9000000002", "2");
        PPAPreference store = PPAPreference.getSharedInstance();
        LocationManager lm = gpsOn();
        CoreJobsTest.offline();
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View camera = homeTab(base).findViewById(R.id.takImage);
        // started() must consume one recorded start per call for this loop to end, so it empties
        // the queue and later checks see only what the camera click starts.
        while (started() != null) {
            // drain what the screen started on its own
        }

        // With both providers off, the location check refuses first, before any account or loft
        // gate is reached.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        camera.performClick();
        assertTrue(latestDialog().contains("Location is off"));
        gpsOn();

        // Each row holds a preference key, the value that trips its gate and the expected message,
        // listed in the order the gates are checked.
        String[][] gates = {
                {"kStatusAccountActivated", "0", base.getString(R.string.account_not_activated)},
                {"kStatusCameraActivated", "0", base.getString(R.string.camera_disabled)},
                {"kLoftLatitudeKey", "", base.getString(R.string.loft_empty)},
                {"kStatusLoftActivated", "0", base.getString(R.string.loft_not_activated)}};
        for (String[] gate : gates) {
            // The original value is saved here and restored after the click, so the next row sees
            // only its own failure.
            String kept = store.getpreferenceString(gate[0]);
            store.setpreferenceString(gate[0], gate[1]);
            camera.performClick();
            assertTrue(gate[2], latestDialog().contains(gate[2]));
            // Only the empty-loft gate offers a setup action; confirming it switches the pager to
            // page 1, the Loft tab.
            if (gate[0].equals("kLoftLatitudeKey")) {
                press(DialogInterface.BUTTON_POSITIVE);
                assertEquals("Setup goes to the Loft tab", 1, ((ViewPager) base.findViewById(R.id.myViewPager)).getCurrentItem());
            }
            store.setpreferenceString(gate[0], kept);
        }

        // 0.0010 degree × about 111 km per degree gives roughly 111 m, past the 100 m loft range,
        // so no camera opens.
        fix(lm, 13.0355 + 0.0010, 77.5971);   // about 111 m off: out of the 100 m range
        camera.performClick();
        assertTrue(latestDialog().contains("Out of loft range"));
        assertNull(started());

        // 0.0008 × 111 km is about 89 m, inside the range, so every gate passes.
        fix(lm, 13.0355 + 0.0008, 77.5971);   // about 88 m off
        // Holding on to the last dialog lets the test prove that the click raised no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        camera.performClick();
        assertEquals("no gate speaks", before, ShadowDialog.getLatestDialog());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("MainActivity", false));
    }

    @Test
    public void gpsGoesIntoExifAsRationalsAndRefs() throws Exception {
        // The stored loft sits 0.0008 degree of latitude north of the photo position written
        // below, which gives the distance read back from the maker note.
        PPAPreference.getSharedInstance().setpreferenceString("kLoftLatitudeKey", "-33.8560");
        PPAPreference.getSharedInstance().setpreferenceString("kLoftLongitudeKey", "151.2153");
        File photo = File.createTempFile("arrival", ".jpg");
        // An 8×8 black JPEG is enough to carry the EXIF tags written next.
        javax.imageio.ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The writer takes the latitude as its 4th argument (named longitude), as its callers pass it.
        PPFileReader.getmSharedInstance().writeImageMetaData(photo, new Date(), 0, -33.8568, 151.2153);

        ExifInterface exif = new ExifInterface(photo.getPath());
        // Degrees, minutes and seconds come from the absolute value: 33.8568 gives 33°, 0.8568×60
        // = 51.408 gives 51', and 0.408×60 = 24.48 gives 24480/1000; the minus sign becomes the S
        // reference.
        assertEquals("33/1,51/1,24480/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // 151.2153: 0.2153×60 = 12.918 gives 12', and 0.918×60 = 55.08 gives 55080/1000, with E
        // for a positive value.
        assertEquals("151/1,12/1,55080/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        float[] latLong = new float[2];
        // getLatLong rebuilds signed decimal degrees from the rationals and references, so this
        // checks the round trip to within 1e-4.
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-33.8568, latLong[0], 1e-4);
        assertEquals(151.2153, latLong[1], 1e-4);
        // 0.0008 degree of latitude from the stored loft.
        String note = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE);
        // 0.0008 × about 111 km per degree is roughly 89 m; the pattern accepts 80 to 89 m with
        // either a dot or a comma as the decimal separator.
        assertTrue(note, note.matches("8\\d[.,]\\d\\dm \\(away from your loft\\)"));
    }
}
