// Stand-in for the analytics SDK's timer (the SDK can't be had here): calls its listener every interval
// on its own thread, with the milliseconds since the last call.
package com.npaw.core.util

import kotlin.concurrent.timerTask

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {

    interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private var timer: java.util.Timer? = null

    fun start() {
        stop()
        var last = System.currentTimeMillis()
        timer = java.util.Timer("Timer", true).apply {
            schedule(timerTask {
                val now = System.currentTimeMillis()
                listener.onTimerEvent(now - last)
                last = now
            }, intervalMs, intervalMs)
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    fun destroy() = stop()
}
