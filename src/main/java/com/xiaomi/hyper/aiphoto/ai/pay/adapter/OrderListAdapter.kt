/*
 * Shows orders page by page in a RecyclerView. setData replaces every row, and appendData adds a
 * page at the end. Binding the last row asks the view model for the next page, but only while it
 * reports more data. Each row shows its price, status label, status colour and creation time
 * through the pay helpers. The adapter copies the given items into its own list, so later changes
 * to the caller's list are not shown.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.pay.PayTimeUtils
import com.xiaomi.hyper.aiphoto.ai.pay.PayUtils
import com.xiaomi.hyper.aiphoto.ai.pay.viewmodel.PayOrderListViewModel
import com.xiaomi.hyper.aiphoto.ai.pay.bean.OrderItem
import com.xiaomi.hyper.aiphoto.ai.viewholder.BaseBindDataViewHolder

class OrderListAdapter(private val orderViewModel: PayOrderListViewModel) :
    RecyclerView.Adapter<BaseBindDataViewHolder<OrderItem>>() {

    /**
     * Backs every row: its size is the item count, and adapter positions index it directly.
     */
    private val _orderList = ArrayList<OrderItem>()

    /**
     * Replaces the items held with the given list.
     */
    fun setData(orderList: List<OrderItem>) {
        _orderList.clear()
        _orderList.addAll(orderList)
        // Refreshes the whole list, since the new items may differ at any position.
        notifyDataSetChanged()
    }

    fun appendData(orderList: List<OrderItem>) {
        // An empty page returns early, so no zero-length insert is reported.
        if (orderList.isEmpty()) {
            return
        }
        // Read before adding: with 20 rows and 10 new ones, rows 20 to 29 are reported as
        // inserted.
        val startPosition = itemCount
        val appendCount = orderList.size
        _orderList.addAll(orderList)
        notifyItemRangeInserted(startPosition, appendCount)
    }

    override fun getItemCount(): Int = _orderList.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseBindDataViewHolder<OrderItem> {
        return OrderItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_order_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseBindDataViewHolder<OrderItem>, position: Int) {
        // The payload is always null here, so each bind fills every view of the row.
        holder.bindData(position, _orderList[position], null)
        // Reaching the last item triggers loading of the next page
        if (position == itemCount - 1 && orderViewModel.hasMoreData()) {
            orderViewModel.loadMoreData()
        }
    }

    /**
     * Row views are looked up once per holder and reused on every later bind.
     */
    inner class OrderItemViewHolder(private val view: View) :
        BaseBindDataViewHolder<OrderItem>(view) {
        private val orderPrice: TextView = view.findViewById(R.id.order_price)
        private val orderState: TextView = view.findViewById(R.id.order_state)
        private val orderTime: TextView = view.findViewById(R.id.order_time)

        override fun bindData(position: Int, data: OrderItem, payload: Any?) {
            // getPriceQuality chooses the plural form, and the raw price text fills the format
            // argument. For example, "1" selects quantity 1 and "6" selects 0.
            orderPrice.text = AiPhotoApp.sGetAndroidContext().resources.getQuantityString(
                R.plurals.ai_mibi_price,
                PayUtils.getPriceQuality(data.showPrice),
                data.showPrice
            )
            orderState.text = PayUtils.getOrderStatusText(data.orderStatus)
            orderState.setTextColor(PayUtils.getOrderStatusColor(data.orderStatus))
            orderTime.text = PayTimeUtils.getOrderCreateTime(data.createTime)
        }
    }
}
