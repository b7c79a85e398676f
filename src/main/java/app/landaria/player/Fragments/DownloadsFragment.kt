package app.landaria.player.Fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.R
import app.landaria.player.Services.DownloadingService

/**
 * The downloads: bound to DownloadingService, it lists the queue with each one's state and
 * progress. A tap queues a download again (next), a long tap removes it, and the button removes the
 * completed ones.
 */
class DownloadsFragment : Fragment(), ServiceConnection, DownloadingService.ServiceCallback {
    private var service: DownloadingService? = null
    private lateinit var list: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_downloads, container, false)
        list = view.findViewById(R.id.list)
        list.setOnItemClickListener { _, _, position, _ -> service?.requeue(position); update() }
        list.setOnItemLongClickListener { _, _, position, _ -> service?.removeAt(position); update(); true }
        view.findViewById<View>(R.id.buttonRemoveCompleted).setOnClickListener { service?.removeCompleted(); update() }
        requireContext().bindService(Intent(context, DownloadingService::class.java), this, Context.BIND_AUTO_CREATE)
        return view
    }

    override fun onDestroyView() {
        service?.setListener(null)
        requireContext().unbindService(this)
        super.onDestroyView()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        service = (binder as DownloadingService.LocalBinder).service.also { it.setListener(this) }
        update()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }

    private fun update() {
        val states = resources.getStringArray(R.array.download_states)
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, (service?.downloadList ?: emptyList<DownloadData>()).map {
            "${it.artist} - ${it.title}: ${states[it.state]}" + if (it.total > 0) " ${it.downloaded * 100 / it.total}%" else ""
        })
    }

    override fun onProgress(downloadedSize: Long, totalSize: Long, index: Int, progress: Int) = update()

    override fun onStateChanged(state: Int, index: Int) = update()

    override fun onClosed(index: Int) = update()
}
