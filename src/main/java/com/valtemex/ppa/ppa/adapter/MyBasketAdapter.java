/*
 * Shows basket entries for birds in a RecyclerView, with one row per MyBasketResponse.BirdDetail.
 * The host builds the adapter with a context and a PPAInterface.ClickListeners, then supplies the
 * data through setBirdDetail, which replaces the list and redraws every row. onBindViewHolder
 * fills the text fields and hides the distance, velocity and time-taken rows when their text is
 * empty. It also colours an approval label from the basket status and loads the bird photo with
 * Glide. Taps on the delete icon and on the photo go back to the listener with a string tag naming
 * the action.
 */
package com.valtemex.ppa.ppa.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.model.MyBasketResponse;
import com.valtemex.ppa.ppa.ppaInterface.PPAInterface;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MyBasketAdapter extends RecyclerView.Adapter<MyBasketAdapter.ViewHolder> {
    Context context;
    /**
     * Stays null until setBirdDetail is called, and getItemCount and onBindViewHolder read it
     * without a check, so the list must be set before the RecyclerView asks for items.
     */
    List<MyBasketResponse.BirdDetail> birdDetail;
    /**
     * Receives both row actions; the listener tells them apart by the tags "isDeleteClicked" and
     * "expandImg".
     */
    PPAInterface.ClickListeners clickListener;

    public MyBasketAdapter(Context context, PPAInterface.ClickListeners clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout params from the row XML are kept.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mybasket, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.txtBirdCategory.setText(birdDetail.get(position).getCategory());
        holder.txtRingNo.setText(birdDetail.get(position).getRingNo());
        holder.txtGender.setText(birdDetail.get(position).getGender());
        holder.txtColor.setText(birdDetail.get(position).getColor());
        // TextUtils.isEmpty treats null and "" alike, so a missing value and an empty one both
        // hide the whole row. Every branch sets visibility explicitly because holders are
        // recycled: without that, a row hidden for one bird would stay hidden for the next.
        if (!TextUtils.isEmpty(birdDetail.get(position).getRaceDistance())) {
            holder.lay_distance.setVisibility(View.VISIBLE);
            holder.txtraceDistance.setText(birdDetail.get(position).getRaceDistance());
        } else {
            holder.lay_distance.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(birdDetail.get(position).getVelocity())) {
            holder.lay_velocity.setVisibility(View.VISIBLE);
            holder.txtvelocity.setText(birdDetail.get(position).getVelocity());
        } else {
            holder.lay_velocity.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(birdDetail.get(position).getTimeTaken())) {
            holder.lay_timetaken.setVisibility(View.VISIBLE);
            holder.txttimetaken.setText(birdDetail.get(position).getTimeTaken());
        } else {
            holder.lay_timetaken.setVisibility(View.GONE);
        }

        // Only status 1 counts as approved and hides delete. Any other value shows red NOT
        // APPROVED with delete visible; for example, status 1 gives green APPROVED, while status 0
        // or 2 gives red with the delete icon.
        if (birdDetail.get(position).getBasketStatus() == 1) {
            holder.txtloftstatus.setText("APPROVED");
            holder.txtloftstatus.setTextColor(context.getResources().getColor(R.color.green));
            holder.imgdelete.setVisibility(View.GONE);
        } else {
            holder.txtloftstatus.setText("NOT APPROVED");
            holder.txtloftstatus.setTextColor(context.getResources().getColor(R.color.red));
            holder.imgdelete.setVisibility(View.VISIBLE);
        }
        // Listeners are set again on every bind, so a recycled holder reports the item it now
        // shows, together with the bound position.
        holder.imgdelete.setOnClickListener(view -> clickListener.clickInterface(birdDetail.get(position), "isDeleteClicked", position));
        // The tapped ImageView is passed along with the item and position, so the listener has the
        // view itself.
        holder.imgBirdPhoto.setOnClickListener(view -> clickListener.clickInterfaceImageEnlarge(birdDetail.get(position), "expandImg", holder.imgBirdPhoto, position));
        // Draws the image with rounded corners (radius 40, margin 3), a cross-fade, and a
        // half-size thumbnail shown first, with ic_no_image while loading. Both callbacks hide the
        // spinner, whether the load succeeds or fails. Both return false so that Glide still sets
        // the resource or error drawable on the target itself.
        Glide.with(context)
                .load(birdDetail.get(position).getBirdimage())
                .bitmapTransform(new RoundedCornersTransformation(context, 40, 3))
                .crossFade()

                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.progress_circular.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.progress_circular.setVisibility(View.GONE);
                        return false;
                    }
                })

                .thumbnail(0.5f)
                .placeholder(R.drawable.ic_no_image)
                .into(holder.imgBirdPhoto);

    }

    @Override
    public int getItemCount() {
        return birdDetail.size();
    }

    /**
     * Stores the given list reference as is and calls notifyDataSetChanged, so every visible row
     * is rebound, with no per-item change animations.
     */
    public void setBirdDetail(List<MyBasketResponse.BirdDetail> birdDetail) {
        this.birdDetail = birdDetail;
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row, so that binding does no findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgBirdPhoto, imgdelete;

        TextView txtBirdCategory, txtRingNo, txtGender, txtColor, txtloftstatus, txtvelocity
                , txttimetaken, txtraceDistance;
        LinearLayout lay_distance, lay_timetaken, lay_velocity;
        ProgressBar progress_circular;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            findview(itemView);
        }

        private void findview(View itemView) {
            imgBirdPhoto = itemView.findViewById(R.id.iv_birdPhoto);
            imgdelete = itemView.findViewById(R.id.img_delete);
            txtBirdCategory = itemView.findViewById(R.id.txtBirdCategory);
            txtRingNo = itemView.findViewById(R.id.txtRingNo);
            txtGender = itemView.findViewById(R.id.txtGender);
            txtColor = itemView.findViewById(R.id.txtColor);
            txtloftstatus = itemView.findViewById(R.id.txtloftstatus);
            txtvelocity = itemView.findViewById(R.id.txtvelocity);
            txttimetaken = itemView.findViewById(R.id.txttimetaken);
            txtraceDistance = itemView.findViewById(R.id.txtraceDistance);
            lay_distance = itemView.findViewById(R.id.lay_distance);
            lay_timetaken = itemView.findViewById(R.id.lay_timetaken);
            lay_velocity = itemView.findViewById(R.id.lay_velocity);
            progress_circular = itemView.findViewById(R.id.progress_circular);
        }
    }
}
