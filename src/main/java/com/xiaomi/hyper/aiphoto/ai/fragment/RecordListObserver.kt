/*
 * Pushes each creation list into the record adapter and shows the record title only when that list
 * has entries.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.view.View
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Creation

internal class RecordListObserver(private val fragment: AiCreationRecordFragment) : (List<Creation>?) -> Unit {
    override fun invoke(list: List<Creation>?) {
        fragment.mCreationAdapter.updateList(list!!)
        fragment.mRecordTitle.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }
}
