/*
 * Reads the boolean theme attribute vk_news_playlist_show_more_colored from the given context each
 * time the property is read.
 */
package app.landaria.player.vk.fragments

import android.content.Context
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

internal class PlaylistShowMoreColored(private val context: Context) {
	val isPlaylistShowMoreColored: Boolean
		get() {
			return ResourceHelper.getAttrBoolean(R.attr.vk_news_playlist_show_more_colored,
					context)
		}
}
