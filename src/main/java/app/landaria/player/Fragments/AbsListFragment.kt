/*
 * Inflates fragment_list and makes this fragment the list's tap and long-tap listener; once the
 * view exists it sets the title and starts a load. refreshAdapter subscribes to loadItems, shows
 * the progress view while it waits, and passes the result to onDataLoaded, where a subclass can
 * build and assign the adapter.
 */
package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.landaria.player.R
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.ViewUtils
import app.landaria.player.Utils.io
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable

/**
 * A list screen of items of type T shown through an adapter A, for a page state S: loads its items
 * when its view is made and shows them.
 */
abstract class AbsListFragment<T, A : BaseAdapter, S> : BaseFragment(), AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    lateinit var listView: ListView
    /**
     * The setter needs listView, so assigning before onCreateView fails on the lateinit. Each
     * assignment also plays the list animation again.
     */
    var adapter: A? = null
        set(value) {
            field = value
            listView.adapter = value
            ViewUtils.animateList(listView)
        }

    abstract val state: S

    abstract fun loadItems(): Observable<List<T>>

    abstract fun onDataLoaded(data: List<T>)

    open fun updateTitle() {}

    open fun setTitle(title: String, iconAttr: Int) {
        view?.findViewById<TextView>(R.id.textTitle)?.text = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        listView = view.findViewById(R.id.list)
        listView.onItemClickListener = this
        listView.onItemLongClickListener = this
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        updateTitle()
        refreshAdapter()
    }

    /** Loads the items again, off the main thread, and shows them. */
    open fun refreshAdapter() {
        setProgressVisible(true)
        // bindUntilEvent disposes the subscription at ON_DESTROY, so a load that finishes later
        // reaches neither onDataLoaded nor the error handler. Both outcomes hide the progress view
        // first.
        loadItems().io().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe({
            setProgressVisible(false)
            onDataLoaded(it)
        }, { setProgressVisible(false); Errors.handler()(it) })
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {}

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean = false

    /** Copies this screen's arguments, but its state, to those of a screen opened from it. */
    open fun fillArguments(bundle: Bundle) {
        // Every value is turned into a string: an Int 5 arrives as "5" and a null value as null,
        // so the opened screen has to read them with getString.
        arguments?.keySet()?.filter { it != "state" }?.forEach { bundle.putString(it, arguments!!.get(it)?.toString()) }
    }
}
