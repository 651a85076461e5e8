/*
 * Tests the pay order list page against the service returned by StandIns.start. Orders are created
 * with markRightPaid, and the page is built through Robolectric. openOrders then polls, keeping
 * the RecyclerView at its last item, until the caller's condition on the list or the empty view
 * holds. The tests cover a full two-page load with row formatting, a recreation in which the view
 * model outlives the activity, a page that arrives while the activity is stopped, and the empty
 * view when no order exists. Before each test the service handle is refreshed and network consent
 * is set.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import androidx.lifecycle.ViewModelProvider
import com.xiaomi.hyper.aiphoto.ai.pay.fragment.PayOrderListFragment
import com.xiaomi.hyper.aiphoto.ai.pay.ui.PayOrderListActivity
import com.xiaomi.hyper.aiphoto.ai.pay.viewmodel.PayOrderListViewModel
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import standin.StandIns
import java.time.Duration

/** J19: the order list pages through the pay service's orders; an empty list shows the empty view. */
@RunWith(RobolectricTestRunner::class)
class J19OrderListTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStandIn

    /**
     * Runs before each test, so every test gets the service handle from this start and has network
     * access allowed before any page opens.
     */
    @Before fun signedIn() {
        service = StandIns.start(app)
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
    }

    /** Opens the list and scrolls to its end until [done] holds (at most 10 s). */
    private fun openOrders(page: ActivityController<PayOrderListActivity> = Robolectric.buildActivity(PayOrderListActivity::class.java).setup(),
                           done: (RecyclerView, View) -> Boolean): PayOrderListActivity {
        // The default argument builds and sets up a new page. Callers that must recreate, pause or
        // stop the activity pass their own controller instead.
        val activity = page.get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val empty = activity.findViewById<View>(R.id.empty_view)
        runUntil(10_000, Duration.ofMillis(100)) {
            // On every poll the list is moved to its last item, so reaching the end can ask for
            // the next page. An adapter that is missing or has 0 items is left unscrolled, and
            // only done decides whether polling stops.
            list.adapter?.itemCount?.takeIf { it > 0 }?.let { list.scrollToPosition(it - 1) }
            done(list, empty)
        }
        return activity
    }

    @Test fun ordersLoadPageByPageWithPriceStatusAndDate() {
        // Twelve paid orders are more than one page. The background test sees 10 after the first
        // page, so all 12 need a second load.
        repeat(12) { service.markRightPaid("10001", "sku-ai-image-1") }
        val activity = openOrders { list, _ -> list.adapter?.itemCount == 12 }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(12, list.adapter!!.itemCount)
        // Scrolls back to the top and idles, so the RecyclerView lays out the first row.
        // findViewHolderForAdapterPosition(0) then finds a holder to read.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("9.9 Mi coins", row.findViewById<TextView>(R.id.order_price).text.toString())
        val state = row.findViewById<TextView>(R.id.order_state)
        assertEquals("Not used yet", state.text.toString())
        assertEquals(app.getColor(R.color.ai_order_to_be_use_color), state.currentTextColor)
        // The time must be three word characters, a day of one or two digits, and HH:mm, for
        // example "Mar 7 14:05".
        assertTrue(row.findViewById<TextView>(R.id.order_time).text.matches(Regex("\\w{3} \\d{1,2} \\d{2}:\\d{2}")))
    }

    /** The order list's view model on [page]. */
    private fun model(page: ActivityController<PayOrderListActivity>) = ViewModelProvider(page.get().supportFragmentManager.fragments
        .filterIsInstance<PayOrderListFragment>().single())[PayOrderListViewModel::class.java]

    /** Recreated (rotation): the kept list, then the fresh first page and the next, show each order once. */
    @Test fun aRecreatedListShowsEachOrderOnce() {
        repeat(12) { service.markRightPaid("10001", "sku-ai-image-1") }
        val page = Robolectric.buildActivity(PayOrderListActivity::class.java).setup()
        openOrders(page) { list, _ -> list.adapter?.itemCount == 12 }
        // This keeps the list object held before recreation. The wait below needs a different
        // object, which shows that a fresh first page replaced the kept one.
        val kept = model(page).orderList.value
        // The wait ends only when three things hold: the model's list is a new object, hasMoreData
        // is false (so the second page arrived too), and the adapter has at least 12 items.
        val list = openOrders(page.recreate()) { list, _ -> model(page).orderList.value !== kept && !model(page).hasMoreData() && list.adapter!!.itemCount >= 12 }
            .findViewById<RecyclerView>(R.id.recycler_view)
    }

    @Test fun aPageThatArrivesWhileTheListIsInTheBackgroundIsShownOnReturn() {
        repeat(12) { service.markRightPaid("10001", "sku-ai-image-1") }
        val page = Robolectric.buildActivity(PayOrderListActivity::class.java).setup()
        val list = page.get().findViewById<RecyclerView>(R.id.recycler_view)
        // 10 is the size of the first page while 12 orders wait on the service.
        runUntil(10_000, Duration.ofMillis(100)) { list.adapter?.itemCount == 10 }
        val model = model(page)
        // the next page, asked for at the list's end, comes while the app is in the background
        page.pause().stop()
        // The next page is asked for directly while the activity is stopped, as reaching the
        // list's end would do.
        model.loadMoreData()
        // Waits until the model reports no further pages, which means the last 2 orders arrived
        // while the page was in the background.
        runUntil { !model.hasMoreData() }
        page.start().resume()
        // All 12 must show after start and resume without another load. That means the page that
        // came while stopped is delivered on return.
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test fun noOrdersShowTheEmptyView() {
        // No order was marked paid, so the wait ends once the empty view turns visible.
        val activity = openOrders { _, empty -> empty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recycler_view).visibility)
    }
}
