/*
 * Checks the theme square, opened for one trained AI image passed as person_image. One test waits
 * for the service's themes, then follows a theme card and the free card to the activities they
 * start. Another drives the lifecycle by hand to see the placeholder cards, a load that fails with
 * the service unreachable, and the retry on the next resume. The last passes an image token the
 * service does not know, and expects the page to finish with a toast naming the image.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiFreeCreationActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiThemePickActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiThemeSquareActivity
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J9: the theme square shows placeholders, then the service's themes (asked again on resume after a failure);
 * a card opens the theme pick, the free card free creation.
 */
@RunWith(RobolectricTestRunner::class)
class J9ThemeSquareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun themesFromTheServiceOpenPickAndFreeCreation() {
        val image = Trained.image()
        val activity = Robolectric.buildActivity(AiThemeSquareActivity::class.java,
            Intent(app, AiThemeSquareActivity::class.java).putExtra("person_image", image)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Four items once loaded; checking for a click listener ensures the first card is bound
        // before it is tapped.
        waitFor { list.adapter?.itemCount == 4 && list.findViewHolderForAdapterPosition(0)?.itemView?.hasOnClickListeners() == true }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(AiThemePickActivity::class.java.name, pick.component!!.className)
        assertEquals("t-studio", pick.getParcelableExtra<ThemeSquareItem>("theme")!!.themeSet[0].id)
        // Position 2 may lie off screen, so it is scrolled into view and waited on before the tap.
        list.scrollToPosition(2)
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(AiFreeCreationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun placeholdersShowFirstAndAFailedLoadIsRetriedOnResume() {
        val image = Trained.image()
        val controller = Robolectric.buildActivity(AiThemeSquareActivity::class.java,
            Intent(app, AiThemeSquareActivity::class.java).putExtra("person_image", image)).create().start()
        shadowOf(Looper.getMainLooper()).idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(999, list.adapter!!.getItemViewType(0)) // placeholder cards until the service answers
        // withoutService points the service URL at a port with no listener and restores it
        // afterwards, so the load during this resume fails.
        withoutService {
            controller.resume()
            waitFor { toasted(R.string.ai_network_failed) }
            assertEquals(1, list.adapter!!.itemCount) // the footer alone
        }
        // With the URL restored, pausing and resuming asks again; view type 1 then replaces the
        // placeholder type.
        controller.pause().resume()
        waitFor { list.adapter?.itemCount == 4 && list.adapter!!.getItemViewType(0) == 1 }
    }

    @Test fun error10402ClosesTheSquare() {
        // copy keeps the image's other fields but swaps in a token the service does not know.
        val image = Trained.image().copy(aiImageToken = "gone")
        val controller = Robolectric.buildActivity(AiThemeSquareActivity::class.java,
            Intent(app, AiThemeSquareActivity::class.java).putExtra("person_image", image)).setup()
        waitFor { controller.get().isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Alice"))
    }
}
