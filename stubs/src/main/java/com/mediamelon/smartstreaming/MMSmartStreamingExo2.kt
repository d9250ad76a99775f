// Plain stand-in for the SSAI SDK's ExoPlayer 2 entry point, which no registry here serves.
package com.mediamelon.smartstreaming

class MMSmartStreamingExo2 private constructor() {
    val ssaiAdManager = MMSSAIAdManager()
    var vastURLfromApplication: String? = null

    companion object {
        private val instance = MMSmartStreamingExo2()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getVersion() = "stand-in-exo2"
    }
}
