/*
 * Holds the person list shown on the AI photo album screen and the index of the selected person,
 * both as state flows that start as null and -1. loadAlbumList fills the list on the IO
 * dispatcher, and ensureCreateImageAlbum later flags one person as having an AI image; both
 * publish through sortAndNotifyList, which reorders the list before setting it. The selection is
 * an index into whatever list is current, so selectItem resolves it to null when no list is loaded
 * or the index falls outside it.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import androidx.lifecycle.ViewModel

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.AiPersonAlbumDataHelper
import com.xiaomi.hyper.aiphoto.ai.ext.launch
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.depend.bean.PeopleItem

import java.util.ArrayList
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

class AiPersonAlbumViewModel() : ViewModel() {

    companion object {
        private const val TAG = "AiPersonAlbumViewModel"
    }

    private val _peopleItemList = MutableStateFlow<List<PeopleItem>?>(null)
    private val _selectPosition = MutableStateFlow<Int>(-1)

    // Items without an AI image are placed before items that have one
    private fun sortAndNotifyList(peopleItemList: MutableList<PeopleItem>) {
        // Collections.sort is stable, so within each group the incoming order is kept; for example
        // [A+, B, C+] becomes [B, A+, C+].
        Collections.sort(peopleItemList, Comparator { o1, o2 ->
            if (o1.isHasAiImage && !o2.isHasAiImage) {
                1
            } else if (!o1.isHasAiImage && o2.isHasAiImage) {
                -1
            } else {
                0
            }
        })
        // The sorted list itself becomes the state, so callers must not change it afterwards; a
        // list equal to the current one gives collectors no new value.
        _peopleItemList.value = peopleItemList
    }
    val peopleItemList: SharedFlow<List<PeopleItem>?>
        get() = _peopleItemList


    /*
     * check whether the specified [personId] person aiImage album already exist in the albumList,or create new one
     */
    fun ensureCreateImageAlbum(personId: String) {
        if (TextUtils.isEmpty(personId)) return
        if (_peopleItemList.value == null || _peopleItemList.value?.isEmpty() == true) return
        var updated = false
        // The marked item is replaced by a flagged copy, so the published list is left as it is and
        // the new list differs from it.
        val newList = ArrayList<PeopleItem>(_peopleItemList.value!!)
        for ((index, item) in newList.withIndex()) {
            // A person is matched by the id "serverId,localId" joined with a comma, and only the
            // first match is checked; if that match is already flagged, nothing is published.
            if (TextUtils.equals(personId, TextUtils.join(",", arrayOf(item.serverId, item.localId)))) {
                if (!item.isHasAiImage) {
                    newList[index] = item.copy(isHasAiImage = true)
                    updated = true
                }
                break
            }
        }
        if (updated) {
            sortAndNotifyList(newList)
        }

    }

    val selectItem: PeopleItem? get() {
        val size = _peopleItemList.value?.size
        // Null when nothing is loaded or the index is outside the list, such as the initial -1, or
        // 3 on a three-item list.
        val selectItem = if (size == null) null else if (_selectPosition.value < 0 || _selectPosition.value >= size) null else _peopleItemList.value?.get(_selectPosition.value)
        return selectItem
    }
    val selectPosition: Int get() {
        return _selectPosition.value
    }
    val selectPositionFlow: SharedFlow<Int> get() {
        return _selectPosition
    }

    fun gotoSelectPhotoByManual(context: Context?) {

        // Only an Activity context opens anything, and the picker opens only when the guide page
        // does not take the jump.
        if ((context as? Activity) != null) {
            if (!AiJumpGuideHelper.getInstance().jumpToSelectGuidePage(
                    context, "com.miui.gallery.action.AI_SELECT_PHOTO"
                )
            ) {
                AiGalleryUtil.goToPickerGallery(
                    context,
                    null,
                    25,
                    35,
                    "com.miui.gallery.action.AI_SELECT_PHOTO",
                    null
                )
            }
        }
    }


    fun loadAlbumList(context: Context) {
        launch({
            withContext(Dispatchers.IO) {
                val peopleItemList = ArrayList<PeopleItem>()
                val afterUpdateTime = System.currentTimeMillis()
                val faces = AiImageDBHelper.queryPeopleImageList()
                val personAlbumList = AiPersonAlbumDataHelper.queryShownPersonAlbum(
                    context,
                    faces,
                    0,
                    false
                )
                for (personAlbum in personAlbumList) {
                    // Duplicates are dropped by the items' equals, and the first occurrence is
                    // kept.
                    if (!peopleItemList.contains(personAlbum)) {
                        peopleItemList.add(personAlbum)
                    }
                }
                sortAndNotifyList(peopleItemList)
                DefaultLogger.d(
                    TAG,
                    "loadAlbumList:shown album list is ${peopleItemList.size}, and query cost time is ${System.currentTimeMillis() - afterUpdateTime}"
                )
            }
        })
    }

    fun selectItem(position: Int) {
        launch({
            if (position == _selectPosition.value) return@launch
            _selectPosition.emit(position)
        })

    }


}
