/*
 * Runs a queue of downloads one at a time as an Android foreground service. It shows a progress
 * notification whose pause, play and close buttons send intents back to the service. The queue and
 * the current index live in companion fields, so enqueue can fill them and start the service
 * before any instance exists; onStartCommand, a bound client's calls and DownloadData's callbacks
 * then move the index along. Progress and state callbacks are posted to a main-thread Handler,
 * which changes the queue, refreshes the notification and tells the bound ServiceCallback. A
 * completed file is tagged, moved to its final path, recorded in the playlist database when
 * allowed and handed to a player plugin, and then cover or download events are posted.
 */
package app.landaria.player.Services

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.widget.RemoteViews
import app.landaria.player.Activities.DummyActivity
import app.landaria.player.App
import app.landaria.player.Datas.NeoFile
import app.landaria.player.Datas.TagEncData
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.FileUtils
import app.landaria.player.Utils.Messages
import org.greenrobot.eventbus.EventBus
import java.io.File

class DownloadingService : Service(), DownloadData.ProgressListener {

    /**
     * Time of the last progress notification, in milliseconds; with updateIntervalMs it limits
     * progress updates to one per 500 ms.
     */
    @Volatile
    private var lastUpdateTime: Long = 0
    /**
     * Created lazily by the first createBuilder call; createChannel returns null below API 26, so
     * it stays null there.
     */
    private var channel: NotificationChannel? = null
    /**
     * A Handler built without a looper uses the looper of the thread that constructs it, here the
     * service's main thread, so posted blocks run there.
     */
    private val handler = Handler()
    /**
     * True between onBind and onUnbind; stopDownloads uses it to decide whether to keep the
     * finished list for the client or drop it and stop the service.
     */
    private var isBound = false
    private val binder = LocalBinder()
    private var listener: ServiceCallback? = null

    /**
     * Returns the shared companion list itself, so a caller that changes it changes the live
     * queue.
     */
    val downloadList: ArrayList<DownloadData>?
        get() = downloads

    /**
     * On API 26 and up the builder is tied to the download channel and has its sound cleared;
     * older versions use the channel-less constructor.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createBuilder(): Notification.Builder {
        if (channel == null) {
            channel = createChannel(this)
        }
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = channel!!.id
            builder = Notification.Builder(this, channelId)
            builder.setSound(null)
        } else {
            builder = Notification.Builder(this)
        }
        return builder
    }

    /**
     * Every call reaches the client on the main thread, either from onStartCommand or from blocks
     * posted to handler.
     */
    interface ServiceCallback {
        fun onProgress(downloadedSize: Long, totalSize: Long, index: Int, progress: Int)
        fun onStateChanged(state: Int, index: Int)
        fun onClosed(index: Int)
    }

    /**
     * Returned by onBind so a client in the same process can reach the service instance and call
     * setListener, requeue, removeAt and the rest.
     */
    inner class LocalBinder : Binder() {
        val service: DownloadingService
            get() = this@DownloadingService
    }

    /**
     * Starts the item at currentIndex only if it is queued; otherwise it steps forward recursively
     * until a queued item is found or the list ends. Example: states [completed, paused, queued]
     * with index 0 move to 1, then 2, where the download starts. The percent is
     * downloaded*100/total, so 30 of 120 gives 25.
     */
    private fun playCurrent() {
        val downloadData = downloads!![currentIndex]
        if (downloadData.state == DownloadData.State.queued()) {
            // Passes this service, the ProgressListener, to the item before it starts.
            downloadData.attach(this)
            downloadData.start()
            // Reusing notificationId replaces the progress notification that is already shown.
            startForeground(
                notificationId,
                buildProgressNotification(
                    downloadData.title,
                    downloadData.artist,
                    Math.round(downloadData.downloaded * 100.0f / downloadData.total),
                    true
                )
            )
        } else if (downloads!!.size > currentIndex + 1) {
            currentIndex = currentIndex + 1
            playCurrent()
        } else {
            stopDownloads()
        }
    }

    /**
     * Index -1 marks that nothing is downloading. A bound client keeps the list to display it;
     * without one, the list is dropped and the service stops.
     */
    private fun stopDownloads() {
        currentIndex = -1
        if (isBound) {
            stopForeground(true)
        } else {
            downloads = null
            shutdown()
        }
    }

