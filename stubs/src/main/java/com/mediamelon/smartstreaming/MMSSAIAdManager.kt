// Plain stand-in for the SSAI SDK's ad manager, which no registry here serves. The SDK's side (an
// app, a test) calls every registered listener through notifyListeners.
package com.mediamelon.smartstreaming

import java.util.concurrent.CopyOnWriteArrayList

class MMSSAIAdManager {
    private val listeners = CopyOnWriteArrayList<MMSSAIEventsListeners>()

    fun addListener(listener: MMSSAIEventsListeners) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: MMSSAIEventsListeners) {
        listeners.remove(listener)
    }

    fun notifyListeners(event: (MMSSAIEventsListeners) -> Unit) = listeners.forEach(event)
}
