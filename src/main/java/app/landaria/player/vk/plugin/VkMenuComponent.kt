/*
 * Shows the VK section as a list of sections from vk_sections with a query field, and opens the
 * chosen page with a VkState of the matching type. open signs in first when needed;
 * switchVkAccount hands over its result at once, so the page opens with the account already set.
 */
package app.landaria.player.vk.plugin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import app.landaria.player.Fragments.BaseFragment
import app.landaria.player.R
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.fragments.GroupsVkFragment
import app.landaria.player.vk.fragments.VkHostFragment
import app.landaria.player.vk.fragments.VkNewsHostFragment
import app.landaria.player.vk.fragments.withState

/**
 * The VK section of the menu: the account's music, the news, its groups (filtered by the query) and
 * a search of groups. It signs in first when no account is signed in.
 */
class VkMenuComponent : BaseFragment() {
    companion object {
        val logoutAction = Runnable { VkAccount.getInstance().logOut() }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vk_menu, container, false)
        val query = view.findViewById<EditText>(R.id.query)
        view.findViewById<ListView>(R.id.list).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.vk_sections))
            // A blank query becomes null: "  " opens the groups page with no query.
            setOnItemClickListener { _, _, position, _ -> open(position, query.text.toString().ifBlank { null }) }
        }
        return view
    }

    fun getPluginId() = VkPlugin.pluginId

    /** Brings in the account's music: opens it. */
    fun startImport() = open(0, null)

    /** Signs in to VK. */
    fun signIn() = switchVkAccount(this)

    fun open(position: Int, query: String?) {
        if (!VkAccount.getInstance().isLoggedIn) switchVkAccount(this)
        // VkState(0) takes the signed-in userId as its owner, read after the sign-in above.
        val state = VkState(0)
        showFragment(when (position) {
            0 -> VkHostFragment().withState(state)
            1 -> VkNewsHostFragment().withState(state.copy(type = 21))
            2 -> GroupsVkFragment().withState(state.copy(type = 4, query = query))
            else -> GroupsVkFragment().withState(state.copy(type = 20, query = query ?: ""))
        }, true)
    }
}
