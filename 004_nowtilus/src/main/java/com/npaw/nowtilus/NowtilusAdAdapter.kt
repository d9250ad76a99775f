/*
 * Relays the SmartStreaming SDK's server-side ad callbacks into the analytics AdAdapter lifecycle.
 * Construction registers this object with the SDK's SSAI ad manager. An impression stores the ad
 * in currentAd and fires start, a started event fires join, each quartile callback fires only once
 * the measured playhead passes 90% of that quartile's nominal time, and completion fires the
 * ad-break stop. The getters read currentAd, or the SDK singleton, and fall back to the superclass
 * when those give null.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSSAIEventsListeners
import com.mediamelon.smartstreaming.MMSmartStreamingExo2
import com.mediamelon.smartstreaming.mmAd
import com.mediamelon.smartstreaming.mmAdTimelineInfo
import com.npaw.analytics.utils.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.shared.extensions.Log

open class NowtilusAdAdapter : AdAdapter(null), MMSSAIEventsListeners {

    /**
     * Set only by onAdImpression and never cleared, so after onAdComplete the getters keep
     * reporting the last ad until the next impression replaces it.
     */
    protected var currentAd: mmAd? = null

    init {
        // This runs during construction, so a subclass override of registerListeners executes
        // before that subclass's own fields are initialized.
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        // The singleton's ssaiAdManager is the source of every onAd* and onCue* callback below.
        MMSmartStreamingExo2.getInstance().ssaiAdManager.addListener(this)
    }

    override fun unregisterListeners() {
        // The SDK listener is removed before the superclass teardown, the reverse of the
        // registration order.
        MMSmartStreamingExo2.getInstance().ssaiAdManager.removeListener(this)
        super.unregisterListeners()
    }

    override fun getPosition(): AdPosition {
        // No current ad, or any string other than these three, yields UNKNOWN.
        return when (currentAd?.position) {
            "PRE" -> AdPosition.PRE
            "MID" -> AdPosition.MID
            "POST" -> AdPosition.POST
            else -> AdPosition.UNKNOWN
        }
    }

    override fun getTitle(): String? {
        return currentAd?.adTitle ?: super.getTitle()
    }

    override fun getResource(): String? {
        // The value comes from the SDK singleton rather than the current ad, so every ad reports
        // the same VAST URL.
        return MMSmartStreamingExo2.getInstance().vastURLfromApplication ?: super.getResource()
    }

    override fun getDuration(): Double? {
        return currentAd?.adDuration?.toDouble() ?: super.getDuration()
    }

    override fun fireStop(params: Map<String, String>?) {
        // A null map is replaced by a new one; a caller's map is copied, so it is left as it was, and
        // the copy carries the playhead.
        val newParams = params?.toMutableMap() ?: HashMap()

        // Skipped when the video adapter, player adapter or playhead is null; a playhead of 12.5
        // is stored as "12.5".
        videoAdapter?.playerAdapter?.playhead?.let { newParams["playhead"] = it.toString() }

        super.fireStop(newParams)
    }

    override val playerName: String get() {
        return "Nowtilus"
    }

    override val playerVersion: String? get() {
        // Yields "Nowtilus-" followed by the SDK version string.
        return "${playerName}-${MMSmartStreamingExo2.getVersion()}"
    }

    override fun getPlayhead(): Double? {
        // The chronometer delta is divided by 1000.0 and anything not above zero is clamped, so
        // 2500 gives 2.5 and -10 gives 0.0.
        return (adChronos.adViewability.getDeltaTime(false) / 1000.0).let {
            if (it > 0) it else 0.0
        }
    }

    override fun getIsAdSkippable(): Boolean? {
        // Any offset of 0 or less means not skippable; only a null offset or a null ad defers to
        // the superclass.
        return currentAd?.adSkipOffset?.let { it > 0 } ?: super.getIsAdSkippable()
    }

    override fun getAdCreativeId(): String? {
        return currentAd?.adCreativeId ?: super.getAdCreativeId()
    }

    override fun getAdInsertionType(): String? {
        return InsertionType.SERVER_SIDE.value
    }

    override fun onAdProgress(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdProgress**")
    }

    override fun onAdImpression(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdImpression**${mmAdToString(ssaiAdInfo)}")
        currentAd = ssaiAdInfo
        // Only start fires here; join waits for onAdStarted.
        fireStart()
    }

    override fun onAdStarted(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdStarted**${mmAdToString(ssaiAdInfo)}")
        fireJoin()
    }

    override fun onAdFirstQuartile(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdFirstQuartile**")
        ssaiAdInfo?.let {
            val adDuration = it.adDuration
            // A playhead of 0 becomes null, so no quartile fires before the chronometer has
            // advanced.
            getPlayhead()?.let {
                if (it > 0) it else null
            }?.let {
                // The threshold is 90% of a quarter of the duration; with adDuration 20 it is 4.5,
                // so a playhead of 4.0 sends nothing.
                if (it > (adDuration / 4.0) * 0.9) fireQuartile(1)
            }
        }
    }

    override fun onAdMidpoint(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdMidpoint**")
        ssaiAdInfo?.let {
            val adDuration = it.adDuration
            getPlayhead()?.let {
                if (it > 0) it else null
            }?.let {
                // With adDuration 20 the threshold is 9.0.
                if (it > (adDuration / 4.0) * 2 * 0.9) fireQuartile(2)
            }
        }

    }

    override fun onAdThirdQuartile(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdThirdQuartile**")
        ssaiAdInfo?.let {
            val adDuration = it.adDuration
            getPlayhead()?.let {
                if (it > 0) it else null
            }?.let {
                // With adDuration 20 the threshold is 13.5.
                if (it > (adDuration / 4.0) * 3 * 0.9) fireQuartile(3)
            }
        }
    }

    override fun onAdComplete(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onAdComplete**")
        // Completion closes the whole ad break, not just this ad, and leaves currentAd set.
        fireAdBreakStop()
    }

    override fun onCueTimelineEnter(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onCueTimelineEnter**")
    }

    override fun onCueTimelineExit(ssaiAdInfo: mmAd?) {
        Log.analytics.verbose("**onCueTimelineExit**")
    }

    override fun onCueTimelineAdded(timelineInfo: mmAdTimelineInfo?)  {
        Log.analytics.verbose("**onCueTimelineAdded** ${printAdTimelineInfo(timelineInfo)}")
    }

    /**
     * Used only for the verbose log; a null timeline still produces a "TotalAds: null" line.
     */
    fun printAdTimelineInfo(timelineInfo: mmAdTimelineInfo?): String? {
        return StringBuilder().apply {
            append("TotalAds: ${timelineInfo?.totalAds}").append("\n")
            timelineInfo?.adInfos?.forEach {
                append(mmAdToString(it)).append("\n")
            }
        }.toString()
    }

    /**
     * A null ad returns null, which the log templates above print as "null".
     */
    fun mmAdToString(ad: mmAd?): String? {
        return ad?.let {
            StringBuilder("mmAd{").apply {
                append("adId='").append(ad.adId).append('\'')
                append(", adCreativeId='").append(ad.adCreativeId).append('\'')
                append(", adTitle='").append(ad.adTitle).append('\'')
                append(", adServer='").append(ad.adServer).append('\'')
                append(", adDuration=").append(ad.adDuration)
                append(", adCurrentPlaybackTimeInSec=").append(ad.adCurrentPlaybackTimeInSec)
                append(", position='").append(ad.position).append('\'')
                append(", streamType='").append(ad.streamType).append('\'')
                append(", isLinear=").append(ad.isLinear)
                append(", adIndex=").append(ad.adIndex)
                append(", startTimeInMs=").append(ad.startTimeInMs)
                append(", endTime=").append(ad.endTime)
                append(", adInfo=").append(ad.adInfo)
                append(", adSkipOffset=").append(ad.adSkipOffset)
                append(", totalAds=").append(ad.totalAds)
                append(", impressionTrackers=").append(ad.impressionTrackers)
                append(", startTrackers=").append(ad.startTrackers)
                append(", firstQuartileTrackers=").append(ad.firstQuartileTrackers)
                append(", midpointTrackers=").append(ad.midpointTrackers)
                append(", thirdQuartileTrackers=").append(ad.thirdQuartileTrackers)
                append(", completeTrackers=").append(ad.completeTrackers)
                append(", clickTrackingURLs=").append(ad.clickTrackingURLs)
                append(", clickThroughURLs=").append(ad.clickThroughURLs)
                append('}')
            }.toString()
        }
    }

}
