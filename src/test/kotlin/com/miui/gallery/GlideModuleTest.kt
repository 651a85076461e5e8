/*
 * Checks under Robolectric that Glide, built on the first Glide.get, can handle a TrainSetModel.
 * It builds a model whose lambda returns a 1×1 bitmap and asserts that the registry offers at
 * least one model loader for it, without loading any image.
 */
package com.miui.gallery

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.miui.gallery.glide.load.model.TrainSetModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlideModuleTest {

    /** Glide starts through the app's module, so training photos (trainId + sha256) have a loader. */
    @Test fun appModuleRegistersTrainSetLoader() {
        val glide = Glide.get(RuntimeEnvironment.getApplication())
        val model = TrainSetModel("train-1", "abc") { _, _ -> Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
        assertTrue(glide.registry.getModelLoaders(model).isNotEmpty())
    }
}
