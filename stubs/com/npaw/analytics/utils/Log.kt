// Stand-in for the analytics SDK's log holder (the SDK can't be had here): its analytics logger.
package com.npaw.analytics.utils

object Log {
    private val analyticsLog = com.npaw.shared.extensions.Log("Analytics")

    val com.npaw.shared.extensions.Log.Companion.analytics get() = analyticsLog
}
