/*
 * Binds the common Nowtilus ad adapter to the Media3 SDK singleton. Construction registers the
 * adapter as a listener on the singleton's ad manager, and unregistering removes it before the
 * base cleanup runs. The resource is read by reflection from the singleton, and the player version
 * joins the player name to the SDK version.
 */
package com.npaw.nowtilus

import com.mediamelon.smartstreaming.media3.MMSmartStreamingMedia3

open class NowtilusAdAdapter : CommonNowtilusAdAdapter() {
    init {
        // Registering at construction means each new instance receives ad callbacks immediately.
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        MMSmartStreamingMedia3.getInstance().ssaiAdManager.addListener(this)
    }

    override fun unregisterListeners() {
        MMSmartStreamingMedia3.getInstance().ssaiAdManager.removeListener(this)
        super.unregisterListeners()
    }

    // Reads the stream URL from the SDK's internal fields, falling back to the base resource
    override fun getResource(): String? {
        return runCatching {
            MMSmartStreamingMedia3.getInstance().javaClass.getDeclaredField("mediaURL").let {
                // A private field can only be read after access checks are turned off.
                it.isAccessible = true
                it.get(MMSmartStreamingMedia3.getInstance()) as? String
            }
        }.getOrNull() ?:
        runCatching {
            // Any failure here, such as a missing or unreadable field, is caught and falls through
            // to the base resource.
            MMSmartStreamingMedia3.getInstance().javaClass.getDeclaredField("vastURLfromApplication").let {
                it.get(MMSmartStreamingMedia3.getInstance()) as? String
            }
        }.getOrNull() ?:
        super.getResource()
    }

    /**
     * Gives playerName, a hyphen and the SDK version.
     */
    override val playerVersion: String?
        get() = playerName + "-" + MMSmartStreamingMedia3.getVersion()
}
