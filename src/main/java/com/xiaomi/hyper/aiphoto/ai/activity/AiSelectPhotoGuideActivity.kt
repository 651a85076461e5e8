package com.xiaomi.hyper.aiphoto.ai.activity

import com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoGuideFragment

/**
 * The photo rules page shown before the Gallery picker; its extras become the guide fragment's
 * arguments.
 */
class AiSelectPhotoGuideActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiSelectPhotoGuideFragment::class.java
}
