package app.landaria.player.Dialogs

import android.view.View
import androidx.fragment.app.Fragment
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

/**
 * A pull-to-refresh attacher on the fragment's activity, whose header shows while it refreshes;
 * a pull on [view] (a list, scroll or web view) starts [listener].
 */
fun Fragment.createPullToRefreshAttacher(view: View, listener: PullToRefreshAttacher.OnRefreshListener?) =
        PullToRefreshAttacher(requireActivity()).apply { setRefreshableView(view, listener) }
