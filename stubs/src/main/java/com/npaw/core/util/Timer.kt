// Plain stand-in for the analytics library's timer, which no registry here serves: it calls its
// listener every intervalMillis on a daemon thread until destroyed.
package com.npaw.core.util

class Timer(private val listener: TimerEventListener, private val intervalMillis: Long) {

    interface TimerEventListener {
        /** delta: milliseconds since the last tick. */
        fun onTimerEvent(delta: Long)
    }

    @Volatile
    private var ticker: Thread? = null

    fun start() {
        if (ticker != null) return
        ticker = Thread {
            var last = System.nanoTime()
            while (ticker === Thread.currentThread()) {
                try {
                    Thread.sleep(intervalMillis)
                } catch (e: InterruptedException) {
                    break
                }
                val now = System.nanoTime()
                if (ticker === Thread.currentThread()) listener.onTimerEvent((now - last) / 1_000_000)
                last = now
            }
        }.apply { isDaemon = true }
        ticker?.start()
    }

    fun destroy() {
        ticker?.interrupt()
        ticker = null
    }
}
