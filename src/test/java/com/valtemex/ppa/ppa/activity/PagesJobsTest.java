/*
 * Robolectric tests of the web-page tabs (fanciers at pager page 3, results at page 4),
 * ResultActivity's back button, the about screen, the log screen and the PIN pad. setUp logs in
 * and grants storage writes before each test. The WebView tests read the URL the shadow WebView
 * last loaded and fetch that URL from the test server to check its content. press, find and
 * allText walk the view tree by button label or shown text, so the tests need no view ids for the
 * pad keys or list rows.
 */
package com.valtemex.ppa.ppa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentMember;
import com.valtemex.ppa.ppa.FragmentBottomPager.FragmentResult;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.TestSupport;
import com.valtemex.ppa.ppa.receivers.TimeChangedReceiver;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Jobs 8 (fanciers page), 9 (results page), 18 (about), 19 (log) and 23 (PIN screen). */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    @Before
    public void setUp() {
        TestSupport.freshStorage();
        TestSupport.server();
        TestSupport.behindLicence("PAGES FANCIER", "9000000808", "2");
        // Storage writes are granted so the screens that write files can do so without a request
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Same whole-stream read as in LiberationPigeonProfileTest: "\\A" makes next() return the
     * whole body, and an empty body throws NoSuchElementException.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Returns the WebView of the first fragment of the given class that has a view; fragments the
     * pager has not built yet are skipped, and none at all fails the test.
     */
    static WebView page(BaseActivity base, Class<? extends Fragment> tab) {
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    @Test
    public void fanciersTabShowsTheClubsMemberPage() throws Exception {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ((ViewPager) base.findViewById(R.id.myViewPager)).setCurrentItem(3);
        // Running pending main-looper work lets the newly selected tab create its view and load
        // its URL.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String url = shadowOf(page(base, FragmentMember.class)).getLastLoadedUrl();
        assertEquals(NetworkUtil.MEMBER_URL + "1", url);
        // Fetching the loaded URL from the test server returns a page that names the logged-in
        // fancier.
        assertTrue(fetch(url).contains("PAGES FANCIER"));
    }

    @Test
    public void resultsTabOpensFromTheMenuFragmentExtraAndResultActivityStepsBack() throws Exception {
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                        .putExtra("menuFragment", "favoritesMenuItem")).setup().get();
        // The "menuFragment" extra with "favoritesMenuItem" makes the home screen open on page 4,
        // the results tab.
        assertEquals(4, ((ViewPager) base.findViewById(R.id.myViewPager)).getCurrentItem());
        WebView results = page(base, FragmentResult.class);
        assertEquals(NetworkUtil.EVENT_URL + "1", shadowOf(results).getLastLoadedUrl());
        assertTrue(fetch(NetworkUtil.EVENT_URL + "1").contains("Race results"));

        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // The WebView's part: the results page, then a link followed from it.
        shadowOf(web).pushEntryToHistory(NetworkUtil.EVENT_URL + "1");
        shadowOf(web).pushEntryToHistory(NetworkUtil.EVENT_URL + "1#race");
        activity.findViewById(R.id.backicon).performClick();
        // With two history entries, the first back tap steps the WebView back to the results page
        // and the activity stays open.
        assertEquals(NetworkUtil.EVENT_URL + "1", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.backicon).performClick();
        // With no earlier history entry left, the second tap finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutFromSettingsShowsAppVersionAndClub() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_about).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String shown = allText(screen.getWindow().getDecorView());
        // The first argument puts all collected text into the failure message.
        assertTrue(shown, shown.contains("PPA") && shown.contains("Version 1.0")
                && shown.contains(screen.getString(R.string.club_name)));
    }

    @Test
    public void logListsInstallAndRebootAndItsAddMenuOpensThePhotoView() {
        // Delivering a boot broadcast to the receiver is what adds the reboot line that the log
        // list shows.
        new TimeChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        String lines = allText(info.findViewById(R.id.list_view));
        assertTrue(lines, lines.contains("App Installed") && lines.contains("DEVICE REBOOTED"));
        // The add item of the log's menu opens ImageShowActivity.
        shadowOf(info).clickMenuItem(R.id.addbutton);
        assertEquals(ImageShowActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinPadCallsSuccessForTheSetPinAndFailureForAnother() {
        Activity setting = Robolectric.buildActivity(CustomPinActivity.class).setup().get();
        // On the first PIN screen after fresh storage, four keys set the PIN and the screen
        // finishes.
        press(setting, "1", "2", "3", "4");
        assertTrue(setting.isFinishing());

        Activity unlock = Robolectric.buildActivity(CustomPinActivity.class).setup().get();
        press(unlock, "9", "9", "9", "9");
        // A wrong PIN of four keys leaves the pad open; the set PIN then finishes it with
        // RESULT_OK.
        assertFalse(unlock.isFinishing());
        press(unlock, "1", "2", "3", "4");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    /**
     * Clicks the buttons labelled with each key in order; a label not on screen makes find return
     * null and the click throw NullPointerException, which fails the test.
     */
    static void press(Activity pad, String... keys) {
        for (String key : keys) {
            find(pad.getWindow().getDecorView(), key).performClick();
        }
    }

    /**
     * Depth-first search in child order for a Button whose text equals the label exactly; it
     * returns the first match, or null if none.
     */
    static View find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup is
        // never cast and yields no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String allText(View v) {
        // Pre-order walk: each TextView, Buttons included, adds its text and a newline before its
        // children's text.
        StringBuilder text = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return text.toString();
    }
}
