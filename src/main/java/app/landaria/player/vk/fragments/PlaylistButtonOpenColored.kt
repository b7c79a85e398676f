/*
 * Reads the boolean theme attribute vk_news_playlist_button_open_colored from the given context
 * each time the property is read.
 */
package app.landaria.player.vk.fragments

import android.content.Context
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

internal class PlaylistButtonOpenColored(private val context: Context) {
	val isPlaylistButtonOpenColored: Boolean
		get() {
			return ResourceHelper.getAttrBoolean(R.attr.vk_news_playlist_button_open_colored,
					context)
		}
}
