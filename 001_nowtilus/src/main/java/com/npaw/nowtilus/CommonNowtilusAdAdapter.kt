/*
 * Turns the SDK's server-side ad callbacks into analytics ad events, and a subclass registers it
 * as a listener. An impression stores the ad in currentAd and starts the ad. The started callback
 * joins it, and joining launches a polling timer that fires quartiles 1 to 3 as the playhead
 * passes each quarter of the duration. The SDK's own quartile callbacks share the same
 * nextQuartileToFire counter, so a quartile fired by one path is not fired again by the other.
 * Stopping resets the counter and destroys the timer, and the complete callback ends the ad break.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSSAIEventsListeners
import com.mediamelon.smartstreaming.mmAd
import com.mediamelon.smartstreaming.mmAdTimelineInfo
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Timer
import com.npaw.shared.extensions.Log
import com.npaw.analytics.utils.Log as AnalyticsLog

abstract class CommonNowtilusAdAdapter: AdAdapter(null), MMSSAIEventsListeners {

    /**
     * The ad from the latest impression; while it is null the getters below fall back to the base
     * adapter or to UNKNOWN.
     */
    protected open var currentAd: mmAd? = null
    /**
     * Which quartile is reported next; it is incremented after each fire and set back to 1 by
     * reset.
     */
    private var nextQuartileToFire = 1
    /**
     * Assigning a new timer destroys the one it replaces, so a second join does not leave the old
     * poller running.
     */
    private var quartileTimer: Timer? = null
        set(value) {
            field?.destroy()
            field = value
        }

    /**
     * A missing ad, a missing position or any string other than PRE, MID or POST gives UNKNOWN.
     */
    override fun getPosition(): AdPosition {
        return currentAd?.position?.let {
            when (it) {
                "PRE" -> AdPosition.PRE
                "MID" -> AdPosition.MID
                "POST" -> AdPosition.POST
                else -> AdPosition.UNKNOWN
            }
        } ?: AdPosition.UNKNOWN
    }

    override fun getTitle(): String? = currentAd?.adTitle ?: super.getTitle()

    override fun getDuration(): Double? = currentAd?.adDuration?.toDouble() ?: super.getDuration()

    /**
     * Quartile state is cleared before the base stop, so the poller cannot fire a quartile after
     * the ad has stopped; null params become an empty map.
     */
    override fun fireStop(params: Map<String, String>?) {
        reset()
        super.fireStop(params ?: emptyMap())
    }

    private fun reset() {
        nextQuartileToFire = 1
        quartileTimer?.destroy()
        quartileTimer = null
    }

    override val playerName: String
        get() = "Nowtilus"

    // Polls the ad playhead and fires the next quartile once its share of the duration is reached
    private fun createQuartileTimer(): Timer {
        // Ticks every 100 units of the shared Timer; it is only built here and is started by
        // fireJoin.
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // getPlayhead gives 0.0 rather than null before any ad time has elapsed, so those
                // ticks return early without firing anything.
                getDuration()?.let { duration ->
                    val playhead = getPlayhead()?.takeIf { it > 0.0 } ?: return
                    // For example, a duration of 30 and a playhead of 8 give 0.27, which is at
                    // least 0.25, so quartile 1 fires and the counter moves to 2. Only one
                    // quartile fires per tick, so a jump past two marks is caught up on later
                    // ticks.
                    val currentRelativeTime = playhead / duration
                    val nextQuartileRelativeTime = nextQuartileToFire / 4.0
                    // Only quartiles 1 to 3 are reported; the end of the ad is its stop.
                    if (nextQuartileToFire <= 3 && currentRelativeTime >= nextQuartileRelativeTime) {
                        fireQuartile(nextQuartileToFire++)
                    }
                }
            }
        }, 100)
    }

    /**
     * Elapsed ad time from the chronometer is divided by 1000, so 12500 gives 12.5. Zero or
     * negative values become 0.0, so this never returns null.
     */
    override fun getPlayhead(): Double? =
        (adChronos.adViewability.getDeltaTime(false) / 1000.0).takeIf { it > 0.0 } ?: 0.0

    /**
     * Any positive skip offset counts as skippable and zero or less as not; without an ad or an
     * offset the base value is used.
     */
    override fun getIsAdSkippable(): Boolean? = currentAd?.adSkipOffset?.let { it > 0 } ?: super.getIsAdSkippable()

    override fun getAdCreativeId(): String? = currentAd?.adCreativeId ?: super.getAdCreativeId()

    override fun getAdInsertionType(): String? = InsertionType.SERVER_SIDE.value

    /**
     * Null if either the video adapter or its player adapter is absent.
     */
    override fun getBitrate(): Long? = videoAdapter?.playerAdapter?.bitrate

    override fun onAdProgress(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdProgress**")
    }

    override fun onAdImpression(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdImpression**" + mmAdToString(ssaiAdInfo))
        // The ad is stored before fireStart, so the getters above already return this ad's data
        // when the start is reported.
        currentAd = ssaiAdInfo
        fireStart()
    }

    override fun onAdStarted(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdStarted**" + mmAdToString(ssaiAdInfo))
        fireJoin()
    }

    override fun fireJoin(params: Map<String, String>?) {
        super.fireJoin(params)
        // Each join replaces the quartile timer, which destroys the previous one through the
        // setter, and then starts polling for the new ad.
        quartileTimer = createQuartileTimer()
        quartileTimer?.start()
    }

    override fun onAdFirstQuartile(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdFirstQuartile**")
        // The check uses the ad's own adDuration and the shared counter. If the timer already
        // fired this quartile, the counter points past it, and this fires only once the playhead
        // reaches the next mark.
        ssaiAdInfo?.let {
            val duration = it.adDuration
            val playhead = getPlayhead()?.takeIf { it > 0.0 } ?: return
            val currentRelativeTime = playhead / duration
            val nextQuartileRelativeTime = nextQuartileToFire / 4.0
            if (currentRelativeTime >= nextQuartileRelativeTime) {
                fireQuartile(nextQuartileToFire++)
            }
        }
    }

    override fun onAdMidpoint(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdMidpoint**")
        // Same check as the first-quartile callback, against the shared counter.
        ssaiAdInfo?.let {
            val duration = it.adDuration
            val playhead = getPlayhead()?.takeIf { it > 0.0 } ?: return
            val currentRelativeTime = playhead / duration
            val nextQuartileRelativeTime = nextQuartileToFire / 4.0
            if (currentRelativeTime >= nextQuartileRelativeTime) {
                fireQuartile(nextQuartileToFire++)
            }
        }
    }

    override fun onAdThirdQuartile(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdThirdQuartile**")
        // Same check again; by this point the timer has usually advanced the counter.
        ssaiAdInfo?.let {
            val duration = it.adDuration
            val playhead = getPlayhead()?.takeIf { it > 0.0 } ?: return
            val currentRelativeTime = playhead / duration
            val nextQuartileRelativeTime = nextQuartileToFire / 4.0
            if (currentRelativeTime >= nextQuartileRelativeTime) {
                fireQuartile(nextQuartileToFire++)
            }
        }
    }

    override fun onAdComplete(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onAdComplete**")
        // Completion ends the ad break; this callback does not call fireStop itself.
        fireAdBreakStop()
    }

    override fun onCueTimelineEnter(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onCueTimelineEnter**")
    }

    override fun onCueTimelineExit(ssaiAdInfo: mmAd?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onCueTimelineExit**")
    }

    override fun onCueTimelineAdded(timelineInfo: mmAdTimelineInfo?) {
        with(AnalyticsLog) { Log.analytics }.verbose("**onCueTimelineAdded** " + printAdTimelineInfo(timelineInfo))
    }

    /**
     * Writes the total ad count, then one mmAdToString line per ad; a null timeline gives only
     * "TotalAds: null".
     */
    open fun printAdTimelineInfo(timelineInfo: mmAdTimelineInfo?): String? {
        return StringBuilder().apply {
            appendLine("TotalAds: ${timelineInfo?.totalAds}")
            timelineInfo?.adInfos?.let { adInfos ->
                for (ssaiAdInfo in adInfos) {
                    appendLine(mmAdToString(ssaiAdInfo))
                }
            }
        }.toString()
    }

    /**
     * Returns null for a null ad, otherwise every field on one line for the verbose logs.
     */
    open fun mmAdToString(ad: mmAd?): String? {
        return ad?.let {
            "mmAd{" +
                    "adId='" + it.adId + '\'' +
                    ", adCreativeId='" + it.adCreativeId + '\'' +
                    ", adTitle='" + it.adTitle + '\'' +
                    ", adServer='" + it.adServer + '\'' +
                    ", adDuration=" + it.adDuration +
                    ", adCurrentPlaybackTimeInSec=" + it.adCurrentPlaybackTimeInSec +
                    ", position='" + it.position + '\'' +
                    ", streamType='" + it.streamType + '\'' +
                    ", isLinear=" + it.isLinear +
                    ", adIndex=" + it.adIndex +
                    ", startTimeInMs=" + it.startTimeInMs +
                    ", endTime=" + it.endTime +
                    ", adInfo=" + it.adInfo +
                    ", adSkipOffset=" + it.adSkipOffset +
                    ", totalAds=" + it.totalAds +
                    ", impressionTrackers=" + it.impressionTrackers +
                    ", startTrackers=" + it.startTrackers +
                    ", firstQuartileTrackers=" + it.firstQuartileTrackers +
                    ", midpointTrackers=" + it.midpointTrackers +
                    ", thirdQuartileTrackers=" + it.thirdQuartileTrackers +
                    ", completeTrackers=" + it.completeTrackers +
                    ", clickTrackingURLs=" + it.clickTrackingURLs +
                    ", clickThroughURLs=" + it.clickThroughURLs +
                    '}'
        }
    }
}
