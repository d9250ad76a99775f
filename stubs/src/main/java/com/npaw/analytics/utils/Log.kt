// Plain stand-in for the analytics library's Log.analytics, which no registry here serves; reached
// both as a top-level extension and as a member of the object Log.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

private val analyticsLogger = SharedLog.Logger("Analytics")

val SharedLog.analytics: SharedLog.Logger get() = analyticsLogger

object Log {
    val SharedLog.analytics: SharedLog.Logger get() = analyticsLogger
}
