/*
 * Robolectric tests of the arrival photo, its upload by ImageUploadService and the gallery that
 * lists it. setUp logs in a fancier whose approved seed loft is at LOFT_LAT and LOFT_LONG, stores
 * those as the last known good location, and sets the stored server time offset so server-based
 * time runs one hour behind the device. takePhoto plays the camera app for a CameraActivity
 * intent; lastRecord reads the newest entry of the gallery record array. The upload tests poll the
 * upload flag of the record object that lastRecord returned, so they rely on the service marking
 * that same in-memory record. Other test classes reuse takePhoto, fileFor and writeJpeg.
 */
package com.valtemex.ppa.ppa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtemex.ppa.ppa.CoreJobsTest;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.TestSupport;
import com.valtemex.ppa.ppa.receivers.NetworkChangeReceiver;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Jobs 4 (arrival photo), 5 (photo upload) and 6 (gallery), and the upload rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /**
     * The approved seed loft's coordinates; LoftJobTest expects the same values for that loft.
     */
    static final String LOFT_LAT = "13.035500", LOFT_LONG = "77.597100";
    /** The server-based clock runs one hour behind the device's in these tests. */
    static final long SERVER_BEHIND = 3600000L;

    /**
     * Application of the running test, set in setUp before each test.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStorage();
        TestSupport.server();
        // A fancier whose loft the club approved (seed data), standing at the loft.
        TestSupport.behindLicence("ARRIVAL FANCIER", "9000000002", "2");
        PPAPreference p = PPAPreference.getSharedInstance();
        p.putString("kLastKnowGoodLatitude", LOFT_LAT);
        p.putString("kLastKnowGoodLongitude", LOFT_LONG);
        // Server-based time is taken as elapsedRealtime plus this offset, so it comes out one hour
        // behind the wall clock: with elapsedRealtime at 500000 ms, the offset is now minus 500000
        // minus 3600000, and adding 500000 back gives now minus one hour.
        p.putLong("lastKnownServersynDifference", System.currentTimeMillis() - SystemClock.elapsedRealtime() - SERVER_BEHIND);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(CoreJobsTest.PERMISSIONS);
        // The gallery folder must exist before a photo is written into it.
        PPFileReader.getmSharedInstance().createGalleryDirectory();
    }

    /** The camera app's part: writes a small JPEG where EXTRA_OUTPUT points and answers OK. */
    static CameraActivity takePhoto(Intent start) throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        // CameraActivity asks for the capture during setup, so the capture intent is already
        // queued.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // EXTRA_OUTPUT is a FileProvider URI under the gallery folder, which fileFor maps to a
        // file.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(fileFor(out));
        // The JPEG is on disk before the OK result, as with a real camera app.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        return camera;
    }

    /** The file a FileProvider URI of the gallery folder stands for (file_paths.xml names it "gallery"). */
    static File fileFor(Uri uri) {
        // Drops only a leading "/gallery/" segment: "/gallery/PPA_x.jpg" becomes
        // GALLERY_FOLDER_PATH/PPA_x.jpg, and a path without that prefix is appended as is.
        return new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH, uri.getPath().replaceFirst("^/gallery/", ""));
    }

    static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // 32x24 pixels: the width other tests check on the server's copy.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    static JSONObject lastRecord() {
        JSONArray records = PPFileReader.getmSharedInstance().getDBJSONArray();
        // On an empty array the index is -1 and optJSONObject returns null.
        return records.optJSONObject(records.length() - 1);
    }

    static Intent nextStarted(ContextWrapper from, Class<?> screen) {
        // Drains the recorded started-activity queue, so intents for other screens ahead of the
        // match are consumed and lost; an empty queue ends the search with an AssertionError.
        for (Intent i; (i = ((ShadowContextWrapper) Shadow.extract(from)).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** The dialog the service shows: a screen of an earlier test may still be answering its own request. */
    static AlertDialog shownBy(ImageUploadService service) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches only a dialog whose context wraps this service, so a dialog left by another
            // screen is ignored; null if none is shown yet.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == service) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    JSONObject arrivalPhoto() throws Exception {
        // The MainActivity=true extra marks a home arrival photo, unlike a liberation race photo.
        takePhoto(new Intent(app, CameraActivity.class).putExtra("MainActivity", true));
        return lastRecord();
    }

    ImageUploadService startService() {
        // Only create() is called, with no start command, and the service returned is the instance
        // the tests hand files to.
        return Robolectric.buildService(ImageUploadService.class).create().get();
    }

    @Test
    public void homeCameraButtonTakesStampedPhotoRecordedWithEveryKeyAndQueued() throws Exception {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Running pending main-looper work lets the home screen finish its setup before the camera
        // button is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        base.findViewById(R.id.takImage).performClick();
        Intent start = nextStarted(base, CameraActivity.class);
        assertTrue(start.getBooleanExtra("MainActivity", false));
        // Computed before the capture in the same way as the app's server-based time, so the stamp
        // can be compared within 5000 ms.
        long expected = SystemClock.elapsedRealtime() + PPAPreference.getSharedInstance().getLong("lastKnownServersynDifference", 0);

        CameraActivity camera = takePhoto(start);

        JSONObject record = lastRecord();
        // A new photo is named with a "PPA_" prefix and starts not uploaded.
        assertTrue(record.getString(PPFileReader.DB_NAME).startsWith("PPA_"));
        assertFalse(record.getBoolean(PPFileReader.DB_UPLOAD_STATUS));
        // Every key ImageUploadService.createCompressedImage reads.
        for (String key : new String[]{PPFileReader.DB_NAME, PPFileReader.DB_NAME_MIX, PPFileReader.DB_TIMEINTERVAL_MIX,
                PPFileReader.DB_DATE_MIX, PPFileReader.DB_TIME_MIX, PPFileReader.DB_VALID_MIX, PPFileReader.DB_ser_LAT_MIX,
                PPFileReader.DB_ser_LONG_MIX, PPFileReader.DB_lat1_MIX, PPFileReader.DB_long1_MIX,
                PPFileReader.DB_Longitude_MIX, PPFileReader.DB_Latitude_MIX}) {
            assertTrue(key, record.has(key));
        }
        assertEquals(LOFT_LAT, record.getString(PPFileReader.DB_lat1_MIX));
        // An hour between the device clock and the server-based time is not a valid time.
        assertEquals("false", record.getString(PPFileReader.DB_VALID_MIX));
        File photo = new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH, record.getString(PPFileReader.DB_NAME));
        // The EXIF DateTimeDigitized tag holds a millisecond count as digits, so it parses as a
        // long.
        long stamped = Long.parseLong(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
        assertTrue(Math.abs(stamped - expected) < 5000);
        assertEquals(record.getString(PPFileReader.DB_DATE) + " " + record.getString(PPFileReader.DB_TIME),
                ((TextView) camera.findViewById(R.id.txtTime)).getText().toString());
        // No service ran yet, so the photo is handed over by starting it.
        assertEquals(ImageUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceUploadsQueuedPhotoAndMarksItUploaded() throws Exception {
        JSONObject record = arrivalPhoto();
        startService();
        TestSupport.waitFor(() -> record.optBoolean(PPFileReader.DB_UPLOAD_STATUS));
        File db = new File(PPFileReader.getmSharedInstance().GALLERY_FOLDER_PATH, ".galleryDB");
        // The mark is also saved in the .galleryDB file in the gallery folder, not only in memory.
        assertTrue(new String(Files.readAllBytes(db.toPath())).contains("\"isUploaded\":true"));

        // With the service running, the next photo goes through addObjectToQueue at once.
        JSONObject second = arrivalPhoto();
        TestSupport.waitFor(() -> second.optBoolean(PPFileReader.DB_UPLOAD_STATUS));
    }

    @Test
    public void offlineOrFailedSendLeavesPhotoQueuedUntilConnectivityReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline while the photo is taken and the service starts, so nothing can be sent yet.
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject record = arrivalPhoto();
        ImageUploadService service = startService();
        // Running the main looper lets the service try and skip the upload before the flag is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(record.getBoolean(PPFileReader.DB_UPLOAD_STATUS));

        shadowOf(cm).setActiveNetworkInfo(online);
        // A send that fails (here a file that cannot be read) only tells; the photo stays unmarked.
        service.uploadFile("/missing/photo.jpg", record, record.getString(PPFileReader.DB_NAME), null);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(record.getBoolean(PPFileReader.DB_UPLOAD_STATUS));

        // A connectivity broadcast to NetworkChangeReceiver with the network back makes the queued
        // photo go up and get marked.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> record.optBoolean(PPFileReader.DB_UPLOAD_STATUS));
    }

    @Test
    public void unauthorizedAnswerShowsTheDialogAndLeavesPhotoNotUploaded() throws Exception {
        // A token the server never issued makes the upload request come back unauthorized.
        PPAPreference.getSharedInstance().setpreferenceString("kAccessToken", "token-the-server-never-issued");
        JSONObject record = arrivalPhoto();
        ImageUploadService service = startService();
        TestSupport.waitFor(() -> shownBy(service) != null);
        AlertDialog dialog = shownBy(service);
        assertEquals("UnAuthorized Access!", shadowOf(dialog).getMessage().toString());
        assertFalse(record.getBoolean(PPFileReader.DB_UPLOAD_STATUS));
        // OK clears the stored state and opens the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        nextStarted(app, LoginViewActivity.class);
        // After OK the stored access token reads as an empty string and the login screen has been
        // started.
        assertEquals("", PPAPreference.getSharedInstance().getpreferenceString("kAccessToken"));
    }

    @Test
    public void galleryTabListsPhotosWithTimeAndStateAndOpensOne() throws Exception {
        JSONObject record = arrivalPhoto();
        String time = record.getString(PPFileReader.DB_DATE) + " " + record.getString(PPFileReader.DB_TIME);
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ((ViewPager) base.findViewById(R.id.myViewPager)).setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = base.findViewById(R.id.gallery_list);
        // The newest photo is the last row; the row is built straight from the adapter to read its
        // views.
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(time, ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("Not uploaded", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
        ImageView thumb = row.findViewById(R.id.imgThumb);
        // The thumbnail loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        TestSupport.waitFor(() -> thumb.getDrawable() != null);

        shadowOf(list).performItemClick(list.getCount() - 1);
        ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class,
                nextStarted(base, ImageShowActivity.class)).setup().get();
        String details = ((TextView) show.findViewById(R.id.txtDetails)).getText().toString();
        // The detail screen opened from the row shows the photo's name and its date and time.
        assertTrue(details, details.contains(record.getString(PPFileReader.DB_NAME)) && details.contains(time));

        // MainActivity's gallery button hosts the same list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btngallery).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                nextStarted(main, GalleryActivity.class)).setup().get();
        // GalleryActivity opened from MainActivity's gallery button lists as many rows as the
        // gallery tab.
        assertEquals(list.getCount(), ((ListView) gallery.findViewById(R.id.gallery_list)).getCount());
    }
}
