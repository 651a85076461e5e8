/*
 * Forwards creation updates for one creationId to an AiCreationPreViewViewModel: result lists from
 * onDefault and onReady go to postImageList, and the triple from onCreating goes to
 * postWaitingTime.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import com.xiaomi.hyper.aiphoto.ai.utils.CreationObserver
import java.lang.ref.WeakReference

/**
 * This is the class to observe the creation of preview
 */
class PreViewObserver(viewModel: AiCreationPreViewViewModel, creationId: String, owner: String) :
    CreationObserver(creationId, owner) {

    /**
     * Weak reference, so the observer does not keep a cleared view model alive; callbacks arriving
     * after collection are dropped.
     */
    private val mViewModelRef = WeakReference(viewModel)

    override fun onDefault(result: List<AiCreationResult>) {
        mViewModelRef.get()?.postImageList(result)
    }

    override fun onReady(result: List<AiCreationResult>) {
        mViewModelRef.get()?.postImageList(result)
    }

    override fun onCreating(result: Triple<Long, Long, Int>) {
        mViewModelRef.get()?.postWaitingTime(result)
    }

}
