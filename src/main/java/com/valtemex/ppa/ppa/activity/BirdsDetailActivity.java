/*
 * Shows one fancier's basket entries in a RecyclerView. The opening intent supplies id and
 * fancierid as strings and the entries as a serializable Birds list, which is shown directly with
 * an adapter that also receives id. filteredlist posts form fields built from the two ids and
 * rebuilds the adapter from the parsed FancierListModel reply.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.gson.Gson;
import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.adapter.BirdsDetailAdapter;
import com.valtemex.ppa.ppa.model.FancierListModel;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BirdsDetailActivity extends AppCompatActivity {
    ImageView back;
    RecyclerView birdsListRecyclerView;
    BirdsDetailAdapter mAdapter;
    Context mContext;
    /**
     * Starts empty. It is replaced by the Birds extra, which may be null when that key is absent.
     */
    List<FancierListModel.Basketinfo> fancierlist = new ArrayList<>();
    String id, fancierid;
    RequestQueue queue;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birds_detail);
        initView();
        setupView();
    }

    private void initView() {
        mContext = this;
        back = findViewById(R.id.imgback);
        birdsListRecyclerView = findViewById(R.id.birdListRv);
        queue = PPAAppController.getInstance().getRequestQueue();

        pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.setCancelable(true);

        Intent mIntent = getIntent();
        // Both ids remain null when their extras are missing; filteredlist would then send null
        // values.
        if (mIntent.hasExtra("id")) {
            id = mIntent.getStringExtra("id");
        }
        if (mIntent.hasExtra("fancierid")) {
            fancierid = mIntent.getStringExtra("fancierid");
        }
    }

    private void setupView() {
        try {
            if (getIntent().getExtras() != null) {
                // The cast is unchecked. If getSerializable or the cast throws, the exception is
                // caught and the list keeps its previous value.
                fancierlist = (List<FancierListModel.Basketinfo>) getIntent().getExtras().getSerializable("Birds");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a null or empty list no adapter or layout manager is set, so the list area stays
        // blank.
        if (fancierlist != null && fancierlist.size() != 0) {
            mAdapter = new BirdsDetailAdapter(BirdsDetailActivity.this, fancierlist, id);
            birdsListRecyclerView.setLayoutManager(new LinearLayoutManager(BirdsDetailActivity.this));
            birdsListRecyclerView.setAdapter(mAdapter);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts form fields with action viewbasketinfo, event_id from id and fancieride from
     * fancierid, and parses the string reply with Gson into FancierListModel.
     */
    private void filteredlist() {
        pd.show();
        StringRequest mRequest = new StringRequest(Request.Method.POST, NetworkUtil.BASE_URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.dismiss();
                Gson gson = new Gson();
                FancierListModel model = gson.fromJson(response, FancierListModel.class);

                // For a parsed model, a new adapter is built only when the basket list is
                // non-empty; otherwise the previous adapter is set again. The else branch only
                // refreshes the existing adapter.
                if (model != null) {
                    fancierlist = model.getBasketinfo();
                    if (fancierlist != null && fancierlist.size() != 0) {
                        mAdapter = new BirdsDetailAdapter(BirdsDetailActivity.this, fancierlist, id);
                    }
                    birdsListRecyclerView.setLayoutManager(new LinearLayoutManager(BirdsDetailActivity.this));
                    birdsListRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                Log.d("filterResponse", response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "viewbasketinfo");
                params.put("apptype", BirdsDetailActivity.this.getString(R.string.app_type));
                params.put("event_id", id);
                params.put("fancieride", fancierid);
                Log.e("Request", new JSONObject(params).toString());
                return params;
            }
        };
        queue.add(mRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
