/*
 * RecyclerView adapter base that holds a LayoutInflater only while attached to a RecyclerView. It
 * makes each bound item view send its clicks to this adapter's onClick, which does nothing until a
 * subclass overrides it.
 */
package com.xiaomi.hyper.aiphoto.ai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener {
    private LayoutInflater mInflater;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Context context = recyclerView.getContext();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mInflater = null;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setOnClickListener(this);
        // The tag stores the position at bind time, so an onClick override can read it back from
        // the clicked view to find the item.
        holder.itemView.setTag(position);
    }
}
