/*
 * Checks that an adapter built while the Exo2 singleton holds a VAST URL reports impression, start
 * and complete as start, join, stop and adBreakStop, taking that URL as resource and the Exo2
 * version as playerVersion.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSmartStreamingExo2
import com.mediamelon.smartstreaming.mmAd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NowtilusAdAdapterTest {
    @Test
    fun listensToExo2AndReportsTheAdFromStartToStop() {
        val sdk = MMSmartStreamingExo2.getInstance()
        sdk.vastURLfromApplication = "https://vast"
        val adapter = NowtilusAdAdapter()
        try {
            val ad = mmAd(adTitle = "Ad", adDuration = 10)
            sdk.ssaiAdManager.notifyListeners { it.onAdImpression(ad); it.onAdStarted(ad); it.onAdComplete(ad) }
            assertEquals(listOf("start", "join", "stop", "adBreakStop"), adapter.sentEvents.map { it.first })
            val start = adapter.sentEvents.first().second
            assertEquals("https://vast", start["resource"])
            assertEquals("Nowtilus-${MMSmartStreamingExo2.getVersion()}", start["playerVersion"])
        } finally {
            // The Exo2 instance is process-wide, so the listener and URL are cleared even when an
            // assertion fails.
            adapter.unregisterListeners()
            sdk.vastURLfromApplication = null
        }
    }
}
