package com.xiaomi.hyper.aiphoto.ai.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The eight tasks run as sibling coroutines in this scope, so they run concurrently with no set
 * order.
 */
internal fun CoroutineScope.initData(fragment: AiSelectPhotoFragment) {
    launch {
        fragment.initDataTask1()
    }

    launch {
        fragment.initDataTask2()
    }

    launch {
        fragment.initDataTask3()
    }

    launch {
        fragment.initDataTask4()
    }

    launch {
        fragment.initDataTask5()
    }

    launch {
        fragment.initDataTask6()
    }

    launch {
        fragment.initDataTask7()
    }

    launch {
        fragment.initDataTask8()
    }
}
