/*
 * Loads a playlist by numeric media id and converts its first entry to metadata; a null or empty
 * playlist gives null.
 */
package com.valsatec.android.podcast.service.media.server

import android.support.v4.media.MediaMetadataCompat
import repository.Breadcrumbs
import model.toMediaMetadataList

internal class PlaylistItemLoader(private val mediaId: String) {
    suspend operator fun invoke(): List<MediaMetadataCompat>? {
        return Breadcrumbs.loadPlaylist(mediaId.toInt())?.getOrNull(0)?.toMediaMetadataList()
    }
}
