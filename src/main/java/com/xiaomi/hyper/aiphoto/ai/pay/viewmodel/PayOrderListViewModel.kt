/*
 * Pages an order list from PayRepository. loadData replaces orderList with a fresh list, which is
 * empty when the response is null. loadMoreData appends the next page to that same list in place
 * and emits only the new rows through moreOrder. After each load, ensureHasMoreData sets hasMore
 * and the next start index from the list size. Call initStartIndex before loadData to reload from
 * the start.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.viewmodel

import androidx.lifecycle.viewModelScope
import com.xiaomi.hyper.aiphoto.ai.arch.BaseViewModel
import com.xiaomi.hyper.aiphoto.ai.pay.PayRepository
import com.xiaomi.hyper.aiphoto.ai.pay.bean.OrderItem
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PayOrderListViewModel : BaseViewModel() {

    private val _orderList = MutableStateFlow<ArrayList<OrderItem>?>(null)
    val orderList: StateFlow<ArrayList<OrderItem>?> = _orderList
    // 数据分页更多
    private val _moreOrder = MutableSharedFlow<ArrayList<OrderItem>>(extraBufferCapacity = 5)
    val moreOrder: SharedFlow<ArrayList<OrderItem>> = _moreOrder

    // 内容是否有下一页内容 可以分页加载
    private var hasMore = false

    // 当前加载数据页索引下标
    private var currentDataStartIndex = 0

    // 是否正在加载更多
    private var isLoadingMore = false


    /**
     * 开始第一页的索引值
     */
    fun initStartIndex() {
        currentDataStartIndex = 0
    }

    /**
     * 首次加载数据
     */
    fun loadData() {
        viewModelScope.launch {
            val response =
                PayRepository.queryOrderList(
                    startIndex = currentDataStartIndex,
                )
            val result = ArrayList<OrderItem>()
            if (response != null) {
                result.addAll(response.records ?: emptyList())
                _orderList.value = result
                ensureHasMoreData(response.total)
            } else {
                _orderList.value = result
            }
        }
    }

    /**
     * 加载更多
     */
    fun loadMoreData() {
        if (hasMore && !isLoadingMore) {
            isLoadingMore = true
            viewModelScope.launch {
                val response = PayRepository.queryOrderList(
                    startIndex = currentDataStartIndex,
                )
                if (response == null) {
                    // Leaving hasMore true lets the next call retry from the same start index.
                    hasMore = true
                    isLoadingMore = false
                    return@launch
                }
                val result = ArrayList<OrderItem>()
                result.addAll(response.records ?: emptyList())
                // Mutates the list the StateFlow already holds, so its value stays equal and
                // orderList collectors are not notified; they get the new rows from moreOrder.
                _orderList.value?.addAll(result)
                ensureHasMoreData(response.total)
                _moreOrder.emit(result)
                isLoadingMore = false
            }
        }
    }

    /**
     * 确保是否是等于最后一条数据
     */
    private fun ensureHasMoreData(size: Int) {
        val list = _orderList.value ?: emptyList()
        // For example, with a total of 45: after 20 rows the next start is 20, after 40 it is 40,
        // and at 45 hasMore turns false and the index stays at 40.
        hasMore = list.size < size
        if (hasMore) {
            // 列表已包含全部已加载数据，下一页从其末尾开始
            currentDataStartIndex = list.size
        }
        isLoadingMore = false
    }

    /**
     * 是否有更多数据
     */
    fun hasMoreData(): Boolean = hasMore

}
