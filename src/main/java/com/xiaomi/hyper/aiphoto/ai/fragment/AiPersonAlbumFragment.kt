/*
 * Shows a vertical list of person albums supplied by AiPersonAlbumViewModel and lets the user
 * either continue with the selected album into AiSelectPhotoActivity or pick photos manually. A
 * loading dialog is opened in onCreate and closed shortly after the first non-null album list is
 * drawn, or when the fragment is destroyed. initData collects four flows: the album list feeds the
 * adapter, the selected position enables the next button, a global album id is passed to the view
 * model, and a global finish flag closes the activity. Both buttons go through shouldShowPayTip,
 * which either runs the jump at once or only after AiIntentUtils.readyToCreateImage confirms.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.adapter.AiPersonAlbumAdapter
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.ActionBarHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiPersonAlbumViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import miuix.animation.Folme
import miuix.appcompat.app.ProgressDialog
import miuix.recyclerview.widget.RecyclerView

class AiPersonAlbumFragment : AiBaseThemeFragment() {
    private lateinit var mManualSelectBtn: TextView
    internal lateinit var mNextStepBtn: TextView

    internal lateinit var mRecycleView: RecyclerView

    internal val mViewModel: AiPersonAlbumViewModel by viewModels()

    /**
     * Built lazily because it reads mRecycleView, which is lateinit; the first access happens in
     * onInflateView after the view is assigned, and touching it earlier would throw.
     */
    internal val mAdapter by lazy { AiPersonAlbumAdapter(mViewModel, mRecycleView) }

    /**
     * Stays null if the fragment had no activity in onCreate, so every use is null-safe.
     */
    internal var mLoadingDialog: ProgressDialog? = null

    /**
     * Falls back to an empty string when the fragment is not attached; 25 and 35 are passed as
     * format arguments to the string resource.
     */
    private fun getSubTitle(): String {
        val context = activity
        return context?.resources?.getString(
            R.string.ai_select_people_sub_title,
            25,
            35
        ) ?: ""
    }

    override fun onInflateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When there is no action bar, the title, subtitle and record action are simply not set.
        actionBar?.apply {
            title = getString(R.string.ai_select_people_title)
            // 设置副标题文本
            subtitle = getSubTitle()
            ActionBarHelper.setAiCreationRecordActionbar(requireActivity(), this)
        }

        val rootView =
            LayoutInflater.from(activity).inflate(R.layout.ai_persopn_album_layout, container, false)
        mNextStepBtn = rootView.findViewById(R.id.next_step)
        ViewUtils.fitButtonMarginBottom(mNextStepBtn)
        mManualSelectBtn = rootView.findViewById(R.id.select_by_manual)
        Folme.useAt(mManualSelectBtn).touch().handleTouchOf(mManualSelectBtn)
        Folme.useAt(mNextStepBtn).touch().handleTouchOf(mNextStepBtn)
        mRecycleView = rootView.findViewById(R.id.grid)
        mRecycleView.layoutManager = LinearLayoutManager(mRecycleView.context, LinearLayoutManager.VERTICAL, false)
        mRecycleView.adapter = mAdapter
        return rootView
    }

    /**
     * Only folding devices rebuild the layout manager and reattach the adapter; the selection is
     * then reapplied from the view model so the highlighted item survives the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (BaseBuildUtil.isFoldingDevice()) {
            mRecycleView.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            mRecycleView.adapter = mAdapter
            mAdapter.notifySelect(mViewModel.selectPosition)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Shown before any view exists so it covers the whole initial album load.
            mLoadingDialog = AiLoadingDialogManager.getLoadingDialog(it).apply { show() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLoadingDialog?.dismiss()
    }

    /**
     * Every cover, download, size, orientation and face-region value is read from the adapter at
     * the given position, so position must index the current adapter data; the caller passes the
     * view model's selected position, and the next button is enabled only when that is zero or
     * more.
     */
    internal fun gotoFacePage(faceAlbum: String?, faceAlbumLocalId: String?, faceAlbumName: String?, position: Int) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("server_id_of_album", faceAlbum)
        bundle.putString("local_id_of_album", faceAlbumLocalId)
        bundle.putString("album_name", faceAlbumName)
        bundle.putString("face_album_cover", mAdapter.getClearThumbFilePath(position))
        bundle.putString("downloadUri", mAdapter.getDownloadUri(position).toString())
        bundle.putLong("fileSize", mAdapter.getFileLength(position))
        bundle.putInt("exifOrientation", mAdapter.getExifOrientation(position))
        bundle.putString("enter_source", "人物相册")
        bundle.putBoolean("from_album", true)
        bundle.putParcelable("face_position_rect", mAdapter.getFaceRegionRectF(position))
        intent.putExtras(bundle)
        intent.setClass(mActivity, AiSelectPhotoActivity::class.java)
        IntentUtils.startActivity(mActivity, intent)
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        mNextStepBtn.throttleClick {
            shouldShowPayTip {
                // The selected item may be null, in which case null ids and name are forwarded
                // unchanged.
                val faceAlbum = mViewModel.selectItem
                gotoFacePage(
                    faceAlbum?.serverId,
                    faceAlbum?.localId?.toString(),
                    faceAlbum?.name,
                    mViewModel.selectPosition
                )
                val params = HashMap<String, Any?>()
                params["tip"] = "1386.25.1.1.35531"
                params["element_name"] = "下一步"
                params["ai_image_name"] =
                    if (faceAlbum?.name.isNullOrEmpty()) "未命名" else faceAlbum?.name
                TrackController.trackClick(params)
            }
        }

        mManualSelectBtn.throttleClick {
            shouldShowPayTip {
                mViewModel.gotoSelectPhotoByManual(activity)
                val params = HashMap<String, Any?>()
                params["tip"] = "1386.25.2.1.35532"
                params["element_name"] = "手动选择照片"
                TrackController.trackClick(params)
            }
        }

        // Collectors are set up before the load request so the list, selection and global flags
        // are observed.
        initData()
        mViewModel.loadAlbumList(requireActivity())
    }

    private fun initData() {
        // The block starts only once the fragment is resumed; the first two collectors use the
        // default STARTED state, while the last two use CREATED and keep collecting while the
        // fragment is stopped.
        lifecycleScope.launchWhenResumed {
            launch {
                mViewModel.peopleItemList.flowWithLifecycle(lifecycle)
                    .distinctUntilChanged()
                    .collectLatest { items ->
                        items?.let {
                            // Adapter updates are forced onto the main thread and given a mutable
                            // copy of the emitted list; a null emission is ignored and leaves the
                            // dialog open.
                            activity?.runOnUiThread {
                                mAdapter.setData(items.toMutableList())
                                // The dialog is dismissed 400 ms after the data is set, and each
                                // new list schedules another dismissal.
                                mRecycleView.postDelayed({
                                    mLoadingDialog?.dismiss()
                                }, 400)
                            }
                        }
                    }
            }

            launch {
                mViewModel.selectPositionFlow.flowWithLifecycle(lifecycle)
                    .distinctUntilChanged()
                    .collectLatest { selectPosition ->
                        mNextStepBtn.isEnabled = selectPosition >= 0
                    }
            }

            launch {
                AiGlobalHelper.createPersonAlbumId
                    .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
                    .distinctUntilChanged()
                    .collectLatest { faceId ->
                        mViewModel.ensureCreateImageAlbum(faceId)
                        // The shared value is reset only after a non-empty id was handled, so a
                        // null or empty id leaves the global state untouched.
                        if (!faceId.isNullOrEmpty()) {
                            AiGlobalHelper.resetCreateValueState()
                        }
                    }
            }
            launch {
                AiGlobalHelper.finishFlow
                    .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
                    .distinctUntilChanged()
                    .collectLatest { isFinish ->
                        if (isFinish) {
                            // The flag is reset before finishing so a later screen collecting the
                            // same flow does not also close on the stale true value.
                            AiGlobalHelper.resetFinishState()
                            activity?.finish()
                        }
                    }
            }
        }
    }

    /**
     * International builds and entries from the AI home page skip the check and jump immediately;
     * otherwise a loading dialog is shown and the jump runs only in the confirm callback, while
     * network finish or failure just dismiss the loading dialog.
     */
    internal fun shouldShowPayTip(doPerformJump: () -> Unit) {
        val fromSource = arguments?.getString("enter_source")
        if (BaseBuildUtil.isInternational() ||
            TextUtils.equals(fromSource, AiTrackUtils.AI_HOME_PAGE_SOURCE)) {
            doPerformJump.invoke()
            return
        }
        showLoadingDialog()
        // Tied to the fragment's lifecycle scope, so the readiness check is cancelled if the
        // fragment is destroyed first.
        lifecycleScope.launch {
            AiIntentUtils.readyToCreateImage(
                requireActivity(),
                enterSource = "人物相册",
                netFinishAction = {
                    dismissLoadingDialog()
                },
                netExceptionAction = {
                    dismissLoadingDialog()
                },
                dialogConfirmAction = {
                    dismissLoadingDialog()
                    doPerformJump.invoke()
                }
            )
        }
    }

    companion object {
    }
}
