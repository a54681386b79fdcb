/*
 * Binds a list of FancierListModel.Basketinfo entries to item_birds_detail rows.
 * onCreateViewHolder inflates a row whose ViewHolder looks up the four text views once, and
 * onBindViewHolder fills them from the entry at that position. The list is held as given, so a
 * change to it shows only after the caller notifies the adapter.
 */
package com.valtemex.ppa.ppa.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.FancierListModel;

import java.util.List;

/**
 * One row per basketed bird of a fancier in the race: ring number, colour, gender and category.
 */
public class BirdsDetailAdapter extends RecyclerView.Adapter<BirdsDetailAdapter.ViewHolder> {
    List<FancierListModel.Basketinfo> birdslist;

    /**
     * The race id is taken for the caller's sake; the rows need only the list.
     */
    public BirdsDetailAdapter(Context context, List<FancierListModel.Basketinfo> birdslist, String id) {
        // The context is not stored either, so only the list is kept.
        this.birdslist = birdslist;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot set to false, because the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_birds_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.txtRingNo.setText(birdslist.get(position).getRingno());
        holder.txtColor.setText(birdslist.get(position).getColor());
        holder.txtGender.setText(birdslist.get(position).getGender());
        holder.txtBirdCategory.setText(birdslist.get(position).getBirdcategory());
    }

    @Override
    public int getItemCount() {
        return birdslist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtRingNo, txtColor, txtGender, txtBirdCategory;

        /**
         * The views are found once per row, so binding does not search the view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            txtRingNo = itemView.findViewById(R.id.txtRingNo);
            txtColor = itemView.findViewById(R.id.txtColor);
            txtGender = itemView.findViewById(R.id.txtGender);
            txtBirdCategory = itemView.findViewById(R.id.txtBirdCategory);
        }
    }
}
