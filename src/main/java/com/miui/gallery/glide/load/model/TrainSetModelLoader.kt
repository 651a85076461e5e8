/*
 * A Glide model loader that turns a TrainSetModel into a Bitmap by calling the model's function.
 * handles accepts only models with a non-empty trainId and sha256, and the non-null assertions in
 * loadData depend on that. The fetcher calls the function on the thread that invokes loadData and
 * passes Glide a mutable ARGB_8888 copy of the result.
 */
package com.miui.gallery.glide.load.model

import android.graphics.Bitmap

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class TrainSetModelLoader() : ModelLoader<TrainSetModel, Bitmap> {

    override fun buildLoadData(model: TrainSetModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap>? {
        // The model itself is the source key, so cache entries are keyed by its sha256.
        return ModelLoader.LoadData<Bitmap>(model, BitmapFetcher(model))
    }

    override fun handles(model: TrainSetModel): Boolean {
        return !model.trainId.isNullOrEmpty() && !model.sha256.isNullOrEmpty()
    }

    class Factory() : ModelLoaderFactory<TrainSetModel, Bitmap> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<TrainSetModel, Bitmap> {
            return TrainSetModelLoader()
        }

        override fun teardown() {

        }
    }

    private class BitmapFetcher(mModel: TrainSetModel) : DataFetcher<Bitmap> {
        private var bitmap: Bitmap? = null
        private val mModel: TrainSetModel

        init {
            this.mModel = mModel
        }
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            bitmap = mModel.function(mModel.trainId!!, mModel.sha256!!)
            // A null or already recycled bitmap is reported to Glide as a failed load.
            if(bitmap == null || bitmap!!.isRecycled) {
                callback.onLoadFailed(IllegalArgumentException("Bitmap is null"));
            } else {
                // Glide gets a separate copy, so recycling the original in cleanup leaves the
                // delivered bitmap intact.
                callback.onDataReady(bitmap!!.copy(Bitmap.Config.ARGB_8888, true));
            }

        }

        /**
         * Recycles only the bitmap the function returned, never the copy that was handed to Glide.
         */
        override fun cleanup() {
            if (bitmap != null) {
                bitmap!!.recycle()
            }
        }

        override fun cancel() {

        }

        override fun getDataClass(): Class<Bitmap> {
            return Bitmap::class.java;
        }

        override fun getDataSource(): DataSource {
            return DataSource.LOCAL;
        }
    }


}
