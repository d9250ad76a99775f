// Plain stand-in for the SSAI SDK's listener interface, which no registry here serves.
package com.mediamelon.smartstreaming

interface MMSSAIEventsListeners {
    fun onAdProgress(ssaiAdInfo: mmAd?)
    fun onAdImpression(ssaiAdInfo: mmAd?)
    fun onAdStarted(ssaiAdInfo: mmAd?)
    fun onAdFirstQuartile(ssaiAdInfo: mmAd?)
    fun onAdMidpoint(ssaiAdInfo: mmAd?)
    fun onAdThirdQuartile(ssaiAdInfo: mmAd?)
    fun onAdComplete(ssaiAdInfo: mmAd?)
    fun onCueTimelineEnter(ssaiAdInfo: mmAd?)
    fun onCueTimelineExit(ssaiAdInfo: mmAd?)
    fun onCueTimelineAdded(timelineInfo: mmAdTimelineInfo?)
}
