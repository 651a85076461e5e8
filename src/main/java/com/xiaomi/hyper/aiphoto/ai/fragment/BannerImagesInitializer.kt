/*
 * Supplies a fresh, empty, mutable list of AiImage each time it is invoked.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

internal class BannerImagesInitializer : () -> ArrayList<AiImage> {
    override fun invoke(): ArrayList<AiImage> {
        return ArrayList()
    }
}
