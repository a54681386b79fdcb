package com.valtemex.ppa.ppa.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valtemex.ppa.ppa.R;

import java.util.ArrayList;

/**
 * One row a log line. It shows the caller's own list, so the caller changes that list and then
 * calls notifyDataSetChanged.
 */
public class PPListAdapter extends ArrayAdapter<String> {

    public PPListAdapter(Context context, ArrayList<String> lines) {
        super(context, R.layout.item_list, lines);
    }
}
