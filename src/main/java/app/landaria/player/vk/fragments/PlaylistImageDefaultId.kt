/*
 * Returns the resource id that the theme attribute list_audio_default resolves to in the given
 * context, on each read.
 */
package app.landaria.player.vk.fragments

import android.content.Context
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

internal class PlaylistImageDefaultId(private val context: Context) {
	val playlistImageDefaultId: Int
		get() {
			return ResourceHelper.getAttrResourceId(R.attr.list_audio_default, context)
		}
}
