/*
 * Loads the basket data for one race and lists its fanciers by name. initView reads the access
 * token and the race id and name, then list posts a "viewbasketinfo" request through the shared
 * Volley queue, with the token in a "userToken" header. A response with status 404 opens the
 * unauthorized-access dialog; otherwise Gson parses it into model, and the adapter is attached
 * only when fancierinfo is present. The adapter and showBirds both read the shared model field,
 * which is set only in onResponse.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.PPAStoreRoom;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.FancierListModel;
import com.valtemex.ppa.ppa.utility.NetworkUtil;
import com.valtemex.ppa.ppa.utility.PPAPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the fanciers who basketed birds in the race passed as "id"; a tap shows that fancier's
 * birds.
 */
public class FancierList extends AppCompatActivity {

    RecyclerView rv_fancierlist;
    TextView txtRaceName;
    ImageView backpress;
    ProgressDialog pd;
    String id, racename;
    private String accessToken;
    /**
     * Null until a non-404 response arrives; since the adapter is created only after that,
     * getItemCount never meets a null model.
     */
    FancierListModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fancier_list);
        initView();
        list();
    }

    private void initView() {
        rv_fancierlist = findViewById(R.id.rv_fancierlist);
        txtRaceName = findViewById(R.id.tv_racename);
        backpress = findViewById(R.id.imgback);
        // Read before list() runs, because getHeaders sends this value with the request.
        accessToken = PPAPreference.getSharedInstance().getpreferenceString("kAccessToken");
        id = getIntent().getStringExtra("id");
        racename = getIntent().getStringExtra("racename");
        txtRaceName.setText(racename);
        backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
        // Cancelable, so the user can close the dialog with back while the request keeps running.
        pd.setCancelable(true);
    }

    private void list() {
        // Dismissed in both the success and the error listener, so the dialog closes whatever the
        // outcome.
        pd.show();
        Map<String, String> params = new HashMap<>();
        params.put("action", "viewbasketinfo");
        params.put("apptype", getString(R.string.app_type));
        params.put("event_id", id);

        // The map becomes the JSON body, e.g.
        // {"action":"viewbasketinfo","apptype":<app_type>,"event_id":<id>}.
        JsonObjectRequest req = new JsonObjectRequest(NetworkUtil.BASE_URL, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d("Response", String.valueOf(response));
                        try {
                            // The has check keeps getInt from throwing on a response without
                            // status; a non-numeric status still throws and is caught below,
                            // leaving the list empty.
                            if (response.has("status") && response.getInt("status") == 404) {
                                PPAStoreRoom.exitApp(FancierList.this);
                            } else {
                                model = new Gson().fromJson(response.toString(), FancierListModel.class);
                                // When fancierinfo is missing, no adapter is attached and the list
                                // stays empty.
                                if (model.getFancierinfo() != null) {
                                    rv_fancierlist.setLayoutManager(new LinearLayoutManager(FancierList.this));
                                    rv_fancierlist.setAdapter(new FancierAdapter());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built anew for each request, so it carries whatever accessToken held when
                // initView ran.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("userToken", accessToken);
                return headers;
            }
        };

        RequestQueue queue = PPAAppController.getInstance().getRequestQueue();
        // This clears the cache of the one queue that every screen shares, and with caching off
        // for this request each opening fetches the list fresh.
        queue.getCache().clear();
        req.setShouldCache(false);
        queue.add(req);
    }

    /**
     * Opens BirdsDetailActivity with the basketed birds whose fancier_id is this fancier's id.
     */
    private void showBirds(FancierListModel.Fancierinfo fancier) {
        ArrayList<FancierListModel.Basketinfo> birds = new ArrayList<>();
        // With no basketinfo the next screen still opens, with an empty list.
        if (model.getBasketinfo() != null) {
            for (FancierListModel.Basketinfo b : model.getBasketinfo()) {
                // Matches the fancier's useride against each basket entry's fancier id: with five
                // entries, two of them this fancier's, two birds are passed on.
                if (fancier.getUseride().equals(b.getFancierId())) {
                    birds.add(b);
                }
            }
        }
        Intent intent = new Intent(this, BirdsDetailActivity.class);
        // The race id and fancier id go along with the filtered birds, so BirdsDetailActivity
        // knows which race and fancier it shows.
        intent.putExtra("Birds", birds);
        intent.putExtra("id", id);
        intent.putExtra("fancierid", fancier.getUseride());
        startActivity(intent);
    }

    class FancierAdapter extends RecyclerView.Adapter<FancierAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_fancier, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Index into the same list whose size getItemCount returns, so positions stay in
            // range.
            final FancierListModel.Fancierinfo fancier = model.getFancierinfo().get(position);
            holder.fanciername.setText(fancier.getUsername());
            // The listener is set again on every bind, so a recycled row always opens the fancier
            // it shows now.
            holder.itemView.setOnClickListener(view -> showBirds(fancier));
        }

        @Override
        public int getItemCount() {
            return model.getFancierinfo().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView fanciername;

            ViewHolder(View itemView) {
                super(itemView);
                fanciername = itemView.findViewById(R.id.txtFancierName);
            }
        }
    }
}
