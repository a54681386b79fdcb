/*
 * Lists races by name and date, with two actions on each row. Tapping the add icon opens OddUser
 * with the race id. Tapping the row layout opens FancierList with the race id and name. The list
 * comes in through the constructor and is read by position both when binding and when clicked.
 */
package com.valtemex.ppa.ppa.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.activity.FancierList;
import com.valtemex.ppa.ppa.activity.OddUser;
import com.valtemex.ppa.ppa.model.RacelistModel;

import java.util.ArrayList;

public class Race_List_Adapter extends RecyclerView.Adapter<Race_List_Adapter.ViewHolder> {
    Context mContext;
    /**
     * The empty list is replaced by the constructor argument. Because that parameter is a raw
     * ArrayList, its elements are only checked as RacelistModel.Racelist when read in
     * onBindViewHolder.
     */
    ArrayList<RacelistModel.Racelist> racelist = new ArrayList<>();

    public Race_List_Adapter(Context context, ArrayList racelist) {
        mContext = context;
        this.racelist = racelist;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.race_list_adapter, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        holder.racename.setText(racelist.get(position).getRaceName());
        holder.racedate.setText(racelist.get(position).getRaceDate());

        holder.addBird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both targets get the race id under the extra key "id"; FancierList also gets the
                // name under "racename".
                Intent oddUser = new Intent(mContext, OddUser.class);
                oddUser.putExtra("id", racelist.get(position).getRaceIde());
                notifyDataSetChanged();
                mContext.startActivity(oddUser);


            }
        });

        holder.relative_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id and name are read at click time from the position captured when the row
                // was bound.
                Intent fancierList = new Intent(mContext, FancierList.class);
                fancierList.putExtra("id", racelist.get(position).getRaceIde());
                fancierList.putExtra("racename", racelist.get(position).getRaceName());
                mContext.startActivity(fancierList);

            }
        });

    }


    @Override
    public int getItemCount() {
        return racelist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView racedate, racename;
        ImageView addBird;
        RelativeLayout relative_layout;

        public ViewHolder(View itemView) {
            super(itemView);
            racedate = itemView.findViewById(R.id.RaceDate);
            racename = itemView.findViewById(R.id.RaceName);
            addBird = itemView.findViewById(R.id.add_bird);
            relative_layout = itemView.findViewById(R.id.relative_layout);
        }
    }

}
