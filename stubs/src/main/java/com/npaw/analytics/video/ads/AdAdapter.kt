// Plain stand-in for the analytics library's ad adapter, which no registry here serves. It keeps
// the library's rules for ad events and "sends" each one by printing it and keeping it in
// sentEvents; there is no collector server.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.VideoAdapter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks one ad at a time through two flags: fireStart sends only once until fireStop clears
 * started and joined, fireJoin needs a start and starts the viewability chrono, fireQuartile needs
 * a join and a quartile from 1 to 3, and fireAdBreakStop stops an open ad before sending its own
 * event.
 */
open class AdAdapter(val player: Any?) {

    enum class AdPosition { PRE, MID, POST, UNKNOWN }

    enum class InsertionType(val value: String) { SERVER_SIDE("serverSide") }

    class AdChronos { val adViewability = Chrono() }

    class Chrono {
        private var startNanos: Long? = null

        fun start() {
            startNanos = System.nanoTime()
        }

        /** Milliseconds since start, or -1 when not started; stop ends the measure. */
        fun getDeltaTime(stop: Boolean): Long {
            val begin = startNanos ?: return -1
            if (stop) startNanos = null
            return (System.nanoTime() - begin) / 1_000_000
        }
    }

    val adChronos = AdChronos()
    var videoAdapter: VideoAdapter? = null
    /** Every event sent, in order: its name and its params. */
    val sentEvents = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private var started = false
    private var joined = false

    open fun getPosition(): AdPosition = AdPosition.UNKNOWN
    open fun getTitle(): String? = null
    open fun getDuration(): Double? = null
    open fun getResource(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getIsAdSkippable(): Boolean? = null
    open fun getAdCreativeId(): String? = null
    open fun getAdInsertionType(): String? = null
    open fun getBitrate(): Long? = null
    open val playerName: String? get() = null
    open val playerVersion: String? get() = null

    open fun registerListeners() {}
    open fun unregisterListeners() {}

    open fun fireStart(params: Map<String, String>? = null) {
        if (started) return
        started = true
        send("start", params, "title" to getTitle(), "duration" to getDuration(),
            "position" to getPosition(), "resource" to getResource(), "playhead" to getPlayhead(),
            "skippable" to getIsAdSkippable(), "creativeId" to getAdCreativeId(),
            "insertionType" to getAdInsertionType(), "bitrate" to getBitrate(),
            "playerName" to playerName, "playerVersion" to playerVersion)
    }

    open fun fireJoin(params: Map<String, String>? = null) {
        if (!started || joined) return
        joined = true
        adChronos.adViewability.start()
        send("join", params)
    }

    fun fireQuartile(quartile: Int) {
        if (joined && quartile in 1..3) send("quartile", null, "quartile" to quartile)
    }

    open fun fireStop(params: Map<String, String>? = null) {
        if (!started) return
        val playhead = getPlayhead()
        adChronos.adViewability.getDeltaTime(true)
        started = false
        joined = false
        send("stop", params, "playhead" to playhead)
    }

    fun fireAdBreakStop() {
        if (started) fireStop()
        send("adBreakStop", null)
    }

    private fun send(event: String, params: Map<String, String>?, vararg values: Pair<String, Any?>) {
        val sent = values.filter { it.second != null }.associate { it.first to it.second.toString() } +
            (params ?: emptyMap())
        sentEvents += event to sent
        println("[analytics] $event $sent")
    }
}
