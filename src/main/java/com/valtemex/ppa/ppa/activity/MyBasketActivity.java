/*
 * Shows the signed-in fancier's basket entries and lets them start basketing more birds. onCreate
 * builds the views, wires the listeners and asks for the race list once, while onResume asks for
 * the basket each time. Every request goes through post, which shows a progress dialog, sends the
 * action to BASE_URL with the stored access token, and passes the JSON answer to a callback unless
 * the server answers status 404. The race answer is kept twice: as raw JSON in raceDetails, which
 * is forwarded to the next screen, and parsed in raceListWithCategory, which fillCategories reads.
 * The four name and id lists must stay aligned with the spinner positions.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.adapter.MyBasketAdapter;
import com.valtemex.ppa.ppa.model.MyBasketResponse;
import com.valtemex.ppa.ppa.model.RaceListWithCategoryDetaisl;
import com.valtemex.ppa.ppa.ppaInterface.PPAInterface;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own basketed birds with their approval state. An unapproved entry can be deleted
 * and a photo enlarged; a race and category picked here open IndividualAddBirdBasketActivity to
 * basket more birds.
 */
public class MyBasketActivity extends AppCompatActivity implements PPAInterface.ClickListeners {

    Context context;
    ImageView imgback;
    RecyclerView rvMyBasket;
    Spinner spinRace, spinCategory;
    TextView txtAddBird;
    MyBasketAdapter mAdapter;
    private String accessToken;
    /**
     * Stays "{}" until the race list arrives, so a tap on add-bird before then forwards an empty
     * JSON object.
     */
    String raceDetails = "{}";
    /**
     * Null until raceList parses its answer. fillCategories reads it only for positions above 0,
     * and the race spinner offers those only after that answer has added races.
     */
    RaceListWithCategoryDetaisl raceListWithCategory;
    // Index 0 of each list is the placeholder, so spinner positions index names and ids alike.
    ArrayList<String> raceNames = new ArrayList<>();
    ArrayList<String> raceIds = new ArrayList<>();
    ArrayList<String> categoryNames = new ArrayList<>();
    ArrayList<String> categoryIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_basket);
        initView();
        listeners();
        raceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on each resume, so birds added on the next screen show on return.
        myBasket();
    }

    private void initView() {
        context = this;
        imgback = findViewById(R.id.imgback);
        rvMyBasket = findViewById(R.id.rv_mybasket);
        spinRace = findViewById(R.id.spin_race);
        spinCategory = findViewById(R.id.spin_category);
        txtAddBird = findViewById(R.id.add_bird_button);
        // Read once here. getHeaders sends this value on every request, so a token stored later is
        // not used by this screen.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        mAdapter = new MyBasketAdapter(this, this);
        // Gives the adapter an empty list to show before the first basket answer arrives.
        mAdapter.setBirdDetail(new ArrayList<>());
        rvMyBasket.setLayoutManager(new LinearLayoutManager(this));
        rvMyBasket.setAdapter(mAdapter);
        raceNames.add("<---Select One--->");
        raceIds.add("<---Select One--->");
        setSpinner(spinRace, raceNames);
        // Leaves both spinners at position 0 with a placeholder in every list, so the list lookups
        // on an add-bird tap succeed before any race has loaded.
        fillCategories(0);
    }

    private void listeners() {
        imgback.setOnClickListener(view -> finish());
        spinRace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the category list for the newly picked race each time the race changes.
                fillCategories(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The next screen refuses the placeholder race or category itself.
        txtAddBird.setOnClickListener(view -> {
            int race = spinRace.getSelectedItemPosition();
            int category = spinCategory.getSelectedItemPosition();
            Intent intent = new Intent(context, IndividualAddBirdBasketActivity.class);
            intent.putExtra("RaceDetails", raceDetails);
            // The same position indexes the name and the id lists. Picking spinner position 2
            // sends raceNames.get(2) and raceIds.get(2), which are the server's second race.
            intent.putExtra("selectedRace", raceNames.get(race));
            intent.putExtra("selectedRaceId", raceIds.get(race));
            intent.putExtra("selectedCategory", categoryNames.get(category));
            intent.putExtra("selectedfullCategory", categoryNames.get(category));
            intent.putExtra("selectedCatergoryId", categoryIds.get(category));
            startActivity(intent);
        });
    }

    private void setSpinner(Spinner spinner, ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Fills the category spinner with the categories of the race at this spinner position;
     * position 0, the placeholder, leaves only the placeholder.
     */
    private void fillCategories(int racePosition) {
        categoryNames.clear();
        categoryIds.clear();
        categoryNames.add("<---Select One--->");
        categoryIds.add("<---Select One--->");
        if (racePosition > 0) {
            List<RaceListWithCategoryDetaisl.Racelist.RaceCategegory> categories =
                    raceListWithCategory.getRacelist().get(racePosition - 1).getRaceCategegory();
            // A race with no category list leaves the category spinner with only the placeholder.
            if (categories != null) {
                for (RaceListWithCategoryDetaisl.Racelist.RaceCategegory c : categories) {
                    categoryNames.add(c.getCategory());
                    categoryIds.add(c.getCategoryid());
                }
            }
        }
        setSpinner(spinCategory, categoryNames);
    }

    private void raceList() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "racelistwithcategory");
        params.put("apptype", getString(R.string.app_type));
        post(params, response -> {
            // Keeps the unparsed answer so it can be forwarded as the RaceDetails extra.
            raceDetails = response.toString();
            raceListWithCategory = new Gson().fromJson(raceDetails, RaceListWithCategoryDetaisl.class);
            // An answer without racelist leaves only the placeholder in the race spinner.
            if (raceListWithCategory.getRacelist() != null) {
                for (RaceListWithCategoryDetaisl.Racelist race : raceListWithCategory.getRacelist()) {
                    raceNames.add(race.getRacename());
                    raceIds.add(race.getRaceid());
                }
            }
            // A new adapter over the same list makes the spinner show the races just appended.
            setSpinner(spinRace, raceNames);
        });
    }

    private void myBasket() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "mybasket");
        params.put("apptype", getString(R.string.app_type));
        params.put("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey"));
        post(params, response -> {
            MyBasketResponse basket = new Gson().fromJson(response.toString(), MyBasketResponse.class);
            // When the answer has no birddetail array, the rows shown before are left in place.
            if (basket.getBirddetail() != null) {
                mAdapter.setBirdDetail(basket.getBirddetail());
            }
        });
    }

    @Override
    public void clickInterface(Object object, String type, int pos) {
        // The adapter reports taps by a type string, and this screen acts only on the delete tap.
        if (type.equals("isDeleteClicked")) {
            final MyBasketResponse.BirdDetail bird = (MyBasketResponse.BirdDetail) object;
            Map<String, String> params = new HashMap<>();
            params.put("action", "deletebasket");
            params.put("apptype", getString(R.string.app_type));
            // The entry is named by its entryid, together with the registered phone number.
            params.put("entryid", bird.getEntryid());
            params.put("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey"));
            post(params, response -> {
                // Shows the server's msg and then reloads the basket, so the list matches the
                // server after the delete.
                Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                myBasket();
            });
        }
    }

    @Override
    public void clickInterfaceImageEnlarge(Object object, String type, View view, int pos) {
        if (type.equals("expandImg")) {
            // adjustViewBounds keeps the photo's aspect ratio inside the dialog.
            ImageView large = new ImageView(context);
            large.setAdjustViewBounds(true);
            Dialog dialog = new Dialog(context);
            dialog.setContentView(large);
            // The ic_no_image placeholder shows while the photo loads.
            Glide.with(context)
                    .load(((MyBasketResponse.BirdDetail) object).getBirdimage())
                    .placeholder(R.drawable.ic_no_image)
                    .into(large);
            dialog.show();
        }
    }

    /**
     * Callback that post uses to hand a non-404 answer back to its caller.
     */
    interface Answer {
        void onAnswer(JSONObject response);
    }

    /**
     * Posts one action with the userToken header. A status of 404 opens the unauthorized dialog;
     * any other answer goes to the caller.
     */
    private void post(Map<String, String> params, final Answer answer) {
        // The progress dialog is shown before sending and closed in both the success and the error
        // listener.
        PPAStoreRoom.showProgress(context, getResources().getString(R.string.please_wait));
        JsonObjectRequest req = new JsonObjectRequest(NetworkUtil.BASE_URL, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        PPAStoreRoom.closeProgress();
                        Log.d("Response", String.valueOf(response));
                        try {
                            // When status is present but not a number, getInt throws
                            // JSONException. The exception is only printed, and neither the exit
                            // dialog nor the caller's callback runs.
                            if (response.has("status") && response.getInt("status") == 404) {
                                PPAStoreRoom.exitApp(context);
                            } else {
                                answer.onAnswer(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PPAStoreRoom.closeProgress();
                // The caller's callback does not run on a network error, so a failed delete or
                // reload leaves the list unchanged.
                Toast.makeText(context, "Something went wrong, Try Again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        // Clearing the shared cache and turning caching off for this request keeps a stored answer
        // from being served, so for example each resume reload reflects the server.
        queue.getCache().clear();
        req.setShouldCache(false);
        queue.add(req);
    }
}
