/*
 * Links a common Nowtilus ad adapter to the MediaMelon SSAI ad manager singleton: it subscribes on
 * construction, and reports that SDK's VAST URL and version.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.MMSmartStreamingExo2

class NowtilusAdAdapter
    : CommonNowtilusAdAdapter() {

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        MMSmartStreamingExo2.getInstance().ssaiAdManager.addListener(this)
    }

    override fun unregisterListeners() {
        // Teardown runs in the reverse order of registration, removing the SSAI listener before
        // the parent's listeners.
        MMSmartStreamingExo2.getInstance().ssaiAdManager.removeListener(this)
        super.unregisterListeners()
    }

    override fun getResource(): String? {
        // Falls back to the inherited resource when no VAST URL is set.
        return MMSmartStreamingExo2.getInstance().vastURLfromApplication ?: super.getResource()
    }

    override val playerVersion: String? get() {
        return "$playerName-${MMSmartStreamingExo2.getVersion()}"
    }
}
