/*
 * Robolectric tests that drive the app's settings, race, fancier and basketing screens against the
 * local club server started by TestSupport, then check both what the screens show and what the
 * server stored. Each test first drops the app's storage-bound singletons, then seeds state in one
 * of two ways. Either it posts straight to the server through the static helpers, which leaves the
 * app's stored state alone, or it uses behindLicence, which also writes the app's preferences. It
 * then builds an activity, clicks its views, and polls the main looper with TestSupport.waitFor
 * until the network answers land. Most checks end by reading the basket back from the server with
 * viewbasketinfo.
 */
package com.valtemex.ppa.ppa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.TestSupport;
import com.valtemex.ppa.ppa.model.FancierListModel;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 10 (settings) to 14 (my basketing), and the basketing rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BasketJobsTest {

    /** The seed's admin phone. */
    static final String ADMIN = "9000000001";

    @Before
    public void setUp() {
        // This must run before anything touches PPAPreference. The singleton is then rebuilt on
        // this test's storage folder, and behindLicence clears and fills that new instance rather
        // than one left over from the previous test.
        TestSupport.freshStorage();
        // Starts the server only on the first call in the JVM; later calls just return its
        // address.
        TestSupport.server();
    }

    /**
     * Reads the arguments as key, value pairs, so ("action", "x") becomes {action=x}. An odd count
     * throws on kv[i + 1], and a repeated key keeps its last value because HashMap.put overwrites.
     */
    static Map<String, String> fields(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Registers a fancier on the server only (the app's stored state stays as it is); returns the token. */
    static String register(String name, String phone) throws Exception {
        // Sends a fixed apptype and no device id or model, unlike behindLicence. The fancier
        // therefore exists on the server while the app keeps acting as whoever behindLicence last
        // stored.
        return TestSupport.post(fields("action", "pparegister", "username", name, "phone_no", phone, "apptype", "1"))
                .getString("userToken");
    }

    static JSONArray basketOf(String token, String race) throws Exception {
        // Reads the race's basket as seen by the given token. A reply without "basketinfo" throws
        // JSONException, which fails the test.
        return TestSupport.post(token, fields("action", "viewbasketinfo", "event_id", race)).getJSONArray("basketinfo");
    }

    static boolean hasRing(JSONArray basket, String ring) {
        // Matches the serialized pair including its closing quote, so "RC-1" does not match a ring
        // "RC-10". This relies on org.json writing the pair without spaces.
        return basket.toString().contains("\"ringno\":\"" + ring + "\"");
    }

    /**
     * Returns the first entry with that ring. Callers such as the last line of
     * adminBasketsBirdsForAnotherFancier also use it purely as an assertion that the ring is
     * present.
     */
    static JSONObject entry(JSONArray basket, String ring) throws Exception {
        for (int i = 0; i < basket.length(); i++) {
            if (basket.getJSONObject(i).getString("ringno").equals(ring)) {
                return basket.getJSONObject(i);
            }
        }
        throw new AssertionError(ring + " is not in the basket");
    }

    /** Lays the list out as the screen would and returns its row i. */
    static View row(RecyclerView list, int i) {
        // Robolectric gives the list no real layout pass, so it is measured and laid out at a
        // fixed 1080 by 4000 size to attach its rows. getChildAt(i) equals adapter position i only
        // while every row fits without scrolling, and it returns null past the last attached
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    static int rows(RecyclerView list) {
        // A list without an adapter counts as empty, so waitFor can poll it before the data
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The condition is true at once, so this is a single idle pass of the main looper that
        // delivers the spinner's selection callback before the caller reads anything that depends
        // on it.
        TestSupport.waitFor(() -> true);
    }

    static int count(Spinner spinner) {
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    /** Fills bird row i of the screen's list: ring, colour position (0 is the placeholder), male. */
    static void fillRow(Activity screen, int i, String ring, int colour) {
        // Rows are children of layParent in the order add_bird_button added them, so i = 0 is the
        // first row added.
        View r = ((LinearLayout) screen.findViewById(R.id.layParent)).getChildAt(i);
        ((EditText) r.findViewById(R.id.ringno)).setText(ring);
        ((Spinner) r.findViewById(R.id.colors)).setSelection(colour);
        // Clicking the radio button sets the row's gender to Male in the way a user tap would.
        r.findViewById(R.id.male).performClick();
        // The gender labels stay readable on the white row (rows are inflated with the application's theme).
        assertEquals(screen.getResources().getColor(R.color.text_dark), ((RadioButton) r.findViewById(R.id.female)).getCurrentTextColor());
    }

    static void waitForToast(String text) {
        // Only the most recent toast is compared, so a matching toast that was followed by another
        // one does not satisfy the wait.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The showing dialog that answers a request; the "please wait" progress dialog is also an AlertDialog. */
    static AlertDialog answerDialog() {
        // Skips the progress dialog until a different dialog is both the latest and showing.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** IndividualAddBirdBasketActivity once its colour list has come (its progress dialog closed). */
    static IndividualAddBirdBasketActivity adding(Intent start) {
        IndividualAddBirdBasketActivity adding = Robolectric.buildActivity(IndividualAddBirdBasketActivity.class, start).setup().get();
        // Waits until the latest dialog, the one shown while the colour list loads, has closed. A
        // failed colour request also closes it.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return adding;
    }

    /** OddUser for a race, with its lists loaded and the given fancier picked from the suggestions. */
    static OddUser oddUser(String race, String fancier, int category) {
        OddUser odd = Robolectric.buildActivity(OddUser.class, new Intent().putExtra("id", race)).setup().get();
        Spinner categories = odd.findViewById(R.id.Bird_info);
        // More than one category entry is taken as the sign that the race's lists have arrived.
        TestSupport.waitFor(() -> count(categories) > 1);
        AutoCompleteTextView name = odd.findViewById(R.id.fancier_name);
        // Focus and typed text start the suggestion filter.
        name.requestFocus();
        name.setText(fancier);
        // Typing filters the suggestions; a test window has no window focus, so the list is shown here.
        TestSupport.waitFor(() -> name.getAdapter().getCount() == 1);
        name.showDropDown();
        TestSupport.waitFor(name::isPopupShowing);
        name.setListSelection(indexOf(name, fancier));
        // Completing from the list, not just typing, is what lets the screen take the fancier as
        // picked. The assertion then confirms the text was not altered.
        name.performCompletion();
        assertEquals(fancier, name.getText().toString());
        choose(categories, category);
        return odd;
    }

    static int indexOf(AutoCompleteTextView name, String fancier) {
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            if (fancier.equals(name.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(fancier + " is not suggested");
    }

    @Test
    public void settingsShowsAdminCardsAndOpensEachScreen() {
        // User type "1" is what makes admin-only cards appear; the next test stores "2" and sees
        // them hidden.
        TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.card2).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.card3).getVisibility());
        int[] entries = {R.id.tv_globalBasketing, R.id.tv_userBasketing, R.id.tv_liberation, R.id.tv_about};
        Class<?>[] screens = {RaceList.class, MyBasketActivity.class, LiberationActivity.class, AboutActivity.class};
        // entries and screens are parallel arrays. getNextStartedActivity consumes each intent, so
        // every click is checked against its own screen.
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void adminOnlyCardsStayHiddenForAnOrdinaryFancier() {
        TestSupport.behindLicence("PLAIN FANCIER", "9000001002", "2");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.card2).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.card3).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.card1).getVisibility());
    }

    @Test
    public void raceListShowsRacesAndTotalAndOpensFanciersOrBasketing() {
        TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        RaceList races = Robolectric.buildActivity(RaceList.class).setup().get();
        // Polls the decor view's count text, which changes only after the race list answer
        // arrives; the seed holds three races.
        TestSupport.waitFor(() -> text(races.getWindow().getDecorView(), R.id.racecount).equals("Total Races = 3"));
        View first = row(races.findViewById(R.id.rv_racelist), 0);
        assertEquals("Kolar 100 km", text(first, R.id.RaceName));
        assertEquals("2025-01-12", text(first, R.id.RaceDate));

        // Tapping the row body opens the fancier list, while the add_bird button on the same row
        // opens basketing. Both carry the row's race id, 101.
        first.performClick();
        Intent fanciers = shadowOf(races).getNextStartedActivity();
        assertEquals(FancierList.class.getName(), fanciers.getComponent().getClassName());
        assertEquals("101", fanciers.getStringExtra("id"));
        assertEquals("Kolar 100 km", fanciers.getStringExtra("racename"));
        first.findViewById(R.id.add_bird).performClick();
        Intent basketing = shadowOf(races).getNextStartedActivity();
        assertEquals(OddUser.class.getName(), basketing.getComponent().getClassName());
        assertEquals("101", basketing.getStringExtra("id"));
    }

    @Test
    public void fanciersOfARaceAndTheBirdsOneBasketed() throws Exception {
        String owner = register("RING OWNER", "9000001201");
        // The owner baskets two birds with its own token before the app is put in the admin's
        // state, so the list below must show a fancier other than the app's user.
        TestSupport.post(owner, fields("action", "insertbasket", "event_id", "103", "birdcategoryid", "2",
                "birdcategory", "Old Birds", "phone_no", "9000001201", "birds",
                "[{\"ringno\":\"J12-1\",\"color\":\"Mealy\",\"gender\":\"Male\"},{\"ringno\":\"J12-2\",\"color\":\"White\",\"gender\":\"Female\"}]"));
        TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        FancierList fanciers = Robolectric.buildActivity(FancierList.class,
                new Intent().putExtra("id", "103").putExtra("racename", "Hubli 400 km")).setup().get();
        assertEquals("Hubli 400 km", text(fanciers.getWindow().getDecorView(), R.id.tv_racename));
        RecyclerView list = fanciers.findViewById(R.id.rv_fancierlist);
        TestSupport.waitFor(() -> rows(list) > 0);
        // Keeps the last row named RING OWNER. Each call to row lays the list out again.
        View owned = null;
        for (int i = 0; i < rows(list); i++) {
            if (text(row(list, i), R.id.txtFancierName).equals("RING OWNER")) {
                owned = row(list, i);
            }
        }
        owned.performClick();
        Intent birds = shadowOf(fanciers).getNextStartedActivity();
        assertEquals(BirdsDetailActivity.class.getName(), birds.getComponent().getClassName());
        assertEquals("103", birds.getStringExtra("id"));
        // The birds travel as a Serializable list. The fancier id sent with it must match that of
        // its first entry.
        List<FancierListModel.Basketinfo> sent = (List<FancierListModel.Basketinfo>) birds.getSerializableExtra("Birds");
        assertEquals(2, sent.size());
        assertEquals(birds.getStringExtra("fancierid"), sent.get(0).getFancierId());

        // BirdsDetailActivity is built from the very intent FancierList started, so its extras are
        // the ones produced by the tap.
        BirdsDetailActivity detail = Robolectric.buildActivity(BirdsDetailActivity.class, birds).setup().get();
        View bird = row(detail.findViewById(R.id.birdListRv), 0);
        assertEquals("J12-1", text(bird, R.id.txtRingNo));
        assertEquals("Mealy", text(bird, R.id.txtColor));
        assertEquals("Male", text(bird, R.id.txtGender));
        assertEquals("Old Birds", text(bird, R.id.txtBirdCategory));
    }

    @Test
    public void adminBasketsBirdsForAnotherFancier() throws Exception {
        // Only the server knows this fancier; the app holds the admin's state, and the admin token
        // is the one used for reading back.
        register("PIGEON KEEPER", "9000001301");
        String admin = TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        OddUser odd = oddUser("102", "PIGEON KEEPER", 2);
        odd.findViewById(R.id.add_bird_button).performClick();
        odd.findViewById(R.id.add_bird_button).performClick();
        // Colour positions 1 and 4 choose two different colours from the race's list; position 0
        // is the placeholder.
        fillRow(odd, 0, "J13-1", 1);
        fillRow(odd, 1, "J13-2", 4);
        odd.findViewById(R.id.txtSubmit).performClick();
        waitForToast("Birds Successfully Added");
        // An emptied row list after the toast shows the form resets itself once the insert
        // succeeds.
        assertEquals(0, ((LinearLayout) odd.findViewById(R.id.layParent)).getChildCount());

        // Category position 2 chosen in oddUser is stored as Old Birds, and the bird is recorded
        // under the picked fancier, not the admin.
        JSONObject entry = entry(basketOf(admin, "102"), "J13-2");
        assertEquals("PIGEON KEEPER", entry.getString("username"));
        assertEquals("Old Birds", entry.getString("birdcategory"));
        assertEquals("Mealy", entry.getString("color"));
        assertEquals("Male", entry.getString("gender"));
        entry(basketOf(admin, "102"), "J13-1");
    }

    @Test
    public void rowChecksRefuseEmptyRingRepeatedRingAndNoColourBeforeInsertbasket() throws Exception {
        register("ROW CHECKER", "9000001302");
        String admin = TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        OddUser odd = oddUser("101", "ROW CHECKER", 1);
        // A name changed after the pick names no fancier: no row is added for it.
        AutoCompleteTextView name = odd.findViewById(R.id.fancier_name);
        // Editing the text after the pick breaks the match with the picked fancier, so adding a
        // row is refused with a toast.
        name.setText("ROW CHECKERS");
        odd.findViewById(R.id.add_bird_button).performClick();
        assertEquals("Add Fancier name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) odd.findViewById(R.id.layParent)).getChildCount());
        // Restoring the exact picked name is enough for rows to be accepted again.
        name.setText("ROW CHECKER");
        odd.findViewById(R.id.add_bird_button).performClick();
        odd.findViewById(R.id.add_bird_button).performClick();
        View submit = odd.findViewById(R.id.txtSubmit);

        // Each submit reports one problem at a time. The checks run on the empty ring first, then
        // the repeated ring, then the missing colour, and fillRow reuses row 0 to move from one
        // case to the next.
        fillRow(odd, 0, "", 1);
        fillRow(odd, 1, "RC-2", 1);
        submit.performClick();
        assertEquals("Please enter ring number ", ShadowToast.getTextOfLatestToast());
        fillRow(odd, 0, "RC-2", 1);
        submit.performClick();
        assertEquals("Please enter unique ring number ", ShadowToast.getTextOfLatestToast());
        fillRow(odd, 0, "RC-1", 0);
        submit.performClick();
        assertEquals("Please Select Bird Color", ShadowToast.getTextOfLatestToast());
        // One idle pass lets any request a refused submit might have sent reach the server before
        // the basket is read.
        TestSupport.waitFor(() -> true);
        JSONArray basket = basketOf(admin, "101");
        assertFalse(hasRing(basket, "RC-1") || hasRing(basket, "RC-2"));
    }

    @Test
    public void basketingFormsWhoseListsFailedToLoadRefuseTheRow() {
        TestSupport.behindLicence("CLUB ADMIN", ADMIN, "1");
        // The intent is built while the server is up; only the screens inside the block meet a
        // refused connection.
        Intent start = new Intent().putExtra("RaceDetails", "{}").putExtra("selectedRace", "Kolar 100 km")
                .putExtra("selectedRaceId", "101").putExtra("selectedCategory", "Old Birds")
                .putExtra("selectedfullCategory", "Old Birds").putExtra("selectedCatergoryId", "2");
        TestSupport.whileServerDown(() -> {
            OddUser odd = Robolectric.buildActivity(OddUser.class, new Intent().putExtra("id", "101")).setup().get();
            // The list requests fail, so no suggestions exist and the typed name cannot be a pick.
            waitForToast("failed");
            ((AutoCompleteTextView) odd.findViewById(R.id.fancier_name)).setText("PIGEON KEEPER");
            odd.findViewById(R.id.add_bird_button).performClick();
            assertEquals("Add Fancier name", ShadowToast.getTextOfLatestToast());

            IndividualAddBirdBasketActivity adding = Robolectric.buildActivity(IndividualAddBirdBasketActivity.class, start).setup().get();
            waitForToast("Color list failed");
            adding.findViewById(R.id.add_bird_button).performClick();
            ((EditText) ((LinearLayout) adding.findViewById(R.id.layParent)).getChildAt(0).findViewById(R.id.ringno)).setText("NL-1");
            adding.findViewById(R.id.txtSubmit).performClick();
            assertEquals("Please Select Bird Color", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void myBasketingListsOwnBirdsAddsDeletesAndEnlarges() throws Exception {
        // The admin is registered on the server only; its token does the admin posts while the app
        // acts as OWN BASKET.
        String admin = register("CLUB ADMIN", ADMIN);
        TestSupport.behindLicence("OWN BASKET", "9000001401", "2");
        // The fancier id is looked up in the admin's basketinfo answer so the admin can basket a
        // bird under it.
        JSONArray keepers = TestSupport.post(admin, fields("action", "basketinfo", "event_id", "101")).getJSONArray("fancierinfo");
        String me = null;
        for (int i = 0; i < keepers.length(); i++) {
            if (keepers.getJSONObject(i).getString("username").equals("OWN BASKET")) {
                me = keepers.getJSONObject(i).getString("useride");
            }
        }
        TestSupport.post(admin, fields("action", "insertbasket", "event_id", "101", "birdcategory", "1", "fancier_id", me,
                "birds", "[{\"ringno\":\"J14-A\",\"color\":\"Grizzle\",\"gender\":\"Female\"}]"));

        ActivityController<MyBasketActivity> controller = Robolectric.buildActivity(MyBasketActivity.class).setup();
        MyBasketActivity mine = controller.get();
        RecyclerView list = mine.findViewById(R.id.rv_mybasket);
        Spinner race = mine.findViewById(R.id.spin_race), category = mine.findViewById(R.id.spin_category);
        // Waits for both the one admin-basketed bird and the four race entries to arrive.
        TestSupport.waitFor(() -> rows(list) == 1 && count(race) == 4);
        View approved = row(list, 0);
        assertEquals("APPROVED", text(approved, R.id.txtloftstatus));
        // A bird basketed by the admin shows as approved and cannot be deleted by the fancier.
        assertEquals(View.GONE, approved.findViewById(R.id.img_delete).getVisibility());

        // Race position 2 maps to race 102, Tumkur 250 km, and category position 3 maps to
        // Yearlings, id 3, as the intent extras below confirm.
        choose(race, 2);
        assertEquals(4, count(category));
        choose(category, 3);
        mine.findViewById(R.id.add_bird_button).performClick();
        Intent add = shadowOf(mine).getNextStartedActivity();
        assertEquals("Tumkur 250 km", add.getStringExtra("selectedRace"));
        assertEquals("102", add.getStringExtra("selectedRaceId"));
        assertEquals("Yearlings", add.getStringExtra("selectedCategory"));
        assertEquals("3", add.getStringExtra("selectedCatergoryId"));

        IndividualAddBirdBasketActivity adding = adding(add);
        assertEquals("Tumkur 250 km", text(adding.getWindow().getDecorView(), R.id.tv_racename));
        adding.findViewById(R.id.add_bird_button).performClick();
        // The colour spinner shows the race's colour list, seven entries here.
        assertEquals(7, count(((LinearLayout) adding.findViewById(R.id.layParent)).getChildAt(0).findViewById(R.id.colors)));
        fillRow(adding, 0, "J14-B", 2);
        adding.findViewById(R.id.txtSubmit).performClick();
        waitForToast("Birds Successfully Added");

        // Pausing and resuming reloads the basket, which is how the new bird appears without a new
        // activity.
        controller.pause().resume();
        TestSupport.waitFor(() -> rows(list) == 2);
        View added = row(list, 1);
        assertEquals("J14-B", text(added, R.id.txtRingNo));
        assertEquals("Yearlings", text(added, R.id.txtBirdCategory));
        // A bird the fancier added is not approved, so its delete icon is shown and is used below.
        assertEquals("NOT APPROVED", text(added, R.id.txtloftstatus));

        added.findViewById(R.id.iv_birdPhoto).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting removes the bird on the server and from the list, leaving only the approved
        // J14-A.
        added.findViewById(R.id.img_delete).performClick();
        waitForToast("Ring number J14-B removed from the basket");
        TestSupport.waitFor(() -> rows(list) == 1);
        assertEquals("J14-A", text(row(list, 0), R.id.txtRingNo));
    }

    @Test
    public void partlyRefusedRingsAreReportedAndTheOthersStored() throws Exception {
        String token = TestSupport.behindLicence("PART REFUSED", "9000001402", "2");
        // PR-1 is already in race 103's basket, so submitting it again with PR-2 gives a partly
        // refused insert.
        TestSupport.post(token, fields("action", "insertbasket", "event_id", "103", "birdcategory", "2",
                "birds", "[{\"ringno\":\"PR-1\",\"color\":\"White\",\"gender\":\"Male\"}]"));
        Intent start = new Intent().putExtra("RaceDetails", "{}").putExtra("selectedRace", "Hubli 400 km")
                .putExtra("selectedRaceId", "103").putExtra("selectedCategory", "Old Birds")
                .putExtra("selectedfullCategory", "Old Birds").putExtra("selectedCatergoryId", "2");
        IndividualAddBirdBasketActivity adding = adding(start);
        adding.findViewById(R.id.add_bird_button).performClick();
        adding.findViewById(R.id.add_bird_button).performClick();
        fillRow(adding, 0, "PR-1", 1);
        fillRow(adding, 1, "PR-2", 1);
        adding.findViewById(R.id.txtSubmit).performClick();
        // The answer comes as a dialog naming only the refused rings; PR-2 must still reach the
        // server.
        ShadowAlertDialog shown = shadowOf(answerDialog());
        assertEquals("Bird Already Added", shown.getTitle().toString());
        assertEquals("Ring NO  PR-1 these ring numbers are already added Other than these Ring No's get added successfully",
                shown.getMessage().toString());
        assertTrue(hasRing(basketOf(token, "103"), "PR-2"));
    }

    @Test
    public void unknownTokenAnswer404IsHandledAsUnauthorized() {
        TestSupport.behindLicence("STALE TOKEN", "9000001403", "2");
        // Swaps the stored token for one the server never issued, so the first request on the
        // screen comes back as unauthorized.
        PPAPreference.getSharedInstance().setpreferenceString("kAccessToken", "not-issued");
        MyBasketActivity mine = Robolectric.buildActivity(MyBasketActivity.class).setup().get();
        AlertDialog dialog = answerDialog();
        assertEquals("UnAuthorized Access!", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog clears the stored token to an empty string and sends the user to
        // the login screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("", PPAPreference.getSharedInstance().getpreferenceString("kAccessToken"));
        assertEquals(LoginViewActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }
}
