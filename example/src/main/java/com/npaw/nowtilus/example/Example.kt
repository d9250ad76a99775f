/*
 * Runs a scripted session for the adapter in real time. It sets the SDK singletons' URLs and gives
 * the content player. It then announces a two-ad cue timeline and plays each ad from cue enter
 * through impression, start, three quartiles and complete to cue exit.
 */
package com.npaw.nowtilus.example

import com.mediamelon.smartstreaming.MMSSAIEventsListeners
import com.mediamelon.smartstreaming.MMSmartStreamingExo2
import com.mediamelon.smartstreaming.media3.MMSmartStreamingMedia3
import com.mediamelon.smartstreaming.mmAd
import com.mediamelon.smartstreaming.mmAdTimelineInfo
import com.npaw.analytics.video.PlayerAdapter
import com.npaw.analytics.video.VideoAdapter
import com.npaw.nowtilus.NowtilusAdAdapter

/** Plays an SSAI event through both SDKs' ad managers; the adapter listens to one of them. */
private fun play(event: (MMSSAIEventsListeners) -> Unit) {
    MMSmartStreamingMedia3.getInstance().ssaiAdManager.notifyListeners(event)
    MMSmartStreamingExo2.getInstance().ssaiAdManager.notifyListeners(event)
}

/** The host's part: sets the SDKs' URLs, gives the content player, and plays two short ads. */
fun main() {
    MMSmartStreamingMedia3.getInstance().mediaURL = "https://cdn.example.com/live/master.m3u8"
    MMSmartStreamingMedia3.getInstance().vastURLfromApplication = "https://ads.example.com/vast.xml"
    // Exo2 has only a VAST URL field, so only Media3 gets the media URL.
    MMSmartStreamingExo2.getInstance().vastURLfromApplication = "https://ads.example.com/vast.xml"
    val adapter = NowtilusAdAdapter()
    adapter.videoAdapter = VideoAdapter(PlayerAdapter(bitrate = 3_000_000, playhead = 120.0))
    val ads = listOf(
        mmAd(adId = "ad-1", adCreativeId = "creative-1", adTitle = "First ad", adDuration = 2,
            position = "MID", adSkipOffset = 1, adIndex = 1, totalAds = 2),
        mmAd(adId = "ad-2", adCreativeId = "creative-2", adTitle = "Second ad", adDuration = 2,
            position = "BUMPER", adSkipOffset = 0, adIndex = 2, totalAds = 2),
    )
    play { it.onCueTimelineAdded(mmAdTimelineInfo(ads.size, ads)) }
    for (ad in ads) {
        play { it.onCueTimelineEnter(ad); it.onAdImpression(ad); it.onAdStarted(ad) }
        // This is Long arithmetic: a 2 s ad gives 2 * 1000 / 4 = 500 ms per quarter.
        val quarterMillis = ad.adDuration * 1000 / 4
        val quartersAndEnd = listOf<(MMSSAIEventsListeners) -> Unit>(
            { it.onAdFirstQuartile(ad) }, { it.onAdMidpoint(ad) }, { it.onAdThirdQuartile(ad) }, { it.onAdComplete(ad) })
        for (event in quartersAndEnd) {
            // Sleeping first lets each callback land at its mark, here 0.5, 1.0, 1.5 and 2.0 s
            // into the ad.
            Thread.sleep(quarterMillis)
            play(event)
        }
        play { it.onCueTimelineExit(ad) }
    }
    // After this, events no longer reach the adapter.
    adapter.unregisterListeners()
}
