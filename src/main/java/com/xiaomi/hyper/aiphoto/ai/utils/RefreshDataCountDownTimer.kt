/*
 * Counts down mMillisInFuture milliseconds on the main looper and calls onFinish with the stored
 * data when time runs out. readyStart arms the timer, and lifecycle onPause and onResume call
 * pause and start. Both of these subtract from mRemainTime, so the deadline tracks elapsed real
 * time and a resume past it fires at once.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.miui.gallery.util.logger.DefaultLogger

abstract class RefreshDataCountDownTimer<T>(private val mMillisInFuture: Long, private var mData: T? = null) : DefaultLifecycleObserver {
    private val TAG = "LifecycleCountDownTimer"
    private var hasReady = false
    /**
     * Long.MAX_VALUE means never paused, so start skips the paused-time subtraction; nowTime minus
     * this value is negative, so the overdue check also fails.
     */
    private var mPauseTime = Long.MAX_VALUE
    private var mStartTime = 0L
    private var mRemainTime = mMillisInFuture
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A finished timer is reset, so a later pause and resume don't fire it again.
                MSG_TIME_OUT -> {
                    reset()
                    onFinish(mData)
                }
            }
        }
    }

    abstract fun onFinish(data : T?)
    private fun pause() {
        if (!hasReady) {
            return
        }
        if (mStartTime == 0L) {
            DefaultLogger.e(TAG, "pause: please start firstly")
            return
        }
        mPauseTime = SystemClock.elapsedRealtime()
        mRemainTime -= mPauseTime - mStartTime
        mHandler.removeMessages(MSG_TIME_OUT)
    }

    private fun start() {
        if (!hasReady) {
            return
        }
        mHandler.removeMessages(MSG_TIME_OUT)
        val nowTime = SystemClock.elapsedRealtime()
        // With 10000 ms: start at 0, then a pause at 4000 leaves 6000. A resume at 5000 subtracts
        // the 1000 ms pause and posts 5000 ms, firing at 10000. A resume at 11000 instead sees
        // 7000 > 6000 and fires at once.
        if (nowTime - mPauseTime > mRemainTime) {
            mHandler.sendEmptyMessage(MSG_TIME_OUT)
            return
        }
        mStartTime = nowTime
        if (mPauseTime != Long.MAX_VALUE) {
            mRemainTime -= mStartTime - mPauseTime
        }
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mRemainTime)
    }

    /**
     * Only the first call stores data and starts the timer. Later calls are ignored until reset
     * or the timer finishes.
     */
    fun readyStart(data: T?) {
        if (!hasReady) {
            hasReady = true
            mData = data
            start()
        }
    }

    fun reset() {
        mHandler.removeCallbacksAndMessages(null)
        mRemainTime = mMillisInFuture
        mPauseTime = Long.MAX_VALUE
        mStartTime = 0L
        hasReady = false
    }

    /**
     * Drops any pending timeout, so onFinish never runs after destroy; hasReady stays set, so
     * readyStart is ignored until reset.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        mHandler.removeCallbacksAndMessages(null)
        owner.lifecycle.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        DefaultLogger.d(TAG, "onPause: pause")
        pause()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        DefaultLogger.d(TAG, "onResume: resume")
        start()
    }

    companion object {
        internal const val MSG_TIME_OUT = 100
    }
}
