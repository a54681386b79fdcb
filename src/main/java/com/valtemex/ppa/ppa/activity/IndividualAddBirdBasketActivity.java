/*
 * Lets the user enter a batch of birds (ring number, color, gender) for the race and category
 * passed in through the intent, then sends them to the server in one request. onCreate reads the
 * extras and stored preferences, binds the views, shows the race and category names, and starts a
 * "basketinfo" request that fills the color list. Each tap on the add button inflates one editable
 * row into parentLayout. Submit walks every row, checks it, and posts the rows as an
 * "insertbasket" JSON array. A numeric status of 404 in any of these responses, or in the race
 * details from the intent, hands control to PPAStoreRoom.exitApp.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.MultipleBirds;
import com.valtemex.ppa.ppa.model.RaceListWithCategoryDetaisl;
import com.valtemex.ppa.ppa.model.oddUserModel;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualAddBirdBasketActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
    TextView submit, txtracename, txtCategoryname, txtFancierName, txtAddBird;
    Context context;
    RadioGroup radioGroupview;
    LinearLayout parentLayout;
    ImageView delete, ivBack;
    EditText birdRingNoEditTxt;
    /**
     * All of these except selectedColor and selectedRingNo come from intent extras in initialData
     * and stay null when their extra is absent; selectedRace and selectedCategory are also tested
     * against the "<---Select One--->" placeholder.
     */
    String selectedColor, selectedRingNo, selectedRace, selectedCategory, selectedRaceId, selectedFullCategorydetails, selectedCategoryId;
    Spinner colors;
    private String accessToken;
    private String stUsername;
    RequestQueue mRequestQueue;
    RaceListWithCategoryDetaisl racedetails;
    /**
     * Filled by basketinfo with the placeholder at index 0, then the server's colors; every row's
     * spinner adapter wraps this same list, so a row added before the response arrives starts with
     * an adapter over a still-empty list.
     */
    ArrayList<String> birdColor = new ArrayList<>();
    /**
     * birdInfo and birdInfoId are parallel lists: the same index holds an entry's text and its
     * value, and both start with the placeholder.
     */
    ArrayList<String> birdInfo = new ArrayList<>();
    ArrayList<String> birdInfoId = new ArrayList<>();
    ArrayAdapter<String> spinnerArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_add_bird_basket);
        // Order matters: findId shows stUsername, getRaceDetails reads racedetails, and
        // getColorDetails sends selectedRaceId, all set by initialData.
        initialData();
        findId();
        listeners();
        getRaceDetails();
        getColorDetails();
    }

    private void listeners()
    {
        // A row can only be added once race and category are chosen; submit appears as soon as at
        // least one row exists.
        txtAddBird.setOnClickListener(view ->
        {
            if (validDetailsEntered())
            {
                autoPopulateData(view);
                if (parentLayout.getChildCount() != 0)
                {
                    submit.setVisibility(View.VISIBLE);
                }
            }
        });
        ivBack.setOnClickListener(view -> finish());
    }

    private boolean validDetailsEntered()
    {
        // Null, empty or the placeholder (ignoring case) all count as not chosen; race is checked
        // first, so only one toast shows at a time.
        if (TextUtils.isEmpty(selectedRace) || selectedRace.equalsIgnoreCase("<---Select One--->"))
        {
            Toast.makeText(context, "Please Select Race", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (TextUtils.isEmpty(selectedCategory) || selectedCategory.equalsIgnoreCase("<---Select One--->"))
        {
            Toast.makeText(context, "Please Select Category", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void autoPopulateData(View view)
    {
        // Inflating with a null parent means the row is built without parentLayout's layout
        // params, then attached by addView below.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adding_bird_feild, null);
        // These fields are overwritten on every add, so they always point at the newest row;
        // validate takes selectedRingNo from this newest row's field.
        birdRingNoEditTxt = rowView.findViewById(R.id.ringno);
        colors = rowView.findViewById(R.id.colors);
        radioGroupview = rowView.findViewById(R.id.gender);
        delete = rowView.findViewById(R.id.delete_feild);
        // Each row gets its own adapter, but all of them share the birdColor list.
        spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, birdColor);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colors.setAdapter(spinnerArrayAdapter);
        colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // selectedColor holds whichever row changed last; the request itself takes each
                // row's color from its own spinner in validate.
                selectedColor = colors.getSelectedItem().toString();
                System.out.println("select colore " + selectedColor);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        radioGroupview.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton rb = group.findViewById(checkedId);
                System.out.println("select gender" + rb.getText().toString());
            }
        });
        // Rows are appended at the bottom, and validate sends birds in this same child order.
        parentLayout.addView(rowView);

        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the delete icon's direct parent, so the icon must sit directly inside
                // the row's root view for the whole row to go.
                parentLayout.removeView((View) v.getParent());
                if (parentLayout.getChildCount() == 0)
                {
                    submit.setVisibility(View.GONE);
                }
            }
        });
        // Reassigned on every add; each assignment is the same, so only the latest one stays
        // active.
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validate();
            }
        });
    }

    /**
     * Walks the rows in order and stops at the first bad one with a toast. A ring number counts as
     * a duplicate if an earlier row already put it in items. Example: three rows where row 2
     * repeats row 1's ring number; the loop breaks at i = 1 with one bird collected, 1 != 3, so
     * nothing is sent.
     */
    private void validate()
    {
        Map<String, String> items = new HashMap<>();
        List<MultipleBirds.Bird> mBird = new ArrayList<>();
        selectedRingNo = birdRingNoEditTxt.getText().toString();
        for (int i = 0; i < parentLayout.getChildCount(); i++)
        {
            View child = parentLayout.getChildAt(i);
            EditText birdRingNo = child.findViewById(R.id.ringno);
            Spinner colors = child.findViewById(R.id.colors);
            RadioButton male = child.findViewById(R.id.male);
            RadioButton female = child.findViewById(R.id.female);
            // Replaces the row's listener with an empty one, so after the first submit attempt
            // that row no longer updates selectedColor.
            colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // The text is not trimmed, so spaces count as a ring number, and the duplicate check
            // is exact and case-sensitive.
            if (birdRingNo.getText().toString().isEmpty())
            {
                Toast.makeText(IndividualAddBirdBasketActivity.this, "Please enter ring number ", Toast.LENGTH_SHORT).show();
                break;
            }
            //ring number will be unique.
            else if (items.containsKey(birdRingNo.getText().toString()))
            {
                Toast.makeText(IndividualAddBirdBasketActivity.this, "Please enter unique ring number ", Toast.LENGTH_SHORT).show();
                break;
            }
            else if (colors.getSelectedItem() == null || colors.getSelectedItem().toString().trim().contains("<---Select One--->"))
            {
                Toast.makeText(IndividualAddBirdBasketActivity.this, "Please Select Bird Color", Toast.LENGTH_SHORT).show();
                break;
            }
            else
            {

                MultipleBirds m = new MultipleBirds();
                MultipleBirds.Bird b = m.new Bird();
                b.setRingno(birdRingNo.getText().toString());
                // Any row whose male button is not checked is sent as female, including a row with
                // no gender chosen.
                if (male.isChecked())
                {
                    b.setGender(male.getText().toString());
                }
                else
                {
                    b.setGender(female.getText().toString());
                }
                b.setColor(colors.getSelectedItem().toString());
                mBird.add(b);
                items.put(birdRingNo.getText().toString(), birdRingNo.getText().toString());
            }
        }

        // The counts match only when the loop ran to the end without a break, so a single bad row
        // blocks the whole batch.
        if (mBird.size() == parentLayout.getChildCount())
        {
            AddData(mBird);
        }
    }

    /**
     * Builds the insertbasket body. Gson serialises the birds through MultipleBirds, and the text
     * is re-parsed so "birds" goes in as a JSONArray nested in the body, not as a quoted string.
     * If parsing fails, jsonArray stays null.
     */
    private void AddData(final List<MultipleBirds.Bird> bird)
    {
        PPAStoreRoom.showProgress(context, getResources().getString(R.string.please_wait));
        String url = NetworkUtil.BASE_URL;
        Gson gson;
        JSONArray jsonArray = null;
        try
        {
            MultipleBirds m = new MultipleBirds();
            m.setBirds(bird);
            gson = new Gson();
            String birds = gson.toJson(m, MultipleBirds.class);
            JSONObject obj = new JSONObject(birds);
            // Relies on Gson writing the bird list under the key "birds".
            jsonArray = obj.getJSONArray("birds");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "insertbasket");
        params.put("apptype", getString(R.string.app_type));
        params.put("birds", jsonArray);
        params.put("event_id", selectedRaceId);
        params.put("birdcategory", selectedFullCategorydetails);
        params.put("birdcategoryid", selectedCategoryId);
        params.put("fancier_id", "");
        params.put("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey"));
        Log.e("params ", params.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url
                , new JSONObject(params), new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The progress dialog opened at the start of AddData is closed before the response
                // is examined.
                PPAStoreRoom.closeProgress();
                try
                {
                    if (response.has("status"))
                    {
                        // getInt throws if status is not numeric; the catch below only logs it, so
                        // insertBasket is skipped and no message is shown.
                        if (response.getInt("status") == 404)
                        {
                            PPAStoreRoom.exitApp(context);
                        }
                        else
                        {
                            insertBasket(response);
                        }
                    }
                    else
                    {
                        insertBasket(response);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Reads status as a string, and only "1" counts as success. A missing key leaves its
            // value empty: no status gives the "Ring No already added" toast, while a status of
            // "1" with no msg still takes the success branch.
            private void insertBasket(JSONObject response)
            {
                String status = "";
                String message = "";
                try
                {
                    status = response.getString("status");
                    message = response.getString("msg");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (status.equalsIgnoreCase("1"))
                {
                    // This message marks a partial success: the server's text names the ring
                    // numbers it refused. The dialog shows them, and the form is cleared as on
                    // full success.
                    if (message.contains(" these ring numbers are already added"))
                    {
                        AlertDialog.Builder alertBox;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alertBox = new AlertDialog.Builder(IndividualAddBirdBasketActivity.this.context, android.R.style.Theme_Material_Dialog_Alert);
                        else
                            alertBox = new AlertDialog.Builder(IndividualAddBirdBasketActivity.this.context);
                        alertBox.setTitle("Bird Already Added")
                                .setMessage("Ring NO  " + message + " Other than these Ring No's get added successfully")
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        // Resets the form by clearing the newest row's field, hiding submit and
                        // removing every row; race and category stay selected for the next batch.
                        birdRingNoEditTxt.setText("");
                        submit.setVisibility(View.GONE);
                        parentLayout.removeAllViews();

                    }
                    else
                    {
                        Toast.makeText(IndividualAddBirdBasketActivity.this.context, "Birds Successfully Added", Toast.LENGTH_SHORT).show();
                        birdRingNoEditTxt.setText("");
                        submit.setVisibility(View.GONE);
                        parentLayout.removeAllViews();
                    }

                }
                else
                {
                    // The rows are kept, so the user can correct them and submit again.
                    Toast.makeText(IndividualAddBirdBasketActivity.this.context, "Ring No already added", Toast.LENGTH_SHORT).show();
                }
            }


        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                PPAStoreRoom.closeProgress();
                // The rows are kept here too, so the same batch can be resent.
                Toast.makeText(IndividualAddBirdBasketActivity.this.context, "Something went wrong, Try Again", Toast.LENGTH_LONG).show();
            }
        })
        {
            //ADD AUTHKEY IN HEADER
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                // The token was read once in initialData; every request in this class sends it
                // under the userToken header.
                headers.put("userToken", accessToken);
                return headers;
            }
        };
        // The app's one queue; its cache is cleared and caching turned off, so the response is
        // always fetched from the server.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }


    /**
     * Makes no request: it checks the race details parsed from the intent, so it needs the
     * "RaceDetails" extra to have set racedetails. The null check on the boxed status avoids
     * unboxing null before comparing with 404.
     */
    private void getRaceDetails()
    {
        //checking is this account deactive
        if (racedetails.getStatus() != null && racedetails.getStatus() == 404)
        {
            PPAStoreRoom.exitApp(context);
        }
        else
        {
            txtracename.setText(selectedRace);
            txtCategoryname.setText(selectedCategory);
        }


    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {

    }

    public void onNothingSelected(AdapterView<?> parent)
    {
    }


    /**
     * Each extra is optional and read only when present. The keys must match exactly what the
     * starting activity writes, spelling included.
     */
    private void initialData()
    {
        context = this;
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        stUsername = PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredUsernameKey");
        mRequestQueue = PPAAppController.getInstance().getRequestQueue();
        mRequestQueue.getCache().clear();
        // getExtras returns null only when there are no extras, and then every hasExtra below is
        // false, so bundle is never used while null.
        Bundle bundle = getIntent().getExtras();
        if (getIntent().hasExtra("RaceDetails"))
        {
            String racedetails = bundle.getString("RaceDetails");
            Gson gson = new Gson();
            this.racedetails = gson.fromJson(racedetails, RaceListWithCategoryDetaisl.class);
        }
        if (getIntent().hasExtra("selectedRace"))
        {
            selectedRace = bundle.getString("selectedRace");
        }
        if (getIntent().hasExtra("selectedCategory"))
        {
            selectedCategory = bundle.getString("selectedCategory");
        }
        if (getIntent().hasExtra("selectedCatergoryId"))
        {
            selectedCategoryId = bundle.getString("selectedCatergoryId");
        }
        if (getIntent().hasExtra("selectedRaceId"))
        {
            selectedRaceId = bundle.getString("selectedRaceId");
        }
        if (getIntent().hasExtra("selectedfullCategory"))
        {
            selectedFullCategorydetails = bundle.getString("selectedfullCategory");
        }
    }

    private void findId()
    {
        ivBack = findViewById(R.id.imgback);
        txtFancierName = findViewById(R.id.tv_FancierName);
        submit = findViewById(R.id.txtSubmit);
        txtracename = findViewById(R.id.tv_racename);
        txtCategoryname = findViewById(R.id.tv_categoryname);
        txtAddBird = findViewById(R.id.add_bird_button);
        // stUsername must already be set by initialData when this runs.
        txtFancierName.setText(stUsername);
        parentLayout = findViewById(R.id.layParent);
    }

    /**
     * Requests the color and info lists for selectedRaceId. The lists are appended to, never
     * cleared, so this relies on running only once for each activity instance.
     */
    private void getColorDetails()
    {

        PPAStoreRoom.showProgress(context, getResources().getString(R.string.please_wait));
        String url = NetworkUtil.BASE_URL;
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "basketinfo");
        params.put("apptype", getString(R.string.app_type));
        params.put("event_id", selectedRaceId);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                new JSONObject(params), new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                PPAStoreRoom.closeProgress();
                try
                {
                    if (response.has("status"))
                    {
                        if (response.getInt("status") == 404)
                        {
                            PPAStoreRoom.exitApp(context);
                        }
                        else
                        {
                            basketinfo(response);
                        }
                    }
                    else
                    {
                        basketinfo(response);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            private void basketinfo(JSONObject response)
            {
                Gson gson = new Gson();
                // Assumes the response carries both a color list and an info list; a missing one
                // makes the loops below throw.
                oddUserModel landingData = gson.fromJson(response.toString(), oddUserModel.class);
                // The placeholder at index 0 is the spinner's default, and validate rejects any
                // row that still shows it.
                birdColor.add("<---Select One--->");
                for (int i = 0; i < landingData.getBirdcolor().size(); i++)
                {
                    birdColor.add(landingData.getBirdcolor().get(i));
                }
                birdInfo.add("<---Select One--->");
                birdInfoId.add("<---Select One--->");
                for (int i = 0; i < landingData.getBirdinfo().size(); i++)
                {
                    birdInfo.add(String.valueOf(landingData.getBirdinfo().get(i).getText()));
                    birdInfoId.add(landingData.getBirdinfo().get(i).getValue());
                }

                Log.d("Response", response.toString());
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                PPAStoreRoom.closeProgress();
                Log.d("Error.Response", error.toString());
                // The color list stays empty, so each row's spinner has nothing selected and
                // submit stops at "Please Select Bird Color".
                Toast.makeText(IndividualAddBirdBasketActivity.this.context, "Color list failed", Toast.LENGTH_SHORT).show();
            }
        })
        {
            //ADD AUTHKEY IN HEADER
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }


}
