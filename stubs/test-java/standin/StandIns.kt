// Starts the stand-ins of this folder (service, account, gallery, picker) for the Launcher and tests.
package standin

import android.app.Application
import org.robolectric.RuntimeEnvironment

/**
 * Starts every stand-in the app's hosts need, for the Launcher and for tests: the AI and pay
 * service ([ServiceStandIn], fresh state each time), the signed-in account ([AccountStandIn]), the
 * host gallery's provider and picker ([GalleryStandIn], [GalleryPickerStandIn]).
 */
object StandIns {
    @JvmStatic
    @JvmOverloads
    fun start(app: Application = RuntimeEnvironment.getApplication()): ServiceStandIn {
        val service = ServiceStandIn.start()
        AccountStandIn.signIn(app)
        GalleryStandIn.register()
        GalleryPickerStandIn.register(app)
        GalleryPickerStandIn.picks = null
        GalleryStandIn.beforeQuery = null
        return service
    }
}
