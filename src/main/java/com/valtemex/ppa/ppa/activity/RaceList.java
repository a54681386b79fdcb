/*
 * Fetches the list of races from the server and shows it in a RecyclerView, with the total count
 * above it. initView looks up the views, reads the stored access token and opens the progress
 * dialog; list() then posts the request. Its reply is mapped with Gson into RacelistModel and
 * handed to Race_List_Adapter. A reply with status 404 shows a dialog instead, which clears stored
 * preferences and opens the login screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.valtemex.ppa.ppa.adapter.Race_List_Adapter;
import com.valtemex.ppa.ppa.model.RacelistModel;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaceList extends AppCompatActivity {

    RecyclerView rv_racelist;

    /**
     * Holds the races from the last successful reply; each new reply replaces it.
     */
    ArrayList<RacelistModel.Racelist> racelist=new ArrayList<>();
    Race_List_Adapter mAdapter;
    RequestQueue queue;
    ProgressDialog pd;
    ImageView backpress;
    private String accessToken;
    TextView racecount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race_list);
        initView();
        list();
    }

    private void initView() {
        racecount= findViewById(R.id.racecount);
        rv_racelist= findViewById(R.id.rv_racelist);
        queue= PPAAppController.getInstance().getRequestQueue();
        pd= new ProgressDialog(this);
        backpress= findViewById(R.id.imgback);
        // Token sent as the userToken header by list().
        accessToken=PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pd.setMessage("Loading..");
        // Cancelable, so back can close the dialog while the list is loading.
        pd.setCancelable(true);
        pd.show();
    }

    /**
     * Posts action racelist together with apptype, taken from the app_type string resource, so the
     * request carries this build's app type.
     */
    private void list() {
        pd.show();
        Map<String, String> params = new HashMap<>();
        params.put("action", "racelist");
        params.put("apptype", getString(R.string.app_type));
        pd.show();

        JsonObjectRequest req = new JsonObjectRequest(NetworkUtil.BASE_URL, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d("Response", String.valueOf(response));
                        try {
                            // The reply is parsed again from its text. A status that is not a
                            // number throws here and is only logged, which leaves the list empty.
                            JSONObject obj=new JSONObject(String.valueOf(response));
                            if (obj.has("status")) {
                                int status = obj.getInt("status");
                                if (status == 404) {
                                    exitApp();
                                } else {
                                    raceList(response);
                                }
                            }else{
                                raceList(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Gson fills RacelistModel from the whole reply. The adapter gets its race
                    // list, and the count line shows the model's race count: a count of 12 gives
                    // Total Races = 12. The layout manager and adapter are set anew on each reply.
                    private void raceList(JSONObject response) {
                        Gson gson = new Gson();
                        RacelistModel resp = gson.fromJson(response.toString(),
                                RacelistModel.class);
                        racelist = resp.getRacelist();
                        mAdapter = new Race_List_Adapter(RaceList.this,resp.getRacelist());
                        rv_racelist.setLayoutManager(new LinearLayoutManager(RaceList.this));
                        rv_racelist.setAdapter(mAdapter);
                        racecount.setText("Total Races = "+resp.getRaceCount() );
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog closes and the list stays empty, with a message.
                pd.dismiss();
                Toast.makeText(RaceList.this, "Something went wrong, Try Again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Uses the token read in initView.
                headers.put("userToken",accessToken);
                return headers;
            }
        };

        // The cache cleared and caching off means each opening fetches the list again.
        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        queue.getCache().clear();
        req.setShouldCache(false);
        queue.add(req);
    }

    private void exitApp() {
        // The dialog cannot be cancelled; OK clears all stored preferences and starts the login
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("UnAuthorized Access!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        PPAPreference.getSharedInstance().clearPreference();
                        Intent i = new Intent(RaceList.this, LoginViewActivity.class);
                        startActivity(i);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
