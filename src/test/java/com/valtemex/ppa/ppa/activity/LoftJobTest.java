/*
 * Robolectric tests of the loft screen in its two hosts: the loft tab (FragmentLoftUpdate, pager
 * page 1 of BaseActivity) and LoftUpdateActivity. Each capture test first denies the camera
 * permission to see the request, grants it, plays the camera app, checks that the latitude shown
 * comes from the stored last-known-good coordinates, submits, and then asks the test server for
 * "loftdetail" through TestSupport.post to see what it stored. The offline tests check that the
 * screen falls back to stored loft state. setUp gives fresh storage, the server, an enabled GPS
 * provider and granted permissions; loftView looks the tab's view up again at each use.
 */
package com.valtemex.ppa.ppa.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentLoftUpdate;
import com.valtemex.ppa.ppa.CoreJobsTest;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.TestSupport;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The loft, on its tab and in LoftUpdateActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoftJobTest {

    /**
     * Application of the running test, set in setUp before each test.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStorage();
        TestSupport.server();
        // The GPS provider is enabled so the loft screens find location available.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(CoreJobsTest.PERMISSIONS);
    }

    /**
     * Reads the text of the view with the given id under root; that view must be a TextView, or
     * the cast throws ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void loftTabCapturesAndUploadsLoftPhotoThatThenWaitsForApproval() throws Exception {
        TestSupport.behindLicence("LOFT FANCIER", "9000000707", "2");
        PPAPreference p = PPAPreference.getSharedInstance();
        // These stored values are written before BaseActivity is built so the screen starts with
        // them in place.
        p.setpreferenceString("kStatusAccountActivated", "1");
        // After a capture the tab shows this stored latitude as "LAT :11.941600", and the server
        // later reports it.
        p.putString("kLastKnowGoodLatitude", "11.941600");
        p.putString("kLastKnowGoodLongitude", "79.808300");
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ((ViewPager) base.findViewById(R.id.myViewPager)).setCurrentItem(1);
        // The loft tab loads its status from the server asynchronously, so the test polls until it
        // shows "LOFT NOT APPROVED".
        TestSupport.waitFor(() -> "LOFT NOT APPROVED".equals(text(loftView(base), R.id.txt_status)));

        // Without the camera permission a tap only asks for it; the tap after the grant opens the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        loftView(base).findViewById(R.id.choose_profile_img).performClick();
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so this shows the tap asked for the camera instead of
        // opening it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(base).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        loftView(base).findViewById(R.id.choose_profile_img).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(base).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // fileFor turns the FileProvider URI in EXTRA_OUTPUT into the gallery file, and the JPEG
        // is written there before the OK result is delivered.
        PhotoJobsTest.writeJpeg(PhotoJobsTest.fileFor((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(base).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals("LAT :11.941600", text(loftView(base), R.id.txt_latitude));

        loftView(base).findViewById(R.id.submit_btn).performClick();
        // A successful submit changes the status to "Waiting for Approval!".
        TestSupport.waitFor(() -> "Waiting for Approval!".equals(text(loftView(base), R.id.txt_status)));
        Map<String, String> ask = new HashMap<>();
        ask.put("action", "loftdetail");
        // Queried with the logged-in access token; the server has the stored latitude and
        // loftstatus 0, which the later refresh still shows as not approved.
        JSONObject loft = TestSupport.post(p.getpreferenceString("kAccessToken"), ask);
        assertEquals("11.941600", loft.getString("latitude"));
        assertEquals(0, loft.getInt("loftstatus"));

        // Refresh asks the server again: still waiting for the club's approval.
        loftView(base).findViewById(R.id.refresh).performClick();
        // Refresh asks the server again and the status returns to "LOFT NOT APPROVED".
        TestSupport.waitFor(() -> "LOFT NOT APPROVED".equals(text(loftView(base), R.id.txt_status)));
    }

    @Test
    public void loftUpdateActivityCapturesAndUploadsALoftPhoto() throws Exception {
        TestSupport.behindLicence("SECOND LOFT FANCIER", "9000000727", "2");
        // Only the latitude is stored; after the capture the screen shows it without the tab's
        // "LAT :" prefix.
        PPAPreference.getSharedInstance().putString("kLastKnowGoodLatitude", "11.950000");
        LoftUpdateActivity loft = Robolectric.buildActivity(LoftUpdateActivity.class).setup().get();
        View screen = loft.getWindow().getDecorView();
        TestSupport.waitFor(() -> "LOFT NOT APPROVED".equals(text(screen, R.id.txt_status)));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.choose_profile_img).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(loft).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.choose_profile_img).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(loft).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app answers with a thumbnail, which the media store keeps as a file.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new java.io.ByteArrayOutputStream());
        // The result carries the picture as an 8x8 bitmap in the "data" extra, with no file
        // written at EXTRA_OUTPUT.
        shadowOf(loft).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent("inline-data").putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The activity's imagePath holds only the collected bytes, so a 32-pixel-wide JPEG is
        // written there for the upload to read.
        PhotoJobsTest.writeJpeg(new File(loft.imagePath));
        assertEquals("11.950000", text(screen, R.id.txt_latitude));
        // An earlier capture (the loft tab's, or a profile picture) left its file where this one is compressed.
        File earlier = new File(Environment.getExternalStorageDirectory() + "/"
                + PPFileReader.getmSharedInstance().GALLERY_FOLDER_NAME + "/compressed/loft_" + PPAPreference.getDeviceIMEI() + ".jpg");
        earlier.getParentFile().mkdirs();
        // The earlier file is 64 pixels wide, so the width of the uploaded image tells which file
        // was sent.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", earlier);

        screen.findViewById(R.id.submit_btn).performClick();
        // A successful submit finishes the activity; the status view is checked after that.
        TestSupport.waitFor(loft::isFinishing);
        assertEquals("Waiting for Approval!", text(screen, R.id.txt_status));
        Map<String, String> ask = new HashMap<>();
        ask.put("action", "loftdetail");
        String sent = TestSupport.post(PPAPreference.getSharedInstance().getpreferenceString("kAccessToken"), ask).getString("loft_image");
        // A width of 32 shows the server got this capture rather than the 64-pixel earlier file at
        // the compressed path.
        assertEquals(32, ImageIO.read(new URL(sent)).getWidth());
    }

    @Test
    public void offlineLoftTabShowsTheStoredStateOfALoftNotApproved() {
        TestSupport.behindLicence("NEW LOFT FANCIER", "9000000717", "2");
        // Offline before any online visit, so the tab can only show what storage holds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ((ViewPager) base.findViewById(R.id.myViewPager)).setCurrentItem(1);
        // Running the main looper's pending work lets the tab build its view and show the stored
        // state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("LOFT NOT APPROVED", text(loftView(base), R.id.txt_status));
        // With no coordinates stored in this test, the tab shows latitude 0.0.
        assertEquals("LAT :0.0", text(loftView(base), R.id.txt_latitude));
    }

    /**
     * Returns the view of the first FragmentLoftUpdate that has one; a fragment the pager has not
     * yet built has no view and is skipped, and the AssertionError fails the test when none has.
     */
    static View loftView(BaseActivity base) {
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentLoftUpdate && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no loft tab");
    }

    @Test
    public void loftUpdateActivityShowsTheServersLoftOnlineAndTheStoredOneOffline() {
        // A loft the club approved (seed data).
        TestSupport.behindLicence("APPROVED FANCIER", "9000000002", "2");
        Activity online = Robolectric.buildActivity(LoftUpdateActivity.class).setup().get();
        View screen = online.getWindow().getDecorView();
        // The approved seed loft has latitude 13.035500 and longitude 77.597100; once approved the
        // submit button is hidden as INVISIBLE.
        TestSupport.waitFor(() -> "APPROVED".equals(text(screen, R.id.txt_status)));
        assertEquals("13.035500", text(screen, R.id.txt_latitude));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.submit_btn).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The offline second visit shows the status and coordinates that the online visit stored.
        View offline = Robolectric.buildActivity(LoftUpdateActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("APPROVED", text(offline, R.id.txt_status));
        assertEquals("77.597100", text(offline, R.id.txt_longitude));
    }
}
