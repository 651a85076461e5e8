package com.xiaomi.hyper.aiphoto.ai.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses get the item as the adapter's item type T. payloads may be null.
 */
abstract class BaseBindDataViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bindData(position: Int, item: T, payloads: Any?)
}
