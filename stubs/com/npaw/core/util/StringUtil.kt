// Stand-in for the analytics SDK's string helper (the SDK can't be had here): a rendition is text such as
// 1280x720@2.5Mbps, leaving out a part that is 0, or null when there is nothing.
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    fun rendition(height: Long, width: Long, bitrate: Double): String? {
        val size = if (width > 0 && height > 0) "${width}x$height" else null
        val rate = if (bitrate > 0) "%.2f".format(Locale.US, bitrate / 1e6).trimEnd('0').trimEnd('.') + "Mbps" else null
        return listOfNotNull(size, rate).joinToString("@").ifEmpty { null }
    }
}
