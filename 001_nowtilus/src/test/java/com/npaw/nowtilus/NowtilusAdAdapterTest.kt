/*
 * Tests NowtilusAdAdapter against the media3 SDK singleton. Each test drives SSAI callbacks
 * synchronously through the singleton's ad manager with play, then reads back what the adapter
 * sent through sent and quartiles. JUnit builds a fresh instance, and so a fresh adapter, for each
 * test. tearDown unregisters that adapter and clears the singleton's URLs, so nothing leaks into
 * the next test. Timer-driven quartiles are checked by polling with await.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSSAIEventsListeners
import com.mediamelon.smartstreaming.media3.MMSmartStreamingMedia3
import com.mediamelon.smartstreaming.mmAd
import com.mediamelon.smartstreaming.mmAdTimelineInfo
import com.npaw.analytics.video.PlayerAdapter
import com.npaw.analytics.video.VideoAdapter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NowtilusAdAdapterTest {
    private val sdk = MMSmartStreamingMedia3.getInstance()
    private val adapter = NowtilusAdAdapter()
    /**
     * A 1 s ad puts the quartile marks at 0.25, 0.5 and 0.75 s, so the timer tests finish within
     * about a second.
     */
    private val shortAd = mmAd(adDuration = 1)

    private fun play(event: (MMSSAIEventsListeners) -> Unit) = sdk.ssaiAdManager.notifyListeners(event)
    private fun sent(name: String) = adapter.sentEvents.filter { it.first == name }.map { it.second }
    private fun quartiles() = sent("quartile").map { it["quartile"] }

    /**
     * Polls every 10 ms and fails the test once 5 s pass without the condition holding.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out")
            Thread.sleep(10)
        }
    }

    @AfterEach
    fun tearDown() {
        adapter.unregisterListeners()
        sdk.mediaURL = null
        sdk.vastURLfromApplication = null
    }

    @Test
    fun listensFromConstructionUntilUnregistered() {
        // Impression alone yields start; after unregistering, the complete never reaches the
        // adapter, so neither stop nor adBreakStop follows.
        play { it.onAdImpression(shortAd) }
        adapter.unregisterListeners()
        play { it.onAdComplete(shortAd) }
        assertEquals(listOf("start"), adapter.sentEvents.map { it.first })
    }

    @Test
    fun startCarriesTheAd() {
        sdk.mediaURL = "https://media"
        adapter.videoAdapter = VideoAdapter(PlayerAdapter(bitrate = 800_000))
        play { it.onAdImpression(mmAd(adCreativeId = "c1", adTitle = "Ad", adDuration = 20, position = "MID", adSkipOffset = 5)) }
        // send stringifies values, so the Double duration 20 becomes "20.0"; bitrate comes from
        // the content PlayerAdapter and resource from mediaURL.
        assertEquals(mapOf("title" to "Ad", "duration" to "20.0", "position" to "MID", "resource" to "https://media",
            "playhead" to "0.0", "skippable" to "true", "creativeId" to "c1", "insertionType" to "serverSide",
            "bitrate" to "800000", "playerName" to "Nowtilus", "playerVersion" to "Nowtilus-${MMSmartStreamingMedia3.getVersion()}"),
            sent("start").single())
    }

    @Test
    fun startRulesForPositionSkippableAndResource() {
        val ads = listOf(mmAd(position = "PRE", adSkipOffset = 5), mmAd(position = "MID", adSkipOffset = 0),
            mmAd(position = "POST"), mmAd(position = "preroll"), null)
        // Each ad is completed before the next one because fireStart ignores a start until a stop
        // clears started.
        for (ad in ads) play { it.onAdImpression(ad); it.onAdComplete(ad) }
        // "preroll" and a null ad both come out as UNKNOWN.
        assertEquals(listOf("PRE", "MID", "POST", "UNKNOWN", "UNKNOWN"), sent("start").map { it["position"] })
        // A skip offset of 5 gives true and 0 gives false; with no offset or no ad the adapter
        // gives null, send drops the key, and the lookup yields null.
        assertEquals(listOf("true", "false", null, null, null), sent("start").map { it["skippable"] })

        sdk.vastURLfromApplication = "https://vast"
        play { it.onAdImpression(shortAd); it.onAdComplete(shortAd) }
        sdk.mediaURL = "https://media"
        play { it.onAdImpression(shortAd); it.onAdComplete(shortAd) }
        // With no URL set there is no resource, the VAST URL alone is used, and mediaURL wins once
        // both are set.
        assertEquals(listOf(null, null, null, null, null, "https://vast", "https://media"), sent("start").map { it["resource"] })
    }

    @Test
    fun timerAndCallbacksFireEachQuartileOnceInOrder() {
        play { it.onAdImpression(shortAd); it.onAdStarted(shortAd) }
        assertEquals(1, sent("join").size)
        // Waits for the playhead to move past zero after join, so the midpoint below arrives early
        // but not at time zero.
        await { adapter.getPlayhead()!! > 0.0 }
        play { it.onAdMidpoint(shortAd) }
        assertEquals(emptyList<String>(), quartiles(), "a callback before its mark fires nothing")
        await { quartiles().isNotEmpty() }
        // The timer has already fired quartile 1, so this late callback must not add a second "1".
        play { it.onAdFirstQuartile(shortAd) }
        await { quartiles().size >= 3 }
        assertEquals(listOf("1", "2", "3"), quartiles())
    }

    @Test
    fun completeStopsTheAdAndTheNextAdStartsAtQuartileOne() {
        play { it.onAdImpression(shortAd); it.onAdStarted(shortAd) }
        await { quartiles().size >= 2 }
        play { it.onAdComplete(shortAd) }
        assertEquals(listOf("stop", "adBreakStop"), adapter.sentEvents.takeLast(2).map { it.first })
        val firedBefore = quartiles().size
        play { it.onAdImpression(shortAd); it.onAdStarted(shortAd) }
        await { quartiles().size > firedBefore }
        // The second ad's first new quartile is "1", so the count restarted after complete.
        assertEquals("1", quartiles()[firedBefore])
    }

    @Test
    fun printsTheCueTimeline() {
        val timeline = mmAdTimelineInfo(2, listOf(mmAd(adId = "a1"), mmAd(adId = "a2")))
        val lines = adapter.printAdTimelineInfo(timeline)!!.lines()
        assertEquals("TotalAds: 2", lines[0])
        assertTrue(lines[1].startsWith("mmAd{adId='a1'") && lines[2].startsWith("mmAd{adId='a2'"))
        // A null timeline prints its count as null, followed by a newline and no ad lines.
        assertEquals("TotalAds: null\n", adapter.printAdTimelineInfo(null))
    }
}
