// Stand-in for the analytics SDK's thread helper (the SDK can't be had here): runs a task on a handler's
// thread and returns its result; inline without a handler or on its thread.
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object TaskUtil {
    fun <T> runSyncIn(handler: Handler?, task: () -> T): T {
        if (handler == null || handler.looper == Looper.myLooper()) return task()
        return FutureTask { task() }.also { handler.post(it) }.get()
    }
}
