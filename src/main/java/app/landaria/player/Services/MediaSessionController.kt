/*
 * Connects the playback service to an Android MediaSessionCompat in both directions. Commands from
 * the session, such as transport controls, queue picks, media ids, repeat and shuffle requests and
 * media buttons, become action intents handed to service.handleIntent. The reporter callbacks from
 * the service push metadata, queue, playback state, shuffle and repeat mode into the session and
 * send music-status broadcasts. The session and its callback are set up in init, which ends with
 * one updateSession call, and onDestroy deactivates and releases the session. The track,
 * play-state and notification callbacks leave the session alone while lockscreenEnabled is false,
 * though the play-state and metadata broadcasts still go out.
 */
package app.landaria.player.Services

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import app.landaria.player.App
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Fragments.equalizer.EqualizerHelper
import app.landaria.player.Helpers.Logger
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.MetadataUtils
import app.landaria.player.Utils.applySchedulers
import app.landaria.player.sources.LocalAudioSource

import com.widgets.music.WIDGET

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MediaSessionController(
  val service: PlayingService
) : CompositeReporter.EmptyReporter() {

  private var queueDisposable: Disposable? = null
  /**
   * Counts headset presses in the current press window. It is 0 when idle and 1 or 2 while a
   * delayed action is pending. It returns to 0 when that action runs or on a third press.
   */
  private var pressCount = 0

  /**
   * The press window in milliseconds, used as the postDelayed delay in handleMediaButton.
   */
  private val pressTimeout = 400

  /**
   * Read once from the "translatelockscreen" preference, defaulting to true. Setting it to false
   * calls mediaSession.setActive(false) at once. Setting it to true does nothing here, so the session
   * changes only on the next update.
   */
  var lockscreenEnabled: Boolean =
    App.prefs().getBoolean("translatelockscreen", true)
    set(value) {
      field = value
      if (!field) {
        mediaSession.setActive(false)
      }
    }

  /**
   * One builder is reused for every playback state. The action set is fixed here, and each
   * setState call overwrites the state, position and speed of the previous build, so every state
   * the session receives advertises the same actions.
   */
  private val stateBuilder = PlaybackStateCompat.Builder()
    .setActions(
      (
        PlaybackStateCompat.ACTION_PLAY
          or PlaybackStateCompat.ACTION_PAUSE
          or PlaybackStateCompat.ACTION_PLAY_PAUSE
          or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
          or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
          or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
          or PlaybackStateCompat.ACTION_STOP
          or PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
          or PlaybackStateCompat.ACTION_SET_REPEAT_MODE
          or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
          or PlaybackStateCompat.ACTION_SEEK_TO
          or PlaybackStateCompat.ACTION_FAST_FORWARD
        )
    )

  /**
   * Assigned in init before the callback is installed, so it is set for every member used after
   * construction.
   */
  lateinit var mediaSession: MediaSessionCompat
    private set

  init {

    // Media button broadcasts are aimed at MediaButtonReceiver. The same pending intent goes both
    // to the session constructor and to setMediaButtonReceiver below.
    val receiver =
      ComponentName(service, MediaButtonReceiver::class.java)
    val mediaButtonIntent =
      PendingIntent.getBroadcast(
        service,
        0,
        Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver),
        0
      )
    val session = MediaSessionCompat(
      service,
      "LandariaServiceTag",
      receiver,
      mediaButtonIntent
    )
    this.mediaSession = session
    session
      .apply {
        setMediaButtonReceiver(mediaButtonIntent)

        // Controllers that open the player's UI from the session launch MainActivity.
        setSessionActivity(
          PendingIntent.getActivity(
            service,
            469,
            Intent(service, MainActivity::class.java),
            0
          )
        )

        setFlags(
          MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
      }
    session.setCallback(object : MediaSessionCompat.Callback() {
      // Only a LocalAudioSource playlist exposes a list. For any other source this returns null,
      // and the queue and media-id commands below do nothing.
      private fun currentList(): List<AbsAudio>? {
        val source = PlayingService.playlist
        return if (source is LocalAudioSource) {
          source.audios
        } else null
      }

      // Index -1, the no-match result of indexOfFirst, is ignored. Otherwise the service is marked
      // foreground and asked to load that index through the load action with the index_track
      // extra.
      private fun loadIndex(index: Int) {
        if (index == -1) return
        PlayingService.foreground = true
        val newIntent: Intent = Intent("app.landaria.player.action.load")
          .putExtra("index_track", index)
        service.handleIntent(
          "app.landaria.player.action.load", false, intent = newIntent
        )
      }

      override fun onFastForward() {}

      // Queue ids are the list positions set by QueueItemsCallable, so the id is used directly as
      // an index after a bounds check. For example, id 5 on a 3-track list is dropped.
      override fun onSkipToQueueItem(queueId: Long) {
        val list = currentList() ?: return
        val index = queueId.toInt()
        if (index >= 0 && list.size > index) {
          loadIndex(index)
        }
      }

      override fun onRewind() {
      }

      // A media id that is not in the list gives -1, which loadIndex ignores. A missing list
      // returns before the lookup.
      override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        val index = currentList()?.indexOfFirst { it.mediaId == mediaId }
            ?: return
        loadIndex(index)
      }

      // Our own button handling runs first. The default session handling sees the intent only when
      // handleMediaButton declines it: non-down events, blocked buttons or unhandled keys.
      override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
        return (handleMediaButton(
          mediaButtonEvent
        ) || super.onMediaButtonEvent(mediaButtonEvent))
      }

      // Each transport command builds an intent whose action is the same string passed as the
      // first argument of handleIntent.
      override fun onPlay() {
        val newIntent: Intent = Intent(
          "app.landaria.player.action.Instantly.Play"
        )
        service.handleIntent("app.landaria.player.action.Instantly.Play", false, intent = newIntent)
      }

      override fun onPause() {
        Logger.log("mediaSession: onPause")
        val newIntent: Intent = Intent(
          "app.landaria.player.action.Instantly.Pause"
        )
        service.handleIntent("app.landaria.player.action.Instantly.Pause", false, intent = newIntent)
      }

      override fun onSkipToNext() {
        Logger.log("mediaSession: onSkipToNext")
        val newIntent: Intent = Intent(
          "app.landaria.player.action.next"
        )
        service.handleIntent("app.landaria.player.action.next", false, intent = newIntent)
      }

      override fun onSkipToPrevious() {
        Logger.log("mediaSession: onSkipToPrevious")
        val newIntent: Intent = Intent(
          "app.landaria.player.action.previous"
        )
        service.handleIntent("app.landaria.player.action.previous", false, intent = newIntent)
      }

      override fun onStop() {
        val newIntent: Intent = Intent(
          "app.landaria.player.action.close"
        )
        service.handleIntent("app.landaria.player.action.close", false, intent = newIntent)
      }

      override fun onSetShuffleMode(shuffleMode: Int) {
        // SHUFFLE_MODE_INVALID is not a real request, so it sends nothing.
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_INVALID) return
        // PlayingService.isShuffle() is the current shuffle state, so the toggle
        // extra is true only when the request differs from it. Current true and request NONE gives
        // true; current true and request ALL gives false.
        val shuffle = (shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE) xor PlayingService.isShuffle()
        val newIntent: Intent = Intent(
          "app.landaria.player.action.shuffle"
        )
          .putExtra(
            "shuffle_toggle", shuffle
          )
        service.handleIntent(
          "app.landaria.player.action.shuffle", false, intent = newIntent
        )
      }

      override fun onSetRepeatMode(repeatMode: Int) {
        // Reverse of onLoopChanged, except that GROUP also maps to List. Modes 100 and 101 only
        // take effect when Loop.isNextAvailable(); otherwise they become Loop.No.
        val loop = when (repeatMode) {
          PlaybackStateCompat.REPEAT_MODE_GROUP,
          PlaybackStateCompat.REPEAT_MODE_ALL -> Loop.List

          PlaybackStateCompat.REPEAT_MODE_ONE -> Loop.Track
          else -> when {
            !Loop.isNextAvailable() -> Loop.No

            else ->
              // 100 and 101 are the app's own repeat modes
              when (repeatMode) {
                100 -> Loop.NextStop
                101 -> Loop.NextList
                else -> Loop.No
              }
          }
        }
        // The loop is sent as its ordinal, so the extra depends on the declaration order of Loop.
        val newIntent: Intent =
          Intent("app.landaria.player.action.loop").putExtra(
            "loop_extra_enum",
            loop.ordinal
          )
        service.handleIntent(
          "app.landaria.player.action.loop", false, intent = newIntent
        )
      }

      override fun onSeekTo(position: Long) {
        // The session gives milliseconds, and seekTo gets whole seconds, truncated: 61500 becomes
        // 61.
        PlayingService.seekTo((position / 1000f).toInt())
      }
    })

    // PlayingService.isPlaying serves as the playing flag here, as in the defaults of updateDelayed,
    // updatePlaybackState and broadcastMetadata.
    updateSession(PlayingService.isPlaying)
  }

  /**
   * Sends a play-state-changed broadcast carrying the playing flag. onPlayStateChanged sends it
   * whether or not lockscreenEnabled is set.
   */
  private fun sendPlayStateBroadcast(play: Boolean) {
    val iPlayStateChanged = Intent("com.android.music.playstatechanged")
      .putExtra("playing", play)

    service.sendBroadcast(iPlayStateChanged)
  }

  val sessionToken: MediaSessionCompat.Token get() = mediaSession.sessionToken

  override fun onDestroy() {
    mediaSession.setActive(false)
    mediaSession.release()
  }

  /**
   * Only a change to playing refreshes the session here; a change to paused does nothing in this
   * method.
   */
  override fun onPlayingChanged(playing: Boolean) {
    if (playing) {
      updateSession(playing)
    }
  }

  fun loadQueue(audios: AudioList<*>) {
    // Disposing the previous subscription first keeps an older queue build from overwriting a
    // newer one. A non-local list makes QueueItemsCallable throw, and that error goes to
    // ErrorLogger while the session queue stays as it was.
    queueDisposable?.dispose()

    queueDisposable =
      Observable.fromCallable(QueueItemsCallable(audios))
        .applySchedulers()
        .subscribe(Consumer<List<MediaSessionCompat.QueueItem>> {
          mediaSession.setQueue(it)
        }, ErrorLogger)
  }

  /**
   * The playing flag is fixed at call time, but the position is read when the delayed task runs,
   * through the default of updatePlaybackState. lockscreenEnabled is checked both here and again
   * when the task runs.
   */
  fun updateDelayed(
    playing: Boolean = PlayingService.isPlaying,
    timeout: Long = 100
  ) {
    if (lockscreenEnabled) {
      App.mainHandler()
        .postDelayed(object :
          Runnable {
          override fun run() {
            updatePlaybackState(playing)
          }
        }, timeout)
    }
  }

  /**
   * Mirror of onSetRepeatMode: NextStop and NextList travel as the app's own values 100 and 101,
   * which onSetRepeatMode maps back.
   */
  override fun onLoopChanged(loop: Loop) {
    val repeatMode = when (loop) {

      Loop.List -> PlaybackStateCompat.REPEAT_MODE_ALL
      Loop.Track -> PlaybackStateCompat.REPEAT_MODE_ONE
      Loop.NextStop -> 100
      Loop.NextList -> 101
      else -> PlaybackStateCompat.REPEAT_MODE_NONE
    }
    mediaSession.setRepeatMode(repeatMode)
  }

  override fun onShuffleChanged(shuffle: Boolean) {
    mediaSession
      .setShuffleMode(
        if (shuffle) PlaybackStateCompat.SHUFFLE_MODE_ALL
        else PlaybackStateCompat.SHUFFLE_MODE_NONE
      )
  }

  override fun onPlayStateChanged(
    playing: Boolean,
    audio: AbsAudio?,
    suppressNotification: Boolean
  ) {
    // The session is updated only while lockscreenEnabled is true, but the play-state broadcast
    // goes out in both cases.
    if (lockscreenEnabled) {
      updateSession(playing, suppressNotification)
    }
    sendPlayStateBroadcast(playing)
  }

  override fun onNotificationUpdate(
    track: AbsAudio,
    index: Int,
    playing: Boolean,
    count: Int,
    bitmap: Bitmap?,
    coverUrl: String?,
    colorPair: ColorUtils.ColorPair?
  ) {
    // The metadata broadcast is sent before the lockscreenEnabled check, so it goes out even when
    // the session is left untouched.
    broadcastMetadata(track)
    if (!lockscreenEnabled) return

    Logger.log(
      "mediaSession: onChangeTrack called first time"
    )

    // TRACK_NUMBER is 1-based: index 0 becomes 1. DURATION turns seconds into milliseconds: 215
    // becomes 215000.
    val metaBuilder = MediaMetadataCompat.Builder()
      .putLong(
        "android.media.metadata.TRACK_NUMBER",
        index + 1L
      )
      .putLong(
        "android.media.metadata.NUM_TRACKS",
        count.toLong()
      )
      .putString(
        "android.media.metadata.MEDIA_ID",
        track.mediaId
      )
      .putString(
        "android.media.metadata.ARTIST",
        MetadataUtils.formatArtist(track.artist)
      )
      .putString(
        "android.media.metadata.GENRE",
        MetadataUtils.formatGenre(track.genre)
      )
      .putLong(
        "android.media.metadata.DURATION",
        track.duration * 1000L
      )
      .putString(
        "android.media.metadata.ALBUM",
        MetadataUtils.formatAlbum(track.album)
      )
      .putString(
        "android.media.metadata.TITLE",
        track.title
      )

    // With no bitmap, the fallback drawable is decoded, and the cover_default key marks the
    // metadata as using it. isInvalid records which case was taken, for the error report below.
    val (isInvalid, cover) = when {
      bitmap == null -> {
        val defaultCover =
          (service.resources.run {
            BitmapFactory.decodeResource(this,
              R.drawable.fallback_cover)
          })
        metaBuilder.putLong(
          "com.widgets.music.cover_default",
          WIDGET.METADATA_VALUE_COVER_DEFAULT
        )
        true to defaultCover
      }
      else -> false to bitmap
    }

    // cover is null here if decoding the fallback resource yields null; in that case art stays
    // null and nothing is reported.
    val config = cover?.config

    var art: Bitmap? = cover
    // a bitmap without config is not passed to the session
    if (cover != null && config == null) {
      art = null
      ErrorReporter.report(
        IllegalStateException(
          "mediaSessionReporter: config in bitmap is null, isCoverDefault = $isInvalid"
        )
      )
    }

    metaBuilder.putBitmap("android.media.metadata.ALBUM_ART", art)
    mediaSession.setMetadata(metaBuilder.build())
    // Shuffle and repeat are re-applied from PlayingService with every metadata update. The
    // session is then activated, and its position reset to 0 with the current playing flag.
    onShuffleChanged(PlayingService.isShuffle())
    onLoopChanged(PlayingService.loop)
    mediaSession.setActive(true)
    updatePlaybackState(position = 0)
  }

  override fun onTrackChanged(
    audio: AbsAudio,
    index: Int,
    count: Int,
    playing: Boolean,
    notificationVisible: Boolean,
    notify: Boolean
  ) {
    // Unlike onNotificationUpdate, this leaves metadata alone and only refreshes the state and
    // activation.
    if (lockscreenEnabled) {
      updateSession(playing)
    }
  }

  private fun broadcastMetadata(audio: AbsAudio) {
    val intent = Intent("com.android.music.metachanged")
      .putExtra("track", audio.title)
      .putExtra("album", audio.album)
      .putExtra("artist", audio.artist)
      .putExtra("playing", PlayingService.isPlaying)
    service.sendBroadcast(intent)
  }

  /**
   * Defaults are evaluated on each call from PlayingService. Nothing is written while
   * lockscreenEnabled is false. The third setState argument is the playback speed, taken from
   * EqualizerHelper.effectPlayback().
   */
  fun updatePlaybackState(
    playing: Boolean = PlayingService.isPlaying,
    position: Long =
      PlayingService.bassPlayer.position() / 1000 * 1000L
  ) {
    if (lockscreenEnabled) {
      try {
        mediaSession.setPlaybackState(
          stateBuilder
            .setState(
              when {
                playing ->
                  PlaybackStateCompat.STATE_PLAYING
                else -> PlaybackStateCompat.STATE_PAUSED
              },
              position,
              EqualizerHelper.effectPlayback()
            )
            .build()
        )
      } catch (e: IllegalStateException) {
        // An IllegalStateException from setPlaybackState is reported, not rethrown, so callers
        // such as the delayed task in updateDelayed carry on.
        ErrorReporter.report(e)
      }
    }
  }

  private fun updateSession(
    playing: Boolean,
    suppressNotification: Boolean = false
  ) {
    // updatePlaybackState writes the state only while lockscreenEnabled is true. The direct call
    // below writes it in every case, with the position read from the player.
    updatePlaybackState(playing)
    mediaSession.setPlaybackState(stateBuilder
      .setState(
        when {
          playing -> PlaybackStateCompat.STATE_PLAYING
          else -> PlaybackStateCompat.STATE_PAUSED
        },
        PlayingService.bassPlayer.position() / 1000 * 1000L,
        EqualizerHelper.effectPlayback()
      )
      .build()
    )

    // setActive(true) is tried only when playing and isActive() is false; any exception from it is
    // dropped. setActive(false) runs only for suppressNotification with isActive() true.
    when {
      playing && !mediaSession.isActive() -> {
        try {
          mediaSession.setActive(true)
        } catch (e: Exception) {
          // a failed activation is ignored
        }
      }
      suppressNotification && mediaSession.isActive() -> mediaSession.setActive(false)
    }
  }

  /**
   * Returns true when the key event was consumed, and only key-down events are handled. Play,
   * pause and play/pause (with headset hook and record) go through the press counter. Stop, next,
   * fast forward, previous, rewind and close act at once.
   */
  fun handleMediaButton(intent: Intent): Boolean {
    val event = intent
      .getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false

    fun performWithTimeout(action: String) {

      // Clears every pending callback and message on service.handler, which cancels the action
      // scheduled by an earlier press in the window.
      service.handler.removeCallbacksAndMessages(null)

      // first event
      if (pressCount == 0) {
        // First press: the requested action runs after pressTimeout unless another press arrives
        // first.
        pressCount++
        service.handler.postDelayed({
          val newIntent: Intent = Intent(
            action
          )
          service.handleIntent(
            action, false, intent = newIntent
          )

          pressCount = 0
        }, pressTimeout.toLong())
      }

      // second hit
      else if (pressCount == 1) {
        // Second press within the window: the first press's action was just cancelled, and next is
        // scheduled in its place.
        pressCount++
        service.handler.postDelayed({

          val newIntent: Intent = Intent(
            "app.landaria.player.action.next"
          )
          service.handleIntent(
            "app.landaria.player.action.next", false, intent = newIntent
          )

          pressCount = 0
        }, pressTimeout.toLong())
      }

      // third hit
      else {
        // Third press within the window: previous runs at once and the counter restarts. For
        // example, three quick play/pause taps give previous, never play or next.
        val newIntent: Intent = Intent(
          "app.landaria.player.action.previous"
        )
        service.handleIntent(
          "app.landaria.player.action.previous", false, intent = newIntent
        )
        pressCount = 0
      }
    }

    Logger.log(
      "focus: action in Mreceiver = ${intent.action} keyCode ${event.keyCode}" +
        " action ${event.action}" +
        " isLongPress ${event.isLongPress} " +
        "repeat count${event.repeatCount}" +
        " timeDown ${event.downTime} eventTIme ${event.eventTime}"
    )
    // Key-up events return false and fall through to the default session handling.
    if (event.action != KeyEvent.ACTION_DOWN) return false
    // While media buttons are blocked, every event is declined and left to the default handling.
    if (Connectivity.isMediaButtonBlocked(App.instance)) return false
    when (event.keyCode) {
      KeyEvent.KEYCODE_MEDIA_PLAY -> performWithTimeout("app.landaria.player.action.Instantly.Play")
      KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
        performWithTimeout("app.landaria.player.action.play")

      KeyEvent.KEYCODE_MEDIA_PAUSE -> performWithTimeout("app.landaria.player.action.Instantly.Pause")

      // Stop only pauses, immediately and without the press counter.
      KeyEvent.KEYCODE_MEDIA_STOP -> {
        val newIntent: Intent = Intent(
          "app.landaria.player.action.Instantly.Pause"
        )
        service.handleIntent(
          "app.landaria.player.action.Instantly.Pause", false, intent = newIntent
        )
      }

      KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
        val newIntent: Intent = Intent(
          "app.landaria.player.action.next"
        )
        service.handleIntent(
          "app.landaria.player.action.next", false, intent = newIntent
        )
      }

      KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> {
        val newIntent: Intent = Intent(
          "app.landaria.player.action.previous"
        )
        service.handleIntent(
          "app.landaria.player.action.previous", false, intent = newIntent
        )
      }
      // Close stops playback directly through the service rather than through an action intent.
      KeyEvent.KEYCODE_MEDIA_CLOSE -> service.stopPlayback()
      else -> return false
    }
    return true
  }
}
