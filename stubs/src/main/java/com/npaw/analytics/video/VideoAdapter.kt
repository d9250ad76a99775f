// Plain stand-in for the analytics library's content video adapter, which no registry here serves:
// the app hands it to the ad adapter with what its content player reports.
package com.npaw.analytics.video

class PlayerAdapter(var bitrate: Long? = null, var playhead: Double? = null)

class VideoAdapter(val playerAdapter: PlayerAdapter = PlayerAdapter())
