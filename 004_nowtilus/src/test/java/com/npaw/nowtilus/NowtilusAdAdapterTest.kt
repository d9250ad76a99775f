/*
 * Tests NowtilusAdAdapter against the Exo2 SDK singleton, which has no mediaURL field. Callbacks
 * are driven synchronously through its ad manager and checked in sentEvents. The tests cover how
 * long the adapter listens, the start params, the 90 % threshold a quartile callback must pass,
 * and the stop's playhead. tearDown unregisters the adapter and clears the shared VAST URL between
 * tests.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSSAIEventsListeners
import com.mediamelon.smartstreaming.MMSmartStreamingExo2
import com.mediamelon.smartstreaming.mmAd
import com.npaw.analytics.video.PlayerAdapter
import com.npaw.analytics.video.VideoAdapter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NowtilusAdAdapterTest {
    private val sdk = MMSmartStreamingExo2.getInstance()
    private val adapter = NowtilusAdAdapter()
    /**
     * Two seconds puts the first quartile mark at 0.5 s, and a skip offset of 0 makes the ad
     * unskippable.
     */
    private val ad = mmAd(adCreativeId = "c1", adTitle = "Ad", adDuration = 2, position = "POST", adSkipOffset = 0)

    private fun play(event: (MMSSAIEventsListeners) -> Unit) = sdk.ssaiAdManager.notifyListeners(event)
    private fun sent(name: String) = adapter.sentEvents.filter { it.first == name }.map { it.second }

    /**
     * Polls every 5 ms until the playhead is strictly past seconds and fails after 5 s;
     * getPlayhead must be non-null here.
     */
    private fun awaitPlayheadPast(seconds: Double) {
        val deadline = System.currentTimeMillis() + 5000
        while (adapter.getPlayhead()!! <= seconds) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out")
            Thread.sleep(5)
        }
    }

    @AfterEach
    fun tearDown() {
        adapter.unregisterListeners()
        sdk.vastURLfromApplication = null
    }

    @Test
    fun listensFromConstructionUntilUnregistered() {
        play { it.onAdImpression(ad) }
        adapter.unregisterListeners()
        play { it.onAdComplete(ad) }
        assertEquals(listOf("start"), adapter.sentEvents.map { it.first })
    }

    @Test
    fun startCarriesTheAd() {
        sdk.vastURLfromApplication = "https://vast"
        play { it.onAdImpression(ad) }
        // No videoAdapter is set, so the bitrate is null and send leaves that key out.
        assertEquals(mapOf("title" to "Ad", "duration" to "2.0", "position" to "POST", "resource" to "https://vast",
            "playhead" to "0.0", "skippable" to "false", "creativeId" to "c1", "insertionType" to "serverSide",
            "playerName" to "Nowtilus", "playerVersion" to "Nowtilus-${MMSmartStreamingExo2.getVersion()}"),
            sent("start").single())
    }

    @Test
    fun aQuartileFiresOnlyPastNinetyPercentOfItsMark() {
        play { it.onAdImpression(ad); it.onAdStarted(ad) }
        awaitPlayheadPast(0.0)
        // Just after join the playhead is well below 0.45 s (0.9 × 0.5 s), so this callback is
        // ignored.
        play { it.onAdFirstQuartile(ad) }
        assertEquals(emptyList<Map<String, String>>(), sent("quartile"), "0.45 s is 90 % of the 2 s ad's first mark")
        awaitPlayheadPast(0.46)
        // Past 0.46 s the same callback clears the threshold and fires quartile 1.
        play { it.onAdFirstQuartile(ad) }
        assertEquals(listOf("1"), sent("quartile").map { it["quartile"] })
    }

    @Test
    fun completeSendsAStopWithTheContentPlayhead() {
        adapter.videoAdapter = VideoAdapter(PlayerAdapter(playhead = 42.5))
        play { it.onAdImpression(ad); it.onAdStarted(ad); it.onAdComplete(ad) }
        assertEquals(listOf("stop", "adBreakStop"), adapter.sentEvents.takeLast(2).map { it.first })
        // The stop's playhead is the content player's 42.5 from videoAdapter, not the ad's own
        // playhead.
        assertEquals("42.5", sent("stop").single()["playhead"])
    }
}
