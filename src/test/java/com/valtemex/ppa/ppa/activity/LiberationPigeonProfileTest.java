/*
 * Robolectric tests that drive the liberation, add-pigeon and profile screens against the local
 * test server from TestSupport, then check toasts, views, files and what the server reports back.
 * setUp gives each test fresh storage, the server and granted permissions; each test logs in
 * through TestSupport.behindLicence and then builds the screen under test. The static helpers from
 * BasketJobsTest (choose, count, text, waitForToast) and PhotoJobsTest (takePhoto, writeJpeg) play
 * the user and the camera app. Network state is switched through the shadow ConnectivityManager,
 * and the offline liberation screen reads the race list that an earlier online visit stored.
 * MediaScanner is registered under the MediaStore authority only for the profile test.
 */
package com.valtemex.ppa.ppa.activity;

import static com.valtemex.ppa.ppa.activity.BasketJobsTest.choose;
import static com.valtemex.ppa.ppa.activity.BasketJobsTest.count;
import static com.valtemex.ppa.ppa.activity.BasketJobsTest.text;
import static com.valtemex.ppa.ppa.activity.BasketJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valtemex.ppa.ppa.CoreJobsTest;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.TestSupport;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Jobs 15 (liberation), 16 (add pigeon) and 17 (profile), and the add-pigeon rules. */
@RunWith(RobolectricTestRunner.class)
public class LiberationPigeonProfileTest {