    /**
     * The range check covers index -1 after stopDownloads. The notification is rebuilt with the
     * play icon so the user can resume.
     */
    fun pauseCurrent() {
        if (downloads != null && downloads!!.size > currentIndex && currentIndex >= 0) {
            val downloadData = downloads!![currentIndex]
            downloadData.pause()
            startForeground(
                notificationId,
                buildProgressNotification(
                    downloadData.title,
                    downloadData.artist,
                    Math.round(downloadData.downloaded * 100.0f / downloadData.total),
                    false
                )
            )
        }
    }

    /**
     * Unlike playCurrent, this starts the current item whatever its state is.
     */
    fun resumeCurrent() {
        if (downloads != null && downloads!!.size > currentIndex) {
            val downloadData = downloads!![currentIndex]
            downloadData.attach(this)
            downloadData.start()
            startForeground(
                notificationId,
                buildProgressNotification(
                    downloadData.title,
                    downloadData.artist,
                    Math.round(downloadData.downloaded * 100.0f / downloadData.total),
                    true
                )
            )
        }
    }

    fun shutdown() {
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        isBound = true
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        isBound = false
    }

    /**
     * startAction comes from enqueue; the close, pause and play actions come from the notification
     * buttons built in buildProgressNotification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null) {
            when (action) {
                startAction -> resumeQueue()
                "app.landaria.player.action.close" -> {
                    // onClosed gets currentIndex as it stands after the removal. The next item now
                    // sits at that index, unless playCurrent moved on or stopDownloads set it to
                    // -1.
                    removeAt(currentIndex)
                    if (listener != null) {
                        listener?.onClosed(currentIndex)
                    }
                }
                "app.landaria.player.action.pause" -> {
                    pauseCurrent()
                    listener?.onStateChanged(DownloadData.State.paused(), currentIndex)
                }
                "app.landaria.player.action.play" -> {
                    resumeCurrent()
                    listener?.onStateChanged(DownloadData.State.playing(), currentIndex)
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new start intents are pending.
        return Service.START_NOT_STICKY
    }

    /**
     * When the app's task is removed, an empty queue stops the service; if downloads remain,
     * DummyActivity is started in a new task instead.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        if (downloads == null) {
            shutdown()
        } else {
            val dummyIntent = Intent(this, DummyActivity::class.java)
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(dummyIntent)
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * If nothing is downloading, the kept list is dropped and the service stops; during a download
     * it keeps running in the foreground with no listener.
     */
    override fun onUnbind(intent: Intent): Boolean {
        isBound = false
        listener = null
        if (currentIndex == -1) {
            downloads = null
            shutdown()
        }
        return super.onUnbind(intent)
    }

    /**
     * Moves the item at index so it plays right after the current one and marks it queued.
     * Example: [A,B,C,D] with current 2, requeue(0) removes A, giving [B,C,D] with current 1, then
     * inserts at 2, giving [B,C,A,D]. When idle, the item is appended and started at once.
     */
    fun requeue(index: Int) {
        if (downloads == null) {
            return
        }
        val list = downloads
        if (list!!.size > index) {
            val data = list[index]
            list.removeAt(index)
            data.state = DownloadData.State.queued()
            if (currentIndex == -1) {
                list.add(data)
                currentIndex = list.size - 1
                playCurrent()
            } else {
                if (index < currentIndex) {
                    currentIndex--
                }
                // The else branch runs when the requeued item was itself the last, current one,
                // which leaves currentIndex equal to the new size.
                if (currentIndex < list.size) {
                    list.add(currentIndex + 1, data)
                } else {
                    list.add(data)
                }
            }
        }
    }

    /**
     * Only the current item is paused and released. The others are just cleared from the same list
     * object, so a holder of downloadList sees it empty.
     */
    fun clearQueue() {
        val list = downloads
        if (list != null) {
            if (currentIndex < list.size && currentIndex >= 0) {
                val data = list[currentIndex]
                data.listener = null
                data.pause()
                data.release()
            }
            list.clear()
        }
        stopDownloads()
    }

    /**
     * Called for startAction; does nothing once the list has been dropped.
     */
    fun resumeQueue() {
        if (downloads != null) {
            // a finished queue, kept for a bound client, starts over: playCurrent skips the items done
            if (currentIndex == -1) currentIndex = 0
            playCurrent()
        }
    }

