/*
 * Activity screen for registering a pigeon. On creation it shows a blocking progress dialog and
 * sends a GET request for the colour and bird-type choices, with the stored token in a userToken
 * header. The reply fills two spinners whose display lists run in parallel with id lists, and the
 * spinner listeners turn the chosen position into an id. Submit checks the ring number, type,
 * colour and gender, then posts them as a JSON body; on reply it shows a toast and resets the
 * form. A body status of 404 in either reply opens a dialog that clears preferences and starts the
 * login screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.FormModal;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPegion extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    EditText ringid;
    Spinner birdcolor, birdtype;
    RadioGroup radioGroup;
    TextView submit;
    RadioButton radioButton, buttonMale, buttonFemale;
    /**
     * colorslist/colorlistid and types/typesid are filled in step, so index i of a display list
     * and index i of its id list describe the same entry; the spinner position indexes the id list
     * directly.
     */
    ArrayList<String> colorslist = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    ArrayList<String> colorlistid = new ArrayList<>();
    ArrayList<String> typesid = new ArrayList<>();
    ImageView backicon;
    private Gson gson;
    SharedPreferences sharedPreferences;
    String accessToken,Phone;
    /**
     * SelecetedBirdColor and selectedBirdType hold ids (or the placeholder), and those are what
     * addPegion sends; selectedColor and selectedtype only keep the displayed text at the moment
     * the adapters are attached.
     */
    String selectedtype, selectedBirdType, selectedColor, SelecetedBirdColor, ringno, selectedSex;
    RequestQueue queue;
    ProgressDialog pd;
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pegion);
        // initView must run first: it takes the queue, reads the token and shows the progress
        // dialog that colorandType's listeners dismiss.
        initView();
        colorandType();
        setupView();
    }

    private void setupView() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ringno = ringid.getText().toString();
                // genderSelect runs before validation so that selectedSex is never null in the
                // check below; it is empty when neither radio button is checked.
                genderSelect();
                if (ringid.getText().toString().isEmpty()) {
                    Toast.makeText(AddPegion.this, "Please enter ring number ", Toast.LENGTH_SHORT).show();
                } else if (selectedBirdType == null || selectedBirdType.contains("<---Select One--->")) {
                    Toast.makeText(AddPegion.this, "Please Select Bird Type", Toast.LENGTH_SHORT).show();
                } else if (SelecetedBirdColor == null || SelecetedBirdColor.contains("<---Select One--->")) {
                    Toast.makeText(AddPegion.this, "Please Select Bird Color", Toast.LENGTH_SHORT).show();
                } else if (selectedSex.isEmpty()) {
                    Toast.makeText(AddPegion.this, "Please Select Gender", Toast.LENGTH_SHORT).show();
                } else {
                    addPegion();
                }
            }
        });

        birdcolor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is only attached after colorlistid is filled, so any position
                // reported here has a matching id; position 0 yields the placeholder, which submit
                // rejects.
                int spinnerposition = birdcolor.getSelectedItemPosition();

                SelecetedBirdColor = colorlistid.get(spinnerposition);
                Log.d("birdcolor", SelecetedBirdColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        birdtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int spinnerposition = birdtype.getSelectedItemPosition();
                // The lookup is skipped while typesid is still empty, so selectedBirdType keeps
                // its previous value (null at first).
                if (typesid.size() != 0) {
                    selectedBirdType = typesid.get(spinnerposition);
                    Log.d("birdid", selectedBirdType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            // Reflection on the Spinner's private mPopup caps the colour dropdown at 700 pixels.
            // When the spinner uses a dialog popup the cast fails, and that exception, like a
            // missing field, is caught so the spinner keeps its default height.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(birdcolor);

            // Set popupWindow height
            popupWindow.setHeight(700);
        }
        // Ignore if the popup cannot be accessed
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
        }

        // Same reflection for the type spinner, capped at 500 pixels.
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(birdtype);

            // Set popupWindow height
            popupWindow.setHeight(500);
        }
        // Ignore if the popup cannot be accessed
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
        }

        backicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The spinners use their own anonymous listeners from setupView, so these interface methods
     * stay empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void initView() {
        ringid = findViewById(R.id.ringid);
        birdcolor = findViewById(R.id.birdcolor);
        radioGroup = findViewById(R.id.radioGroup);
        submit = findViewById(R.id.submit);
        buttonFemale = findViewById(R.id.buttonfemale);
        buttonMale = findViewById(R.id.buttonmale);
        backicon = findViewById(R.id.imgback);
        queue = PPAAppController.getInstance().getRequestQueue();
        birdtype = findViewById(R.id.birdtype);
        // The token is read once here and sent as the userToken header by both the form request
        // and the submit request.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        sharedPreferences = this.getSharedPreferences("kRegsiteredPhonenoKey", Context.MODE_PRIVATE);
        Phone = sharedPreferences.getString("phonenumber", "");

        // The dialog cannot be cancelled by the user. It stays up until the form response or error
        // listener dismisses it, and addPegion shows it again for the submit.
        pd = new ProgressDialog(this);
        pd.setMessage("loading..");
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * The gender sent to the server is the label text of whichever radio button is checked, male
     * tested first.
     */
    private void genderSelect() {
        if (buttonMale.isChecked()) {
            selectedSex = buttonMale.getText().toString();
        } else if (buttonFemale.isChecked()) {
            selectedSex = buttonFemale.getText().toString();
        } else
            selectedSex = "";
        Log.d("selctedsex", selectedSex);
    }

    private void colorandType() {
        JsonObjectRequest formRequest = new JsonObjectRequest(Request.Method.GET, NetworkUtil.FORM_URL, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                gson = new Gson();

                // A placeholder goes in at index 0 of all four lists before parsing, so spinner
                // position 0 maps to the placeholder id in both id lists, which the submit checks
                // reject. Each successful response appends again; with one request per onCreate
                // this happens once.
                colorslist.add("<---Select One--->");
                types.add("<---Select One--->");
                colorlistid.add("<---Select One--->");
                typesid.add("<---Select One--->");

                try {
                    // The status field is optional: without it the body is parsed directly. A
                    // value of 404 leads to exitApp, with the spinners left empty, and any other
                    // value is parsed as form data.
                    if (response.has("status")) {
                        int status = response.getInt("status");
                        if (status == 404) {
                            exitApp();
                        } else
                            getspinneritems(response);
                    } else
                        getspinneritems(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Copies name and id for each colour, then for each bird type, appending them as pairs
            // so positions stay aligned with the leading placeholder. It then attaches the
            // adapters, which starts the selection listeners.
            private void getspinneritems(JSONObject response) {
                FormModal model = gson.fromJson(response.toString(), FormModal.class);
                for (int i = 0; i < model.getColor().size(); i++) {
                    colorslist.add(model.getColor().get(i).getName());
                    colorlistid.add(model.getColor().get(i).getIde());
                }

                for (int i = 0; i < model.getBirdtype().size(); i++) {
                    types.add(model.getBirdtype().get(i).getName());
                    typesid.add(model.getBirdtype().get(i).getIde());
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        AddPegion.this, android.R.layout.simple_spinner_item, colorslist);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching data adapter to spinner
                birdcolor.setAdapter(dataAdapter);
                // Read right after setAdapter, this is the item at position 0, i.e. the
                // placeholder text.
                selectedColor = birdcolor.getSelectedItem().toString();

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        AddPegion.this, android.R.layout.simple_spinner_item, types);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                birdtype.setAdapter(arrayAdapter);
                selectedtype = birdtype.getSelectedItem().toString();
                Log.d("Response", response.toString());

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure no adapter is attached, so both ids stay null and any later submit
                // stops at the bird type check.
                pd.dismiss();
                Log.d("Error.Response", error.toString());
                Toast.makeText(AddPegion.this, "failed", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userToken", accessToken);
                return params;
            }
        };
        queue.add(formRequest);
    }

    private void addPegion() {
        // The same progress dialog is reused and dismissed by either listener below.
        pd.show();
        String url = NetworkUtil.BASE_URL;
        // Keys and values are wrapped into a JSONObject, so the server receives a JSON body, not
        // form fields; colour and bird type are sent as ids.
        Map<String, String> params = new HashMap<>();
        params.put("action", "addpiegeon");
        params.put("apptype", getString(R.string.app_type));
        params.put("bird_type", selectedBirdType);
        params.put("ringno", ringno);
        params.put("color", SelecetedBirdColor);
        // The phone number comes from PPAPreference under kRegsiteredPhonenoKey, not from the
        // Phone field read in initView.
        params.put("phone_no", PPAPreference.getSharedInstance().getpreferenceString("kRegsiteredPhonenoKey").toUpperCase());
        params.put("gender", selectedSex);

        JsonObjectRequest postRequest = new JsonObjectRequest(url, new JSONObject(params),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        try {
                            if (response.has("status")) {
                                // Mirrors the form response: a body status of 404 forces re-login,
                                // and everything else, including a missing status, counts as
                                // handled.
                                int status = response.getInt("status");
                                if (status == 404) {
                                    exitApp();
                                } else
                                    submitPegion(response);
                            } else
                                submitPegion(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    private void submitPegion(JSONObject response) {

                        // Status 2 means the ring number is already stored.
                        if (response.optInt("status") == 2)
                            Toast.makeText(AddPegion.this, "Pegion already added", Toast.LENGTH_SHORT).show();
                        else Toast.makeText(AddPegion.this, "Pegion Added Successfully", Toast.LENGTH_SHORT).show();

                        // Clearing the form lets the next pigeon be entered: setSelection(0) moves
                        // both spinners back to the placeholder, whose listeners restore the
                        // placeholder ids. clearCheck empties the gender, so every field must be
                        // chosen again.
                        ringid.setText("");
                        radioGroup.clearCheck();
                        birdtype.setSelection(0);
                        birdcolor.setSelection(0);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(AddPegion.this, "Something went wrong, Try Again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userToken", accessToken);
                return params;
            }
        };


        // The cache cleared and caching disabled, so a repeated submit always reaches the server.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        postRequest.setShouldCache(false);
        queue.add(postRequest);
    }

    /**
     * The dialog cannot be dismissed except by OK, which clears every stored preference, including
     * the token, and starts LoginViewActivity; this activity itself is not finished.
     */
    private void exitApp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddPegion.this);
        alertDialogBuilder.setMessage("UnAuthorized Access!").setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PPAPreference.getSharedInstance().clearPreference();
                                Intent i = new Intent(AddPegion.this, LoginViewActivity.class);
                                startActivity(i);
                            }
                        }
                );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