    /**
     * Application of the running test, set again in setUp before each test, so shadowed system
     * services and permission state come from it.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fresh storage for each test is what makes the first offline liberation screen find no
        // stored races.
        TestSupport.freshStorage();
        TestSupport.server();
        // Granting the whole permission set up front lets screens start without a request dialog;
        // the camera test denies them again to take the request path.
        shadowOf(app).grantPermissions(CoreJobsTest.PERMISSIONS);
    }

    /**
     * Reads a whole server page as one string: the "\\A" delimiter matches only at the start of
     * input, so next() returns everything that follows; an empty page makes next() throw
     * NoSuchElementException.
     */
    static String page(String path) throws Exception {
        // try-with-resources closes the stream even if reading throws.
        try (InputStream in = new URL(TestSupport.server() + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void liberationSendsTheFixOnFirstSubmitListsRacesOfflineAndTakesRacePhoto() throws Exception {
        TestSupport.behindLicence("CLUB ADMIN", BasketJobsTest.ADMIN, "1");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates are what the later asserts look for, both on screen and in the
        // server's results page.
        fix.setLatitude(12.5);
        fix.setLongitude(78.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        // Offline before any online visit: no races, and a submit asks for one.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same connected state can be restored after each offline stretch.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes getActiveNetworkInfo report no connection, which the screen
        // treats as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        LiberationActivity none = Robolectric.buildActivity(LiberationActivity.class).setup().get();
        // The toast appears during setup, before any tap, because nothing is stored yet.
        assertEquals("No Races found in offline! \nSync up with online", ShadowToast.getTextOfLatestToast());
        none.findViewById(R.id.submit).performClick();
        assertEquals("Please Select the Race", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(connected);

        LiberationActivity online = Robolectric.buildActivity(LiberationActivity.class).setup().get();
        Spinner races = online.findViewById(R.id.spin_racelist);
        // The online race list arrives asynchronously, so waitFor polls until the spinner holds 4
        // entries before one is chosen.
        TestSupport.waitFor(() -> count(races) == 4);
        choose(races, 3);
        online.findViewById(R.id.submit).performClick();
        // The submit sends the simulated location; only after the success toast do the latitude
        // view and the results page with app_type=1 hold 12.5 and 78.25.
        waitForToast("Location Updated Successfully");
        assertEquals("12.5", text(online.getWindow().getDecorView(), R.id.txt_latitude));
        assertTrue(page("results?app_type=1").contains("Liberation: 12.5, 78.25"));

        // Offline, the races come at once from the list the online visit stored.
        shadowOf(network).setActiveNetworkInfo(null);
        // No waitFor here: the assert right after setup shows the stored list fills the spinner
        // during setup.
        LiberationActivity offline = Robolectric.buildActivity(LiberationActivity.class).setup().get();
        Spinner cached = offline.findViewById(R.id.spin_racelist);
        assertEquals(4, count(cached));
        // With no race chosen, the image button only warns and starts nothing.
        offline.findViewById(R.id.takImage).performClick();
        assertEquals("Please Select Race before Capture Image", ShadowToast.getTextOfLatestToast());
        choose(cached, 2);
        offline.findViewById(R.id.takImage).performClick();
        Intent camera = shadowOf(offline).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Position 2 of the stored list carries race id "102", and the extra MainActivity=false
        // marks the shot as a race photo rather than a home arrival.
        assertEquals("102", camera.getStringExtra("raceid"));
        assertFalse(camera.getBooleanExtra("MainActivity", true));
        PhotoJobsTest.takePhoto(camera);
        // The race photo is saved in the gallery folder under a "liberation_" prefix; exactly one
        // such file means the earlier offline steps saved none.
        String[] photos = new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH).list((d, n) -> n.startsWith("liberation_"));
        assertEquals(1, photos.length);

        // Online with the upload service running, the race photo goes up as that race's liberation.
        shadowOf(network).setActiveNetworkInfo(connected);
        // With the upload service created while online, the next race photo is uploaded as well as
        // stored.
        Robolectric.buildService(ImageUploadService.class).create();
        // Reset so waitForToast can only match a toast raised by this second capture.
        ShadowToast.reset();
        offline.findViewById(R.id.takImage).performClick();
        PhotoJobsTest.takePhoto(shadowOf(offline).getNextStartedActivity());
        waitForToast("Location Updated Successfully");
        // split with limit -1 keeps trailing empty pieces, so the piece count is always matches
        // plus one even when the text ends the page: 3 pieces means the entry appears twice, once
        // from the submit and once from the race photo.
        assertEquals(3, page("results?app_type=1").split("Liberation: 12.5, 78.25", -1).length);
    }

    /**
     * Opens the add-pigeon form and waits until both lists have loaded from the server, 7 colour
     * entries and 4 type entries, so submit can pick positions in them.
     */
    static AddPegion addPigeon() {
        AddPegion form = Robolectric.buildActivity(AddPegion.class).setup().get();
        TestSupport.waitFor(() -> count(form.findViewById(R.id.birdcolor)) == 7 && count(form.findViewById(R.id.birdtype)) == 4);
        return form;
    }

    /** Fills the form (position 0 of a list is its placeholder), taps a gender (0: none) and submits. */
    static void submit(AddPegion form, String ring, int type, int colour, int gender) {
        ((EditText) form.findViewById(R.id.ringid)).setText(ring);
        choose(form.findViewById(R.id.birdtype), type);
        choose(form.findViewById(R.id.birdcolor), colour);
        // Gender 0 leaves both gender buttons untouched; any other value is a view id such as
        // R.id.buttonmale and is clicked.
        if (gender != 0) {
            form.findViewById(gender).performClick();
        }
        // Validation answers are checked with getTextOfLatestToast right after the click, so the
        // reset keeps an older toast from passing for this submit's answer.
        ShadowToast.reset();
        form.findViewById(R.id.submit).performClick();
    }

    @Test
    public void addPigeonStoresThePigeonAndClearsTheForm() {
        TestSupport.behindLicence("PIGEON ADDER", "9000001601", "2");
        AddPegion form = addPigeon();
        // The answer names the ring; its digit 2 says nothing of a duplicate.
        submit(form, "J16-2", 1, 2, R.id.buttonfemale);
        waitForToast("Pegion Added Successfully");
        // After a successful add the ring field is empty and the colour spinner is back at its
        // placeholder, position 0.
        assertEquals("", ((EditText) form.findViewById(R.id.ringid)).getText().toString());
        assertEquals(0, ((Spinner) form.findViewById(R.id.birdcolor)).getSelectedItemPosition());
    }

    @Test
    public void addPigeonRefusesMissingRingTypeColourOrGenderAndReportsTheDuplicate() {
        TestSupport.behindLicence("PIGEON CHECKER", "9000001602", "2");
        AddPegion form = addPigeon();
        // Each of these four submits leaves exactly one field missing, in the order ring, type,
        // colour, gender, and each expects the message for that field.
        submit(form, "", 1, 1, 0);
        assertEquals("Please enter ring number ", ShadowToast.getTextOfLatestToast());
        submit(form, "C16-1", 0, 1, 0);
        assertEquals("Please Select Bird Type", ShadowToast.getTextOfLatestToast());
        submit(form, "C16-1", 1, 0, 0);
        assertEquals("Please Select Bird Color", ShadowToast.getTextOfLatestToast());
        submit(form, "C16-1", 1, 1, 0);
        assertEquals("Please Select Gender", ShadowToast.getTextOfLatestToast());
        submit(form, "C16-1", 1, 1, R.id.buttonmale);
        waitForToast("Pegion Added Successfully");
        // The form was cleared; the same gender tapped again counts for the next pigeon.
        submit(form, "C16-1", 2, 3, R.id.buttonmale);
        // The same ring with a different type and colour still gets the duplicate answer from the
        // server.
        waitForToast("Pegion already added");

        // The lists failed to load (no network): a submit asks for the type.
        TestSupport.whileServerDown(() -> {
            AddPegion unloaded = Robolectric.buildActivity(AddPegion.class).setup().get();
            // With the server down the list loads fail and raise a "failed" toast; the spinners
            // keep only what they had before loading.
            waitForToast("failed");
            // Both type and colour are left at 0 here, yet the answer names the type, so the type
            // is checked before the colour.
            submit(unloaded, "C16-3", 0, 0, R.id.buttonmale);
            assertEquals("Please Select Bird Type", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void liberationOpensTheCameraOncePermissionsAreGranted() {
        TestSupport.behindLicence("CLUB ADMIN", BasketJobsTest.ADMIN, "1");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Permissions start denied, so launching the screen raises permission requests that
        // answerAsked then answers.
        shadowOf(app).denyPermissions(CoreJobsTest.PERMISSIONS);
        LiberationActivity screen = Robolectric.buildActivity(LiberationActivity.class).setup().get();
        Spinner races = screen.findViewById(R.id.spin_racelist);
        TestSupport.waitFor(() -> count(races) == 4);
        choose(races, 2);
        CoreJobsTest.answerAsked(screen);
        screen.findViewById(R.id.takImage).performClick();
        // Once those requests are answered, a race choice plus a tap on the image button starts
        // CameraActivity straight away.
        assertEquals(CameraActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The device's media scanner: Android hands it a file:// camera output of an app targeting below
     * R, and it answers with the file's URI (here the same file).
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returning true tells the framework the provider loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * The path argument is taken as a file path and answered under EXTRA_STREAM with a file
         * URI for that same file.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * Queries and the other operations below are not used by these tests, so they answer null
         * or 0.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void profileCapturesAndUploadsAPictureShownOnTheNextVisit() throws Exception {
        TestSupport.behindLicence("PROFILE OWNER", "9000001701", "2");
        PPFileReader.getmSharedInstance().createGalleryDirectory();
        // Registering under MediaStore.AUTHORITY routes the app's media-store calls through the
        // resolver to MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Setup shows a dialog while the profile loads; waiting for it to close ensures the name
        // and image state below are final.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("PROFILE OWNER", text(profile.getWindow().getDecorView(), R.id.txtUserName));
        assertEquals(View.GONE, profile.findViewById(R.id.loadimage).getVisibility());
        // Update before any capture only warns with a toast.
        profile.findViewById(R.id.upateprofile).performClick();
        assertEquals("Please capture your picture", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.profile_img).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI's path is used directly as a file path, and the JPEG is written there
        // before the OK result is delivered, as a camera app would.
        PhotoJobsTest.writeJpeg(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.loadimage).getVisibility());
        // A wifi-only device: no mobile network info.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile info null and wifi connected: the upload must go through on wifi alone.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        profile.findViewById(R.id.upateprofile).performClick();
        waitForToast("Profile picture updated");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.editprofile).getVisibility());

        // A second visit loads the uploaded picture from the server, so the image shows and the
        // update button stays hidden.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestSupport.waitFor(() -> again.findViewById(R.id.loadimage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.upateprofile).getVisibility());
    }
}
