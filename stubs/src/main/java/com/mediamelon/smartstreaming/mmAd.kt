// Plain stand-in for the SSAI SDK's ad and cue timeline records, which no registry here serves.
package com.mediamelon.smartstreaming

/** adDuration in seconds; adSkipOffset null when the ad gives none. */
class mmAd(
    val adId: String? = null,
    val adCreativeId: String? = null,
    val adTitle: String? = null,
    val adServer: String? = null,
    val adDuration: Long = 0,
    val adCurrentPlaybackTimeInSec: Long = 0,
    val position: String? = null,
    val streamType: String? = null,
    val isLinear: Boolean = true,
    val adIndex: Int = 0,
    val startTimeInMs: Long = 0,
    val endTime: Long = 0,
    val adInfo: String? = null,
    val adSkipOffset: Int? = null,
    val totalAds: Int = 0,
    val impressionTrackers: List<String>? = null,
    val startTrackers: List<String>? = null,
    val firstQuartileTrackers: List<String>? = null,
    val midpointTrackers: List<String>? = null,
    val thirdQuartileTrackers: List<String>? = null,
    val completeTrackers: List<String>? = null,
    val clickTrackingURLs: List<String>? = null,
    val clickThroughURLs: List<String>? = null,
)

class mmAdTimelineInfo(val totalAds: Int? = null, val adInfos: List<mmAd>? = null)
