/*
 * Lets a user pick a fancier and a bird category, build a list of bird rows (ring number, color,
 * gender) and send them to the server as one basket insert. On creation it reads the event id and
 * access token, then fetches basket info whose colors, categories and fanciers fill the color
 * spinners, the category spinner and the name suggestions. Picking a suggestion sets fancierNameId
 * and selectedName, which the add button checks before it inflates a new row into parentLayout.
 * Submit walks every row, stops at the first invalid one, and posts only when all rows passed.
 * Both requests use the app's shared Volley queue with a userToken header, and a status of 404 in
 * either reply opens the unauthorized dialog that clears preferences and starts login.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.MultipleBirds;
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

public class OddUser extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    ImageView Imgback;
    RequestQueue queue;
    AutoCompleteTextView fancierNameTxt;
    Spinner colors,birdCategorySpinner;
    TextView btnaddBird, submit;
    ImageView delete;
    ArrayAdapter<String>spinnerArrayAdapter;
    /**
     * birdRingNoEditTxt, colors, radioGroupview and delete are reassigned on each addFeild call,
     * so they refer to the views of the most recently added row only; validate reads each row's
     * own views instead.
     */
    EditText birdRingNoEditTxt;
    RadioGroup radioGroupview;
    LinearLayout parentLayout;
    RelativeLayout parentRelativeLayout;
    /**
     * selectedName is the fancier text captured when a suggestion was clicked, Eventid comes from
     * the "id" intent extra, and selectedtype holds the category label last shown in the spinner.
     */
    String selectedName,selectedRingNo,Eventid, selectedtype;
    private boolean isFromMyBasketing;
    private String accessToken;
    EditText innerTag;
    EditText outerTag;
    String selectedColor;
    String fancierNameId,birdCategoryId;
    /**
     * Filled once by basketinfo with the placeholder "<---Select One--->" first, then the server's
     * colors; every row's color adapter reads this same list.
     */
    ArrayList<String> birdColor = new ArrayList<>();
    ArrayList<String> birdInfo = new ArrayList<>();
    /**
     * fancierlist and fancierid are parallel lists: the name at index i belongs to the id at index
     * i.
     */
    ArrayList<String> fancierlist = new ArrayList<>();
    ArrayList<String> fancierid = new ArrayList<>();
    /**
     * Parallel to birdInfo, including the placeholder at index 0, so a spinner position indexes
     * both lists directly.
     */
    ArrayList<String> birdInfoId = new ArrayList<>();
    ProgressDialog pd;
    EditText remarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must run first because the later steps use the views it finds, and initalSetup
        // must run before getDetails because the request body needs Eventid.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odd_user);
        setupView();
        initalSetup();
        intiListener();
        getDetails();
    }

    private void initalSetup() {
        // Without the "id" extra, Eventid stays null and is sent as null in both requests.
        Intent intent = getIntent();
        if(intent.hasExtra("id")){
            Eventid = intent.getStringExtra("id");
        }
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
    }
    private void intiListener(){
        // Keeps the keyboard from opening on its own when the screen appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The listener set here on birdCategorySpinner is replaced by the one set below, since a
        // spinner keeps only one item-selected listener.
        fancierNameTxt.setOnItemSelectedListener(this);
        birdCategorySpinner.setOnItemSelectedListener(this);

        btnaddBird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fancierNameId is set only when a suggestion is picked from the dropdown, so the
                // text must still be the picked name.
                if(fancierNameTxt.getText().toString().isEmpty() || !fancierNameTxt.getText().toString().equals(selectedName)){
                    Toast.makeText(OddUser.this,"Add Fancier name",Toast.LENGTH_SHORT).show();
                }else if(birdCategorySpinner.getSelectedItem() == null || birdCategorySpinner.getSelectedItem().toString().trim().equals("<---Select One--->")) {
                    Toast.makeText(OddUser.this,"Please Add Your Bird Category",Toast.LENGTH_SHORT).show();

                }else{
                    addFeild(v);
                    // A row was just added, so the count is at least one and submit is shown.
                    if(parentLayout.getChildCount()!=0){
                        submit.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        fancierNameTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adp, View v,int position, long id) {
                // The list is searched for the clicked text; with duplicate names the first match
                // wins, so its id is the one used.
                String selectedIteml = (String)adp.getItemAtPosition(position);
                int posF = -1;
                for (int i = 0; i < fancierlist.size(); i++) {
                    if(fancierlist.get(i).equals(selectedIteml))
                    {
                        posF = i;
                        break;
                    }
                    System.out.println("Position sel "+posF);
                }
                // Picks fancierid at posF. If the text was not found, posF stays -1, nothing
                // matches, and fancierNameId and selectedName keep their old values.
                for (int l = 0; l < fancierid.size(); l++) {
                    if(posF==l) {
                        fancierNameId = fancierid.get(l);
                        selectedName = fancierNameTxt.getText().toString();
                        System.out.println("Position of userpos "+fancierNameId+"selec name"+selectedName);
                    }
                }
            }
        });


        birdCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedtype = birdCategorySpinner.getSelectedItem().toString();
                int categoryPosition = birdCategorySpinner.getSelectedItemPosition();
                // Before basketinfo fills the list it is empty and no id is read. Afterwards, with
                // categories A and B, birdInfoId is [placeholder, idA, idB], so picking B at
                // position 2 gives idB, while position 0 yields the placeholder text itself.
                if(birdInfoId.size() != 0) {
                    birdCategoryId = birdInfoId.get(categoryPosition);
                    Log.d("birdinfo", birdCategoryId);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        Imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupView() {
        Imgback = findViewById(R.id.imgback);
        fancierNameTxt = findViewById(R.id.fancier_name);
        // birdCategorySpinner is bound here before spinnerSize runs, because spinnerSize reads its
        // popup.
        birdCategorySpinner = findViewById(R.id.Bird_info);
        parentRelativeLayout = findViewById(R.id.parent_relative_layout);
        btnaddBird = findViewById(R.id.add_bird_button);
        parentLayout = findViewById(R.id.layParent);
        queue = PPAAppController.getInstance().getRequestQueue();
        submit = findViewById(R.id.txtSubmit);
        // The dialog cannot be cancelled by the user and is shown right away; the reply or error
        // of getDetails dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage("loading..");
        pd.setCancelable(false);
        pd.show();
        spinnerSize();

    }

    private void deletefeild(View v) {
        // v is the row's delete icon, so its parent is the inflated row root, which is what gets
        // removed from parentLayout; this needs the icon to be a direct child of that root.
        View parentRow = (View) v.getParent();
        parentLayout.removeView(parentRow);
        // Removing the last row hides submit again, matching the add button, which shows it once a
        // row exists.
        if(parentLayout.getChildCount()==0){
            submit.setVisibility(View.GONE);
        }

    }
    private void addFeild(View v) {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh copy of the bird row, so rows are independent and are told
        // apart only by their position in parentLayout.
        View rowView = vi.inflate(R.layout.adding_bird_feild, null);
        birdRingNoEditTxt = rowView.findViewById(R.id.ringno);
        colors = rowView.findViewById(R.id.colors);
        radioGroupview = rowView.findViewById(R.id.gender);
        delete= rowView.findViewById(R.id.delete_feild);
        // This listener is replaced at once by the one below; the last one set is the one that
        // stays.
        colors.setOnItemSelectedListener(this);
        colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records the color of whichever row's spinner fired last; validate reads each
                // spinner directly, not this field.
                selectedColor = colors.getSelectedItem().toString();
                System.out.println("select colore "+selectedColor);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        radioGroupview.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton selectedBtn = group.findViewById(checkedId);
                System.out.println("select gender"+selectedBtn.getText().toString());
            }
        });
        parentLayout.addView(rowView);
        // Each row gets its own adapter over the shared birdColor list, so every row starts on the
        // placeholder at index 0.
        spinnerArrayAdapter = new ArrayAdapter<String>(OddUser.this, android.R.layout.simple_spinner_item, birdColor);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colors.setAdapter(spinnerArrayAdapter);



        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               deletefeild(v);
            }
        });
        // Reassigned on every add; each assignment does the same thing, so the last one simply
        // wins.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    private void validate() {
        // Keys are ring numbers already accepted in this pass, which is used to reject a repeat.
        // The match is on exact text, so "12" and "12 " count as different.
        HashMap map = new HashMap();
        List<MultipleBirds.Bird> birdsList = new ArrayList< >();
        selectedRingNo = birdRingNoEditTxt.getText().toString();
        // Rows are checked in screen order and the loop breaks at the first problem, showing one
        // toast. With three rows where the second has no ring number, one bird is collected and
        // the loop stops.
        for(int i = 0; i < parentLayout.getChildCount(); i++){
            View view = parentLayout.getChildAt(i);
            EditText taxtRingNo = view.findViewById(R.id.ringno);
            Spinner spinner = view.findViewById(R.id.colors);
            RadioButton male = view.findViewById(R.id.male);
            RadioButton female = view.findViewById(R.id.female);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if(taxtRingNo.getText().toString().isEmpty()){
                Toast.makeText(OddUser.this,"Please enter ring number ",Toast.LENGTH_SHORT).show();
                break;
            }else if (map.containsKey(taxtRingNo.getText().toString())){
                Toast.makeText(OddUser.this,"Please enter unique ring number ",Toast.LENGTH_SHORT).show();
                break;
            }else if(spinner.getSelectedItem().toString().trim().contains("<---Select One--->")) {
                Toast.makeText(OddUser.this,"Please Select Bird Color",Toast.LENGTH_SHORT).show();
                break;
            }
            MultipleBirds multipleBirds = new MultipleBirds();
            MultipleBirds.Bird bird = multipleBirds.new Bird();
            bird.setRingno(taxtRingNo.getText().toString());
            // Any row where male is not checked is sent as female, including a row with neither
            // button checked.
            if(male.isChecked()) {
                bird.setGender(male.getText().toString());
            }else{
                bird.setGender(female.getText().toString());
            }
            bird.setColor(spinner.getSelectedItem().toString());
            birdsList.add(bird);
            String viewData = taxtRingNo.getText().toString();
            map.put(viewData, viewData);
        }
        // Only a pass with no break collects one bird per row. In the three-row example, 1 is not
        // 3, so nothing is sent.
        if(birdsList.size() == parentLayout.getChildCount()){
            AddData(birdsList);
        }
    }

    private void AddData(List<MultipleBirds.Bird> birdsList) {
        // Reuses the dialog from setupView; both response paths dismiss it.
        pd.show();
        String url = NetworkUtil.BASE_URL;
        JSONArray jsonBirdsArray = null;
        try {
            MultipleBirds multipleBirds = new MultipleBirds();
            multipleBirds.setBirds(birdsList);
            Gson gson = new Gson();
            // Gson writes the birds, then the text is parsed back so the array under "birds"
            // becomes a real JSONArray and nests as JSON in the body rather than as a string. If
            // parsing fails, the array stays null and is sent as null.
            String data = gson.toJson(multipleBirds, MultipleBirds.class);
            JSONObject json = new JSONObject(data);
            jsonBirdsArray = json.getJSONArray("birds");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // event_id and birdcategory are sent as they stand and may be null if no extra or category
        // was chosen. fancier_id is the picked suggestion's, which adding a bird requires.
        Map params = new HashMap<String, Object>();
        params.put("action", "insertbasket");
        params.put("apptype", getString(R.string.app_type));
        params.put("event_id", Eventid);
        params.put("birdcategory", birdCategoryId);
        params.put("fancier_id", fancierNameId);
        params.put("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey"));
        params.put("birds", jsonBirdsArray);
        Log.e("sending ", params.toString());
        // With a JSONObject body and no method given, Volley's JsonObjectRequest sends a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    // A numeric status of 404 means the session is not authorized. A status that
                    // is not numeric makes getInt throw, so the catch only logs it and neither
                    // branch runs.
                    if(response.has("status")){
                        int responseCode = response.getInt("status");
                        if(responseCode == 404){
                            exitApp();
                        } else{
                            insertBasket(response);
                        }
                    }else{
                        insertBasket(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void insertBasket(JSONObject response) {
                String status = "";
                String msg = "";
                try {
                    // If either key is missing, the catch leaves that value empty, so a reply
                    // without status falls to the failure toast below.
                    status = response.getString("status");
                    msg = response.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only status "1" counts as success; any other value shows the already-added toast
                // and keeps the rows for another try.
                if(status.equalsIgnoreCase("1")) {

                    // The server lists the duplicate ring numbers in msg, and the dialog shows
                    // that text, saying the other birds were still added.
                    if(msg.contains(" these ring numbers are already added")) {
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(OddUser.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(OddUser.this);
                        }
                        builder.setTitle("Bird Already Added")
                                .setMessage("Ring NO  " + msg+" Other than these Ring No's get added successfully")
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        // The rows and category are reset, but only the hint of the name field
                        // changes, so the typed name and fancierNameId stay for the next batch.
                        birdRingNoEditTxt.setText("");
                        fancierNameTxt.setHint("ex:Name");
                        submit.setVisibility(View.GONE);
                        birdCategorySpinner.setSelection(0);
                        parentLayout.removeAllViews();
                    }else {
                        Toast.makeText(OddUser.this, "Birds Successfully Added", Toast.LENGTH_SHORT).show();
                        birdRingNoEditTxt.setText("");
                        fancierNameTxt.setHint("ex:Name");
                        submit.setVisibility(View.GONE);
                        birdCategorySpinner.setSelection(0);
                        parentLayout.removeAllViews();
                    }
                }
                else {
                    Toast.makeText(OddUser.this,"Ring No already added",Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors leave the rows in place so the user can submit again.
                pd.dismiss();
                Toast.makeText(OddUser.this, "Something went wrong, Try Again", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token read in initalSetup goes in a userToken header rather than in the
                // body.
                Map params = new HashMap<String, String>();
                params.put("userToken", accessToken);
                return params;
            }
        };
        // The cache is cleared and caching is off, so every call goes to the server.
        RequestQueue mRequestQueue = PPAAppController.getInstance().getRequestQueue();
        mRequestQueue.getCache().clear();
        jsonObjectRequest.setShouldCache(false);
        mRequestQueue.add(jsonObjectRequest);
    }

    private void spinnerSize() {
        try {
            // Reflection reaches the spinner's private popup. It is a ListPopupWindow only in
            // dropdown mode; otherwise, or if the field is absent, the catch below leaves the
            // default height.
            java.lang.reflect.Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(birdCategorySpinner);
            // Set popupWindow height to 400px
            popupWindow.setHeight(400);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }
    }

    private void getDetails() {
        // The same dialog is shown twice during startup, by setupView and here, and a single
        // dismiss on reply or error hides it.
        pd.show();
        String url = NetworkUtil.BASE_URL;
        Map<String, String> param = new HashMap<>();
        param.put("action", "basketinfo");
        param.put("apptype", getString(R.string.app_type));
        // The reply supplies the colors, bird categories and fanciers offered for this event.
        param.put("event_id", Eventid);

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(param), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    // Same rule as the insert reply: 404 opens the unauthorized dialog, and any
                    // other status or none goes on to parse the data.
                    if(response.has("status")){
                        int responseCode = response.getInt("status");
                        if(responseCode == 404){
                            exitApp();
                        } else{
                            basketinfo(response);
                        }
                    }else{
                        basketinfo(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void basketinfo(JSONObject response) {
                Gson gson = new Gson();

                // Gson maps the whole reply onto the model; the loops below assume the color, bird
                // info and fancier lists are all present.
                oddUserModel oddUserModel = gson.fromJson(response.toString(), oddUserModel.class);
                // Entries are appended, never cleared, which holds as long as this runs once, from
                // onCreate.
                birdColor.add("<---Select One--->");
                for (int i=0;i<oddUserModel.getBirdcolor().size();i++){
                    birdColor.add(oddUserModel.getBirdcolor().get(i));
                }
                // The placeholder goes into both category lists so their indexes stay aligned with
                // spinner positions.
                birdInfo.add("<---Select One--->");
                birdInfoId.add("<---Select One--->");
                for (int j=0;j<oddUserModel.getBirdinfo().size();j++){
                    String value = String.valueOf(oddUserModel.getBirdinfo().get(j).getText());
                    birdInfo.add(value);
                    birdInfoId.add(oddUserModel.getBirdinfo().get(j).getValue());
                }

                for(int i=0;i<oddUserModel.getFancierinfo().size();i++){
                    fancierlist.add(oddUserModel.getFancierinfo().get(i).getUsername());
                    fancierid.add(oddUserModel.getFancierinfo().get(i).getUseride());
                }
                ArrayAdapter<String> Adapter = new ArrayAdapter<String>(OddUser.this, android.R.layout.simple_spinner_item, birdInfo);
                Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter selects position 0, the placeholder, which becomes the first
                // selectedtype.
                birdCategorySpinner.setAdapter(Adapter);
                selectedtype=birdCategorySpinner.getSelectedItem().toString();

                ArrayAdapter<String> adapterF = new ArrayAdapter<String>(OddUser.this, android.R.layout.select_dialog_item, fancierlist);
                // Suggestions appear after one typed character, matched against fancierlist.
                fancierNameTxt.setThreshold(1);
                fancierNameTxt.setAdapter(adapterF);

                Log.d("Response", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Log.d("Error.Response", error.toString());
                Toast.makeText(OddUser.this,"failed",
                        Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map params = new HashMap<String, String>();
                params.put("userToken", accessToken);
                return params;
            }
        };

        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        request.setShouldCache(false);
        queue.add(request);

    }

    //hide virtual keyboard
    public static void hideSoftKeyboard(Activity activity) {
        // Needs a view with focus in the activity, since the window token comes from
        // getCurrentFocus.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }
    //if user not authorized session will expired
    private void exitApp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("UnAuthorized Access!");
        // With cancelling off, only OK dismisses the dialog, and that button clears the stored
        // session and opens login.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PPAPreference.getSharedInstance().clearPreference();
                        Intent intent = new Intent(OddUser.this, LoginViewActivity.class);
                        startActivity(intent);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * These satisfy the listener interface the class implements; all spinners keep their own
     * listeners, so these bodies stay empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
