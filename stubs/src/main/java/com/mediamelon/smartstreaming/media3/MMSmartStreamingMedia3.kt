// Plain stand-in for the SSAI SDK's media3 entry point, which no registry here serves. The app sets
// the URL fields, which the adapter reads by reflection.
package com.mediamelon.smartstreaming.media3

import com.mediamelon.smartstreaming.MMSSAIAdManager

class MMSmartStreamingMedia3 private constructor() {
    val ssaiAdManager = MMSSAIAdManager()
    @JvmField var mediaURL: String? = null
    @JvmField var vastURLfromApplication: String? = null

    companion object {
        private val instance = MMSmartStreamingMedia3()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getVersion() = "stand-in-media3"
    }
}
