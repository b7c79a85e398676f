package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.landaria.player.MainActivity
import app.landaria.player.R

/**
 * The main menu: lists the sections of the app.
 */
class MenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ListView(inflater.context).apply {
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1,
                    resources.getStringArray(R.array.menu_sections))
            setOnItemClickListener { _, _, position, _ -> (activity as MainActivity).openSection(position) }
        }
    }
}
