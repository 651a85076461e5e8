/*
 * Shows the user's pay orders in a vertical RecyclerView, or an empty view when there are none.
 * onCreate resets the view model's start index and shows a loading dialog. onViewInflated wires
 * the adapter, starts the collectors in initData, then asks the view model to load. Each orderList
 * emission replaces the adapter's data or switches to the empty view, and each moreOrder emission
 * appends a page. The adapter is built with the same view model the fragment reads.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.AccessibilityUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.AiBaseThemeFragment
import com.xiaomi.hyper.aiphoto.ai.pay.adapter.OrderListAdapter
import com.xiaomi.hyper.aiphoto.ai.pay.viewmodel.PayOrderListViewModel
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PayOrderListFragment : AiBaseThemeFragment() {

    companion object

    private val mViewModel: PayOrderListViewModel by viewModels()
    private lateinit var mRecycleView: RecyclerView
    private lateinit var mEmptyView: View
    /**
     * Built lazily on first use in onViewInflated, so it receives the fragment-scoped view model.
     */
    private val mOrderAdapter: OrderListAdapter by lazy {
        OrderListAdapter(mViewModel)
    }

    private fun initData() {
    // collect 会挂起所在协程，所以两个 Flow 必须放在不同的协程中处理
        lifecycleScope.launch {
            launch {
                // CREATED keeps this collector running while the fragment is stopped, as it keeps
                // the moreOrder collector below, whose pages are not replayed.
                // distinctUntilChanged skips a list equal to the last one, so the adapter is not
                // reset needlessly.
                mViewModel.orderList.flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
                    .distinctUntilChanged()
                    .collect {
                        // A null list is ignored, so the loading dialog stays up until a real list
                        // arrives.
                        if (it == null) return@collect
                        withContext(Dispatchers.Main) {
                            // Keeps the dialog up 150 ms after the list arrives, and the collector
                            // waits for this before updating the views.
                            delay(150)
                            dismissLoadingDialog()
                        }
                        // With no orders, the list is hidden and the empty content takes
                        // accessibility focus and is announced; the adapter keeps whatever data it
                        // held.
                        if (it.isEmpty()) {
                            ViewUtils.showView(mEmptyView)
                            ViewUtils.hideView(mRecycleView)
                            val contentView = mEmptyView.findViewById<View>(R.id.empty_content)
                            AccessibilityUtils.requestFocusable(contentView)
                            AccessibilityUtils.speakDirectly(mEmptyView, getString(R.string.ai_empty))
                            return@collect
                        } else {
                            ViewUtils.hideView(mEmptyView)
                            ViewUtils.showView(mRecycleView)
                            // A non-empty list replaces the adapter contents, unlike the appended
                            // pages below.
                            mOrderAdapter.setData(it)
                        }

                    }
            }
            launch {
                // Each page is appended after the current rows; a page equal to the previous one
                // is dropped.
                mViewModel.moreOrder.flowWithLifecycle(lifecycle, Lifecycle.State.CREATED).distinctUntilChanged().collect {
                    mOrderAdapter.appendData(it)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resets paging before the first load in onViewInflated, so a new fragment starts from the
        // first page.
        mViewModel.initStartIndex()
        showLoadingDialog()
    }

    override fun onInflateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_pay_order_list, container, false)
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)

        actionBar?.apply {
            setTitle(getString(R.string.ai_image_pay_order))
            setResizable(false)
        }
        mRecycleView = view.findViewById(R.id.recycler_view)
        mEmptyView = view.findViewById(R.id.empty_view)


        mRecycleView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mRecycleView.adapter = mOrderAdapter
        // Collectors are launched before loadData is called.
        initData()
        mViewModel.loadData()
        track()

    }

    private fun track() {
        val args = HashMap<String, String>()
        // Fixed tip value that tags this screen's view event.
        args["tip"] = "1386.31.0.1.35548"
        TrackController.trackView(args)
    }

}
