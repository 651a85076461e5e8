/*
 * Base class for creation-state observers whose identity is the pair of creationId and owner, not
 * the instance.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import java.util.Objects

/**
 * 观察创造状态的观察者
 */
abstract class CreationObserver(val creationId: String, val owner: String) {
    /**
     * 初始化时的创造状态
     * @param datas 所有创造
     */
    abstract fun onDefault(datas: List<AiCreationResult>)

    /**
     * creationId对应的创造出现状态变化时回调
     * @param data 排队数、等待秒数、进度
     */
    abstract fun onCreating(data: Triple<Long, Long, Int>)

    /**
     * 创造结束时回调
     * @param datas 所有成功的创造图
     */
    abstract fun onReady(datas: List<AiCreationResult>)

    /**
     * 比较两个观察者是否相等
     * 若creationId和owner都相等则为同一个观察者
     */
    override fun equals(other: Any?): Boolean {
        // Two instances with the same creationId and owner are equal, so a new instance can find
        // or replace a registered one in a collection.
        return if (other is CreationObserver) {
            other.creationId == this.creationId && other.owner == this.owner
        } else {
            // For any other type this is Any's identity check, which gives false.
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(creationId, owner)
    }


}
