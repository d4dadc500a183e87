package com.nortazo.wowvideoapp.download.backendapi

import android.content.Context
import android.util.DisplayMetrics

/**
 * Picks the links that fit this device out of the backend's maps:
 * - pictures (IconURIs, PictureURIs) are keyed by density bucket: "ldpi" ... "xxxhdpi";
 * - thumbnails (ThumbnailURIs) are keyed by their width in pixels, e.g. "200", "640", "1280";
 * - video links (Links) are keyed "hls" (HLS playlist), "sd" and "hd" (progressive files, with size).
 */
object WOWApiResourceResolver {
    const val LINK_HLS = "hls"
    const val LINK_SD = "sd"
    const val LINK_HD = "hd"

    private val densityBuckets = listOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    /** Screens at least this many pixels on their longer side get the "hd" file. */
    private const val HD_MIN_PIXELS = 1280

    /**
     * The picture for the screen's density bucket; when missing, the next larger one, then the next
     * smaller one, then any picture at all.
     */
    fun extractPictureUri(context: Context, pictureURIs: Map<String, String>?): String? {
        if (pictureURIs.isNullOrEmpty()) return null
        // densityBucket only returns names from this list, so the index is never -1.
        val index = densityBuckets.indexOf(densityBucket(context))
        // For example, on an xhdpi screen the order is xhdpi, xxhdpi, xxxhdpi, then hdpi, mdpi,
        // ldpi.
        val order = densityBuckets.subList(index, densityBuckets.size) + densityBuckets.subList(0, index).reversed()
        return order.firstNotNullOfOrNull { pictureURIs[it] } ?: pictureURIs.values.firstOrNull()
    }

    /** The narrowest thumbnail at least thumbScale pixels wide, else the widest there is. */
    fun extractVideoThumbnailUri(thumbnailURIs: Map<String, String>?, thumbScale: Int): String? {
        // Keys that are not whole numbers are dropped. With widths 200, 640 and 1280, a thumbScale
        // of 500 gives 640 and 2000 gives 1280.
        val byWidth = thumbnailURIs.orEmpty().mapNotNull { (key, uri) -> key.toIntOrNull()?.let { it to uri } }
            .sortedBy { it.first }
        return (byWidth.firstOrNull { it.first >= thumbScale } ?: byWidth.lastOrNull())?.second
    }

    fun extractHlsStreamingUri(links: Map<String, WOWApiModel.DownloadLinkData>?): String? =
        links?.get(LINK_HLS)?.Uri

    /** The progressive file in the quality that fits the screen, for streaming. */
    fun extractAdaptiveStreamingUri(context: Context, links: Map<String, WOWApiModel.DownloadLinkData>?): String? =
        extractDownloadData(context, links)?.Uri

    /** The progressive file in the quality that fits the screen, falling back to the other quality. */
    fun extractDownloadData(context: Context, links: Map<String, WOWApiModel.DownloadLinkData>?): WOWApiModel.DownloadLinkData? {
        if (links == null) return null
        val metrics = context.resources.displayMetrics
        // The longer side is used, so orientation does not matter: 1280x720 gets hd, 1024x600 gets
        // sd.
        val preferred = if (maxOf(metrics.widthPixels, metrics.heightPixels) >= HD_MIN_PIXELS) LINK_HD else LINK_SD
        val other = if (preferred == LINK_HD) LINK_SD else LINK_HD
        // An entry with a null Uri counts as missing. The result is null when neither quality has
        // one.
        return links[preferred]?.takeIf { it.Uri != null } ?: links[other]?.takeIf { it.Uri != null }
    }

    private fun densityBucket(context: Context): String {
        val dpi = context.resources.displayMetrics.densityDpi
        return when {
            // A density between two constants rounds up, so 200 dpi (above 160, at most 240) is
            // hdpi.
            dpi <= DisplayMetrics.DENSITY_LOW -> "ldpi"
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            dpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            dpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            dpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }
}
