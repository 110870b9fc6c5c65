/*
 * Orders media files by bitrate, so sorting puts the lowest bitrate first.
 */
package com.mireza.sdk.ui.repo

import com.mireza.sdk.data.MediaFile

class BitrateAscendingComparator : Comparator<MediaFile> {
    override fun compare(mf1: MediaFile, mf2: MediaFile): Int =
        compareValues(mf1.bitrate, mf2.bitrate)
}
