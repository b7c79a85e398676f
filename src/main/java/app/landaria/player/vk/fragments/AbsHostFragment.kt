/*
 * Hosts a VK page of tabs. onCreateView inflates the host and lets the subclass add buttons
 * through setupTabs and addTab. On first creation only, it selects the position setupTabs returns.
 * selectTab resolves the page code, asks createFragment for the list and puts it in tabContent
 * with a copy of the state whose type is that code. If either step returns null, the tabs and
 * content stay as they were.
 */
package app.landaria.player.vk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import app.landaria.player.Fragments.AbsListFragment
import app.landaria.player.Fragments.BaseFragment
import app.landaria.player.R
import app.landaria.player.vk.plugin.VkState

/**
 * A VK page of tabs: setupTabs adds them for the state's type and tells which is selected; each
 * tab shows the list that createFragment makes, for the type that getPageCode gives.
 */
abstract class AbsHostFragment : BaseFragment() {
    /**
     * Read through pageState on every access, not stored here.
     */
    val state: VkState get() = pageState()
    private lateinit var tabs: LinearLayout

    abstract fun setupTabs(type: Int): Int

    abstract fun createFragment(position: Int): AbsListFragment<*, *, *>?

    abstract fun getTabCount(): Int

    abstract fun getPageCode(position: Int, type: Int): Int?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_host, container, false)
        tabs = view.findViewById(R.id.tabs)
        val selected = setupTabs(state.type)
        // After recreation the fragment manager restores the child page itself, so no tab is
        // selected again.
        if (savedInstanceState == null) selectTab(selected)
        return view
    }

    fun addTab(iconAttr: Int, text: String, position: Int, selected: Int, backgroundAttr: Int) {
        tabs.addView(Button(context).apply {
            this.text = text
            // Only the button at the initial selected position starts marked.
            isSelected = position == selected
            setOnClickListener { selectTab(position) }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    fun selectTab(position: Int) {
        // A position without a page code changes nothing.
        val code = getPageCode(position, state.type) ?: return
        val fragment = createFragment(position) ?: return
        // Child order must follow tab positions, since the button at index i is treated as tab i.
        for (i in 0 until tabs.childCount) tabs.getChildAt(i).isSelected = i == position
        // replace keeps a single page in tabContent, and that page gets a state copy whose type is
        // the page code.
        childFragmentManager.beginTransaction().replace(R.id.tabContent, fragment.withState(state.copy(type = code))).commit()
    }
}
