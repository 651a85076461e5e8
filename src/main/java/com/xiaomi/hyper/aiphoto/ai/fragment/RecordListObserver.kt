package com.xiaomi.hyper.aiphoto.ai.fragment

import android.view.View
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

internal class RecordListObserver(private val fragment: AiCreationRecordFragment) : (MutableList<AiImage>?) -> Unit {
    override fun invoke(list: MutableList<AiImage>?) {
        // A null list throws here; an empty list hides the title below.
        fragment.mCreationAdapter.updateList(list!!)
        fragment.mRecordTitle.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }
}