    /**
     * When the current item is removed, the next item shifts into the same index. If the removed
     * item was paused, the next one is shown paused at 0% with a play button; otherwise
     * playCurrent starts it or skips ahead. Removing an earlier item only shifts the index, so
     * with current 3, removeAt(1) leaves current 2.
     */
    fun removeAt(index: Int) {
        if (downloads == null) {
            return
        }
        val list = downloads
        if (list!!.size > index) {
            if (index == currentIndex) {
                val downloadData = list[index]
                val oldState = downloadData.state
                downloadData.pause()
                downloadData.release()
                list.removeAt(index)
                if (list.size > currentIndex) {
                    if (oldState == DownloadData.State.paused()) {
                        // Same position as currentIndex, because index equals currentIndex in this
                        // branch.
                        val nextData = list[index]
                        nextData.state = DownloadData.State.paused()
                        startForeground(
                            notificationId,
                            buildProgressNotification(nextData.title, nextData.artist, 0, false)
                        )
                    } else {
                        playCurrent()
                    }
                } else {
                    stopDownloads()
                }
            } else {
                list.removeAt(index)
                if (index < currentIndex) {
                    currentIndex--
                }
            }
        }
    }

    /**
     * After each removal, i-- makes the loop check the element that shifted into slot i. Removals
     * before the current item pull the index back: [done, done, X] with current 2 ends as [X] with
     * current 0.
     */
    fun removeCompleted() {
        if (downloads == null) {
            return
        }
        var i = 0
        while (i < downloads!!.size) {
            if (downloads!![i].state == DownloadData.State.completed()) {
                downloads!!.removeAt(i)
                if (i < currentIndex) {
                    currentIndex--
                }
                i--
            }
            i++
        }
    }

