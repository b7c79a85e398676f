/*
 * Builds the main menu as a ListView of the section names that the preferences keep, and hands a
 * tapped row's section index to MainActivity.openSection. Row positions differ from section
 * indices whenever some sections are hidden, so both the click handler and onStoreOpened translate
 * through sectionsShown.
 */
package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.landaria.player.App
import app.landaria.player.MainActivity
import app.landaria.player.R

/**
 * The main menu: lists the sections of the app.
 */
class MenuFragment : Fragment() {
    private var list: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = ListView(inflater.context)
        updateMenuItems()
        return list!!
    }

    /**
     * Lists the sections that the "menuitems_check" preference keeps (all when unset).
     */
    private fun sectionsShown(): List<Int> {
        val shown = App.prefs().getStringSet("menuitems_check", null)
        // Indices are compared as strings, so a saved set of "0" and "2" shows only sections 0 and
        // 2, and a saved empty set hides every section.
        return resources.getStringArray(R.array.menu_sections).indices.filter { shown == null || it.toString() in shown }
    }

    fun updateMenuItems() {
        // Does nothing before onCreateView has made the list.
        val list = list ?: return
        val names = list.resources.getStringArray(R.array.menu_sections)
        val sections = sectionsShown()
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, sections.map { names[it] })
        list.setOnItemClickListener { _, _, position, _ -> (activity as MainActivity).openSection(sections[position]) }
    }

    /** Marks the theme store as the section in use. */
    fun onStoreOpened() {
        list?.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Section 2 is looked up by its place among the shown sections, so the checked row shifts
        // when earlier sections are hidden; with section 0 hidden, it is row 1.
        list?.setItemChecked(sectionsShown().indexOf(2), true)
    }
}
