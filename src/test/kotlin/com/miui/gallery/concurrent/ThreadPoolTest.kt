package com.miui.gallery.concurrent

import com.miui.gallery.util.concurrent.ThreadManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ThreadPoolTest {

    /** A submitted job runs on a pool thread with its worker as context; a throwing job doesn't stop the pool. */
    @Test fun miscPoolRunsJobs() {
        val done = CountDownLatch(1)
        var context: ThreadPool.JobContext? = null
        val pool = ThreadManager.getMiscPool()
        pool.submit<Unit> { throw IllegalStateException("job fails") }
        pool.submit { jc: ThreadPool.JobContext -> context = jc; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(context is Future<*>)
    }
}
