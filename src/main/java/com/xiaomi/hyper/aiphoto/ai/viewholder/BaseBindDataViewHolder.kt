package com.xiaomi.hyper.aiphoto.ai.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses get the item untyped and must cast it. payloads may be null.
 */
abstract class BaseBindDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bindData(position: Int, item: Any?, payloads: Any?)
}
