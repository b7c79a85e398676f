/*
 * Builds the media session queue from a local audio list, with one QueueItem per track. Each
 * item's queue id is its list position, which onSkipToQueueItem reads back as an index. Any other
 * AudioList makes call throw IllegalStateException. A single description builder is reused, but
 * every setter runs for every track, so no field carries over. A missing url sets a null media
 * uri.
 */
package app.landaria.player.Services

import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.sources.LocalAudioSource

import java.util.concurrent.Callable

internal class QueueItemsCallable(
    private val audios: AudioList<*>
) : Callable<List<MediaSessionCompat.QueueItem>> {

  @Throws(Exception::class)
  override fun call(): List<MediaSessionCompat.QueueItem> {
    val audios =
      audios as? LocalAudioSource
          ?: throw IllegalStateException(
              "audios are null or not local"
          )
    val queueItems =
      mutableListOf<MediaSessionCompat.QueueItem>()

    val builder =
      MediaDescriptionCompat.Builder()

    audios
        .audios
        .withIndex()
        .forEach { (pos, it) ->

          builder
              .setTitle(it.title)
              .setSubtitle(it.artist)
              .setDescription(it.duration.toString())
              .setMediaId(it.mediaId)
              .setMediaUri(
                  it
                      .url(false)
                      ?.let(Uri::parse)
              )

          val item = MediaSessionCompat.QueueItem(
              builder.build(), pos.toLong()
          )
          queueItems += item
        }

    return queueItems
  }
}
