/*
 * Orders media files by bitrate, highest first, by swapping the arguments to compareValues.
 */
package com.mireza.sdk.ui.repo

import com.mireza.sdk.data.MediaFile

class BitrateDescendingComparator : Comparator<MediaFile> {
    override fun compare(mf1: MediaFile, mf2: MediaFile): Int =
        compareValues(mf2.bitrate, mf1.bitrate)
}