    /**
     * Builds the final, dismissable notification. Its title is chosen in this order: failed, then
     * cache completed, then download complete. Tapping it opens MainActivity with the play_saved
     * action and the track as an extra.
     */
    private fun buildNotification(data: DownloadData): Notification {
        val builder = createBuilder()
        builder.setOngoing(false)
        builder.setContentTitle(getString(when {
            data.state == DownloadData.State.failed() -> R.string.download_failed
            data.isCache -> R.string.cache_completed
            else -> R.string.download_complete
        }))
        builder.setContentText(data.artist)
        builder.setSmallIcon(R.drawable.ic_action_accept)
        builder.setAutoCancel(true)
        val openPlayer = Intent(this@DownloadingService, MainActivity::class.java)
        openPlayer.action = "app.landaria.player.action.play_saved"
        openPlayer.putExtra("track", data.audio)
        builder.setContentIntent(
            PendingIntent.getActivity(
                this@DownloadingService,
                6,
                openPlayer,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
        return builder.notification
    }

    /**
     * Does nothing when the item has no file. isError is false, so a failed move shows no toast.
     */
    fun saveCompleted(data: DownloadData) {
        val file = data.file ?: return
        saveDownloadedFile(data.audio, data.path, file, false, ifCoverNotSaved = {})
    }

    /**
     * Intermediate states are only forwarded to the listener. A completed file is saved on the
     * calling thread before the queue advance is posted.
     */
    override fun onDownloadStateChanged(state: Int, data: DownloadData) {
        if (state != DownloadData.State.completed() && state != DownloadData.State.failed()) {
            handler.post { listener?.onStateChanged(state, currentIndex) }
            return
        }
        // Completed or failed
        if (state == DownloadData.State.completed()) {
            saveCompleted(data)
        }
        handler.post {
            // Efectueaza toate tranzitiile de queue pe main thread
            val list = downloads ?: return@post
            // The list may have been cleared or shortened between the post and this run.
            if (list.size <= currentIndex) return@post
            // On the last item, foreground is dropped and the completion (or failure) notification
            // reuses notificationId, replacing the progress notification.
            if (currentIndex + 1 >= list.size) {
                stopDownloads()
                val manager = getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
                manager.notify(notificationId, buildNotification(data))
            } else {
                // Example: in a list of 3, current 1 finishes, index becomes 2 and that item
                // starts if online. When offline it is only marked paused, to wait for resume.
                currentIndex++
                if (Connectivity.isOnline()) {
                    playCurrent()
                } else {
                    list[currentIndex].state = DownloadData.State.paused()
                }
            }
            // The listener gets the finished item's state with the new index, or -1 after
            // stopDownloads.
            listener?.onStateChanged(state, currentIndex)
        }
    }

    /**
     * The throttle check runs inside the post. Example: with lastUpdateTime 1000, an update at
     * 1400 is skipped (900 is not above 1000), but one at 1600 goes through. Storing downloaded
     * and total on the item lets pause and resume show the same percent.
     */
    override fun onDownloadProgress(totalSize: Long, downloadedSize: Long) {
        handler.post {
            if (System.currentTimeMillis() - updateIntervalMs > lastUpdateTime) {
                if (currentIndex < (downloads?.size ?: 0) && downloads != null && currentIndex >= 0) {
                    lastUpdateTime = System.currentTimeMillis()
                    val data = downloads!![currentIndex]
                    data.downloaded = downloadedSize
                    data.total = totalSize
                    val progress = Math.round(downloadedSize * 100.0f / totalSize)
                    startForeground(
                        notificationId,
                        buildProgressNotification(data.title, data.artist, progress, true)
                    )
                    listener?.onProgress(downloadedSize, totalSize, currentIndex, progress)
                }
            }
        }
    }

    fun setListener(listener: ServiceCallback?) {
        this.listener = listener
    }

    /**
     * isPlay picks both the icon and the action: pause icon with the pause intent while running,
     * play icon with the play intent while paused.
     */
    private fun buildProgressNotification(
        title: String,
        artist: String,
        progress: Int,
        isPlay: Boolean
    ): Notification {
        val notification = createBuilder().notification
        val views = RemoteViews(packageName, R.layout.notif_download)
        views.setImageViewResource(
            R.id.notifPause,
            if (isPlay) R.drawable.list_pause else R.drawable.icon_play
        )
        val playPause = Intent(if (isPlay) "app.landaria.player.action.pause" else "app.landaria.player.action.play")
        views.setProgressBar(R.id.progressDownload, 100, progress, false)
        views.setTextViewText(R.id.notifTitle, title)
        views.setTextViewText(R.id.notifArtist, artist)
        val thisService = ComponentName(this, DownloadingService::class.java)
        val close = Intent("app.landaria.player.action.close")
        // With an explicit component, the button intents reach this service's onStartCommand.
        close.component = thisService
        playPause.component = thisService
        // The close and play-pause intents differ by action, so the two PendingIntents stay
        // distinct despite the shared request code 0.
        views.setOnClickPendingIntent(
            R.id.notifClose,
            PendingIntent.getService(this, 0, close, 0)
        )
        views.setOnClickPendingIntent(
            R.id.notifPause,
            PendingIntent.getService(this, 0, playPause, 0)
        )
        notification.contentView = views
        // Assigning flags replaces any flags the builder set; the ongoing flag keeps the
        // notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT
        notification.icon = R.drawable.ic_action_download
        val intentViewDownloads = Intent(this, MainActivity::class.java)
        intentViewDownloads.action = viewAction
        // Tapping the notification body opens MainActivity with viewAction.
        notification.contentIntent = PendingIntent.getActivity(this, 0, intentViewDownloads, 0)
        val color = resources.getColor(R.color.notification_download_controls)
        views.setInt(R.id.notifClose, "setColorFilter", color)
        views.setInt(R.id.notifPause, "setColorFilter", color)
        views.setInt(R.id.notifAlbum, "setColorFilter", color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.visibility = Notification.VISIBILITY_PUBLIC
        }
        return notification
    }

    /**
     * The companion holds state shared by callers that have no service instance and by the running
     * service.
     */
    companion object {
        val viewAction = "view_downloads"
        val startAction = "act_downloads"
        val notificationId = 972
        val updateIntervalMs = 500L
        @Volatile private var downloads: ArrayList<DownloadData>? = null
        /**
         * -1 means no item is downloading; stopDownloads sets it.
         */
        @Volatile var currentIndex = -1

        /**
         * The first call adopts the given ArrayList itself as the queue and starts the service.
         * Later calls append, and start the service again only when it is idle; otherwise
         * playCurrent reaches the new items as it advances.
         */
        fun enqueue(datas: ArrayList<DownloadData>) {
            if (downloads == null) {
                currentIndex = 0
                downloads = datas
                App.instance.startService(
                    Intent(App.instance, DownloadingService::class.java)
                        .setAction(startAction)
                )
            } else {
                downloads!!.addAll(datas)
                if (currentIndex == -1) {
                    App.instance.startService(
                        Intent(App.instance, DownloadingService::class.java)
                            .setAction(startAction)
                    )
                }
            }
        }

        /**
         * Returns a low-importance channel with lights and vibration off on API 26 and up, and
         * null below that.
         */
        fun createChannel(context: Context): NotificationChannel? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "channel.download"
                val channelName = context.getString(R.string.download_manager)
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                channel.enableLights(false)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                return channel
            }
            return null
        }

        /**
         * Reads the album from the temporary file, cleans it into audio.album and writes title,
         * artist, album and year before moving. It returns null if the move fails and newPath
         * otherwise. The database insert is skipped while MediaScanner is scanning or when isError
         * is true.
         */
        fun applyTagsAndMove(audio: AbsAudio, newPath: String, oldFile: File, isError: Boolean): String? {
            val oldPath = oldFile.absolutePath
            val tagData = TagEncData.read(oldPath)
            tagData.parse()
            val album = tagData.album
            audio.album = album?.cleanTags()
            MainActivity.tagWriter.updateTags(oldPath, audio.title, audio.artist ?: "", audio.album ?: "", audio.year)
            if (oldPath != newPath) {
                val saved = NeoFile.fileOps.move(oldFile, File(newPath))
                if (!saved) return null
                oldFile.delete()
            }
            if (!MediaScanner.scanner.isScanning && !isError) {
                val sizes = MainActivity.tagWriter.getTrackInfo(newPath)
                playlistDb().insertTrack(newPath, FileUtils.fileHelper.getFileName(newPath)!!, audio.album, audio.artist, audio.duration, audio.title, audio.genre, audio.trackNumber, sizes[0], sizes[1])
            }
            return newPath
        }

        /**
         * The isError flag given to applyTagsAndMove is not this parameter: it is true when
         * newPath lies outside the media folders. This parameter only decides the error toast. If
         * saveCoverPath fails but a tag cover is read, only reload_image is posted; if no cover is
         * found, ifCoverNotSaved runs and downloaded is posted. If saveCoverPath succeeds, only
         * downloaded is posted.
         */
        fun saveDownloadedFile(
            audio: AbsAudio,
            newPath: String,
            localTempFilePath: File,
            isError: Boolean,
            ifCoverNotSaved: () -> Unit
        ) {
            // Files outside the library folders are not added to the database
            val savedPath = applyTagsAndMove(audio, newPath, localTempFilePath, !FileUtils.fileHelper.isInMediaFolders(newPath))
            if (savedPath == null) {
                if (isError) App.mainHandler().post(logSaveCacheError)
                return
            }
            dispatchToPlayer(audio, savedPath)
            var coverSaved = false
            if (!PlayingService.saveCoverPath(audio, savedPath)) {
                coverSaved = PlayingService.readTagCover(savedPath, audio, false).hasCover()
                if (coverSaved) {
                    EventBus.getDefault().post(ActionEvent("app.landaria.player.action.reload_image"))
                } else {
                    App.mainHandler().post { ifCoverNotSaved() }
                }
            }
            if (!coverSaved) {
                App.mainHandler().post(onEventDownloaded)
            }
        }

        /**
         * Uses the player state of the current download, falling back to
         * the current state of PlayingService when there is no list or no state.
         */
        fun dispatchToPlayer(audio: AbsAudio, newPath: String) {
            // getOrNull yields null for index -1 or past the end, which selects the fallback.
            val state = downloads?.getOrNull(currentIndex)?.playerState
                ?: PlayingService.currentState().let { toPlayerState(it, it is PlayerState) }
            dispatchToPlayer(audio, newPath, state)
        }

        /**
         * Looks up the player plugin by the state's playerType and asks it to save the audio at
         * newPath.
         */
        fun dispatchToPlayer(audio: AbsAudio, newPath: String, state: PlayerState) {
            val listener = App.plugins().getPlayer(state.playerType)
            listener.save(audio, newPath, state)
        }

        /**
         * When isFolder is false, a new PlayerState carrying only the playerType is built. When it
         * is true the state is cast, so callers pass true only for a PlayerState.
         */
        fun toPlayerState(state: AbsState<*>, isFolder: Boolean): PlayerState {
            return if (!isFolder) {
                PlayerState(6, null, state.playerType)
            } else state as PlayerState
        }

        /**
         * Kept as single Runnable instances and posted to the main handler.
         */
        private val logSaveCacheError = Runnable {
            Messages.show("Error to save cache")
        }

        private val onEventDownloaded = Runnable {
            EventBus.getDefault().post(ActionEvent("app.landaria.player.action.downloaded"))
        }

        /**
         * Removes two fixed substrings anywhere, ignoring case, then trims. The shorter string is
         * a prefix of the longer, so removing the longer first avoids leaving its tail behind.
         */
        fun String.cleanTags(): String {
            return replace("zaycev.net", "", true)
                .replace("zaycev", "", true).trim()
        }
    }
}
