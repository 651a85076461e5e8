/*
 * Shows a list in which the adapter tracks one selected position and each view holder draws itself
 * as selected or not from it. Holders are created with a click listener that routes a tap to
 * onItemClick, using the position recorded at the last bind. The adapter's onClick does the same
 * for views it was set on, finding the holder through the attached RecyclerView. A tap either goes
 * to the registered listener, which decides how to move the selection, or by default clears the
 * old item and selects the new one, each redrawn through notifyItemChanged.
 */
package com.xiaomi.hyper.aiphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list in which one item at a time is selected; the selection is kept by its
 * SingleChoiceRecyclerViewAdapter.
 */
public class SingleChoiceRecyclerView extends RecyclerView {
    public SingleChoiceRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SingleChoiceRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the selected position. A tap on an item asks the ItemSelectChangeListener, which
     * moves the selection itself (clearLastSelectedPostion, setSelectedItemPosition); without a
     * listener the tap selects the item.
     */
    public abstract static class SingleChoiceRecyclerViewAdapter<VH extends SingleChoiceRecyclerViewAdapter.SingleChoiceViewHolder>
            extends RecyclerView.Adapter<VH> implements View.OnClickListener {
        protected ItemSelectChangeListener mItemSelectChangeListener;
        /**
         * Starts at 0, so the first item is drawn selected until the selection changes;
         * NO_POSITION means nothing is selected.
         */
        private int mSelectedItemPosition = 0;
        private RecyclerView mRecyclerView;

        public abstract VH onCreateSingleChoiceViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindView(VH holder, int position);

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final VH holder = onCreateSingleChoiceViewHolder(parent, viewType);
            // Reads the holder's stored position at tap time, not at creation, so a recycled
            // holder reports the item it was last bound to.
            holder.setItemViewOnClickListener(v -> onItemClick(holder.getItemPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Selection state and position are set before onBindView, so the subclass sees both;
            // every bind refreshes them because holders are reused.
            holder.setSelect(position == mSelectedItemPosition);
            holder.setItemPosition(position);
            onBindView(holder, position);
        }

        public void setItemSelectChangeListener(ItemSelectChangeListener listener) {
            mItemSelectChangeListener = listener;
        }

        public ItemSelectChangeListener getItemSelectChangeListener() {
            return mItemSelectChangeListener;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            mRecyclerView = recyclerView;
        }

        /** A tap on an item view this adapter was set on as its click listener. */
        @Override
        public void onClick(View v) {
            // mRecyclerView is set only once the adapter is attached, so before that a tap is
            // ignored.
            ViewHolder holder = mRecyclerView == null ? null : mRecyclerView.findContainingViewHolder(v);
            if (holder instanceof SingleChoiceViewHolder) {
                onItemClick(((SingleChoiceViewHolder) holder).getItemPosition());
            }
        }

        public int getSelectedItemPosition() {
            return mSelectedItemPosition;
        }

        public void setSelectedItemPosition(int position) {
            mSelectedItemPosition = position;
            // NO_POSITION only stores the cleared state, since there is no item to redraw.
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
            }
        }

        /** Sets the selection without redrawing (before the list is shown). */
        public void setLastSelectedItemPosition(int position) {
            mSelectedItemPosition = position;
        }

        /** Unselects the selected item. */
        public void clearLastSelectedPostion() {
            // Redraws the old item so it loses its selected look; with nothing selected, only the
            // field changes.
            int last = mSelectedItemPosition;
            mSelectedItemPosition = RecyclerView.NO_POSITION;
            if (last != RecyclerView.NO_POSITION) {
                notifyItemChanged(last);
            }
        }

        private void onItemClick(int position) {
            // A holder that was never bound still holds NO_POSITION, and its tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // changed is passed to the listener even when it is false, so the listener also hears
            // taps on the selected item; without a listener such a tap does nothing. The
            // listener's boolean result is not used here.
            boolean changed = position != mSelectedItemPosition;
            if (mItemSelectChangeListener != null) {
                mItemSelectChangeListener.onItemSelect(this, position, changed);
            } else if (changed) {
                clearLastSelectedPostion();
                setSelectedItemPosition(position);
            }
        }

        public interface ItemSelectChangeListener {
            /** True when the selection was taken. */
            boolean onItemSelect(SingleChoiceRecyclerViewAdapter<?> adapter, int position, boolean isPositionChanged);
        }

        public abstract static class SingleChoiceViewHolder extends RecyclerView.ViewHolder {
            private int mItemPosition = RecyclerView.NO_POSITION;

            public SingleChoiceViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            public abstract void setSelect(boolean select);

            public void setItemPosition(int position) {
                mItemPosition = position;
            }

            public int getItemPosition() {
                return mItemPosition;
            }

            public void setItemViewOnClickListener(View.OnClickListener listener) {
                itemView.setOnClickListener(listener);
            }
        }
    }
}
